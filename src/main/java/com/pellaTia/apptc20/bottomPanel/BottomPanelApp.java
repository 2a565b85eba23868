/*
 * Bottom panel that shows the app menu: it loads "MULTIMenu", hides the back button and builds the
 * items with MenuAppViewCreator using the appMULTI colours. When an item is chosen, its listener
 * clears the back stack and shows the chosen fragment through AppActivity. It then polls until
 * that fragment is resumed before closing the panel, and leaves the panel open when the web view
 * is showing a PDF or a [BARCODE] URL.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;

/**
 * Fragment slidante da basso che contiene il menu app
 *
 */
public class BottomPanelApp extends BottomPanel {


	public BottomPanelApp() {
		super();
	}

	@Override
	protected BottomPanelClickListener getListener() {
		// The host must be an AppActivity, or the cast throws.
		final AppActivity ac = (AppActivity) getActivity();
		MenuDinamicoSceltaSelezionata onScelto = new MenuDinamicoSceltaSelezionata() {

			@Override
			public void onSceltoFrammento(final Fragment fragment, String klasse) {
				// The count is read once and that many entries are popped, so the chosen fragment
				// goes onto an empty back stack.
				int count = getFragmentManager().getBackStackEntryCount();

				for (int i = 0; i < count; ++i) {
					getFragmentManager().popBackStackImmediate();
				}

				ac.onFragmentItemSelected(fragment, R.id.fragment_container, klasse);
				final Handler handler = new Handler(Looper.getMainLooper());
				// attendo che il fragment sia attivo prima di chiudere il pannello
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The first check runs at once; while the fragment is not yet resumed, the
						// check reposts itself every 100 ms with no limit.
						if (fragment.isResumed()) {
							if (ac.getSlidingUpPanel() != null) {
								WebView webView = (WebView) getActivity().findViewById(R.id.webView1);
								// The panel closes when there is no webView1, or when its URL is
								// non-null and neither ends in ".pdf" nor contains "[BARCODE]".
								// Example: "a/doc.pdf" keeps it open, and so does a null URL.
								if (webView == null || (webView.getUrl() != null && !webView.getUrl().endsWith(".pdf") && !webView.getUrl().contains("[BARCODE]"))) {
									closeBottomPanel();
								}
							}
						} else {
							handler.postDelayed(this, 100);
						}
					}
				}, 0);

			}

		};
		// Takes the itemParser just set by the load callback in BottomPanel.
		return new BottomPanelAppClickLIstener(onScelto, getActivity(), this, itemParser);

	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView s) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Reads the appMULTI colours directly, with defaults 0 and 1, instead of using the
		// inherited coloreP and coloreS.
		int colorS = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int colorP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);

		return new MenuAppViewCreator(ac, null, colorP, colorS, s, isApp(), fMenuMetaTablet);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button b = (Button) view.findViewById(R.id.back_button);
		// GONE, so the app menu gives the button no space.
		b.setVisibility(View.GONE);
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MULTIMenu";
	}

	@Override
	protected boolean isApp() {
		return true;
	}

}
