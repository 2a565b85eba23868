/*
 * Shows one of two screens picked by layoutId. The session screen has title, date, time, room and
 * moderators over a tabbed list of talks, documents and evaluation. The speaker screen lists one
 * speaker's talks. Talk, session, evaluation and room data come from the XML sections "Relazioni",
 * "Sessioni", "Valutazioni" and "Sale" of domParser, and document categories are fetched from the
 * server. A tapped talk is turned into a Bundle, enriched with room-plan extras by
 * aggiungiExtraPlanimetria, and handed as a RelazioneSpecificaFragment to the host through the
 * OnRowSelectedListener callback. onResume builds the tab bar once and registers for
 * section-change notices, which onPause removes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.ValutationActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements SezioneCambiataListener so that switching the drawer to the program section can
 * unwind the back stack past this screen.
 */
public class ProgrammaRelazioneContainerFragment extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Cache for the "Sale" parser, built on first use by getSaleParser and reused for every later
	 * room lookup.
	 */
	private WauXMLDomParser saleParser;
	/**
	 * Set from outside through setSchedeList and passed on to every talk and plan fragment opened
	 * from here.
	 */
	private NodeList schedeList;
	/**
	 * Host activity, assigned in onAttach; every navigation to another fragment goes through it.
	 */
	OnRowSelectedListener mCallback;
	/**
	 * Both onCreateView and onViewCreated branch on this value, so setlayout must be called before
	 * the view is created.
	 */
	private int layoutId = R.layout.programma_relazione_container_layout;
	/**
	 * Holds the last id given to clickFunction (0 talks, 1 documents, 2 evaluation); onResume
	 * compares it with the button position when the tab bar is first built.
	 */
	private Integer bottoneAttivo = 0;
	private SharedPreferences prefs;
	/**
	 * Set after the only talk of a speaker was opened automatically; when the view is created
	 * again, the fragment pops itself instead of showing that one-row list.
	 */
	private boolean clickAutomaticoFatto;
	/**
	 * Main color: unselected tab text, details background, help icon tint and the pressed,
	 * selected or focused tab background.
	 */
	private int verdone;
	/**
	 * Left as a Boolean so it can be unset (null); it is forwarded to each talk fragment and gates
	 * the help menu item.
	 */
	private Boolean mostraHelp;
	private String idEvento;
	/**
	 * Background color: selected tab text and the default tab background.
	 */
	private int verdino;
	/**
	 * Filled by creaParserRelazioniDiRelatore, keyed by talk id, with {discussion flag, session
	 * start, session end}; clickRelatore reads it and falls back to {"0","0","0"} for unknown ids.
	 */
	private HashMap<String, String[]> relazioniDiscussione;
	/**
	 * Set from the arguments in onCreateView; the speaker layout sets only data, so sala stays
	 * null there, which clickRelatore relies on.
	 */
	private String data, orario, sala;

	/**
	 * Takes effect only if called before onCreateView.
	 */
	public void setlayout(int id) {
		layoutId = id;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	/**
	 * The discussion map is created here rather than in onCreate, so it exists before any parser
	 * for a speaker is built.
	 */
	public ProgrammaRelazioneContainerFragment() {
		relazioniDiscussione = new HashMap<String, String[]>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The event id selects which color keys are read; "appMULTI" is mapped to "0" so it forms
		// a numeric key suffix.
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento))
			idEvento = "0";

		// Two-level fallback: the per-event key (for id "0", "...SFONDO0"), then the "appMULTI"
		// key, then the platform light background color.
		verdino = prefs.getInt(
				"com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDO"
						+ "appMULTI", getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
						+ "appMULTI", getResources().getColor(android.R.color.background_light)));
		// Reset on every creation, so a recreated fragment may auto-open a single talk again.
		clickAutomaticoFatto = false;

		// Needed for onCreateOptionsMenu to be called, which shows the help item.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the container attaches it after onCreateView returns.
		View v = inflater.inflate(layoutId, container, false);
		Bundle p = getArguments();
		// Session mode: "titolo" and "data" are read without defaults, while "inizio", "fine",
		// "sala" and "moderatori" default to "".
		if (layoutId == R.layout.programma_relazione_container_layout) {
			v.findViewById(R.id.relazione_details).setBackgroundColor(verdone);
			((TextView) v.findViewById(R.id.relazione_titolo))
					.setText(Html.fromHtml(p.getString("titolo")).toString());

			data = p.getString("data");
			((TextView) v.findViewById(R.id.relazione_data)).setText(Html
					.fromHtml(data).toString());
			// Missing start and end give just " - ".
			orario = p.getString("inizio", "") + " - "
					+ p.getString("fine", "");
			((TextView) v.findViewById(R.id.relazione_orario)).setText(Html
					.fromHtml(orario).toString());

			// Defaulting to "" (not null) makes clickRelatore keep this value instead of reading
			// the row's room.
			sala = p.getString("sala", "");
			((TextView) v.findViewById(R.id.relazione_sala)).setText(Html
					.fromHtml(sala).toString());

			((TextView) v.findViewById(R.id.relazione_sala))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the plan only when this fragment's arguments hold a
							// "planimetria" id.
							apriPlanimetria();

						}
					});

			// The moderators line is filled only when the argument is non-empty, prefixed by the
			// localized label.
			if (!p.getString("moderatori", "").equals(""))
				((TextView) v.findViewById(R.id.relazione_moderatori)).setText(Html
						.fromHtml(
								this.getResources().getString(R.string.moderatori)
										+ p.getString("moderatori", ""))
						.toString());
		} else if (layoutId == R.layout.programma_relatore_layout) {
			((TextView) v.findViewById(R.id.relatore_nome)).setText(Html
					.fromHtml(p.getString("nome")).toString());
			// Speaker mode: the date may be the text "null" or empty, in which case clickRelatore
			// takes each row's day instead.
			data = p.getString("data");
			((TextView) v.findViewById(R.id.relazione_data)).setText(Html
					.fromHtml(data).toString());
			// Final so the click listener can read the adapter current at click time.
			final ListView lv = (ListView) v
					.findViewById(R.id.relazione_list_container);
			try {
				// Also fills relazioniDiscussione, which clickRelatore later needs for the
				// discussion times.
				WauXMLDomParser parserRelazioni = creaParserRelazioniDiRelatore(
						p.getString("nomeRelatore"), p.getString("cognomeRelatore"));
				// Speaker rows show only the talk title.
				HashMap<Integer, String> fieldsId = new HashMap<Integer, String>();
				fieldsId.put(R.id.titolo_relazione, "_TITOLO");
				// The image map is null, so rows of this list show no speaker photo.
				WauXMLAdapter relazioneAdapter = new RelazioniPreferiteAdapter(
						getActivity(), R.layout.relazione_list_item,
						fieldsId, null, idEvento, parserRelazioni);
				lv.setAdapter(relazioneAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						clickRelatore(lv, view, position);
					}
				});
			} catch (Exception e) {
				// On failure the list is left without the speaker adapter.
				ContainerActivity.handleException(e);
			}
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list view id is shared by both layouts.
		final ListView lv = (ListView) view
				.findViewById(R.id.relazione_list_container);
		// Coming back to this fragment after the automatic open pops it, so the user is not left
		// on the one-item list.
		if (clickAutomaticoFatto) {
			getFragmentManager().popBackStack();
		} else {
			// Exactly one talk for the speaker: it is opened directly, using a row view built by
			// the adapter so its tag ({path, url}) is available.
			if (layoutId == R.layout.programma_relatore_layout
					&& lv.getAdapter().getCount() == 1 && !clickAutomaticoFatto) {
				clickRelatore(lv, lv.getAdapter().getView(0, null, lv), 0);
				clickAutomaticoFatto = true;
			}

			// Each row's tag is {local path, remote url}; every FileFinder that finds a file sets
			// its bitmap on the same ImageView, so the last lookup to finish decides the photo.
			final ImageView img = (ImageView) view.findViewById(R.id.relatore_foto);
			for (int i = 0; i < lv.getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, null);
				String[] o = (String[]) v.getTag();
				String url = o[1];
				String path = o[0];

				new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);

						if (result != null) {
							// Metto la bitmap trovata
							Bitmap bi = BitmapFactory.decodeFile(result.getAbsolutePath());
							img.setImageBitmap(bi);
						}
					}

				}.execute(path, url);

			}
		}
	}

	@Override
	public void onResume() {
		// Registration is paired with removal in onPause, so notices arrive only while the
		// fragment is resumed.
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
				this);
		// Shared by all tab buttons: clears selection and color on every child of bottoni_tabs,
		// marks the clicked one, then runs the function whose id is in its tag.
		View.OnClickListener listenerTabella = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout layout = (LinearLayout) getView().findViewById(
						R.id.bottoni_tabs);
				for (int i = 0; i < layout.getChildCount(); i++) {
					Button but = (Button) layout.getChildAt(i);
					but.setSelected(false);
					but.setTextColor(verdone);
				}
				v.setSelected(true);
				((Button) v).setTextColor(verdino);
				Integer id = (Integer) v.getTag();
				clickFunction(id);

			}
		};

		// titoli and ids are parallel lists; the talks tab is always first with id 0.
		ArrayList<String> titoli = new ArrayList<String>();
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		titoli.add("Relazioni");
		ids.add(0);

		// Null in speaker mode, where the documents tab is never offered.
		String idSessione = getArguments().getString("idSessione");
		NodeList lista = domParser.getTagWithName("Sessioni")
				.getChildNodes();
		try {
			// Unfiltered parser over all sessions, used only to find this session by id.
			WauXMLDomParser sessioniParser = new WauXMLDomParser(lista, null,
					null, (String) null);
			if (idSessione != null) {
				Node nodo = sessioniParser.getItem(idSessione);
				// The documents tab is added only when the session's "_V_F_DOCUMENTI" text is
				// exactly "1".
				if (sessioniParser.getChildWithName(nodo, "_V_F_DOCUMENTI")
						.getTextContent().equals("1")) {
					titoli.add("Documenti");
					ids.add(1);
				}
			}

			// The evaluation tab appears when "Valutazioni" has any child node; its id 2 is what
			// clickFunction dispatches on.
			if (domParser != null) {
				lista = domParser.getTagWithName("Valutazioni")
						.getChildNodes();
				if (lista.getLength() > 0) {
					titoli.add("Valutazione");
					ids.add(2); // Cioè idFunzione nel codice che segue
				}
			}

			// The view may be gone by now, in which case no tabs are built.
			View v = getView();
			if (v != null) {
				LinearLayout layout = (LinearLayout) v
						.findViewById(R.id.bottoni_tabs);
				if (layout != null) {
					// Buttons are created only on the first resume; later resumes take the else
					// branch and reuse them.
					if (layout.getChildCount() == 0) {
						// With a single title (for example only "Relazioni") no tab bar is shown
						// and the talks list is filled directly.
						if (titoli.size() > 1) {
							for (int i = 0; i < titoli.size(); i++) {
								String titolo = titoli.get(i);
								Button but = new Button(
										getActivity());
								but.setText(Html.fromHtml(titolo).toString());
								but.setTextColor(verdone);
								but.setTag(ids.get(i));
								but.setOnClickListener(listenerTabella);

								// Each button gets its own drawables and selector, so their states
								// change independently.
								ColorDrawable verdinoDrawable = new ColorDrawable(
										verdino);
								ColorDrawable verdoneDrawable = new ColorDrawable(
										verdone);
								// Invece di usare i selector, mi preparo un
								// drawable che cambia con lo stato del bottone
								final StateListDrawable selector = new StateListDrawable();
								// StateListDrawable uses the first entry that matches, so the
								// empty-state default must be added last or it would hide the
								// pressed, selected and focused entries.
								selector.addState(
										new int[] { android.R.attr.state_pressed },
										verdoneDrawable);
								selector.addState(
										new int[] { android.R.attr.state_selected },
										verdoneDrawable);
								selector.addState(
										new int[] { android.R.attr.state_focused },
										verdoneDrawable);
								selector.addState(new int[] {}, verdinoDrawable);
								// setBackground exists from API 16; older versions use the
								// deprecated setBackgroundDrawable.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
									but.setBackground(selector);
								else
									but.setBackgroundDrawable(selector);

								// Position i is compared with the stored id; callOnClick runs
								// before addView, so the listener's reset loop covers only buttons
								// already added.
								if (i == bottoneAttivo) {
									but.setTextColor(verdino);
									but.setSelected(true);
									but.callOnClick();
								}
								layout.addView(but);
							}
						} else {
							// Mostro direttamente le relazioni solo se sono 1
							ListView lv = (ListView) v
									.findViewById(R.id.relazione_list_container);
							HashMap<Integer, String> fieldsId = new HashMap<Integer, String>();
							WauXMLAdapter relazioniAdapter = null;
							// A null adapter is passed because setAdapterRelazioni builds its own.
							setAdapterRelazioni(lv, relazioniAdapter, fieldsId);
						}
					} else {
						// I bottoni esistono già: riattivo il primo
						Button bot = (Button) layout.getChildAt(0);
						int idFunz = (Integer) bot.getTag();
						bot.setSelected(true);
						bot.setTextColor(verdino);
						clickFunction(idFunz);
					}
				}
			}
		} catch (Exception e) {
			// Any parsing or view failure while building tabs goes to the shared handler; the
			// screen keeps whatever was set up before.
			ContainerActivity.handleException(e);
		}
	}

	@Override
	public void onPause() {
		// Unregistered before super so no section-change notice reaches a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(
				this);
		super.onPause();
	}

	// Notifica che la sezione è cambiata
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione nuovaSezione) {
		// Pops every entry above the one named after ProgrammaFragment; flag 0 keeps that entry
		// itself on the stack.
		if (nuovaSezione == Sezione.TipoSezione.PROGRAMMA) {
			try {
				getActivity().getFragmentManager().popBackStack(
						ProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	/**
	 * Needs a live view; records the id in bottoneAttivo and dispatches on it, with unknown ids
	 * doing nothing.
	 */
	public void clickFunction(Integer id) {
		ListView lv = (ListView) getView().findViewById(
				R.id.relazione_list_container);
		bottoneAttivo = id;
		HashMap<Integer, String> fieldsId = new HashMap<Integer, String>();
		WauXMLAdapter relazioniAdapter = null;
		switch (id) {
		case 0: // RELAZIONI
			setAdapterRelazioni(lv, relazioniAdapter, fieldsId);
			break;
		case 1: // DOCUMENTI
			mostraDocumenti(lv, fieldsId);
			break;
		case 2: // VALUTAZIONE
			mostraActivityValutazione();
			break;
		default:
			break;
		}
	}

	/**
	 * The incoming adapter argument is replaced, not used. Rows come from "Relazioni" filtered by
	 * "_ID_SESSIONE", or by "_ID_RELATORE" when no session id was given.
	 */
	private void setAdapterRelazioni(final ListView lv,
			WauXMLAdapter relazioniAdapter, HashMap<Integer, String> fieldsId) {
		// Mostro le relazioni
		NodeList lista = domParser.getTagWithName("Relazioni")
				.getChildNodes();
		fieldsId.put(R.id.titolo_relazione, "_TITOLO");
		fieldsId.put(R.id.cognome_relatore, "_V_COGNOME");
		fieldsId.put(R.id.nome_relatore, "_V_NOME");
		try {
			String idSessione = getArguments().getString("idSessione");
			String filtro = "_ID_SESSIONE";
			if (idSessione == null) {
				idSessione = getArguments().getString("idRelatore");
				filtro = "_ID_RELATORE";
			}
			HashMap<Integer, String> tagImg = null;
			// Speaker photos are bound only when the deviceName resource is not "PHONE".
			if (!getActivity().getResources().getString(R.string.deviceName)
					.equals("PHONE")) {
				tagImg = new HashMap<Integer, String>();
				tagImg.put(R.id.img_relatore, "URL");
			}
			WauXMLDomParser parserRelazioni = new WauXMLDomParser(lista, null,
					filtro, idSessione);
			relazioniAdapter = new RelazioniPreferiteAdapter(getActivity(),
					R.layout.relazione_list_item,
					fieldsId, tagImg, idEvento, parserRelazioni);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		// Reads the adapter at click time because the list's adapter can be swapped by the tab
		// buttons.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// necessario per il ListviewRelatore
				// in quanto l'adapter è cambiato
				RelazioneSpecificaFragment rf = new RelazioneSpecificaFragment();
				rf.setMostraHelp(mostraHelp);
				WauXMLAdapter lvAdapter = (WauXMLAdapter) lv.getAdapter();
				Bundle b = new Bundle();
				String cognome = Html.fromHtml(
						lvAdapter.getItemAttributeValue(position, "_V_COGNOME"))
						.toString();
				// Attribute values can be the text "null"; each is turned into "" before going
				// into the Bundle.
				if (cognome.equals("null"))
					cognome = "";
				String nome = lvAdapter.getItemAttributeValue(position,
						"_V_NOME");
				if (nome.equals("null"))
					nome = "";
				b.putString("relatore", cognome + " " + nome);
				// This overwrites the data and sala fields, so the change outlives this click.
				if (data.equals("null"))
					data = "";
				b.putString("data", data);

				String orario = lvAdapter.getItemAttributeValue(position,
						"_ORA_INIZIO");
				if (orario.equals("null"))
					orario = "";
				b.putString("orario", orario);

				String titolo = lvAdapter
						.getItemAttributeValue(position, "_TITOLO");
				if (titolo.equals("null"))
					titolo = "";
				b.putString("titolo", titolo);

				if (sala.equals("null"))
					sala = "";
				b.putString("sala", sala);
				b.putString("id_relazione", lvAdapter.getItemAttributeValue(
						position, "_ID_RELAZIONE"));
				b.putInt("verdone", getArguments().getInt("verdone"));

				// A talk counts as having online proceedings only when "_F_ATTOONLINE" is exactly
				// "30".
				boolean haAtto = "30".equals(lvAdapter.getItemAttributeValue(
						position, "_F_ATTOONLINE"));

				b.putBoolean("haAtto", haAtto);

				String str = lvAdapter.getItemAttributeValue(position,
						"_ID_RELAZIONE_OLD");
				// The old talk id and serial number are passed only when the row has
				// "_ID_RELAZIONE_OLD".
				if (str != null) {
					b.putString("idRelazioneOld", str);
					b.putString("serialNumber",
							getArguments().getString("serialNumber"));
				}
				b.putString("abstractPath", lvAdapter.getItemAttributeValue(
						position, "_ABSTRACT_PATH"));

				b.putString("url", ((String[]) view.getTag())[1]); // url
				b.putString("path", ((String[]) view.getTag())[0]); // path

				b.putString("haDomande", getArguments().getString("haDomande"));
				// Both times are "date time" strings built from this fragment's date and its own
				// "oraInizio"/"oraFine" arguments, not from the row.
				b.putString("oraFine", data + " "
						+ getArguments().getString("oraFine"));
				b.putString("oraInizio", data + " "
						+ getArguments().getString("oraInizio"));
				// If the room lookup throws, the schedule list is not passed to the talk fragment
				// and only the stack trace is printed.
				try {
					aggiungiExtraPlanimetria(b, (String) getArguments().get(
							"idEspositore"));
					rf.setSchedeList(schedeList);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				rf.setArguments(b);

				// With id 0 the talk is shown with show(); otherwise it goes to the host with this
				// fragment's container id.
				if (getId() == 0) {
					rf.show(getFragmentManager(), "prova");
				} else
					mCallback.onFragmentItemSelected(rf, getId(), null);
			}

		});
		// Per notificare il fatto che è cambiata l'impostazione dei preferiti
		relazioniAdapter.notifyDataSetInvalidated();

		// The adapter is set after the invalidation call, so rows are rebuilt with the current
		// favorites.
		lv.setAdapter(relazioniAdapter);
	}

	/**
	 * Document categories are fetched from the server, not read from domParser; a tapped category
	 * opens DocumentiCategorie with its "_ID_CATEGORIA" and the session id.
	 */
	private void mostraDocumenti(final ListView lv,
			HashMap<Integer, String> fieldsId) {
		// ARCHIVIO DOCUMENTI
		fieldsId.put(R.id.informazioni_list_item_text, "_NOME");
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Fragment f = new DocumentiCategorie();
				Bundle b = new Bundle();
				b.putString("tipoDoc", null);
				b.putBoolean("haAtti", false);
				b.putBoolean("haPoster", false);
				b.putInt("position", position);
				b.putString("idSessione",
						getArguments().getString("idSessione"));
				WauXMLAdapter lvAdapter = (WauXMLAdapter) lv.getAdapter();
				b.putString("idCategoria", lvAdapter.getItemAttributeValue(
						position, "_ID_CATEGORIA"));
				f.setArguments(b);
				mCallback.onFragmentItemSelected(f, null, null);
			}

		});
		// The language part is the uppercase ISO 639-2 code of the default locale, e.g. an Italian
		// locale gives "ITA".
		String idSessione = getArguments().getString("idSessione");
		// Distinguo i documenti di una sessione da tutti quelli dell'evento
		String url = getResources().getString(R.string.indirizzo)
				+ "categoriedocumenti.do?fun=getAll&sprq=FROMAPP"
				+ "&_V_ID_SESSIONE=" + idSessione + "&Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase()
				+ "&_ID_EVENTO=" + idEvento;

		// The response stream is parsed in processResponse; a parse failure yields null, and
		// onPostExecute then shows an empty ArrayAdapter in place of the old list.
		new UrlConnectionTask<WauXMLDomParser>(getActivity()) {

			@Override
			protected WauXMLDomParser processResponse(InputStream stream) {
				WauXMLDomParser parser = null;
				try {
					parser = new WauXMLDomParser(stream);
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					parser = null;
				}
				return parser;
			}

			protected void onPostExecute(WauXMLDomParser parser) {
				super.onPostExecute(parser);
				if (parser != null) {
					WauXMLAdapter aziendeAdapter = new WauXMLAdapter(
							getActivity(),
							R.layout.informazioni_list_item,
							fieldsId, parser);
					lv.setAdapter(aziendeAdapter);
				} else {
					ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(
							getActivity(), R.layout.documenti_2_list_item);
					lv.setAdapter(emptyAdapter);
				}
			}

		}.execute(url);
	}

	/**
	 * Builds two parallel lists, criterion descriptions and criterion ids, in the same document
	 * order, and starts ValutationActivity with them, the title and the session id.
	 */
	private void mostraActivityValutazione() {
		Intent i = new Intent(getActivity(), ValutationActivity.class);
		i.putExtra("titolo", getArguments().getString("titolo"));
		NodeList lista = domParser.getTagWithName("Valutazioni")
				.getChildNodes();
		try {
			// getItemId is overridden so criteria are identified by "_ID_CRITERIO".
			WauXMLDomParser criteriParser = new WauXMLDomParser(lista, null,
					null, (String) null) {
				@Override
				public String getItemId(Node item) {
					return getChildWithName(item, "_ID_CRITERIO")
							.getTextContent();
				}
			};
			ArrayList<String> criteri = criteriParser
					.getAllValueInTag("Description");
			ArrayList<String> idCriteri = criteriParser
					.getAllValueInTag("_ID_CRITERIO");
			i.putExtra("criteri", criteri);
			i.putExtra("idCriteri", idCriteri);
			i.putExtra("idSessione", getArguments().getString("idSessione"));
			startActivity(i);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Returns the unfiltered "Relazioni" parser narrowed with setFilteredItems to the matching
	 * talk ids, and fills relazioniDiscussione for every talk whose session is found, matched or
	 * not.
	 */
	public WauXMLDomParser creaParserRelazioniDiRelatore(String nome,
			String cognome) throws ParserConfigurationException, SAXException,
			IOException {
		NodeList lista = domParser.getTagWithName("Relazioni")
				.getChildNodes();
		ArrayList<String> relazioniId = new ArrayList<String>();
		WauXMLDomParser parser = new WauXMLDomParser(lista, null, null,
				(String) null);
		Node nome1, cognome1, sessioneId, relazioneId;
		String sr;
		WauXMLDomParser sessioniParser = new WauXMLDomParser(
				domParser.getTagWithName("Sessioni").getChildNodes(), null,
				null, (String) null);
		Node nodoSess;
		for (int i = 0; i < lista.getLength(); i++) {
			// Ottengo nome, cognome, sessione e id della relazione
			nome1 = parser.getChildWithName(lista.item(i), "_V_NOME");
			cognome1 = parser.getChildWithName(lista.item(i), "_V_COGNOME");
			sessioneId = parser.getChildWithName(lista.item(i), "_ID_SESSIONE");
			relazioneId = parser.getChildWithName(lista.item(i),
					"_ID_RELAZIONE");

			// A talk with no "_ID_RELAZIONE" is recorded under the id "".
			if (relazioneId != null)
				sr = relazioneId.getTextContent();
			else
				sr = "";

			// An empty argument, or a talk lacking the node, matches anything. Example: nome "A",
			// cognome "": a talk with _V_NOME "A" is kept, one with "C" is dropped, one without
			// _V_NOME is kept.
			if (nome1 != null) {
				if (!nome.equals("")) {
					if (nome.equals(nome1.getTextContent())) {
						if (cognome1 != null) {
							if (!cognome.equals("")) {
								if (cognome.equals(cognome1.getTextContent()))
									relazioniId.add(sr);
							} else
								relazioniId.add(sr);
						} else
							relazioniId.add(sr);
					}
				} else {
					if (cognome1 != null) {
						if (!cognome.equals("")) {
							if (cognome.equals(cognome1.getTextContent()))
								relazioniId.add(sr);
						} else
							relazioniId.add(sr);
					} else
						relazioniId.add(sr);
				}
			} else {
				if (cognome1 != null) {
					if (!cognome.equals("")) {
						if (cognome.equals(cognome1.getTextContent()))
							relazioniId.add(sr);
					} else
						relazioniId.add(sr);
				} else
					relazioniId.add(sr);
			}
			// Discussion data come from the talk's session: flag from "_F_DISCUSSIONE", times from
			// "_ORA_INIZIO" and "_ORA_FINE", each missing time given as "0".
			if (sessioneId != null) {
				nodoSess = sessioniParser.getItem(sessioneId.getTextContent());
				if (nodoSess != null) {
					Node statoDiscussione = sessioniParser.getChildWithName(
							nodoSess, "_F_DISCUSSIONE"), fineDiscussione = sessioniParser
							.getChildWithName(nodoSess, "_ORA_FINE"), inizioDiscussione = sessioniParser
							.getChildWithName(nodoSess, "_ORA_INIZIO");
					if (statoDiscussione != null) {
						String stato = statoDiscussione.getTextContent();
						String fine = "0";
						if (fineDiscussione != null) {
							fine = fineDiscussione.getTextContent();
						}
						String inizio = "0";
						if (inizioDiscussione != null) {
							inizio = inizioDiscussione.getTextContent();
						}
						String[] listStr = new String[] { stato, inizio, fine };
						relazioniDiscussione.put(sr, listStr);
					} else {
						// A session without a discussion flag stores {"0","0","0"}.
						String[] listStr = new String[] { "0", "0", "0" };
						relazioniDiscussione.put(sr, listStr);

					}
				}
			}
		}
		// Only ids collected above stay visible in the returned parser.
		parser.setFilteredItems(relazioniId);
		return parser;
	}

	/**
	 * Speaker-list counterpart of the talk click in setAdapterRelazioni. It works on local copies
	 * of data and sala, takes discussion times from relazioniDiscussione and always opens the talk
	 * through the host callback.
	 */
	private void clickRelatore(final ListView lv, View view, int position) {

		RelazioneSpecificaFragment rf = new RelazioneSpecificaFragment();
		rf.setMostraHelp(mostraHelp);

		// necessario per il ListviewRelatore
		// in quanto l'adapter è cambiato
		WauXMLAdapter lvAdapter = (WauXMLAdapter) lv.getAdapter();

		Bundle b = new Bundle();

		// Only the surname is passed as the speaker text.
		String nomeCognome = Html.fromHtml(
				lvAdapter.getItemAttributeValue(position, "_V_COGNOME"))
				.toString();
		b.putString("relatore", nomeCognome.equals("null") ? "" : nomeCognome);
		// When the screen's date is "null" or empty, the row's "_V_D_GIORNO" is used, so talks on
		// different days get their own date.
		String data = this.data;
		if (data.equals("null") || data.equals(""))
			data = Html.fromHtml(
					lvAdapter.getItemAttributeValue(position, "_V_D_GIORNO"))
					.toString();
		if (data.equals("null"))
			data = "";
		b.putString("data", data);

		String orario = Html.fromHtml(
				lvAdapter.getItemAttributeValue(position, "_ORA_INIZIO"))
				.toString();
		b.putString("orario", orario.equals("null") ? "" : orario);

		String titolo = Html.fromHtml(
				lvAdapter.getItemAttributeValue(position, "_TITOLO"))
				.toString();
		b.putString("titolo", titolo.equals("null") ? "" : titolo);

		// sala is only filled from the row when onCreateView did not set it, which happens with
		// the speaker layout. The row's room is used for this click only.
		String sala = this.sala;
		if (sala == null)
			sala = lvAdapter.getItemAttributeValue(position, "_V_NOME_SALA");
		b.putString("sala", sala);
		b.putString("id_relazione",
				lvAdapter.getItemAttributeValue(position, "_ID_RELAZIONE"));
		b.putInt("verdone", getArguments().getInt("verdone"));
		b.putString("url", ((String[]) view.getTag())[1]); // url
		b.putString("path", ((String[]) view.getTag())[0]); // path

		boolean haAtto = "30".equals(lvAdapter.getItemAttributeValue(position,
				"_F_ATTOONLINE"));
		b.putBoolean("haAtto", haAtto);

		// The lookup key is HTML-decoded to match the raw text stored by
		// creaParserRelazioniDiRelatore.
		String s = Html.fromHtml(
				lvAdapter.getItemAttributeValue(position, "_ID_RELAZIONE"))
				.toString();

		String[] stati = relazioniDiscussione.get(s);
		if (stati == null)
			stati = new String[] { "0", "0", "0" };
		b.putString("haDomande", stati[0]);
		// Example: data "D" with stored times "S" and "E" gives "D S" and "D E"; with no entry
		// both times are "0".
		b.putString("oraInizio", data + " " + stati[1]);

		b.putString("oraFine", data + " " + stati[2]);
		// Unlike the session list, the old id and serial number are added only when the talk has
		// online proceedings.
		if (haAtto) {
			String str = lvAdapter.getItemAttributeValue(position,
					"_ID_RELAZIONE_OLD");
			b.putString("idRelazioneOld", str);
			b.putString("serialNumber", getArguments().getString("serialNumber"));
		}
		// The room key comes from the row's "_V_ID_ESPOSITORE", not from this fragment's
		// arguments.
		String idEspositore = lvAdapter.getItemAttributeValue(position,
				"_V_ID_ESPOSITORE");

		try {
			aggiungiExtraPlanimetria(b, idEspositore);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		rf.setArguments(b);
		rf.setSchedeList(schedeList);
		// Always goes to the host with this fragment's container id; no dialog path here.
		mCallback.onFragmentItemSelected(rf, getId(), null);
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.actionbar_menu, menu);

		// mutate gives this drawable its own state, so the tint does not change other users of the
		// same resource.
		MenuItem menuItem = menu.findItem(R.id.btn_help);

		final Drawable upArrow = getResources().getDrawable(R.drawable.help)
				.mutate();
		upArrow.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		menuItem.setIcon(upArrow);

		final boolean hasHelp;
		// prefs may not be loaded yet, so it is read again here if needed.
		if (prefs == null)
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		hasHelp = prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false);
		// Help is shown only when the fragment was asked for it and the event has help enabled.
		// mostraHelp is a Boolean; when it was never set, help is not shown.
		if (Boolean.TRUE.equals(mostraHelp) && hasHelp) {
			menuItem.setVisible(true);
			menuItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Help page "2" is for the session layout and "3" for the speaker
							// layout; returning false leaves normal menu handling to run.
							if (layoutId == R.layout.programma_relazione_container_layout) {
								GestoreHelp.creaDialogHelp(idEvento,
										getActivity(), "PROGRAMMA", "2");
							} else if (layoutId == R.layout.programma_relatore_layout) {
								GestoreHelp.creaDialogHelp(idEvento,
										getActivity(), "PROGRAMMA", "3");
							}
							return false;
						}
					});
		} else
			menuItem.setVisible(false);
	}

	/**
	 * The "Sale" child list is fetched on each call but used only to build the parser the first
	 * time.
	 */
	private WauXMLDomParser getSaleParser()
			throws ParserConfigurationException, SAXException,
			IOException {
		NodeList sale = domParser.getTagWithName("Sale").getChildNodes();
		if (saleParser == null) {
			saleParser = new WauXMLDomParser(sale, null, null, (String) null);
		}
		return saleParser;
	}

	/**
	 * Looks up the room or exhibitor by id in "Sale" and writes "plan_*" keys into the bundle. If
	 * the id is not found, only "idEspositore" is added.
	 */
	private void aggiungiExtraPlanimetria(final Bundle bundle, String idEspositore)
			throws ParserConfigurationException, SAXException,
			IOException {
		// Per aprire la planimetria
		Node itemSala = null, planimetria = null;

		WauXMLDomParser saleParser = getSaleParser();
		itemSala = saleParser.getItem(idEspositore);
		if (itemSala != null) {
			planimetria = saleParser.getChildWithName(itemSala, "Planimetria");
			String centroX = saleParser.getChildWithName(itemSala,
					"_COORDINATAX").getTextContent();
			String centroY = saleParser.getChildWithName(itemSala,
					"_COORDINATAY").getTextContent();
			bundle.putString("plan_centerX", centroX);
			bundle.putString("plan_centerY", centroY);
			Node schede = saleParser.getChildWithName(itemSala, "Schede");
			if (schede != null) {
				NodeList listaSchede = schede.getChildNodes();

				// Description and external-link flag are copied only when "Schede" holds at most
				// one child node.
				if (listaSchede.getLength() <= 1) {
					Node desc = null, links = null;
					desc = saleParser.getChildWithName(
							listaSchede.item(0), "_DESCRIZIONE");
					if (desc != null)
						bundle.putString("plan_descrizione", desc.getTextContent());
					links = saleParser.getChildWithName(
							listaSchede.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
					if (links != null)
						bundle.putString("plan_fLinkEsterni",
								links.getTextContent());
				}
			}
			if (planimetria != null) {
				NodeList planimetria1 = planimetria.getChildNodes();

				try {
					WauXMLDomParser planimetriaParser = new WauXMLDomParser(
							planimetria1, null, null, (String) null);
					// A missing URL node is caught here, so the other plan extras are still
					// filled.
					Node urlPianta = planimetriaParser.getDirectChild("URL");
					bundle.putString("plan_URL", urlPianta.getTextContent());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
			bundle.putString("plan_titolo", saleParser.getChildWithName(itemSala, "_TITOLO")
					.getTextContent());
			// Label/value pairs for the plan screen, each value "" when its node is missing; an
			// ArrayList of arrays so it can go into the Bundle as Serializable.
			ArrayList<String[]> campi = new ArrayList<String[]>();
			campi.add(new String[] {
					"Titolo",
					saleParser.getChildWithName(itemSala, "_TITOLO") == null ? ""
							: saleParser.getChildWithName(itemSala, "_TITOLO")
									.getTextContent() });
			campi.add(new String[] {
					"Descrizione",
					saleParser.getChildWithName(itemSala, "_V_DESCRIZIONE") == null ? ""
							: saleParser.getChildWithName(itemSala,
									"_V_DESCRIZIONE").getTextContent() });
			campi.add(new String[] {
					"Stand",
					saleParser.getChildWithName(itemSala, "_PADIGLIONE") == null ? ""
							: saleParser.getChildWithName(itemSala,
									"_PADIGLIONE").getTextContent() });
			campi.add(new String[] {
					"Web",
					saleParser.getChildWithName(itemSala, "_WEB") == null ? ""
							: saleParser.getChildWithName(itemSala, "_WEB")
									.getTextContent() });
			campi.add(new String[] {
					"Email",
					saleParser.getChildWithName(itemSala, "_EMAIL") == null ? ""
							: saleParser.getChildWithName(itemSala, "_EMAIL")
									.getTextContent() });
			campi.add(new String[] {
					"Telefono",
					saleParser.getChildWithName(itemSala, "_TELEFONO") == null ? ""
							: saleParser.getChildWithName(itemSala, "_TELEFONO")
									.getTextContent() });
			campi.add(new String[] {
					"Fax",
					saleParser.getChildWithName(itemSala, "_FAX") == null ? ""
							: saleParser.getChildWithName(itemSala, "_FAX")
									.getTextContent() });
			campi.add(new String[] {
					"Contatto",
					saleParser.getChildWithName(itemSala, "_CONTATTO") == null ? ""
							: saleParser.getChildWithName(itemSala, "_CONTATTO")
									.getTextContent() });
			bundle.putSerializable("plan_campi", campi);
		}
		// The plan id is added only when the room has a "Planimetria" node, which is what
		// apriPlanimetria checks.
		if (planimetria != null) {
			bundle.putString("planimetria", saleParser.getChildWithName(planimetria,
					"_ID_PLANIMETRIA").getTextContent());
		}
		bundle.putString("idEspositore", idEspositore);
	}

	/**
	 * Reads this fragment's own arguments, which must carry the same "plan_*" keys that
	 * aggiungiExtraPlanimetria writes, and renames them for PlanFragment (for example "plan_URL"
	 * to "URL"); nothing opens without "planimetria".
	 */
	protected void apriPlanimetria() {
		Bundle b = this.getArguments();
		String planimetria = b.getString("planimetria");
		if (planimetria != null) {
			PlanFragment pf = new PlanFragment();
			Bundle bundle = new Bundle();
			bundle.putString("URL", b.getString("plan_URL"));
			bundle.putString("planimetria", b.getString("planimetria"));
			bundle.putString("centerX", b.getString("plan_centerX"));
			bundle.putString("centerY", b.getString("plan_centerY"));
			bundle.putString("titolo", b.getString("plan_titolo"));
			bundle.putSerializable("campi", b.getSerializable("plan_campi"));
			bundle.putString("idEspositore", b.getString("idEspositore"));
			pf.setArguments(bundle);
			pf.setSchedeList(schedeList);
			mCallback.onFragmentItemSelected(pf, this.getId(), null);
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	/**
	 * Must be set before a talk or plan is opened for the schedule list to reach those fragments.
	 */
	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

}
