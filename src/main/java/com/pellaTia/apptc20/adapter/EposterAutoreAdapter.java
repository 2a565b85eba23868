/*
 * Lists one row per e-poster author. The constructor narrows the parser's filtered items to the
 * first e-poster of each run of equal _AUTORE values, then sorts them by author and topic title.
 * getCount and getItemId work on that narrowed set. getView fills each row with the author name
 * and with a count taken from the full, unfiltered item list.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

public class EposterAutoreAdapter extends WauXMLAdapter {

	public EposterAutoreAdapter(Context context, int resource,
			HashMap<Integer, String> mappatura, WauXMLDomParser domParser,
			String[] sortingFields, Integer headerId,
			boolean headerVisibility, String nonRipetere, String sortingMethod) {
		super(context, resource, mappatura, domParser, sortingFields, headerId,
				headerVisibility, nonRipetere, sortingMethod);

		// Tiene un solo eposter per ciascun autore consecutivo
		ArrayList<String> idItems = new ArrayList<String>();
		int length = domParser.filteredItems == null ? domParser.items
				.getLength() : domParser.filteredItems.size();
		for (int i = 0; i < length; i++) {
			// Only consecutive duplicates are dropped, so the incoming order matters: authors A,
			// A, B, A keep items 0, 2 and 3, and A then appears twice.
			if (i == 0 || !(getFieldText("_AUTORE", i)).equals(getFieldText("_AUTORE", i-1)))
			idItems.add(domParser.getChildWithName((Node) getItem(i),
					"_ID_EPOSTER").getTextContent());
		}
		
		// From here the parser's filtered items hold only the kept ids, which getCount reads;
		// sortHtml then runs with author and topic title as keys.
		domParser.setFilteredItems(idItems);
		String[] fields = { "_AUTORE", "_TITOLO_TOPIC" };
		domParser.setSortingFields(fields);
		domParser.sortHtml();
	}

	@Override
	public int getCount() {
		return domParser.getFilteredItems().size();
	}

	@Override
	public long getItemId(int pos) {
		return Long.parseLong(domParser.getItemId((Node) getItem(pos)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so a row collapsed
		// below is never handed back for another position.
		View row = inflater.inflate(resource, parent, false);

		// When nonRipetere names a field, a row whose value equals the row above is shrunk to one
		// pixel and hidden, and no header or text is filled in.
		if (nonRipetere != null && position != 0) {
			if (getFieldText(nonRipetere, position).equals(
					getFieldText(nonRipetere, position - 1))) {
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
				row.setVisibility(View.GONE);
				return row;
			}

		}

		Context ctx = context;

		// The header shows on the first row and wherever its text differs from the previous row;
		// texts X, X, Y show headers on rows 0 and 2.
		if (headerId != null) {
			if (headerVisibility) {
				if (position != 0) {
					if (!(getHeaderText(position))
							.equals(getHeaderText(position - 1))) {
						row.findViewById(headerId).setVisibility(View.VISIBLE);
						fillHeader(row, position);
					} else {
						row.findViewById(headerId).setVisibility(View.GONE);
					}
				} else {
					row.findViewById(headerId).setVisibility(View.VISIBLE);
					fillHeader(row, position);
				}
			} else {
				row.findViewById(headerId).setVisibility(View.GONE);
			}
		}

		String autore = domParser.getChildWithName((Node) getItem(position),
				"_AUTORE").getTextContent();

		TextView titolo = (TextView) row.findViewById(R.id.titolo_sessione);
		titolo.setText(Html.fromHtml(autore));
		

		// Conta gli eposter dell'autore e mostra l'icona se almeno uno ha il PDF
		int count = 0;
		row.findViewById(R.id.icona_abstract).setVisibility(View.GONE);
		// Scans domParser.items directly, outside the filter, so an author kept as one row but
		// owning three e-posters shows a count of 3.
		for (int i = 0; i < domParser.items.getLength(); i++) {
			if (domParser.getChildWithName(domParser.items.item(i), "_AUTORE").getTextContent()
					.equals(autore)) {
				count++;
				// A single item with HasPDF equal to "1" is enough to show the icon.
				if (domParser.getChildWithName(
						domParser.items.item(i), "HasPDF").getTextContent().equals("1"))
					row.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
			}
		}

		String skCount = Integer.toString(count);
		
		TextView info = (TextView) row
				.findViewById(R.id.info_sessione);
		
		// The singular string is used only when count is exactly 1; any other count uses the
		// plural.
		info.setText(skCount
				+ " "
				+ ctx.getResources().getString(
						count == 1 ? R.string.poster
								: R.string.posters));

		return row;
	}

}
