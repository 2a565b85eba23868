/*
 * Hosts the screens of one event. A stored per-event flag chooses between a left-drawer layout and
 * a bottom sliding-panel layout, and fragments are then swapped among fragment_container0,
 * fragment_container and fragment_container2 in response to menu choices, fragment callbacks and
 * push-notification extras. On start it downloads the event's advertising XML, may launch
 * AdsActivity, and then reads the HOME file to set colours, banner and sponsor images and save
 * per-event settings in shared preferences. A broadcast receiver, registered in onResume and
 * unregistered in onPause, sends push payloads to the info, survey, messages or news screens, and
 * a main-thread timer rotates sponsor bitmaps every ten seconds while resumed. Barcode scans, a
 * televoter result, the ads screen and permission requests come back through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.pellaTia.apptc20.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOpenUrlTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEvento;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEventoClickListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.EspositoriIntermedioFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LuoghiIntermedioFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.fragments.TelevoterDomandeFragment;
import com.pellaTia.apptc20.fragments.TelevoterRisposteFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.programmaNuovo.AgendaFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.social.MessaggiFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LayoutUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Receives row selections from list fragments through onFragmentItemSelected and HomeFragment's
 * data button through onDatiPressed. It gets onSezioneCambiata calls while registered with the
 * data-change hub between onResume and onPause, and exposes banner, sponsor and drawer visibility
 * through BannerActivity.
 */
