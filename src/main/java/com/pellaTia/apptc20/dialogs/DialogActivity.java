/*
 * Shows an exhibitor's detail card in a resized window. onCreate takes the parser kept by
 * SinotticoFragment and finds the exhibitor's node in the "Sale" section. aggiungiExtraPlanimetria
 * copies its map data and contact fields into the intent extras. Those extras and the node's
 * "Schede" children then go to a ProgrammaRelazioneContainerFragment. Rows chosen inside replace
 * the fragment on the back stack, and back from a session detail closes the activity.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.ProgrammaRelazioneContainerFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementa l'interfaccia OnRowSelectedListener, e mostra una scheda
 *
 */
public class DialogActivity extends Activity implements	OnRowSelectedListener {
	//il parser pubblico del sinottico
	private WauXMLDomParser domParser;
	
	//parser di sale
	private WauXMLDomParser saleParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before anything else. SinotticoFragment.parserPubblico must already hold a parser,
		// since getSaleParser uses it.
		domParser = SinotticoFragment.parserPubblico;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty_layout);

		// Per i tablet: assegnamo solo il 70% dello schermo
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float width = displayMetrics.widthPixels;
		// When deviceName contains "IPAD", the window gets 70% of the screen width; for example
		// 1000 px becomes 700 px.
		if (getResources().getString(com.pellaTia.apptc20.commons.R.string.deviceName)
				.contains("IPAD"))
			width = (float) (width * 0.7);

		getWindow().setLayout((int) width, LayoutParams.MATCH_PARENT);

		ProgrammaRelazioneContainerFragment container = new ProgrammaRelazioneContainerFragment();
		Bundle extras = getIntent().getExtras();
		// aggiungiExtraPlanimetria later writes its keys into this same extras Bundle after it has
		// been handed to setArguments.
		container.setArguments(extras);
		container.setDomParser(domParser);
		
		String idEspositore = extras.getString("idEspositore");

		
		NodeList schede = null;
		try {
			// Returns null when no node matches idEspositore. On a parse exception the stack trace
			// is printed and setSchedeList is not called.
			schede = aggiungiExtraPlanimetria(extras, idEspositore);
			container.setSchedeList(schede);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		getFragmentManager().beginTransaction()
				.replace(R.id.contain, container).commit();

	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer itemId,
			String titolo) {
		FragmentManager fm = getFragmentManager();
		// Each selected fragment replaces the current one and is pushed on the back stack under
		// its class name.
		fm.beginTransaction().replace(R.id.contain, fragment)
				.addToBackStack(fragment.getClass().getName()).commit();

	}

	/**
	 * Adds to extras the map id, URL, centre coordinates, title and contact fields of the
	 * exhibitor node, and returns its "Schede" children.
	 */
	private NodeList aggiungiExtraPlanimetria(Bundle extras, String idEspositore) throws ParserConfigurationException, SAXException, IOException
	{
		WauXMLDomParser parser = getSaleParser();
		Node sala = parser.getItem(idEspositore);

		if (sala!=null)
		{
			NodeList schede = parser.getChildWithName(sala, "Schede").getChildNodes();
			
			Node planimetria = parser.getChildWithName(sala, "Planimetria");
			
			if (planimetria!=null)
			{
				Node idPlan = parser.getChildWithName(planimetria, "_ID_PLANIMETRIA");
				if (idPlan!=null)
				{
					extras.putString("planimetria", idPlan.getTextContent());
				}
			}
			
			String coordinataX = parser.getChildWithName(sala, "_COORDINATAX").getTextContent();
			
			String coordinataY = parser.getChildWithName(sala, "_COORDINATAY").getTextContent();
			
			// With at most one card, its description and external-links flag go into extras as
			// plan_descrizione and plan_fLinkEsterni.
			if(schede.getLength() <=1)
			{
				Node descrizioneNode = parser.getChildWithName(schede.item(0), "_DESCRIZIONE");
				if(descrizioneNode!=null)
				{
					String descrizione = descrizioneNode.getTextContent();
					extras.putString("plan_descrizione", descrizione);
				}
				Node fLinkNode = parser.getChildWithName(schede.item(0), "_F_LINK_ESTERNI_DESCRIZIONE");
				if(fLinkNode!=null)
				{
					String fLink = fLinkNode.getTextContent();
					extras.putString("plan_fLinkEsterni", fLink);
				}
			}

			NodeList planimetrie = planimetria == null ? null : planimetria.getChildNodes();

			try {
				// Any exception here, for example planimetrie being null when there is no
				// Planimetria node, is passed to handleException and plan_URL is simply not set.
				Node planimetriaNode = new WauXMLDomParser(planimetrie, null, null, (String) null).getDirectChild("URL");
				String planimetriaUrl = planimetriaNode.getTextContent();
				extras.putString("plan_URL", planimetriaUrl);
			} catch (Exception e) {

				ContainerActivity.handleException(e);

			}
			extras.putString("plan_centerX", coordinataX);

			extras.putString("plan_centerY", coordinataY);

			extras.putString("plan_titolo", parser.getChildWithName(sala, "_TITOLO").getTextContent());

			ArrayList<String[]> campi = new ArrayList<String[]>();
			// Fixed-order label/value pairs; a missing child gives an empty string. Example: no
			// _FAX node yields {"Fax", ""}.
			campi.add(new String[] { "Titolo",        parser.getChildWithName(sala, "_TITOLO")        == null ? "" : parser.getChildWithName(sala, "_TITOLO").getTextContent() });
			campi.add(new String[] { "Descrizione",   parser.getChildWithName(sala, "_V_DESCRIZIONE") == null ? "" : parser.getChildWithName(sala, "_V_DESCRIZIONE").getTextContent() });
			campi.add(new String[] { "Stand",         parser.getChildWithName(sala, "_PADIGLIONE")    == null ? "" : parser.getChildWithName(sala, "_PADIGLIONE").getTextContent() });
			campi.add(new String[] { "Web",           parser.getChildWithName(sala, "_WEB")           == null ? "" : parser.getChildWithName(sala, "_WEB").getTextContent() });
			campi.add(new String[] { "Email", 		  parser.getChildWithName(sala, "_EMAIL") 	      == null ? "" : parser.getChildWithName(sala, "_EMAIL").getTextContent() });
			campi.add(new String[] { "Telefono",      parser.getChildWithName(sala, "_TELEFONO")      == null ? "" : parser.getChildWithName(sala, "_TELEFONO").getTextContent() });
			campi.add(new String[] { "Fax",			  parser.getChildWithName(sala, "_FAX")           == null ? "" : parser.getChildWithName(sala, "_FAX").getTextContent() });
			campi.add(new String[] { "Contatto",	  parser.getChildWithName(sala, "_CONTATTO") 	  == null ? "" : parser.getChildWithName(sala, "_CONTATTO").getTextContent() });

			extras.putSerializable("plan_campi", campi);

			extras.putString("idEspositore",idEspositore );
			
			
			return schede;
		}
		else 
			return null;
	}

	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException
	{
		// The Sale nodes are read on every call, but the parser is built only the first time and
		// then reused.
		NodeList sale = domParser.getTagWithName("Sale").getChildNodes();

		if (saleParser == null)		
			saleParser = new WauXMLDomParser(sale, null, null, (String) null);

		return saleParser;
	}
	@Override
	public void onBackPressed() {
		// Back from a session detail closes the whole activity instead of popping the fragment
		// back stack.
		Fragment f = getFragmentManager().findFragmentById(R.id.contain);
		if(f.getClass().equals(SessioneDettaglioFragment.class)){
			finish();
		}else
			super.onBackPressed();

	}
	


}
