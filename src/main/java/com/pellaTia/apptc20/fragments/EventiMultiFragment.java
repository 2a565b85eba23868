/*
 * Shows a list of events read from an XML file and splits it by date into four tabs (all, past,
 * present, future), or into a single list with the tabs hidden when the ordering argument is "D".
 * Loading takes two passes through caricaLista: when no parser exists, it fetches the file
 * asynchronously (from the network after a refresh, otherwise from local storage). scaricataLista
 * then parses the file and selects a tab, and that selection calls caricaLista again, which now
 * filters the parsed items and installs an EventiAdapter. The domParser, the idsFiltrati cache and
 * the aggiornamentoSezione flag are shared by these steps and by the refresh, search and
 * data-changed hooks.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.adapter.EventiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Classe che gestisce la visualizzazione della lista degli eventi all'interno dell'app
 */
public class EventiMultiFragment extends SectionFragment implements SezioneCambiataListener {

    /**
     * Cache of event ID lists under the keys "Passati", "Presenti", "Futuri" and "Tutti";
     * dividiPerData fills all four keys in one pass.
     */
    private HashMap<String, ArrayList<String>> idsFiltrati = new HashMap<>();
    private ProgressDialog dialog;
    /**
     * When true, reselecting the current tab reloads the list, and scaricataLista reloads the
     * requested tab directly instead of choosing one from the ordering argument.
     */
    private boolean aggiornamentoSezione = false;
    /**
     * Set by refreshContent so that the next fetch goes online instead of reading the local file;
     * the online callback clears it again.
     */
    private boolean prendiOnline = false;
    /**
     * Main and background colours for the tabs and search bar, read by creaColori from per-event
     * preference keys.
     */
    private int verdone, verdino;
    private Menu menu;
    private SharedPreferences prefs;
    private String categoria, ordinamento, idEvento;
    /**
     * onPause records the selected tab here, and onResume reselects it once, then clears the flag.
     */
    private boolean paused = false;
    private TabLayout.Tab tabInPause;