public class ContainerActivity extends TecnoConferenceActivity implements OnRowSelectedListener, HomeFragment.OnDatiPressedListener,
        SezioneCambiataListener, BannerActivity {

    /**
     * Only read in this class: isMenuFromBottom, onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected each test it for null first. isMenuFromBottom treats bottom-panel mode
     * as active only while it is null.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuDinamicoSinistra menuDinamicoSinistra;
    /**
     * One callback object shared by the drawer menu and the bottom panel. initUI creates it unless
     * the layout is forced. It commits the chosen fragment and, once that fragment is resumed,
     * closes whichever menu is showing.
     */
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    /**
     * Event background and main colours. They stay 0 until impostaDatiEvento fills them from
     * preferences and the HOME XML, so the toolbar colouring in initUI uses whatever values hold
     * at that call.
     */
    private int verdino;
    private int verdone;
    /**
     * Created only in bottom-bar mode and attached to container_frag; in drawer mode it stays
     * null, so callers guard it with mLayout or a null check.
     */
    private BottomPanelEvento bottomPanel;
    private ImageView iconaSezione;
    /**
     * Non-null only when the bottom-bar layout was inflated in a non-forced pass. Several methods
     * use mLayout != null as the test for bottom-panel mode.
     */
    private SlidingUpPanel mLayout;
    /**
     * Current event id, read from preferences in initUI. It is appended to preference keys so that
     * colours, hashtag, menu style and other settings are kept per event.
     */
    private String idEvento;
    private SharedPreferences prefs;
    private ImageView banner;
    private ImageView sponsor;
    private NavigationView mDrawerList;
    /**
     * Parser of the most recent HOME file. downloadFeatureEvento's callback assigns it and
     * getParser returns it; it is null until that first download completes.
     */
    private WauXMLDomParser parser;

    /**
     * Registered in onResume for the package's GOT_PUSH action and unregistered in onPause, so
     * push payloads are routed here only while this activity is resumed.
     */
    final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {

        @Override
        public void lanciaFragment(Bundle extras) {
            // The first three keys are exclusive and checked in this order, while idNews is tested
            // separately. A payload carrying both idSurvey and idNews therefore starts both the
            // survey and the news screen.
            if (extras.containsKey("idInfo")) {
                String[] ids = extras.getStringArray("ids");
                mostraInfo(ids, getApplicationContext());
            } else if (extras.containsKey("idSurvey")) {
                avviaDirettamenteSurvey(extras);
            } else if (extras.containsKey("mailMittente")) {
                avviaDirettamenteMessaggi(extras);
            }
            if (extras.containsKey("idNews")) {
                avviaDirettamenteNews(extras);
            }
        }

        // Returns true when neither fragment_container nor fragment_container2 holds a
        // MessaggiFragment. The test uses exact class equality, so subclasses do not count. A
        // NullPointerException leaves contr false, which the caller reads as being in the chat.
        @Override
        public boolean controllaNonEssereInChat() {
            boolean contr = false;
            try {
                Fragment f1 = getFragmentManager().findFragmentById(R.id.fragment_container);
                Fragment f2 = getFragmentManager().findFragmentById(R.id.fragment_container2);
                if ((f1 == null || !MessaggiFragment.class.equals(f1.getClass()))
                        && (f2 == null || !MessaggiFragment.class.equals(f2.getClass()))) {
                    contr = true;
                }
            } catch (NullPointerException e) {
                // in caso di errore si considera in chat
            }

            return contr;
        }
    };

    /**
     * Downloads the survey list, picks the item whose Id text equals the idSurvey extra, and shows
     * that item's Domande children in a SurveyDomandeContainerFragment in fragment_container.
     * Nothing happens when the download yields null.
     */
    private void avviaDirettamenteSurvey(Bundle extras) {
        AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                if (result != null) {
                    try {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        SurveyDomandeContainerFragment frag = new SurveyDomandeContainerFragment();
                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                        for (int i = 0; i < parser.getItemsLength(); i++) {
                            Node item = parser.getItems().item(i);
                            Node child = parser.getChildWithName(item, "Id");
                            // extras.get returns an Object, and String.equals matches only a
                            // String with the same text: Id "12" matches an idSurvey of "12" but
                            // not an Integer 12.
                            if (child.getTextContent().equals(extras.get("idSurvey"))) {
                                NodeList domande = parser.getAllChildsWithName(item, "Domande");
                                // The fragment gets a new parser built over only the matched
                                // survey's Domande nodes, with "Ordine" passed as the second
                                // constructor argument, and it receives the original extras as its
                                // arguments.
                                frag.setDomParser(new WauXMLDomParser(domande, new String[]{"Ordine"}, null, (String) null));
                                frag.setArguments(extras);
                                break;
                            }
                        }
                        // This test leaves the screen unchanged unless the loop above found a
                        // match and set a parser.
                        if (frag.getDomParser() != null) {
                            transaction.replace(R.id.fragment_container, frag);
                            if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
                                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
                            }
                            // The isRemoving check skips a container0 fragment that an earlier,
                            // still pending transaction is already removing.
                            if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                            }
                            // The back-stack decision is made before commit, so it reflects the
                            // screens present now. An entry is added only when a main or
                            // container0 fragment exists to return to.
                            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                                transaction.addToBackStack(frag.getClass().getName());
                            }
                            transaction.commit();
                        }
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        handleException(e);
                    }
                }

            }
        };
        // AsyncOnlineFinder fetches the SURVEY XML, and the callback above receives the resulting
        // file or null.
        new TaskRunner().executeAsync(new AsyncOnlineFinder(this, XmlUrlCreator.SURVEY, onDataFetched, true));

    }

    /**
     * Shows ContattiFragment with the incoming extras, such as mailMittente, in fragment_container
     * and clears container2 and container0 in the same transaction. Unlike the survey path, it
     * runs at once with no download.
     */
    private void avviaDirettamenteMessaggi(Bundle extras) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ContattiFragment frag = new ContattiFragment();
        frag.setArguments(extras);
        transaction.replace(R.id.fragment_container, frag);
        if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
            transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
        }
        if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
            transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
        }
        if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
            transaction.addToBackStack((frag.getClass().getName()));
        }
        transaction.commit();
    }

    /**
     * With an idEvento extra the news are shown here. Without one, the news id is returned as
     * result code 5 on this activity's own intent and the activity finishes, so a caller that
     * started it for a result can handle the news.
     */
    private void avviaDirettamenteNews(Bundle extras) {
        if (extras.getString("idEvento") != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            NewsFragment newFrag = new NewsFragment();
            newFrag.setArguments(extras);
            transaction.replace(R.id.fragment_container, newFrag);
            if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
            }
            if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
            }
            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                transaction.addToBackStack(newFrag.getClass().getName());
            }
            transaction.commit();
            // Polls on the main thread every 100 ms until the news fragment is resumed, then
            // unlocks the sliding panel and collapses it. A panel caught mid-drag is first set to
            // HIDDEN through setPanelStateInternal before the COLLAPSED request. In drawer mode
            // getSlidingUpPanel returns null and only the polling runs.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (newFrag.isResumed()) {
                        SlidingUpPanel panel = getSlidingUpPanel();
                        if (panel != null) {
                            panel.canChangePosition(true);
                            if (panel.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                                panel.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
                            }
                            panel.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
                            Log.i("PANEL", "collapsed");
                        }

                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 0);
        } else {
            // putExtra changes the launch intent itself, and that intent is then returned as the
            // result data.
            getIntent().putExtra("idNews", extras.getString("idNews"));
            setResult(5, getIntent());
            finish();
        }

    }

    /**
     * Null in drawer mode and in the forced-landscape pass, because mLayout is assigned only in
     * the bottom-bar branch of initUI.
     */
    public SlidingUpPanel getSlidingUpPanel() {
        return mLayout;
    }

    public String getIdEvento() {
        return idEvento;
    }

    /**
     * Measures the display in dp before the base onCreate runs; dp is pixels divided by density.
     * For example, 2560 by 1600 pixels at density 2.0 gives a dpHeight of 1280 and a dpWidth of
     * 800.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("CICLO", "onCreate layout");
        boolean forzatura = false;

        DisplayMetrics metrics = new DisplayMetrics();
        ContainerActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float pxHei = metrics.heightPixels;
        float pxWid = metrics.widthPixels;
        float dpHeight = pxHei / metrics.density;
        float dpWidth = pxWid / metrics.density;
        float larghezzaTablet = Math.min(dpWidth, dpHeight);

        super.onCreate(savedInstanceState);

        //mando in orizzontale
        if (dpHeight == 1280 && dpWidth == 800) {
            ContainerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            forzatura = true;
            Log.w("CICLO", "forzatura layout");

        }

        initUI(forzatura);
        // The protected-apps prompt is skipped when the eventoInMulti extra is set, that is, when
        // the event was opened from inside a multi-event list.
        if (!getIntent().getBooleanExtra("eventoInMulti", false)) {
            ifHuaweiAlert();
        }
    }

    /**
     * Runs from onCreate and again from onConfigurationChanged. Each run sets the content view
     * again, builds new menu objects and, when not forced, starts a new ads-then-HOME download
     * chain. The sponsor timer is created only once per activity instance.
     */
    private void initUI(boolean forzatura) {
        boolean eventoInMulti = getIntent().getBooleanExtra("eventoInMulti", false);
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        CentraleNotificheDatiCambiati centrale = CentraleNotificheDatiCambiati.getInstance(this);
        // Gives the stored login email, or NO_LOGIN when none is saved, to the shared data-change
        // hub before any download starts.
        centrale.setEmail(prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));
        // Reads the fMenuBottoni key with the event id appended; event 42, for example, reads the
        // key ending in fMenuBottoni42. True selects the bottom-navigation layout; false, the
        // default, selects the drawer layout.
        boolean bottomBar = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni" + idEvento, false);

        Log.w("CONTAINER", "metto layout, da girare" + forzatura);


        if (bottomBar) {
            setContentView(R.layout.activity_container_bottomnav);
        } else {
            setContentView(R.layout.activity_container);
        }
        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setActionBar(toolbar);
        toolbar.setBackgroundColor(verdino);
        toolbar.setTitleTextColor(verdone);

        // controllo se c'è una notifica

        Boolean isNotifica = getIntent().hasExtra("idInfo") || getIntent().hasExtra("idSurvey") || getIntent().hasExtra("mailMittente") || getIntent().hasExtra("idNews");

        // The forced-landscape pass skips this whole block, leaving banner, sponsor, the menus and
        // onSceltaSelezionata null. isNotifica above is true when the launch intent carries any of
        // idInfo, idSurvey, mailMittente or idNews.
        if (!forzatura) {
            // banner
            banner = (ImageView) findViewById(R.id.header);
            sponsor = (ImageView) findViewById(R.id.sponsor);

            onSceltaSelezionata = new MenuDinamicoSceltaSelezionata() {
                @Override
                public void onSceltoFrammento(final Fragment fragment2, String titolo) {

                    // Records that a menu choice has been made; the field is package-visible.
                    cliccato = true;

                    // While the launch intent carries an ids array and its info notification has
                    // not been opened yet, a choice does not replace the screen; only the
                    // menu-closing step below runs.
                    if (getIntent().getStringArrayExtra("ids") == null || apertaNotifica) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // HomeFragment, WebPageFragment, TelevoterSessioneFragment and
                        // MenuProgrammaFragment act as root screens. On layouts with
                        // fragment_container0 they go there and the main-container fragment is
                        // removed; otherwise they replace fragment_container. In both cases the
                        // back stack is emptied.
                        if (fragment2.getClass().equals(HomeFragment.class) || fragment2.getClass().equals(WebPageFragment.class) || fragment2.getClass().equals(TelevoterSessioneFragment.class) || fragment2.getClass().equals(MenuProgrammaFragment.class)
                        		) {
                            if (findViewById(R.id.fragment_container0) != null) {
                                transaction.replace(R.id.fragment_container0, fragment2);
                                if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                                    transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container));
                                    // popBackStack only queues a pop, so getBackStackEntryCount
                                    // does not change during the loop. With 3 entries the loop
                                    // queues 3 pops and the stack ends empty.
                                    for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            } else {
                                transaction.replace(R.id.fragment_container, fragment2);
                                if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
                                    transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
                                }
                                if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                                    transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                                }
                                if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                                    for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            }

                        } else {
                            // Any other screen goes to fragment_container, clearing container2 and
                            // container0, with the same full back-stack reset.
                            transaction.replace(R.id.fragment_container, fragment2);
                            if (getFragmentManager().findFragmentById(R.id.fragment_container2) != null) {
                                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container2));
                            }
                            if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                                transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                            }
                            if (getFragmentManager().findFragmentById(R.id.fragment_container) != null || getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                                for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }

                        transaction.commit();
                    }

                    // Polls every 100 ms on the main thread until the chosen fragment is resumed,
                    // then decides whether to close the menu.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (fragment2.isResumed()) {
                                // For WebPageFragment the menu stays open when webView1 has no URL
                                // yet, shows a PDF, still contains the [BARCODE] placeholder, or
                                // canCloseMenu was cleared by the barcode flow. In that case
                                // canCloseMenu is set back to true so the next choice closes
                                // normally.
                                if (!"WebPageFragment".equals(fragment2.getClass().getSimpleName())) {
                                    // bottomBar is captured from initUI, so the bottom panel is
                                    // collapsed only in bottom-bar mode, while a drawer is closed
                                    // whenever the layout has one.
                                    chiudiMenu(bottomBar);
                                } else {
                                    WebView htmlWebView = (WebView) findViewById(R.id.webView1);
                                    if (htmlWebView != null && (htmlWebView.getUrl() == null || htmlWebView.getUrl().endsWith(".pdf") || htmlWebView.getUrl().contains("[BARCODE]") || !canCloseMenu)) {
                                        canCloseMenu = true;
                                    } else {
                                        chiudiMenu(bottomBar);
                                    }
                                }
                            } else {
                                handler.postDelayed(this, 100);
                            }
                        }
                    }, 0);
                }
            };


            // Drawer mode builds the left menu fragment; bottom-bar mode builds the bottom panel
            // and wires the sliding layout instead. Both get the same onSceltaSelezionata
            // callback.
            if (!bottomBar) {
                // faccio il menu dinamico
                menuDinamicoSinistra = new MenuDinamicoSinistra();
                menuDinamicoSinistra.setInfo(this, isNotifica, eventoInMulti);
                mDrawerList = (NavigationView) findViewById(R.id.left_drawer);
                menuDinamicoSinistra.setOnSceltaSelezionata(onSceltaSelezionata);
            } else {
                // faccio il bottom panel
                bottomPanel = new BottomPanelEvento();
                bottomPanel.setOnSceltaSelezionata(onSceltaSelezionata);
                iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
                mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
                // The panel starts locked. collassaMenu, onBackPressed and the news path call
                // canChangePosition(true) before they move it.
                mLayout.canChangePosition(false);
                getActionBar().hide();
                final View bar = findViewById(R.id.bottom_bar);
                mLayout.addPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View view, float v) {
                        // v is compared with the share of the layout height the bottom bar takes.
                        // With a 100 px bar in a 2000 px layout the threshold is 0.95: above it
                        // the bar and action bar hide, and below it they show again.
                        if (v > 1 - (float) bar.getHeight() / mLayout.getHeight()) {
                            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                            getActionBar().hide();
                        } else {
                            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                            // When no webView1 is on screen, the action bar is shown and the
                            // content container is padded at the top by the action bar's height.
                            // That container is relative_tablet_container when present, otherwise
                            // fragment_container.
                            if(findViewById(R.id.webView1) == null) {
                                getActionBar().show();
                                View container = findViewById(R.id.relative_tablet_container);
                                if (container == null) {
                                    container = findViewById(R.id.fragment_container);
                                }
                                container.setPadding(0, getActionBar().getHeight(), 0, 0);
                            }
                        }
                    }

                    @Override
                    public void onPanelStateChanged(View view, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
                        // On EXPANDED the bar hides, and the panel's buttons are rebuilt if
                        // button_container is empty. The visible fragment, looked up in
                        // container0, then fragment_container, then fragment_container2, loses its
                        // tabs and options menu, and the action bar's custom view becomes
                        // invisible.
                        if (newState.equals(SlidingUpPanel.PanelState.EXPANDED)) {
                            findViewById(R.id.bottom_bar).setVisibility((View.GONE));
                            if (((ScrollView) view.findViewById(R.id.button_container)).getChildCount() == 0) {
                                bottomPanel.ricaricaVista();
                            }
                            Fragment f0 = getFragmentManager().findFragmentById(R.id.fragment_container0);
                            Fragment f = f0 != null ? f0 : getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (f == null) {
                                f = getFragmentManager().findFragmentById(R.id.fragment_container2);
                            }
                            if (f != null && f.isResumed() && f instanceof TabbedFragmentInterface) {
                                ((TabbedFragmentInterface) f).hideTabs();
                            }
                            if (f != null) {
                                f.setHasOptionsMenu(false);
                            }
                            View customView = getActionBar().getCustomView();
                            if(customView!=null){
                                customView.setVisibility(View.INVISIBLE);
                            }
                        }

                        // COLLAPSED and HIDDEN undo the expanded state. A PhotoPager2 in
                        // container0 hides its banner, the visible fragment gets its tabs and
                        // options menu back, and the custom view shows again.
                        if (newState.equals(SlidingUpPanel.PanelState.COLLAPSED) || newState.equals(SlidingUpPanel.PanelState.HIDDEN)) {

                            Fragment f0 = getFragmentManager().findFragmentById(R.id.fragment_container0);
                            if (f0 instanceof PhotoPager2) {
                                ((PhotoPager2) f0).hideBanner();
                            }

                            Fragment f = f0 != null ? f0 : getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (f != null && f.isResumed() && f instanceof TabbedFragmentInterface) {
                                ((TabbedFragmentInterface) f).showTabs();
                            }

                            // When container0 is empty, f already holds the fragment_container
                            // lookup, so this repeats it. fragment_container2 is the last fallback
                            // for restoring the options menu.
                            f = f != null ? f : getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (f == null) {
                                f = getFragmentManager().findFragmentById(R.id.fragment_container2);
                            }
                            if (f != null) {
                                f.setHasOptionsMenu(true);
                            }

                            View customView = getActionBar().getCustomView();
                            if(customView!=null){
                                customView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // In bottom-bar mode a pending notification is opened at once; in drawer mode the
                // menu learns of it through setInfo instead.
                if (isNotifica) {
                    apriNotifica(this);
                }
            }
            // Starts the download chain: the advertising XML first, then downloadFeatureEvento for
            // the HOME data, called from the ads callback.
            downloadAds(idEvento);
        }

        // configuraMenuSinistra also runs in the forced pass. The menu fragments are attached only
        // when not forced, because the block above is the only place that creates them.
        if (!bottomBar) {
            configuraMenuSinistra();
            if (!forzatura) {
                getFragmentManager().beginTransaction().replace(R.id.left_drawer, menuDinamicoSinistra).commit();
            }

        } else {
            if (!forzatura) {
                getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();
            }
        }

        // The handler and runnable are created once, so repeated initUI calls do not stack timers;
        // onResume posts the runnable and onPause removes it. Each tick shows sponsorList[start],
        // sizes the sponsor view to the banner's height and advances start modulo the list size.
        // With 3 bitmaps and start 5 it shows index 2 and leaves start at 0. An empty list only
        // reschedules, 10 s later.
        if (timerSponsorHandler == null) {
            timerSponsorHandler = new Handler(Looper.getMainLooper());
            timerSponsorRunnable = new Runnable() {
                public void run() {
                    final int dim = sponsorList.size();
                    if (dim != 0) {
                        start = start % dim;
                        Bitmap utilizzato = sponsorList.get(start);
                        sponsor.setImageBitmap(utilizzato);
                        android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sponsor.getLayoutParams();
                        params.height = banner.getHeight();
                        sponsor.setLayoutParams(params);
                        start = (start + 1) % dim;
                    }
                    timerSponsorHandler.postDelayed(this, 10000);
                }
            };
        }

    }

    /**
     * Both helpers pass the action bar and the toolbar view to LayoutUtils.
     */
    protected void showActionBar() {
        LayoutUtils.showActionBar(getActionBar(), findViewById(R.id.my_toolbar));
    }

    protected void hideActionBar() {
        LayoutUtils.hideActionBar(getActionBar(), findViewById(R.id.my_toolbar));
    }

    /**
     * Reads the notification keys from the launch intent, not from a broadcast. Info and survey
     * need the ids array; messages and news do not. Only the info case sets apertaNotifica, which
     * lets later menu choices replace the screen again. Each screen gets a fresh Bundle holding
     * just the keys it needs.
     */
    public void apriNotifica(Activity act) {

        String[] ids = getIntent().getStringArrayExtra("ids");
        if (ids != null && getIntent().hasExtra("idInfo")) {
            // notifica info
            Log.w("NOTIFICA", "è una notifica info");
            mostraInfo(ids, act);
            apertaNotifica = true;
        } else if (ids != null && getIntent().hasExtra("idSurvey")) {
            Bundle bun = new Bundle();
            bun.putString("idSurvey", getIntent().getStringExtra("idSurvey"));
            avviaDirettamenteSurvey(bun);
        } else if (getIntent().hasExtra("mailMittente")) {
            Bundle bun = new Bundle();
            bun.putString("mailMittente", getIntent().getStringExtra("mailMittente"));
            avviaDirettamenteMessaggi(bun);
        } else if (getIntent().hasExtra("idNews")) {
            Bundle bun = new Bundle();
            bun.putString("idNews", getIntent().getStringExtra("idNews"));
            bun.putString("idEvento", getIntent().getStringExtra("idEvento"));
            avviaDirettamenteNews(bun);
        }
    }

    /**
     * setSponsorVisibility sets banner and sponsor together, so the banner's value is reported for
     * both.
     */
    @Override
    public int getSponsorVisibility() {
        return banner.getVisibility();
    }

    @Override
    public void setSponsorVisibility(int visibilita) {
        sponsor.setVisibility(visibilita);
        banner.setVisibility(visibilita);
    }

    /**
     * Does nothing on layouts that have no left_drawer view.
     */
    @Override
    public void setDrawerVisibility(int visibility) {
        View lista = findViewById(R.id.left_drawer);
        if (lista != null) {
            lista.setVisibility(visibility);
        }
    }

    /**
     * Returns false only when the notification's idEvento and the current event id are both
     * non-null and differ, for example 7 against 9. A missing key, or a null on either side,
     * counts as belonging to this event.
     */
    private boolean isNotificaDiEvento(Bundle extras) {
        if (extras.containsKey("idEvento")) {
            String idEventoNotifica = extras.getString("idEvento");
            if (idEventoNotifica != null && idEvento != null) {
                if (!idEventoNotifica.equals(idEvento)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the INFORMAZIONI file and finds the chain of item ids leading from the top level down
     * to ids[1]. It opens MULTIListaFragment with that chain so the fragment can step into the
     * nested entry, then closes the menu. ids must hold at least two entries. Any exception,
     * including the NullPointerException that FileInputStream throws for a null file, is only
     * printed.
     */
    private void mostraInfo(final String[] ids, final Context contesto) {
        Log.w("NOTIFICA", "scarico le info");

        AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                try {
                    WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                    ArrayList<String> idsPath = new ArrayList<>();
                    getIdsList(idsPath, parser, ids[1]);
                    // One transaction is committed per chain entry. Each replaces
                    // fragment_container with a new list fragment holding the whole chain and
                    // pushes a back-stack entry, so a chain of 3 ids commits 3 transactions. When
                    // ids[1] is not found the chain is empty and nothing is committed.
                    for (int i = 0; i < idsPath.size(); i++) {
                        MULTIListaFragment fragment = new MULTIListaFragment();
                        fragment.setDomParser(parser);
                        fragment.setInfoEvento(true);
                        fragment.setIdsToClick(idsPath);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        Log.w("NOTIFICA", "carico i fragment");
                        transaction.replace(R.id.fragment_container, fragment);
                        if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                            transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                        }
                        transaction.addToBackStack(fragment.getClass().getName());
                        transaction.commit();
                        Log.w("NOTIFICA", "fatto il commit");
                    }
                    // Closes the drawer if the layout has one, and collapses the bottom panel if
                    // mLayout is set.
                    chiudiMenu(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new TaskRunner().executeAsync(new AsyncFileFinder(this, "INFORMAZIONI", null, onDataFetched, false));
    }

    /**
     * Depth-first search for the item whose Id equals id, recursing into each item's nested item
     * children through a sub-parser. Ids are inserted at index 0 as the recursion unwinds, so for
     * a target C under A and then B the list ends as A, B, C. Returns the parser holding the
     * match, or null when no level has it. Every item is expected to have an Id child.
     */
    private WauXMLDomParser getIdsList(ArrayList<String> idsPath, WauXMLDomParser parser, String id) throws ParserConfigurationException, SAXException, IOException {

        for (int i = 0; i < parser.getItemsLength(); i++) {
            String idItem = parser.getItemIdByIndex(i);
            Node item = parser.getItem(idItem);
            Node child = parser.getChildWithName(item, "Id");
            String valoreID = child.getTextContent();
            if (id.equals(valoreID)) {
                idsPath.add(0, valoreID);
                return parser;
            } else {
                NodeList childs = parser.getAllChildsWithName(item, "item");
                WauXMLDomParser subParser = new WauXMLDomParser(childs, null, null, (String) null);
                WauXMLDomParser sure = getIdsList(idsPath, subParser, id);
                if (sure != null) {
                    idsPath.add(0, valoreID);
                    return sure;
                }
            }
        }
        return null;
    }


    /**
     * Registers the push receiver with priority 2, so for ordered broadcasts of the GOT_PUSH
     * action it is asked before lower-priority receivers. onPause unregisters it, so each resume
     * has to be paired with a pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(getApplication().getPackageName() + ".GOT_PUSH");
        intentFilter.setPriority(2);
        registerReceiver(mBroadcastReceiver, intentFilter);
        // Sponsor rotation restarts from the first bitmap on every resume, with the first change
        // 10 s later.
        start = 0;
        final int dim = sponsorList.size();
        if (timerSponsorHandler != null) {
            timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
        }
        // Joins the data-change hub so onSezioneCambiata can fire while resumed; onPause reverses
        // both calls.
        CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
        CentraleNotificheDatiCambiati.getInstance(this).resume();
        // openBottomPanel is a one-shot flag. When it is set and the bottom panel exists, the
        // panel opens after 150 ms with the action bar hidden. The key is removed on every resume,
        // whether or not it was used.
        if (prefs.getBoolean("openBottomPanel", false) && bottomPanel != null) {
            //apro il bottom panel con un piccolo ritardo
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    getActionBar().hide();
                    apriMenu(true);
                }
            }, 150);


        }
        //resetto sempre
        prefs.edit().remove("openBottomPanel").commit();
    }

    @Override
    public void onAttachedToWindow() {
        Log.w("CICLO", "onAttached");
        super.onAttachedToWindow();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Mirrors onResume: unregisters the receiver, pauses and leaves the hub, and stops the sponsor
     * timer, so no rotation or push routing runs while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
        CentraleNotificheDatiCambiati.getInstance(this).pause();
        if (timerSponsorHandler != null) {
            timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
        }
        CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
    }


    /**
     * Sponsor rotation state. sponsorList is filled by the download callbacks in
     * impostaImmaginiBanner and cleared when the HOME section changes; start is the index of the
     * next bitmap to show.
     */
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;
    private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
    private int start = 0;


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Rebuilds the whole UI on a configuration change. Because initUI is called with forzatura
     * false, this also re-runs the ads and HOME download chain.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUI(false);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }

    }

    /**
     * The home button opens the drawer, and configuraMenuSinistra enables that button only when
     * drawer_layout exists. Other items go to the drawer toggle when there is one, and to the base
     * class when the toggle is absent or does not consume them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            default:
                boolean drtst= mDrawerToggle!=null;
                if(!drtst || !mDrawerToggle.onOptionsItemSelected(item)){
                    return super.onOptionsItemSelected(item);
                }
        }

        return true;
    }

    /**
     * Places nextFrag in one of three containers: fragment_container0 for full-width screens,
     * fragment_container for the main list, or fragment_container2 for a side pane. The choice
     * depends on nextFrag's class, on id compared with the container resource ids, and on which
     * fragments are present. Every branch that commits uses one transaction and adds a back-stack
     * entry named after nextFrag's class.
     */
    @Override
    public void onFragmentItemSelected(android.app.Fragment nextFrag, Integer id, String titolo) {
        FragmentManager fmg = getFragmentManager();
        Fragment fr = getFragmentManager().findFragmentById(R.id.fragment_container);
        // First branch: on layouts that have fragment_container0, these listed classes are shown
        // there whatever the id.
        if (findViewById(R.id.fragment_container0) != null && (nextFrag.getClass().equals(HomeFragment.class) || nextFrag.getClass().equals(PhotoPager2.class) || nextFrag.getClass().equals(PlayerFragment.class) || nextFrag.getClass().equals(SinotticoFragment.class) || nextFrag.getClass().equals
                (SinotticoNuovoFragment.class) || nextFrag.getClass().equals(TelevoterSessioneFragment.class) || nextFrag.getClass().equals(TelevoterDomandeFragment.class) || nextFrag.getClass().equals(TelevoterRisposteFragment.class) || nextFrag.getClass().equals(MenuProgrammaFragment.class) ||
                nextFrag.getClass().equals(ListaTagFragment.class))) {
            //question: non sarebbe meglio metterli su Back Stack .. per gestirne meglio ciclo di vita?
            if (nextFrag.getClass().equals(SinotticoFragment.class) || nextFrag.getClass().equals(SinotticoNuovoFragment.class)) {
                // The two synoptic views also remove the fragment in fragment_container within the
                // same transaction.
                FragmentTransaction transaction = fmg.beginTransaction();
                if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                    transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container)).replace(R.id.fragment_container0, nextFrag);
                } else {
                    transaction.replace(R.id.fragment_container0, nextFrag);
                }
                transaction.addToBackStack(nextFrag.getClass().getName());
                transaction.commit();
            } else {
                // The other listed classes keep the main fragment and take it as their target
                // fragment with request code 1, so they can report back to it.
                if (findViewById(R.id.fragment_container) != null) {
                    nextFrag.setTargetFragment(getFragmentManager().findFragmentById(R.id.fragment_container), 1);
                }
                FragmentTransaction transaction = fmg.beginTransaction();
                transaction.replace(R.id.fragment_container0, nextFrag);
                transaction.addToBackStack(nextFrag.getClass().getName());
                transaction.commit();
            }
        } else if (!new Integer(R.id.fragment_container).equals(id) && (fr == null || !AgendaFragment.class.equals(fr.getClass()))) {
            // Second branch, reached when id is not fragment_container and the main container does
            // not hold an AgendaFragment: id decides the target container.
            if (new Integer(R.id.fragment_container2).equals(id)) {
                Fragment frag2 = getFragmentManager().findFragmentById(R.id.fragment_container2);
                // When the side pane holds a MULTIListaFragment, the list moves into
                // fragment_container as a new instance carrying its saved state, arguments and
                // parser, and nextFrag takes fragment_container2, all in one transaction.
                if (frag2 != null && frag2.getClass().equals(MULTIListaFragment.class)) {
                    Fragment.SavedState ss = fmg.saveFragmentInstanceState(frag2);
                    try {
                        Fragment inst = frag2.getClass().newInstance();
                        inst.setInitialSavedState(ss);
                        inst.setArguments(frag2.getArguments());
                        // getSuperclass compares only the direct parent class, so when it is
                        // neither BasicFragment nor SectionFragment the parser is not copied. A
                        // failure creating the instance is printed and nothing is committed.
                        if (frag2.getClass().getSuperclass() == BasicFragment.class) {
                            ((BasicFragment) inst).setDomParser(((BasicFragment) frag2).getDomParser());
                        } else if (frag2.getClass().getSuperclass() == SectionFragment.class) {
                            ((SectionFragment) inst).setDomParser(((SectionFragment) frag2).getDomParser());
                        }
                        FragmentTransaction transaction = fmg.beginTransaction();
                        transaction.replace(R.id.fragment_container2, nextFrag);
                        transaction.replace(R.id.fragment_container, inst);
                        transaction.addToBackStack(nextFrag.getClass().getName());
                        transaction.commit();
                    } catch (Exception e) {
                        handleException(e);
                    }
                } else {
                    FragmentTransaction transaction = fmg.beginTransaction();
                    transaction.replace(R.id.fragment_container2, nextFrag);
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                }
            } else if (new Integer(R.id.fragment_container0).equals(id)) {
                // A request from container0 while it holds MenuProgrammaFragment sends nextFrag to
                // fragment_container and removes the menu. SinotticoNuovoFragment is the exception
                // and replaces container0, like other requests from there. This line needs a
                // fragment to be present in container0.
                if (MenuProgrammaFragment.class.equals(getFragmentManager().findFragmentById(R.id.fragment_container0).getClass()) && !(SinotticoNuovoFragment.class.equals(nextFrag.getClass()))) {
                    FragmentTransaction transaction = fmg.beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFrag);
                    if (!getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                        transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                    }
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = fmg.beginTransaction();
                    transaction.replace(R.id.fragment_container0, nextFrag);
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                }
            } else if (id == null) {
                // A null id puts nextFrag into fragment_container and removes any container0
                // fragment. A non-null id matching none of the three containers commits nothing.
                if (getFragmentManager().findFragmentById(R.id.fragment_container0) != null) {
                    FragmentTransaction transaction = fmg.beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFrag);
                    if (!getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                        transaction.remove(getFragmentManager().findFragmentById(R.id.fragment_container0));
                    }
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = fmg.beginTransaction();
                    transaction.replace(R.id.fragment_container, nextFrag);
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                }
            }
        } else {
            // Third branch: id is fragment_container, or the main container holds an
            // AgendaFragment. A container0 fragment not already being removed is dropped first.
            FragmentTransaction transaction = fmg.beginTransaction();

            if (findViewById(R.id.fragment_container0) != null && getFragmentManager().findFragmentById(R.id.fragment_container0) != null && !getFragmentManager().findFragmentById(R.id.fragment_container0).isRemoving()) {
                Fragment removeFragment = getFragmentManager().findFragmentById(R.id.fragment_container0);
                if (removeFragment != null) {
                    transaction.remove(removeFragment);
                }
            }
            // A LoadingFragment in the main container is simply replaced. On layouts with
            // container0, the intermediate exhibitor and place screens take fragment_container and
            // other screens open in fragment_container2 beside the current list; without
            // container0, fragment_container is used.
            if (fr instanceof LoadingFragment) {
                transaction.replace(R.id.fragment_container, nextFrag);
                transaction.addToBackStack(nextFrag.getClass().getName());
                transaction.commit();
            } else if (findViewById(R.id.fragment_container0) != null) {
                if (EspositoriIntermedioFragment.class.equals(nextFrag.getClass()) || LuoghiIntermedioFragment.class.equals(nextFrag.getClass())) {
                    transaction.replace(R.id.fragment_container, nextFrag);
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();

                } else {
                    transaction.replace(R.id.fragment_container2, nextFrag);
                    transaction.addToBackStack(nextFrag.getClass().getName());
                    transaction.commit();
                }
            } else {
                transaction.replace(R.id.fragment_container, nextFrag);
                transaction.addToBackStack(nextFrag.getClass().getName());
                transaction.commit();
            }
        }
    }

    @Override
    public void onDatiPressed(Boolean abilita) {
        //creo dialog
        AlertDialog dialog = new AlertDialogBuilder(this, false, null, true, null).create();
        // Forces the soft keyboard to show together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }


    /**
     * Errors passed here are only printed, so callers carry on as if the failed step had done
     * nothing.
     */
    public static void handleException(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Applies the HOME XML to this screen. Colours start from the multi-event defaults in
     * preferences, white and black when unset, and are overridden by ColoreSecondario and
     * ColorePrincipale. Color.parseColor throws IllegalArgumentException on malformed text, and
     * that reaches the caller's catch. Event settings are then saved under per-event keys, and the
     * toolbar, drawer, banner and bottom panel are tinted.
     */
    public void impostaDatiEvento(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {

        Node colorazioni = parser.getDirectChild("ColoreSecondario");
        Node colorazione2 = parser.getDirectChild("ColorePrincipale");
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", Color.parseColor("#FFFFFF"));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.parseColor("#000000"));
        if (colorazioni != null) verdino = Color.parseColor(colorazioni.getTextContent());
        if (colorazione2 != null) verdone = Color.parseColor(colorazione2.getTextContent());

        Node numSerie = parser.getDirectChild("_SERIALNUMBER");
        // serialNumber becomes an empty string when the XML has no _SERIALNUMBER node.
        serialNumber = numSerie == null ? "" : parser.getDirectChild("_SERIALNUMBER").getTextContent();

        Node hashtag = parser.getDirectChild("Hashtag");
        String hashtagVal = hashtag != null ? hashtag.getTextContent() : "";

        Node sitSala = parser.getDirectChild("NascondiSituazioneSale");
        // Absent flags default to false; present ones are converted by StringUtils.string2logic.
        boolean valNascondiSituazioneSale = sitSala != null ? (StringUtils.string2logic(sitSala.getTextContent())) : false;

        Node regDiscussione = parser.getDirectChild("RegistrazioneDiscussione");
        boolean valRegistrazioneDiscussione = regDiscussione != null ? (StringUtils.string2logic(regDiscussione.getTextContent())) : false;

        Node gmtOff = parser.getDirectChild("GMTOffset");
        String gmtString = null;
        // An offset with no sign gets a plus sign, so 2 becomes +2 while -5 is kept. Without a
        // GMTOffset node gmtString stays null, and SharedPreferences treats putString with a null
        // value as removing _N_GMT_OFFSET.
        if(gmtOff!=null){
            gmtString = gmtOff.getTextContent();
            if(!gmtString.startsWith("+") && !gmtString.startsWith("-")){
                gmtString = "+"+gmtString;
            }
        }

        Node menuTablet = parser.getDirectChild("PosizioneMenuTablet");
        String MenuTablet = menuTablet == null ? "" : parser.getDirectChild("PosizioneMenuTablet").getTextContent();

        // All preference writes from here to the commit below go through this one editor and are
        // saved together by a single synchronous commit.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("com.pellaTia.apptc20.F_META_TABLET" + idEvento, MenuTablet);
        editor.putString("serialNumber", serialNumber);
        editor.putInt("com.pellaTia.apptc20.SFONDO" + idEvento, verdino);
        editor.putInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, verdone);
        // Posted to the UI thread. When back_button exists and is not INVISIBLE, its text colour
        // animates from transparent to the main colour over 800 ms and its left compound drawable
        // is tinted. mutate() gives this button its own drawable state, so the tint does not
        // spread to other users of the same drawable. A left drawable must be present.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button bottone = (Button) findViewById(R.id.back_button);
                if (bottone != null && View.INVISIBLE != bottone.getVisibility()) {
                    int colorFrom = getResources().getColor(android.R.color.transparent);
                    int colorTo = ContainerActivity.this.verdone;
                    final Button finalBottone = bottone;
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.setDuration(800); // milliseconds
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            finalBottone.setTextColor((Integer) animator.getAnimatedValue());
                        }

                    });
                    colorAnimation.start();
                    Drawable d = bottone.getCompoundDrawables()[0].mutate();
                    d.setVisible(true, true);
                    d.setColorFilter(ContainerActivity.this.verdone, PorterDuff.Mode.SRC_ATOP);
                    bottone.setCompoundDrawables(d, null, null, null);
                }
            }
        });

        editor.putBoolean("com.pellaTia.apptc20.F_SITSALE" + idEvento, valNascondiSituazioneSale);
        editor.putBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento, valRegistrazioneDiscussione);
        // The programme document path is stored only when non-empty, so an event without one keeps
        // any path saved before.
        String programma = parser.getDirectChild("DocumentoProgrammaPath") != null ? parser.getDirectChild("DocumentoProgrammaPath").getTextContent() : "";
        if (!"".equals(programma)) {
            editor.putString("com.pellaTia.apptc20.PROGRAMMA" + idEvento, programma);
        }
        editor.putString("com.pellaTia.apptc20.HASHTAG" + idEvento, hashtagVal);
        editor.putString("_N_GMT_OFFSET", gmtString);
        editor.commit();

        Drawable floor = new ColorDrawable(verdino);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setBackgroundColor(verdino);
        toolbar.setTitleTextColor(verdone);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(verdone, PorterDuff.Mode.SRC_ATOP);
        }
        // The platform Toolbar has getOverflowIcon only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setColorFilter(verdone, PorterDuff.Mode.SRC_ATOP);
            }
        }

        if (this.mDrawerList != null) {
            this.mDrawerList.setBackgroundColor(verdino);
        }
        banner.setBackgroundColor(verdino);
        // Bottom-panel mode only. The home icon is tinted through a copy made from its constant
        // state, which leaves the shared R.drawable.home unchanged, and the semicircle and bar
        // take the background colour.
        if (mLayout != null) {
            iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.home);
            Drawable wrapped = drawable.getConstantState().newDrawable();
            wrapped.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
            iconaSezione.setImageDrawable(wrapped);
            ImageView semicirlce = (ImageView) findViewById(R.id.semicircle_iv);
            ImageView bar = (ImageView) findViewById(R.id.bar_iv);
            semicirlce.getBackground().setColorFilter(verdino, PorterDuff.Mode.SRC_ATOP);
            bar.setBackgroundColor(verdino);
        }
    }


    /**
     * Overload without a sliding panel, so bottom-panel background images are skipped.
     */
    public static void impostaImmaginiBanner(WauXMLDomParser parser, final Context contesto, String idEvento, final ImageView sfondo, final ArrayList<Bitmap> sponsorList) throws ParserConfigurationException, SAXException, IOException {
        impostaImmaginiBanner(parser, contesto, idEvento, sfondo, sponsorList, null);
    }

    /**
     * Picks phone or tablet resource names from the deviceName string, then scans the event's
     * Resources items by id substring. The first header match is downloaded into sfondo, and each
     * background match fills bottomPanelBackgroundImage when a panel is given. Each sponsor match
     * is appended to sponsorList when its download callback runs.
     */
    public static void impostaImmaginiBanner(WauXMLDomParser parser, final Context contesto, String idEvento, final ImageView sfondo, final ArrayList<Bitmap> sponsorList, SlidingUpPanel sotto) throws
            ParserConfigurationException, SAXException, IOException {
        NodeList elencoAllegati = parser.getAllDirectChildWithName("Resources");
        WauXMLDomParser domParser = new WauXMLDomParser(elencoAllegati, null, null, (String) null);

        String headerName;
        String backgroundName;
        String sponsorName;
       String dimensioneDisplay = contesto.getResources().getString(R.string.deviceName);
       // A deviceName of PHONE selects the smartphone names; any other value selects the tablet
       // names.
       if (dimensioneDisplay.equals("PHONE")) {
            headerName = "headerSmartphone";
            backgroundName = "homeSmartphone";
            sponsorName = "sponsorSmartphone";
        } else {
            headerName = "headerTablet";
            backgroundName = "homeTablet";
            sponsorName = "sponsorTablet";
        }
        boolean trovato = false;
        for (int i = 0; i < domParser.getItemsLength(); i++) {
            String idItemAllegato = domParser.getItemIdByIndex(i);

            Log.i("SFONDO", idItemAllegato);

            // trovato turns true as soon as the first header download starts, not when it
            // succeeds. Later header ids are then ignored, and the fallback below is used only
            // when no id matched.
            if (!trovato && idItemAllegato.contains(headerName)) {
                Log.i("SFONDO", "trovato header");
                Node srcNode = domParser.getChildWithName(domParser.getItem(idItemAllegato), "Src");
                // Html.fromHtml(...).toString() turns the Src text into plain text, unescaping
                // entities and dropping tags.
                String name = srcNode != null ? Html.fromHtml(srcNode.getTextContent()).toString() : "";

                AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File result) {
                        if(result!=null) {
                            Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
                            // Scales to the view's width while keeping the aspect ratio: a 1200 x
                            // 300 image in a 600 px wide view has ratio 4 and becomes 600 x 150.
                            float ratio = ((float) bmp.getWidth()) / bmp.getHeight();
                            Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, sfondo.getWidth(), (int) (sfondo.getWidth() / ratio), false);
                            sfondo.setImageBitmap(bmp2);
                        }
                    }
                };
                new TaskRunner().executeAsync(new AsyncFileFinder(contesto, name, null, onDataFetched, false));
                trovato = true;
            }
            // Unlike the header, every background match starts a download, provided a panel was
            // passed.
            if(sotto!=null && idItemAllegato.contains(backgroundName)) {

                Log.i("SFONDO", "sono nell'if");
                Log.i("SFONDO", idItemAllegato);

                Node srcNode = domParser.getChildWithName(domParser.getItem(idItemAllegato), "Src");
                String name = srcNode != null ? Html.fromHtml(srcNode.getTextContent()).toString() : "";
                Log.i("SFONDO", name);

                AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File result) {
                        if (result != null) {
                            Log.i("SFONDO", "metto il bitmap");

                            Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
                            Log.i("SFONDO", "set background");

                            // contesto must be an Activity for this cast. The view's height is set
                            // to its width times the image's height over its width: a 1080 px wide
                            // view and a 1000 x 500 bitmap give 540.
                            ImageView imageView = (ImageView) ((Activity) contesto).findViewById(R.id.bottomPanelBackgroundImage);
                            float ratio = imageView.getWidth() * (bmp.getHeight() / (float) bmp.getWidth());
                            imageView.getLayoutParams().height = Math.round(ratio);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                };
                new TaskRunner().executeAsync(new AsyncFileFinder(contesto, name, null, onDataFetched, false));
            }
        }
        // Fallback header decoded at once from AppActivity.bannerLocation when no Resources id
        // contained the header name.
        if (!trovato) {
            sfondo.setImageBitmap(BitmapFactory.decodeFile(AppActivity.bannerLocation));
        }
        for (int i = 0; i < domParser.getItemsLength(); i++) {
            String idItemAllegato = domParser.getItemIdByIndex(i);
            if (idItemAllegato.contains(sponsorName)) {
                // Sponsor file URLs come from StringUtils.getFileUrlFromXml, not from the Src node
                // used above. The bitmaps are appended in the order their callbacks run.
                String urlItem = StringUtils.getFileUrlFromXml(domParser, elencoAllegati, idItemAllegato);
                AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File result) {
                        if (result != null) {
                            Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
                            sponsorList.add(bmp);
                        }
                    }
                };
                new TaskRunner().executeAsync(new AsyncFileFinder(contesto, urlItem, null, onDataFetched, false));
            }
        }
    }


    /**
     * Reads the HOME file and keeps its parser. It shows the start help when HAHELP is set and
     * VISTOHELPAPP is not, then applies event data before the banner images. A null file does
     * nothing, and exceptions in the callback are only printed.
     */
    private void downloadFeatureEvento(final String idEvento) throws Exception {
        AbstractOnDataFetchedWithContext onDataFetched = new AbstractOnDataFetchedWithContext<File>(this) {
            @Override
            public void setDataInPageWithResult(File result) {
                if (result != null) {
                    try {
                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                        ContainerActivity.this.parser = parser;
                        if (prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false) && !prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false)) {
                            // creo il dialog help di avvio
                            GestoreHelp.creaDialogHelp(idEvento, this.context, "START", "1");
                        }
                        impostaDatiEvento(parser);
                        impostaImmaginiBanner(parser, ContainerActivity.this, idEvento, banner, sponsorList, mLayout);
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            }
        };
        new TaskRunner().executeAsync(new AsyncFileFinder(this, "HOME", null, onDataFetched, true));
    }


    /**
     * On a HOME change the event data is fetched again, the sponsor list is emptied, and the
     * current main-container fragment is committed again into the same container with a back-stack
     * entry. On a MENU_EVENTO change the bottom panel, when present, reloads its view.
     */
    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo) {
        if (tipo == Sezione.TipoSezione.HOME) {
            try {
                downloadFeatureEvento(idEvento);
                // The list is emptied right after the HOME fetch is started. New sponsor bitmaps
                // are added only by the banner callbacks that run once that fetch's result is
                // processed.
                sponsorList.clear();
                FragmentManager fmg = getFragmentManager();
                if (fmg != null) {
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        FragmentTransaction transaction = fmg.beginTransaction();
                        transaction.replace(R.id.fragment_container, fragment);
                        transaction.addToBackStack(fragment.getClass().getName());
                        transaction.commit();
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
        if (tipo == Sezione.TipoSezione.MENU_EVENTO) {
            Log.i("AGGIORNATO", "MENU");
            if (bottomPanel != null) {
                bottomPanel.ricaricaVista();
            }
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Empty until impostaDatiEvento reads it from the HOME XML.
     */
    private String serialNumber="";

    /**
     * Drawer mode only. Asks the menu to simulate a click on its first element with the flag
     * false; onActivityResult makes the same call with true after the ads screen.
     */
    public void selezionaPrimoNonProgrammaDrawer() {
        if (menuDinamicoSinistra!=null) {
            menuDinamicoSinistra.simulaClickSulPrimoElemento(false);
            Log.d("CLICK CONTAINER","click primo elemento riga 823");
        }
    }

    /**
     * Closes the drawer when the layout has one. The bottom panel is collapsed only when asked and
     * in bottom-panel mode, where bottomPanel exists alongside mLayout.
     */
    public void chiudiMenu(boolean bottomPanelCollassato){
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawerLayout!=null){
            drawerLayout.closeDrawers();
        }
        if (bottomPanelCollassato && mLayout!=null){
            bottomPanel.closeBottomPanel();
        }
    }

    public void apriMenu(boolean bottomPanelEspanso){
        if (bottomPanelEspanso && mLayout!=null){
            bottomPanel.openBottomPanel();
        }
    }

    /**
     * Same sequence as the news path: unlock the panel, turn a dragging panel into HIDDEN
     * internally, then request COLLAPSED.
     */
    public void collassaMenu(){
        if(mLayout!=null) {
            mLayout.canChangePosition(true);
            if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
            }
            mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
        }
    }

    public ImageView getIconaSezione() {
        return iconaSezione;
    }

    /**
     * Does nothing without drawer_layout. A tap on a navigation item only checks it and closes the
     * drawer. The action bar's home button shows the menu icon and opens the drawer through
     * onOptionsItemSelected.
     */
    public void configuraMenuSinistra() {
        final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawerLayout!=null){
            NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(final MenuItem item) {
                            item.setChecked(true);
                            drawerLayout.closeDrawers();
                            return true;
                        }
                    });
            if(getActionBar()!=null){
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
                getActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    /**
     * LOCK_MODE_UNLOCKED lets the drawer be swiped open again.
     */
    public void sbloccaMenuSinistra() {
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawerLayout!=null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes.
     */
    public void bloccaMenuSinistra() {
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if(drawerLayout!=null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * cliccato becomes true on the first menu choice. apertaNotifica becomes true once
     * apriNotifica has shown an info notification, which lifts the guard in onSceltaSelezionata.
     */
    boolean cliccato=false;
    private boolean apertaNotifica =false;

    /**
     * Downloads the event's advertising XML. A null result shows an error dialog whose OK button
     * finishes the activity; a failure while processing deletes the downloaded file and prints the
     * error. Otherwise it records ad menu ids, then either opens AdsActivity or tells the menu not
     * to wait, and in both cases goes on with downloadFeatureEvento.
     */
    private void downloadAds(final String idEvento) {
        AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                if (result != null) {
                    try {
                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                        for (int i = 0; i < parser.getItemsLength(); i++) {
                            String idAd = parser.getItemIdByIndex(i);
                            // save the ad's MenuId in the ads list of the event
                            Node item = parser.getItem(idAd);
                            Node childMenuId = parser.getChildWithName(item, "MenuId");
                            // Each ad with a MenuId is added to the per-event ELENCO_ADS string
                            // set. The stored set is copied into a new HashSet before adding,
                            // because a set returned by getStringSet must not be modified.
                            // Duplicates collapse, so an id seen twice is stored once.
                            if (childMenuId != null) {
                                String menuId = childMenuId.getTextContent();
                                SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                Set<String> adList = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
                                Set<String> newAdList;
                                if (adList == null) {
                                    newAdList = new HashSet<>();
                                } else {
                                    newAdList = new HashSet<>(adList);
                                }
                                newAdList.add(menuId);
                                editor.putStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, newAdList);
                                editor.commit();
                            }
                        }
                        // Only the items left after filterTwoDates on DataInizio and DataFine
                        // decide whether AdsActivity is shown.
                        parser.filterTwoDates("DataInizio", "DataFine", "MenuId", null);
                        if (parser.getItemsLength() > 0) {
                            Intent intent = new Intent(ContainerActivity.this, AdsActivity.class);
                            intent.putExtra("item", "");
                            intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_EVENTO);
                            // Request code 0 comes back through the last branch of
                            // onActivityResult: RESULT_OK clicks the first drawer entry, and
                            // RESULT_CANCELED finishes this activity.
                            ContainerActivity.this.startActivityForResult(intent, 0);
                            downloadFeatureEvento(idEvento);
                        } else {
                            if(menuDinamicoSinistra!=null){
                                menuDinamicoSinistra.setAspettaUtente(false);
                            }
                            downloadFeatureEvento(idEvento);
                        }
                    } catch (Exception e) {
                        // On failure the downloaded file is deleted before the error is printed.
                        result.delete();
                        handleException(e);
                    }
                } else {
                    AlertDialog.Builder build = new AlertDialog.Builder(ContainerActivity.this);
                    build.setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContainerActivity.this.finish();
                        }
                    }).setMessage(getString(R.string.errore_download)).create().show();
                }
            }
        };
        new TaskRunner().executeAsync(new AsyncOnlineFinder(this, XmlUrlCreator.ADVERTISING_EVENTO, onDataFetched, true));

    }

    /**
     * Three result routes: a scan (request code 49374 with a ZXing result), the televoter session
     * result (request code -1), and everything else, which includes the ads screen started with
     * request code 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (requestCode == 49374 && scanResult != null) {
            String barcodeLetto = scanResult.getContents();
            if (barcodeLetto != null) {
                AsyncOpenUrlTask taskOpenUrl = null;
                // The pending URL task comes from whichever menu started the scan, the bottom
                // panel or the drawer.
                if (isMenuFromBottom()) {
                    taskOpenUrl = BottomPanelEventoClickListener.urlTask;
                } else {
                    taskOpenUrl = MenuDinamicoGestoreClick.urlTask;
                }
                if (taskOpenUrl != null) {
                    String oldUrl = taskOpenUrl.getUrl();
                    // The scanned text replaces the [BARCODE] placeholder: a URL ending in
                    // code=[BARCODE] with a scan of 123 ends in code=123. With the remember flag,
                    // the filled URL is saved under a key built from the event id and the original
                    // URL.
                    String url = oldUrl.replace("[BARCODE]", barcodeLetto);
                    if(taskOpenUrl.getfRememberBarcode()){
                        prefs.edit().putString("com.pellaTia.apptc20.BARCODE."+idEvento+"."+oldUrl, url).apply();
                    }
                    // canCloseMenu is cleared before the task runs, so the WebPageFragment check
                    // in onSceltaSelezionata leaves the menu open. External-link and check-url
                    // tasks set it back to true and keep the menu open; other tasks close the menu
                    // here.
                    canCloseMenu = false;
                    taskOpenUrl.setUrl(url);
                    new TaskRunner().executeAsync(taskOpenUrl);
                    if (taskOpenUrl.getfLinkEsterni() || taskOpenUrl.getfCheckUrl()) {
                        //lascio aperto il menu
                        canCloseMenu = true;
                    } else {
                        chiudiMenu(isMenuFromBottom());
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("BARCODE", "RESULT_CANCELED");
            }
        } else if(requestCode == -1){
            if(resultCode == RESULT_OK){
                // The returned sessione string and id are passed on. Without data the position is
                // 0, and it becomes the id argument of onFragmentItemSelected.
                Bundle bundle = new Bundle();
                int position = 0;
                if(data != null){
                    bundle.putString("sessione", data.getStringExtra("sessione"));
                    position = data.getIntExtra("id", 0);
                }
                TelevoterDomandeFragment fragment = new TelevoterDomandeFragment();
                fragment.setArguments(bundle);
                onFragmentItemSelected(fragment, position, null);
            }
        } else {
            // RESULT_OK simulates a click on the first drawer entry and marks the ads as just
            // seen, provided the drawer menu is attached. RESULT_CANCELED closes this activity.
            if (resultCode == Activity.RESULT_OK && menuDinamicoSinistra!=null && menuDinamicoSinistra.isAdded()) {
                menuDinamicoSinistra.simulaClickSulPrimoElemento(true);
                menuDinamicoSinistra.setAppenaVistiAdd(true);
                Log.d("CLICK CONTAINER","click primo elemento riga 935");
            }
            if (resultCode == Activity.RESULT_CANCELED){
                finish();
            }
        }
    }

    public WauXMLDomParser getParser() {
        return parser;
    }

    /**
     * Shared by the menu callback, which reads and resets it after a WebPageFragment opens, and by
     * the barcode flow, which clears it.
     */
    public boolean canCloseMenu = true;

    /**
     * In bottom-panel mode with an empty back stack, back first works on the panel. A dragging
     * panel is set to EXPANDED internally and a collapsed or hidden one is expanded; only an
     * already expanded panel lets the default back action run. With back-stack entries, or in
     * drawer mode, the default handling applies.
     */
    @Override
    public void onBackPressed() {
        if (isMenuFromBottom()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager!=null && fragmentManager.getBackStackEntryCount() == 0) {
                mLayout.canChangePosition(true);
                if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
                    mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.EXPANDED);
                } else if (mLayout.getPanelState() == SlidingUpPanel.PanelState.EXPANDED) {
                    super.onBackPressed();
                } else {
                    mLayout.setPanelState(SlidingUpPanel.PanelState.EXPANDED);
                }
            } else if(fragmentManager!=null) {
                super.onBackPressed();
            }else{
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    public void refreshMenuView() {
        if(menuDinamicoSinistra!=null) {
            // Assumes the menu's list adapter is an ArrayAdapter of strings; a null adapter is
            // skipped.
            ArrayAdapter<String> listAdapter = (ArrayAdapter<String>) menuDinamicoSinistra.getListAdapter();
            if(listAdapter!=null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when there is no drawer toggle and the sliding panel exists. The barcode and back
     * handling use it to tell which menu is in charge.
     */
    public boolean isMenuFromBottom(){
        //le azioni dipendono molto da dove è stata scelta l'azione
        return mDrawerToggle == null ? mLayout != null : false;
    }

    /**
     * The skip flag in the ProtectedApps preferences is set either by the negative button or right
     * away when the target system settings activity cannot be resolved, so after that the check is
     * not repeated. Cancel leaves the flag unset, and the prompt returns on a later onCreate.
     */
    private void ifHuaweiAlert() {

        SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        boolean skipMessage = preferences.getBoolean("skipProtectedAppsMessage", false);
        final SharedPreferences.Editor e = preferences.edit();
        if (!skipMessage) {
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent)) {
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
                                e.putBoolean("skipProtectedAppsMessage", true);
                                e.apply();
                            }
                        })
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
            } else {
                e.putBoolean("skipProtectedAppsMessage", true);
                e.apply();
            }
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Opens, by explicit component, the same settings activity that isCallable found before the
     * dialog offered it.
     */
    private void huaweiProtectedApps() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        startActivity(intent);
    }

    /**
     * Code 123 shares from PhotoPager2 when granted and shows a toast otherwise. Code 49374 passes
     * the first grant result to GenericUtils to open the camera. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    PhotoPager2.share(this);
                }else{
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            case 49374:
                GenericUtils.openCameraFromRequestPermission(this,getFragmentManager(),grantResults[0]);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Takes a View, the signature used by click handlers declared in layout XML. It clears the
     * barcode cache in prefs through GenericUtils and confirms with a toast.
     */
    public void clearBarcode(View view) {
        GenericUtils.clearBarcodeCache(prefs);
        AlertDialogUtils.createToastAndShow(this, getResources().getString(R.string.barcode_cleaned));
    }
}
