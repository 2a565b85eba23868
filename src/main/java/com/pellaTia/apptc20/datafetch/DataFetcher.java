/*
 * Abstract download task: after HttpToFileTask saves a response to a file, it checks that the file
 * is XML with usable content and records its update date in shared preferences. A response is kept
 * only if its root has "item" elements or, failing that, any child nodes. Otherwise the file is
 * deleted and null is returned. Any exception goes to processException, and null is returned.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellaTia.androidAppUtils.HttpToFileTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//Task per recuperare i dati aggiornati da internet
public abstract class DataFetcher extends HttpToFileTask {
	public final static String UPDATE_DATE_FIELD_NAME = "_V_D_MODIFICA";
	
	protected String DATA_URL;
	private SharedPreferences prefs;
	
	public DataFetcher(String params, String targetDir, Context ctx, boolean showProgressDialog, String url) {
		super(params, targetDir, ctx, showProgressDialog);
		prefs = ctx.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		DATA_URL = url;
	}
	
	protected File processResponse(InputStream input) {
		File dati = null;
		try {
			dati = super.processResponse(input);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//Nessuna entità esterna nei dati scaricati
			try {
				// Turns off external entities in the downloaded data. A parser that rejects these
				// features keeps its defaults and parsing still goes ahead.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(ParserConfigurationException ignored) {
			}
			Document doc = factory.newDocumentBuilder().parse(new FileInputStream(dati));
			//Check dei dati recuperati
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("item");
			if(nodes.getLength() == 0) {
				//Provo con un altro metodo
				nodes = doc.getDocumentElement().getChildNodes();
			}
		    if(nodes.getLength() > 0) {
		    	//Salviamo in memoria la nuova data
		    	storeUpdateDate(nodes);
		    }
		    else {
		    	//Cancellare il file perché non c'è contenuto utile
		    	dati.delete();
		    	dati = null;
		    }
		}
		catch(Exception e) {
			processException(e);
			dati = null;
		}
	    return dati;
	}
	
	private void storeUpdateDate(NodeList nodes) {
		//Sono stati recuperati dei dati, quindi memorizzo la versione
		NodeList datiCampi = nodes.item(0).getChildNodes();
	    String updateDate = "";
	    for(int i = 0; i < datiCampi.getLength(); i++) {
	    	Node campo = datiCampi.item(i);
	    	if(campo.getNodeName().equals(UPDATE_DATE_FIELD_NAME)) {
	    		updateDate = datiCampi.item(i).getTextContent();
	    		break;
	    	}
	    }
	    //Salviamo la data
	    prefs.edit().putString("com.pellaTia.apptc20.UPDATE_DATE" + prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI"), updateDate).commit();
	}
	
	public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
	    String result = null;
	    // URLEncoder does form encoding; the replacements turn it into URI-component style. For
	    // example, "a b(c)!" becomes "a+b%28c%29%21" and then "a%20b(c)!". A literal plus in the
	    // input is already encoded as %2B, so the "+" rule does not affect it.
	    result = URLEncoder.encode(s, "UTF-8")
	                       .replaceAll("\\%28", "(")
	                       .replaceAll("\\%29", ")")
	                       .replaceAll("\\+", "%20")
	                       .replaceAll("\\%27", "'")
	                       .replaceAll("\\%21", "!")
	                       .replaceAll("\\%7E", "~");
	    return result;
	}
	
}
