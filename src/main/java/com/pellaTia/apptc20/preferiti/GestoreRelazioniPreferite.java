package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Relazioni preferite dell'utente (agenda). Gli id sono salvati nelle preferenze dell'app, per
 * tutti gli eventi insieme.
 */
public class GestoreRelazioniPreferite implements IGestorePreferiti {

	/**
	 * One set for all events: ids from different events share this key.
	 */
	private static final String CHIAVE = "com.pellaTia.apptc20.RELAZIONI_PREFERITE";

	private Context context;
	private SharedPreferences prefs;

	public GestoreRelazioniPreferite(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	@Override
	public Set<String> getListaIdRelazioniPreferite() {
		// Copy: the set returned by getStringSet must not be modified.
		return new HashSet<String>(prefs.getStringSet(CHIAVE, new HashSet<String>()));
	}

	public void impostaComePreferita(String idRelazione) {
		// The change is made on a copy and written back whole. Adding an id that is already
		// present leaves the set unchanged.
		Set<String> preferite = getListaIdRelazioniPreferite();
		preferite.add(idRelazione);
		prefs.edit().putStringSet(CHIAVE, preferite).apply();
	}

	public void impostaComeNonPreferita(String idRelazione) {
		Set<String> preferite = getListaIdRelazioniPreferite();
		// Removing an absent id still writes the unchanged set.
		preferite.remove(idRelazione);
		prefs.edit().putStringSet(CHIAVE, preferite).apply();
	}

	public boolean isRelazionePreferita(String idRelazione) {
		return getListaIdRelazioniPreferite().contains(idRelazione);
	}

	/**
	 * Le relazioni preferite lette dal DB del programma; gli id che non sono nel DB (per esempio
	 * quelli del programma XML) non danno righe.
	 */
	public Set<RelazioniBean> getListaRelazioniPreferite() {
		Set<RelazioniBean> relazioni = new HashSet<RelazioniBean>();
		TCDBHelper helper = TCDBHelper.getInstance(context);
		// One query per stored id. With no favourites the result is empty.
		for (String id : getListaIdRelazioniPreferite()) {
			RelazioniBean filtro = new RelazioniBean();
			filtro.set_ID_RELAZIONE(id);
			for (BeanInterface b : helper.getDatas(filtro)) {
				relazioni.add((RelazioniBean) b);
			}
		}
		return relazioni;
	}
}
