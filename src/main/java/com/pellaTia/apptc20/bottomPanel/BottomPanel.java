/*
 * Base fragment for a bottom sliding-panel menu that loads its items from an XML file and builds
 * them into a ScrollView. onCreate reads the colours and a tablet flag from shared preferences and
 * registers for section-change notices. onViewCreated starts an asynchronous load, and the
 * callback parses the file, asks the subclass for a view creator and a click listener, and puts
 * the built layout into the ScrollView. The same load runs again when a MENU_EVENTO or MENU_APP
 * section change arrives. openBottomPanel and closeBottomPanel drive the SlidingUpPanel that the
 * hosting activity holds.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

/**
 * Classe per la visualizzazione del pannello di supporto sia del menu dell'evento (programma) che del
 * menu dell'app.
 *
 */
public abstract class BottomPanel extends BasicFragment implements SezioneCambiataListener {

	/**
	 * Null until onViewCreated; ricaricaVista and svuotaVista check for that before touching it.
	 */
	protected ScrollView s = null; // layout che conterrà il layout del menu
									// vero e proprio
	protected SharedPreferences prefs;
	/**
	 * Looked up per event id, falling back to the appMULTI keys and then to the system
	 * background_light colour.
	 */
	protected int coloreP, coloreS; // colori di sfondo e di principale
	/**
	 * Preference value with default "I", handed to the view creators by the subclasses.
	 */
	protected String fMenuMetaTablet;
	/**
	 * Replaced on each completed load, before getListener is called, so a listener built in that
	 * load sees the freshly parsed items.
	 */
	protected WauXMLDomParser itemParser;
	/**
	 * Stays null until the first load completes.
	 */
	private BottomPanelClickListener listener;
	private boolean oldHasOptionMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");

		// Example: with ID_EVENTO "42", the sfondo key is "com.pellaTia.apptc20.SFONDO42". If that
		// key is absent, SFONDOappMULTI is used, then background_light. A missing ID_EVENTO
		// concatenates as the suffix "null".
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// prelevo i colori dalle preferenze
		String x = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// The multi-app id is read under suffix 0, so the appMULTI-suffixed keys only serve as
		// fallbacks.
		if ("appMULTI".equals(x)) {
			x = "0";
		}
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + x,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + x,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		fMenuMetaTablet = prefs.getString("com.pellaTia.apptc20.F_META_TABLET" + x, prefs.getString("com.pellaTia.apptc20.F_META_TABLETappMULTI", "I"));

		// Paired with the removal in onDestroyView; while registered, onSezioneCambiata can
		// trigger reloads.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so the container passed in is not used to build layout params.
		View view = inflater.inflate(R.layout.bottom_panel_layout, null); // inflates
																			// the
																			// view
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// button_container must be a ScrollView in bottom_panel_layout, or the cast throws.
		s = (ScrollView) view.findViewById(R.id.button_container); // prendo il layout
																	// relativo al menu vero e proprio

