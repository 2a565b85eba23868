/*
 * Lists the information items of one category and opens the detail of the item clicked. onCreate
 * takes the parser passed in by the category list, picks the category at the "posizione" argument,
 * and builds a partial parser over that category's "Informazioni" children. Each row shows
 * _V_TITOLO and loads its subject's logo. A click passes the body, id, title and the row's logo
 * path to InformazioniDettaglioFragment and logs the view. An adapter is created only if the
 * event's local XML file exists.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InformazioniListaFragment extends SectionFragment implements SezioneCambiataListener {

	private SharedPreferences prefs;
	/**
	 * Event id from preferences, with "appMULTI" changed to "0"; it is null when none is stored.
	 */
	private String idEvento;

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);

		Bundle args = new Bundle();

		// All values come from the same position in the adapter's partial parser.
		args.putString("_V_CORPO", ((WauXMLAdapter)this.getListAdapter()).getItemAttributeValue(position, "_V_CORPO") );
		final String idInfo= ((WauXMLAdapter)this.getListAdapter()).getItemAttributeValue(position,"_ID_INFORMAZIONE");
		args.putString("idInfo", idInfo);
		args.putCharSequence("titolo_actionbar", ((TextView)v.findViewById(R.id.info2_list_item_title)).getText());
		// The tag holds the logo path set in getView, so the detail fragment can show the same
		// logo.
		args.putString("nomeFile", (String)v.getTag());

		Fragment fragment = new InformazioniDettaglioFragment();
		fragment.setArguments(args);

		((TecnoConferenceActivity)getActivity()).logEvent(idInfo, "APP", "INFO",1);
		mCallback.onFragmentItemSelected(fragment, getId(), null);
	}
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// After this, the multi-event app is represented by "0", which the path choice below
		// treats the same as null.
		if("appMULTI".equals(idEvento)) idEvento="0";
		int posizione = getArguments().getInt("posizione");
		WauXMLAdapter adapter=null;
		
		HashMap<Integer,String> map = new HashMap<Integer,String>();

		map.put(R.id.info2_list_item_title, "_V_TITOLO");
		
		// domParser must already have been set through setDomParser. The position is turned into
		// an item id, then into that category's Informazioni records; for example, posizione 2
		// selects the third category.
		NodeList records = domParser.getChilds(domParser.getItem(domParser.getItemIdByIndex(posizione)), "Informazioni");
		
		try {
			final WauXMLDomParser parserParziale = new WauXMLDomParser(records, null, null, (String) null);
			// Example: idEvento "42" gives files/42/evento_42.xml, while null or "0" gives
			// files/appMULTI/dati_app.xml.
			String nomeFile = getActivity().getFilesDir().getAbsolutePath()+File.separator + idEvento +
					File.separator + "evento_" + idEvento + ".xml";
			if(idEvento==null || idEvento.equals("appMULTI") || idEvento.equals("0")){
				nomeFile = getActivity().getFilesDir().getAbsolutePath()+File.separator + "appMULTI" +
						File.separator + "dati_app.xml";
			}
			// The file is only checked for existence, not read; if it is absent, the list gets no
			// adapter.
			if(new File(nomeFile).exists()){
				adapter= new WauXMLAdapter(getActivity(), R.layout.informazioni_2_list_item,map,parserParziale){
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = super.getView(position, convertView, parent);
						ImageView logo = (ImageView)row.findViewById(R.id.info2_list_item_img);
						// _ID_SOGGETTO must be present in the record; _COD_APP and _ID_EVENTO are
						// optional and become null when absent.
						String idSoggetto = parserParziale.getChildWithName((Node) this.getItem(position), "_ID_SOGGETTO").getTextContent();
						String codApp = (parserParziale.getChildWithName((Node) this.getItem(position), "_COD_APP")!=null) ?
								parserParziale.getChildWithName((Node) this.getItem(position), "_COD_APP").getTextContent() : null;
										String idEventoLogo = (parserParziale.getChildWithName((Node) this.getItem(position), "_ID_EVENTO")!= null) ? 
												parserParziale.getChildWithName((Node) this.getItem(position), "_ID_EVENTO").getTextContent() : null;
												new LogoSetter(context, idEventoLogo, codApp).set(idSoggetto, logo);
												// Example: with idEvento "42" and subject "7" the
												// tag is files/42/Logo_7.png; with a null id it is
												// files/appMULTI/Logo_7.png.
												row.setTag(context.getFilesDir().getAbsolutePath()+File.separator + ((idEvento==null) ? "appMULTI" : idEvento) +
														File.separator + "Logo_" + idSoggetto + ".png");

												return row;
					}
				};
			}
		} catch (Exception e1) {
			// On a parsing error the adapter stays null, and no adapter is set below.
			ContainerActivity.handleException(e1);
		}
		if(adapter != null) {
			this.setListAdapter(adapter);
		}

	}
	protected String getIdEvento(){
		// Returns the id after the change, so the multi-event app gives "0".
		return idEvento;
	}
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if(sezione==Sezione.TipoSezione.INFORMAZIONI){
			try{
				// Same unwinding as in the detail fragment: everything above the category list
				// entry is popped.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
	}
}
