/*
 * Bottom panel that shows the event menu. It loads "MENU_EVENTO" and builds the items with
 * MenuProgrammaOMenuEventoViewCreator using the colours computed in onCreate. Its click listener
 * receives whatever callback was last given to setOnSceltaSelezionata. The back button finishes
 * the activity and is visible only when the launching intent carries eventoInMulti true.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;

/**
 * Fragment slidante da basso che contiene il menu evento (programma)
 * 
 */
public class BottomPanelEvento extends BottomPanel {

	private String idEvento;
	private boolean isInMulti;

	public BottomPanelEvento() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Missing extra means false, which hides the back button.
		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti", false);
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button b = (Button) view.findViewById(R.id.back_button);
		b.setTextColor(getResources().getColor(android.R.color.transparent));
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		b.setEllipsize(TextUtils.TruncateAt.END);
		b.setMaxLines(1);
		b.setText(getActivity().getResources().getString(R.string.indietro));
		if (!isInMulti) {
			// INVISIBLE still keeps the button's space in the layout.
			b.setVisibility(View.INVISIBLE);
		}

		// The left compound drawable must exist in the layout, or this throws. It is mutated so
		// that hiding it does not change other views sharing the same drawable.
		Drawable d = b.getCompoundDrawables()[0].mutate();
		d.setVisible(false, false);

		b.setCompoundDrawables(d, null, null, null);

	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView s) {
		// Uses the colours as recomputed in this class's onCreate.
		return new MenuProgrammaOMenuEventoViewCreator(ac, null, coloreP, coloreS, s, isApp(), fMenuMetaTablet);
	}

	/**
	 * Null until setOnSceltaSelezionata is called; the value is read each time getListener runs,
	 * once per completed load.
	 */
	MenuDinamicoSceltaSelezionata onScelta;

	@Override
	protected BottomPanelClickListener getListener() {
		// A new listener is built on each load, picking up the current onScelta.
		return new BottomPanelEventoClickListener(getActivity(), this, onScelta);

	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onScelta) {
		this.onScelta = onScelta;

	}

	@Override
	protected String getServerPlaceHolder() {
		return "MENU_EVENTO";
	}

	@Override
	protected boolean isApp() {
		return false;
	}

}
