package com.jalterex.globalidentity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Lets the user pick a location on a map. It starts from the "Latitude"/"Longitude" string extras,
 * or from the two-letter "CountryCode" extra, or shows no marker. The result carries
 * "LocationCleared" and, only when the position was changed, "Longitude"/"Latitude" as doubles.
 */
public class EditMapActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
	
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
	
	/**
	 * Half the normal interval: 10000 / 2 = 5000 ms between fused updates at most.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
	
	protected GoogleApiClient mGoogleApiClient;
	
	protected LocationRequest mLocationRequest;
	
	/**
	 * Boxed flag that is unboxed in onResume, onConnected and onClick, so it must be set before
	 * any of them run; onCreate sets it to false.
	 */
	protected Boolean mRequestingLocationUpdates;	
	
	protected Location mCurrentLocation;	
	
	private MapFragment mapFragment;
	private GoogleMap mMap;
	ImageView transparentImageView;
	LinearLayout layCurrentLocation;
	LinearLayout layClearLocation;	
	/**
	 * newLocation is what OK reports; only a marker drag or a location fix sets it.
	 */
	LatLng currentLocation,newLocation;
	String strLongitude,strLatitude;
	String countryCode;
	/**
	 * locationChanged gates whether coordinates go into the result; clearLocation is returned as
	 * "LocationCleared".
	 */
	boolean locationChanged = false;
	boolean clearLocation = false;
	JalteRexApplication app;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		
		return retValue;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
        setContentView(R.layout.activity_edit_map);
        
        app = JalteRexApplication.getInstance();
        
        //  Setup action bar for navigation
    	ActionBar actionBar = getActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setIcon(android.R.color.transparent);
    	
    	
    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da4336")));
    	setTitle(getString(R.string.siteMyLocation));
    	
    	//  This is code to override the action bar title click handler so it behaves the same as the back button
    	int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		View title = findViewById(abTitleId);
		if (title != null) title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditMapActivity.this.finish();
			}
		});
		
		Bundle bundle = getIntent().getExtras();		
		if(bundle != null){
			// Both keys are required; the values stay strings until loadMapInfo parses them.
			if(bundle.containsKey("Longitude") && bundle.containsKey("Latitude")){
				strLongitude = bundle.getString("Longitude");
				strLatitude = bundle.getString("Latitude");				
			}
			if(bundle.containsKey("CountryCode")){
				countryCode = bundle.getString("CountryCode");
			}			
		}
        
        
        layCurrentLocation = (LinearLayout)findViewById(R.id.layCurrentLocation);
        layClearLocation = (LinearLayout)findViewById(R.id.layClearLocation);       
        
        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);        
       
        layClearLocation.setOnClickListener(this);
        layCurrentLocation.setOnClickListener(this);        
        
        // Set before the client is built and connected, so onConnected never unboxes null.
        mRequestingLocationUpdates = false;
        buildGoogleApiClient();
        // Must be assigned before initMap, which reads the map from this fragment.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        initMap();
	}
	
	/**
	 * Does nothing unless Play services reports SUCCESS. The map is fetched once and reused.
	 * onResume runs this only while there is no map yet, so a dragged marker stays where it is.
	 */
	private void initMap() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
       
        if (resultCode == ConnectionResult.SUCCESS) {
  
        	if (mMap == null) {
                mMap = mapFragment.getMap();
            }
         
            if (mMap != null) {
              loadMapInfo();
              mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
              Toast.makeText(getApplicationContext(), "Cannot getMap!", Toast.LENGTH_LONG).show();
            }
        }
          
	}
	
	@SuppressWarnings("static-access")
	private void loadMapInfo() {
		try {
			if (mMap != null) {
				LatLng location = null;
				double latitude = 0.0;
				double longitude = 0.0;
				int zoom=14;
				// Empty strings and the literal "0.0" count as "no coordinates"; clearing sets
				// both strings to "" to reach the country-code branch.
				if(strLatitude != null && strLatitude.length() > 0 && strLongitude != null && strLongitude.length() > 0 && !strLatitude.equalsIgnoreCase("0.0") && !strLongitude.equalsIgnoreCase("0.0")){
					longitude = Double.parseDouble(strLongitude);
					latitude = Double.parseDouble(strLatitude);
				}
				else if(countryCode != null && countryCode.length() == 2){
					//Get longitude and latitude for countryCode from DB
					String[] locs = app.getDbHelper().getLongLatForCountryCode(countryCode);
	            	// Expects [latitude, longitude] in that order; any other length leaves both at
	            	// 0.0, so no marker is drawn.
	            	if(locs.length == 2){	   
	            		latitude = Double.parseDouble(locs[0]);
	            		longitude = Double.parseDouble(locs[1]);
	            		zoom = 4;
	            	}
				}
				
				// Clearing first keeps a single draggable marker on the map.
				mMap.clear();
				// A value of exactly 0.0 on either axis is treated as unset, so nothing is drawn.
				if (longitude != 0.0 && latitude != 0.0) {
					location = new LatLng(latitude, longitude);
					mMap.addMarker(new MarkerOptions()
				 		.position(location).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).draggable(true));
					
					// Moving the camera
					CameraPosition camera = new CameraPosition.Builder().target(location).zoom(zoom).build();

					// Animate the camera
					mMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(camera));
					
					// Only drag end matters. It records the new position and recentres at the
					// current zoom, so the user's zoom is kept.
					mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {				
					    @Override
					    public void onMarkerDragStart(Marker marker) {
					    }
					        
					    @Override
					    public void onMarkerDragEnd(Marker marker) {
					    	newLocation = marker.getPosition();
					    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLocation.latitude,newLocation.longitude), mMap.getCameraPosition().zoom));
					    	locationChanged = true;
					    }
					        
					    @Override
					    public void onMarkerDrag(Marker marker) {
					    }
					});

				} 
			} 
		}catch (NumberFormatException e) {
		}
	}
	
	/**
	 * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
	 */
	protected synchronized void buildGoogleApiClient() {
	    // Connected in onStart and disconnected in onStop.
	    mGoogleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	    
	    createLocationRequest();
	}
	
	/**
	 * Sets up the location request with high accuracy and a fast update interval.
	 */
	protected void createLocationRequest() {
	    mLocationRequest = new LocationRequest();	
	    // Sets the desired interval for active location updates. This interval is
	    // inexact. You may not receive updates at all if no location sources are available, or
	    // you may receive them slower than requested. You may also receive updates faster than
	    // requested if other applications are requesting location at a faster interval.
	    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
	    // Sets the fastest rate for active location updates. This interval is exact, and your
	    // application will never receive updates faster than this value.
	    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}
	
	/**
	 * Checks only the GPS provider; network-based location does not count as enabled.
	 */
	private Boolean isGpsEnabled() {
        ContentResolver contentResolver = getBaseContext()
            .getContentResolver();
        boolean gpsStatus = Settings.Secure
            .isLocationProviderEnabled(contentResolver,
                LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if (mMap == null)
	        initMap();
	    // Resumes updates only if the user had asked for them. If the client is not yet connected,
	    // onConnected starts them instead.
	    if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
	        startLocationUpdates();
	    }
	}
	
	
	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	protected void startLocationUpdates() {
		// The fused API calls need a connected client; when it is not connected this quietly does
		// nothing.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
	            mGoogleApiClient, mLocationRequest, this);
		}
	}
	
	/**
	 * Removes location updates from the FusedLocationApi.
	 */
	protected void stopLocationUpdates() {
		if (mGoogleApiClient.isConnected()) {			
			LocationServices.FusedLocationApi.removeLocationUpdates(
	            mGoogleApiClient, this);
		}
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    mGoogleApiClient.connect();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
	    if (mGoogleApiClient.isConnected()) {
	      stopLocationUpdates();
	    }
	}
	
	@Override
	protected void onStop() {
	    // Disconnect before super.onStop; onPause has already removed the updates.
	    mGoogleApiClient.disconnect();
	    super.onStop();
	}
	
	/**
	 * Runs when a GoogleApiClient object successfully connects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {		
	    // Gets the most recent location currently available, which may be null
	    // when a location is not available.
		if (mCurrentLocation == null) {
	        // Kept only if nothing is cached yet; this location is not drawn on the map.
	        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	    }
	    
		// Handles a "current location" tap made before the connection completed.
		if (mRequestingLocationUpdates) {			
	        startLocationUpdates();
	    }
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// One-shot: the first fix stops updates and ends the request, so resume and reconnect do
		// not ask again, and a later tap does.
		mCurrentLocation = location;		
	    stopLocationUpdates();
	    mRequestingLocationUpdates = false;
	    currentLocation = new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude());
	    // Makes OK return the fix just as if the marker had been dragged there.
	    newLocation = currentLocation;
	    locationChanged = true;
	    
	    mMap.clear();
	    mMap.addMarker(new MarkerOptions()
 		.position(currentLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).draggable(true));				
		// Same zoom 14 as an explicit start position.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.latitude,currentLocation.longitude), 14));
	}
	
	/**
	 * Runs when the GoogleApiClient object loses connection. 
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	    // Reconnect automatically when the connection is suspended.
	    mGoogleApiClient.connect();
	}
	
	/**
	 * Runs when the GoogleApiClient object encounters an unresolvable error. 
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.layCurrentLocation){
	    	// Check if GPS is enabled
	    	if (isGpsEnabled()) {	// If GPS is enabled
	    		// Prevents a second request while one is pending.
	    		if (!mRequestingLocationUpdates) {
	    			clearLocation = false;
	    			mRequestingLocationUpdates = true;
	    			startLocationUpdates();	    			
	    		}	            
	    	} 
	    	else // If GPS is disabled
	    	{
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder
					.setMessage("Your device's GPS is disabled, please enable and try again")
					.setCancelable(false)
					.setTitle("GPS Status")
					.setPositiveButton("Go to GPS Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {								
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(myIntent);
								dialog.cancel();	
							}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();									
								}
							});
		
						AlertDialog alert = alertDialogBuilder.create();
						alert.show();
	    	}            
	    }
	    else if(v.getId() == R.id.layClearLocation){
	    	// Drops any pending fix and any dragged position, so OK returns only
	    	// LocationCleared=true, with no coordinates.
	    	stopLocationUpdates();
	    	mRequestingLocationUpdates = false;
	    	locationChanged = false;
	    	clearLocation = true;
	    	strLongitude = "";
	    	strLatitude = "";
	    	loadMapInfo();
	    }
	    else if(v.getId() == R.id.btnCancel){
	    	Intent it = new Intent();
	    	setResult(RESULT_CANCELED, it);
	    	finish();
	    }
	    else if(v.getId() == R.id.btnOk){
	    	Intent it = new Intent();
	    	// Always present. Coordinates follow only when a drag or fix happened after the last
	    	// clear.
	    	it.putExtra("LocationCleared", clearLocation);
	    	if(locationChanged && newLocation != null){	    		
	    		it.putExtra("Longitude", newLocation.longitude);
	    		it.putExtra("Latitude", newLocation.latitude);
	    	}
	    	setResult(RESULT_OK, it);
	    	finish();
	    }
	}
	
}