		// carico l'xml dei dati
		caricaDatiDalServer(s);

	}

	// metodo che resetta la vista da zero e la rigenera
	public void ricaricaVista() {
		// Clears the old menu first so that it is not shown while the new file loads.
		if (s != null && s.getChildCount() > 0) {
			s.removeAllViews();
		}
		// Records that the action bar was in tab navigation mode when the reload started; the load
		// callback clears the flag again.
		if(getActivity()!=null && getActivity().getActionBar().getNavigationMode()== ActionBar.NAVIGATION_MODE_TABS){
			rimettiTab=true;
		}
		caricaDatiDalServer(s);
	}

	public void svuotaVista() {
		if (s != null) {
			s.removeAllViews();
		}
	}

	/**
	 * Does nothing when the fragment is detached. Otherwise it shows a blocking progress dialog
	 * and hands the file lookup to TaskRunner, with afd as the callback that receives the file.
	 */
	private void caricaDatiDalServer(final ScrollView s) {
		final Activity ac = getActivity();
		if (ac != null) {
			final ProgressDialog progress = new ProgressDialog(ac);
			progress.setMessage("Wait while loading...");
			progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			// The owner is stored so the callback can later check that the activity is still alive
			// before dismissing.
			progress.setOwnerActivity(getActivity());
			progress.show();

			AbstractOnDataFetched<File> afd = new AbstractOnDataFetched<File>() {

				@SuppressWarnings("resource")
				@Override
				public void setDataInPageWithResult(File itemsXml) {
					// Any failure while parsing or building goes to
					// ContainerActivity.handleException, and execution still reaches the dismissal
					// below.
					try {
						itemParser = new WauXMLDomParser(new FileInputStream(itemsXml), "item");
						NodeList itemsDaCaricare = itemParser.getItems(); // prendo tutti
																// gli item
																// da caricare
						listener = getListener();
						// creo il layout
						LinearLayout layoutCompleto = getMenuProgrammaOMenuEventoViewCreator(ac, s).creaLayout(itemsDaCaricare, listener);
						if(rimettiTab){
							rimettiTab=false;
						}
						// A ScrollView accepts a single child, so the previous one must go before
						// addView, or addView throws.
						s.removeAllViews(); // cancello gli eventuali figli del
											// layout relativo al menu vero e
											// proprio
						s.addView(layoutCompleto); // sposto tutto il menu nel
													// layout relativo al menu
													// vero e proprio
						s.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent)); 
						// The panel is found in the activity and not in this fragment's view.
						final SlidingUpPanel slidingLaout = (SlidingUpPanel) ac.findViewById(R.id.sliding_layout);
						slidingLaout.setScrollableView(s); // imposto il
																// panel
																// scrollabile
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					// The dialog is dismissed only while its owner activity exists and is not
					// finishing.
					if (progress != null && progress.isShowing()) {
						Activity owner = progress.getOwnerActivity();
						if (owner != null && !owner.isFinishing()) {
							progress.dismiss();
						}
					}
				}
			};
			// The subclass placeholder selects which file is fetched. The isLangChanged preference
			// is passed as read, defaulting to false.
			new TaskRunner().executeAsync(new AsyncFileFinder(ac, getServerPlaceHolder(), null, prefs.getBoolean("isLangChanged", false), afd, true));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Only a RESULT_OK re-runs the pending click; it is skipped while listener is null
			// because no menu load has completed yet.
			if (listener != null) {
				listener.faiIlCLick();
			}
		}
	}


	

	/**
	 * Set in ricaricaVista and cleared by the load callback.
	 */
	boolean rimettiTab=false;

	@Override
	public void onSezioneCambiata(TipoSezione sezione) {
		// Other section types are ignored.
		if (TipoSezione.MENU_EVENTO.equals(sezione) || TipoSezione.MENU_APP.equals(sezione)) {
			ricaricaVista();
		}
	}

	/**
	 * Requires an attached activity. A panel caught mid-drag is first forced to HIDDEN internally
	 * and then asked to collapse.
	 */
	public void closeBottomPanel() {
		SlidingUpPanel slidingUpPanel = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if (slidingUpPanel != null) {
			slidingUpPanel.canChangePosition(true);
			if (slidingUpPanel.getPanelState() == PanelState.DRAGGING) {
				slidingUpPanel.setPanelStateInternal(PanelState.HIDDEN);
			}
			slidingUpPanel.setPanelState(PanelState.COLLAPSED);

			Log.i("CLOSE BOTTOM PANEL", "collapsed");
		}
	}

	/**
	 * Requires an attached activity. From DRAGGING or ANCHORED, the internal state is set to
	 * EXPANDED before the public request.
	 */
	public void openBottomPanel() {
		SlidingUpPanel slidingUpPanel = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if (slidingUpPanel != null) {
			slidingUpPanel.canChangePosition(true);
			if (slidingUpPanel.getPanelState() == PanelState.DRAGGING || slidingUpPanel.getPanelState() == PanelState.ANCHORED) {
				slidingUpPanel.setPanelStateInternal(PanelState.EXPANDED);
			}
			slidingUpPanel.setPanelState(PanelState.EXPANDED);
			Log.i("OPEN BOTTOM PANEL", "opened");
		}
	}

	/**
	 * Passed on to the view creator by the subclasses.
	 */
	protected abstract boolean isApp();

	/**
	 * Called once per completed load, after itemParser has been replaced.
	 */
	protected abstract BottomPanelClickListener getListener();

	/**
	 * Value handed to AsyncFileFinder to choose the file to load.
	 */
	protected abstract String getServerPlaceHolder();

	/**
	 * Builds the LinearLayout placed into s.
	 */
	protected abstract MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView s);


}
