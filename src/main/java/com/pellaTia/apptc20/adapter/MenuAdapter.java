package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Rows of the app menu or of the event info tree. An item with no Titolo shows its
 * MenuAppL10n/Titolo; in info mode the items not yet read (Id not in the read set) are in bold.
 */
public class MenuAdapter extends WauXMLAdapter {

	private final boolean infoMode;
	/**
	 * Not final, because it is replaced whenever the read list changes.
	 */
	private Set<String> infoLette;

	public MenuAdapter(Context context, int resource, HashMap<Integer, String> map, WauXMLDomParser domParser, boolean infoMode) {
		super(context, resource, map, domParser);
		this.infoMode = infoMode;
	}

	/**
	 * The set comes from the ELENCO_INFO_LETTE preference and may be null (nothing read yet).
	 */
	public void setInfoLette(Set<String> infoLette) {
		this.infoLette = infoLette;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = super.getView(position, convertView, parent);
		TextView titolo = (TextView) riga.findViewById(R.id.menu_multi_list_item_title);
		if (titolo != null) {
			Node item = (Node) getItem(position);
			// Only when Titolo is missing does the localized title replace the row text.
			if (domParser.getChildWithName(item, "Titolo") == null) {
				Node titoloL10n = domParser.getChildWithName(domParser.getChildWithName(item, "MenuAppL10n"), "Titolo");
				if (titoloL10n != null)
					titolo.setText(Html.fromHtml(titoloL10n.getTextContent()));
			}
			// Outside info mode every row is normal. With no read set yet, every item counts as
			// unread.
			boolean daLeggere = infoMode && (infoLette == null || !infoLette.contains(getItemAttributeValue(position, "Id")));
			// Set both ways because recycled rows would otherwise keep the previous row's bold.
			titolo.setTypeface(null, daLeggere ? Typeface.BOLD : Typeface.NORMAL);
		}
		return riga;
	}
}
