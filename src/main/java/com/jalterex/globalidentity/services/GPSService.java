/*
 * Gives the device position: getLocation asks GPS and then the network provider for a last known
 * fix, registering this listener on each provider it asks. onLocationChanged replaces the stored
 * fix as updates arrive on the main looper. getLatitude and getLongitude read that stored fix, and
 * closeGPS unregisters the listener from every provider it was registered on.
 */
package com.jalterex.globalidentity.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Reads the device's last known position from Android's LocationManager, GPS first, then the
 * network provider, and keeps listening until closeGPS.
 */
public class GPSService implements LocationListener {

	private final LocationManager locationManager;
	private Location location;
	public boolean isLocationAvailable;

	public GPSService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation() {
		try {
			// The null check skips the network provider once GPS has given a fix, so that provider
			// is then neither asked nor listened to.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (location == null && locationManager.isProviderEnabled(provider)) {
					// Updates arrive at most once every 60000 ms and only after at least 10 m of
					// movement.
					locationManager.requestLocationUpdates(provider, 60000, 10, this, Looper.getMainLooper());
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		} catch (SecurityException e) {
			// Without location permission the result is no fix, and isLocationAvailable becomes
			// false.
			location = null;
		}
		isLocationAvailable = location != null;
		return location;
	}

	public double getLatitude() {
		// Returns 0 when there is no fix; isLocationAvailable tells that case apart from a real
		// latitude of 0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void closeGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
		isLocationAvailable = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
