/*
 * Supplies suggestion rows whose text comes not from the cursor's columns but from five bean
 * lists, using the cursor's position as a flat index across them. The constructor takes the lists
 * from fixed array slots (0 sessions, 1 relations, 2 rooms, 3 people, 4 tags), turns null slots
 * into empty lists, caches their sizes and reads colours from shared preferences. newView inflates
 * and colours each row, and bindView fills it through getTextItem, which maps the position onto
 * one list and strips HTML.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;

public class SuggestionAdapter extends CursorAdapter {

    private TextView text;
	Context context;
	/**
	 * The array must have at least five slots, since the constructor reads indexes 0 to 4.
	 */
	private ArrayList<BeanInterface> []items;
	private ArrayList<BeanInterface> persone;
	private ArrayList<BeanInterface> sessioni;
	private ArrayList<BeanInterface> relazioni;
	private ArrayList<BeanInterface> tags;
	private ArrayList<BeanInterface> sale;

	/**
	 * Sizes are fixed at construction, so items added to or removed from the lists later do not
	 * shift the position mapping.
	 */
	int sizeSessioni, sizeRelazioni,sizePersone,sizeTags,sizeSale;
	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;

	public SuggestionAdapter(Context context, Cursor c, ArrayList<BeanInterface> [] items) {
		// Passing false turns off automatic requery of the cursor.
		super(context, c, false);
		this.context = context;
		this.items = items;
		this.persone = items[3] != null ? items[3] : new ArrayList<BeanInterface>();
		this.sessioni = items[0] != null ? items[0] : new ArrayList<BeanInterface>();
		this.relazioni = items[1] != null ? items[1] : new ArrayList<BeanInterface>();
		this.tags = items[4] != null ? items[4] : new ArrayList<BeanInterface>();
		this.sale = items[2] != null ? items[2] : new ArrayList<BeanInterface>();
		this.sizeSessioni = sessioni.size() != 0 ? sessioni.size() : 0;
		this.sizeRelazioni = relazioni.size() != 0 ? relazioni.size() : 0;
		this.sizePersone = persone.size() != 0 ? persone.size() : 0;
		this.sizeTags = tags.size() != 0 ? tags.size() : 0;
		this.sizeSale = sale.size() != 0 ? sale.size() : 0;
		prefs = context.getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// The background colour is looked up under the per-event key first, then the shared
		// multi-event key, and finally the platform's light background.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"
				+ idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						context.getResources().getColor(
								android.R.color.background_light)));
		// Text colour falls back to black, so it stays readable on the light fill when neither key
		// is set.
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						context.getResources().getColor(
								android.R.color.black)));

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Only the cursor's position is used, so the cursor must not have more rows than the lists
		// hold in total.
		String testo = getTextItem(cursor.getPosition());
		TextView text = (TextView) view.findViewById(R.id.text1);
		text.setText(ProgrammaNuovoSessioniAdapter.formatString(testo));
	}

	// Positions run through sessions, relations, people, tags and rooms, in that order.
	public String getTextItem(int position){
		TCDBHelper.getInstance(context);
		String descrizione = null;
		// With 2 sessions, 1 relation, 3 people, 0 tags and 2 rooms, position 6 meets 6 >= 6 and
		// selects room index 0, while position 4 falls through to people index 4-1-2=1.
		if (position >= (sizeSessioni+sizeRelazioni+sizePersone+sizeTags)) {
			int sizeMex = sizeSessioni+sizeRelazioni+sizePersone+sizeTags;
			SaleBean sala = (SaleBean) this.sale.get(position-sizeMex);
			descrizione = sala.get_DESCRIZIONE();
		} else if(position >=(sizeSessioni+sizeRelazioni+sizePersone)){
			int postizioneTag = position-sizePersone-sizeRelazioni-sizeSessioni;
			TagBean tag = (TagBean) this.tags.get(postizioneTag);
				descrizione = tag.get_DESCRIZIONE();
		} else if (position >= (sizeSessioni+sizeRelazioni)) {
			int posizionePersone =position-sizeRelazioni-sizeSessioni;
			PersoneBean personeBean = (PersoneBean) this.persone.get(posizionePersone);
			descrizione = personeBean.getDescrizione();
		} else if (position >= (sizeSessioni)){
			int positionRelazioni = position-sizeSessioni;
			RelazioniBean relazione = (RelazioniBean) relazioni.get(positionRelazioni);
			// Sessions and relations show their title, while the other three types show their
			// description.
			descrizione = relazione.get_TITOLO();
		} else {
			SessioniBean sessione = (SessioniBean) sessioni.get(position);
			descrizione = sessione.get_TITOLO();
		}
		if(descrizione != null){
			// Converting through Html.fromHtml drops markup and decodes entities, so plain text
			// reaches formatString; a null description becomes an empty string.
			descrizione = Html.fromHtml(descrizione).toString();
		}else{
			descrizione = "";
		}
		return descrizione;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_item_semplice, parent, false);
		// The field keeps only the most recently inflated view, which is why bindView looks up its
		// own TextView.
		text = (TextView) view.findViewById(R.id.text1);
		text.setTextColor(coloreTesti);
		text.setBackgroundColor(coloreSfondo);
		return view;
	}



}
