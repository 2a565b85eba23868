/*
 * Keeps the ids of the user's favourite sessions as a string set in the app's preferences, shared
 * by all events. Each change reads a copy of the set, edits it and writes it back. The beans are
 * then looked up in the programme database one id at a time.
 */
package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Sessioni preferite dell'utente (agenda), salvate nelle preferenze dell'app come le relazioni.
 */
public class GestoreSessioniPreferite implements IGestorePreferiti {

	/**
	 * This key is separate from the relazioni key in the same preferences file, so the two
	 * favourite lists do not mix.
	 */
	private static final String CHIAVE = "com.pellaTia.apptc20.SESSIONI_PREFERITE";

	private Context context;
	private SharedPreferences prefs;

	public GestoreSessioniPreferite(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	}

	/**
	 * Gli id delle sessioni preferite (il nome viene da IGestorePreferiti).
	 */
	@Override
	public Set<String> getListaIdRelazioniPreferite() {
		// Returns a copy, because the set returned by getStringSet must not be changed; callers
		// may change the copy freely.
		return new HashSet<String>(prefs.getStringSet(CHIAVE, new HashSet<String>()));
	}

	public void impostaComePreferita(String idSessione) {
		Set<String> preferite = getListaIdRelazioniPreferite();
		// Adding an id that is already present leaves the set as it was; apply updates memory at
		// once and writes to disk in the background.
		preferite.add(idSessione);
		prefs.edit().putStringSet(CHIAVE, preferite).apply();
	}

	public void impostaComeNonPreferita(String idSessione) {
		Set<String> preferite = getListaIdRelazioniPreferite();
		preferite.remove(idSessione);
		prefs.edit().putStringSet(CHIAVE, preferite).apply();
	}

	public boolean isSessionePreferita(String idSessione) {
		return getListaIdRelazioniPreferite().contains(idSessione);
	}

	/**
	 * Le sessioni preferite lette dal DB del programma.
	 */
	public Set<SessioniBean> getListaRelazioniPreferite() {
		Set<SessioniBean> sessioni = new HashSet<SessioniBean>();
		TCDBHelper helper = TCDBHelper.getInstance(context);
		// An id with no row in the database adds nothing, and an id matching several rows adds all
		// of them.
		for (String id : getListaIdRelazioniPreferite()) {
			SessioniBean filtro = new SessioniBean();
			filtro.set_ID_SESSIONE(id);
			for (BeanInterface b : helper.getDatas(filtro)) {
				// The cast relies on getDatas returning SessioniBean rows for a SessioniBean
				// filter.
				sessioni.add((SessioniBean) b);
			}
		}
		return sessioni;
	}
}
