/*
 * Shows a centred progress bar while an AsyncFileFinder fetches the INFORMAZIONI file. The
 * callback parses the file and searches it depth-first with the two trovaItem overloads. It then
 * passes a parser over the match's children, and the node itself, to a ClickAppMultiExecutor,
 * which opens it through the chosen MenuDinamicoSceltaSelezionata. The executor is kept so that
 * onActivityResult can resume it after ads. setIdInfo and setOnSceltaSelezionata must be called
 * before the view is created, because the lookup starts in onViewCreated.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Menu entry INFORMAZIONE: waits while INFORMAZIONI is loaded, then opens the one information
 * whose Id is idInfo the same way a tap on it in the information list would.
 */
public class InfoDetailLoadingFragment extends Fragment {

    /**
     * Matched with equals against each Id child's text. A null idInfo never matches, so the
     * no_data toast appears.
     */
    private String idInfo;
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    /**
     * Set once an item has been handed over. Being non-null also stops a second lookup when the
     * view is created again.
     */
    private ClickAppMultiExecutor executor;

    public InfoDetailLoadingFragment() {
        super();
    }

    public void setIdInfo(String idInfo) {
        this.idInfo = idInfo;
    }

    public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        this.onSceltaSelezionata = onSceltaSelezionata;
    }

    /**
     * Searches the information tree (nested "item"s) for the item whose Id child is idInfo and
     * returns a parser over that item's children; null when there is none.
     */
    public static WauXMLDomParser getItemParser(WauXMLDomParser infoParser, String idInfo) {
        // Builds the same kind of parser the loading callback passes to the executor.
        Node item = trovaItem(infoParser.getItems(), infoParser, idInfo);
        return item == null ? null : new WauXMLDomParser(item.getChildNodes(), null, null, (String) null);
    }

    /**
     * The first match in document order wins.
     */
    private static Node trovaItem(NodeList items, WauXMLDomParser parser, String idInfo) {
        for (int i = 0; i < items.getLength(); i++) {
            Node trovato = trovaItem(items.item(i), parser, idInfo);
            if (trovato != null) {
                return trovato;
            }
        }
        return null;
    }

    /** Sub-levels come as nested "item" elements and as "Children" elements. */
    private static Node trovaItem(Node item, WauXMLDomParser parser, String idInfo) {
        // Text, comment and other non-element nodes are skipped.
        if (item.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        Node id = parser.getChildWithName(item, "Id");
        // The comparison is exact, so "7" and " 7" do not match. An item's own Id is checked
        // before its sub-levels, and its sub-levels before its later siblings.
        if (id != null && id.getTextContent().equals(idInfo)) {
            return item;
        }
        NodeList figli = item.getChildNodes();
        for (int i = 0; i < figli.getLength(); i++) {
            String nome = figli.item(i).getNodeName();
            // Other element children are not searched. For example, Children → item → Id is found,
            // but a match under any other wrapper is not.
            if ("item".equals(nome) || "Children".equals(nome)) {
                Node trovato = trovaItem(figli.item(i), parser, idInfo);
                if (trovato != null) {
                    return trovato;
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with no layout resource.
        FrameLayout vista = new FrameLayout(getActivity());
        vista.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return vista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The item was already opened, so coming back to this fragment does not load and open it
        // again.
        if (executor != null) {
            return;
        }
        // Without a menu listener (e.g. opened from a news) the host activity shows the choice.
        final MenuDinamicoSceltaSelezionata scelta = onSceltaSelezionata != null ? onSceltaSelezionata
                : new MenuDinamicoSceltaSelezionata() {
                    @Override
                    public void onSceltoFrammento(Fragment fragment, String titolo) {
                        ((OnRowSelectedListener) getActivity()).onFragmentItemSelected(fragment, getId(), titolo);
                    }
                };
        AbstractOnDataFetched<File> onInformazioni = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                // The callback can arrive after the fragment has been detached; it then returns
                // without a toast.
                if (getActivity() == null) {
                    return;
                }
                Node item = null;
                try {
                    // A null result, meaning no file was found, leaves item null and leads to the
                    // toast below.
                    if (result != null) {
                        WauXMLDomParser infoParser = new WauXMLDomParser(new FileInputStream(result));
                        item = trovaItem(infoParser.getItems(), infoParser, idInfo);
                    }
                    if (item != null) {
                        // Kept in the field for onActivityResult, which resumes it after any ads
                        // shown first.
                        executor = new ClickAppMultiExecutor() {};
                        executor.invoke(new WauXMLDomParser(item.getChildNodes(), null, null, (String) null),
                                getActivity(), InfoDetailLoadingFragment.this, scelta, item);
                    }
                } catch (Exception e) {
                    // If parsing fails, item stays null and the toast follows. If invoke fails
                    // after a match, only the exception is handled and no toast is shown.
                    ContainerActivity.handleException(e);
                }
                if (item == null) {
                    Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        };
        new TaskRunner().executeAsync(new AsyncFileFinder(getActivity(), "INFORMAZIONI", null, onInformazioni, false));
    }

    /** Result of the ads shown before the information: on OK it opens. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK does nothing here.
        if (resultCode == Activity.RESULT_OK && executor != null) {
            try {
                // The waiting flag is cleared before clicca, the same order the drawer uses with
                // its click handler.
                executor.setAspettaUtente(false);
                executor.clicca();
            } catch (Exception e) {
                ContainerActivity.handleException(e);
            }
        }
    }
}
