/*
 * Builds the program menu screen and its action-bar search. The XML button nodes and colour nodes
 * must be set through the two setters before the view is created, because onViewCreated hands them
 * with the colours read in onCreate to MenuProgrammaOMenuEventoViewCreator, and a tap on a button
 * opens a LoadingMenuProgrammaFragment through the host's OnRowSelectedListener. The static
 * creaRicerca and creaRicercaInt wire a SearchView whose query and suggestion listeners share one
 * main-thread Handler and a single pending Runnable, so each new keystroke or submit cancels the
 * search still waiting. The static aggiornaProgramma downloads a program update, loads it into the
 * database and clears the cached PROGRAMMA folder.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.LoadingMenuProgrammaFragment;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.preferiti.GestoreSessioniPreferite;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.w3c.dom.NodeList;

/**
 * The hosting activity must implement OnRowSelectedListener, because onAttach casts it and every
 * navigation from this screen goes through that callback.
 */
public class MenuProgrammaFragment extends BasicFragment implements
        SezioneCambiataListener {

    static boolean daAggiornare;
    private TCDBHelper dbHelper;
    private ProgressDialog pDial;
    /**
     * Colour nodes passed unchanged to the view creator in onViewCreated; they are null there
     * unless setColoriBottoni was called first.
     */
    NodeList coloriBottoni;
    /**
     * Button nodes laid out by creaLayout in onViewCreated; they too must be set before the view
     * is created.
     */
    NodeList pulsanti;
    /**
     * Main and background colours resolved once in onCreate, then reused for the buttons and the
     * search styling.
     */
    private int coloreP;
    private int coloreS;
    /**
     * Event id from preferences, with "appMULTI" already mapped to "0"; it is forwarded to every
     * loading fragment opened by a click.
     */
    private String idEvento;
    private SharedPreferences prefs;
    /**
     * Host activity cast in onAttach; both click and the submitted search navigate through it.
     */
    protected OnRowSelectedListener mCallback;

    /**
     * Kept from onCreateOptionsMenu so the inflated menu stays reachable after the options menu
     * has been built.
     */
    Menu menu;

    View vista;

    private Boolean mostraHelp = false;

    public void setColoriBottoni(NodeList coloriBottoni) {
        this.coloriBottoni = coloriBottoni;
    }

    public void setPulsanti(NodeList pulsanti) {
        this.pulsanti = pulsanti;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // Rethrowing with the host's toString in the message names the activity that lacks the
            // interface, instead of surfacing a bare cast error.
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRowSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ONCREATE", "ONCREATE");

        prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);

        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
                null);

        // The multi-event id is stored as "appMULTI" but handled as "0" from here on;
        // aggiornaProgramma maps "0" back to "appMULTI" when it builds folder paths.
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }

        // Each colour is looked up in three steps: the event-specific key (e.g. "...SFONDO42"),
        // then the "appMULTI" key, then the platform light background. If no event id is stored,
        // concatenation makes the first key "...SFONDOnull".
        coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI",
                        getResources().getColor(
                                android.R.color.background_light)));
        coloreP = prefs
                .getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                        prefs.getInt(
                                "com.pellaTia.apptc20.PRINCIPALE"
                                        + "appMULTI",
                                getResources().getColor(
                                        android.R.color.background_light)));

        // getArguments() must be non-null here, so the fragment must always be created with an
        // arguments bundle.
        mostraHelp = getArguments().getBoolean("haHelp", false);

        // Without this call onCreateOptionsMenu is never invoked and the search view is never
        // configured.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setDisplayShowCustomEnabled(false);
        // Registration is paired with the removal in onPause, so the notification singleton holds
        // this fragment only while it is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }


    /**
     * Downloads the program update for an event and, in doWithFile, parses it into the database,
     * empties the cached PROGRAMMA folder and then posts afterUpdate to the UI thread. idEvento
     * must be non-null, and c must be an Activity whenever afterUpdate is given, because of the
     * cast below.
     */
    public static void aggiornaProgramma(final Context c,
                                         final String idEvento, final Runnable afterUpdate) {

        // Files for event "0" live under "appMULTI", so the download folder and the PROGRAMMA
        // folder cleared below always resolve to the same place.
        String path = c.getFilesDir().getAbsolutePath() + File.separator
                + (idEvento.equals("0") ? "appMULTI" : idEvento);

        XmlUrlCreator x = new XmlUrlCreator(c, null, idEvento);

        HttpToFileTask dld = new HttpToFileTask(path,
                x.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE"), c, false) {
            @Override
            protected void doWithFile(File f) throws Exception {

                TCDBHelper tcdb = TCDBHelper.getInstance(context);

                // The whole downloaded file is read into a single string before the database is
                // rebuilt from it.
                String str = tcdb.inputStreamToString(new FileInputStream(f));

                tcdb.updateDBProgrammaFromString(str, null);

                // This path uses the same "appMULTI" mapping as the download path, so for "0" it
                // points at the "appMULTI" folder.
                File programmaDir = new File(
                        context.getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento) + File.separator + "PROGRAMMA");

                // Only the folder's direct entries are deleted; File.delete on a directory that
                // still has entries returns false, so the folder itself is then left in place.
                if (programmaDir.isDirectory()) {
                    for (File fil : programmaDir.listFiles()) {
                        fil.delete();
                    }
                }

                programmaDir.delete();

                // Runs on the UI thread so the callback can touch views; the cast throws
                // ClassCastException if the task's context is not an Activity.
                if (afterUpdate != null)
                    ((Activity) context).runOnUiThread(afterUpdate);
            }

        };


        // The remote URL is the task parameter, while the local path and local URL were fixed when
        // the task was constructed.
        dld.execute(x.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.programma_menu_layout, null);
        Log.i("ONCREATEVIEW", "ONCREATEVIEW");

        return v;
    }


    /**
     * Always returns a LoadingMenuProgrammaFragment configured with the event, the clicked tag,
     * the callback and the shared DB helper. The same Bundle instance the caller passes becomes
     * its arguments.
     */
    public static Fragment getFragment(Activity activity, Bundle arg, String idEvento, String tag, OnRowSelectedListener mCallback) {
        Fragment f;


        TCDBHelper tcdb = TCDBHelper.getInstance(activity);

        LoadingMenuProgrammaFragment p = new LoadingMenuProgrammaFragment();
        p.setParameters(idEvento, tag, mCallback, tcdb);

        p.setArguments(arg);

        f = p;
        return f;

    }


    private void click(View v) {

        // The button's tag must be a String, or this cast throws; the view creator's getTagForView
        // builds such tags as "tag function".
        String str = (String) v.getTag();

        Fragment f = getFragment(getActivity(), getArguments(), idEvento, str, mCallback);


        Log.d("LENTEZZA", "click " + new Date());

        // Uses this fragment's id as the container id, so the host can swap the new fragment into
        // the place of this menu.
        mCallback.onFragmentItemSelected(f, this.getId(), null);

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ScrollView mainScroller = (ScrollView) v
                .findViewById(R.id.button_container);

        try {

            View.OnClickListener click = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    click(v);
                }
            };

            MenuProgrammaOMenuEventoViewCreator creator = new MenuProgrammaOMenuEventoViewCreator(
                    getActivity(), coloriBottoni, coloreP, coloreS, mainScroller, true, "I");

            LinearLayout l = creator.creaLayout(pulsanti, click);

            // Bottom padding of the altezza_totale_menu dimension lets the last buttons scroll
            // clear of an area of that height.
            l.setPadding(0, 0, 0, getResources()
                    .getDimensionPixelOffset(R.dimen.altezza_totale_menu));

            mainScroller.addView(l);

        } catch (Exception e) {
            // Any failure while building the buttons, such as null nodes or bad XML values, is
            // handed to ContainerActivity and leaves the scroller empty.
            ContainerActivity.handleException(e);


        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.programma_actionbar_menu, menu);

        // prefs is re-read if still null, because this callback can come before onCreate has
        // stored it.
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(
                    "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        }

        creaRicerca(menu, getActivity(), coloreP, coloreS, this, mCallback);

        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Static so other fragments can install the same search. f1 must carry an arguments bundle,
     * because its "tag1" value scopes every search and is forwarded to the results fragment. Both
     * listeners built here share one Handler and a single pending Runnable.
     */
    public static void creaRicerca(Menu menu, final Context context, int colorePrincipale, int coloreSecondario, Fragment f1, OnRowSelectedListener onParentFragmentSelected) {

        final Fragment frag = f1;

        final TCDBHelper tcdb = TCDBHelper.getInstance(context);

        final Menu menu2 = menu;

        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

            // Searches are posted to the main looper, so Searcher.find and the suggestion update
            // run on the UI thread after a 100 ms delay.
            Handler serachHandler = new Handler(Looper.getMainLooper());

            Runnable searchRunnable;

            @Override
            public boolean onQueryTextSubmit(String query) {

                final String querysearch = query;

                SharedPreferences prefs = context
                        .getSharedPreferences(
                                "com.pellaTia.apptc20", Context.MODE_PRIVATE);

                // Unlike onCreate, an unset event id falls back to "" here; "appMULTI" is mapped
                // to "0" the same way.
                String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

                if ("appMULTI".equals(idEvento)) {
                    idEvento = "0";
                }

                // When the program for the event is not in the database yet, a submit does nothing
                // and is still reported as handled.
                if (tcdb.isProgrammFilled(idEvento)) {
                    menu2.findItem(R.id.action_search).collapseActionView();

                    // Cancelling the pending Runnable stops a suggestion search from
                    // onQueryTextChange from running after the submit.
                    if (searchRunnable != null) {
                        serachHandler.removeCallbacks(searchRunnable);
                    }

                    searchRunnable = new Runnable() {

                        @Override
                        public void run() {

                            // The result array is read by position: index 0 to 4 become the
                            // sessioni, relazioni, sale, persone and tags lists below, so find
                            // must return at least five lists.
                            ArrayList<BeanInterface>[] result = Searcher
                                    .find(context, tcdb, querysearch, (String) frag.getArguments().get("tag1"), null);

                            // With all five lists empty, a no-results dialog is shown instead of
                            // navigating; e.g. sizes 0, 2, 0, 0, 0 add up to 2 and open the list.
                            if (result[0].size()
                                    + result[1].size()
                                    + result[2].size()
                                    + result[3].size()
                                    + result[4].size() != 0) {

                                TrovatiListFragment f = new TrovatiListFragment();

                                Bundle b = new Bundle();

                                b.putSerializable("sessioni",
                                        result[0]);
                                b.putSerializable("relazioni",
                                        result[1]);
                                b.putSerializable("sale", result[2]);
                                b.putSerializable("persone",
                                        result[3]);
                                b.putSerializable("tags",
                                        result[4]);

                                b.putString("tag1", frag.getArguments().getString("tag1"));

                                f.setArguments(b);

                                // The results fragment takes the container of the fragment that
                                // owns the search.
                                onParentFragmentSelected.onFragmentItemSelected(f, frag.getId(), null);

                            } else {
                                Searcher.showDialogNoRisultati(context);
                            }
                        }
                    };

                    serachHandler.postDelayed(searchRunnable, 100);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("SEARCH_HANDLER", "INIZIO " + new Date());
                final String newText2 = newText;

                // Debounce: each keystroke cancels the Runnable still pending and posts a new one
                // 100 ms later, so typing "a" then "b" within 100 ms searches only "ab". A missing
                // DB helper instead collapses the search and shows a "data not ready" toast.
                final TCDBHelper tcdb = TCDBHelper.getInstance(context);

                if (tcdb != null) {

                    if (searchRunnable != null) {
                        serachHandler.removeCallbacks(searchRunnable);
                    }


                    searchRunnable = new Runnable() {

                        @Override
                        public void run() {

                            Log.d("SEARCH_HANDLER", "inizio search " + new Date());

                            ArrayList<BeanInterface>[] result = Searcher.find(
                                    context, tcdb, newText2, (String) frag.getArguments().get("tag1"), null);

                            Log.d("SEARCH_HANDLER", "inizio loadHistory " + new Date());
                            // Carico lo storico dei risultati
                            loadHistory((Activity) context, newText2, result, menu2, tcdb);
                            Log.d("SEARCH_HANDLER", "fine loadHistory " + new Date());
                        }
                    };

                    serachHandler.postDelayed(searchRunnable, 100);

                } else {
                    menu2.findItem(R.id.action_search).collapseActionView();
                    Toast.makeText(context, context.getResources().getString(R.string.dati_non_pronti), Toast.LENGTH_SHORT).show();
                }

                Log.d("SEARCH_HANDLER", "FINE " + new Date());
                return true;
            }
        };

        final SearchView search = ((SearchView)menu.findItem(R.id.action_search)
                .getActionView());

        // Both selecting and clicking a suggestion write its text back with submit=true, so either
        // path ends in onQueryTextSubmit.
        SearchView.OnSuggestionListener searchSuggerimentoListener = new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {

                // The adapter must be the SuggestionAdapter installed by loadHistory; before the
                // first suggestion search has run, this cast fails.
                String selectedText = ((SuggestionAdapter) search.getSuggestionsAdapter()).getTextItem(position);

                search.setQuery(selectedText, true);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                String selectedText = ((SuggestionAdapter) search.getSuggestionsAdapter()).getTextItem(position);
                search.setQuery(selectedText, true);
                return true;
            }

        };


        creaRicercaInt(menu, context, colorePrincipale, coloreSecondario, f1, onParentFragmentSelected, queryListener, searchSuggerimentoListener);

    }

    /**
     * Styles the action-bar SearchView with the given colours and attaches the listeners. context
     * must be an Activity, since it is cast to read the searchable info and to set the up
     * indicator.
     */
    public static void creaRicercaInt(Menu menu, final Context context, int colorePrincipale, int coloreSecondario, final Fragment f1, final OnRowSelectedListener onParentFragmentSelected, final SearchView.OnQueryTextListener queryListener, final SearchView.OnSuggestionListener suggestionListener) {
        // Get the SearchView and set the searchable configuration


        final SearchManager searchManager = (SearchManager) context
                .getSystemService(Context.SEARCH_SERVICE);

        final SearchView search = ((SearchView) menu.findItem(R.id.action_search)
                .getActionView());

        search.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        search.setSearchableInfo(searchManager
                .getSearchableInfo(((Activity) context).getComponentName()));

        // Recolours every TextView nested anywhere inside the SearchView, including its query
        // field.
        Collection<TextView> childs = findChildrenByClass(search,
                TextView.class);

        for (TextView tv : childs) {
            tv.setTextColor(colorePrincipale);
        }


        ArrayList<ImageView> lista_img = new ArrayList<ImageView>();

        search.setActivated(false);

        Drawable img = context.getResources().getDrawable(android.R.drawable.ic_menu_search);

        img.setColorFilter(colorePrincipale,
                PorterDuff.Mode.SRC_ATOP);

        menu.findItem(R.id.action_search).setIcon(img);

        img = context.getResources().getDrawable(R.drawable.arrow_left_black);

        img.setColorFilter(colorePrincipale,
                PorterDuff.Mode.SRC_ATOP);

        ((Activity) context).getActionBar().setHomeAsUpIndicator(img);

        // A large max width lets the expanded SearchView take the full action-bar width set by the
        // MATCH_PARENT params above.
        search.setMaxWidth(5000);

        // The listeners are attached only 100 ms later on the main looper, so query changes made
        // before then reach neither listener.
        Handler h = new Handler(Looper.getMainLooper());

        h.postDelayed(new Runnable() {

            @Override
            public void run() {

                search.setOnQueryTextListener(queryListener);
                Log.d("LENTEZZA", "settato Query " + new Date());
                search.setOnSuggestionListener(suggestionListener);
                Log.d("LENTEZZA", "settato Suggestion " + new Date());
            }


        }, 100);

    }

    /**
     * Depth-first collection of every descendant assignable to clazz.
     */
    private static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup,
                                                                      Class<V> clazz) {

        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());

    }

    private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup,
                                                                        Class<V> clazz, Collection<V> childrenFound) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            final View child = viewGroup.getChildAt(i);

            // isAssignableFrom also matches subclasses; for example an AutoCompleteTextView counts
            // as a TextView.
            if (clazz.isAssignableFrom(child.getClass())) {
                childrenFound.add((V) child);
            }

            // A matching ViewGroup is both added and descended into, so matches nested inside it
            // are collected too.
            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }

        }

        return childrenFound;
    }

    /**
     * Flattens the search results into a cursor with "_id" and "text" columns, one row per item
     * across all result groups, and installs it with the raw results in a new SuggestionAdapter.
     * "_id" restarts at 0 for each group, so 3 sessions and 2 relations give ids 0, 1, 2, 0, 1.
     * With no results the cursor is empty and the "default" row values are never added.
     */
    public static void loadHistory(Activity activity, String newText,
                                   ArrayList<BeanInterface>[] result, Menu menu, TCDBHelper tcdb) {

        Object[] row = new Object[2];
        String[] columns = new String[2];
        columns[0] = "_id";
        columns[1] = "text";
        row[0] = 0;
        row[1] = "default";

        MatrixCursor matrixCursor = new MatrixCursor(columns);

        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].size(); j++) {
                row[0] = j;
                // The text column holds the bean object itself rather than a string; the same row
                // array is refilled for every addRow.
                row[1] = result[i].get(j);
                matrixCursor.addRow(row);
            }
        }

        final SearchManager searchManager = (SearchManager) activity
                .getSystemService(Context.SEARCH_SERVICE);

        final SearchView search = ((SearchView) menu.findItem(R.id.action_search)
                .getActionView());

        search.setSuggestionsAdapter(new SuggestionAdapter(activity, matrixCursor, result));
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {

    }

    /**
     * Static helpers that return favourite relations and sessions, or the sessions of an event
     * selected by notes.
     */
    public static class AgendaGetter {

        public static ArrayList<RelazioniBean> getListRelazioni(Activity a) {


            GestoreRelazioniPreferite relazioniPref = new GestoreRelazioniPreferite(a);

            Set<RelazioniBean> relazioniSet = relazioniPref.getListaRelazioniPreferite();
            ArrayList<RelazioniBean> relazioni = new ArrayList<RelazioniBean>(relazioniSet);

            // Copying the set into a list and sorting it gives an order set by the bean's
            // comparator rather than by set iteration order.
            Collections.sort(relazioni, RelazioniBean.getComparator());

            return relazioni;

        }

        public static ArrayList<SessioniBean> getListSessioni(Activity a) {


            GestoreSessioniPreferite sessioniPref = new GestoreSessioniPreferite(a);

            Set<SessioniBean> sessioniSet = sessioniPref.getListaRelazioniPreferite();
            ArrayList<SessioniBean> relazioni = new ArrayList<SessioniBean>(sessioniSet);

            Collections.sort(relazioni, SessioniBean.getComparator());

            return relazioni;

        }

        /**
         * getDatas receives a SessioniBean whose NOTE and ID_EVENTO are set, and each returned
         * item is cast to SessioniBean, which throws if another bean type comes back.
         */
        public static ArrayList<SessioniBean> getListSessioniNote(Activity a, String idEvento) {


            TCDBHelper dbHelper = TCDBHelper.getInstance(a);

            SessioniBean sessioni = new SessioniBean();
            sessioni.set_NOTE("NOT_#NULL#_");
            sessioni.set_ID_EVENTO(idEvento);

            ArrayList<BeanInterface> o_list_sessioni = dbHelper.getDatas(sessioni);

            ArrayList<SessioniBean> b_list_sessioni = new ArrayList<SessioniBean>();

            for (int i = 0; i < o_list_sessioni.size(); i++) {
                b_list_sessioni.add((SessioniBean) o_list_sessioni.get(i));
            }

            return b_list_sessioni;

        }

    }

}
