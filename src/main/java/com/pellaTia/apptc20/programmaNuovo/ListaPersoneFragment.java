/*
 * Lists the people of the current event from the database, optionally narrowed by the tag1 and
 * tag2 arguments. onCreate reads the tags, the event id and the colours, and onViewCreated passes
 * them to getPersone. The result is kept in persone, so a row clicked in onListItemClick maps to
 * the same bean the adapter shows. The chosen person goes through creaListaPersona, which builds a
 * TrovatiListFragment of that person's relazioni and hands it to mCallback together with tag1.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.RelazioniTag;
import com.pellaTia.apptc20.beans.SessioniTagBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewRelazioniPersoneBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Relatori e faculty del programma (DB), in ordine di cognome; con "tag1"/"tag2" solo le persone
 * delle relazioni che hanno quei tag (o che stanno in sessioni con quei tag). Una persona apre la
 * lista delle sue relazioni.
 */
public class ListaPersoneFragment extends SectionFragment {

	/**
	 * The literal string "null" counts as no tag, the same as null and the empty string; senzaTag
	 * checks all three.
	 */
	private static final String NULL_TAG = "null";

	String tag1;
	String tag2;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;
	private ArrayList<PersoneBean> persone;

	public ListaPersoneFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getArguments();
		if (b != null) {
			tag1 = b.getString("tag1");
			tag2 = b.getString("tag2");
		}
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Each colour is looked up first under the event-specific key, then under the app-wide
		// appMULTI key, and only then falls back to the platform light background colour.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		persone = getPersone(TCDBHelper.getInstance(getActivity()), idEvento, tag1, tag2);
		setListAdapter(new ArrayAdapter<PersoneBean>(getActivity(), R.layout.list_item_semplice, R.id.text1, persone) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(R.id.text1);
				// Rows are recycled, so text, text colour and background are set again on every
				// bind; the description is trimmed before formatString.
				text.setText(ProgrammaNuovoSessioniAdapter.formatString(getItem(position).getDescrizioneEstesa().trim()));
				text.setTextColor(coloreTesti);
				text.setBackgroundColor(coloreSfondo);
				return v;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only tag1 is forwarded to the person's list; tag2 goes no further.
		mCallback.onFragmentItemSelected(creaListaPersona(getActivity(), persone.get(position), tag1), getId(), null);
	}

	private static boolean senzaTag(String tag) {
		return tag == null || "".equals(tag) || NULL_TAG.equals(tag);
	}

