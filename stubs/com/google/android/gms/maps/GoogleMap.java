/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps markers, camera and drag listener in fields; draws nothing. */
public class GoogleMap {
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public OnMarkerDragListener dragListener;
	private CameraPosition camera;

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setMapType(int type) {
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.position;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}
}
