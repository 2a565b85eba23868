/*
 * Builds one flat list from up to six bean lists passed as serializable arguments. Each non-empty
 * list adds a String heading followed by its beans, and the inner adapter draws headings as bold,
 * non-clickable bars and beans as coloured text rows. onCreate reads the arguments and the event
 * colours from shared preferences. onResume, in agenda mode, first rereads sessions, talks and
 * noted sessions, then rebuilds the rows. A tap picks a detail or list fragment from the bean's
 * type and hands it to mCallback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Risultati di una ricerca o agenda: le liste serializzate "sessioni", "relazioni", "sale",
 * "persone", "tags" e "note" (sessioni con note), ognuna sotto la sua intestazione. Ogni riga apre
 * il suo dettaglio. Con "isPreferiti" le liste dell'agenda sono rilette a ogni ritorno sullo
 * schermo; senza risultati si mostra "messaggio_errore".
 */
public class TrovatiListFragment extends SectionFragment {

	/**
	 * Layout of the date strings stored in session and talk beans; quando parses with it and then
	 * reformats with the device's own date and time formats.
	 */
	private static final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Passed unchanged to the session, room, person and tag fragments opened from a row.
	 */
	String tag1;
	private String idEvento;
	/**
	 * coloreSfondo paints row backgrounds and heading text, and coloreTesti paints row text and
	 * heading backgrounds, so headings show the two event colours swapped.
	 */
	private int coloreSfondo;
	private int coloreTesti;
	private boolean isPreferiti;
	private String messaggioErrore;
	private List<?> sessioni, relazioni, sale, persone, tags, note;
	/** righe della lista: String = intestazione, altrimenti un bean */
	private ArrayList<Object> righe = new ArrayList<Object>();

