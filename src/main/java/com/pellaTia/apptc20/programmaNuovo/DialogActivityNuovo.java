package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

/**
 * Mostra sopra il sinottico nuovo la sessione scelta (SessioneDettaglioFragment). Gli extra sono
 * gli argomenti di SinotticoNuovoFragment piu' "sessione".
 */
public class DialogActivityNuovo extends Activity implements OnRowSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty_layout);

		// Per i tablet: assegnamo solo il 70% dello schermo
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float width = displayMetrics.widthPixels;
		if (getResources().getString(R.string.deviceName).contains("IPAD"))
			width = (float) (width * 0.7);
		getWindow().setLayout((int) width, LayoutParams.MATCH_PARENT);

		// Only on the first creation: afterwards the fragment manager restores the fragments.
		if (savedInstanceState == null) {
			SessioneDettaglioFragment dettaglio = new SessioneDettaglioFragment();
			dettaglio.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().replace(R.id.contain, dettaglio).commit();
		}
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer itemId, String titolo) {
		// Each selection is pushed on the back stack under its class name, so Back returns to the
		// previous fragment.
		getFragmentManager().beginTransaction().replace(R.id.contain, fragment)
				.addToBackStack(fragment.getClass().getName()).commit();
	}

	@Override
	public void onBackPressed() {
		Fragment f = getFragmentManager().findFragmentById(R.id.contain);
		// Dalla sessione Back chiude la finestra.
		if (f == null || f.getClass().equals(SessioneDettaglioFragment.class)) {
			finish();
		} else
			super.onBackPressed();
	}
}
