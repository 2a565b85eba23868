/*
 * Lists the tags that TagBean.createSelectTag selects for tag1, painting each row in the tag's own
 * colour. onViewCreated loads the tags into the tags field and reads the fallback colours once.
 * onListItemClick uses the same field, so list positions match. The clicked tag reaches a new
 * ListaSessioniFragment as tag2, next to tag1.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;

/**
 * I tag (topic) del programma, ognuno col suo colore; con "tag1" solo i tag delle sessioni e
 * relazioni che hanno tag1. Un tag apre la lista delle sue sessioni.
 */
public class ListaTagFragment extends SectionFragment {

	/**
	 * Literal "null" tag, which creaListaSessioniTag turns into a real null.
	 */
	private static final String NULL_TAG = "null";

	String tag1;
	private ArrayList<TagBean> tags;

	public ListaTagFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getArguments();
		if (b != null)
			tag1 = b.getString("tag1");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TCDBHelper helper = TCDBHelper.getInstance(getActivity());
		TagBean tagBean = new TagBean();
		// createSelectTag reads null, "" and "null" as no tag
		ArrayList<BeanInterface> datas = helper.getDatasFromQuery(tagBean, tagBean.createSelectTag(tag1));
		tags = new ArrayList<TagBean>();
		for (BeanInterface b : datas) {
			tags.add((TagBean) b);
		}
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = StringUtils.getIdEvento(prefs);
		// Computed once and declared final so the anonymous adapter can use them. The event key is
		// tried first, then the app-wide key, then the platform light background.
		final int coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		final int coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));

		setListAdapter(new ArrayAdapter<TagBean>(getActivity(), R.layout.list_item_semplice, R.id.text1, tags) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(R.id.text1);
				TagBean tag = getItem(position);
				text.setText(ProgrammaNuovoSessioniAdapter.formatString(tag.get_DESCRIZIONE()));
				int colore = coloreSfondo;
				// A colour that fails to parse leaves the row on coloreSfondo, and the exception
				// goes to ContainerActivity.handleException.
				try {
					if (tag.get_COLORE() != null)
						colore = Color.parseColor(tag.get_COLORE());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				text.setBackgroundColor(colore);
				// The text colour follows the background: coloreTesti for a tag without a colour,
				// otherwise black on a bright background and white on a dark one. A tag whose
				// colour fails to parse still takes the second branch, judged on coloreSfondo.
				text.setTextColor(tag.get_COLORE() == null ? coloreTesti
						: (SessioneDettaglioAdapter.isBright(colore) ? Color.BLACK : Color.WHITE));
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mCallback.onFragmentItemSelected(creaListaSessioniTag(tag1, tags.get(position).get_ID_TAG()), getId(), null);
	}

	/**
	 * Le sessioni del tag scelto (e di tag1, se c'e').
	 */
	static ListaSessioniFragment creaListaSessioniTag(String tag1, String idTag) {
		ListaSessioniFragment f = new ListaSessioniFragment();
		Bundle b = new Bundle();
		// A literal "null" tag1 becomes a real null, so the session list sees no first tag; the
		// clicked tag id goes in as tag2.
		b.putString("tag1", NULL_TAG.equals(tag1) ? null : tag1);
		b.putString("tag2", idTag);
		f.setArguments(b);
		return f;
	}
}