	public TrovatiListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		tag1 = b.getString("tag1");
		isPreferiti = b.getBoolean("isPreferiti", false);
		messaggioErrore = b.getString("messaggio_errore");
		sessioni = lista(b, "sessioni");
		relazioni = lista(b, "relazioni");
		sale = lista(b, "sale");
		persone = lista(b, "persone");
		tags = lista(b, "tags");
		note = lista(b, "note");

		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// The per-event key wins; without it the key shared by all events is used, and without
		// both the platform's light background colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
	}

	/**
	 * A missing argument, or one that is not a List, yields a new empty list, so aggiungi simply
	 * skips that section.
	 */
	private static List<?> lista(Bundle b, String chiave) {
		Serializable s = b.getSerializable(chiave);
		return s instanceof List ? (List<?>) s : new ArrayList<Object>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the agenda lists are reloaded here; sale, persone and tags keep the values read
		// from the arguments.
		if (isPreferiti) {
			// l'agenda puo' essere cambiata nei dettagli aperti da qui
			note = MenuProgrammaFragment.AgendaGetter.getListSessioniNote(getActivity(), idEvento);
			sessioni = MenuProgrammaFragment.AgendaGetter.getListSessioni(getActivity());
			relazioni = MenuProgrammaFragment.AgendaGetter.getListRelazioni(getActivity());
		}
		caricaRighe();
	}

	private void caricaRighe() {
		// A fresh row list and a fresh adapter are built each time. Example: two sessions, no
		// talks and one room give ["Sessioni", s1, s2, "Sale", r1], with the headings at positions
		// 0 and 3.
		righe = new ArrayList<Object>();
		aggiungi("Sessioni", sessioni);
		aggiungi("Relazioni", relazioni);
		aggiungi("Sale", sale);
		aggiungi("Relatori", persone);
		aggiungi("Tag", tags);
		aggiungi("Note", note);
		setListAdapter(new TrovatiAdapter());

		// The empty-list text is shown only when no section has rows and an error message was
		// passed; if the layout lacks that view, nothing is shown.
		TextView vuota = (TextView) getView().findViewById(R.id.txt_lista_vuota);
		if (vuota != null) {
			if (righe.isEmpty() && messaggioErrore != null) {
				vuota.setText(messaggioErrore);
				vuota.setVisibility(View.VISIBLE);
			} else {
				vuota.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null or empty list adds neither heading nor rows, so a heading never appears without beans
	 * under it.
	 */
	private void aggiungi(String intestazione, List<?> lista) {
		if (lista != null && !lista.isEmpty()) {
			righe.add(intestazione);
			righe.addAll(lista);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes righe directly because the adapter maps each position to the same
		// element; headings are disabled by isEnabled.
		Object riga = righe.get(position);
		if (riga instanceof SessioniBean) {
			SessioneDettaglioFragment dettaglio = new SessioneDettaglioFragment();
			Bundle b = new Bundle();
			b.putString("tag1", tag1);
			b.putString("sessione", ((SessioniBean) riga).get_ID_SESSIONE());
			dettaglio.setArguments(b);
			mCallback.onFragmentItemSelected(dettaglio, getId(), null);
		} else if (riga instanceof RelazioniBean) {
			RelazioneSpecificaFragment rf = new RelazioneSpecificaFragment();
			// Talk rows open the talk detail with arguments built by SessioneDettaglioFragment,
			// which also gets the text colour.
			rf.setArguments(SessioneDettaglioFragment.creaArgomentiRelazione(getActivity(), (RelazioniBean) riga, coloreTesti));
			mCallback.onFragmentItemSelected(rf, getId(), null);
		} else if (riga instanceof SaleBean) {
			ListaSessioniFragment f = new ListaSessioniFragment();
			Bundle b = new Bundle();
			b.putString("tag1", tag1);
			// The room's id goes in the second slot of the filter array, and the first slot is
			// left null.
			b.putStringArray("filtro", new String[]{null, ((SaleBean) riga).get_ID_SALA()});
			f.setArguments(b);
			mCallback.onFragmentItemSelected(f, getId(), null);
		} else if (riga instanceof PersoneBean) {
			mCallback.onFragmentItemSelected(ListaPersoneFragment.creaListaPersona(getActivity(), (PersoneBean) riga, tag1), getId(), null);
		} else if (riga instanceof TagBean) {
			mCallback.onFragmentItemSelected(ListaTagFragment.creaListaSessioniTag(tag1, ((TagBean) riga).get_ID_TAG()), getId(), null);
		}
	}

	private class TrovatiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return righe.size();
		}

		@Override
		public Object getItem(int position) {
			return righe.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling apart: a recycled type-0 view is always the bare
			// TextView built for a heading, so the cast in getView holds, and type 1 is always the
			// inflated row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return righe.get(position) instanceof String ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headings are disabled, so they can't be tapped or selected.
			return !(righe.get(position) instanceof String);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Object riga = righe.get(position);
			if (riga instanceof String) {
				TextView intestazione = v != null ? (TextView) v : new TextView(getActivity());
				int padding = getResources().getDimensionPixelSize(R.dimen.normal_item_padding);
				intestazione.setPadding(padding, padding / 2, padding, padding / 2);
				intestazione.setTypeface(null, Typeface.BOLD);
				intestazione.setBackgroundColor(coloreTesti);
				intestazione.setTextColor(coloreSfondo);
				intestazione.setText((String) riga);
				return intestazione;
			}
			if (v == null)
				v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_semplice, parent, false);
			TextView text = (TextView) v.findViewById(R.id.text1);
			// Colours are set on every bind because a recycled row may still carry a tag's own
			// colours.
			text.setTextColor(coloreTesti);
			text.setBackgroundColor(coloreSfondo);
			text.setText(testo(riga));
			// A tag with its own colour string paints the row with it and picks black or white
			// text by brightness; a string Color.parseColor can't read goes to
			// ContainerActivity.handleException, and the row keeps the event colours.
			if (riga instanceof TagBean && ((TagBean) riga).get_COLORE() != null) {
				try {
					int colore = Color.parseColor(((TagBean) riga).get_COLORE());
					text.setBackgroundColor(colore);
					text.setTextColor(SessioneDettaglioAdapter.isBright(colore) ? Color.BLACK : Color.WHITE);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
			return v;
		}

		/**
		 * Sessions give title, then date, time and room, plus the note when the session is also in
		 * the note list. Talks give title, then date, time and speakers. Rooms, people and tags
		 * give their description, and other types give an empty string.
		 */
		private String testo(Object riga) {
			if (riga instanceof SessioniBean) {
				SessioniBean s = (SessioniBean) riga;
				String testo = ProgrammaNuovoSessioniAdapter.formatString(s.get_TITOLO());
				String info = quando(s.get_D_ORA_INIZIO());
				// Without a parsable start time, info begins with a space that trim removes, e.g.
				// " Sala A" becomes "Sala A".
				if (s.get_V_NOME_SALA() != null)
					info += " " + ProgrammaNuovoSessioniAdapter.formatString(s.get_V_NOME_SALA());
				testo += "\n" + info.trim();
				// The note line is added only for sessions that appear in the note list and carry
				// a note.
				if (note.contains(riga) && s.get_NOTE() != null)
					testo += "\n" + s.get_NOTE();
				return testo;
			} else if (riga instanceof RelazioniBean) {
				RelazioniBean r = (RelazioniBean) riga;
				String relatori = SessioneDettaglioAdapter.getRelatori(TCDBHelper.getInstance(getActivity()), r);
				return ProgrammaNuovoSessioniAdapter.formatString(r.get_TITOLO()) + "\n"
						+ (quando(r.get_D_ORA_RELAZIONE()) + " " + ProgrammaNuovoSessioniAdapter.formatString(relatori)).trim();
			} else if (riga instanceof SaleBean) {
				return ProgrammaNuovoSessioniAdapter.formatString(((SaleBean) riga).get_DESCRIZIONE());
			} else if (riga instanceof PersoneBean) {
				return ProgrammaNuovoSessioniAdapter.formatString(((PersoneBean) riga).getDescrizioneEstesa().trim());
			} else if (riga instanceof TagBean) {
				return ProgrammaNuovoSessioniAdapter.formatString(((TagBean) riga).get_DESCRIZIONE());
			}
			return "";
		}

		/**
		 * Parses data with parseFormat and formats it twice, once with the device's date format
		 * and once with its time format; null, or a string not in that layout, yields an empty
		 * string instead of an exception.
		 */
		private String quando(String data) {
			try {
				return android.text.format.DateFormat.getDateFormat(getActivity()).format(parseFormat.parse(data)) + " "
						+ android.text.format.DateFormat.getTimeFormat(getActivity()).format(parseFormat.parse(data));
			} catch (Exception e) {
				return "";
			}
		}
	}
}
