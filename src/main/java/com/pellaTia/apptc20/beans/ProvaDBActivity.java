/*
 * Reads a bundled XML asset, converts it to JSON, walks the data, Sessioni and item nodes, and
 * builds a SessioniBean from each item, logging its title. The layout is set before the parse
 * runs, and the stream is closed in the finally block whether reading succeeds or throws.
 */
package com.pellaTia.apptc20.beans;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProvaDBActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prova_db);

	    AssetManager assetManager = getAssets();
	    InputStream mInputStream = null;
	    try {
	        mInputStream = assetManager.open("4107.xml");  
	        BufferedReader bufReader = new BufferedReader(new InputStreamReader(mInputStream));  
	        String line = null;  
	        StringBuilder sBuilder = new StringBuilder();  

	        // Each readLine strips the line terminator, so a newline is appended back to keep the
	        // XML text line-separated before conversion.
	        while( (line = bufReader.readLine()) != null )  
	        {  
	            sBuilder.append(line).append('\n');  
	        }  

	        String xmlString = sBuilder.toString(); 
	        JSONObject fullJSON = XML.toJSONObject(xmlString);
	        JSONObject dataObject = (JSONObject) fullJSON.get("data");
	        JSONObject datiSessioni = (JSONObject) dataObject.get("Sessioni");
	        // The casts assume item converts to an array and each of its elements to an object, so
	        // the path data, Sessioni, item has to match the structure of the asset.
	        JSONArray datiArray = (JSONArray) datiSessioni.get("item");
	        for(int i=0;i<datiArray.length(); i++){
	        	SessioniBean mBeanSessioni= new SessioniBean();
	        	JSONObject mItem = (JSONObject) datiArray.get(i);
		        mBeanSessioni.parseJson(mItem);
		        Log.i("BEAN", mBeanSessioni.get_TITOLO());
	        }
	        
	    } catch (IOException ex) {  
	        ex.printStackTrace();  
	    }  
	    finally{
	        if(mInputStream != null){
	            try {
	                mInputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }

		
	}

}
