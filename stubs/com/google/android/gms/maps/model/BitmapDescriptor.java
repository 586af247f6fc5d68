/* Stand-in for Google Play services (not served here; needs the Play services host). Only the members the app calls. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
