// A stand-in for play-services-maps' MapFragment, used because play-services-maps is not served here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a plain FrameLayout standing for the map; info windows are shown in it.
 * A new GoogleMap comes with each new view.
 */
public class MapFragment extends Fragment {

	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : waiting) {
			callback.onMapReady(map);
		}
		waiting.clear();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map = null;
	}

	/** Calls back at once when the view is there, otherwise when it is made. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			waiting.add(callback);
		}
	}
}
