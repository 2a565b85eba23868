/*
 * Lists the exhibitors of one category, filtered by the idCat argument, in a list that inherits
 * its parser, callback and tab controls. When the ordinamento argument is "S", two tabs labelled
 * category and name choose the sort order. Otherwise the list is sorted once from that argument.
 * The list and tabs are rebuilt on each onResume, and a click either opens a PDF viewer or passes
 * the prepared fragment to the callback.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.PdfViewer;
import com.pellaTia.utils.StringUtils;

import java.util.HashMap;

public class EspositoriIntermedioFragment extends SectionFragment implements EspositoriAdapter.RiempitaListaListener,TabbedFragmentInterface{

    private String ordinamento;
    private String tipo;
    String CATEGORIA;
    String NOME;
    private String idEvento;
    private int verdino;
    private int verdone;
    /**
     * Null means not set; ordinaEspositori then treats it as visible.
     */
    private Boolean visibleHeader;

    public void setVisibleHeader(Boolean visibleHeader) {
        this.visibleHeader = visibleHeader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CATEGORIA=getString(R.string.tipoCat);
        NOME=getString(R.string.tipoNome);
        // A missing or empty tipo leaves the field null.
        String temp=getArguments().getString("tipo","");
        if(!"".equals(temp))tipo=temp;
        String tipoOrdinamento= getArguments().getString("ordinamento");
        ordinamento =tipoOrdinamento;
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento=StringUtils.getIdEvento(prefs);
        // Colour lookup falls back from the event-specific key to the appMULTI key, then to the
        // system light background. The two colours are passed to the tabs.
        verdino=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                        getResources().getColor(
                                android.R.color.background_light)));
        verdone=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                        getResources().getColor(
                                android.R.color.background_light)));

    }

    @Override
    public void onResume() {
        super.onResume();
        setNavigationTab();
        caricaDati();
    }

    private void ordinaEspositori(String categoria) {
        String[] sorting;
        // Sorting is by Ordine for "C" or for the category tab label, and by Titolo for anything
        // else. This includes the name tab label and a null ordering.
        if(!"C".equals(categoria)&& !CATEGORIA.equals(categoria)){
            sorting =new String[]{"Titolo"};
        }else{
            sorting=new String[]{"Ordine"};
        }
        HashMap<Integer, String> mapping=new HashMap<Integer, String>();
        mapping.put(R.id.espositori_list_item_text,"Titolo");
        int layout=R.layout.espositori_list_item;
        EspositoriAdapter adapter=new EspositoriAdapter(getActivity(),layout,mapping,domParser);
        adapter.setSorting(sorting);
        // Only rows whose CategoriaEspositoreId equals idCat are kept; a missing idCat reads as 0.
        adapter.setFilter("CategoriaEspositoreId",Long.toString(getArguments().getLong("idCat")));
        // The default is written back, so later calls reuse it.
        if(visibleHeader==null) visibleHeader=true;
        adapter.setHeaderVisibility(visibleHeader);
        adapter.setIniziale(true);
        // Filtering runs before sorting, so only the kept rows are ordered.
        adapter.filter();
        adapter.sort();
        Log.i(EspositoriBookCaseFragment.class.getName(), "setto listener");
        adapter.setListener(EspositoriIntermedioFragment.this);
        setListAdapter(adapter);
    }

    private void caricaDati() {
        // Any value other than "S", including null, is used directly as the sort key with no tabs.
        if (!"S".equals(ordinamento)) {
            ordinaEspositori(ordinamento);
        } else {
            String[] tabs = new String[]{CATEGORIA, NOME};
            setNavigationTab();
            TabLayout.OnTabSelectedListener listener=new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tab's label is the sort key, which ordinaEspositori compares with
                    // CATEGORIA.
                    String ordinamento = (String) tab.getText();
                    ordinaEspositori(ordinamento);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };
            setTabListener(listener);
            createTabs(tabs, verdone,verdino);
            // Selects the first tab, the category order.
            selectTabAt(0);

        }
    }

    private void setNavigationTab() {
        if("S".equals(ordinamento)) {
            setTabVisible(true);
        }else{
            setTabVisible(false);
        }
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();
        if (adapter != null) {
            EspositoriListaFragment.FragAndExtras fragAndExtras =
                    EspositoriListaFragment.preparaAperturaEspositore(position, adapter, null, getActivity());
            if(fragAndExtras!=null) {
                Bundle args = fragAndExtras.getExtras();
                Fragment fragment = fragAndExtras.getFrag();
                String url="";
                // Compares the simple class name, so only an exact WebPageFragment has its URL
                // read.
                if("WebPageFragment".equals(fragment.getClass().getSimpleName())){
                    url=((WebPageFragment)fragment).mUrl;
                }
                // The ".pdf" check is case-sensitive; such links open in the PDF viewer instead of
                // an in-app page.
                if("WebPageFragment".equals(fragment.getClass().getSimpleName())&& url.endsWith(".pdf")){
                    PdfViewer.showPdf(getContext(),url);
                }else {
                    // Passes this fragment's altezza on to the opened fragment; a missing value
                    // reads as 0.
                    args.putInt("altezza", getArguments().getInt("altezza"));
                    fragment.setArguments(args);
                    mCallback.onFragmentItemSelected(fragment, getId(), null);
                }
            }
        }
    }
    @Override
    public void onRiempite() {
        ListView lst = getListView();
        // getChildCount counts only the row views currently laid out, not every adapter row.
        String size=lst==null ? "vuota": "lunga: "+lst.getChildCount();
        Log.i("LISTA", size);
    }

    @Override
    public void hideTabs() {
        setTabVisible(false);
    }

    @Override
    public void showTabs() {
        // With an ordering set, tabs reappear only for "S"; with none, they are always shown.
        if(ordinamento!=null){
            setNavigationTab();
        }else {
            setTabVisible(true);
        }
    }

}
