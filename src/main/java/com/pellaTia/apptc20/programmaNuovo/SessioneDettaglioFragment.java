/*
 * Shows one session from the database as a header above the list of its relazioni. The session id
 * arrives through setArguments under "sessione". onCreate reads the event id and colours and loads
 * the SessioniBean, which onViewCreated needs: if none was found, neither header nor adapter is
 * added. The header built by creaIntestazione holds the title, favourite star, date and times,
 * room and coloured tags. A click on a relazione builds its arguments with creaArgomentiRelazione
 * and passes a RelazioneSpecificaFragment to mCallback.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Dettaglio di una sessione del programma (DB): titolo, giorno e orario, sala, tag colorati,
 * stella dei preferiti e la lista delle relazioni con i relatori. Argomento "sessione" = id della
 * sessione. Una relazione apre RelazioneSpecificaFragment.
 */
public class SessioneDettaglioFragment extends SectionFragment {

	/**
	 * Pattern of the stored date-time strings; it is shared by all instances and by the static
	 * creaArgomentiRelazione.
	 */
	private static final SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private String idSessione;
	private String idEvento;
	private SessioniBean sessione;
	private int coloreSfondo;
	private int coloreTesti;
	private SharedPreferences prefs;

	public SessioneDettaglioFragment() {

	}

