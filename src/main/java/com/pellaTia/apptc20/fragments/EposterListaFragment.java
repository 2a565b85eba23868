/*
 * Lists the posters in the parser through a WauXMLAdapter. The adapter maps view ids to fields,
 * and a subclass toggles the abstract icon per row. A tap reads the poster id and title from the
 * same adapter and hands a PoniDomandaFragment to the host through mCallback. domParser must be
 * set before the view is created.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * E-posters of one topic or one author, already filtered in the parser set by EposterTopicsFragment;
 * the "titolo" argument (topic title or author) is the action bar title. A poster with a PDF shows
 * the abstract icon; a tap opens the question form for that poster.
 */
public class EposterListaFragment extends SectionFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null or absent "titolo" leaves the action bar title to SectionFragment.
		if (getArguments() != null && getArguments().getString("titolo") != null)
			setTitoloActionBar(getArguments().getString("titolo"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a parser no adapter is set and the list stays empty.
		if (domParser == null)
			return;
		// Maps view id to field: the title row shows _TITOLO_EPOSTER and the info row shows
		// _AUTORE.
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "_TITOLO_EPOSTER");
		map.put(R.id.info_sessione, "_AUTORE");
		WauXMLAdapter adapter = new WauXMLAdapter(getActivity(), R.layout.programma_list_item, map, domParser,
				new String[] { "_TITOLO_EPOSTER" }, R.id.programma_header, false, null, null) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View riga = super.getView(position, convertView, parent);
				// Only an exact "1" shows the icon; any other value hides it.
				boolean haPdf = "1".equals(getItemAttributeValue(position, "HasPDF"));
				riga.findViewById(R.id.icona_abstract).setVisibility(haPdf ? View.VISIBLE : View.GONE);
				return riga;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		Bundle args = new Bundle();
		String idPoster = adapter.getItemAttributeValue(position, "_ID_EPOSTER");
		// If the _ID_EPOSTER field is empty, the id falls back to the item id the parser gives for
		// that node.
		if ("".equals(idPoster))
			idPoster = adapter.getParser().getItemId((Node) adapter.getItem(position));
		args.putString("idPoster", idPoster);
		// Titles can hold HTML; Html.fromHtml(...).toString() keeps only the plain text for the
		// action bar.
		args.putString("titolo_actionbar", Html.fromHtml(adapter.getItemAttributeValue(position, "_TITOLO_EPOSTER")).toString());
		PoniDomandaFragment domanda = new PoniDomandaFragment();
		domanda.setArguments(args);
		// The form is handed to the host with this fragment's id and no title hint.
		mCallback.onFragmentItemSelected(domanda, getId(), null);
	}
}