    /**
     * Current search text, passed to each new EventiAdapter and to domParser.refilter; an empty
     * string means no filter.
     */
    private String testoRicerca = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        domParser = null;
        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
                Context.MODE_PRIVATE);

        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The "appMULTI" event ID is stored as "0", so the colour keys and the push registration
        // in aggiornaToken use the same value.
        if (idEvento.equals("appMULTI")) {
            idEvento = "0";
        }
        // This must run after idEvento is set, because the colour preference keys are built from
        // it.
        creaColori();

        categoria = getArguments().getString("idCat", "");
        ordinamento = getArguments().getString("ordinamento", "");
        // imposto la dialog di caricamento
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The dialog stays up until caricaLista has set an adapter, or until onPause dismisses it.
        dialog.show();

    }

    private TabLayout.OnTabSelectedListener tabListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Selecting a tab loads the list filtered for that tab's label, so the label text decides
        // the filter in caricaLista.
        tabListener = new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    caricaLista((String) tab.getText());
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab reloads only during a refresh or data change; otherwise
                // tapping the active tab again does nothing.
                if (aggiornamentoSezione) {
                    try {
                        caricaLista((String) tab.getText());
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                }
            }
        };
        // The tab order fixes the indexes used by selectTabAt: 0 all, 1 past, 2 present, 3 future,
        // which is the mapping scaricataLista applies to the codes T, P, R and F.
        createTabs(
                new String[]{
                        getResources().getString(R.string.tutti),
                        getResources().getString(R.string.passati),
                        getResources().getString(R.string.presenti),
                        getResources().getString(R.string.futuri)},
                verdone, verdino);
        setTabListener(tabListener);
        return v;
    }

    /**
     * Each colour is looked up first under the event-specific key, then under the "appMULTI" key,
     * and finally falls back to the platform light background colour.
     */
    private void creaColori() {

        verdino = prefs.getInt(
                "com.pellaTia.apptc20.SFONDO"
                        + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                        getResources().getColor(android.R.color.background_light)));

        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
                        + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        getResources().getColor(android.R.color.background_light)));

    }

    @Override
    public void onResume() {
        super.onResume();
        // With ordering "D" there are no tabs, so the full list is loaded directly; other codes
        // rely on tab selection to trigger loading.
        if ("D".equals(ordinamento)) {
            setTabVisible(false);
            try {
                caricaLista(getResources().getString(R.string.tutti));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setTabVisible(true);
            // Selecting tab 0 starts loading; after a pause, the tab recorded in onPause is then
            // reselected so the user returns to the same filter.
            selectTabAt(0);
            if (paused) {
                paused = false;
                selectTabAt(tabInPause.getPosition());
            }
        }
        // Registration here pairs with the removal in onPause, so data-change notifications reach
        // onSezioneCambiata only while the fragment is resumed.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
                this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.eventi_actionbar_menu, menu);

        // Filtering happens only on submit: the text is stored, the current EventiAdapter is
        // redrawn and the parser is refiltered.
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                testoRicerca = s;
                if (getListView().getAdapter() instanceof EventiAdapter)
                    ((EventiAdapter) getListView().getAdapter()).notifyDataSetChanged();
                if (domParser != null)
                    domParser.refilter(testoRicerca);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves each keystroke to the SearchView's default handling, so
                // typing alone does not filter the list.
                return false;
            }
        };


        // The shared helper builds the search action with this fragment's colours and the query
        // listener above.
        MenuProgrammaFragment.creaRicercaInt(menu, getActivity(), verdone, verdino, null, mCallback, listener, null);

        menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {


                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search field clears the text and refilters with an empty string,
                // which brings back the unfiltered list.
                testoRicerca = "";
                if (getListView().getAdapter() instanceof EventiAdapter)
                    ((EventiAdapter) getListView().getAdapter()).notifyDataSetChanged();
                if (domParser != null)
                    domParser.refilter(testoRicerca);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);


        // The inflated menu is kept in a field after the base class has handled it.
        this.menu = menu;

    }

    /**
     * Carica e mostra la lista
     *
     * @throws Exception
     */
    private void caricaLista(final String tab) throws Exception {
        Log.w("EVENTI", "chiamata caricoLista su " + tab);

        // A null parser means nothing is parsed yet, or a refresh or data change has discarded it,
        // so the file is fetched and this method runs again after parsing.
        if (domParser == null) {
            Log.w("EVENTI", "caricoLista");
            if (prendiOnline) {
                // The cached event logo folder is emptied before an online fetch; its files are
                // deleted first because File.delete removes a directory only when it is empty.
                File f = new File(getActivity().getFilesDir()
                        .getAbsolutePath()
                        + File.separator
                        + "appMULTI"
                        + File.separator + "loghiEventi");
                if (f.isDirectory()) {
                    for (File ff : f.listFiles())
                        ff.delete();
                }
                f.delete();
                // The flags are cleared only after scaricataLista returns, because scaricataLista
                // reads aggiornamentoSezione to decide between reloading the current tab and
                // choosing a tab.
                AbstractOnDataFetched callback = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File a) {
                        scaricataLista(tab, a);
                        aggiornamentoSezione = false;
                        prendiOnline = false;

                        // Ends the swipe-refresh animation that refreshContent's online reload
                        // started.
                        mSwipeRefreshLayout.setRefreshing(false);

                        Log.w("EVENTI", "aggsezione = false dom null");
                    }
                };
                TaskRunner runner = new TaskRunner();
                // Online fetch of the events XML; the fetched file is handed to the callback on
                // completion.
                runner.executeAsync((new AsyncOnlineFinder(getContext(), XmlUrlCreator.EVENTI, callback, true)));
            } else {
                AbstractOnDataFetched callback = new AbstractOnDataFetched<File>() {
                    @Override
                    public void setDataInPageWithResult(File a) {
                        scaricataLista(tab, a);
                        aggiornamentoSezione = false;

                        Log.w("EVENTI", "aggsezione = false dom null");

                    }
                };
                TaskRunner runner = new TaskRunner();
                // Local lookup of the same events file, used for normal loads without a refresh.
                runner.executeAsync((new AsyncFileFinder(getContext(), XmlUrlCreator.EVENTI, null, callback, true)));
            }
        } else {
            Log.w("EVENTI", "lista caricata");

            // The tab label is matched against the four localized strings; the matching ID list
            // becomes the parser's filtered item set, and a label that matches none keeps the
            // previous filter.
            if (getResources().getString(R.string.tutti).equals(tab)) {
                domParser.setFilteredItems(getEventiTutti(domParser));

                Log.w("EVENTI", "dati eventi tutti");

            } else if (getResources().getString(R.string.passati).equals(tab)) {
                domParser.setFilteredItems(getEventiPassati(domParser));

                Log.w("EVENTI", "dati eventi passati");

            } else if (getResources().getString(R.string.presenti)
                    .equals(tab)) {
                domParser.setFilteredItems(getEventiPresenti(domParser));

                Log.w("EVENTI", "dati eventi presenti");


            } else if (getResources().getString(R.string.futuri).equals(tab)) {
                domParser.setFilteredItems(getEventiFuturi(domParser));
                Log.w("EVENTI", "dati eventi futuri");
            }


            Log.w("EVENTI", "faccio adapter");

            // Maps each list row view to the XML child whose text fills it: the title gets "Nome"
            // and the place gets "_V_SEDE_EVENTO".
            HashMap<Integer, String> map = new HashMap<>();
            map.put(R.id.eventi_list_item_title, "Nome");
            map.put(R.id.eventi_list_item_luogo,
                    "_V_SEDE_EVENTO");
            EventiAdapter adapter = new EventiAdapter(
                    getActivity(), map, domParser, testoRicerca);

            Log.w("EVENTI", "metto l'adapter");

            setListAdapter(adapter);

            Log.w("EVENTI", "messo adapter");
            // The first completed load closes the loading dialog opened in onCreate.
            if (dialog != null)
                dialog.dismiss();
            aggiornamentoSezione = false;

            Log.w("EVENTI", "aggsezione = false dom diverso null");

        }
    }

    /**
     * Scaricata lista viene eseguito quando l'asynctask è finito ed è pronto il
     * risultato da dare al parser
     */
    private void scaricataLista(String tab, File mCurrentPhotoPath) {

        Log.w("EVENTI", "parso lista");
        // A null file means the fetch produced nothing, so the list falls back to an empty
        // ArrayAdapter.
        if (mCurrentPhotoPath != null) {
            try {
                // The parser reads the file with the "EventiCategorieEventiAppId" filter set to
                // the category argument, so only that category's events count in the tab lists.
                domParser = new WauXMLDomParser(null, new FileInputStream(
                        mCurrentPhotoPath), "EventiCategorieEventiAppId",
                        categoria);
                if (!aggiornamentoSezione) {
                    // controllo del selectAt tab
                    Log.w("EVENTI",
                            "ho parsato, scelgo la tab da selezionare");
                    // The ordering codes pick the initial tab: T is all, P past, R present and F
                    // future; D loads the full list without tabs. Selecting a tab calls
                    // caricaLista through the tab listener.
                    if ("T".equals(ordinamento)) {
                        selectTabAt(0);
                    } else if ("P".equals(ordinamento)) {
                        selectTabAt(1);
                    } else if ("R".equals(ordinamento)) {
                        selectTabAt(2);
                    } else if ("F".equals(ordinamento)) {
                        selectTabAt(3);
                    } else if ("D".equals(ordinamento)) {
                        caricaLista(getResources().getString(R.string.tutti));
                    } else {
                        // con pochi eventi si mostra la lista completa
                        if (domParser.getItemsLength() < 6) {
                            // With fewer than 6 items the full list is shown; the flag is raised
                            // around the call so that, if tab 0 is already selected, the reselect
                            // still reloads.
                            aggiornamentoSezione = true;
                            selectTabAt(0);
                            Log.w("EVENTI", "selezioni tutti");
                            aggiornamentoSezione = false;
                            return;
                        }
                        // Otherwise the default tab is present if any event is current, then
                        // future, and all only when every event is past; for example, zero present
                        // and three future events open tab 3.
                        if (getEventiPresenti(domParser).size() > 0) {
                            // se ci sono eventi presenti
                            selectTabAt(2);
                            Log.w("EVENTI", "selezioni presenti");
                        } else if (getEventiFuturi(domParser).size() > 0) {
                            // se ci sono eventi futuri
                            selectTabAt(3);
                            Log.w("EVENTI", "selezioni futuri");
                        } else {
                            // se ci sono solo passati
                            aggiornamentoSezione = true;
                            selectTabAt(0);
                            aggiornamentoSezione = false;
                            Log.w("EVENTI", "selezioni tutti (else)");
                        }
                    }
                } else {
                    // During a refresh or data change, the tab the load was requested for is
                    // reloaded directly, keeping the user's current tab.
                    caricaLista(tab);
                }

            } catch (Exception e) {
                Log.w("EVENTI", "errore in parsing");

                ContainerActivity.handleException(e);
                // A file that fails to parse is deleted, so the next load fetches it again instead
                // of reusing it.
                new File(mCurrentPhotoPath.getAbsolutePath()).delete();
                if (getActivity() != null)
                    AlertDialogUtils.createToastAndShow(getActivity(), getActivity()
                                    .getResources().getString(
                                            R.string.errore_caricamento));
            }
        } else {
            Log.w("EVENTI", "faccio adapter se il restult è null");
            setListAdapter(new ArrayAdapter<>(getActivity(),
                    R.layout.espositori_list_item));
        }
    }

    /**
     * @return la lista di ID degli eventi a venire
     * @throws Exception
     */
    private ArrayList<String> getEventiFuturi(WauXMLDomParser domParser)
            throws Exception {
        // Each getter reads from the cache and calls dividiPerData only when its key is absent;
        // one call fills all four keys.
        if (idsFiltrati.get("Futuri") == null) {
            dividiPerData(domParser);
        }
        return idsFiltrati.get("Futuri");
    }

    /**
     * @return la lista di ID degli eventi presenti
     * @throws Exception
     */
    private ArrayList<String> getEventiPresenti(WauXMLDomParser domParser)
            throws Exception {
        if (idsFiltrati.get("Presenti") == null) {
            dividiPerData(domParser);
        }
        return idsFiltrati.get("Presenti");
    }

    /**
     * @return la lista di ID degli eventi passati
     * @throws Exception
     */
    private ArrayList<String> getEventiPassati(WauXMLDomParser domParser)
            throws Exception {
        if (idsFiltrati.get("Passati") == null) {
            dividiPerData(domParser);
        }
        return idsFiltrati.get("Passati");
    }

    /**
     * @return la lista di ID degli eventi
     * @throws Exception
     */
    private ArrayList<String> getEventiTutti(WauXMLDomParser domParser)
            throws Exception {
        if (idsFiltrati.get("Tutti") == null) {
            dividiPerData(domParser);
        }
        return idsFiltrati.get("Tutti");
    }

    /**
     * Divide gli eventi in base alla data crea le liste che accessibili dal
     * getter corrispettivi
     *
     * @throws ParseException
     */
    private void dividiPerData(WauXMLDomParser p) throws ParseException {
        // Compares each event's dates as "yyyy-MM-dd HH:mm:ss" strings against the current time;
        // strings of this fixed width sort in time order, so String.compareTo works as a date
        // comparison.
        ArrayList<String> ids_passati = new ArrayList<>();
        ArrayList<String> ids_presenti = new ArrayList<>();
        ArrayList<String> ids_futuri = new ArrayList<>();
        ArrayList<String> ids_tutti = new ArrayList<>();
        Date date = new Date();

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The current time is formatted and parsed back, which drops milliseconds so it matches
        // the precision of the stored dates.
        date = sdf1.parse(sdf1.format(date));

        Node node;
        // Set once the first event that has not ended is found; after that, each later event is
        // checked only by its start date and becomes present or future.
        boolean presenti_presi = false;
        Log.w("EVENTI", "divido per data");
        for (int i = 0; i < p.getItemsLength(); i++) {
            node = p.getItem(p.getItemIdByFilteredIndex(i));
            String id = p.getChildWithName(node, "Id").getTextContent();
            // Inserting at index 0 stores the "Tutti" list in reverse of the parser's filtered
            // order; the past list is reversed the same way.
            ids_tutti.add(0,id);
            if (!presenti_presi) {
                // controllo se l'evento é presente
                String dataFine = " ";
                // An event without a DataFine child keeps " ", and a space (code 32) sorts before
                // any digit (48–57), so the event is classed as past.
                try {
                    dataFine = p.getChildWithName(
                            p.getItem(p.getItemIdByFilteredIndex(i)),
                            "DataFine").getTextContent();
                } catch (NullPointerException e) {
                }
                if (dataFine.compareTo(sdf1.format(date)) < 0) {
                    // se la data di fine è precedente al momento attuale
                    // evento passato
                    ids_passati.add(0,id);
                } else {
                    String dataInizio = " ";
                    try {
                        dataInizio = p.getChildWithName(
                                p.getItem(p.getItemIdByFilteredIndex(i)),
                                "DataInizio").getTextContent();
                    } catch (NullPointerException e) {
                    }
                    // A start date later than now makes the event future; a missing DataInizio
                    // stays " ", which sorts earlier than now, so the event counts as present.
                    if (dataInizio.compareTo(sdf1.format(date)) > 0) {
                        // evento futuro
                        ids_futuri.add(id);
                    } else {
                        // evento presente
                        ids_presenti.add(id);
                    }
                    presenti_presi = true;
                }
            } else {
                // ora controllo la data di inizio del successivo
                String dataInizio = " ";
                try {
                    dataInizio = p.getChildWithName(
                            p.getItem(p.getItemIdByFilteredIndex(i)), "DataInizio")
                            .getTextContent();
                } catch (NullPointerException e) {
                }
                // Events after the first non-past one are never compared by end date, so an ended
                // event found after that point is still classed as present or future.
                if (dataInizio.compareTo(sdf1.format(date)) > 0) {
                    // evento futuro
                    ids_futuri.add(id);
                } else {
                    // evento presente
                    ids_presenti.add(id);
                }
            }
        }
        // The four lists replace any earlier cached ones, so every getter sees the same pass.
        idsFiltrati.put("Passati", ids_passati);
        idsFiltrati.put("Presenti", ids_presenti);
        idsFiltrati.put("Futuri", ids_futuri);
        idsFiltrati.put("Tutti", ids_tutti);
        Log.w("EVENTI", "diviso per Data");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row's node supplies the event "Id", which becomes the extra for the next activity.
        WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
        Node node = (Node) getListAdapter().getItem(position);

        String idd = adapter.getParser().getChildWithName(node, "Id")
                .getTextContent();

        Intent i = new Intent(getActivity(), PreLoginActivity.class);
        i.putExtra("idEvento", idd);
        // NO_HISTORY keeps the launched activity off the back stack once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        ((TecnoConferenceActivity) getActivity()).logEvent(idd, "APP",
                "EVENTO", 1);

        // The activity is started through the host activity with request code 15, so the result
        // goes to the host activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(i, 15);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the selected tab for onResume to restore.
        tabInPause = getTabLayout().getTabAt(
                getTabLayout().getSelectedTabPosition());

        paused = true;
        setTabVisible(false);
        CentraleNotificheDatiCambiati.getInstance(getActivity())
                .removeListener(this);
        // Dismisses the loading dialog if it is still showing, so it does not outlive the paused
        // screen.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void refreshContent() {
        // Dropping the parser makes the next caricaLista fetch the file again, online because
        // prendiOnline is set below.
        domParser = null;
        if ("D".equals(ordinamento)) {
            // Removes the cached entry keyed by the current list label: the "all" string in "D"
            // mode, otherwise the selected tab's text.
            idsFiltrati.remove(getResources().getString(R.string.tutti));
        } else {
            idsFiltrati.remove(getTabLayout().getTabAt(
                    getTabLayout().getSelectedTabPosition()).getText());
        }
        aggiornamentoSezione = true;
        // These flags make the following reload fetch online and let a reselect of the current tab
        // run caricaLista.
        prendiOnline = true;
        Log.w("EVENTI", "aggsezione = true");
        // With tabs, reselecting the current tab starts the reload through the listener; in "D"
        // mode the list is loaded directly and the push token is registered again.
        if (!"D".equals(ordinamento))
            selectTabAt(getTabLayout().getSelectedTabPosition());
        else {
            try {
                caricaLista(getResources().getString(R.string.tutti));
                aggiornaToken();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The push registration runs on a separate thread so that GestoreSottoscrizioni does not work
     * on the UI thread.
     */
    private void aggiornaToken() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                GestoreSottoscrizioni g = new GestoreSottoscrizioni(getActivity());
                SharedPreferences pref = getActivity().getSharedPreferences(
                        "com.pellaTia.apptc20", Context.MODE_PRIVATE);
                String idEv = pref.getString(
                        "com.pellaTia.apptc20.ID_EVENTO", "");
                // The "appMULTI" event ID is sent as "0", as in onCreate, together with the stored
                // "EMAIL0" preference value.
                g.registraIdPush(idEv.equals("appMULTI") ? "0" : idEv, pref.getString("com.pellaTia.apptc20.EMAIL0", ""));
            }
        });
        t.start();
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        // Only changes to an event item or the event list trigger a reload; other section changes
        // leave the list as it is.
        if (sezione == Sezione.TipoSezione.ITEM_EVENTO
                || sezione == Sezione.TipoSezione.LISTA_EVENTI) {
            domParser = null;
            TabLayout.Tab t = getTabLayout().getTabAt(
                    getTabLayout().getSelectedTabPosition());
            // The null checks cover the case where no tab is selected; then the parser is cleared
            // but no reload starts.
            if (t != null)
                idsFiltrati.remove(t.getText());
            aggiornamentoSezione = true;
            Log.w("EVENTI", "aggsezione = true");
            // Reselecting the current tab with the flag set runs caricaLista, which fetches again
            // because the parser is null.
            if (t != null)
                selectTabAt(getTabLayout().getSelectedTabPosition());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 Intent data) {
        // Adds nothing to the base class handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getRefreshingEnabled() {
        // Always enabled; refreshContent performs the reload when a refresh is requested.
        return true;
    }
}
