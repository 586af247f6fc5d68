/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused location provider, handed on to Android's LocationManager (GPS provider). */
public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			android.location.LocationListener platform = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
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
			};
			listeners.put(listener, platform);
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, platform, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener platform = listeners.remove(listener);
			if (platform != null) {
				manager(client).removeUpdates(platform);
			}
		}
	}
}
