/*
 * Lists places from an XML parser in two modes chosen by showCategorie: one row per place, sorted
 * by category description then title and shown with a logo, or one row per category showing its
 * description and how many places it holds. getCount, getItem, getItemId and getView all branch on
 * that flag. In category mode the category map and its display order are built by trovaCategorie
 * the first time they are needed and reused afterwards. The constructor reads the first item's
 * context id to decide between app code and event id, which the logo setter and the colour lookup
 * then use.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LuoghiAdapter extends WauXMLAdapter {
	
	private Boolean showCategorie = false;
	private WauXMLDomParser parserLista;
	private ArrayList<String> ordineCategorie;
	/**
	 * Maps a category id to a pair: its description and the number of places in it, kept as a
	 * decimal string.
	 */
	private HashMap<String, String[]> categorie;
	private String codApp;
	private String idEvento;
	
	public LuoghiAdapter(Context context,
			HashMap<Integer, String> map, WauXMLDomParser domParser)
					throws ParserConfigurationException, SAXException,
					IOException {
		super(context, R.layout.luoghi_list_item, map, domParser);
		parserLista = domParser;
		// With an empty list, codApp and idEvento both stay null.
		if ( parserLista.getItemsLength() > 0 ) {
			String contextId = parserLista.getChildWithName((Node) getItem(0), "ContextId").getTextContent();
			// The IsAppContext flag decides whether ContextId is stored as the app code or as the
			// event id; the other field is set to null.
			boolean isApp = StringUtils.string2logic(parserLista.getChildWithName((Node) getItem(0), "IsAppContext").getTextContent());
			if ( isApp ) {
				codApp = contextId;
				idEvento = null;
			} else {
				idEvento = contextId;
				codApp = null;
			}
		}
		setIniziale(false);
		setHeaderId(R.id.programma_header);
		// Places are ordered first by category description, then by title within a category.
		setSorting(new String[] {"DescrizioneCategoria", "Titolo"});
		sort();
		setHeaderVisibility(true);
	}// fine costruttore

	public Boolean getShowCategorie() {
		return showCategorie;
	}

	public void setShowCategorie(Boolean showCategorie) {
		this.showCategorie = showCategorie;
	}

	@Override
	public int getCount() {
		if (!showCategorie) {
			return super.getCount();
		}
		else {
			if(categorie == null){
				trovaCategorie();
			}
			return categorie.size();
		}
	}

	/**
	 * Builds the category map by walking the places. When a filter is set it walks the filtered
	 * ids in order, otherwise the raw node list. Items with an empty or missing CategoriaLuogoId
	 * are skipped. For example, three places with CategoriaLuogoId 7 give the entry 7 ->
	 * {description, "3"}.
	 */
	private void trovaCategorie() {
		categorie = new HashMap<String, String[]>();
		String cat;
		Node temp;
		Node tempNode;
		String count;
		String[] appo;
		NodeList items = parserLista.getItems();

		for (int i = 0; i < parserLista.getItemsLength(); i++) {

			if (parserLista.getFilteredItems() == null) {
				temp = items.item(i);
			} else {
				temp = parserLista.getItem((String) parserLista.getFilteredItems().get(i));
			}

			tempNode = parserLista.getChildWithName(temp, "CategoriaLuogoId");
			if (tempNode != null){
				cat = tempNode.getTextContent();
			} else {
				cat = "";
			}
			if (!"".equals(cat)) {
				if ((appo=categorie.get(cat)) != null) {
					count = Integer.toString(Integer.parseInt(appo[1]) + 1);
					String[] appo2 = {categorie.get(cat)[0], count};
					categorie.put(cat, appo2);
				} else {
					tempNode = domParser.getChildWithName(temp, "DescrizioneCategoria");
					if (tempNode != null) {
						String[] stringa = {tempNode.getTextContent(), "1"};
						categorie.put(cat, stringa);
					}
				}
			}
		}

		ArrayList<String> newList = new ArrayList<String>();
		List<Map.Entry<String, String[]>> list = new LinkedList<Map.Entry<String, String[]>>(categorie.entrySet());

		// Orders category ids by description with String.compareTo, so the order is
		// case-sensitive.
		Collections.sort(list, new Comparator<Map.Entry<String, String[]>>() {
			@Override
			public int compare(Map.Entry<String, String[]> o1,
					           Map.Entry<String, String[]> o2) {
				return (o1.getValue()[0]).compareTo(o2.getValue()[0]);
			}
		});

		for (Map.Entry<String, String[]> item: list) {
			newList.add(item.getKey());
		}
		ordineCategorie = newList;
	}

	@Override
	public Object getItem(int position) {
		if (!showCategorie) {
			return super.getItem(position);
		} else {
			if(categorie == null){
				trovaCategorie();
			}
			// In category mode the item is the {description, count} array, not a Node.
			return categorie.get(ordineCategorie.get(position));
		}
	}

	@Override
	public long getItemId(int position) {
		if (!showCategorie) {
			return Long.parseLong(parserLista.getItemId((Node)getItem(position)));
		} else {
			// Category ids are parsed as longs, so they must be numeric.
			return Long.parseLong((ordineCategorie.get(position)));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!showCategorie) {
			// convertView is not reused, so each row is inflated fresh.
			View v = super.getView(position, null, parent);

			ImageView iv = (ImageView) v.findViewById(R.id.luoghi_logo);
			Node tempNode = parserLista.getChildWithName((Node) getItem(position), "IdSoggetto");
			String textContent = tempNode.getTextContent();
			
			LogoSetter logoSetter = new LogoSetter(context, idEvento, codApp);
			logoSetter.set(textContent, iv);
			return v;

		} else {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.informazioni_list_item, parent, false);
			((TextView) convertView.findViewById(R.id.informazioni_list_item_text)).setText(Html.fromHtml((categorie.get(ordineCategorie.get(position)))[0]).toString());
			TextView counter = (TextView) convertView.findViewById(R.id.informazioni_list_item_sqr);
			counter.setText(Html.fromHtml((categorie.get(ordineCategorie.get(position)))[1]).toString());

			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			// Colour comes from the PRINCIPALE key suffixed with idEvento (which becomes "null"
			// when idEvento is null), then the PRINCIPALEappMULTI key, then the light background
			// colour.
			int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
			counter.setTextColor(colore);
			counter.setBackgroundResource(R.drawable.rounded_corners);
			// mutate() gives this counter its own drawable state, so the stroke and fill set here
			// do not change other views that use the same resource.
			GradientDrawable drawable = (GradientDrawable) counter.getBackground().mutate();
			drawable.setStroke(1,colore);
			drawable.setColor(getContext().getResources().getColor(android.R.color.transparent));
			return convertView;
		}
	}
}