	/**
	 * Le persone dell'evento, in ordine di cognome. Con uno o due tag solo quelle che parlano in
	 * una relazione con quei tag o in una sessione con quei tag (con due tag diversi servono
	 * entrambi).
	 */
	public static ArrayList<PersoneBean> getPersone(TCDBHelper helper, String idEvento, String tag1, String tag2) {
		ArrayList<PersoneBean> persone = new ArrayList<PersoneBean>();
		// With neither tag set, every person of the event comes from a plain getDatas filter on
		// the event id, and the tag query is skipped.
		if (senzaTag(tag1) && senzaTag(tag2)) {
			PersoneBean filtro = new PersoneBean();
			filtro.set_ID_EVENTO(idEvento);
			for (BeanInterface b : helper.getDatas(filtro)) {
				persone.add((PersoneBean) b);
			}
			return persone;
		}

		ArrayList<String> args = new ArrayList<String>();
		String filtroTag;
		ArrayList<String> argsTag = new ArrayList<String>();
		// One effective tag, or the same tag twice, uses an equality test with two arguments: for
		// tag1 "null" and tag2 "7", argsTag becomes [idEvento, "7"]. Two different tags use IN
		// with three arguments, e.g. [idEvento, "3", "5"].
		if (senzaTag(tag1) || senzaTag(tag2) || tag1.equals(tag2)) {
			filtroTag = " WHERE ID_EVENTO = ? AND ID_TAG = ?";
			argsTag.add(idEvento);
			argsTag.add(senzaTag(tag1) ? tag2 : tag1);
		} else {
			filtroTag = " WHERE ID_EVENTO = ? AND ID_TAG IN (?, ?)";
			argsTag.add(idEvento);
			argsTag.add(tag1);
			argsTag.add(tag2);
		}
		// The argument count tells the cases apart. With two distinct tags, each session or
		// relazione is grouped and must have count(*) = 2, so it needs both tags: a session tagged
		// 3 and 5 matches, while one tagged only 3 does not.
		String dueTag = argsTag.size() == 3 ? " HAVING count(*) = 2" : "";

		// A person qualifies when they speak in a relazione of the event whose session carries the
		// tags, or which carries the tags itself. The join matches on both relazione id and event
		// id.
		String query = "SELECT * FROM " + new PersoneBean().getTableName() + " WHERE ID_EVENTO = ? AND ID_PERSONA IN ("
				+ "SELECT rp.ID_PERSONA FROM " + new RelazioniPersone().getTableName() + " rp JOIN " + new RelazioniBean().getTableName()
				+ " r ON rp.ID_RELAZIONE = r.ID_RELAZIONE AND rp.ID_EVENTO = r.ID_EVENTO WHERE rp.ID_EVENTO = ? AND ("
				+ "r.ID_SESSIONE IN (SELECT V_ID_SESSIONE FROM " + new SessioniTagBean().getTableName() + filtroTag + " GROUP BY V_ID_SESSIONE" + dueTag + ")"
				+ " OR r.ID_RELAZIONE IN (SELECT ID_RELAZIONE FROM " + new RelazioniTag().getTableName() + filtroTag + " GROUP BY ID_RELAZIONE" + dueTag + ")))"
				+ " ORDER BY " + new PersoneBean().getOrderBy();
		// The arguments must follow the placeholder order: the outer event id, then the join's
		// event id, then argsTag once for the session subquery and once for the relazione
		// subquery. Two tags therefore give 2 + 3 + 3 = 8 arguments.
		args.add(idEvento);
		args.add(idEvento);
		args.addAll(argsTag);
		args.addAll(argsTag);

		Cursor c = helper.getReadableDatabase().rawQuery(query, args.toArray(new String[args.size()]));
		// The cursor is closed in finally, so a failure in fillFromCursor still releases it.
		try {
			while (c.moveToNext()) {
				PersoneBean p = new PersoneBean();
				p.fillFromCursor(c);
				persone.add(p);
			}
		} finally {
			c.close();
		}
		return persone;
	}

	/**
	 * La lista delle relazioni di una persona, in ordine di orario.
	 */
	static TrovatiListFragment creaListaPersona(Context c, PersoneBean persona, String tag1) {
		// The person-relazione view only supplies ids. A second getDatas per row loads the full
		// RelazioniBean by relazione and event id, and the list is then sorted with
		// RelazioniBean's comparator.
		TCDBHelper helper = TCDBHelper.getInstance(c);
		ViewRelazioniPersoneBean filtro = new ViewRelazioniPersoneBean();
		filtro.set_ID_PERSONA(persona.get_ID_PERSONA());
		filtro.set_ID_EVENTO(persona.get_ID_EVENTO());
		ArrayList<RelazioniBean> relazioni = new ArrayList<RelazioniBean>();
		for (BeanInterface b : helper.getDatas(filtro)) {
			RelazioniBean r = new RelazioniBean();
			r.set_ID_RELAZIONE(((ViewRelazioniPersoneBean) b).get_ID_RELAZIONE());
			r.set_ID_EVENTO(((ViewRelazioniPersoneBean) b).get_ID_EVENTO());
			for (BeanInterface rel : helper.getDatas(r)) {
				relazioni.add((RelazioniBean) rel);
			}
		}
		Collections.sort(relazioni, RelazioniBean.getComparator());

		TrovatiListFragment f = new TrovatiListFragment();
		Bundle b = new Bundle();
		// Only relazioni is filled; sessioni, sale, persone and tags are passed as empty lists,
		// and tag1 is carried along.
		b.putString("tag1", tag1);
		b.putSerializable("sessioni", new ArrayList<>());
		b.putSerializable("relazioni", relazioni);
		b.putSerializable("sale", new ArrayList<>());
		b.putSerializable("persone", new ArrayList<>());
		b.putSerializable("tags", new ArrayList<>());
		f.setArguments(b);
		return f;
	}
}
