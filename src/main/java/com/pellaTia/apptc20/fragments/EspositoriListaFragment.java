/*
 * Shows the list of exhibitors for the current event, built from an XML file that is fetched in
 * the background every time the fragment resumes or its section data changes. The fetch callback
 * wraps the file in an EspositoriAdapter, filters it by exhibitor type, and then addTabs either
 * shows two sorting tabs (category and name) or applies one fixed ordering through
 * ordinaEspositori. A click either opens an intermediate category fragment or goes through the
 * static preparaAperturaEspositore, which picks the detail screen for one exhibitor. setTipo and
 * setOrdinamento must be called before onResume, because each load and each click reads tipo,
 * ordinamento and catCollassabili.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EspositoriListaFragment extends SectionFragment implements SezioneCambiataListener, TabbedFragmentInterface {

    private String testoRicerca = "";
    /**
     * Position of the tab last selected or reselected.
     */
    private int tabSelected = 0;
    /**
     * Makes the first ordering collapse the container menu and dismiss the progress dialog exactly
     * once.
     */
    private Boolean firstTabSelected = false;
    private SharedPreferences prefs;
    /**
     * Event id read from preferences; it builds preference keys and the folder that holds cached
     * plan files.
     */
    private String idEvento;
    /**
     * Colours read in onCreate: verdino paints the tab background and verdone the tab indicator,
     * and both are passed to createTabs.
     */
    private int verdino;
    private int verdone;
    /**
     * Binds the text view of each list row to the "Titolo" attribute of the exhibitor.
     */
    private HashMap<Integer, String> map;
    /**
     * Exhibitor type id; when it is non-null, each new adapter is filtered on TipoEspositoreId
     * with this value.
     */
    private String tipo;
    /**
     * Indeterminate progress dialog created by caricaDati and dismissed when data arrives or when
     * the first ordering runs.
     */
    private ProgressDialog dialog;
    private final int ID_ORD_CAT = 1;
    private final int ID_ORD_NOM = 2;
    /**
     * Tab labels loaded from resources; tab texts are compared against them to tell the category
     * ordering from the name ordering.
     */
    String CATEGORIA, NOME;
    /**
     * "S" (the default) shows both tabs, "C" fixes the category ordering, and any other value
     * fixes the name ordering; "N" also shows the header in the intermediate fragment.
     */
    private String ordinamento = "S";


    /**
     * From the argument "f_collassabili"; when true there are no tabs, rows are categories, and a
     * click opens EspositoriIntermedioFragment.
     */
    private Boolean catCollassabili;

    /**
     * An empty string keeps the current type; null is not empty, so it clears the type and
     * disables filtering.
     */
    public void setTipo(String tipoEspositore){
        if (!"".equals(tipoEspositore)) tipo = tipoEspositore;
    }

    /**
     * Null is ignored, so the default "S" or an earlier value stays.
     */
    public void setOrdinamento(String ordinamentoE){
        if (ordinamentoE!=null) ordinamento = ordinamentoE;
    }

    /**
     * Plan ids opened from this list; onDestroy deletes the cached plan file for each one.
     */
    private ArrayList<String> planAperte = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CATEGORIA = getString(R.string.tipoCat);
        NOME = getString(R.string.tipoNome);

        // A non-empty "tipo" argument overrides a value given earlier through setTipo;
        // getArguments must be non-null here.
        String tipoA = getArguments().getString("tipo", "");
        if (!"".equals(tipoA)) tipo = tipoA;

        prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", 0);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // "appMULTI" is stored as "0"; setListAdapter treats "0" as having no specific event.
        if ("appMULTI".equals(idEvento)) {
            idEvento = "0";
        }


        // Lookup falls back in three steps: for idEvento "12" it reads SFONDO12, then
        // SFONDOappMULTI, then the system light background colour.
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI", getResources().getColor(android.R.color.background_light)));

        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + "appMULTI", getResources().getColor(android.R.color.background_light)));

        map = new HashMap<Integer, String>();
        map.put(R.id.espositori_list_item_text, "Titolo");

        catCollassabili = getArguments().getBoolean("f_collassabili", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows or hides the tab bar from the current ordering before any data has loaded.
        setNavigationTab();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("ESPOSITORI", "OnConfigurationChanged");
    }

    /**
     * Runs after each data load. Tabs appear only when ordinamento is null or "S" and categories
     * are not collapsible; otherwise one ordering is applied. For example, ordinamento "E" falls
     * to the name ordering.
     */
    private void addTabs(){
        if ((ordinamento==null || "S".equals(ordinamento)) && !catCollassabili){

            String[] tabNames = { CATEGORIA, NOME };
            setNavigationTab();
            // Selecting a tab re-sorts the current adapter using that tab's label.
            setTabListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    tabSelected = tab.getPosition();
                    String nomeTab = (String)tab.getText();
                    ordinaEspositori(nomeTab);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    tabSelected = tab.getPosition();

                    ListAdapter listAdapter = getListAdapter();
                    if (!(listAdapter instanceof WauXMLAdapter)) return;
                    WauXMLAdapter adapter = (WauXMLAdapter) listAdapter;
                    String[] sortingFields;
                    String nomeTab = (String)tab.getText();
                    if (CATEGORIA.equals(nomeTab)){
                        sortingFields = new String[]{"TitoloCategoria", "Titolo"};
                        adapter.setIniziale(false);
                    }
                    else{
                        sortingFields = new String[]{"Titolo"};
                        adapter.setIniziale(true);
                    }

                    if (tipo!=null){ adapter.setFilter("TipoEspositoreId", tipo); adapter.filter();}
                    adapter.setSorting(sortingFields);
                    adapter.sort();
                    adapter.setHeaderVisibility(true);
                    setListAdapter(adapter);
                    testoRicerca = "";


                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });

            // Tabs are created in the order category, name, so selecting index 0 makes the
            // category tab the initial choice.
            createTabs(tabNames, verdone, verdino);

            selectTabAt(0);
        } else {
            if (catCollassabili || "C".equals(ordinamento)){
                ordinaEspositori(CATEGORIA);
            } else {
                // per ordinamento a N e E si ordina per nome
                ordinaEspositori(NOME);
            }
        }
    }

    /**
     * The first call needs the host activity to be a ContainerActivity, because it collapses its
     * menu. The method returns without changes when the adapter is not an EspositoriAdapter, which
     * is the case for the empty ArrayAdapter used when no file was found.
     */
    public void ordinaEspositori(String nomeOrdinamento) {
        if (!firstTabSelected) {
            ((ContainerActivity) getActivity()).collassaMenu();
            firstTabSelected = true;
            if (dialog!=null) dialog.dismiss();
        }

        ListAdapter listAdapter = getListAdapter();
        if (!(listAdapter instanceof EspositoriAdapter)) return;
        EspositoriAdapter adapter = (EspositoriAdapter) listAdapter;
        String[] sortingFields = null;
        if (CATEGORIA.equals(nomeOrdinamento)){

            // Collapsible mode shows categories without headers and leaves sortingFields null.
            if (catCollassabili){
                adapter.setShowCategorie(catCollassabili);
                adapter.setHeaderVisibility(false);
            }else{
                sortingFields = new String[]{"TitoloCategoria", "Titolo"};
                adapter.setIniziale(false);
                adapter.setHeaderVisibility(true);
            }
        } else {
            sortingFields = new String[]{"Titolo"};
            adapter.setShowCategorie(catCollassabili);
            adapter.setIniziale(true);
            adapter.setHeaderVisibility(true);
        }

        // Filtering on type happens before sorting, so only the matching exhibitors are sorted.
        if (tipo!=null) {
            adapter.setFilter("TipoEspositoreId", tipo);
            adapter.filter();
        }
        adapter.setSorting(sortingFields);
        adapter.sort();
        adapter.setHeaderVisibility(true);
        adapter.notifyDataSetChanged();

        // Setting the adapter again runs the override below, which can auto-open the first
        // exhibitor.
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.actionbar_menu, menu);
        // The hashtag key is per event; the button is visible only when a hashtag is stored, and a
        // click opens the hashtag page in a browser.
        final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
        MenuItem twitterBtn = menu.findItem(R.id.btn_twitter);
        if (!"".equals(hashtag)) {
            twitterBtn.setVisible(true);
            twitterBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
                    startActivity(browserIntent);
                    return false;
                }
            });
        } else {
            twitterBtn.setVisible(false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Assumes every adapter set on this list that reaches a click is an EspositoriAdapter.
        EspositoriAdapter eAdapt = (EspositoriAdapter)getListAdapter();
        if (eAdapt!=null) {
            // In category mode the row id is the category id. It is passed with the shared parser,
            // the height, the ordering and the type, so the intermediate list can filter and show
            // the same way.
            if (eAdapt.getShowCategorie()){
                EspositoriIntermedioFragment eFrag = new EspositoriIntermedioFragment();
                eFrag.setVisibleHeader("N".equals(ordinamento));
                WauXMLDomParser parser = eAdapt.getParser();
                eFrag.setDomParser(parser);

                Bundle args = new Bundle();
                args.putLong("idCat", eAdapt.getItemId(position));
                args.putInt("altezza",getArguments().getInt("altezza"));
                args.putString("ordinamento", ordinamento);
                args.putString("tipo", tipo);
                eFrag.setArguments(args);

                mCallback.onFragmentItemSelected(eFrag, getId(), null);
            }else{
                // A null result means an external browser was already launched, so no fragment is
                // pushed.
                FragAndExtras fAndE = preparaAperturaEspositore(position, eAdapt, planAperte, getActivity());
                if(fAndE!=null){
                    Bundle args = fAndE.getExtras();Fragment frag = fAndE.getFrag();
                    args.putInt("altezza",getArguments().getInt("altezza"));
                    frag.setArguments(args);
                    mCallback.onFragmentItemSelected(frag, getId(), null);
                }

            }
        }
    }

    /**
     * Chooses and prepares the screen for one exhibitor. In category mode the node is looked up by
     * the row id; otherwise the adapter item is the node itself. A non-empty
     * PlanimetriaEspositoreId leads to a PlanFragment; otherwise one of these follows: bookcase,
     * web page, detail screen, or an external browser that returns null.
     */
    public static FragAndExtras preparaAperturaEspositore(int indice, EspositoriAdapter eAdapt, ArrayList<String> planA, Activity activity){
        WauXMLDomParser parser = eAdapt.getParser();
        Node eNode = eAdapt.getShowCategorie() ? parser.getItem(Long.toString(eAdapt.getItemId(indice))) : (Node) eAdapt.getItem(indice);

        Node planNo = parser.getChildWithName(eNode, "PlanimetriaEspositoreId");
        NodeList noleNod = parser.getAllChildsWithName(eNode, "Schede");

        if (planNo!=null && planNo.getTextContent()!=null && !"".equals(planNo.getTextContent())){
            PlanFragment plF = new PlanFragment();
            plF.setSchedeList(noleNod);

            String planimetria = planNo.getTextContent();

            // The plan id is recorded so that its cached file can be deleted when the list is
            // destroyed.
            if (planA!=null) planA.add(planimetria);

            // Sends the coordinates of every exhibitor in the same category, plus this exhibitor's
            // own coordinates as the centre.
            String idCategoria = eAdapt.getItemAttributeValue(indice, "CategoriaEspositoreId");
            ArrayList<String> coordX = eAdapt.getAllFilteredItemsAttributeValue("CoordinataX", "CategoriaEspositoreId", idCategoria);
            ArrayList<String> coordY = eAdapt.getAllFilteredItemsAttributeValue("CoordinataY", "CategoriaEspositoreId", idCategoria);
            String centroX = eAdapt.getItemAttributeValue(indice, "CoordinataX");
            String centroY = eAdapt.getItemAttributeValue(indice, "CoordinataY");

            Bundle args = new Bundle();

            // With at most one card, its description and external-link flag are passed directly;
            // the flag becomes "1" or "0".
            if (noleNod.getLength()<=1){
                Node attNode = parser.getChildWithName(noleNod.item(0), "Descrizione");
                Node attNode_f = parser.getChildWithName(noleNod.item(0), "LinkEsternoDescrizione");
                if (attNode!=null) args.putString("descrizione", attNode.getTextContent()); ////aperturaSchedaSingola
                if (attNode_f!=null) args.putString("fLinkEsterni", StringUtils.string2logic(attNode_f.getTextContent())?"1":"0");
            }

            // PLAN LINK ESTERNI ONLINE
            NodeList plimNodes2 = eAdapt.getParser().getChilds((Node) eAdapt.getItem(indice), "PlanimetriaEspositore");
            // Builds a parser over the PlanimetriaEspositore children to read Src as "URL"; any
            // failure is passed to handleException, and the bundle then has no "URL".
            String SRC;
            WauXMLDomParser parser2;
            try {
                parser2 = new WauXMLDomParser(plimNodes2, null, null, (String)null);
                Node SRCElm = parser2.getDirectChild("Src");
                SRC = SRCElm.getTextContent();
                args.putString("URL", SRC);
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }

            args.putString("planimetria", planimetria);
            args.putString("centerX", centroX);
            args.putString("centerY", centroY);
            args.putStringArrayList("coordX", coordX);
            args.putStringArrayList("coordY", coordY);
            args.putString("titolo", eAdapt.getItemAttributeValue(indice, "Titolo"));

            // Ordered label/value pairs for the plan screen; the "Stand" label carries the
            // Padiglione attribute.
            ArrayList<String[]> campi = new ArrayList<>();
            campi.add(new String[] {"Titolo", eAdapt.getItemAttributeValue(indice, "Titolo")});
            campi.add(new String[] {"Descrizione", eAdapt.getItemAttributeValue(indice, "Descrizione")});
            campi.add(new String[] {"Stand", eAdapt.getItemAttributeValue(indice, "Padiglione")});
            campi.add(new String[] {"Web", eAdapt.getItemAttributeValue(indice, "Web")});
            campi.add(new String[] {"Email", eAdapt.getItemAttributeValue(indice, "Email")});
            campi.add(new String[] {"Telefono", eAdapt.getItemAttributeValue(indice, "Telefono")});
            campi.add(new String[] {"Fax", eAdapt.getItemAttributeValue(indice, "Fax")});
            campi.add(new String[] {"Contatto", eAdapt.getItemAttributeValue(indice, "Contatto")});

            args.putSerializable("campi", campi);
            args.putString("idEspositore", eAdapt.getItemAttributeValue(indice, "EspositoreId"));

            return new FragAndExtras(plF, args);
        } else { //NO planimetria
            // No plan: the number and kind of cards decide the destination.
            BasicFragment frag;
            // se ci sono piu schede oppure c'e' una sola scheda ma e' una SoloLocandina
            Boolean soloLocandina=false;
            // A single card still goes to the bookcase when its SoloLocandina value is true.
            if (noleNod.getLength()==1){
                Node soloLocandinaNode = parser.getChildWithName(noleNod.item(0), "SoloLocandina");
                if (soloLocandinaNode!=null)
                    soloLocandina = StringUtils.string2logic(soloLocandinaNode.getTextContent());
            }
            // For more than one card, or a poster-only card, the bookcase receives the card list
            // and an empty bundle.
            if (noleNod.getLength()>1 || soloLocandina) {
                EspositoriBookCaseFragment bookCase = new EspositoriBookCaseFragment();
                bookCase.setSchedeList(noleNod);
                return new FragAndExtras(bookCase, new Bundle());
            }

            Bundle args = new Bundle();
            Node attNode = parser.getChildWithName(noleNod.item(0), "Descrizione");
            String espositoreId=eAdapt.getItemAttributeValue(indice, "EspositoreId");
            // Left empty when the card has no Id; the value is only used for event logging.
            Node schedeNode = parser.getChildWithName(noleNod.item(0), "Id");
            String idScheda="";
            if (schedeNode!=null)
                idScheda=schedeNode.getTextContent();
            if (attNode != null){ //almeno una scheda esiste
                Node attNodelink = parser.getChildWithName(noleNod.item(0), "LinkEsternoDescrizione");
                boolean linkEster = attNodelink == null ? false : StringUtils.string2logic(attNodelink.getTextContent());
                // A description starting with "http" in any case is a web address. If the
                // external-link flag is true it opens in a browser and null is returned; otherwise
                // it opens in an in-app WebPageFragment.
                if (attNode.getTextContent().toLowerCase().startsWith("http")) { //web page
                    if (linkEster) { //lancia app web
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(attNode.getTextContent()));
                        activity.startActivity(i);
                        return null;
                    } else {
                        frag = new WebPageFragment(attNode.getTextContent(), true);
                    }
                } else { //caso normale (scheda)
                    frag = new EspositoreDettaglioFragment();
                    ((EspositoreDettaglioFragment) frag).setSchedaNode(noleNod.item(0));
                    args.putString("idEspositore", espositoreId);
                }
            } else {//caso normale vuoto
                frag = new EspositoreDettaglioFragment();
                ((EspositoreDettaglioFragment) frag).setSchedaNode(noleNod.item(0));
                args.putString("idEspositore", espositoreId);
            }

            // The external-link flag is added for the web page and detail outcomes alike.
            Node attNodef = parser.getChildWithName(noleNod.item(0), "LinkEsternoDescrizione");
            if (attNodef!=null) args.putString("fLinkEsterni", StringUtils.string2logic(attNodef.getTextContent())?"1":"0");
            // Reads the raw event id without the "appMULTI" mapping and logs the open as
            // "ESPOSITORE"; the activity must be a TecnoConferenceActivity.
            SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", 0);
            String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
            ((TecnoConferenceActivity) activity).logEvent(idScheda, idEvento, "ESPOSITORE");

            return new FragAndExtras(frag, args);
        }
    }

    /**
     * The tab bar is shown and coloured only for ordering "S" with non-collapsible categories.
     */
    private void setNavigationTab() {
        if ("S".equals(ordinamento) && !catCollassabili){
            setTabVisible(true);
            setBackGroundTabsColor(verdino);
            setIndicatorTabsColor(verdone);
        } else {
            setTabVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so data-change notices reach
        // this list only while it is resumed; each resume also reloads the data.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
        setNavigationTab();
        caricaDati();
    }

    @Override
    public void showTabs() {
        // A null ordering shows the tabs directly; any other value follows the rule in
        // setNavigationTab.
        if (ordinamento != null) {
            setNavigationTab();
        } else {
            setTabVisible(true);
        }
    }

    @Override
    public void hideTabs() {
        setTabVisible(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the tab bar and stops listening for data changes while the list is not in the
        // foreground.
        setTabVisible(false);

        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
        if (dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog and fetches the exhibitor file in the background. A file becomes
     * an EspositoriAdapter sorted by title; no file gives an empty ArrayAdapter. If parsing
     * throws, the adapter stays null and the list is cleared.
     */
    private void caricaDati() {
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.show();

        AbstractOnDataFetchedWithContext callback = new AbstractOnDataFetchedWithContext<File>(getActivity()){
            @Override
            public void setDataInPageWithResult(File result) {
                BaseAdapter adapter = null;
                if (result!=null){
                    try {
                        adapter = new EspositoriAdapter(context, map, new FileInputStream(result), new String[] {"Titolo"});
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                } else {
                    adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                }

                // The exact class is checked, so only a plain EspositoriAdapter is filtered by
                // type.
                if (adapter!=null && adapter.getClass().equals(EspositoriAdapter.class) && tipo!=null) {
                    ((EspositoriAdapter) adapter).setFilter("TipoEspositoreId", tipo);
                    ((EspositoriAdapter) adapter).filter();
                }
                setListAdapter(adapter);

                if (dialog!=null) dialog.dismiss();

                // Tabs and ordering are applied after the adapter is set, because ordinaEspositori
                // works on the current adapter.
                addTabs();
            }
        };
        TaskRunner runner = new TaskRunner();
        runner.executeAsync(new AsyncFileFinder(this.getActivity(), XmlUrlCreator.ESPOSITORI, null, callback, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each cached plan lives at filesDir/idEvento/planimetria_<id>; for event "12" and plan
        // "7" that is files/12/planimetria_7.
        for(String pAp : planAperte){
            File f = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento, "planimetria_" + pAp);
            if (f.exists()) f.delete();
        }
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
        // Only a change in the exhibitors section triggers a reload.
        if (tipoSezione == Sezione.TipoSezione.ESPOSITORI) {
            caricaDati();
        }
    }

    @Override
    protected void refreshContent() {
        // Same adapter building as caricaDati, but the file is fetched online with
        // AsyncOnlineFinder, no dialog is shown, and the swipe spinner stops at the end.
        AbstractOnDataFetchedWithContext callback = new AbstractOnDataFetchedWithContext<File>(getActivity()){
            @Override
            public void setDataInPageWithResult(File result) {
                BaseAdapter adapter = null;
                if (result!=null){
                    try {
                        adapter = new EspositoriAdapter(context, map, new FileInputStream(result), new String[] {"Titolo"});
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                } else {
                    adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                }

                if (adapter!=null && adapter.getClass().equals(EspositoriAdapter.class) && tipo!=null) {
                    ((EspositoriAdapter) adapter).setFilter("TipoEspositoreId", tipo);
                    ((EspositoriAdapter) adapter).filter();
                }
                setListAdapter(adapter);
                addTabs();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };
        TaskRunner runner = new TaskRunner();
        runner.executeAsync(new AsyncOnlineFinder(this.getActivity(), XmlUrlCreator.ESPOSITORI, callback, true));
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);

        // On non-phone devices with a specific event (not empty, "appMULTI" or "0"), the first
        // visible row is clicked, so its details open beside the list; collapsible lists are
        // skipped.
        if (getContext() != null && !getResources().getString(R.string.deviceName).equals("PHONE") && !idEvento.equals("") && !idEvento.equals("appMULTI") && !idEvento.equals("0")) {
            ListView lv = getListView();
            // fuori dai telefoni si apre subito il primo espositore
            if (!catCollassabili && lv.getChildCount() > 0) {
                try {
                    // An index error from the click is passed to handleException instead of
                    // crashing the list.
                    lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
                } catch (ArrayIndexOutOfBoundsException ex) {
                    ContainerActivity.handleException(ex);
                }
            }
        }
    }

    @Override
    protected boolean getRefreshingEnabled(){
        return true;
    }

    /**
     * Pairs the target fragment with its bundle, so the caller can add "altezza" before calling
     * setArguments.
     */
    static final class FragAndExtras{
        private final Fragment frag;
        private final Bundle extras;

        public FragAndExtras(Fragment f, Bundle e){
            frag=f;extras=e;
        }

        public Fragment getFrag(){
            return frag;
        }

        public Bundle getExtras(){
            return extras;
        }
    }

}
