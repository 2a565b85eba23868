/*
 * Shows the body and logo of one information item and records that item as read. onCreateView
 * takes the body, item id and logo path from the arguments, adds the id to the shared read set in
 * preferences, and then renders the body as HTML in a WebView. The logo is shown only on non-phone
 * builds, and only if its file exists. If the INFORMAZIONI section changes while this fragment is
 * resumed, the back stack is unwound to the category list.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class InformazioniDettaglioFragment extends BasicFragment implements SezioneCambiataListener{

	private SharedPreferences prefs;
	private String idEvento;
	private CharSequence actionbarTitle;    // Used to store the last screen title.
	@Override
	public void onCreate(Bundle savedInstance){
		// Captured before super.onCreate and applied again in onCreateView.
		actionbarTitle = getActivity().getActionBar().getTitle();
		super.onCreate(savedInstance);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstance){
		
		View layout= inflater.inflate(R.layout.informazioni_3, container, false);
		Bundle b = getArguments();
		b.getCharSequence("titolo_actionbar");
		String corpo = b.getString("_V_CORPO");
		final String idInfo = b.getString("idInfo");
		final String nomeFile = b.getString("nomeFile");
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		SharedPreferences.Editor edit = prefs.edit();
		Set<String> infoLette = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		if (infoLette == null)
			infoLette = new HashSet<String>();
		else
			infoLette = new HashSet<String>(infoLette);  // fare la copia serve a Android per salvare effettivamente le modifiche
		infoLette.add(idInfo);
		// commit writes synchronously, so the stored set is already updated when refreshMenuView
		// runs below; adding an id already present changes nothing.
		edit.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", infoLette);
		edit.commit();
		
		// Exact class comparison: a subclass of ContainerActivity does not get refreshMenuView
		// here.
		if(getActivity().getClass().equals(ContainerActivity.class)){
		((ContainerActivity)getActivity()).refreshMenuView();
		}
		getActivity().getActionBar().setTitle(actionbarTitle);
		
		((WebView)layout.findViewById(R.id.info3_text)).loadDataWithBaseURL(null, "<html><body>"+WauXMLDomParser.escapePredefinedEntities(corpo)+"</body></html>", "text/html", "UTF-8", null);
		// The body goes through escapePredefinedEntities before being wrapped in a minimal HTML
		// page.
		ImageView logoImageview = ((ImageView)layout.findViewById(R.id.info3_logo));
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			// nomeFile is the Logo_<id>.png path that the list row stored as its tag; if the file
			// is missing, the image is simply left empty.
			File logoFile = new File(nomeFile);
			if(logoFile.exists()) logoImageview.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath()));
		}else{
			logoImageview.setVisibility(View.GONE);
		}
		return layout;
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
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if(sezione==Sezione.TipoSezione.INFORMAZIONI){
			try{
				// Pops every entry above the one named after InformazioniCategorieFragment; flag 0
				// keeps that entry itself, so the category list shows again. Any failure goes to
				// handleException.
				getActivity().getFragmentManager().popBackStack(InformazioniCategorieFragment.class.getName(), 0);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
	}
}
