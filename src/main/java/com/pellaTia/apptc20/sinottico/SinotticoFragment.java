/*
 * Shows one day of the programme's sessions as a grid of rooms by hours, with a spinner above it
 * to choose the day. For each chosen day it builds a parser over the Sessioni nodes filtered on
 * that day. It turns the sessions into rows of strings plus a room order and an hour range, and
 * hands them to a new SinotticoView placed in the container. A tap on a session comes back through
 * onSessioneClick, which looks the item up in that same per-day parser, so parserGiorno always
 * belongs to the day on screen.
 */
package com.pellaTia.apptc20.sinottico;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

/**
 * Sinottico del programma XML (sezione PROGRAMMA): griglia sale x ore del giorno scelto, disegnata
 * da SinotticoView. Argomento "giorni" = i giorni (dd/MM/yyyy) del programma; il parser del
 * programma arriva con setDomParser. Toccando una sessione si apre DialogActivity, che legge il
 * parser da parserPubblico.
 */
public class SinotticoFragment extends BasicFragment implements SinotticoView.OnSessioneClick {

	// il parser letto da DialogActivity
	public static WauXMLDomParser parserPubblico;

	private Boolean mostraHelp = false;
	private ArrayList<String> giorni;
	private WauXMLDomParser parserGiorno;
	/**
	 * The day drawn last. It survives view recreation, so onViewCreated redraws this day instead
	 * of the first, and mostraGiorno uses it to skip redrawing the same day.
	 */
	private String giornoSelezionato;
	private FrameLayout contenitore;
	private int coloreSfondo;
	private int coloreTesti;

