package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.util.HashMap;

/**
 * Rows of the information categories: name and, in a rounded badge of the main colour, how many
 * informations the category holds.
 */
public class InformazioniCategoriaAdapter extends WauXMLAdapter {

	public InformazioniCategoriaAdapter(Context context, HashMap<Integer, String> map, WauXMLDomParser domParser) {
		super(context, R.layout.informazioni_list_item, map, domParser);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = super.getView(position, convertView, parent);
		TextView contatore = (TextView) riga.findViewById(R.id.informazioni_list_item_sqr);
		// Same preference file and keys as the other lists that read the main colour.
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Same fallback as the other lists: event colour, then app colour, then light background.
		int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + StringUtils.getIdEvento(prefs),
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
		contatore.setTextColor(colore);
		// Set on every call, so a recycled row gets a fresh drawable before it is changed.
		contatore.setBackgroundResource(R.drawable.rounded_corners);
		// mutate() keeps the stroke and fill changes on this badge only. Drawables from one
		// resource share state, so without it every badge would change together. The cast holds
		// only while rounded_corners is a shape.
		GradientDrawable sfondo = (GradientDrawable) contatore.getBackground().mutate();
		// A 1 px border in the colour with a transparent fill: only the text and the outline carry
		// the colour.
		sfondo.setStroke(1, colore);
		sfondo.setColor(context.getResources().getColor(android.R.color.transparent));
		return riga;
	}
}
