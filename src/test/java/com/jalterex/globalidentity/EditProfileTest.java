package com.jalterex.globalidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/** J7 edit profile and J8 pick a location on the map. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static Intent mapIntent(String latitude, String longitude, String countryCode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMapActivity.class);
		if (latitude != null) {
			intent.putExtra("Latitude", latitude).putExtra("Longitude", longitude);
		}
		return intent.putExtra("CountryCode", countryCode);
	}

	private static GoogleMap mapOf(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void mapMarkerStartsAtExtrasOrCountryRow() {
		GoogleMap map = mapOf(Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get());
		assertEquals(1, map.markers.size());
		assertTrue(map.markers.get(0).isDraggable());
		assertEquals(10.5, map.markers.get(0).getPosition().latitude, 0);
		assertEquals(20.25, map.markers.get(0).getPosition().longitude, 0);

		// France's row in the database: 48.8667, 2.3333
		map = mapOf(Robolectric.buildActivity(EditMapActivity.class, mapIntent(null, null, "fr")).setup().get());
		assertEquals(1, map.markers.size());
		assertEquals(48.8667, map.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(2.3333, map.markers.get(0).getPosition().longitude, 1e-9);
	}

	@Test
	public void dragThenOkReturnsNewPositionClearReturnsClearedCancelCancels() {
		Activity activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get();
		GoogleMap map = mapOf(activity);
		Marker marker = map.markers.get(0);
		marker.setPosition(new LatLng(-33.5, 151.25));
		map.dragListener.onMarkerDragEnd(marker);
		Intent result = click(activity, R.id.btnOk);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(-33.5, result.getDoubleExtra("Latitude", 0), 0);
		assertEquals(151.25, result.getDoubleExtra("Longitude", 0), 0);
		assertFalse(result.getBooleanExtra("LocationCleared", true));

		activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get();
		map = mapOf(activity);
		map.dragListener.onMarkerDragEnd(map.markers.get(0));
		click(activity, R.id.layClearLocation);
		result = click(activity, R.id.btnOk);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(result.getBooleanExtra("LocationCleared", false));
		assertFalse(result.hasExtra("Latitude") || result.hasExtra("Longitude"));

		activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent("10.5", "20.25", "fr")).setup().get();
		click(activity, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void currentLocationNeedsGpsThenUsesItsFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// On SDK 35 Settings.Secure.isLocationProviderEnabled asks the "location" system service,
		// which the host does not tie to its LocationManager: answer from the LocationManager.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ILocationManager.class },
				(proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? lm.isProviderEnabled((String) args[0]) : null));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity activity = Robolectric.buildActivity(EditMapActivity.class, mapIntent(null, null, "fr")).setup().get();
		click(activity, R.id.layCurrentLocation);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Status", shadowOf(dialog).getTitle());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(activity, R.id.layCurrentLocation);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = mapOf(activity);
		assertEquals(1, map.markers.size());
		assertEquals(51.5, map.markers.get(0).getPosition().latitude, 0);
		Intent result = click(activity, R.id.btnOk);
		assertEquals(51.5, result.getDoubleExtra("Latitude", 0), 0);
		assertEquals(-0.125, result.getDoubleExtra("Longitude", 0), 0);
		assertFalse(result.getBooleanExtra("LocationCleared", true));
	}
}
