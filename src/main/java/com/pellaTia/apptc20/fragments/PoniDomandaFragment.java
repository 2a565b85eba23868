/*
 * Sends a question about a poster to the server from a small form. onCreate reads the event id,
 * sending "appMULTI" as "0", and the stored email. onCreateView fills the email from preferences
 * and the surname and name from the user file. The save button builds a request to
 * domandeeposter.do from the field values and runs it through UrlConnectionTask. The "message"
 * element of the XML reply is shown as a toast, and on success the screen is closed with a back
 * press.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PoniDomandaFragment extends Fragment {

	private SharedPreferences prefs;
	private String idEvento;
	private String mail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		if("appMULTI".equals(idEvento))
			idEvento = "0";
		// "NO_LOGIN" marks that no email is stored, and onCreateView then leaves the email field
		// empty.
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with a null parent, so the root's layout_* attributes are not applied.
		View view = inflater.inflate(R.layout.poni_domanda_layout, null);
		
		final String idPoster = getArguments().getString("idPoster");
		
		final EditText mailCase = (EditText) view.findViewById(R.id.domanda_mail);
		if(mail != null && !mail.equals("NO_LOGIN")) {
			mailCase.setText(Html.fromHtml(mail).toString());
		}
		
		final EditText cognome = (EditText) view.findViewById(R.id.domanda_cognome);
		final EditText nome = (EditText) view.findViewById(R.id.domanda_nome);
		final EditText testoDomanda = (EditText) view.findViewById(R.id.domanda_testo);
		
		// When there is no user file, the name fields stay empty for the user to fill in.
		File fileUtente = GenericUtils.getFileUtente(getActivity(), idEvento);
		if( fileUtente != null) {
			try {
				WauXMLDomParser xmlParser = new WauXMLDomParser(new FileInputStream(fileUtente));
				// Both names come from the first item of the user file; a missing child throws,
				// and the exception handler then leaves the fields empty.
				cognome.setText(Html.fromHtml(xmlParser.getChildWithName(xmlParser.getItem(xmlParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString());
				nome.setText(Html.fromHtml(xmlParser.getChildWithName(xmlParser.getItem(xmlParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString());
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		
		Button saveButton = (Button) view.findViewById(R.id.domanda_save);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String url = "";
				
				try {
					
					// Each value is URL-encoded as UTF-8, and the question is HTML-escaped first,
					// so "a<b" is sent as "a%26lt%3Bb"; the event id is appended as is.
					url = new StringBuilder()
							.append(getActivity().getResources().getString(R.string.indirizzo))
							.append("domandeeposter.do?fun=upd")
							.append("&!nativeeditor_status=inserted")
							.append("&_ID_EVENTO=").append(idEvento)
							.append("&_ID_POSTER=").append(URLEncoder.encode(idPoster, "utf-8"))
							.append("&_EMAIL=").append(URLEncoder.encode(mailCase.getText().toString(), "utf-8"))
							.append("&_TESTO=").append(URLEncoder.encode(TextUtils.htmlEncode(testoDomanda.getText().toString()), "utf-8"))
							.append("&_NOME=").append(URLEncoder.encode(nome.getText().toString(), "utf-8"))
							.append("&_COGNOME=").append(URLEncoder.encode(cognome.getText().toString(), "utf-8"))
							.toString();
					
				} catch (Resources.NotFoundException e) {
					ContainerActivity.handleException(e);
				} catch (UnsupportedEncodingException e) {
					ContainerActivity.handleException(e);
				}
				
				// url stays the initial empty literal when building it failed, and then nothing is
				// sent.
				if(url != "") {
					UrlConnectionTask<String> sendDataTask = new UrlConnectionTask<String>(getActivity()) {
						
						@Override
						protected String processResponse(InputStream inStream) {
							// "0" means failure, and it is also returned when parsing fails or the
							// reply has no message element.
							String result = "0";
							try {
								WauXMLDomParser xmlParser = new WauXMLDomParser(inStream);
								result = xmlParser.getDirectChild("message").getTextContent();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(String result) {
							// Any message other than "0" counts as success; getActivity is checked
							// because the fragment may have been detached by the time the reply
							// arrives.
							if(result != null && !result.equals("0")) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
								if(getActivity() != null)
									getActivity().onBackPressed();
							} else {
								Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
							}
							super.onPostExecute(result);
						}
					};
					
					sendDataTask.execute(url);
				}
			}
		});
		
		return view;
	}
	
	
	
}
