/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.maps.model;

/** A marker on the map stand-in; the host moves it with setPosition when the user drags it. */
public class Marker {
	private LatLng position;
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		position = options.position;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
