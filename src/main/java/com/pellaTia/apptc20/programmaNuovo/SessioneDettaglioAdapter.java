/*
 * Binds a given list of relazioni to rows that show the start time, the title with a star when
 * GestoreRelazioniPreferite marks it as favourite, and the speakers joined by getRelatori. The
 * star and the speakers are read again from storage on every bind, so notifyDataSetChanged shows
 * the current favourites. isBright and getRelatori are static helpers, also used by the tag list
 * and the session detail.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Relazioni di una sessione del programma (DB): ora, titolo (con la stella se preferita) e
 * relatori.
 */
public class SessioneDettaglioAdapter extends BaseAdapter {

	private Context context;
	private TCDBHelper helper;
	private ArrayList<RelazioniBean> relazioni;
	private GestoreRelazioniPreferite gestoreRelazioniPreferite;
	private DateFormat timeFormat;
	/**
	 * Stored times follow dd/MM/yyyy HH:mm:ss, e.g. "12/05/2021 09:30:00"; timeFormat then renders
	 * them in the device's time format.
	 */
	private SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public SessioneDettaglioAdapter(Context context, ArrayList<RelazioniBean> relazioni) {
		this.context = context;
		this.relazioni = relazioni;
		this.helper = TCDBHelper.getInstance(context);
		this.gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	/**
	 * Luminosita' percepita del colore (pesi 0.299, 0.587, 0.114): true se chiaro, quindi da
	 * usare con testo scuro.
	 */
	public static boolean isBright(int color) {
		// The weighted channel sum is scaled to 0..1. Pure red gives 0.299, so it is not bright
		// and gets white text; yellow gives 0.886, so it is bright and gets black text.
		double luminanza = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminanza > 0.5;
	}

	/**
	 * I relatori della relazione, separati da virgola ("" se non ce ne sono).
	 */
	public static String getRelatori(TCDBHelper helper, RelazioniBean relazione) {
		ViewRelazioniPersoneBean filtro = new ViewRelazioniPersoneBean();
		filtro.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
		filtro.set_ID_EVENTO(relazione.get_ID_EVENTO());
		StringBuilder relatori = new StringBuilder();
		// Each call runs one view query, so every row bind reads the database. Names are trimmed
		// before joining.
		for (BeanInterface b : helper.getDatas(filtro)) {
			if (relatori.length() > 0)
				relatori.append(", ");
			relatori.append(((ViewRelazioniPersoneBean) b).getDescrizioneEstesa().trim());
		}
		return relatori.toString();
	}

	@Override
	public int getCount() {
		return relazioni.size();
	}

	@Override
	public Object getItem(int position) {
		return relazioni.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A recycled row is reused as it is; a new one is inflated without being attached to the
		// parent.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.relazione_list_item, parent, false);
		}
		RelazioniBean relazione = relazioni.get(position);

		TextView header = (TextView) v.findViewById(R.id.relazione_header);
		if (header != null) {
			String ora = "";
			try {
				// A missing or malformed time throws and is caught, leaving ora empty, so the
				// header is hidden rather than shown as a blank line.
				ora = timeFormat.format(parseFormat.parse(relazione.get_D_ORA_RELAZIONE()));
			} catch (Exception e) {
				// no time for this relazione
			}
			header.setText(ora);
			header.setVisibility("".equals(ora) ? View.GONE : View.VISIBLE);
		}

		TextView titolo = (TextView) v.findViewById(R.id.titolo_relazione);
		titolo.setText(ProgrammaNuovoSessioniAdapter.formatString(relazione.get_TITOLO()));
		if (gestoreRelazioniPreferite.isRelazionePreferita(relazione.get_ID_RELAZIONE()))
			titolo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
		else
			titolo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		// All speakers, names and surnames together, go into the surname field, and the separate
		// name field is cleared on every bind.
		TextView relatori = (TextView) v.findViewById(R.id.cognome_relatore);
		if (relatori != null)
			relatori.setText(ProgrammaNuovoSessioniAdapter.formatString(getRelatori(helper, relazione)));
		TextView nome = (TextView) v.findViewById(R.id.nome_relatore);
		if (nome != null)
			nome.setText("");
		return v;
	}
}
