/*
 * Shows the evaluation form for one session: criterion titles and ids come from the "criteri" and
 * "idCriteri" intent extras, and the votes already saved for this event, session and device are
 * downloaded first. Once that download returns, the list is built with one star widget per
 * criterion; if any saved vote exists, the saved values are shown and Save is disabled. Save joins
 * the votes and criterion ids into comma lists, sends them, reports the server's answer in a toast
 * and closes the activity. Colours come from preferences keyed by event id.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.MoreStarWidget;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class ValutationActivity extends Activity {

	private ListView list;
	/**
	 * verdino colours the toolbar and button bar background; verdone colours the title and button
	 * text.
	 */
	private int verdino;
	private int verdone;
	private SharedPreferences prefs;
	private String idEvento;
	private String email;
	private ProgressDialog pDial;
	/**
	 * Criterion id to saved value from the server; a non-empty map means this device already
	 * evaluated the session.
	 */
	private HashMap<String, String> valutazioni = new HashMap<String, String>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle restain) {
		super.onCreate(restain);
		prefs = getSharedPreferences("com.pellaTia.apptc20",	MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		email = prefs.getString(getString(R.string.username_salvato) + idEvento, prefs.getString("com.pellaTia.apptc20.EMAIL0", ""));
		// Each colour is looked up per event first, then under the app-wide key, then falls back
		// to the system light background.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
				getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
				getResources().getColor(android.R.color.background_light)));
		setContentView(R.layout.valutazioni_layout);
		Intent i = getIntent();
		Button salva = (Button) findViewById(R.id.save);
		// The download runs asynchronously; the list and adapter only exist after it returns.
		scaricaCriteri(i, salva);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setActionBar(toolbar);
		toolbar.setBackgroundColor(verdino);
		toolbar.setTitleTextColor(verdone);
		findViewById(R.id.tools).setBackgroundColor(verdino);
		salva.setTextColor(verdone);
		final Button undo = (Button) findViewById(R.id.undo);
		undo.setTextColor(verdone);
		salva.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until the download finishes there is no adapter, so a tap on Save does nothing.
				if (list == null || list.getAdapter() == null) return;
				// Votes come back in adapter order and ids are parsed from the same extra the
				// adapter uses, so positions pair up: votes {3,5} with ids {"12","7"} give
				// Valori=3,5 and Criteri=12,7.
				int[] voti = ((CriteriAdapter) list.getAdapter()).getVoti();
				String l = createListString(voti);
				ArrayList<String> crit = getIntent().getStringArrayListExtra("idCriteri");
				int[] ics = new int[crit.size()];
				for (int i = 0; i < crit.size(); i++) {
					ics[i] = Integer.parseInt(crit.get(i));
				}
				String criteri = createListString(ics);
				// The Android ID is sent as the device id, the same one used by the getAll request
				// that finds saved votes.
				String u = getResources().getString(R.string.indirizzo) + "valutazioni.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + idEvento + 
						"&_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + "&Valori=" + l + "&Criteri=" + criteri + "&_ID_DEVICE=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				new UrlConnectionTask<String>(ValutationActivity.this) {
					protected String processResponse(InputStream in) {
						try {
							WauXMLDomParser p = new WauXMLDomParser(in);
							NodeList items = p.getItems();
							// A "message" node's text replaces the result; an "action" node's type
							// attribute is used only while no message has replaced "error", so a
							// later message wins over an earlier action.
							String res = "error";
							for (int i = 0; i < p.getItemsLength(); i++) {
								if (items.item(i).getNodeName().equals("message")) {
									res = items.item(i).getTextContent();
								}
								if (items.item(i).getNodeName().equals("action")) {
									if (res.equals("error")) {
										res = items.item(i).getAttributes().getNamedItem("type").getTextContent();
									}
								}
							}
							return res;
						} catch (Exception e) {
							e.printStackTrace();
							return "error";
						}
					}

					protected void onPostExecute(String result) {
						// The outcome is chosen by substring: "duplicata" first, then "successo",
						// anything else is shown as an error; the activity finishes in every case.
						if (result.contains("duplicata")) {
							Toast.makeText(ValutationActivity.this, "Valutazione già inserita", Toast.LENGTH_LONG).show();
						} else {
							if (result.contains("successo")) {
								Toast.makeText(ValutationActivity.this, "Inserimento riuscito", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ValutationActivity.this, "Errore nell'inserimento", Toast.LENGTH_LONG).show();
							}
						}
						ValutationActivity.this.finish();
						super.onPostExecute(result);
					}
				}.execute(u);
			}
		});
		undo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undo behaves exactly like the Back key.
				ValutationActivity.this.onBackPressed();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed when the activity leaves the foreground.
		if(pDial!=null&&pDial.isShowing()) pDial.dismiss();
	}

	private void scaricaCriteri(final Intent i, final Button salva) {
		// A dialog already showing is reused rather than stacked under a second one.
		if(pDial==null||!pDial.isShowing()){
			pDial = new ProgressDialog(this);
			pDial.setIndeterminate(true);
			pDial.show();
		}
		new UrlConnectionTask<WauXMLDomParser>(ValutationActivity.this) {
			// Parse failures go to ContainerActivity.handleException and yield null, which skips
			// reading saved votes.
			protected WauXMLDomParser processResponse(InputStream response) {
				try {
					WauXMLDomParser parser = new WauXMLDomParser(response);
					return parser;
				} catch (IllegalStateException e) {
					ContainerActivity.handleException(e);
				} catch (IOException e) {
					ContainerActivity.handleException(e);
				} catch (ParserConfigurationException e) {
					ContainerActivity.handleException(e);
				} catch (SAXException e) {
					ContainerActivity.handleException(e);
				}
				return null;
			}

			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				if (result != null) {
					// Each item contributes its _ID_CRITERIO and _VALORE texts; items missing
					// either are skipped, and a repeated id keeps the last value.
					for (int j = 0; j < result.getItemsLength(); j++) {
						Node item = result.getItem(result.getItemIdByIndex(j));
						Node v = result.getChildWithName(item, "_VALORE");
						Node id = result.getChildWithName(item, "_ID_CRITERIO");
						if(v!=null&&id!=null) valutazioni.put(id.getTextContent(), v.getTextContent());
					}
					if(pDial!=null&&pDial.isShowing()) pDial.dismiss();
				}
				// Removing the listener leaves Save visible but inert once any vote is saved.
				if (valutazioni.size() > 0){
					//disabilita il bottone salva
					salva.setOnClickListener(null);
				}
				list = (ListView) findViewById(R.id.elenco);
				ArrayList<String> titoli = i.getStringArrayListExtra("criteri");
				list.getAdapter();
				// The adapter is built even when the download failed, so the criteria still
				// appear, editable and without saved votes.
				CriteriAdapter cAdapter = new CriteriAdapter(context, R.layout.valutazioni_list_item, R.id.valutazione_domanda, titoli, getIntent().getStringArrayListExtra("idCriteri"));
				list.setAdapter(cAdapter);
			}
		}.execute(getResources().getString(R.string.indirizzo) + "valutazioni.do?fun=getAll&_ID_EVENTO=" + idEvento + "&_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + 
				"&_ID_DEVICE=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/**
	 * Joins the numbers with commas, e.g. {4,2,5} gives "4,2,5"; an empty array gives null.
	 */
	private String createListString(int[] ics) {
		String toRet = null;
		for (int i = 0; i < ics.length; i++) {
			if (toRet == null)
				toRet = Integer.toString(ics[i]);
			else
				toRet += "," + Integer.toString(ics[i]);
		}
		return toRet;
	}

	/**
	 * Titles and ids are parallel lists indexed by position; starList keeps one widget per
	 * position for the adapter's lifetime, so a vote survives row recycling, and starLayouts
	 * caches each position's star layout once built.
	 */
	private class CriteriAdapter extends ArrayAdapter<String> {
		private ArrayList<String> criteri;
		private ArrayList<String> idCriteri;
		private ArrayList<MoreStarWidget> starList = new ArrayList<MoreStarWidget>();
		private ArrayList<LinearLayout> starLayouts = new ArrayList<LinearLayout>();

		public CriteriAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> criteri, ArrayList<String> idCriteri) {
			super(context, resource, textViewResourceId, criteri);
			this.criteri = criteri;
			this.idCriteri = idCriteri;
			// One star widget per criterion, by position, whether or not its row is ever built.
			for (int i = 0; i < criteri.size(); i++) {
				starList.add(new MoreStarWidget(ValutationActivity.this));
				starLayouts.add(null);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.valutazioni_list_item, null);
			}
			TextView tv = (TextView)v.findViewById(R.id.valutazione_domanda);
			tv.setText(Html.fromHtml(criteri.get(position)));
			// The row root is used as a LinearLayout whose first child is the title and whose
			// second, if present, is a star layout.
			LinearLayout lv = (LinearLayout) v;
			// A recycled row gives up the stars of the criterion it showed before, and gets those
			// of this position, built the first time the position is shown.
			if (lv.getChildCount() > 1) {
				lv.removeViewAt(1);
			}
			LinearLayout stars = starLayouts.get(position);
			if (stars == null) {
				MoreStarWidget msw = starList.get(position);
				stars = msw.getLayout();
				starLayouts.set(position, stars);
				stars.setGravity(Gravity.RIGHT);
				if(valutazioni.size()>0){
					// The saved vote for this row's criterion id is shown. A criterion with no
					// saved vote makes parseInt fail.
					int d = Integer.parseInt(valutazioni.get(idCriteri.get(position)));	
					msw.setVoto(d);
				}
			}
			// Every row, new or recycled, is non-interactive once votes are saved.
			v.setClickable(valutazioni.size()==0);
			v.setFocusable(valutazioni.size()==0);
			// A view can have only one parent, so a cached star layout still attached to another
			// row is detached before being added here.
			if (stars.getParent() != null) {
				((ViewGroup) stars.getParent()).removeView(stars);
			}
			lv.addView(stars);
			return v;
		}
		
		/**
		 * Votes are read from every widget by position, including criteria whose rows were never
		 * scrolled into view.
		 */
		public int[] getVoti(){
			int[] toRet = new int[criteri.size()];
			for(int i=0; i<criteri.size(); i++){
				toRet[i] = starList.get(i).getVoto();
			}
			return toRet;
		}
	}
}
