/*
 * Shows the current event's e-poster data as a list, grouped by topic (order 0) or by author
 * (order 1), with an optional type filter from the "tipo_eposter" argument and a text search from
 * the action bar. Each resume, and each EPOSTER change notice, runs getFile: it finds the file,
 * parses it into the inherited domParser and redraws the list in the current order, while swipe
 * refresh does the same through OnlineFinder. createParser builds a topics parser once per
 * domParser and caches per-topic poster parsers, then narrows them to the ids that match the
 * search. Tapping a row opens EposterListaFragment with a poster parser limited by field/value
 * pairs.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.EposterAutoreAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.Searcher;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EposterTopicsFragment extends SectionFragment implements
		SezioneCambiataListener {

	/**
	 * Parser over the children of the "Topic" node, built by createParser and rebuilt when
	 * domParser changes; the same instance is returned for topic lists, so its filter is reset on
	 * every createParser call.
	 */
	private WauXMLDomParser topicsParser;
	/**
	 * The domParser that topicsParser was built from, compared by reference to spot a reloaded
	 * file.
	 */
	private WauXMLDomParser topicsDomParser;
	/**
	 * 0 groups by topic, 1 by author; only menu ids 0 and 1 change it, and reloads and searches
	 * read it.
	 */
	private int ordineCorrente = 0;
	/**
	 * Value of the "tipo_eposter" argument; null or empty means no type filter.
	 */
	private String idTipo;
	/**
	 * Poster parsers keyed by _ID_TOPIC_EPOSTER, filled during text searches and cleared whenever
	 * topicsParser is rebuilt.
	 */
	private HashMap<String, WauXMLDomParser> eposterParser = new HashMap<String, WauXMLDomParser>();
	private String actionbarTitle;
	private String idEvento;
	private SharedPreferences prefs;
	/**
	 * Progress dialog of the latest getFile, dismissed by whichever ordering method runs or by the
	 * no-file branch.
	 */
	private ProgressDialog dialog;
	/**
	 * Tint for the menu icons and the search text.
	 */
	private int colorePrincipale;
	/**
	 * TOPIC_INT and POSTER_INT select what createParser returns.
	 */
	private final int TOPIC_INT = 0;
	private final int POSTER_INT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before anything else so that onResume can put back the title the bar showed when
		// this fragment was created.
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Event-specific color first, then the app-wide key, then the platform light background.
		colorePrincipale = prefs.getInt( "com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light ) ));

		Bundle bundle = getArguments();
		// Used by createParser for filtering and by onListItemClick as an extra _ID_TIPO
		// requirement.
		idTipo = bundle.getString("tipo_eposter");

	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		
		// Registered on each resume, and removed on pause, so an EPOSTER data change reloads the
		// list through onSezioneCambiata.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		
		// Reloads on every resume, so the list reflects the file as it is now.
		getFile();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the addListener in onResume, so no notices reach a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	


	
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione s) {
		// Changes to other section types are ignored.
		if (s == Sezione.TipoSezione.EPOSTER){
			getFile();
		}
	
	}


	/**
	 * Carica il file EPOSTER e aggiorna la lista secondo l'ordine corrente.
	 */
	private void getFile() {	
		// A new dialog replaces the field on each call; the previous one is only dismissed if a
		// handler ran for it.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		new FileFinder(getActivity()){
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				
				// With no file the list gets an empty adapter and the dialog is closed here, since
				// no ordering method runs.
				if (file != null) {
					try {
						// A parse failure is only printed, so domParser keeps its previous
						// document and the list is redrawn from that.
						domParser = new WauXMLDomParser(new FileInputStream(
								file), "data");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Redraws in the current order with an empty query, so a reload drops any
					// earlier search.
					switch (ordineCorrente) {
					case 0:
						ordinaPerSala("");
						break;
					case 1:
						ordinaPerAutore("");
						break;

					default:
					}
				}
				else{
					ArrayAdapter noresult_adapter = new ArrayAdapter(
							getActivity(),
							R.layout.espositori_list_item);
					setListAdapter(noresult_adapter);
					if (dialog != null)
						dialog.dismiss();
				}
			}
		}.execute("EPOSTER");
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// Same flow as getFile but through OnlineFinder; it never shows or closes the progress
		// dialog.
		new OnlineFinder(getActivity()){
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				if (file != null) {
					try {
						domParser = new WauXMLDomParser(new FileInputStream(
								file), "data");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					switch (ordineCorrente) {
					case 0:
						ordinaPerSala("");
						break;
					case 1:
						ordinaPerAutore("");
						break;

					default:
					}
				}
				else{
					ArrayAdapter noresult_adapter = new ArrayAdapter(
							getActivity(),
							R.layout.espositori_list_item);
					setListAdapter(noresult_adapter);
				}
				// Stops the swipe spinner in both the file and no-file cases.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.execute("EPOSTER");
	}

	/**
	 * Mostra i poster ordinando per autore.
	 * 
	 * @param testoDaCercare
	 *            Stringa usata per il filtraggio dei documenti XML
	 */
	protected void ordinaPerAutore(String testoDaCercare) {

		// Poster parser holding only the posters that match the query and type, or all posters of
		// the type when the query is empty.
		WauXMLDomParser parser = createParser(POSTER_INT, testoDaCercare);
		
		// assegno i valori a ciascuna view
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// Maps each row view id to the XML field it shows.
		map.put(R.id.titolo_sessione, "_AUTORE");
		
		// Field names handed to the adapter as da: author first, then topic title.
		String[] da = new String[] { "_AUTORE", "_TITOLO_TOPIC"};

		WauXMLAdapter adapter = new EposterAutoreAdapter(getActivity(),
				R.layout.programma_list_item, map, parser, da,
				R.id.programma_header, true, null, null);

		adapter.setIniziale(true);
		
		setListAdapter(adapter);

		// The no-results dialog appears only for a non-empty query.
		if (testoDaCercare != null && !"".equals(testoDaCercare)
				&& adapter.getCount() == 0)
			Searcher.showDialogNoRisultati(getActivity());
		if (dialog != null)
			dialog.dismiss();

	}

	/**
	 * Mostra i topic raggruppati per sala.
	 * 
	 * @param testoDaCercare
	 *            Stringa usata per il filtraggio dei documenti XML
	 */
	private void ordinaPerSala(String testoDaCercare) {
		// With an empty query this is the shared topicsParser itself, not a copy.
		final WauXMLDomParser topicParser = createParser(TOPIC_INT, testoDaCercare);

		if (topicParser != null) {
			// The topic ids are saved because the next createParser call resets the filter on that
			// same shared topicsParser; they are put back right after.
			ArrayList<String> topicFiltrati = topicParser.getFilteredItems();
			final WauXMLDomParser posterParser = createParser(POSTER_INT, testoDaCercare);
			topicParser.setFilteredItems(topicFiltrati);

			// assegno i valori a ciascuna view
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			map.put(R.id.titolo_sessione, "_TITOLO_TOPIC");
			map.put(R.id.info_sessione, "_D_DISCUSSIONE");

			String[] da = new String[] { "_V_NOME_SALA", "_TITOLO_TOPIC" };

			// Anonymous adapter that adds the PDF icon to each topic row.
			WauXMLAdapter listAdapter = new WauXMLAdapter(getActivity(),
					R.layout.programma_list_item, map, topicParser, da,
					R.id.programma_header, true, null, null) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					View view = super.getView(position, convertView, parent);
					boolean disponibile = false;

					// Id of this row's topic, matched against each poster's _ID_TOPIC below.
					String id_topic_eposter = topicParser.getChildWithName((Node) getItem(position), "_ID_TOPIC_EPOSTER").getTextContent();
			
					// l'icona compare se almeno un poster del topic ha il PDF
					for (int i = 0; i < posterParser.getItemsLength(); i++) {
						Node node_poster = posterParser.getItem(posterParser.getItemIdByIndex(i));
						String id_topic = posterParser.getChildWithName(node_poster, "_ID_TOPIC").getTextContent();
						if (id_topic_eposter.equals(id_topic)) {
							// Only the text "1" counts as having a PDF; a missing HasPDF node
							// counts as none.
							Node disponibileNode = posterParser.getChildWithName(node_poster, "HasPDF");
							if (disponibileNode != null &&
									"1".equals(disponibileNode.getTextContent())) {
								disponibile = true;
								break;
							}
						}
					}

					// The icon is shown or hidden on every row, so a recycled row does not keep it
					// from an earlier topic.
					if (disponibile)
						view.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
					else
						view.findViewById(R.id.icona_abstract).setVisibility(View.GONE);

					return view;
				}

			};

			setListAdapter(listAdapter);

			if (testoDaCercare != null && !"".equals(testoDaCercare)
					&& topicFiltrati.size() == 0)
				Searcher.showDialogNoRisultati(getActivity());
		} else
			refreshContent();
		// Reached in both branches, so the dialog closes even when a reload was started.
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Crea il parser dei topic o dei poster, filtrato per tipo e per testo.
	 * 
	 * @param flag
	 *            TOPIC_INT per i topic, POSTER_INT per i poster
	 * @param testoDaCercare
	 *            Stringa usata per il filtraggio dei documenti XML
	 * 
	 * @return A WauXMLDomParser used to parse either topic or poster XML stuff.
	 */
	private WauXMLDomParser createParser(int flag, String testoDaCercare) {

		// Stays null until the POSTER_INT search path builds it; the last catch returns it.
		WauXMLDomParser posterParser = null;

		try {

			// topicsParser is built from the "Topic" node of the current domParser; a reloaded
			// file rebuilds it and empties the poster cache.
			if (topicsParser == null || topicsDomParser != domParser) {
				topicsParser = null;
				eposterParser.clear();
				topicsDomParser = domParser;
				Node nodoTopic = domParser.getTagWithName("Topic");

				ArrayList<String> filtri = new ArrayList<String>();
				NodeList listaTopic = nodoTopic.getChildNodes();

				// With a type, only topics whose _LISTA_TIPI matches idTipo are kept, with ","
				// given to filterIn.
				if (idTipo != null && !"".equals(idTipo)) {
					topicsParser = new WauXMLDomParser(listaTopic, null,
							"_LISTA_TIPI", idTipo);
					topicsParser.setFilteredItems(null);
					topicsParser.filterIn(",");
				} else {
					topicsParser = new WauXMLDomParser(listaTopic, null, null,
							(String) null);
					topicsParser.setFilteredItems(null);
				}
			}

			// filtro per tipo
			if (idTipo != null && !"".equals(idTipo)) {
				// Every call starts from the type filter alone, since the shared instance may
				// still carry an earlier search's ids.
				topicsParser.setFilteredItems(null);
				topicsParser.filterIn(",");
			} else
				topicsParser.setFilteredItems(null);

			// filtro testuale
			testoDaCercare = StringEscapeUtils
					.escapeHtml4(testoDaCercare.toUpperCase());

			// An empty query skips matching and goes to the else branch at the end.
			if (!"".equals(testoDaCercare)) {
				ArrayList<String> indici_filtrati = new ArrayList<String>();

				// Walks the topics left by the type filter.
				for (int i = 0; i < topicsParser.getItemsLength(); i++) {
					Node nodo = topicsParser.getItem(topicsParser
							.getItemIdByFilteredIndex(i));

					String id_topic_eposter = topicsParser.getChildWithName(
							nodo, "_ID_TOPIC_EPOSTER").getTextContent();

					// Each topic's poster parser is built from the "Poster" node once and reused
					// until the next rebuild.
					WauXMLDomParser eposterParserTemp = eposterParser.get(id_topic_eposter);

					if (eposterParserTemp == null) {
						Node poster = domParser.getTagWithName("Poster");
						NodeList listaPoster = poster.getChildNodes();
						eposterParserTemp = new WauXMLDomParser(listaPoster, null, "_ID_TOPIC", id_topic_eposter);
						eposterParser.put(id_topic_eposter, eposterParserTemp);
					}

					// Filter reset and applied again on every search.
					eposterParserTemp.setFilteredItems(null);
					eposterParserTemp.filter();

					String titolo_topic = topicsParser
							.getChildWithName(nodo, "_TITOLO_TOPIC")
							.getTextContent().toUpperCase();

					String lista_tipi_topic = null;
					Node tipiTopicNode = topicsParser.getChildWithName(nodo, "_LISTA_TIPI");
					if (tipiTopicNode != null)
						lista_tipi_topic = tipiTopicNode.getTextContent();

					String[] tipi_topic = null;
					if (lista_tipi_topic != null)
						tipi_topic = lista_tipi_topic.split(",");

					// False when a type is set and this topic's _LISTA_TIPI is missing or lacks
					// it; such topics are dropped whatever their title.
					boolean tipoOk = true;

					if (idTipo != null
							&& !"".equals(idTipo)
							&& (tipi_topic == null || !Arrays.asList(tipi_topic)
									.contains(idTipo)))
						tipoOk = false;

					// A title match takes the whole topic: TOPIC_INT adds its id, POSTER_INT adds
					// each of its posters that passes the type check.
					if (Searcher.ignoreSpecialChar(titolo_topic).contains(
							Searcher.ignoreSpecialChar(testoDaCercare))
							&& tipoOk) {
						switch (flag) {
						case TOPIC_INT:
							indici_filtrati.add(id_topic_eposter);
							break;

						case POSTER_INT:
							for (int j = 0; j < eposterParserTemp.getItemsLength(); j++) {
								Node poster = eposterParserTemp
										.getItem(eposterParserTemp
												.getItemIdByFilteredIndex(j));

								String id_topic = eposterParserTemp
										.getChildWithName(poster, "_ID_TOPIC")
										.getTextContent();
								// senza _ID_TIPO il poster vale solo se non si filtra per tipo
								boolean flag2 = idTipo == null;
								
								// A poster with _ID_TIPO passes only when it equals idTipo, or
								// when no type is set.
								if (eposterParserTemp.getChildWithName(poster, "_ID_TIPO") != null ) {
									flag2 = idTipo == null ? true
											: idTipo.equals(eposterParserTemp
													.getChildWithName(poster,
															"_ID_TIPO")
													.getTextContent());
								}
									
								
								// Keeps only posters whose _ID_TOPIC is this topic's id.
								if (id_topic.equals(id_topic_eposter) && flag2) {

									indici_filtrati.add(eposterParserTemp
											.getChildWithName(poster,
													"_ID_EPOSTER")
											.getTextContent());

								}
							}
							break;
						}
					} else if (tipoOk) {

						for (int j = 0; j < eposterParserTemp.getItemsLength(); j++) {

							Node poster = eposterParserTemp
									.getItem(eposterParserTemp
											.getItemIdByFilteredIndex(j));

							// senza _ID_TIPO il poster vale solo se non si filtra per tipo
							boolean flag2 = idTipo == null || "".equals(idTipo);

							// Without a type every poster qualifies; with one, a poster that has
							// _ID_TIPO must equal it.
							if (eposterParserTemp.getChildWithName(poster, "_ID_TIPO") != null && !flag2) {
								flag2 = idTipo.equals(eposterParserTemp.getChildWithName(poster, "_ID_TIPO").getTextContent());
							}

							if (flag2) {

								// A missing field becomes "", which cannot contain the non-empty
								// query, so that field just never matches.
								String titolo_poster;
								try {
									titolo_poster = eposterParserTemp
											.getChildWithName(poster,
													"_TITOLO_EPOSTER")
											.getTextContent().toUpperCase();
								} catch (Exception e) {
									titolo_poster = "";
								}

								String autore;
								try {
									autore = eposterParserTemp.getChildWithName(poster, "_AUTORE")
											.getTextContent().toUpperCase();
								} catch (Exception e) {
									autore = "";
								}
								String altri_autori;
								try {
									altri_autori = eposterParserTemp.getChildWithName(poster, "_ALTRI_AUTORI")
											.getTextContent().toUpperCase();
								} catch (Exception e) {
									altri_autori = "";
								}
								String parole_chiave;
								try {
									parole_chiave = eposterParserTemp.getChildWithName(poster, "_PAROLE_CHIAVE")
											.getTextContent().toUpperCase();
								} catch (Exception e) {
									parole_chiave = "";
								}

								// Example: query "rossi" becomes "ROSSI" and matches a poster
								// whose _AUTORE is "Rossi M.", once both sides go through
								// ignoreSpecialChar.
								if (Searcher.ignoreSpecialChar(titolo_poster).contains(Searcher.ignoreSpecialChar(testoDaCercare)) || 
									Searcher.ignoreSpecialChar(autore).contains(Searcher.ignoreSpecialChar(testoDaCercare)) || 
									Searcher.ignoreSpecialChar(altri_autori).contains(Searcher.ignoreSpecialChar(testoDaCercare))  || 
									Searcher.ignoreSpecialChar(parole_chiave).contains(Searcher.ignoreSpecialChar(testoDaCercare))) {
									
									switch (flag) {

									case TOPIC_INT:
										indici_filtrati.add(id_topic_eposter);
										break;
									case POSTER_INT:
										indici_filtrati
												.add(eposterParserTemp
														.getChildWithName(
																poster,
																"_ID_EPOSTER")
														.getTextContent());
										break;

									}

									// For topics one matching poster is enough; breaking keeps the
									// topic id from being added again.
									if (flag == TOPIC_INT) {
										break;
									}

								}

							}

						}

					}
				}

				// TOPIC_INT puts the collected topic ids on topicsParser; POSTER_INT puts the
				// collected _ID_EPOSTER values on a new parser over all posters.
				switch (flag) {

				case TOPIC_INT:
					topicsParser.setFilteredItems(indici_filtrati);
					return topicsParser;

				case POSTER_INT:
					Node poster = domParser.getTagWithName("Poster");
					NodeList listaPoster = poster.getChildNodes();
					posterParser = new WauXMLDomParser(
							listaPoster, null, null, (String) null);

					posterParser.setFilteredItems(indici_filtrati);
					return posterParser;

				}

				// Reached only for a flag other than the two constants.
				return null;

			} else {
				// Empty query: topics keep just the type filter, and posters are limited by
				// _ID_TIPO when a type is set.
				switch (flag) {
				case TOPIC_INT:
					return topicsParser;
				case POSTER_INT:
					Node poster = domParser.getTagWithName("Poster");
					NodeList listaPoster = poster.getChildNodes();

					if (idTipo != null && !"".equals(idTipo))
						return new WauXMLDomParser(listaPoster, null,
								"_ID_TIPO", idTipo);
					else
						return new WauXMLDomParser(listaPoster, null, null,
								(String) null);
				}

				return null;
			}
		} catch (Exception e) {
			// After logging, control falls through to the unfiltered fallback below.
			ContainerActivity.handleException(e);
		}

		// Fallback: a parser over all topics with no filter, returned whatever flag was asked for.
		try {
			Node nodoTopic = domParser.getTagWithName("Topic");

			NodeList listaTopic = nodoTopic.getChildNodes();

			WauXMLDomParser parser = new WauXMLDomParser(listaTopic, null,
					null, (String) null);

			return parser;

		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
			// posterParser is null unless the failure came after it was built.
			return posterParser;
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.programma_actionbar_menu, menu);

		// Loads prefs here if onCreate has not set them yet.
		if (prefs == null)
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		MenuItem twitterButton = menu.findItem(R.id.btn_twitter);

		// The Twitter button shows only when this event has a hashtag; a click opens that
		// hashtag's page with ACTION_VIEW.
		if (!"".equals(hashtag) && hashtag != null) {
			twitterButton.setVisible(true);
			twitterButton
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent twIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://twitter.com/hashtag/"
											+ hashtag));
							startActivity(twIntent);
							return false;
						}
					});
		} else {
			twitterButton.setVisible(false);
		}

		// Sort submenu; its children use ids 0 and 1, the same values as ordineCorrente, which
		// onOptionsItemSelected relies on.
		SubMenu ordinaPer = menu.addSubMenu(Menu.NONE, 4, Menu.NONE, "prova");
		Drawable iconOrder = getResources().getDrawable(R.drawable.sortby);
		// MULTIPLY tints the sort icon with the event color.
		iconOrder.setColorFilter(colorePrincipale, PorterDuff.Mode.MULTIPLY);
		
		ordinaPer.getItem().setIcon(iconOrder);
		
		ordinaPer.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		ordinaPer.add(
				Menu.NONE,
				0,
				0,
				getResources().getString(R.string.ordinare) + " "
						+ getResources().getString(R.string.topic));
		ordinaPer.add(
				Menu.NONE,
				1,
				Menu.NONE,
				getResources().getString(R.string.ordinare) + " "
						+ getResources().getString(R.string.autore));

		SearchView searchView = (SearchView) menu
				.findItem(R.id.action_search).getActionView();

		// Recolors the search field's text views with the event color.
		java.util.Collection<TextView> children = ProgrammaFragment.findChildrenByClass(searchView,
				TextView.class);

		for (TextView textView : children) {
			textView.setTextColor(colorePrincipale);
		}

		Drawable iconSearch = getResources().getDrawable(
				android.R.drawable.ic_menu_search);
		iconSearch.setColorFilter(colorePrincipale, PorterDuff.Mode.MULTIPLY);

		menu.findItem(R.id.action_search).setIcon(iconSearch);
		// A large max width lets the search field widen to fill the bar.
		searchView.setMaxWidth(5000);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The search runs only on submit, in the current order; typing does nothing, since
				// onQueryTextChange returns false without filtering.
				menu.findItem(R.id.action_search).collapseActionView();

				switch (ordineCorrente) {
				case 0:
					ordinaPerSala(query);
					break;
				case 1:
					ordinaPerAutore(query);
					break;
				default:
				}

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;

			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();

		// Only the sort items 0 and 1 change the order; other menu ids leave it as is.
		if (i <= 1)
			ordineCorrente = item.getItemId();

		switch (item.getItemId()) {
		case 0:
			ordinaPerSala("");
			break;
		case 1:
			ordinaPerAutore("");
			break;
		default:
		}

		// Other items, such as search and Twitter, go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row title, used as the author when the node has no _AUTORE.
		CharSequence text = ((TextView) v.findViewById(R.id.titolo_sessione))
				.getText();

		final WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		// The parser behind the shown list, used to read the tapped node's fields.
		WauXMLDomParser parser = adapter.getParser();

		Bundle options = new Bundle();
		EposterListaFragment eposterListaFragment = new EposterListaFragment();

		// Filled together, so each field name sits at the same index as its value.
		ArrayList<String> requisiti = new ArrayList<String>();
		ArrayList<String> valori_requisiti = new ArrayList<String>();

		// A null node adds no requirements, and the poster parser is built with empty lists.
		Node parent = (Node) adapter.getItem(position);

		if (parent != null)
			switch (ordineCorrente) {
			// Topic mode: room, title and date go to the new fragment as arguments, and its
			// posters must have this topic's id as _ID_TOPIC.
			case 0:
				Node nodoSala = parser.getChildWithName(parent, "_V_NOME_SALA");
				if (nodoSala != null)
					options.putString("sala", nodoSala.getTextContent());

				Node nodoTitolo = parser
						.getChildWithName(parent, "_TITOLO_TOPIC");
				if (nodoTitolo != null)
					options.putString("titolo", nodoTitolo.getTextContent());

				Node nodoData = parser.getChildWithName(parent,
						"_D_DISCUSSIONE");
				if (nodoData != null)
					options.putString("data", nodoData.getTextContent());
				
				Node topic_eposter = parser.getChildWithName(parent,
						"_ID_TOPIC_EPOSTER");
				if (topic_eposter != null) {
					String id_topic_eposter = topic_eposter.getTextContent();
					requisiti.add("_ID_TOPIC");
					valori_requisiti.add(id_topic_eposter);
				}

				if (idTipo != null && !"".equals(idTipo)) {
					requisiti.add("_ID_TIPO");
					valori_requisiti.add(idTipo);

				}
				break;

			// Author mode: the author becomes both the title and an _AUTORE requirement, plus
			// _ID_TIPO when a type is set.
			case 1:
				Node autore_node = adapter.getParser().getChildWithName(
						(Node) adapter.getItem(position), "_AUTORE");

				String autore = autore_node != null ? autore_node
						.getTextContent() : text.toString();

				options.putString("titolo", autore);

				requisiti.add("_AUTORE");
				valori_requisiti.add(autore);
				if (idTipo != null && !"".equals(idTipo)) {
					requisiti.add("_ID_TIPO");
					valori_requisiti.add(idTipo);
				}
				break;

			}

		// The new fragment's parser works on the same "Poster" node of the current domParser,
		// limited by the requirement pairs.
		Node poster = domParser.getTagWithName("Poster");
		NodeList listaPoster = poster.getChildNodes();
		try {
			eposterListaFragment.setDomParser(new WauXMLDomParser(listaPoster,
					null, requisiti, valori_requisiti));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		eposterListaFragment.setArguments(options);
		// Hands the fragment to the host with this fragment's container id.
		mCallback.onFragmentItemSelected(eposterListaFragment, getId(), null);
	}
}
