// A stand-in for play-services-maps' UiSettings, used because play-services-maps is not served here.
package com.google.android.gms.maps;

/** Keeps the settings; the stand-in map has no gestures or location button to apply them to. */
public final class UiSettings {

	private boolean allGesturesEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
