/*
 * Adapts exhibitor XML items for a list that switches between two modes through showCategorie.
 * When it is off, rows, count and ids come from the base adapter with a header. When it is on, the
 * list shows one row per exhibitor category, with the category name and its number of exhibitors.
 * Category mode reads categorie and ordineCategorie, which trovaCategorie builds on the first
 * getCount or getItem call and which are reused while categorie is non-null. An optional
 * RiempitaListaListener is notified once as rows get drawn.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EspositoriAdapter extends WauXMLAdapter {

	/**
	 * Maps a category id to {title, count as a decimal string}; null until trovaCategorie first
	 * runs.
	 */
	private HashMap<String, String[]> categorie;
	/**
	 * Category ids sorted by category title; in category mode, position i stands for
	 * ordineCategorie.get(i).
	 */
	private ArrayList<String> ordineCategorie;
	private Boolean showCategorie = false;
	private RiempitaListaListener rListener;
	/**
	 * Set once onRiempite has fired, so the listener is notified at most once per adapter
	 * instance.
	 */
	private boolean cliccatoPrimo = false;

	public EspositoriAdapter(Context context, int resourceId,
			HashMap<Integer, String> mappatura, WauXMLDomParser domParser) {
		super(context, resourceId, mappatura, domParser);
		setHeaderId(R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}

	public EspositoriAdapter(Context context,
			HashMap<Integer, String> mappatura, InputStream inputStream,
			String[] ordinatura) throws ParserConfigurationException,
			SAXException, IOException {
		super(context, R.layout.espositori_list_item, mappatura, inputStream,
				ordinatura, R.id.espositori_header);
		setHeaderVisibility(true);
		setIniziale(true);
	}

	public Boolean getShowCategorie() {
		return showCategorie;
	}

	public void setShowCategorie(Boolean showCategorie) {
		this.showCategorie = showCategorie;
	}

	/**
	 * Se showCategorie è attivo ritorna il numero di categorie
	 */
	@Override
	public int getCount() {
		if (!showCategorie) {
			return super.getCount();
		} else {
			if (categorie == null) {
				trovaCategorie();
			}
			return categorie.size();
		}
	}

	/**
	 * Walks the items, going through the filtered ids when a filter is set, and counts items per
	 * CategoriaEspositoreId. Items with a missing or empty id are skipped. A category is created
	 * only from an item that has TitoloCategoria, so items of that id met before such an item are
	 * not counted. For example, three items with id 7 titled Food give {Food, 3}.
	 */
	private void trovaCategorie() {
		categorie = new HashMap<String, String[]>();
		NodeList items = domParser.getItems();
		for (int i = 0; i < domParser.getItemsLength(); i++) {
			Node item;
			if (domParser.getFilteredItems() == null)
				item = items.item(i);
			else
				item = domParser.getItem(domParser.getFilteredItems().get(i));

			Node categoria = domParser.getChildWithName(item,
					"CategoriaEspositoreId");
			String catID = categoria != null ? categoria.getTextContent() : "";

			if (!"".equals(catID)) {
				if (categorie.get(catID) != null) {
					// Se la categoria è già stata trovata, allora solo
					// sommiamo 1
					String skCount = Integer.toString(Integer
							.parseInt(categorie.get(catID)[1]) + 1);
					String[] kv = { categorie.get(catID)[0], skCount };
					categorie.put(catID, kv);
				} else {
					// Prima volta, settiamo il nome della categoria con peso a
					// 1
					Node nomeCat = domParser.getChildWithName(item,
							"TitoloCategoria");
					if (nomeCat != null) {
						String[] kv = { nomeCat.getTextContent(), "1" };
						categorie.put(catID, kv);
					}

				}
			}
		}
		// Ordina gli id delle categorie per nome
		ordineCategorie = new ArrayList<String>();
		// Each entry becomes title + "#-*" + id, so a plain string sort orders by title, with ties
		// broken by the id string; "Zoo#-*3" and "Arte#-*9" sort to ids 9, 3.
		for (Map.Entry<String, String[]> cur : categorie.entrySet()) {
			ordineCategorie.add(cur.getValue()[0] + "#-*" + cur.getKey());
		}
		Collections.sort(ordineCategorie);
		for (int i = 0; i < ordineCategorie.size(); i++) {
			String cur = ordineCategorie.get(i);
			// indexOf finds the first "#-*", and the text after that separator is the category id.
			cur = cur.substring(cur.indexOf("#-*") + 3);
			ordineCategorie.set(i, cur);
		}
	}

	@Override
	public Object getItem(int i) {
		if (!showCategorie) {
			return super.getItem(i);
		} else {
			if (categorie == null) {
				trovaCategorie();
			}
			// Ricodifico la posizione
			String key = ordineCategorie.get(i);
			return categorie.get(key);
		}
	}

	@Override
	public long getItemId(int arg0) {
		if (!showCategorie) {
			return Long.parseLong(domParser.getItemId((Node) getItem(arg0)));
		} else {
			// Category ids double as row ids and must parse as a long, or parseLong throws
			// NumberFormatException.
			return Long.parseLong(ordineCategorie.get(arg0));
		}
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		View v;
		if (!showCategorie)
			v = super.getView(arg0, arg1, arg2);
		else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// In category mode convertView is reused; only the texts and colours set below change
			// per row.
			if (arg1 == null) {
				v = inflater.inflate(R.layout.informazioni_list_item, arg2,
						false);
			} else {
				v = arg1;
			}

			TextView categoria = (TextView) v
					.findViewById(R.id.informazioni_list_item_text);
			categoria
					.setText(Html.fromHtml(categorie.get(ordineCategorie.get(arg0))[0]));

			TextView sk = (TextView) v
					.findViewById(R.id.informazioni_list_item_sqr);
			sk.setText(Html.fromHtml(
					categorie.get(ordineCategorie.get(arg0))[1])
					.toString());

			final SharedPreferences prefs = context.getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
			// The colour is read under a key for the current event id, falling back to the shared
			// appMULTI key and then to the platform dark background.
			idEvento = StringUtils.getIdEvento(prefs);
			int color = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
					+ idEvento, prefs
					.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
							context.getResources().getColor(
									android.R.color.background_dark)));
			sk.setTextColor(color);
			sk.setBackgroundResource(R.drawable.rounded_corners);
			// mutate() gives this view its own drawable, so the stroke and fill set here do not
			// change other views that use the rounded_corners resource.
			GradientDrawable bgShape = (GradientDrawable) sk.getBackground().mutate();
			bgShape.setStroke(1, color);
			bgShape.setColor(getContext().getResources().getColor(android.R.color.transparent));
		}
		if (rListener != null) {
			Log.i(EspositoriAdapter.class.getName(), "LISTENER");
			// Fires when row 1 is drawn, or on any row when the list has exactly one entry; a list
			// with no rows never fires it.
			if (arg0 == 1 || getCount() == 1) {
				Log.i(EspositoriAdapter.class.getName(), "ULTIMO");
				if (!cliccatoPrimo) {
					Log.i(EspositoriAdapter.class.getName(), "NON CLICCATO");
					rListener.onRiempite();
					cliccatoPrimo = true;
				}
			}
		}
		return v;
	}

	public static interface RiempitaListaListener {
		public void onRiempite();
	}

	public void setListener(RiempitaListaListener listener) {
		Log.i(EspositoriAdapter.class.getName(), "settato listener");
		this.rListener = listener;
	}
}
