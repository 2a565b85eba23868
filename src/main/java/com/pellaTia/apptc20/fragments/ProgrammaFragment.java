/*
 * Shows an event programme parsed from an XML file: getFile (or refreshContent through
 * OnlineFinder) finds the file, it is parsed into domParser, and ordineCorrente picks the list:
 * one day's sessions sorted by time or by room, speakers, or favourite talks. With no sessions,
 * the programme PDF is downloaded and opened instead. Day tabs come from the Giorni element, and
 * selecting one rebuilds the session list through onOptionItems12Selected and
 * createSessioniParser, which cache per-day and per-session parsers and apply any search. Row
 * clicks build a detail fragment from the row's fields, and on non-phone devices setListAdapter
 * opens a row by itself.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.IGestorePreferiti;
import com.pellaTia.apptc20.preferiti.RelazioniPreferiteAdapter;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProgrammaFragment extends SectionFragment implements SezioneCambiataListener,TabbedFragmentInterface{

	private CharSequence actionbarTitle;
	
	private String actionbar_title;

	/**
	 * Indeterminate progress dialog created by getFile. It is dismissed once a non-session list is
	 * built, the PDF branch is taken, the session list is built, or loading fails; getFile
	 * dismisses any earlier one before replacing it.
	 */
	private ProgressDialog dialog;

	/**
	 * Current list mode: 0 is sessions by start time, 1 is sessions by room, 2 is speakers, 3 is
	 * favourite talks. The sort submenu item ids 0 to 3 are stored here directly, and loading, tab
	 * selection and row clicks all branch on it.
	 */
	private int ordineCorrente=0;

	/**
	 * Index of the selected day tab, also used by createSessioniParser as an index into giorniTab
	 * to pick the day's sessions. Only onTabSelected updates it, and only once the tabs are
	 * loaded.
	 */
	private int tab_selected;
	/**
	 * Day tab to select when the tabs are built. It is filled at pause and, on the first build
	 * only, with the index of today's day.
	 */
	private int tab_selected_pause;

	private String idEvento;

	/**
	 * Row binding for session lists, from view id to XML tag. The info_sessione entry shows the
	 * room when sorting by time and the start time when sorting by room, so it is rewritten every
	 * time the sort changes.
	 */
	private HashMap<Integer, String> map;
	
	private Menu menu_2;
	
	private String testoRicerca="";
	
	/**
	 * Event colours read in onCreate: verdino is the button background and verdone the text and
	 * icon tint, and both are also passed to createTabs. Each is looked up under the event's key,
	 * then under the shared appMULTI key, then falls back to the platform light background colour.
	 */
	private int verdino;
	private int verdone;
	/**
	 * True once setListAdapter has handled the automatic row click on a non-phone device. Pause
	 * and tab selection reset it, so the next list opens a detail again.
	 */
	private boolean clickPerformed=false;
	
	/**
	 * Cache of session parsers keyed by the day string from giorniTab, each filtered to that day's
	 * sessions. A search rewrites the cached parser's filtered list in place.
	 */
	private HashMap<String,WauXMLDomParser> sessioniParser;
	
	private WauXMLDomParser giorniParser;
	private ArrayList<String> giorniTab;
	private WauXMLDomParser saleParser;
	
	/**
	 * Cache of talk parsers keyed by session id. They are built lazily while searching, so each
	 * session's talks are scanned without being filtered out of the document again.
	 */
	private HashMap<String, WauXMLDomParser> relazioniParser;
	
	/**
	 * Per-day list of session ids as first filtered by date. It is kept apart from the parser so
	 * the day's full list can be put back after a search has narrowed it.
	 */
	private HashMap<String,ArrayList<String>> sessioniFiltri;
	
	/**
	 * False until addTabs has created the tabs and set the listener. onTabSelected ignores events
	 * before that, and fillTabs picks today's tab only while it is still false.
	 */
	private boolean tabCaricati=false;
	
	/**
	 * Row clicked by setListAdapter on non-phone devices. It is copied from sezioneSelezionata at
	 * pause and reset to 0 whenever a tab is selected.
	 */
	private int sezioneSelezionataPause=0;
	
	/**
	 * Position of the last clicked list row, saved into sezioneSelezionataPause by onPause.
	 */
	private int sezioneSelezionata=0;

	/**
	 * Controls the help menu item and is handed to every detail and synoptic fragment opened from
	 * here.
	 */
	private Boolean mostraHelp = false;
	
	private TabLayout.OnTabSelectedListener tabListener;

	/**
	 * Application preferences holding event colours, the programme PDF URL, the hashtag and
	 * feature flags, mostly read with keys suffixed by idEvento.
	 */
	private SharedPreferences prefs;

	/**
	 * Source of favourite talk ids. It is created in onAttach, so it exists before riempiPreferiti
	 * can run.
	 */
	private IGestorePreferiti gestoreRelazioniPreferite;
	
	public ProgrammaFragment(){

	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	/**
	 * Creates the parser caches and the row map, then reads the event id and colours from
	 * preferences. All of these are in place before getFile runs from onActivityCreated. The
	 * info_sessione entry of map is added later, when a sort order is applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i("PROGRAMMA","onCreate");
		sessioniParser=new HashMap<String, WauXMLDomParser>();
		sessioniFiltri=new HashMap<String,ArrayList<String>>();
		relazioniParser=new HashMap<String, WauXMLDomParser>();
		super.onCreate(savedInstanceState);
		map=new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione,"Description");
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		this.idEvento= StringUtils.getIdEvento(prefs);
		getArguments();
		this.verdino=prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", this.getResources().getColor(android.R.color.background_light)));
		this.verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", this.getResources().getColor(android.R.color.background_light)));
	}
	
	

	/**
	 * Loading starts here because getFile needs the attached activity to build the progress dialog
	 * and the finder task.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getFile();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}



	/**
	 * Pull-to-refresh path. It posts the work to the main thread, drops the parsed document and
	 * the session and talk caches, and then fetches the file with OnlineFinder instead of the
	 * FileFinder used by getFile.
	 */
	@Override
	protected void refreshContent(){
		Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new XmlUrlCreator(ProgrammaFragment.this.getActivity(), null, ProgrammaFragment.this.idEvento);
				ProgrammaFragment.this.getActivity().getFilesDir().getAbsolutePath();
				// Clearing domParser makes the callback below parse the newly fetched file. The
				// emptied caches keep sessions of the old document out of later lists.
				domParser=null;
				sessioniParser=new HashMap<String, WauXMLDomParser>();
				relazioniParser=new HashMap<String, WauXMLDomParser>();
				new OnlineFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						Log.i("PROGRAMMA", "preso il file online");
						// File result è il file in internal storage
						// quello che fa la getFile!
						if (result != null) {
							// Same dispatch as getFile: modes 2 and 3 rebuild the speakers or
							// favourites from the new document, and any other mode goes through
							// fillTabs.
							try {
								if (domParser == null)
									domParser = new WauXMLDomParser(new FileInputStream(result), "data");
								if (ordineCorrente == 2) {
									riempiRelatori();
								} else if (ordineCorrente == 3) {
									riempiPreferiti();
								} else {
									fillTabs(result);
								}
							}catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						} else {
							// With no file, an empty adapter replaces the list, so old rows are
							// not left on screen. Invalidating the section indexer may throw
							// before the list view exists, and that error is ignored.
							ArrayAdapter<String> tempA3 = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
							setListAdapter(tempA3);
							try{
								((MyListView)getListView()).invalidateSectionIndexer();
							}catch(IllegalStateException e){
								// list view not available yet
							}
						}
						// On a non-phone device (device name resource not "PHONE") with a concrete
						// event (id not empty, "appMULTI" or "0"), the first row is clicked so the
						// detail pane gets content.
						if (!getResources().getString(R.string.deviceName).equals("PHONE")
								&& !idEvento.equals("")
								&& !idEvento.equals("appMULTI")
								&& !idEvento.equals("0")){
							ListView lv3 = getListView();
							lv3.performItemClick(lv3, 0, lv3.getItemIdAtPosition(0));
							Log.i("PROGRAMMA","FATTO IL CLICK");
						}
						// Stop refresh animation
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}.execute("PROGRAMMA");

			}
		}, 0);
	}

	/**
	 * Saves the selected row and tab so they can be restored later, resets clickPerformed so the
	 * tablet auto-open can run again, and stops listening for data changes until onResume.
	 */
	@Override
	public void onPause() {
		Log.i("PROGRAMMA","onResume");
		setTabVisible(false);
		if(dialog.isShowing())
			dialog.dismiss();
		this.sezioneSelezionataPause=this.sezioneSelezionata;
		this.tab_selected_pause=this.tab_selected;
		clickPerformed=false;
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(ProgrammaFragment.this);
		super.onPause();
	}

	@Override
	public void showTabs() {
		setTabVisible(true);
	}

	@Override
	public void hideTabs() {
		setTabVisible(false);
	}

	/**
	 * Re-subscribes to the data-change notifications removed in onPause and shows the synoptic
	 * button in the event colours. Its click opens SinotticoFragment with the same parsed document
	 * and passes the day list under "giorni".
	 */
	@Override
	public void onResume() {
		super.onResume();
		setTabVisible(true);
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(ProgrammaFragment.this);
		View relativeLayout = ProgrammaFragment.this.getView();
		if(relativeLayout != null){
			Button pausaBtn=relativeLayout.findViewById(R.id.sinottico_btn);

			pausaBtn.setVisibility(View.VISIBLE);

			pausaBtn.setBackgroundColor(this.verdino);
			pausaBtn.setTextColor(this.verdone);
			pausaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SinotticoFragment sinotticoFrag = new SinotticoFragment();
					sinotticoFrag.setMostraHelp(mostraHelp);
					sinotticoFrag.setDomParser(domParser);
					Bundle b = new Bundle();
					b.putStringArrayList("giorni", giorniTab);
					sinotticoFrag.setArguments(b);
					mCallback.onFragmentItemSelected(sinotticoFrag, null,null );
				}
			});

		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}

	/**
	 * Shows the progress dialog and loads the programme file from local storage with FileFinder;
	 * the callback picks the list for ordineCorrente as refreshContent does. The dialog is closed
	 * here only when no file was found or a speaker or favourite list was built. On the session
	 * path, onOptionItems12Selected or the PDF branch of fillTabs closes it.
	 */
	private void getFile(){

		if (dialog != null)
			dialog.dismiss();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		Log.i("PROGRAMMA","getFile il file");
		// File result è il file in internal storage
		// quello che fa la getFile!
		new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				Log.i("PROGRAMMA","preso il file");
				if (result != null) {
					try {
						if (ordineCorrente == 2) {
							riempiRelatori();
						} else if (ordineCorrente == 3) {
							riempiPreferiti();
						} else {
							fillTabs(result);
						}
					}catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				} else {
					ArrayAdapter<String> tempA3 = new ArrayAdapter<String>(getActivity(), R.layout.espositori_list_item);
					setListAdapter(tempA3);
					try{
						((MyListView)getListView()).invalidateSectionIndexer();
					}catch(IllegalStateException e){
						// list view not available yet
					}
				}
				if (result == null || ordineCorrente == 2 || ordineCorrente == 3)
					dialog.dismiss();
			}
		}.execute("PROGRAMMA");
	
	}


