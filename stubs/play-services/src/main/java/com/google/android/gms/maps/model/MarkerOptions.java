// A stand-in for play-services-maps' MarkerOptions, used because play-services-maps is not served here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
