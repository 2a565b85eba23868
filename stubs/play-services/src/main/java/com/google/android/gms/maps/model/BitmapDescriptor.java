// A stand-in for play-services-maps' BitmapDescriptor, used because play-services-maps is not served here.
package com.google.android.gms.maps.model;

/** A marker icon: here only the hue of a default marker. */
public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
