// A stand-in for play-services-maps' GoogleMap, used because play-services-maps is not served here.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: keeps the markers added, the last camera set and the UiSettings. A marker's info
 * window is built from the InfoWindowAdapter and shown in the map's view; a click on it calls the
 * OnInfoWindowClickListener.
 */
public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final FrameLayout view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private CameraUpdate camera;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private View infoWindow;

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/** The stand-in map has nothing to load, so the callback is called at once. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		if (callback != null) {
			callback.onMapLoaded();
		}
	}

	public void animateCamera(CameraUpdate update) {
		// Stored at once, with no animation, unlike the real map.
		camera = update;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** Called by Marker.showInfoWindow: replaces the info window shown, if any. */
	public void showInfoWindow(final Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		// Only the title here; the real default window also shows the snippet.
		if (window == null) {
			TextView title = new TextView(view.getContext());
			title.setText(marker.getTitle());
			window = title;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		if (infoWindow != null) {
			view.removeView(infoWindow);
		}
		infoWindow = window;
		view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