	/**
	 * The id is read here, from the copy of its arguments that ListaSessioniFragment hands over.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The id is replaced only when the key is present, so arguments without "sessione" leave
		// an earlier id in place.
		if (args != null && args.getString("sessione") != null)
			idSessione = args.getString("sessione");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Only on API level 23 exactly, and only when no id arrived through the arguments, is the
		// id read from the IdSessioneSelected23 preference.
		if (idSessione == null && Build.VERSION.SDK_INT == 23)
			idSessione = prefs.getString("IdSessioneSelected23", null);
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));

		TCDBHelper helper = TCDBHelper.getInstance(getActivity());
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_SESSIONE(idSessione);
		filtro.set_ID_EVENTO(idEvento);
		ArrayList<BeanInterface> datas = helper.getDatas(filtro);
		// The first match is taken; with no match, sessione stays null and onViewCreated returns
		// early.
		if (datas.size() > 0)
			sessione = (SessioniBean) datas.get(0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (sessione == null)
			return;
		TCDBHelper helper = TCDBHelper.getInstance(getActivity());
		// The header is added before setListAdapter, because older ListView versions refuse
		// addHeaderView once an adapter is set. Passing false keeps it unselectable, and its null
		// data is what onListItemClick filters out.
		getListView().addHeaderView(creaIntestazione(helper), null, false);

		RelazioniBean filtro = new RelazioniBean();
		filtro.set_ID_SESSIONE(sessione.get_ID_SESSIONE());
		filtro.set_ID_EVENTO(sessione.get_ID_EVENTO());
		ArrayList<RelazioniBean> relazioni = new ArrayList<RelazioniBean>();
		for (BeanInterface b : helper.getDatas(filtro)) {
			relazioni.add((RelazioniBean) b);
		}
		// Relazioni keep the order in which getDatas returns them.
		setListAdapter(new SessioneDettaglioAdapter(getActivity(), relazioni));
	}

	@Override
	public void onResume() {
		super.onResume();
		// the favourite stars may have changed in the detail of a relazione
		if (getListAdapter() != null)
			((SessioneDettaglioAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private View creaIntestazione(TCDBHelper helper) {
		Context c = getActivity();
		int padding = getResources().getDimensionPixelSize(R.dimen.normal_item_padding);
		LinearLayout intestazione = new LinearLayout(c);
		intestazione.setOrientation(LinearLayout.VERTICAL);
		intestazione.setPadding(padding, padding, padding, padding);
		intestazione.setBackgroundColor(coloreSfondo);

		LinearLayout riga = new LinearLayout(c);
		riga.setOrientation(LinearLayout.HORIZONTAL);
		TextView titolo = new TextView(c);
		titolo.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_TITOLO()));
		titolo.setTextColor(coloreTesti);
		titolo.setTypeface(null, Typeface.BOLD);
		titolo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_molto_grande));
		// A width of zero with weight 1 lets the title fill the space left over, which keeps the
		// star at the right edge.
		riga.addView(titolo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		// STELLA PREFERITI
		final GestoreSessioniPreferite gestoreSessioniPreferite = new GestoreSessioniPreferite(c);
		final CheckBox stella = new CheckBox(c);
		// mutate gives this drawable its own state, so the colour filter does not tint other uses
		// of the same star resource.
		final Drawable star = getResources().getDrawable(R.drawable.star).mutate();
		stella.setButtonDrawable(star);
		boolean preferita = gestoreSessioniPreferite.isSessionePreferita(sessione.get_ID_SESSIONE());
		star.setColorFilter(preferita ? coloreTesti : getResources().getColor(R.color.grigione), PorterDuff.Mode.MULTIPLY);
		// The initial state is set before the listener is attached, so opening the screen does not
		// write the favourite again.
		stella.setChecked(preferita);
		stella.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking tints the star with coloreTesti and stores the session as favourite;
				// unchecking greys it and removes it.
				if (isChecked) {
					star.setColorFilter(coloreTesti, PorterDuff.Mode.MULTIPLY);
					gestoreSessioniPreferite.impostaComePreferita(sessione.get_ID_SESSIONE());
				} else {
					star.setColorFilter(getResources().getColor(R.color.grigione), PorterDuff.Mode.MULTIPLY);
					gestoreSessioniPreferite.impostaComeNonPreferita(sessione.get_ID_SESSIONE());
				}
			}
		});
		riga.addView(stella, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		intestazione.addView(riga);

		// For start "12/05/2021 09:00:00" and end "12/05/2021 10:30:00", this builds the device
		// date, the start time, " - " and the end time. If only the end fails to parse, the += is
		// skipped and the text keeps the date and start; if the start fails, the text stays empty.
		String quando = "";
		try {
			Date inizio = parseFormat.parse(sessione.get_D_ORA_INIZIO());
			quando = android.text.format.DateFormat.getDateFormat(c).format(inizio) + " "
					+ android.text.format.DateFormat.getTimeFormat(c).format(inizio);
			quando += " - " + android.text.format.DateFormat.getTimeFormat(c).format(parseFormat.parse(sessione.get_D_ORA_FINE()));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		TextView orario = new TextView(c);
		orario.setText(quando);
		orario.setTextColor(coloreTesti);
		intestazione.addView(orario);

		TextView sala = new TextView(c);
		sala.setText(ProgrammaNuovoSessioniAdapter.formatString(sessione.get_V_NOME_SALA()));
		sala.setTextColor(coloreTesti);
		intestazione.addView(sala);

		// tag della sessione, ognuno col suo colore
		ViewSessioniTagBean filtroTag = new ViewSessioniTagBean();
		filtroTag.set_ID_EVENTO(sessione.get_ID_EVENTO());
		filtroTag.set_V_ID_SESSIONE(sessione.get_ID_SESSIONE());
		for (BeanInterface b : helper.getDatas(filtroTag)) {
			ViewSessioniTagBean tag = (ViewSessioniTagBean) b;
			TextView tagView = new TextView(c);
			// White is the default when the tag has no colour or its colour fails to parse, and
			// isBright then gives black text.
			int colore = Color.WHITE;
			try {
				if (tag.get_V_COLORE() != null)
					colore = Color.parseColor(tag.get_V_COLORE());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			tagView.setBackgroundColor(colore);
			tagView.setTextColor(SessioneDettaglioAdapter.isBright(colore) ? Color.BLACK : Color.WHITE);
			// Half padding at the sides, plus a quarter padding above each tag, spaces the tag
			// labels apart.
			tagView.setPadding(padding / 2, 0, padding / 2, 0);
			tagView.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_V_DESCRIZIONE()));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = padding / 4;
			intestazione.addView(tagView, lp);
		}
		return intestazione;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItemAtPosition counts the header, so positions need no shifting; the header row
		// carries null data and fails the instanceof check.
		Object item = l.getItemAtPosition(position);
		if (!(item instanceof RelazioniBean))
			return;
		RelazioneSpecificaFragment rf = new RelazioneSpecificaFragment();
		// coloreTesti is handed over as the verdone argument.
		rf.setArguments(creaArgomentiRelazione(getActivity(), (RelazioniBean) item, coloreTesti));
		mCallback.onFragmentItemSelected(rf, getId(), null);
	}

	/**
	 * Gli argomenti di RelazioneSpecificaFragment per una relazione del DB (gli stessi che
	 * ProgrammaFragment ricava dal programma XML).
	 */
	static Bundle creaArgomentiRelazione(Context c, RelazioniBean relazione, int verdone) {
		TCDBHelper helper = TCDBHelper.getInstance(c);
		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat formatoOra = new SimpleDateFormat("HH:mm");
		SimpleDateFormat formatoDataOra = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		// Without a matching session, sessione stays this fresh bean, so the room, the questions
		// flag and the fallback end time are read from it.
		SessioniBean sessione = new SessioniBean();
		SessioniBean filtro = new SessioniBean();
		filtro.set_ID_SESSIONE(relazione.get_ID_SESSIONE());
		filtro.set_ID_EVENTO(relazione.get_ID_EVENTO());
		ArrayList<BeanInterface> datas = helper.getDatas(filtro);
		if (datas.size() > 0)
			sessione = (SessioniBean) datas.get(0);

		Bundle b = new Bundle();
		b.putString("relatore", SessioneDettaglioAdapter.getRelatori(helper, relazione));
		String data = "", orario = "", oraInizio = "", oraFine = "";
		// Values are formatted step by step, so a failure keeps the values already set and leaves
		// the later ones empty. For "12/05/2021 09:30:00", data is "12/05/2021", orario is "09:30"
		// and oraInizio is "12/05/2021 09:30".
		try {
			Date inizio = parseFormat.parse(relazione.get_D_ORA_RELAZIONE());
			data = formatoData.format(inizio);
			orario = formatoOra.format(inizio);
			oraInizio = formatoDataOra.format(inizio);
			// The end is the relazione's own end time when present, otherwise the session's end.
			String fine = relazione.get_D_ORA_FINE_REL() != null ? relazione.get_D_ORA_FINE_REL() : sessione.get_D_ORA_FINE();
			oraFine = formatoDataOra.format(parseFormat.parse(fine));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		b.putString("data", data);
		b.putString("orario", orario);
		b.putString("oraInizio", oraInizio);
		b.putString("oraFine", oraFine);
		b.putString("titolo", relazione.get_TITOLO() != null ? relazione.get_TITOLO() : "");
		b.putString("sala", sessione.get_V_NOME_SALA() != null ? sessione.get_V_NOME_SALA() : "");
		b.putString("id_relazione", relazione.get_ID_RELAZIONE());
		// As in the XML programme, proceedings are online when the flag is "30". The DB has no
		// old id, so the relazione's own id stands in for it (proceedings and questions use it).
		b.putBoolean("haAtto", "30".equals(relazione.get_F_ATTOONLINE()));
		b.putString("idRelazioneOld", relazione.get_ID_RELAZIONE());
		b.putString("abstractPath", relazione.get_URL_ABSTRACT() != null ? relazione.get_URL_ABSTRACT() : "");
		// haDomande is the session's F_DISCUSSIONE string, or "0" when that is absent.
		b.putString("haDomande", sessione.get_F_DISCUSSIONE() != null ? sessione.get_F_DISCUSSIONE() : "0");
		b.putInt("verdone", verdone);

		// foto del primo relatore che ne ha una
		ViewRelazioniPersoneBean filtroPersone = new ViewRelazioniPersoneBean();
		filtroPersone.set_ID_RELAZIONE(relazione.get_ID_RELAZIONE());
		filtroPersone.set_ID_EVENTO(relazione.get_ID_EVENTO());
		// Only the first speaker with a non-empty photo URL is used. The local path is the files
		// directory, then the event id, then img_ followed by name and surname, the same layout
		// that RelazioniPreferiteAdapter builds. Without such a speaker, the url and path keys are
		// not set.
		for (BeanInterface p : helper.getDatas(filtroPersone)) {
			ViewRelazioniPersoneBean persona = (ViewRelazioniPersoneBean) p;
			if (persona.get_V_URL_FOTO() != null && !"".equals(persona.get_V_URL_FOTO())) {
				b.putString("url", persona.get_V_URL_FOTO());
				b.putString("path", c.getFilesDir().getAbsolutePath() + File.separator + relazione.get_ID_EVENTO()
						+ File.separator + "img_" + persona.get_V_NOME() + persona.get_V_COGNOME());
				break;
			}
		}
		return b;
	}
}
