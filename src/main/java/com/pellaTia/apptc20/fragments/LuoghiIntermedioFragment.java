package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.util.HashMap;

/**
 * Places of one category (argument "idCat"), taken from the parser of the places list; a tap
 * opens the map as the places list does.
 */
public class LuoghiIntermedioFragment extends SectionFragment {

    private String idEvento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event id is read once, when the fragment is created, and goes to the map fragment on
        // every tap.
        idEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the list's parser there is nothing to filter, so the adapter is left as it was.
        if (domParser == null) {
            return;
        }
        // View id to item field: each row shows its "Titolo" in titolo_sessione.
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        map.put(R.id.titolo_sessione, "Titolo");
        try {
            // A parser of its own over the same items, so the list's parser keeps all categories.
            WauXMLDomParser parserCategoria = new WauXMLDomParser(domParser.items, null, "CategoriaLuogoId",
                    Long.toString(getArguments().getLong("idCat")));
            LuoghiAdapter adapter = new LuoghiAdapter(getActivity(), map, parserCategoria);
            // Every row has the same category after the filter, so the category label is hidden.
            adapter.setShowCategorie(false);
            setListAdapter(adapter);
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        LuoghiAdapter adapter = (LuoghiAdapter) getListAdapter();
        Bundle b = new Bundle();
        // position indexes this filtered adapter, not the full places list; preparaMappaFrag fills
        // b.
        Fragment f = LuoghiListaFragment.preparaMappaFrag(position, adapter, b, idEvento);
        f.setArguments(b);
        mCallback.onFragmentItemSelected(f, getId(), null);
    }
}
