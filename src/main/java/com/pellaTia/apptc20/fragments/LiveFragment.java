/*
 * Builds a list of live sessions and surveys for the current event, then keeps it updated every 30
 * seconds. getFiles shows a progress dialog and chains three background loads, each started inside
 * the previous callback: the locally stored PROGRAMMA file, the SURVEY data fetched online, and
 * the survey instructions file. When all three are done, startSettingAdapter installs the
 * LiveAdapter and starts a main-thread loop that downloads the survey data again on each run.
 * onResume, onPause and onSezioneCambiata restart or stop that loop. onListItemClick opens one of
 * three detail fragments, chosen by which range of the list the position falls in.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LiveAdapter;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LiveFragment extends SectionFragment implements SezioneCambiataListener{
	
	/**
	 * Plain-text action bar title captured at creation (Html.fromHtml strips any markup) and put
	 * back in onResume.
	 */
	private CharSequence actionbarTitle;
	/**
	 * Becomes true on the first run of the refresh loop; from then on, runs refresh the survey
	 * data instead of only installing the adapter.
	 */
	boolean adapterSetted = false;
	private String idEvento;
	/**
	 * Defaults to false; passed to child fragments and required, together with the HAHELP
	 * preference, for the help menu item to appear.
	 */
	private Boolean mostraHelp = false;
	/**
	 * Parser over the whole program file, kept so a click can hand it to
	 * ProgrammaRelazioneContainerFragment; stays null until a program file parses successfully.
	 */
	private WauXMLDomParser progParser;
	/**
	 * Event theme color, resolved in onCreate; used as an argument for the session detail
	 * fragment.
	 */
	private int verdone;
	private SharedPreferences prefs;
	private ProgressDialog dialog;
	/**
	 * Handler and runnable of the periodic refresh loop; both are null until startSettingAdapter
	 * first runs.
	 */
	private Handler listaAttiveHandler;
	private Runnable listaAttiveRunnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle().toString()).toString();
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		int defaultValue = getResources().getColor(android.R.color.background_light);
		// Two-level fallback: for idEvento "7" the key "com.pellaTia.apptc20.PRINCIPALE7" is tried
		// first, then the PRINCIPALEappMULTI key, and finally the platform background_light color.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , defaultValue));
	}
	
	@Override
	public void onResume(){
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
		if(listaAttiveHandler != null) {
			if(listaAttiveRunnable != null) {
				// Resumes the loop stopped in onPause; its first run comes after 30 seconds rather
				// than at once, because the adapter is already installed.
				listaAttiveHandler.postDelayed(listaAttiveRunnable, 30000);
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// dialog is created by getFiles from onCreateView, so this relies on the view having been
		// created before the fragment pauses.
		if(dialog.isShowing()) {
			dialog.dismiss();
		}
		if(listaAttiveHandler != null) {
			if(listaAttiveRunnable != null) {
				// Stops the loop so that no survey download is scheduled while the fragment is
				// paused.
				listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// carico i dati da mostrare nella lista
		getFiles();
		return v;
	}

	private void getFiles() {
		// Replaces any earlier dialog; the survey callback below is what dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		AbstractOnDataFetchedWithContext fetcher = 
			new AbstractOnDataFetchedWithContext<File>(getActivity()) {
				
				@Override
				public void setDataInPageWithResult(File result) {
					// Maps view ids to session field names; it stays empty when the program file
					// is missing or fails to parse.
					final HashMap<Integer, String> mapSessioni = new HashMap<Integer, String>();
    				// An empty NodeList lets a sessions parser, and later the adapter, be built
    				// even when there is no program data.
    				NodeList empty = new NodeList() {
						
						@Override
						public Node item(int index) {
							return null;
						}
						
						@Override
						public int getLength() {
							return 0;
						}
					};
					WauXMLDomParser parserSessioni = new WauXMLDomParser(empty, null, "F_DISCUSSIONE" , "1");
    				if(result!=null){
        				try {
        					// progParser is only replaced when parsing succeeds, so after a
        					// failure the previous value remains.
        					progParser = new WauXMLDomParser(new FileInputStream(result), "data");
							NodeList listSess = progParser.getTagWithName("Sessioni").getChildNodes();
							parserSessioni = new WauXMLDomParser(listSess, null, "F_DISCUSSIONE" , "1");
							mapSessioni.put(R.id.titolo_sessione, "_TITOLO");
							mapSessioni.put(R.id.info_sessione, "_V_NOME_SALA");
						} catch (ParserConfigurationException | SAXException | IOException e) {
							e.printStackTrace();
						}
    				}
    				// The rest of the chain needs the callback's context; without one, nothing
    				// further is loaded and the dialog stays up.
    				if(((Activity) context)!=null){
						// Final copy so the nested anonymous callbacks can capture the parser
						// chosen above.
						final WauXMLDomParser finalSessioniParser = parserSessioni;
						AbstractOnDataFetchedWithContext fetcherSurvey = new AbstractOnDataFetchedWithContext<File>(
								context) {
							@Override
							public void setDataInPageWithResult(File result) {
								// Without survey data no adapter is built at all; only the dialog
								// is dismissed.
								if (result != null) {
									try {
										final WauXMLDomParser parserSurvey = new WauXMLDomParser(
												new FileInputStream(result));
										final HashMap<Integer, String> mapSurvey = new HashMap<Integer, String>();
										mapSurvey.put(R.id.titolo_sessione, "Titolo");
										AbstractOnDataFetchedWithContext fetcherIstruzioni = new AbstractOnDataFetchedWithContext<File>(
												context) {
											@Override
											public void setDataInPageWithResult(File result) {
												// The adapter is created only here, after the
												// program, survey and instructions loads have all
												// completed.
												LiveAdapter adapter = new LiveAdapter(
														context, R.layout.programma_list_item, mapSessioni, 
														finalSessioniParser, R.layout.programma_list_item, mapSurvey, parserSurvey, null, R.id.programma_header, true, null, null);
												if(result!=null){
													try {
														WauXMLDomParser parserIstruzioni = new WauXMLDomParser(
																new FileInputStream(result));
														// Newlines are turned into <br> before Html.fromHtml
														// so the line breaks survive its conversion to plain
														// text.
														adapter.setSpiegazioneNulla(Html.fromHtml(parserIstruzioni.getChildWithName(parserIstruzioni.getDirectChild("item"), "TestoSezioneVuota").getTextContent().replace("\n", "<br>")).toString());
														adapter.setSpiegazioneTutto(Html.fromHtml(parserIstruzioni.getChildWithName(parserIstruzioni.getDirectChild("item"), "IstruzioniEntrambi").getTextContent().replace("\n", "<br>")).toString());
														adapter.setSpiegazioneSurv(Html.fromHtml(parserIstruzioni.getChildWithName(parserIstruzioni.getDirectChild("item"), "IstruzioniSurvey").getTextContent().replace("\n", "<br>")).toString());
														adapter.setSpiegazioneDisc(Html.fromHtml(parserIstruzioni.getChildWithName(parserIstruzioni.getDirectChild("item"), "IstruzioniDomande").getTextContent().replace("\n", "<br>")).toString());
													} catch(Exception e){
														adapter.setSpiegazioneNulla(context.getResources().getString(R.string.spieg_nulla));
														adapter.setSpiegazioneTutto(context.getResources().getString(R.string.spieg_tutto));
														adapter.setSpiegazioneSurv(context.getResources().getString(R.string.spieg_surv));
														adapter.setSpiegazioneDisc(context.getResources().getString(R.string.spieg_disc));
														e.printStackTrace();
													}
												}else{
													adapter.setSpiegazioneNulla(context.getResources().getString(R.string.spieg_nulla));
													adapter.setSpiegazioneTutto(context.getResources().getString(R.string.spieg_tutto));
													adapter.setSpiegazioneSurv(context.getResources().getString(R.string.spieg_surv));
													adapter.setSpiegazioneDisc(context.getResources().getString(R.string.spieg_disc));
												}
												startSettingAdapter(adapter);
											}
										};
										// Third load in the chain; its callback builds the adapter
										// and starts the refresh loop.
										AsyncFileFinder finder = new AsyncFileFinder(context, XmlUrlCreator.ISTRUZIONI_SURVEY, null, fetcherIstruzioni, true);
										new TaskRunner().executeAsync(finder);
									} catch (Exception e) {
										ContainerActivity.handleException(e);
										if(dialog!=null){
											dialog.dismiss();
										}
									}
								}
								// The dialog closes when the survey step ends, before the
								// instructions load has finished.
								if(dialog!=null){
									dialog.dismiss();
								}
							}
						};
						AsyncOnlineFinder finder = new AsyncOnlineFinder(
								context, XmlUrlCreator.SURVEY, fetcherSurvey, true);
						new TaskRunner().executeAsync(finder);
    				}
				}
			};
		// First load in the chain; the survey and instructions loads are only started from inside
		// its callback.
		AsyncFileFinder finder = new AsyncFileFinder(
					getActivity(), "PROGRAMMA", null, fetcher, false);
			new TaskRunner().executeAsync(finder);
	}

	protected void startSettingAdapter(final LiveAdapter adapter) {
		// Bound to the main looper so that setListAdapter always runs on the UI thread, even when
		// called from a fetch callback. Any loop still posted from an earlier call is removed first.
		if(listaAttiveHandler != null && listaAttiveRunnable != null) {
			listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
		}
		listaAttiveHandler = new Handler(Looper.getMainLooper());
		// Each run either installs the adapter (first run) or downloads the survey data again,
		// gives it to the adapter, calls filtraSessioni and sets the adapter again.
		listaAttiveRunnable = new Runnable() {
			@Override
			public void run() {
				if(!adapterSetted){
					setListAdapter(adapter);
					adapterSetted = true;
				} else {
					if(getActivity()!=null){
						AbstractOnDataFetched fetcherSurvey = new AbstractOnDataFetched<File>() {
							@Override
							public void setDataInPageWithResult(File result) {
								if (result != null) {
									try {
										WauXMLDomParser parserSurvey = new WauXMLDomParser(
												new FileInputStream(result));
										adapter.setParserSurvey(parserSurvey);
										adapter.filtraSessioni();
										setListAdapter(adapter);
									} catch (FileNotFoundException e) {
										ContainerActivity.handleException(e);
									} catch (ParserConfigurationException | SAXException | IOException | ParseException e) {
										e.printStackTrace();
									}
								}
							}
						};
						AsyncOnlineFinder finder = new AsyncOnlineFinder(getActivity(), XmlUrlCreator.SURVEY, fetcherSurvey, true);
						new TaskRunner().executeAsync(finder);
					}
				}
				// Reschedules itself 30000 ms later on every run, even when no activity is
				// attached, so the loop only ends through removeCallbacks.
				listaAttiveHandler.postDelayed(listaAttiveRunnable, 30000);
			}
			
		};
		// A 1 ms delay makes the first run, the one that installs the adapter, happen almost at
		// once on the main thread.
		listaAttiveHandler.postDelayed(listaAttiveRunnable, 1);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List layout: program sessions come first, then active sessions, then surveys. With 5
		// program sessions and 2 active ones, position 6 opens active session index 1 and position
		// 7 opens a survey.
		LiveAdapter programmaAdapter = (LiveAdapter)getListAdapter();
		WauXMLDomParser programmaParser = programmaAdapter.getParserSessioni();
		// Program sessions open the relation container, with the session's fields copied into its
		// arguments.
		if(position<programmaParser.getItemsLength()){
			ProgrammaRelazioneContainerFragment fragment = new ProgrammaRelazioneContainerFragment();
			fragment.setMostraHelp(mostraHelp);
			Node sessioneItem = (Node)programmaAdapter.getItem(position);
			String idSessione = programmaParser.getChildWithName(sessioneItem, "_ID_SESSIONE").getTextContent();
			Bundle args = new Bundle();
			args.putString("idSessione", idSessione);
			args.putInt("item_position", position);
			args.putString("titolo", programmaAdapter.getItemAttributeValue(position, "Description"));
	    	args.putString("data", programmaAdapter.getItemAttributeValue(position, "_V_D_GIORNO"));
	    	args.putString("inizio", programmaAdapter.getItemAttributeValue(position, "_ORA_INIZIO"));
	    	args.putString("fine", programmaAdapter.getItemAttributeValue(position, "_ORA_FINE"));
	    	args.putString("sala", programmaAdapter.getItemAttributeValue(position, "_V_NOME_SALA"));
	    	args.putString("moderatori", programmaAdapter.getItemAttributeValue(position, "_MODERATORI"));
	    	// Whether the session has questions comes from the _F_DISCUSSIONE field.
	    	args.putString("haDomande", programmaAdapter.getItemAttributeValue(position, "_F_DISCUSSIONE"));
	    	args.putString("oraFine", programmaAdapter.getItemAttributeValue(position, "_ORA_FINE"));
	    	args.putString("oraInizio", programmaAdapter.getItemAttributeValue(position, "_ORA_INIZIO"));
	    	args.putInt("verdone", verdone);
	    	// Expects this fragment to have received arguments containing serialNumber.
	    	args.putString("serialNumber", getArguments().getString("serialNumber"));
			fragment.setArguments(args);
			
			// Hands over the full program parser; it may be null if the program file never parsed.
			if (fragment.getClass().equals(ProgrammaRelazioneContainerFragment.class))
			{
				((ProgrammaRelazioneContainerFragment) fragment).setDomParser(progParser);
			}
		    	
			mCallback.onFragmentItemSelected(fragment, getId(), null);
		} else if(position<programmaParser.getItemsLength()+programmaAdapter.getSessioniNuoveAttive().size()){
			// Active sessions follow the program sessions in the list.
			SessioniBean sessione = (SessioniBean) programmaAdapter.getSessioniNuoveAttive().get(position - programmaParser.getItemsLength());
			SessioneDettaglioFragment fragment = new SessioneDettaglioFragment();
			Bundle args = new Bundle();
			args.putString("sessione", sessione.get_ID_SESSIONE());
			fragment.setArguments(args);
			mCallback.onFragmentItemSelected(fragment, getId(), null);
		} else {
			SurveyDomandeContainerFragment fragment = new SurveyDomandeContainerFragment();
			fragment.setMostraHelp(mostraHelp);
			Bundle args = new Bundle();
			// Survey items are identified by their Id attribute.
			String idSurvey = programmaAdapter.getItemAttributeValue(position, "Id");
	    	args.putString("idSurvey", idSurvey);
	    	WauXMLDomParser parserSurvey = programmaAdapter.getParserSurvey();
	    	NodeList listaDomande = parserSurvey.getAllChildsWithName((Node)programmaAdapter.getItem(position), "Domande");
    		// A survey without any Domande children does not open anything when clicked.
    		if(listaDomande!=null && listaDomande.getLength()>0){
    			String[] sorting = new String[1];
    			sorting[0] = "Ordine";
        		// The questions are given to the survey fragment ordered by their Ordine field.
        		WauXMLDomParser parser = new WauXMLDomParser(listaDomande, sorting, null, (String) null);
				fragment.setDomParser(parser);
        		fragment.setArguments(args);
    			
    			mCallback.onFragmentItemSelected(fragment, getId(), null);
    		}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.actionbar_menu, menu);
		SharedPreferences prefs =
				getActivity().getSharedPreferences("com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
		// Recomputes the theme color with the same fallback chain as onCreate, to tint the help
		// icon.
		int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_light)));
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem item = menu.findItem(R.id.btn_twitter);
		// The Twitter button appears only when a non-empty hashtag is stored for this event, and
		// it opens that hashtag's page through a VIEW intent.
		if (!"".equals(hashtag) && hashtag != null) {
			item.setVisible(true);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {
					Intent i = new Intent("android.intent.action.VIEW",
							Uri.parse("https://twitter.com/hashtag/"
									+ hashtag));
					startActivity(i);
					return false;
				}
			});
		} else {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.btn_help);
		// mutate() gives this icon its own drawable state, so the color filter does not tint other
		// users of the same drawable.
		Drawable drawable = getResources().getDrawable(R.drawable.help).mutate();
		drawable.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		item.setIcon(drawable);
		// The help item needs both mostraHelp and the HAHELP preference; clicking it opens the
		// help dialog for the LIVE section.
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			item.setVisible(true);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "LIVE", "1");
					return false;
				}
			});
		} else {
			item.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneSelezionata) {
		// Only a switch to PROGRAMMA_CARTACEO reloads: the loop is stopped first so that the old
		// schedule does not keep running alongside the new load.
		if(sezioneSelezionata == Sezione.TipoSezione.PROGRAMMA_CARTACEO){
			if(listaAttiveHandler != null) {
				if(listaAttiveRunnable != null) {
					listaAttiveHandler.removeCallbacks(listaAttiveRunnable);
				}
			}
			getFiles();
		}
	}
}
