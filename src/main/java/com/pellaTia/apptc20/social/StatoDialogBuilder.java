/*
 * Builds the dialog in which the user sets their online state and whether they are on site.
 * create() inflates the custom layout for the base dialog, starts an asynchronous fetch of the
 * current state to preselect both spinners, and wires the buttons. OK stores the online choice
 * locally, closes the dialog and sends both choices to the server as query parameters, only
 * logging the reply. Cancel just closes the dialog.
 */
package com.pellaTia.apptc20.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class StatoDialogBuilder extends AlertDialog.Builder {
	private Context context;
	private AlertDialog base;
	private View view;
	
	public StatoDialogBuilder(Context context) {
		super(context);
		this.context= context;
	}
	
	/**
	 * The base dialog is created first so its layout inflater can inflate the custom view, which
	 * is attached at the end with setView.
	 */
	@Override
	public AlertDialog create() {
		//Create the dialog from the base class!
		this.base = super.create();
		
		this.view = base.getLayoutInflater().inflate(R.layout.stato_dialog_layout, null);
		final Spinner sp_stato = (Spinner)view.findViewById(R.id.spinner_stato);
		final Spinner sp_posizione = (Spinner)view.findViewById(R.id.spinner_sede);
		AbstractOnDataFetched<File> getStatoUtente = new AbstractOnDataFetched<File>() {
			@Override
			public void setDataInPageWithResult(File statoUtente) {
				// A null file leaves both spinners as they are. In each spinner, entry 0 means
				// yes: a value that string2logic reads as true selects 0, and any other value or a
				// missing element selects 1.
				if (statoUtente != null) {
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(statoUtente));
						Node elem = parser.getDirectChild("Online");
						if(elem!=null)
							sp_stato.setSelection( (StringUtils.string2logic(elem.getTextContent())?0:1));
						else 
							sp_stato.setSelection(1);
						elem = parser.getDirectChild("InSede");
						if(elem!=null)
							sp_posizione.setSelection( (StringUtils.string2logic(elem.getTextContent())?0:1));
						else 
							sp_posizione.setSelection(1);
						
						
					} catch (ParserConfigurationException | SAXException | IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The fetch runs in the background, so the spinner selections can change after the dialog
		// is already shown.
		new TaskRunner().executeAsync(new AsyncOnlineFinder(context, "STATO_UTENTE", getStatoUtente, true));


		Button cancel = (Button)view.findViewById(R.id.cancelButton);
		Button ok = (Button)view.findViewById(R.id.okButton);
		
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs= context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				final String eventoID = StringUtils.getIdEvento(prefs);
				SharedPreferences.Editor editor= prefs.edit();
				// Saved locally as available when the first entry (yes) is selected.
				editor.putBoolean("com.pellaTia.apptc20.STATO_DISP"+eventoID, sp_stato.getSelectedItemPosition() == 0);
				editor.commit();
				// The dialog closes before the request is sent, and the request's outcome never
				// reaches the UI.
				base.cancel();
				
				// For example, online chosen with not on site appends &Online=true&Insede=false to
				// the CAMBIO_STATO url.
				String web_service_stato = new XmlUrlCreator(context).getRemoteUrl("CAMBIO_STATO");
				// The server receives the same online value as the local flag.
				web_service_stato += "&Online="	+ (sp_stato.getSelectedItemPosition() == 0) 
								 + "&Insede="	+ (sp_posizione.getSelectedItemPosition() == 0);
				
				/* Spedizione via thread del cambiamento al server CMS */
				AbstractOnDataFetched<String> onNotificaCambioStatoFinished = new AbstractOnDataFetched<String>() {
					@Override
					public void setDataInPageWithResult(String arg) {
						Log.d("StatoDialogBuilder:", arg);
					}
				};
				TaskRunner runner = new TaskRunner();
				runner.executeAsync(new AsyncUrlConnectionTask<String>(context, web_service_stato, onNotificaCambioStatoFinished) {
					@Override
					protected String processResponse(InputStream response) {
						/* verifico la risposta */
						try {
							WauXMLDomParser parser = new WauXMLDomParser(response);
							Node elem = parser.getDirectChild("PartecipanteEmail");
							// The reply counts as ok only when it has a non-empty
							// PartecipanteEmail element; a parse failure or a missing or empty
							// value gives error, and either result is only logged.
							if (elem==null || "".equals(elem.getTextContent())) 
								return "error";
							else return "ok";
						} catch (Exception e) {
							e.printStackTrace();
							return "error";
						}
					}
				});
			}
		});
		
		
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				base.cancel();
			}
		});
		
		//Add your dialog layout here
		base.setView(view);
		
		return base;
	}
}