	public SinotticoFragment() {
		super();
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "giorni" argument becomes an empty list, so the spinner stays empty and
		// onViewCreated draws nothing.
		giorni = getArguments() != null ? getArguments().getStringArrayList("giorni") : null;
		if (giorni == null)
			giorni = new ArrayList<String>();
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Each colour is looked up first under the event's own key, then under the appMULTI key,
		// and last falls back to the platform's light background.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		Spinner spinner = new Spinner(getActivity());
		spinner.setBackgroundColor(coloreSfondo);
		// The adapter recolours every row and dropdown row. The casts to TextView hold because
		// simple_list_item_1 is a single TextView layout.
		spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, giorni) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTextColor(coloreTesti);
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				v.setBackgroundColor(coloreSfondo);
				((TextView) v).setTextColor(coloreTesti);
				return v;
			}
		});
		// A Spinner also reports its initial selection once it is laid out, so the first day can
		// arrive here after onViewCreated has drawn it; the guard in mostraGiorno turns that
		// repeat into a no-op.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mostraGiorno(giorni.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		layout.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		contenitore = new FrameLayout(getActivity());
		// A height of 0 with weight 1 makes the container take all the height left below the
		// spinner.
		layout.addView(contenitore, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Draws the day kept from before, or the first day; with no days nothing is drawn.
		if (giorni.size() > 0)
			mostraGiorno(giornoSelezionato != null ? giornoSelezionato : giorni.get(0));
	}

	/**
	 * Disegna il giorno (dd/MM/yyyy): sale nell'ordine in cui compaiono, ore dalla prima ora di
	 * inizio all'ultima di fine. Ogni sessione e' {id, titolo, inizio H:MM, fine H:MM, sala,
	 * attivita'} come la legge SinotticoView; attivita' = flag atti online e abstract ("10", "01"...).
	 */
	private void mostraGiorno(String giorno) {
		// Returns without the inherited domParser or without a view. A day that is already drawn
		// is not redrawn while its grid is still in the container; && binds tighter than ||.
		if (domParser == null || getView() == null || giorno.equals(giornoSelezionato) && contenitore.getChildCount() > 0)
			return;
		giornoSelezionato = giorno;
		// Builds a parser over the children of Sessioni with _V_D_GIORNO and the day as its
		// filter. This loop and onSessioneClick both read it.
		parserGiorno = new WauXMLDomParser(domParser.getTagWithName("Sessioni").getChildNodes(),
				null, "_V_D_GIORNO", giorno);

		// Keeps rooms in the order they first appear, each only once.
		LinkedHashSet<String> sale = new LinkedHashSet<String>();
		ArrayList<String[]> sessioni = new ArrayList<String[]>();
		// Start values that the first readable session overwrites: 24 is above any start hour and
		// 0 below any end hour.
		int oraMin = 24, oraMax = 0;
		for (int i = 0; i < parserGiorno.getItemsLength(); i++) {
			Node item = parserGiorno.getItem(parserGiorno.getItemIdByFilteredIndex(i));
			// Times written as "9.30" become "9:30" before they are split.
			String inizio = valore(item, "_ORA_INIZIO").replace(".", ":");
			String fine = valore(item, "_ORA_FINE").replace(".", ":");
			int hInizio, hFine;
			try {
				// The minute parts are parsed only to reject a time without them: "9" splits into
				// one element, so index 1 throws and the session is skipped.
				hInizio = Integer.parseInt(inizio.split(":")[0].trim());
				Integer.parseInt(inizio.split(":")[1].trim());
				hFine = Integer.parseInt(fine.split(":")[0].trim());
				Integer.parseInt(fine.split(":")[1].trim());
			} catch (Exception e) {
				// una sessione senza orari leggibili non si puo' disegnare
				ContainerActivity.handleException(e);
				continue;
			}
			oraMin = Math.min(oraMin, hInizio);
			// For a session from 9:30 to 11:15, 9 and 11 widen the range.
			oraMax = Math.max(oraMax, hFine);
			String sala = valore(item, "_V_NOME_SALA");
			sale.add(sala);
			// Two flags, online acts then abstract: online acts but no abstract gives "10".
			String attivita = ("1".equals(valore(item, "_V_F_ATTOONLINE")) ? "1" : "0")
					+ ("1".equals(valore(item, "_V_F_ABSTRACT")) ? "1" : "0");
			sessioni.add(new String[]{parserGiorno.getItemId(item), valore(item, "Description"),
					inizio.trim(), fine.trim(), sala, attivita});
		}
		// With oraMin 9 and oraMax 11, ore is {9, 10, 11}. If no session was readable, oraMin
		// stays 24 and oraMax 0, so ore is empty.
		int[] ore = new int[oraMax >= oraMin ? oraMax - oraMin + 1 : 0];
		for (int i = 0; i < ore.length; i++) {
			ore[i] = oraMin + i;
		}

		// A new view per day, so no session rectangle of the previous day stays clickable.
		SinotticoView sinottico = new SinotticoView(getActivity(), null);
		sinottico.setColori(coloreSfondo, coloreTesti);
		sinottico.setOnSessioneClick(this);
		sinottico.setDati(new ArrayList<String>(sale), ore, sessioni);
		sinottico.reset();
		// The previous day's grid is dropped before the new one is added, so the container holds
		// one grid.
		contenitore.removeAllViews();
		contenitore.addView(sinottico, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Missing fields come back as "" so callers can compare and concatenate without null checks.
	 */
	private String valore(Node item, String campo) {
		Node n = parserGiorno.getChildWithName(item, campo);
		return n != null ? n.getTextContent() : "";
	}

	/**
	 * Apre la scheda della sessione in DialogActivity, con gli stessi argomenti che
	 * ProgrammaFragment da' a ProgrammaRelazioneContainerFragment.
	 */
	@Override
	public void onSessioneClick(String id) {
		// The id is the one getItemId gave in mostraGiorno, so it is looked up in the same per-day
		// parser. An unknown id does nothing.
		Node item = parserGiorno.getItem(id);
		if (item == null)
			return;
		Bundle b = new Bundle();
		b.putString("idSessione", valore(item, "_ID_SESSIONE"));
		b.putString("titolo", valore(item, "Description"));
		b.putString("data", giornoSelezionato);
		b.putString("inizio", valore(item, "_ORA_INIZIO"));
		b.putString("fine", valore(item, "_ORA_FINE"));
		b.putString("sala", valore(item, "_V_NOME_SALA"));
		b.putString("moderatori", valore(item, "_MODERATORI"));
		b.putString("haDomande", valore(item, "_F_DISCUSSIONE"));
		b.putString("oraFine", valore(item, "_ORA_FINE"));
		b.putString("oraInizio", valore(item, "_ORA_INIZIO"));
		// "verdone" carries the text colour to the dialog.
		b.putInt("verdone", coloreTesti);
		b.putString("idEspositore", valore(item, "_V_ID_ESPOSITORE"));

		// DialogActivity reads the whole programme's parser from this static field, so it is set
		// before the activity starts.
		parserPubblico = domParser;
		Intent i = new Intent(getActivity(), DialogActivity.class);
		i.putExtras(b);
		startActivity(i);
	}
}
