/*
 * Runs the multi-app home screen. On creation it fetches the MULTIApp settings file and the
 * advertising list in the background, then applies colours, help and header, sponsor and
 * background images from the settings. When no advert is due, or the advert screen returns
 * RESULT_OK, riempiLista builds either a sliding bottom panel of buttons or a menu list fragment,
 * depending on a stored preference. Fragments picked from the menu or from push notifications go
 * into fragment_container0, fragment_container or fragment_container2. A broadcast receiver, a
 * data-change listener and a ten-second sponsor rotation timer are active only between onResume
 * and onPause.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.bottomPanel.BottomPanelApp;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelSlideListener;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves as the row-selection target for menu fragments, the banner host for fragments that hide
 * or show the sponsor strip, a listener for data-section changes and the handler for the home
 * fragment's data button.
 */
public class AppActivity extends TecnoConferenceActivity implements OnRowSelectedListener, BannerActivity, SezioneCambiataListener, HomeFragment.OnDatiPressedListener {

	/**
	 * Absolute paths of the downloaded header and poster images, under filesDir/appMULTI/. They
	 * are static, so the last value written by any instance is the one others read.
	 */
	public static String bannerLocation, locandinaLocation;
	private ImageView iconaSezione, banner, sponsor;
	/**
	 * The handler and runnable that rotate the sponsor image. onResume starts them and onPause
	 * removes the callback, so the loop never outlives the visible activity.
	 */
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	/**
	 * Built only by creaGestoreClick; activityResultDopoClick relies on it already existing.
	 */
	private GestoreClickListaMultiEvento gestore;
	/**
	 * Non-null only after creaPannelloDalBasso has run. onFragmentItemSelected and onBackPressed
	 * use its presence to tell bottom-panel mode from list-menu mode.
	 */
	private SlidingUpPanel mLayout;

	private BottomPanelApp bottomPanel;
	/**
	 * Read from the settings' Id node in applicaImpostazioni and passed to the data dialog in
	 * onDatiPressed, so it stays null until the settings have been applied.
	 */
	private String codApp;
    
    /**
     * Registered in onResume and unregistered in onPause. Each push it receives is shown here or
     * forwarded to PreLoginActivity.
     */
    final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {
    	@Override
    	public void lanciaFragment(Bundle result) {
            // Without an idEvento the notification belongs to this multi-app screen; with one it
            // is handed to the event flow through a new activity.
            if (result.getString("idEvento", null) == null) {
                // caso di notifiche primary
            	mostraNotificadaPrimary(result);
            } else {
                // caso di notifiche eventi
            	mandaNotificaAEvento(result);
            }
        }

		@Override
		public boolean controllaNonEssereInChat() {
			// Always answers true, so the receiver never treats this screen as one where the push
			// should be held back.
			return true;
		}
    };

	//impostazioni app
    private int coloreSfondo;
    /**
     * Parsed from ColorePrincipale and used to tint the toolbar text, the overflow icon and the
     * home icon. It stays 0 until the settings arrive.
     */
    private int coloreTesti;

    /**
     * Filled by the sponsor download callbacks in riempiImmagini. start is the index shown next
     * and always wraps modulo the list size.
     */
    private ArrayList<Bitmap> sponsorList = new ArrayList<>();
    private int start = 0;

    /**
     * Chosen once in onCreate from the fMenuAppBottoni preference. It selects the
     * bottom-navigation layout and decides whether a home background image is loaded.
     */
    boolean fMenuBottoni = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 

		// Screen size is converted from pixels to dp. Only a display that is exactly 1280 by 800
		// dp, in either orientation, is locked to landscape.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);      
		float logicalDensity = metrics.density;  
		float dpHeight = metrics.heightPixels/logicalDensity;
		float dpWidth = metrics.widthPixels/logicalDensity; 
		if((dpHeight == 1280 && dpWidth == 800) || (dpHeight == 800 && dpWidth == 1280))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        SharedPreferences temp = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
        fMenuBottoni = temp.getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
        // The layout must be set before any findViewById below. The two layouts differ in which
        // containers exist, and much later logic checks those ids for null.
        if (fMenuBottoni){
            setContentView(R.layout.activity_container_bottomnav);
        }else{
			setContentView(R.layout.app_activity);
		}
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setActionBar(toolbar);

		SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The stored login email, or the literal NO_LOGIN when none is saved, is handed to the
		// shared data-change hub before any data is loaded.
		CentraleNotificheDatiCambiati.getInstance(this).setEmail(sp.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));

		// Both calls only start background work. The settings and the menu therefore arrive later
		// through callbacks, and the content list is built only from the advert path.
		scaricaImpostazioni();
		downloadAds();

		timerSponsorHandler = new Handler(Looper.getMainLooper());
		// Shows sponsorList[start], matches the sponsor's height to the banner's, and then
		// advances start. With 3 bitmaps start goes 0, 1, 2, 0. It reposts itself every 10000 ms
		// even while the list is empty, so sponsors that arrive later start rotating.
		timerSponsorRunnable = new Runnable() {
			@Override
			public void run() {
				int numeroSponsor = sponsorList.size();
				if (numeroSponsor != 0) {
					sponsor.setImageBitmap(sponsorList.get(start));

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sponsor.getLayoutParams();
					params.height = banner.getHeight();
					sponsor.setLayoutParams(params);

    				start = (start+1)%numeroSponsor;
				}
				timerSponsorHandler.postDelayed(this, 10000);
			}
		};
		// Runs on every creation. The dialog inside appears only until the user asks not to see it
		// again or the target screen proves unavailable.
		ifHuaweiAlert();
	}

	/**
	 * Reads idNews from the launching intent; the overload below takes it directly, as
	 * onActivityResult does.
	 */
	public void mostraNotificaNews() {
		mostraNotificaNews(getIntent().getStringExtra("idNews"));
	}

	/**
	 * The idEvento extra is also copied from the activity intent. When deviceName does not contain
	 * PHONE the news goes into fragment_container0, otherwise into fragment_container. The
	 * transaction is always added to the back stack.
	 */
	private void mostraNotificaNews(String idNews) {
		NewsFragment nf = new NewsFragment();
		Bundle b = new Bundle();
		b.putString("idNews", idNews);
		b.putString("idEvento", getIntent().getStringExtra("idEvento"));
		nf.setArguments(b);
		FragmentTransaction transaction_fragment = getFragmentManager().beginTransaction();
		if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
			transaction_fragment.replace(R.id.fragment_container0, nf);
		} else {
			transaction_fragment.replace(R.id.fragment_container, nf);
		}
		transaction_fragment.addToBackStack(nf.getClass().getName()).commit();
	}

    /**
     * Opens an info detail built from the launching intent's extras. On non-phone devices an
     * InformazioniCategorieFragment fills fragment_container and the detail goes into
     * fragment_container2; on phones only the detail is shown.
     */
    public void mostraNotifica() {
		InformazioniDettaglioFragment idf = new InformazioniDettaglioFragment();
        Bundle b = new Bundle();
        b.putString("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
        b.putString("idInfo", getIntent().getStringExtra("idInfo"));
		b.putCharSequence("titolo_actionbar", getIntent().getStringExtra("titolo_actionbar"));
		b.putString("nomeFile", getIntent().getStringExtra("url"));
		idf.setArguments(b);
        InformazioniCategorieFragment icf = new InformazioniCategorieFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
			transaction.replace(R.id.fragment_container, icf);
			transaction.replace(R.id.fragment_container2, idf);
		} else {
			transaction.replace(R.id.fragment_container, idf);
		}
		transaction.addToBackStack(icf.getClass().getName()).commit();

		// The panel can only be collapsed once the detail fragment is resumed. The runnable first
		// runs immediately and then retries every 100 ms until isResumed is true. A panel caught
		// mid-drag is forced to HIDDEN first so that setPanelState is accepted.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (idf.isResumed()) {
					if (getSlidingUpPanel() != null) {
						final SlidingUpPanel panel = getSlidingUpPanel();
						panel.canChangePosition(true);
						if (panel.getPanelState() == PanelState.DRAGGING)
							panel.setPanelStateInternal(PanelState.HIDDEN);
						panel.setPanelState(PanelState.COLLAPSED);
						Log.i("PANEL", "collapsed");
					}
				} else {
					handler.postDelayed(this, 100);
				}
			}
		}, 0);
    }

    /**
     * Handles pushes that carry no event id, choosing the screen by key. idInfo wins over idNews,
     * and a bundle with neither leaves the screen unchanged.
     */
    private void mostraNotificadaPrimary(Bundle b) {
		Fragment frag = null;
    	if (b.containsKey("idInfo")) {
			frag = new InformazioniDettaglioFragment();
			frag.setArguments(b);
            InformazioniCategorieFragment icf = new InformazioniCategorieFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
                transaction.replace(R.id.fragment_container, icf);
                transaction.replace(R.id.fragment_container2, frag);
            } else {
                transaction.replace(R.id.fragment_container, frag);
            }
            // The detail goes on the back stack only when a fragment already occupies
            // fragment_container or fragment_container0. Otherwise back would return to an empty
            // screen.
            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
    			transaction.addToBackStack(frag.getClass().getName());
    		}
            transaction.commit();
        } else if (b.containsKey("idNews")){
			frag = new NewsFragment();
			frag.setArguments(b);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (!getResources().getString(R.string.deviceName).contains("PHONE")) {
				transaction.replace(R.id.fragment_container0, frag);
			} else {
				transaction.replace(R.id.fragment_container, frag);
			}
			transaction.addToBackStack(frag.getClass().getName()).commit();
		}

		// nessun frammento mostrato: non c'e' pannello da aggiornare
		if (frag == null)
			return;

    	// Same polling as in mostraNotifica: it retries every 100 ms until the new fragment is
    	// resumed, then collapses the sliding panel.
    	final Handler handler = new Handler(Looper.getMainLooper());
		final Fragment finalFrag = frag;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (finalFrag.isResumed()) {
					if (getSlidingUpPanel() != null) {
						final SlidingUpPanel panel = getSlidingUpPanel();
						panel.canChangePosition(true);
						if (panel.getPanelState() == PanelState.DRAGGING)
							panel.setPanelStateInternal(PanelState.HIDDEN);
						panel.setPanelState(PanelState.COLLAPSED);
						Log.i("PANEL", "collapsed");
					}
				} else {
					handler.postDelayed(this, 100);
				}
			}
		}, 0);
	}

	/**
	 * Launches PreLoginActivity with the event id plus whatever identifies the content: the info
	 * fields, the sender mail or the news id, checked in that order. Any other bundle opens the
	 * event with no extra target.
	 */
	private void mandaNotificaAEvento(Bundle b) {
    	Intent intent = new Intent(this, PreLoginActivity.class);
    	intent.putExtra("idEvento", b.getString("idEvento"));
    	if (b.containsKey("idInfo")) {
			String[] array = {"0", "0"};
			intent.putExtra("ids", b.getStringArray("ids"));
			intent.putExtra("titolo_actionbar", b.getString("titolo_actionbar"));
			intent.putExtra("_V_CORPO", b.getString("_V_CORPO"));
			intent.putExtra("idInfo", b.getString("idInfo"));
			intent.putExtra("imgUrl", b.getString("nomeFile"));
    	} else if (b.containsKey("mailMittente")) {
    		intent.putExtra("mailMittente", b.getString("mailMittente"));
    	} else if (b.containsKey("idNews")) {
    		intent.putExtra("idNews", b.getString("idNews"));
    		intent.putExtra("idEvento", b.getString("idEvento"));
    	}
        startActivity(intent);
    }

    @Override
	public void setDrawerVisibility(int visibility) {}

    @Override
	protected void onPause() {
		super.onPause();
		// This mirrors onResume step for step. Leaving out any one of these lines would keep the
		// receiver, the listener or the timer running while the activity is paused.
		unregisterReceiver(mBroadcastReceiver);
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
		timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The filter listens for the package-specific GOT_PUSH action. Priority 2 asks to receive
		// that ordered broadcast ahead of lower-priority receivers.
		IntentFilter filter = new IntentFilter(getApplication().getPackageName() + ".GOT_PUSH");
        filter.setPriority(2);
        registerReceiver(mBroadcastReceiver, filter);
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);

		SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		// Marks appMULTI as the current event id. commit writes synchronously, so anything reading
		// the preference afterwards sees it.
		edit.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		edit.commit();

		// Rotation restarts from the first sponsor each time the screen resumes. The first image
		// is shown at once and the next one after 10 s.
		start = 0;
		if(sponsorList.size()!=0)
			sponsor.setImageBitmap(sponsorList.get(start));
		timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);

		// In bottom-panel mode the home icon is re-tinted with coloreTesti. It stays at 0 until
		// the settings have been applied.
		if(fMenuBottoni){
			Drawable icon = getDrawable(com.pellaTia.apptc20.commons.R.drawable.home_vuota).getConstantState().newDrawable();
			icon.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
			if(iconaSezione != null)
				iconaSezione.setImageDrawable(icon);
		}
	}

	/**
	 * Loads the MULTIApp file through AsyncFileFinder. When a file arrives, applicaImpostazioni
	 * runs before riempiImmagini because the images use coloreSfondo. Any exception, including a
	 * bad colour string, goes to ContainerActivity.handleException and stops the rest of the
	 * settings from being applied. Also called again from onSezioneCambiata.
	 */
	private void scaricaImpostazioni() {
	    AbstractOnDataFetched<File> avoid = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                if(result != null) {
                    WauXMLDomParser parser = null;
                    try {
                        parser = new WauXMLDomParser(new FileInputStream(result));
                        Log.d("DEBUG", "APPLICA IMPOSTAZIONI");
                        applicaImpostazioni(parser);
                        riempiImmagini(parser);
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
            }
	    };		
		TaskRunner runner=new TaskRunner();
		AsyncFileFinder task = new AsyncFileFinder(this, "MULTIApp", null, avoid, true);
		runner.executeAsync(task);
	}
	
	
	private void applicaImpostazioni(WauXMLDomParser parser) {
		SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		// Help is shown at most once. If HAHELP is already stored, only VISTOHELPAPP decides.
		// Otherwise the Help node is read, its flag is stored, and the dialog opens when it is
		// true. Either way vistoApp becomes true whenever a dialog was shown.
		boolean vistoApp = sp.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false);
		if (sp.getBoolean("com.pellaTia.apptc20.HAHELP",false)) {
			if (!sp.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false)) {
				// TODO: recuperare il tipo dell'app
				vistoApp = mostraHelpApp("0");
			}
		} else {
			Node ha_help = parser.getDirectChild("Help");
			if (ha_help != null) {
				boolean fHa_help = StringUtils.string2logic(ha_help.getTextContent());
				edit.putBoolean("com.pellaTia.apptc20.HAHELP", fHa_help);
				if (fHa_help) {
					vistoApp = mostraHelpApp("0");
				}
			}
		}

		// An absent PosizioneMenuTablet node is stored as the empty string.
		String posizioneTablet = (parser.getDirectChild("PosizioneMenuTablet")==null?"":parser.getDirectChild("PosizioneMenuTablet").getTextContent());

		Node prin= parser.getDirectChild("ColorePrincipale");
		// Color.parseColor throws on a malformed value. A missing node leaves the previous colour
		// in place.
		if(prin!=null)
			coloreTesti = Color.parseColor(prin.getTextContent());
		Node sec= parser.getDirectChild("ColoreSecondario");
		if(sec!=null)
			coloreSfondo = Color.parseColor(sec.getTextContent());
		
		ImageView img=findViewById(R.id.icona_sezione);
		if(img!=null) {
			Drawable icon = ContextCompat.getDrawable(this, com.pellaTia.apptc20.commons.R.drawable.home_vuota).getConstantState().newDrawable();
			icon.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
			img.setImageDrawable(icon);
		}

		ImageView bar_iv=findViewById(R.id.bar_iv);
		if(bar_iv!=null)
			bar_iv.setBackgroundColor(coloreSfondo);

		ImageView semi_iv=findViewById(R.id.semicircle_iv);
		if(semi_iv!=null)
			semi_iv.getBackground().setColorFilter(coloreSfondo, PorterDuff.Mode.SRC_ATOP);

		// The Id node is read without a null check, so settings without it end in the caller's
		// catch before anything below is saved.
		codApp = parser.getDirectChild("Id").getTextContent();

		// The colours are saved under appMULTI-suffixed keys for use elsewhere. commit makes the
		// save synchronous.
		edit.putString("com.pellaTia.apptc20.F_META_TABLETappMULTI", posizioneTablet);
		edit.putString("com.pellaTia.apptc20.COD_APP", codApp);
		edit.putInt("com.pellaTia.apptc20.SFONDOappMULTI", coloreSfondo);
		edit.putInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", coloreTesti);
		edit.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", vistoApp);
		edit.commit();

		Toolbar t = findViewById(R.id.my_toolbar);
        String title = getResources().getString(R.string.app_name);

		t.setBackgroundColor(coloreSfondo);
		t.setTitleTextColor(coloreTesti);
		t.setTitle(title);

        if(t.getOverflowIcon() != null)
            t.getOverflowIcon().setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
	}

    /**
     * Opens the START_APP help dialog for the given id and always returns true, which the caller
     * records as help already seen.
     */
    private boolean mostraHelpApp(String id) {
        //TODO: cambiare 0 con il valore corretto
        GestoreHelp.creaDialogHelp(id, this, "START_APP", "1");
        return true;
    }

	
	/**
	 * Picks resource file names from the Resources nodes and starts one download per image: a
	 * poster when fragment_container2 exists, a header, a home background in bottom-panel mode,
	 * and every sponsor. Each callback sets its view when a file arrives.
	 */
	private void riempiImmagini(WauXMLDomParser parser) {
	    banner=findViewById(R.id.header);
        banner.setBackgroundColor(coloreSfondo);

		FrameLayout layout=findViewById(R.id.fragment_container2);

		NodeList risorse = parser.getAllDirectChildWithName("Resources");
		WauXMLDomParser parserRisorse = new WauXMLDomParser(risorse, null, null, (String) null);

		if(layout!= null) {
			String url_header = StringUtils.getFileUrlFromXml(parserRisorse, risorse, "locandina");
			// An empty result from getFileUrlFromXml means the resource is absent, so nothing is
			// downloaded.
			if (!"".equals(url_header)) {
				locandinaLocation = getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url_header;
                AbstractOnDataFetched<File> avoid = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File result) {
                        if(result != null) {
                            Bitmap bMap=BitmapFactory.decodeFile(result.getAbsolutePath());
                            ImageView image=findViewById(R.id.fragment_container2_img);
                            image.setImageBitmap(bMap);
                        }
                    }
                };
				TaskRunner runner=new TaskRunner();
				AsyncFileFinder task = new AsyncFileFinder(this, url_header, null, avoid, false);
				runner.executeAsync(task);
			}
		}

        String headerName = "headerSmartphone", homeName= "homeSmartphone", sponsorName = "sponsorSmartphone";
        String device = getResources().getString(R.string.deviceName);
        // The device name must equal PHONE exactly to use the Smartphone resource names. Any other
        // value, even one containing PHONE, uses the Tablet names.
        if(!device.equals("PHONE")){
            headerName = "headerTablet";
			homeName= "homeTablet";
			sponsorName = "sponsorTablet";
        }

        String url_header = StringUtils.getFileUrlFromXml(parserRisorse, risorse, headerName);
			if (!"".equals(url_header)) {
			bannerLocation = getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url_header;
                AbstractOnDataFetched<File> avoid = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File result) {
                        if(result != null) {
							Bitmap bMap=BitmapFactory.decodeFile(result.getAbsolutePath());
							banner.setImageBitmap(bMap);
                        }
                    }
                };
				TaskRunner runner=new TaskRunner();
				AsyncFileFinder task = new AsyncFileFinder(this, url_header, null, avoid, false);
				runner.executeAsync(task);
			}

		if(fMenuBottoni){
				String url_sfondo = StringUtils.getFileUrlFromXml(parserRisorse, risorse, homeName);
				Log.i("SFONDO", url_sfondo);
				if (!"".equals(url_sfondo)) {
					AbstractOnDataFetchedWithContext<File> manageBackground = new AbstractOnDataFetchedWithContext<File>(this) {
						@Override
						public void setDataInPageWithResult(File result) {
							if(result != null) {
								Log.i("SFONDO", "metto il bitmap");
								Bitmap bMap=BitmapFactory.decodeFile(result.getAbsolutePath());
								Log.i("SFONDO", "set background");
								ImageView img=((Activity)context).findViewById(R.id.bottomPanelBackgroundImage);
								// Keeps the image's aspect ratio at the view's current width. A
								// 1000×500 bitmap gives ratio 0.5, so an ImageView 1080 px wide
								// gets a height of 540 px.
								float ratio = bMap.getHeight()/(float)bMap.getWidth();
								float h = img.getWidth()*ratio;
								img.getLayoutParams().height = Math.round(h);
								img.setImageBitmap(bMap);
							}
						}
					};
					TaskRunner runner=new TaskRunner();
					AsyncFileFinder task = new AsyncFileFinder(this, url_sfondo, null, manageBackground, false);
					runner.executeAsync(task);
				}
			}

		// Every resource id that contains the sponsor name is downloaded, so sponsorSmartphone1
		// and sponsorSmartphone2 both match. Each decoded bitmap is appended as its callback
		// fires.
		for(int i=0; i<parserRisorse.getItemsLength(); i++) {
			String name = parserRisorse.getItemIdByIndex(i);
			if(name.contains(sponsorName)) {
				String urlDellaFoto = StringUtils.getFileUrlFromXml(parserRisorse, risorse, name);
				AbstractOnDataFetched<File> avoid = new AbstractOnDataFetched<File>() {
					@Override
					public void setDataInPageWithResult(File result) {
						if(result != null) {
							Bitmap bMap=BitmapFactory.decodeFile(result.getAbsolutePath());
							sponsorList.add(bMap);
						}
					}
				};
				TaskRunner runner = new TaskRunner();
				AsyncFileFinder task = new AsyncFileFinder(this, urlDellaFoto, null, avoid, false);
				runner.executeAsync(task);
			}
		}
		// sponsor is only assigned here, after the settings arrive. The timer and
		// setSponsorVisibility depend on this assignment.
		sponsor=findViewById(R.id.sponsor);

	}

	/**
	 * Reads the preference again instead of using the field. Either the bottom panel is created
	 * and the action bar hidden, or the MULTIMenu file is downloaded and turned into a list
	 * fragment.
	 */
	private void riempiLista() {
		Log.d("DEBUG", "INIZIO RIEMPI LISTA");
		SharedPreferences temp = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		boolean fMenuBottoni = temp.getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
		if(fMenuBottoni) {

			creaPannelloDalBasso();
			getActionBar().hide();
		}else {
			final ListFragment lista = new MenuListaFragment();
			AbstractOnDataFetched<File> finishX = new AbstractOnDataFetched<File>() {
				@Override
				public void setDataInPageWithResult(File result) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						// Maps the list row's title view to the Titolo field of each menu item.
						HashMap<Integer, String> map = new HashMap<>();
						map.put(R.id.menu_multi_list_item_title, "Titolo");
						MenuAdapter adapter = new MenuAdapter(AppActivity.this, R.layout.menu_multi_list_item, map, parser, false);
						lista.setListAdapter(adapter);
						// A null id sends the list straight into fragment_container without a
						// back-stack entry. The launch intent's notification extras are handled
						// only after this step, so they appear on top of the menu.
						onFragmentItemSelected(lista, null, null);
						if (getIntent().getStringArrayExtra("ids") != null)
							mostraNotifica();
						if (getIntent().getStringExtra("idNews") != null)
							mostraNotificaNews();
						Log.d("CORRETTO", "menu_app.xml caricato correttamente");
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					} finally {
						// The finally block hides the spinner whether parsing succeeded or failed.
						if (findViewById(R.id.progressbar_app_multi) != null)
							findViewById(R.id.progressbar_app_multi).setVisibility(View.GONE);
					}
				}
			};
			TaskRunner runner = new TaskRunner();
			AsyncFileFinder task = new AsyncFileFinder(this, "MULTIMenu", null, finishX, true);
			runner.executeAsync(task);

		}
	}


	/**
	 * Sets up bottom-panel mode. The panel starts locked with canChangePosition(false), a listener
	 * ties the bottom bar, action bar and fragment tabs to the panel's state, and then the button
	 * panel fragment is placed into container_frag.
	 */
	private void creaPannelloDalBasso() {

		bottomPanel = new BottomPanelApp();
		//qua rimuovere icona sfondo se si vuole cambiare posizione
		iconaSezione=(ImageView) findViewById(R.id.icona_sezione);

		mLayout =  findViewById(R.id.sliding_layout);
		mLayout.canChangePosition(false);
		final View bar = findViewById(R.id.bottom_bar);
		mLayout.addPanelSlideListener(new PanelSlideListener(){
			private boolean avevaTabs = false;

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// The bar hides once the panel covers the area it would occupy. With a 100 px bar
				// in a 2000 px layout the threshold is 1 − 0.05 = 0.95, so any slideOffset above
				// 0.95 hides the bar and the action bar.
				if(slideOffset>1-((float)bar.getHeight()/(float)mLayout.getHeight()))
				{
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
					getActionBar().hide();
				}
				else
				{
					findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
					//se non ci sono 2 fragment
					if(findViewById(R.id.webView1)==null)
					{
						//mostra actionbar
						getActionBar().show();
						View vistaDaSpostare = findViewById(R.id.relative_tablet_container);
						if(vistaDaSpostare==null)
							vistaDaSpostare = findViewById(R.id.fragment_container);
						//sposta frammento in basso per mostrare ABT
						vistaDaSpostare.setPadding(0,getActionBar().getHeight(), 0, 0);
					}
				}
			}
			@Override
			public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState)
			{
				if(newState.equals(PanelState.EXPANDED))
				{
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
					final ScrollView scroll = panel.findViewById(R.id.button_container);
					// An empty button container means the panel's view was never filled or was
					// cleared, so it is rebuilt when the panel opens.
					if(scroll.getChildCount()==0)
						bottomPanel.ricaricaVista();
					// The fragment in fragment_container0 takes precedence, with
					// fragment_container as the fallback. Tabs are hidden while the panel covers
					// the screen and shown again when it collapses or hides.
					Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
					if (f == null)
					  f = getFragmentManager().findFragmentById(R.id.fragment_container);
					if(f!=null && f.isResumed())
					{
						if (f instanceof TabbedFragmentInterface)
						{
							((TabbedFragmentInterface) f).hideTabs();
						}
					}
				}
				if (newState.equals(PanelState.COLLAPSED) || newState.equals(PanelState.HIDDEN)) {
					Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
					// Only a PhotoPager2 in fragment_container0 gets its banner hidden when the
					// panel closes.
					if (f instanceof PhotoPager2) {
						((PhotoPager2)f).hideBanner();
					}
					if (f == null)
					  f = getFragmentManager().findFragmentById(R.id.fragment_container);
					if(f!=null && f.isResumed())
					{
						if (f instanceof TabbedFragmentInterface)
						{
							((TabbedFragmentInterface) f).showTabs();
						}
					}

				}
			}
		});

		getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();

		// In bottom-panel mode the pending notification extras are shown as soon as the panel
		// exists, with no menu download to wait for.
		if (getIntent().getStringArrayExtra("ids") != null)
			mostraNotifica();
		if (getIntent().getStringExtra("idNews") != null)
			mostraNotificaNews();
	}

	/**
	 * Clears the click handler's waiting state and repeats its pending click. gestore must already
	 * exist, having been built by creaGestoreClick. Parse and IO failures are only printed.
	 */
	public void activityResultDopoClick(){
		gestore.setAspettaUtente(false);
		try {
			gestore.faiClick();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
	}

	public SlidingUpPanel getSlidingUpPanel()
	{
		return mLayout;
	}

	public void goBack() {}

	/**
	 * Choices made through the handler are routed to onFragmentItemSelected as if picked from
	 * fragment_container.
	 */
	private void creaGestoreClick(Fragment fragment) {
		MenuDinamicoSceltaSelezionata or = new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(Fragment fragment, String type) {
				onFragmentItemSelected(fragment, R.id.fragment_container, type);
			}
		};
		gestore = new GestoreClickListaMultiEvento(or, this, fragment);
	}

    @Override
	public void onFragmentItemSelected(Fragment fragment, Integer id, String type) {
        if ("schermo intero".equals(type)
            || fragment.getClass().equals(HomeFragment.class)
            || fragment.getClass().equals(PhotoPager2.class)
            || fragment.getClass().equals(PlayerFragment.class)
		) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (findViewById(R.id.fragment_container0)!=null) {
				transaction.replace(R.id.fragment_container0, fragment);
			} else {
				transaction.replace(R.id.fragment_container, fragment);
			}
			// In bottom-panel mode full-screen picks add no history, so back lands on the panel
			// instead of stepping through screens.
			if (mLayout != null) {
			} else {
				transaction.addToBackStack(fragment.getClass().getName());
			}

			transaction.commit();
        } else if (new Integer(R.id.fragment_container).equals(id)) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// With two panes the fragment goes into fragment_container2, except in panel mode with
			// an empty back stack, where it replaces the single pane. The first detail pushes a
			// back-stack entry and later ones replace it in place.
			if (findViewById(R.id.fragment_container2) != null && !(mLayout != null && getFragmentManager().getBackStackEntryCount() == 0)) {
				if (getFragmentManager().findFragmentById(R.id.fragment_container2) == null) {
					transaction.replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName());
				} else {
					transaction.replace(R.id.fragment_container2, fragment);
				}
			} else {
				transaction.replace(R.id.fragment_container, fragment);
				transaction.addToBackStack(fragment.getClass().getName());
				if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null)
					transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
			}

			// A full-screen fragment left in fragment_container0 would cover the new content, so
			// it is removed unless it is already leaving.
			if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
				if (!getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
					transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
				}
			}
			transaction.commit();
		} else if (new Integer(R.id.fragment_container2).equals(id)) {
        	Fragment lista = getFragmentManager().findFragmentById(id);
            // Map, plan and place-detail fragments keep their pane and the new fragment simply
            // stacks over them in fragment_container2.
            if(lista.getClass().equals(LuoghiMappaFragment.class) || lista.getClass().equals(PlanFragment.class) || lista.getClass().equals(LuoghiSpecificaFragment.class)) {
             	FragmentTransaction transaction = getFragmentManager().beginTransaction();
             	transaction.replace(R.id.fragment_container2, fragment);
             	transaction.addToBackStack(fragment.getClass().getName());
             	transaction.commit();
            } else {
            	// Otherwise the detail moves into the list pane. A fresh instance of the same
            	// class is rebuilt from the saved state and arguments, and receives the DOM parser
            	// when its direct superclass is BasicFragment or SectionFragment. The new fragment
            	// then takes fragment_container2.
            	Fragment.SavedState state = getFragmentManager().saveFragmentInstanceState(lista);
            	try {
					Fragment myFragment = (Fragment) lista.getClass().newInstance();
					myFragment.setInitialSavedState(state);
					myFragment.setArguments(lista.getArguments());
					if(lista.getClass().getSuperclass() == BasicFragment.class) {
						((BasicFragment)myFragment).setDomParser(((BasicFragment) lista).getDomParser());
					} else if (lista.getClass().getSuperclass() == SectionFragment.class) {
						((SectionFragment)myFragment).setDomParser(((SectionFragment) lista).getDomParser());
					}
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container2, fragment);
					transaction.replace(R.id.fragment_container, myFragment);
					transaction.addToBackStack(fragment.getClass().getName());
					transaction.commit();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
            }
        } else if (null == id) {
			// Null-id types: dettaglio fills fragment_container0, lista clears fragment_container0
			// and fills fragment_container, and anything else just fills fragment_container. None
			// of them is added to the back stack.
			if ("dettaglio".equals(type)) {
				getFragmentManager().beginTransaction().replace(R.id.fragment_container0, fragment).commit();
			} else if ("lista".equals(type)) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				Fragment gm = getFragmentManager().findFragmentById(R.id.fragment_container0);
				if (gm != null)
					transaction.remove(gm);
				transaction.replace(R.id.fragment_container, fragment).commit();
			} else {
				getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
			}
        }
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		// Both views are assigned in riempiImmagini, so this must not run before the settings have
		// loaded. The getter reports only the banner's visibility, on the assumption that the two
		// match.
		sponsor.setVisibility(visibility);
		banner.setVisibility(visibility);
	}
	@Override
	public int getSponsorVisibility() {
		return banner.getVisibility();
	}

	//nel caso di un cambiamento della sezione dati viene ricaricata
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione id) {
		// Only a change in the DATI_APP section reloads and reapplies the settings.
		if (Sezione.TipoSezione.DATI_APP == id) {
			scaricaImpostazioni();
		}
	}

	@Override
	public void onDatiPressed(Boolean richiesta) {
		AlertDialogBuilder alert = new AlertDialogBuilder(this, true, codApp, richiesta, null);
		AlertDialog a = alert.create();
		// Forces the soft keyboard open as soon as the data dialog appears.
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		a.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode 49374 with a parsed result handles a scanned code. The scan is placed into
		// the stored URL task by replacing [BARCODE]: a template a/[BARCODE]/b with scan 42
		// becomes a/42/b. When the task asks for it, the final URL is saved under the template's
		// key.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (requestCode == 49374 && result != null) {
			String barcode = result.getContents();
			if (barcode != null) {
				AsyncOpenUrlTask tasky = ClickAppMultiExecutor.urlTask;
				if (tasky != null) {
					String url_standard = tasky.getUrl();
					String urlFinale = url_standard.replace("[BARCODE]", barcode);
					if(tasky.getfRememberBarcode()) {
						SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
						Editor editor = sp.edit();
						editor.putString("com.pellaTia.apptc20.BARCODE.0." + url_standard, urlFinale).apply();
					}
					tasky.setUrl(urlFinale);
					TaskRunner runner = new TaskRunner();
					runner.executeAsync(tasky);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.d("BARCODE", "RESULT_CANCELED");
			}
		} else if(requestCode==15) {
			if (data != null) {
				String idNews = data.getStringExtra("idNews");
				if (idNews != null) {
					mostraNotificaNews(idNews);
				}
			}

		}else if (resultCode == RESULT_OK) {
			riempiLista();
		}
		else if(resultCode==RESULT_CANCELED) {
			finish();
		}
	}

	/**
	 * Fetches the advertising list online and keeps only items dated within DataInizio and
	 * DataFine with MenuId -1. If any remain, AdsActivity is started for result, and
	 * onActivityResult later calls riempiLista. Otherwise riempiLista runs at once.
	 */
	private void downloadAds() {
		AbstractOnDataFetched<File> finish = new AbstractOnDataFetched<File>() {
			@Override
			public void setDataInPageWithResult(File result) {
				if(result!=null && result.exists()) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						parser.filterTwoDates("DataInizio", "DataFine", "MenuId", "-1");
						if(parser.getItemsLength()>0) {
							Intent intento = new Intent(AppActivity.this, AdsActivity.class);
							intento.putExtra("item", "-1");
							intento.putExtra("tipo", XmlUrlCreator.ADVERTISING_APP);
							startActivityForResult(intento, 0);
						}
						else {
							riempiLista();
						}
					} catch (Exception e) {
						// An unreadable file is deleted before the error is reported, so the next
						// attempt downloads it again. In this case the content is never built.
						result.delete();
						ContainerActivity.handleException(e);
					}
				} else {
					// With no file at all the screen cannot continue: the dialog's OK button
					// finishes the activity.
					Builder alertDialogBuilder = new Builder(AppActivity.this).setNeutralButton(
							AppActivity.this.getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});

					String messaggio = getString(R.string.errore_download);
					alertDialogBuilder.setMessage(messaggio);

					Dialog alert = alertDialogBuilder.create();
					alert.show();
				}
			}
		};
		TaskRunner runner=new TaskRunner();
		AsyncOnlineFinder scaricaIsts = new AsyncOnlineFinder(this, XmlUrlCreator.ADVERTISING_APP, finish, true);
		runner.executeAsync(scaricaIsts);

	}

	/**
	 * Asks once whether to open the vendor's protected-apps screen. The skip flag is stored when
	 * the user picks the never-again button or when the screen cannot be resolved. Cancel leaves
	 * the flag unset, so the question comes back on the next creation.
	 */
	private void ifHuaweiAlert() {

		final SharedPreferences settings = getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);

		if( ! settings.getBoolean("skipProtectedAppsMessage", false)) {
			final SharedPreferences.Editor editor = settings.edit();

			Intent intent = new Intent();
			intent.setClassName("com.huawei.systemmanager",
					"com.huawei.systemmanager.optimize.process.ProtectActivity");
			if(isCallable(intent))
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Huawei Protected Apps")
						.setMessage(R.string.huawei_message)
						.setPositiveButton(R.string.huawei_protected, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								huaweiProtectedApps();
							}
						})
						.setNegativeButton(R.string.huawei_nomore, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean("skipProtectedAppsMessage", true);
								editor.apply();
							}
						})
						.setNeutralButton(android.R.string.cancel, null)
						.show();
			else {
				editor.putBoolean("skipProtectedAppsMessage", true);
				editor.apply();
			}
		}
	}

	/**
	 * True when at least one activity can handle the intent with MATCH_DEFAULT_ONLY, so
	 * startActivity on it will not fail with no handler.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	private void huaweiProtectedApps() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity"));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if(mLayout!=null) {
			FragmentManager nav = getFragmentManager();
			if(nav!=null && (nav.getBackStackEntryCount() == 0 || (findViewById(R.id.fragment_container2) != null && nav.getBackStackEntryCount() == 1))) {
				mLayout.canChangePosition(true);
				if(mLayout.getPanelState() == PanelState.DRAGGING)
					mLayout.setPanelStateInternal(PanelState.EXPANDED);
				else {
					if (mLayout.getPanelState() == PanelState.EXPANDED) {
						super.onBackPressed();
					} else {
						mLayout.setPanelState(PanelState.EXPANDED);
					}
				}
			}else if (nav != null) {
				super.onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Bound as a click handler from a layout. It empties the saved barcode URLs in the shared
	 * preferences and confirms with a toast.
	 */
	public void clearBarcode(View v) {
		SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		GenericUtils.clearBarcodeCache(sp);
		AlertDialogUtils.createToastAndShow(this, getResources().getString(R.string.barcode_cleaned));
	}

	public BottomPanelApp getBottomPanel() {
		return bottomPanel;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)  {
		// Code 49374 passes the first grant result on to open the camera. Code 123 shares from
		// PhotoPager2 only when permission was granted. Any other code goes to the superclass.
		switch (requestCode) {
			case 49374:
				GenericUtils.openCameraFromRequestPermission(this, getFragmentManager(), grantResults[0]);
				break;
			case 123: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PhotoPager2.share(this);
				} else {
					Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
