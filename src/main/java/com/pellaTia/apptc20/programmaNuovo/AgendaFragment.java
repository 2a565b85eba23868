package com.pellaTia.apptc20.programmaNuovo;

import android.os.Bundle;

import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;

/**
 * Agenda personale: le sessioni e relazioni preferite e le sessioni con note, come la lista che
 * apre il pulsante AGENDA (TrovatiListFragment con "isPreferiti"). ContainerActivity la riconosce
 * per classe. Gli argomenti mancanti sono impostati qui.
 */
public class AgendaFragment extends TrovatiListFragment {

	public AgendaFragment() {
		// Setting the arguments in the constructor means onCreate always has a bundle to fill,
		// even when the fragment is created by class.
		setArguments(new Bundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getArguments();
		b.putBoolean("isPreferiti", true);
		if (b.getString("messaggio_errore") == null)
			b.putString("messaggio_errore", getActivity().getResources().getString(R.string.no_agenda));
		// Le liste sono lette in onResume, perche' isPreferiti e' vero.
		for (String chiave : new String[]{"sessioni", "relazioni", "sale", "persone", "tags", "note"}) {
			// Only missing keys are filled, so lists already passed in are kept.
			if (b.getSerializable(chiave) == null)
				b.putSerializable(chiave, new ArrayList<>());
		}
		super.onCreate(savedInstanceState);
	}
}