/**
 * Parses the file if needed, then either opens the programme PDF, when there are no sessions, or
 * builds the day tabs. Day data are parsed on a worker thread and the tab building is posted back
 * through handler. If tabs already exist, the current day's list is rebuilt directly in the
 * current sort order.
 */
private void fillTabs(File result) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
	// Created without an explicit looper, so it is bound to the thread that runs fillTabs, the
	// finder's onPostExecute. Runnables posted to it therefore run on that thread and may touch
	// views.
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			((ContainerActivity) getActivity()).collassaMenu();
			return false;
		}
	});
	if (domParser == null)
		domParser = new WauXMLDomParser(new FileInputStream(result), "data");
	Log.i("PROGRAMMA","parsato");
	// An empty Sessioni element sends the user to the PDF programme stored in preferences, and the
	// dialog is closed here because no session list will close it.
	if (domParser.getTagWithName("Sessioni").getChildNodes().getLength() == 0) {
		mostraProgrammaPdf();//se non ho sessioni, programma in formato pdf
		if (dialog != null)
			dialog.dismiss();
	}else{
		setTabVisible(true);
		final Thread threadSessioni = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NodeList giorniNodes = domParser.getTagWithName("Giorni").getChildNodes();
					if (giorniParser == null) {
						// giorniParser is built once and reused on later calls, so a rebuild does
						// not parse the days again.
						giorniParser = new WauXMLDomParser(giorniNodes, null, null, (String) null);
						Log.i("PROGRAMMA", "parsati giorni");
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							ArrayList<String> giorni = giorniParser.getAllValueInTag("_D_GIORNO");
							SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
							Date now = Calendar.getInstance().getTime();
							Boolean inTempoUtile = false;
							Boolean inCorso = false;
							// inTempoUtile becomes true when some day started before now, and
							// inCorso when some day has not yet ended (now earlier than the day's
							// midnight plus 24 h). Example: days 10/05 and 11/05 at 11/05 14:00:
							// 10/05 00:00 is before now, and 11/05 00:00 plus 24 h is after now,
							// so both are true and the room-status button appears. From 12/05
							// 00:00, inCorso stays false. Unparsable days are logged and skipped.
							for (int i = 0; i < giorni.size(); i++) {
								try {
									Date date = format.parse(giorni.get(i));
									inTempoUtile = ((inTempoUtile || date.before(now)));
									inCorso = ((inCorso || now.getTime() < date.getTime() + (24 * 3600 * 1000)));
									// A day is "today" when now lies in [date, date + 24 h); its
									// index becomes the restored tab. If several days match, the
									// last one wins; if none match, tab_selected_pause keeps its
									// previous value.
									// Only the first build picks today; a view rebuilt on return
									// from a detail keeps the day saved at pause.
									if (!tabCaricati && (date.getTime() < now.getTime() && date.getTime() + (24 * 3600 * 1000) > now.getTime())) {
										tab_selected_pause = i;
										Log.i("PROGRAMMA", "scelto quale tab prendere");
									}
								} catch (ParseException e) {
									Log.e("PROGRAMMA", "PROBLEMA PARSE GIORNI");
								}
							}

							// When the F_SITSALE flag for the event is true, the room-status
							// button stays hidden even while the event is running.
							Boolean fascicolo = prefs.getBoolean("com.pellaTia.apptc20.F_SITSALE" + ProgrammaFragment.this.idEvento, false);

							if (inTempoUtile && inCorso && !fascicolo) {
								View relativeLayout = ProgrammaFragment.this.getView();
								if (relativeLayout != null) {
									Button pausaBtn = relativeLayout.findViewById(R.id.btn_situazione_sale);
									pausaBtn.setVisibility(View.VISIBLE);

									pausaBtn.setBackgroundColor(verdino);
									pausaBtn.setTextColor(verdone);
									pausaBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											SituazioneSaleFragment situaSale = new SituazioneSaleFragment();
											mCallback.onFragmentItemSelected(situaSale, getId(), null);
										}
									});

								}

							}
							// Day strings in tab order. tab_selected indexes this list when the
							// day's sessions are chosen.
							giorniTab = giorni;
							// On a selection after loading, this clears clickPerformed and the
							// saved row, so the new day auto-opens its first row on non-phone
							// devices. It then records the tab and rebuilds the list in the
							// current order. In modes 2 and 3 it only records the tab.
							tabListener = new TabLayout.OnTabSelectedListener() {
								@Override
								public void onTabSelected(TabLayout.Tab tab) {
									clickPerformed = false;
									((ContainerActivity) getActivity()).collassaMenu();
									sezioneSelezionataPause = 0;
									Log.i("PROGRAMMA", "CLICCATA TAB " + tab.getPosition());

									if (tabCaricati) {
										Log.i("PROGRAMMA", "tab caricati");
										tab_selected = tab.getPosition();
										Log.i("PROGRAMMA", "ordine " + ordineCorrente);
										switch (ordineCorrente) {
											case 0: {
												String[] sort = new String[]{"_ORA_INIZIO", "_V_NOME_SALA"};
												map.put(R.id.info_sessione, "_V_NOME_SALA");
												onOptionItems12Selected(sort);
												break;
											}
											case 1: {
												String[] sort2 = new String[]{"_V_NOME_SALA", "_ORA_INIZIO"};
												map.put(R.id.info_sessione, "_ORA_INIZIO");
												onOptionItems12Selected(sort2);
												break;
											}
											default:
												break;
										}

									}
								}

								@Override
								public void onTabUnselected(TabLayout.Tab tab) {
								}

								@Override
								public void onTabReselected(TabLayout.Tab tab) {
									((ContainerActivity) getActivity()).collassaMenu();
								}
							};
							addTabs(giorni);

						}
					});

				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		});
		// When tabs already exist, the worker thread is skipped and the list for tab_selected is
		// rebuilt in the current order. fillTabs is only reached from callers that exclude modes 2
		// and 3, so the else branch is the time order.
		if (getTabLayout().getTabCount() == 0) {
			threadSessioni.start();
		} else if (ordineCorrente == 1) {
			map.put(R.id.info_sessione, "_ORA_INIZIO");
			onOptionItems12Selected(new String[]{"_V_NOME_SALA", "_ORA_INIZIO"});
		} else {
			map.put(R.id.info_sessione, "_V_NOME_SALA");
			onOptionItems12Selected(new String[]{"_ORA_INIZIO", "_V_NOME_SALA"});
		}
	}
}



	/**
	 * Creates the day tabs in the event colours, attaches tabListener, marks the tabs as loaded,
	 * and then selects the saved day. That selection builds the day's session list through
	 * onTabSelected.
	 */
	public void addTabs(ArrayList<String> giorni){
		Log.i("PROGRAMMA","addTab");
		// createTabs takes an array, so the list is copied in the same order and tab positions
		// match giorniTab indexes.
		String[] giorniArray = new String[giorni.size()];
		
		for(int i=0;i<giorni.size();i++){
			giorniArray[i]=giorni.get(i);
		}
		createTabs(giorniArray,this.verdone,this.verdino);
		setTabListener(tabListener);
		// This flag must be set before the selection below. Otherwise onTabSelected would skip the
		// list rebuild, and the first day list would never appear.
		this.tabCaricati=true;
		if(getTabLayout()!=null && getTabLayout().getTabCount()>0) {
			// Selects tab_selected_pause, the day chosen in fillTabs or saved at pause. select()
			// also moves the strip's highlight and raises onTabSelected; an already selected tab
			// raises nothing, so the listener is then called by hand.
			TabLayout.Tab giorno = getTab(tab_selected_pause);
			if (giorno.isSelected()) {
				tabListener.onTabSelected(giorno);
			} else {
				giorno.select();
			}
			Log.i("PROGRAMMA", "click tab" + tab_selected_pause);
			((ContainerActivity) getActivity()).collassaMenu();
		}

	}

	/**
	 * Fallback when the XML has no sessions. With no stored URL, an empty list is shown. Otherwise
	 * the PDF is downloaded into the external cache under the event folder as programmapdf_
	 * followed by idEvento and ".pdf", then handed to a PDF viewer.
	 */
	private void mostraProgrammaPdf() {
		String urlProgrammapdf = prefs.getString("com.pellaTia.apptc20.PROGRAMMA" + idEvento, "");
		if("".equals(urlProgrammapdf)){
			ArrayAdapter<String> adap = new ArrayAdapter<String>(
					getActivity(), R.layout.documenti_2_list_item);
			setListAdapter(adap);
			try{
				((MyListView)getListView()).invalidateSectionIndexer();
			}catch(IllegalStateException e){
				// list view not available yet
			}
		}else {
			// Html.fromHtml turns HTML entities stored in the preference into plain characters
			// before the string is used as the download URL; for example, "&amp;" becomes "&".
			Spanned code = Html.fromHtml(urlProgrammapdf);
			final String nomepdf = "programmapdf_" + idEvento + ".pdf";
			HttpToFileTask task = new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento,
					nomepdf, getActivity(), false) {
				@Override
				protected void doWithFile(File result) throws Exception {
					if (result != null) {
						// Content URI through the FileProvider authority made of the package name
						// plus ".activities". Read permission is granted on the intent so the
						// viewer app can open a file in this app's cache.
						Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", result);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// On API 24 and above, the StrictMode method named here is invoked by
						// reflection to turn off the file-URI exposure check. Any failure is only
						// printed, and the viewer is still started.
						if (Build.VERSION.SDK_INT >= 24) {
							try {
								Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
								m.invoke(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							// The container activity first moves the drawer to its first entry
							// that is not the programme. Any error there is swallowed so that
							// startActivity still runs.
							try {
								((ContainerActivity) getActivity()).selezionaPrimoNonProgrammaDrawer();
							} catch (Exception e) {
							}
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
						}
					} else {
						ArrayAdapter<String> adap = new ArrayAdapter<String>(
								getActivity(), R.layout.documenti_2_list_item);
						setListAdapter(adap);

						try {
							((MyListView) getListView()).invalidateSectionIndexer();
						} catch (IllegalStateException e) {
							// list view not available yet
						}
					}
				}
			};
			task.execute(code.toString());
		}
	}
	
	/**
	 * Builds the action bar: hashtag button, sort submenu, search box and help button, all tinted
	 * with verdone. prefs is loaded again if the menu is built while it is still null.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.programma_actionbar_menu, menu);
		if (this.prefs == null) {
			this.prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem twitterItem = menu.findItem(R.id.btn_twitter);
		// The hashtag item is shown only for a non-empty stored hashtag, and tapping it opens the
		// hashtag page in a browser. "".equals(null) is false, so a null hashtag fails the second
		// test and also hides the item.
		if (!"".equals(hashtag) && hashtag != null) {
			twitterItem.setVisible(true);
			twitterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(browserIntent);
					return false;
				}
			});
		} else {
			twitterItem.setVisible(false);
		}

        // Submenu with id 4. Its items get ids 0 to 3, which onOptionsItemSelected stores as
        // ordineCorrente: 0 time, 1 room, 2 speakers, 3 favourites.
        SubMenu sub1=menu.addSubMenu(Menu.NONE, 4, 0, "prova");
		Drawable ordina= this.getResources().getDrawable(R.drawable.sortby);
		// MULTIPLY keeps the icon's shading while tinting it. The help icon below is mutated
		// first, so its SRC_IN filter stays on that drawable instance, and SRC_IN fills the icon's
		// shape with the colour.
		ordina.setColorFilter(this.verdone, PorterDuff.Mode.MULTIPLY);
		sub1.getItem().setIcon(ordina);
		sub1.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item =sub1.add(0,0,0, getResources().getString(R.string.ordinare)+" " + getResources().getString(R.string.orario));
        item=sub1.add(0,1,0, this.getResources().getString(R.string.ordinare)+" " + getResources().getString(R.string.sala));
        item=sub1.add(0,2,0, this.getResources().getString(R.string.ordinare)+" " + getResources().getString(R.string.relatori));
        item=sub1.add(0,3,0, this.getResources().getString(R.string.preferiti));

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// Every TextView nested at any depth inside the search view, including its query field,
		// gets the event text colour.
		for(TextView textView : findChildrenByClass(searchView, TextView.class)){
			textView.setTextColor(verdone);
		}
		Drawable icone_cerca=this.getResources().getDrawable(android.R.drawable.ic_menu_search);
		icone_cerca.setColorFilter(this.verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(icone_cerca);
        // Set Listener for SearchView
        searchView.setMaxWidth(5000);
        // Submitting stores the query, collapses the search box and rebuilds the current day's
        // sessions in time order with the query applied. setListAdapter then clears testoRicerca,
        // so the query affects that one rebuild only.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
				testoRicerca=query;
                menu.findItem(R.id.action_search).collapseActionView();
				String[] sort = new String[]{ "_ORA_INIZIO", "_V_NOME_SALA" };
				onOptionItems12Selected(sort);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
				return false;
            }
        });
        MenuItem btnhelp = menu.findItem(R.id.btn_help);
		Drawable helpAd=this.getResources().getDrawable(R.drawable.help).mutate();
		helpAd.setColorFilter(this.verdone,  PorterDuff.Mode.SRC_IN);
		btnhelp.setIcon(helpAd);
		// The help button appears only when mostraHelp is set and the app-wide HAHELP flag is
		// true. It opens the help dialog for the "PROGRAMMA" section with the argument "1".
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			btnhelp.setVisible(true);
			btnhelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento,ProgrammaFragment.this.getActivity(),"PROGRAMMA", "1");
					return false;
				}
			});
		}else{
			btnhelp.setVisible(false);
		}

		// The menu is kept so onOptionsItemSelected can enable or hide the search item; a sort
		// choice can only arrive after this menu exists.
		menu_2=menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Switches the list mode from the sort submenu, first turning off index headers on the current
	 * adapter. Modes 0 and 1 show the tabs and enable search, and mode 0 also recreates the tabs
	 * from the stored days. Modes 2 and 3 disable search. Any other id only syncs search
	 * visibility and passes on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		WauXMLAdapter adp=getListAdapter() instanceof WauXMLAdapter ? (WauXMLAdapter)getListAdapter() : null;
		if(adp!=null)
			adp.setIndexingActive(false);
		switch (id) {
		case 0:
			ordineCorrente=id;
			menu_2.findItem(R.id.action_search).setEnabled(true);
			createTabs(giorniParser.getAllValueInTag("_D_GIORNO").toArray(new String[0]),this.verdone,this.verdino);
			this.setTabVisible(true);
			((ContainerActivity)getActivity()).collassaMenu();
			String[] sort = new String[] { "_ORA_INIZIO", "_V_NOME_SALA" };
			map.remove(R.id.info_sessione);
			map.put(R.id.info_sessione, "_V_NOME_SALA");
			onOptionItems12Selected(sort);
			break;
		case 1:
			ordineCorrente=id;
			menu_2.findItem(R.id.action_search).setEnabled(true);
			this.setTabVisible(true);
			((ContainerActivity)getActivity()).collassaMenu();

			String[] sort2 = new String[] { "_V_NOME_SALA", "_ORA_INIZIO" };
			map.remove(R.id.info_sessione);
			map.put(R.id.info_sessione, "_ORA_INIZIO");
			onOptionItems12Selected(sort2);
			break;
		case 2:
			ordineCorrente=id;
			menu_2.findItem(R.id.action_search).setEnabled(false);
			riempiRelatori();
			break;
		case 3:
			ordineCorrente=id;
			menu_2.findItem(R.id.action_search).setEnabled(false);
			riempiPreferiti();

			break;
		default:
			break;
		}
		// The search item is visible exactly when it is enabled, so it disappears from the bar in
		// speaker and favourite modes.
		menu_2.findItem(R.id.action_search).setVisible(menu_2.findItem(R.id.action_search).isEnabled());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Favourites list: all talks under Relazioni are wrapped in a parser, filtered on
	 * _ID_RELAZIONE to the ids kept by gestoreRelazioniPreferite, and shown with title, speaker
	 * name and photo URL. Tabs are hidden because the talks are not filtered by day. The local map
	 * shadows the session row map field.
	 */
	private void riempiPreferiti() {
		setTabVisible(false);
		((ContainerActivity)getActivity()).collassaMenu();
		NodeList nodes = domParser.getTagWithName("Relazioni").getChildNodes();
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_relazione, "_TITOLO");
		map.put(R.id.cognome_relatore, "_V_COGNOME");
		map.put(R.id.nome_relatore, "_V_NOME");
		HashMap<Integer, String> mapInfoImg = new HashMap<Integer, String>();
		mapInfoImg.put(R.id.img_relatore, "URL");
		try {
			WauXMLDomParser parser = new WauXMLDomParser(nodes, null, null,
					(String)null);
			parser.setFilter("_ID_RELAZIONE", this.gestoreRelazioniPreferite.getListaIdRelazioniPreferite());
			parser.filter();
			RelazioniPreferiteAdapter adapt = new RelazioniPreferiteAdapter(
					getActivity(), R.layout.relazione_list_item, map, mapInfoImg,
					idEvento, parser);
			setListAdapter(adapt);
			try{
				((MyListView)getListView()).invalidateSectionIndexer();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			ContainerActivity.handleException(e);
		} catch (SAXException e) {
			ContainerActivity.handleException(e);
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		}

	}

	/**
	 * Speakers list from the Relatori element, sorted by Description with initial-letter section
	 * headers. Each row shows the speaker's talk count and image. Parse errors are only printed.
	 */
	private void riempiRelatori() {
		NodeList nodes = domParser.getTagWithName("Relatori").getChildNodes();
		try {
			setTabVisible(false);
			HashMap<Integer,String> map = new HashMap<Integer,String>();
			map.put(R.id.info2_list_item_title, "Description");
			map.put(R.id.info_list_item_subtitle, "_V_N_RELAZIONI");
			HashMap<Integer,String> mapImg = new HashMap<Integer,String>();
			mapImg.put(R.id.info2_list_item_img, "URL");
			final WauXMLDomParser relatoriParser=new WauXMLDomParser(nodes, null, null, (String)null);
			String[] sortElements = new String[] { "Description" };
			WauXMLAdapter adap=new WauXMLAdapter(getActivity(), R.layout.relatore_list_item,
					map, mapImg,idEvento, relatoriParser){
				@Override
				public View getView(int i, View view, ViewGroup viewGroup) {
					View rowview = super.getView(i, view, viewGroup);
					Node nodoE = relatoriParser.getChildWithName((Node) getItem(i),
							"_V_F_ATTOONLINE");
					if(nodoE!=null){
					String ispresente = nodoE
							.getTextContent();
					if ("1".equals(ispresente)) {
						rowview.findViewById(R.id.icona_attionline).setVisibility(View.VISIBLE);
					}else{
						rowview.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
					}
					}
					Node nodoA=domParser.getChildWithName((Node) getItem(i),
							"V_F_ABSTRACT");
					if(nodoA!=null){
						String ispresente = nodoA
								.getTextContent();
						if ("1".equals(ispresente)) {
							rowview.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
						}else{
							rowview.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
						}
					}
					return rowview;
				}
			};
			adap.setIndexingActive(true);
			adap.setSorting(sortElements);
			adap.setHeaderId(R.id.informazioni_header);
			adap.setHeaderVisibility(true);
			adap.setIniziale(true);
			setListAdapter(adap);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}



	/**
	 * Opens the detail for the clicked row, choosing the fragment and arguments by ordineCorrente.
	 * Sessions (modes 0 and 1) and speakers (mode 2) open ProgrammaRelazioneContainerFragment, and
	 * favourites (mode 3) open RelazioneSpecificaFragment. Lists that are not WauXMLAdapter are
	 * ignored. Each path adds serialNumber from this fragment's arguments before handing the
	 * fragment to mCallback.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!(getListAdapter() instanceof WauXMLAdapter))
			return;
		WauXMLAdapter adp = (WauXMLAdapter) getListAdapter();
		WauXMLDomParser parserListView=adp.getParser();

		Bundle arguments=new Bundle();
		Fragment fragment = null;

		// Index of the row's item inside the parser, found through the item's id rather than the
		// list position. It is sent as item_position for speakers.
		int intNoHeader=parserListView.getItemIndexById(parserListView.getItemId((Node)adp.getItem(position)));
		this.sezioneSelezionata=position;

		String data=adp.getItemAttributeValue(position,"_V_D_GIORNO");


		switch (ordineCorrente) {
		case 0://caso orario
		case 1:
			fragment = new ProgrammaRelazioneContainerFragment();
			((ProgrammaRelazioneContainerFragment) fragment).setMostraHelp(this.mostraHelp);
			
			String idSessione=parserListView.getChildWithName((Node)adp.getItem(position), "_ID_SESSIONE").getTextContent();
			arguments.putString("idSessione",idSessione);
			arguments.putString("titolo", adp.getItemAttributeValue(position,"Description"));
			arguments.putString("data", data);
			arguments.putString("inizio", adp.getItemAttributeValue(position,"_ORA_INIZIO"));
			arguments.putString("fine", adp.getItemAttributeValue(position,"_ORA_FINE"));
			arguments.putString("sala", adp.getItemAttributeValue(position,"_V_NOME_SALA"));
			arguments.putString("moderatori", adp.getItemAttributeValue(position,"_MODERATORI"));
			arguments.putString("haDomande", adp.getItemAttributeValue(position,"_F_DISCUSSIONE"));
			arguments.putString("oraFine", adp.getItemAttributeValue(position,"_ORA_FINE"));				
			arguments.putString("oraInizio", adp.getItemAttributeValue(position,"_ORA_INIZIO"));	
			arguments.putInt("verdone", this.verdone);
			String idEspositore = adp.getItemAttributeValue(position,"_V_ID_ESPOSITORE");
			// When the session has an exhibitor id, floor-plan and exhibitor details are added to
			// arguments and the exhibitor's Schede nodes go to the container. A parse error is
			// printed, and the detail opens without them.
			try {
				if(!"".equals(idEspositore)){
					((ProgrammaRelazioneContainerFragment) fragment)
					.setSchedeList(aggiungiExtraPlanimetria(arguments,
							idEspositore));
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			fragment= new ProgrammaRelazioneContainerFragment();
			((ProgrammaRelazioneContainerFragment) fragment).setMostraHelp(this.mostraHelp);
			// A missing name or surname tag gives an empty string in the arguments.
			Node nodoNome=parserListView.getChildWithName((Node)adp.getItem(position), "_NOME");
			String nome = nodoNome!=null? nodoNome.getTextContent():"";

			Node nodoCognome=parserListView.getChildWithName((Node)adp.getItem(position), "_COGNOME");
			String cognome = nodoCognome!=null? nodoCognome.getTextContent():"";
			arguments.putString("idRelatore", parserListView.getChildWithName((Node)adp.getItem(position),"_ID_RELATORE").getTextContent());
			arguments.putString("nomeRelatore", nome);
			arguments.putString("cognomeRelatore",cognome);
			arguments.putInt("item_position", intNoHeader);
			arguments.putString("nome", adp.getItemAttributeValue(position,"_COGNOME"));
			arguments.putString("data", data);
			arguments.putString("url", adp.getItemAttributeValue(position,"URL"));
			arguments.putInt("verdone", this.verdone);
			((ProgrammaRelazioneContainerFragment) fragment)
			.setlayout(R.layout.programma_relatore_layout);
			break;
		case 3:
			fragment= new RelazioneSpecificaFragment();
			((RelazioneSpecificaFragment) fragment).setMostraHelp(this.mostraHelp);
			adp.getItem(position);
			arguments.putString("relatore", adp.getItemAttributeValue(position,"_V_COGNOME")+" "+adp.getItemAttributeValue(position,"_V_NOME"));
			arguments.putString("data", data);
			arguments.putString("orario", adp.getItemAttributeValue(position,"_ORA_INIZIO"));
			arguments.putString("titolo", adp.getItemAttributeValue(position,"_TITOLO"));
			// Session data for a favourite talk come from a new parser over all sessions, looked
			// up by the talk's _ID_SESSIONE. Start and end are sent as the day and time joined by
			// a space: a day D with start 09:30 gives "D 09:30", and a missing time gives "D 0".
			idSessione = adp.getItemAttributeValue(position,"_ID_SESSIONE");
			NodeList nodes = domParser.getTagWithName("Sessioni").getChildNodes();
			try {
				WauXMLDomParser parserSessioni = new WauXMLDomParser(nodes, null, null, (String)null);
				String sala=parserSessioni.getChildWithName(parserSessioni.getItem(idSessione),"_V_NOME_SALA").getTextContent();
				arguments.putString("sala", sala);
				Node discussSession=parserSessioni.getChildWithName(parserSessioni.getItem(idSessione), "_F_DISCUSSIONE");
				String haDomande= discussSession!=null? discussSession.getTextContent():"0";
				arguments.putString("haDomande", haDomande);

				Node inizioCht = parserSessioni.getChildWithName(parserSessioni.getItem(idSessione), "_ORA_INIZIO");
				String oraInizic = inizioCht!=null? inizioCht.getTextContent():"0";
				arguments.putString("oraInizio", data+" "+oraInizic);

				Node orafineCht = parserSessioni.getChildWithName(parserSessioni.getItem(idSessione), "_ORA_FINE");
				String oraFinec = orafineCht!=null?  orafineCht.getTextContent():"0";
				arguments.putString("oraFine", data+" "+oraFinec);

				Node idEspositoreNode = parserSessioni.getChildWithName(parserSessioni.getItem(idSessione), "_V_ID_ESPOSITORE");
				if(idEspositoreNode!=null){
					idEspositore=idEspositoreNode.getTextContent();
					if(!"".equals(idEspositore)){
						((RelazioneSpecificaFragment) fragment)
						.setSchedeList(aggiungiExtraPlanimetria(arguments,
								idEspositore));
					}
				}
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			arguments.putString("id_relazione",adp.getItemAttributeValue(position,"_ID_RELAZIONE"));
			// The talk counts as having an online paper only when _F_ATTOONLINE equals "30". In
			// that case the old talk id and the serial number are passed as well.
			boolean haAtto="30".equals(adp.getItemAttributeValue(position,"_F_ATTOONLINE"));
			arguments.putBoolean("haAtto", haAtto);

			if(haAtto){
				arguments.putString("idRelazioneOld",adp.getItemAttributeValue(position,"_ID_RELAZIONE_OLD"));
				arguments.putString("serialNumber", getArguments().getString("serialNumber"));
			}
			arguments.putString("abstractPath", adp.getItemAttributeValue(position,"_ABSTRACT_PATH"));
			// A row tag, when set, is a String array holding the image path at index 0 and the URL
			// at index 1. Otherwise the URL attribute is used, together with a path of the form
			// img_ plus name plus surname in the event folder under the app's files directory.
			String url= (String)(v.getTag()!=null?( (String[])v.getTag())[1]
					:adp.getItemAttributeValue(position,"URL"));
			String path= (String)(v.getTag()!=null? ((String[])v.getTag())[0]
					:(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"img_"+adp.getItemAttributeValue(position,"_NOME")+adp.getItemAttributeValue(position,"_COGNOME")));
			arguments.putString("url", url);
			arguments.putString("path",path);
			break;
		default:
			return;
		}
		arguments.putString("serialNumber", getArguments().getString("serialNumber"));
		fragment.setArguments(arguments);
		// Only the exact container class receives the shared parsed document; the favourite detail
		// fragment gets none.
		if(fragment.getClass().equals(ProgrammaRelazioneContainerFragment.class))
			((ProgrammaRelazioneContainerFragment) fragment).setDomParser(this.domParser);
		mCallback.onFragmentItemSelected(fragment, getId(), null);
	}

	/**
	 * Finds the exhibitor node by id in the cached Sale parser. It puts the floor-plan id, centre
	 * coordinates, image URL, title and a list of label and value contact fields into args, then
	 * returns the exhibitor's Schede children for the detail's card list.
	 */
	private NodeList aggiungiExtraPlanimetria(Bundle args, String idEspositore)
			throws ParserConfigurationException, SAXException, IOException {
		WauXMLDomParser parser = getSaleParser();
		Node nodoSala=parser.getItem(idEspositore);
		NodeList schedeNodes=parser.getChildWithName(nodoSala, "Schede").getChildNodes();
		Node nodoPlan= parser.getChildWithName(nodoSala, "Planimetria");
		if(nodoPlan!=null){
			Node idNode=parser.getChildWithName(nodoPlan,"_ID_PLANIMETRIA");
			if(idNode!=null){
				String idPlanimetria= idNode.getTextContent();
				args.putString("planimetria", idPlanimetria);
			}
		}

		String planX = parser.getChildWithName(nodoSala, "_COORDINATAX").getTextContent();
		String planY = parser.getChildWithName(nodoSala, "_COORDINATAY").getTextContent();

		// With at most one card, that card's description and external-link flag are copied as
		// plan_descrizione and plan_fLinkEsterni.
		if(schedeNodes.getLength()<=1){//se size==1 dovrei avere solo la PLANIMETRIA

			Node a=parser.getChildWithName(schedeNodes.item(0), "_DESCRIZIONE");
			if(a!=null){
				String _descrizione = a.getTextContent();
				args.putString("plan_descrizione", _descrizione);
			}
			a = parser.getChildWithName(schedeNodes.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
			if(a!=null){
				String linkValue = a.getTextContent();
				args.putString("plan_fLinkEsterni", linkValue);
			}
		}

		Node planimetriaNode = parser.getChildWithName(nodoSala,"Planimetria");
		String url="";
		if (planimetriaNode != null) {
			NodeList listaURL=planimetriaNode.getChildNodes();
			try {
				// The Planimetria children are wrapped in their own parser so the direct URL child
				// can be read. If this fails, the error is reported and plan_URL is left unset.
				WauXMLDomParser planimetriaParser = new WauXMLDomParser(listaURL,null,null, (String)null);
				url=planimetriaParser.getDirectChild("URL").getTextContent();
				args.putString("plan_URL",url);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		args.putString("plan_centerX", planX);
		args.putString("plan_centerY", planY);
		args.putString("plan_titolo", parser.getChildWithName(nodoSala, "_TITOLO").getTextContent());

		// Label and value pairs in a fixed order: Titolo, Descrizione, Stand, Web, Email,
		// Telefono, Fax, Contatto. A missing tag gives an empty value, so all eight entries are
		// always added.
		ArrayList<String[]> campi = new ArrayList<String[]>();
		campi.add(new String[]{"Titolo", parser.getChildWithName(nodoSala, "_TITOLO")==null?""
				:parser.getChildWithName(nodoSala, "_TITOLO").getTextContent()});
		campi.add(new String[]{"Descrizione", parser.getChildWithName(nodoSala, "_V_DESCRIZIONE")==null?""
				:parser.getChildWithName(nodoSala, "_V_DESCRIZIONE").getTextContent()});
		campi.add(new String[]{"Stand", parser.getChildWithName(nodoSala, "_PADIGLIONE")==null?""
				:parser.getChildWithName(nodoSala, "_PADIGLIONE").getTextContent()});
		campi.add(new String[]{"Web", parser.getChildWithName(nodoSala, "_WEB")==null?""
				:parser.getChildWithName(nodoSala, "_WEB").getTextContent()});
		campi.add(new String[]{"Email", parser.getChildWithName(nodoSala, "_EMAIL")==null?""
				:parser.getChildWithName(nodoSala, "_EMAIL").getTextContent()});
		campi.add(new String[]{"Telefono", parser.getChildWithName(nodoSala, "_TELEFONO")==null?""
				:parser.getChildWithName(nodoSala, "_TELEFONO").getTextContent()});
		campi.add(new String[]{"Fax", parser.getChildWithName(nodoSala, "_FAX")==null?""
				:parser.getChildWithName(nodoSala, "_FAX").getTextContent()});
		campi.add(new String[]{"Contatto", parser.getChildWithName(nodoSala, "_CONTATTO")!=null?
				parser.getChildWithName(nodoSala, "_CONTATTO").getTextContent()
				:""});
		args.putSerializable("plan_campi", campi);
		args.putString("idEspositore", idEspositore);
		
		
		return schedeNodes;

	}

/**
 * Rebuilds the session list for the selected day. createSessioniParser applies any pending search
 * text, and the adapter sorts by the given keys, primary first, under programma_header headers and
 * binds through map. The progress dialog is closed whether this succeeds or fails.
 */
private void onOptionItems12Selected(String[] sort) {
	try {
		Log.i("PROGRAMMA","parser sessioni");
		WauXMLDomParser parser = createSessioniParser(testoRicerca.toUpperCase());
		Log.i("PROGRAMMA", "parsate le sessioni n=" + parser.getItemsLength());
		WauXMLAdapter adapt=new WauXMLAdapter(getActivity(),
				R.layout.programma_list_item, map, parser, sort, R.id.programma_header, true,null,null){
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				View rowview = super.getView(i, view, viewGroup);
				// The icons follow the _V_F_ATTOONLINE and _V_F_ABSTRACT flags read from the
				// session node: "1" shows the icon and anything else hides it. Both icons are set
				// on every row because rows are recycled.
				if("1".equals(domParser.getChildWithName((Node)getItem(i),"_V_F_ATTOONLINE").getTextContent())){
					View iconaRel = rowview.findViewById(R.id.icona_attionline);
					iconaRel.setVisibility(View.VISIBLE);
				}else{
					rowview.findViewById(R.id.icona_attionline).setVisibility(View.GONE);
				}
				if("1".equals(domParser.getChildWithName((Node)getItem(i),"_V_F_ABSTRACT").getTextContent())){
					View iconaAbs = rowview.findViewById(R.id.icona_abstract);
					iconaAbs.setVisibility(View.VISIBLE);
				}else{
					rowview.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
				}

				return rowview;
			}

			@Override
			public Object getItem(int arg0) {
				return super.getItem(arg0);
			}

		};
		// setListAdapter also clears testoRicerca and, on non-phone devices, may click a row
		// automatically.
		setListAdapter(adapt);
		((WauXMLAdapter)getListAdapter()).notifyDataSetChanged();
		Log.i("PROGRAMMA", "NOTIFICATO CAMBIAMENTO");
		Log.i("PROGRAMMA", "settato adapter");
		try{
			((MyListView)getListView()).invalidateSectionIndexer();
			Log.i("PROGRAMMA", "invalidateSectionIndexer");
		}catch(IllegalStateException e){
			// list view not available yet
		}
		Log.i("PROGRAMMA", "dismissing dialog :" + dialog);
		if(dialog!=null)
			dialog.dismiss();
	} catch (Exception e) {
		ContainerActivity.handleException(e);
		if(dialog!=null)
			dialog.dismiss();
	}
}

	protected ArrayList<String[]> preparaArraySessioni()
	{
		return null;
	}

	/**
	 * Runs when the notification centre reports a changed section. For the programme, it returns
	 * to time order and reloads through getFile, which shows the progress dialog again.
	 */
	@Override
	public void onSezioneCambiata(
			Sezione.TipoSezione sezione) {
		if(sezione == Sezione.TipoSezione.PROGRAMMA){
			ordineCorrente=0;
			getFile();
		}

	}

	/**
	 * Every adapter change passes through here. After refreshing the indexer, on a non-phone
	 * device with a concrete event, the saved row is clicked once, unless fragment_container2
	 * already holds a fragment; clickPerformed is set either way. The search text is cleared after
	 * each change.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		try{
			((MyListView)getListView()).invalidateSectionIndexer();
		}catch(IllegalStateException e){
			// list view not available yet
		}
		if(!clickPerformed && !getResources().getString(R.string.deviceName).equals("PHONE")
				&& !idEvento.equals("")
				&& !idEvento.equals("appMULTI")
				&& !idEvento.equals("0")){

			ListView programma = this.getListView();
			if(getFragmentManager().findFragmentById(R.id.fragment_container2)==null)
				programma.performItemClick(programma, this.sezioneSelezionataPause, programma.getItemIdAtPosition(this.sezioneSelezionataPause));
			clickPerformed=true;
		}
		testoRicerca="";
	}

	/**
	 * Returns the parser of sessions for the day at tab_selected, narrowed by testoCercato. It
	 * needs giorniTab from fillTabs and the parsed domParser. If the search branch throws, a new
	 * uncached parser filtered by date only is returned. If the empty-text branch throws, the
	 * result is null.
	 */
	public WauXMLDomParser createSessioniParser(String testoCercato){
		Node nodeSessioni = domParser.getTagWithName("Sessioni");
		ArrayList<String> filteredItems = new ArrayList<String>();
		NodeList nodeList = nodeSessioni.getChildNodes();
		testoCercato = testoCercato.toUpperCase();
		Log.w("RICERCA","TestoCercato: "+testoCercato);
		// With empty text, the day's parser is reused or built and its date filter is restored,
		// because a previous search may have replaced the filtered list of this shared instance.
		if("".equals(testoCercato)) {
			try {
				WauXMLDomParser parser = null;
				ArrayList<String> filtered = null;
				if(sessioniParser!=null) {
					parser = sessioniParser.get(giorniTab.get(tab_selected));
					filtered = sessioniFiltri.get(giorniTab.get(tab_selected));
				}
				if(parser==null) {
					parser = new WauXMLDomParser(nodeList, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
					filtered = parser.getFilteredItems();
					sessioniParser.put(giorniTab.get(tab_selected), parser);
					sessioniFiltri.put(giorniTab.get(tab_selected),filtered);
				}
				parser.setFilteredItems(filtered);
				return parser;
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				return null;
			}
		}else {
			try {
				WauXMLDomParser parser = sessioniParser.get(giorniTab.get(tab_selected));
				if(parser==null) {
					parser = new WauXMLDomParser(nodeList, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
					sessioniParser.put(giorniTab.get(tab_selected), parser);
				}
				ArrayList<String> fil = sessioniFiltri.get(giorniTab.get(tab_selected));
				parser.setFilteredItems(fil);
				// Each session still in the day's list matches when its Description contains the
				// text. Otherwise its talks are scanned, and the first matching talk adds the
				// session id once and stops the scan.
				for (int i = 0; i < parser.getItemsLength(); i++) {
					String idSessione = parser.getItemIdByFilteredIndex(i);
					Node nodeSessione = parser.getItem(idSessione);
					String descrizioneSessione = parser.getChildWithName(nodeSessione, "Description").getTextContent().toUpperCase();
					Log.w("RICERCA","Descrizione SESSIONE: " + descrizioneSessione);
					// Controllo il titolo della sessione
					if (descrizioneSessione.contains(testoCercato)) {
						Log.w("RICERCA", "La sessione contiene il testo");
						filteredItems.add(parser.getChildWithName(nodeSessione, "_ID_SESSIONE").getTextContent());
					}
					else {
						Log.w("RICERCA", "La sessione NON contiene il testo");
						// Controllo i dati delle relazioni
						String idSessioneStr = parser.getChildWithName(nodeSessione, "_ID_SESSIONE").getTextContent();
						WauXMLDomParser relazioniParser = this.relazioniParser.get(idSessioneStr);
						if(relazioniParser==null) {
							NodeList nodeListRelazioni = domParser.getTagWithName("Relazioni").getChildNodes();
							relazioniParser = new WauXMLDomParser(nodeListRelazioni, null, "_ID_SESSIONE", idSessioneStr);
							this.relazioniParser.put(idSessioneStr,relazioniParser);
						}
						for (int j = 0; j < relazioniParser.getItemsLength(); j++) {
							String idRelazione = relazioniParser.getItemIdByFilteredIndex(j);
							Node nodeRelazione = relazioniParser.getItem(idRelazione);
							String descrizioneRelazione = "";
							String nomeRelatore = "";
							String cognomeRelatore = "";
							try {
								descrizioneRelazione = relazioniParser.getChildWithName(nodeRelazione, "Description").getTextContent().toUpperCase();
							} catch (Exception exc) {}
							try {
								nomeRelatore = relazioniParser.getChildWithName(nodeRelazione, "_V_NOME").getTextContent().toUpperCase();
							} catch (Exception exc) {}
							try {
								cognomeRelatore = relazioniParser.getChildWithName(nodeRelazione, "_V_COGNOME").getTextContent().toUpperCase();
							} catch (Exception exc) {}
							Log.w("RICERCA","RELAZIONE: "+descrizioneRelazione+" NOME: "+nomeRelatore+" COGNOME: "+cognomeRelatore);
							// A talk matches on its description, on the first name directly
							// followed by the surname, or on the surname alone. Example: name "AB"
							// and surname "CD" give "ABCD", so "BC" matches while "AB CD" with a
							// space does not. A missing tag leaves an empty string.
							if (descrizioneRelazione.contains(testoCercato) ||
									((nomeRelatore + cognomeRelatore).contains(testoCercato)) ||
									cognomeRelatore.contains(testoCercato)) {
								Log.w("RICERCA","La RELAZIONE contiene il testo");
								filteredItems.add(idSessioneStr);
								break;
							}
						}
					}
				}
				// The parser's filtered list now holds only the matching ids; the day's full list
				// stays in sessioniFiltri for the next empty search.
				parser.setFilteredItems(filteredItems);
				return parser;
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}

		WauXMLDomParser parser = null;

		try {
			parser = new WauXMLDomParser(nodeList, null, "_V_D_GIORNO", giorniTab.get(tab_selected));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

		return parser;
	}

	/**
	 * Parser over the Sale element, built on first use and then cached for later floor-plan
	 * lookups.
	 */
	private WauXMLDomParser getSaleParser()
			throws ParserConfigurationException, SAXException, IOException {
		NodeList nodes=domParser.getTagWithName("Sale").getChildNodes();
        if(this.saleParser ==null){
			this.saleParser=new WauXMLDomParser(nodes, null, null, (String)null);
        }
        return this.saleParser;
	}

	public void filter(String testoCercato){
		if(testoCercato!=null && !"".equals(testoCercato)){
			WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
			int numero = getListAdapter().getCount();
			for(int i=0;i<numero;i++){
				adapter.getItemAttributeValue(i, "Description");
			}
		}
	}
	
	/**
	 * Collects all descendants of viewGroup whose class is clazz or a subclass of it, depth first,
	 * with a parent listed before its own children. viewGroup itself is not tested.
	 */
	public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
	    return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());
	}

	private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

	    for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        final View child = viewGroup.getChildAt(i);
	        if (clazz.isAssignableFrom(child.getClass())) {
	            // The unchecked cast matches the isAssignableFrom test just above.
	            childrenFound.add((V)child);
	        }
	        if (child instanceof ViewGroup) {
	            gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
	        }
	    }

	    return childrenFound;
	}


	public Boolean getMostraHelp() {
		return this.mostraHelp;
	}


	/**
	 * Set by whoever opens this fragment. It is read when the menu is built and forwarded to the
	 * detail and synoptic fragments.
	 */
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

}
