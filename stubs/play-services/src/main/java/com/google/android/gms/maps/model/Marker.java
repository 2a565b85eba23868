// A stand-in for play-services-maps' Marker, used because play-services-maps is not served here.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker kept by its GoogleMap, which shows its info window. */
public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stored only; the library redraws it.
	 */
	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
