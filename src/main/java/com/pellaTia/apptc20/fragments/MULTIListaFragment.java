/*
 * Shows a list of menu items taken from an XML parser, either one already set on the fragment or
 * one built from a file looked up in the background under the "INFORMAZIONI" key, with an optional
 * type filter. When the list holds event information, the ids of opened items are kept as a string
 * set in shared preferences and given to the adapter so it can mark them as read; the set is
 * updated on each click and reloaded on resume. Pull-to-refresh fetches the file again, and
 * section-change notifications, received only between onResume and onPause, rebuild the list. A
 * queued list of ids can trigger an automatic click on the first matching row once the view
 * exists.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.NodeList;

public class MULTIListaFragment extends SectionFragment implements SezioneCambiataListener {


    /**
     * Marks the list as the event information menu; read tracking, file lookup and refresh all
     * depend on it, and it must be set before onCreate, because ricarica reads it there.
     */
    private boolean isInfoEvento;
    /* indica se il contenuto della lista è stato scaricato, per cui mostrare il pull to refresh */
    private boolean primaPaginaInfo = false;

    /**
     * Id of an information entry whose child items the refresh shows instead of the whole file,
     * taken from the "id_info" argument; a non-null value also enables pull-to-refresh.
     */
    private String idInfoScelta;

    /**
     * Ids still to be clicked automatically; the first is consumed in onViewCreated, and the same
     * list object is handed to any MULTIListaFragment opened from here.
     */
    private ArrayList<String> idsToClick;
    /**
     * Set after the automatic click, so this fragment performs it at most once.
     */
    private boolean idCliccato = false;
    /**
     * Type id used to filter the parser's items; it must be set before onCreate to affect the
     * first load.
     */
    private String idTipo=null;

    public void setIdTipo(String idtipo) {
        idTipo=idtipo;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments idInfoScelta stays null.
        if(getArguments()!=null)
            idInfoScelta=getArguments().getString("id_info",null);
        ricarica();


    }

    private void ricarica() {
        // Pairs the row title view id with the "Titolo" tag for MenuAdapter.
        HashMap<Integer, String> tagsMap = new HashMap<Integer, String>();
        tagsMap.put(R.id.menu_multi_list_item_title, "Titolo");

        // With a parser already set the list is built at once; otherwise the file is looked up in
        // the background, but only for event information, so other lists get no adapter here.
        if (domParser != null) {
            if(idTipo!=null)
            {
                // This branch filters on the "Tipo" tag, while the fetched-file branches filter on
                // "_ID_TIPO".
                domParser.setFilter("Tipo",idTipo);
                domParser.filterInChild(null);
            }
            MenuAdapter adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, tagsMap, domParser, isInfoEvento);
            if (isInfoEvento) {
                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                // The set is null until something has been read, and it is passed on as is.
                Set<String> elencoInfoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                adapter.setInfoLette(elencoInfoLette);
            }
            setListAdapter(adapter);

        } else {
            if (isInfoEvento) {
                // The list now comes from the fetched file, which turns on pull-to-refresh.
                primaPaginaInfo = true;
                FileFinder fileFinder = new FileFinder(getActivity()) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        BaseAdapter adapter = null;
                        if (result != null) {
                            try {
                                if ((idTipo != null) && (!idTipo.equals(""))) {
                                    domParser = new WauXMLDomParser(new FileInputStream(result));
                                    domParser.setFilter("_ID_TIPO", idTipo);
                                    domParser.filterInChild(null);
                                } else {
                                    domParser = new WauXMLDomParser(new FileInputStream(result));
                                }
                                adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, tagsMap, domParser, true);
                            } catch (Exception e) {
                                ContainerActivity.handleException(e);
                            }
                        } else {
                            adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                        }

                        setListAdapter(adapter);
                    }
                };
                fileFinder.execute("INFORMAZIONI");
            }
        }
    }

    public void setIdsToClick(ArrayList<String> idsToClick) {
        this.idsToClick = idsToClick;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs when a row opens another fragment: for event information the opened item's
        // "ID_QUESTO_ITEM" argument joins the read set, and pending ids are passed on before the
        // activity shows the fragment.
        MenuDinamicoSceltaSelezionata menuDinamicoSceltaSelezionata = new MenuDinamicoSceltaSelezionata() {

            @Override
            public void onSceltoFrammento(Fragment scelto, String fragType) {

                if (isInfoEvento) {

                    SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                    prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
                    SharedPreferences.Editor editor = prefs.edit();

                    Set<String> elencoInfoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                    Set<String> newElencoInfoLette;
                    // The stored set is copied before adding, because the instance returned by
                    // getStringSet must not be modified, and saving a new instance makes sure the
                    // change is written.
                    if (elencoInfoLette == null)
                        newElencoInfoLette = new HashSet<String>();
                    else
                        newElencoInfoLette = new HashSet<String>(elencoInfoLette);
                    String idInfoLetta = scelto.getArguments().getString("ID_QUESTO_ITEM");
                    if ((idInfoLetta != null) && (!"".equals(idInfoLetta)))
                        newElencoInfoLette.add(idInfoLetta);

                    // A nested list of exactly this class inherits event-information mode;
                    // subclasses do not match.
                    if (scelto.getClass().equals(MULTIListaFragment.class)) {
                        MULTIListaFragment listaFrag = (MULTIListaFragment) scelto;
                        listaFrag.setInfoEvento(true);
                    }

                    editor.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", newElencoInfoLette);
                    // commit writes synchronously, before the menu view is refreshed.
                    editor.commit();
                    // Only a ContainerActivity host gets its menu view refreshed.
                    if (getActivity().getClass().equals(ContainerActivity.class)) {
                        ContainerActivity activity = (ContainerActivity) getActivity();
                        activity.refreshMenuView();
                    }


                }

                if ((idsToClick != null) && (idsToClick.size() > 0) && (scelto.getClass().equals(MULTIListaFragment.class))) {
                    MULTIListaFragment listaFrag = (MULTIListaFragment) scelto;
                    listaFrag.setIdsToClick(idsToClick);
                }

                ((OnRowSelectedListener) getActivity()).onFragmentItemSelected(scelto, MULTIListaFragment.this.getId(), null);

            }
        };

        // Both user clicks and the automatic click below go through this handler, which also gets
        // the type filter.
        GestoreClickListaMultiEvento listener = new GestoreClickListaMultiEvento(menuDinamicoSceltaSelezionata, getActivity(), this);
        listener.setFiltroLista(idTipo);
        getListView().setOnItemClickListener(listener);

        // Example: with idsToClick ["7","9"] and item "7" at index 3, row 3 is selected and
        // clicked, then "7" is removed, leaving ["9"] in the shared list.
        if ((idsToClick != null) && (idsToClick.size() > 0) && !idCliccato && (domParser != null)) {
            String idItemScelto = idsToClick.get(0);

            // Skipped while domParser is null, e.g. when the file is still being fetched
            // asynchronously.
            int itemIndex = domParser.getItemIndexById(idsToClick.get(0));
            // An id that is not found (-1) leaves the list unchanged and idCliccato false, so a
            // later onViewCreated can try again.
            if (itemIndex > -1) {
                setSelection(itemIndex);


                listener.onItemClick(getListView(), getView(), itemIndex, getSelectedItemId());
                idsToClick.remove(0);
                idCliccato = true;
            }
        }

    }


    public void setInfoEvento(boolean infoEvento) {
        isInfoEvento = infoEvento;
    }

    @Override
    protected boolean getRefreshingEnabled() {
        // Refresh is offered when the list came from the fetched file or when an info id was
        // given.
        return (primaPaginaInfo || (idInfoScelta != null));
    }

    @Override
    protected void refreshContent() {

        HashMap<Integer, String> tagsMap = new HashMap<Integer, String>();
        tagsMap.put(R.id.menu_multi_list_item_title, "Titolo");
        // Refresh does something only for event information.
        if (isInfoEvento) {
            //Resetta il menu info
            File immaginiMenuSectionDir = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
            if (immaginiMenuSectionDir.isDirectory()) {
                File[] rimozioneImmaginiMenu = immaginiMenuSectionDir.listFiles();
                for (File deleteMenuImage : rimozioneImmaginiMenu)
                    deleteMenuImage.delete();
            }
            immaginiMenuSectionDir.delete();
            OnlineFinder fileFinder = new OnlineFinder(getActivity()) {
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    BaseAdapter adapter = null;
                    if (result != null) {

                        try {
                            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
                            // With an info id, only the "item" children of that entry are shown,
                            // wrapped in a new parser; otherwise the whole file is used, filtered
                            // by type if one is set.
                            if (idInfoScelta != null) {
                                NodeList items = InfoDetailLoadingFragment.getItemParser(parser, idInfoScelta).getAllDirectChildWithName("item");
                                domParser = new WauXMLDomParser(items, null, null, (String) null);
                            } else {
                                domParser = parser;
                                if (idTipo != null) {
                                    domParser.setFilter("_ID_TIPO", idTipo);
                                    domParser.filterInChild(null);
                                }
                            }
                            adapter = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, tagsMap, domParser, true);
                            if (isInfoEvento) {
                                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                                Set<String> elencoInfoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                                ((MenuAdapter) adapter).setInfoLette(elencoInfoLette);
                            }

                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }

                    } else {
                        adapter = new ArrayAdapter<String>(context, R.layout.espositori_list_item);
                    }

                    setListAdapter(adapter);
                    // The refresh spinner stops whether the fetch succeeded or not.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            };
            fileFinder.execute("INFORMAZIONI");
        }
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {

        // Clearing the parser makes ricarica look up the file again instead of reusing the old
        // list.
        if (isInfoEvento && (sezione == Sezione.TipoSezione.INFORMAZIONI))
            try {
                domParser = null;
                ricarica();
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops section notifications while paused; onResume registers again.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

        if (isInfoEvento) {
            ListAdapter listAdapter = getListAdapter();
            // senza file la lista usa un ArrayAdapter semplice
            if (listAdapter instanceof MenuAdapter) {
                // Reloads the read set so that items opened in another fragment show as read when
                // the user comes back.
                MenuAdapter adapter = (MenuAdapter) listAdapter;
                SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
                Set<String> elencoInfoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
                adapter.setInfoLette(elencoInfoLette);
                adapter.notifyDataSetChanged();
            }

        }
    }


}
