/*
 * Shows a set of places as markers on a Google map and opens a detail fragment when a marker's
 * info window is tapped. The marker data (position to info array), the center and the highlighted
 * position come in through newInstance, and they are saved to and restored from the instance
 * state. On every resume the map is requested asynchronously. When it is ready, markers are added,
 * infoMap is rebuilt keyed by the title info[0], and the camera is fitted once the map has loaded.
 * The host activity must implement OnRowSelectedListener, and for info-window taps it must also be
 * a TecnoConferenceActivity; the fragment's arguments supply idSoggetto, idEvento and FotoURL.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuoghiMappaFragment extends MapFragment implements SezioneCambiataListener {

	/**
	 * Marker position to place info array; index 0 is the title, and index 7 is the value logged
	 * when the info window is tapped.
	 */
	private HashMap<LatLng, String[]> ePos;
	/**
	 * Title (info[0]) to info array, rebuilt in each map-ready pass. Two places with the same
	 * title share one entry, and the later one put wins.
	 */
	private HashMap<String, String[]> infoMap;
	private LatLng centerPos;
	private LatLng sedePos;
	/**
	 * Host activity cast in onAttach; receives the detail fragment to show when an info window is
	 * tapped.
	 */
	protected OnRowSelectedListener mCallback;
	private int coloreTesto;
	/**
	 * Request code handed to the Play Services error dialog, so the activity can recognise the
	 * dialog's result.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	
	// Container Activity must implement this interface
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the host's name, so a wrong host fails at attach time rather than on
			// the first tap.
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	/**
	 * ePos, center and s are kept in fields, not in arguments, and carried across recreation in the
	 * saved instance state. ePos must be non-null by the time initMap runs, because every entry
	 * becomes a marker.
	 */
	public static LuoghiMappaFragment newInstance(HashMap<LatLng, String[]> e, LatLng center, LatLng s) {
		LuoghiMappaFragment f = new LuoghiMappaFragment();
		f.centerPos = center;
		f.ePos = e;
		f.sedePos = s;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only restores when ePos is null, that is, when the system rebuilt the fragment with the
		// default constructor instead of newInstance.
		if (savedInstanceState != null && ePos == null) {
			ArrayList<LatLng> keys = savedInstanceState.getParcelableArrayList("luoghiMappa.ePosKeys");
			@SuppressWarnings("unchecked")
			ArrayList<String[]> values = (ArrayList<String[]>) savedInstanceState.getSerializable("luoghiMappa.ePosValues");
			if (keys != null && values != null) {
				ePos = new HashMap<LatLng, String[]>();
				// Pairs keys and values by index and stops at the shorter list, so a mismatched
				// bundle cannot index past either list.
				for (int i = 0; i < keys.size() && i < values.size(); i++) {
					ePos.put(keys.get(i), values.get(i));
				}
			}
			centerPos = savedInstanceState.getParcelable("luoghiMappa.centerPos");
			sedePos = savedInstanceState.getParcelable("luoghiMappa.sedePos");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (ePos != null) {
			// keySet and values of the same unmodified HashMap iterate in matching order, so index
			// i in both lists belongs to the same entry.
			outState.putParcelableArrayList("luoghiMappa.ePosKeys", new ArrayList<LatLng>(ePos.keySet()));
			outState.putSerializable("luoghiMappa.ePosValues", new ArrayList<String[]>(ePos.values()));
		}
		outState.putParcelable("luoghiMappa.centerPos", centerPos);
		outState.putParcelable("luoghiMappa.sedePos", sedePos);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		// Per-event color key, with "appMULTI" mapped to "0". For example, idEvento "12" gives
		// "...PRINCIPALE12", and "appMULTI" gives "...PRINCIPALE0".
		String keyForiginoCorrente = "com.pellaTia.apptc20.PRINCIPALE" + ("appMULTI".equals(idEvento) ? "0" : idEvento);
		String keyForiginoComune = "com.pellaTia.apptc20.PRINCIPALE" + "appMULTI";

		Resources res = getActivity().getResources();

		// Falls back first to the shared appMULTI color, then to the platform's dark background
		// color; the result tints the info-window icon.
		coloreTesto = prefs.getInt(keyForiginoCorrente, prefs.getInt(keyForiginoComune, res.getColor(android.R.color.background_dark)));

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (status != ConnectionResult.SUCCESS) {
			// A recoverable error shows the Play Services dialog; any other failure only shows a
			// toast, and the map is still created.
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES);
				errorDialog.show();
			} else {
				Toast.makeText(getActivity(), "This device is not supported for Google Play Services", Toast.LENGTH_LONG).show();
			}
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES);
				errorDialog.show();
			} else {
				Toast.makeText(getActivity(), "This device is not supported for Google Play Services", Toast.LENGTH_LONG).show();
			}
		} else {
			// Maps is initialised only when Play Services reports success.
			MapsInitializer.initialize(getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the listeners and markers are set up again each time the
		// fragment returns to the foreground.
		initMap();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered on pause, so section-change notifications reach this fragment only while it
		// is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	private void initMap() {
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				// Guards against a null map from the callback, in which case no listeners or
				// markers are set.
				if (googleMap == null) {
					return;
				}
				UiSettings ui = googleMap.getUiSettings();
				ui.setAllGesturesEnabled(true);
				ui.setMyLocationButtonEnabled(false);

				googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {
					// Use default InfoWindow frame
					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}

					// Defines the contents of the InfoWindow
					@Override
					public View getInfoContents(Marker marker) {

						// Getting view from the layout file info_window_layout
						View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);

						ImageView imageView = (ImageView) v.findViewById(R.id.info_window_logo);

						// Reads the fragment arguments, so the fragment must have been given an
						// arguments Bundle before any marker is tapped.
						String idSoggetto = getArguments().getString("idSoggetto", "");
						String idEvento = getArguments().getString("idEvento", "");
						if ("appMULTI".equals(idEvento)) {
							idEvento = "0";
						}

						// The logo is loaded only for a real event: idSoggetto and idEvento must
						// be non-empty and idEvento must not be "0", which "appMULTI" was just
						// mapped to.
						if (!"".equals(idSoggetto) && !"".equals(idEvento) && !"appMULTI".equals(idEvento)
								&& !"0".equals(idEvento)) {
							LogoSetter setter = new LogoSetter(getActivity(), idEvento, null);
							setter.set(idSoggetto, imageView);
						}

						// Getting reference to the TextView to set title
						TextView note = (TextView) v.findViewById(R.id.info_window_text);

						// Setting the title
						note.setText(Html.fromHtml(infoMap.get(marker.getTitle())[0]).toString());

						((ImageView) v.findViewById(R.id.imageView1)).getDrawable().setColorFilter(coloreTesto, PorterDuff.Mode.SRC_IN);

						// Returning the view containing InfoWindow contents
						return v;

					}
				});

				googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

					public void onInfoWindowClick(Marker marker) {

						Bundle bu = new Bundle();
						String[] info = infoMap.get(marker.getTitle());
						bu.putStringArray("info", info);
						bu.putString("FotoURL", getArguments().getString("FotoURL"));

						LuoghiSpecificaFragment lsf = new LuoghiSpecificaFragment();
						lsf.setArguments(bu);

						String idEvento = getArguments().getString("idEvento", "");
						if ("appMULTI".equals(idEvento)) {
							idEvento = "0";
						}

						// Empty, "appMULTI" and "0" event ids are all logged under "APP"; any
						// other id is logged as is.
						if (idEvento.equals("") || idEvento.equals("appMULTI") || "0".equals(idEvento)) {
							idEvento = "APP";
						}

						((TecnoConferenceActivity) getActivity()).logEvent(info[7], idEvento, "LUOGO", 1);

						// The detail fragment carries the tapped place's info array and the
						// FotoURL argument; the host decides how to show it.
						mCallback.onFragmentItemSelected(lsf, getId(), null);

					}

				});

				googleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

					@Override
					public void onMapLoaded() {
						if (sedePos != null) {
							// When the highlighted position is the center, the camera just zooms
							// to level 16 on it; otherwise it fits both points inside a 300-pixel
							// padding.
							if (sedePos.equals(centerPos)) {
								googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
							} else {
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								builder.include(centerPos);
								builder.include(sedePos);

								LatLngBounds bounds = builder.build();

								int padding = 300;
								final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
								try {
									googleMap.animateCamera(cu);
								} catch (Exception e) {
									e.printStackTrace();
									googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
								}

							}
						} else {
							// Without a highlighted position, the camera jumps without animation
							// to the center at zoom 16.
							googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPos, 16));
						}

					}
				});

				// Created fresh before markers are added, because the info-window adapter and the
				// click listener look titles up in this map.
				infoMap = new HashMap<String, String[]>();

				String title;
				Marker m;
				HashMap<LatLng, String[]> latlngMap = ePos;
				for (Map.Entry<LatLng, String[]> entry : latlngMap.entrySet()) {
					title = ((String[]) entry.getValue())[0];

					m = googleMap.addMarker(new MarkerOptions().position(entry.getKey()).title(title));

					infoMap.put(((String[]) entry.getValue())[0], entry.getValue());

					// The marker at the highlighted position is drawn green; all others keep the
					// default color.
					if (entry.getKey().equals(sedePos)) {
						m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					}

					// Opens the info window of the marker at the center position, if any place
					// sits there.
					if (entry.getKey().equals(centerPos))
						m.showInfoWindow();

				}
			}

		});
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione m) {
		// Fires when the places section is selected again from the drawer.
		if (m == Sezione.TipoSezione.LUOGHI) {// allora stiamo ricevendo una
			// notifica di uno spostamento a
			// un'altra sezione
			// PULIAMO LO STACK IN MODO DA
			// ARRIVARE AL FRAGMENT LISTA
			// DEI LUOGHI

			try {
				// Pops the back stack down to the entry named after LuoghiListaFragment. Flag 0
				// keeps that entry, so the list becomes the visible screen.
				this.getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

		}

	}

}
