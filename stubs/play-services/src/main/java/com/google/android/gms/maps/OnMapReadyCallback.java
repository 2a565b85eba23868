// A stand-in for play-services-maps' OnMapReadyCallback, used because play-services-maps is not served here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
