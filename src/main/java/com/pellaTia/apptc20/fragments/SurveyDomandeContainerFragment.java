/*
 * Runs a multiple-choice survey one question at a time. Questions come from domParser, and answers
 * are kept in a JSON state that is saved to statoSurvey.json in a per-event folder under the app's
 * files directory. onResume reloads that state and resumes at the first unanswered question, or
 * shows the completion text when the survey has a STATO entry; onPause writes the state back.
 * riempiCampi draws one question, its answer list and a next or save button whose enabled state
 * follows the question's MinRisposte and MaxRisposte bounds. On the last question the answers are
 * joined into a URL and passed to a SendQueue, whose success callback rewrites the stored STATO
 * from C to I.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.utils.SendQueue;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SurveyDomandeContainerFragment extends BasicFragment {
	private SharedPreferences prefs;
	private String mail;
	private String idEvento;
	/**
	 * Accent colour used for the enabled button's fill, the tick on selected answers and the help
	 * icon.
	 */
	private int verdone;
	private SendQueue invioCoda;
	private String statoFilePath;
	private String idSurvey;
	/**
	 * Whole persisted state: one object per survey id, each mapping a question id to its joined
	 * answer tags, plus a STATO entry once the survey is completed.
	 */
	private JSONObject statoJSon = new JSONObject();
	private JSONObject domandeJson = new JSONObject();
	/**
	 * When true, riempiCampi shows only the completion text and hides the button.
	 */
	private boolean giaFatto =false;
	/**
	 * Number of answered questions found in the stored survey; the question shown on resume is
	 * this plus one.
	 */
	private int domandeRisposte = 0;
	/**
	 * Tags of the answer rows currently ticked for the question on screen; it is reset every time
	 * a question is drawn.
	 */
	ArrayList<String> risposteSelezionate = new ArrayList<String>();
	/**
	 * Read only while the options menu is built; together with the HAHELP preference it decides
	 * whether the help item is shown.
	 */
	private Boolean mostraHelp =false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// appMULTI is mapped to 0 before it is used in preference keys and in the state file path.
		if("appMULTI".equals(idEvento)){
			idEvento="0";
		}
		// Looks up the event's colour, falls back to the appMULTI colour, and then to the
		// platform's light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");
		// For event 0 the path is the files directory, then 0, then statoSurvey.json.
		statoFilePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "statoSurvey.json";
		Bundle args = getArguments();
	    // idSurvey keys this survey inside the state file, which other surveys of the same event
	    // share.
	    idSurvey = args.getString("idSurvey");		
	    setHasOptionsMenu(true);
	}


	@Override
	public void onPause() {
		super.onPause();
		saveJson();
	}
	
	/**
	 * Overwrites the state file with the full in-memory state. An IOException, such as when the
	 * event folder does not exist, is printed and nothing is written.
	 */
	private void saveJson(){
		File statoFile = new File(statoFilePath);
		String statoJsonString = statoJSon.toString();
		OutputStreamWriter outputStreamWriter;
				
		try {
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(statoFile));
			outputStreamWriter.write(statoJsonString);
            outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		File statoFile = new File(statoFilePath);
		StringBuilder sb = new StringBuilder();
		InputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferedReader;
		String statoJsonString = "";
		String line = "";
		if(statoFile.exists()){			
			try {
				inputStream = new FileInputStream(statoFile);
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);				
				// Lines are joined without separators, which does not change the JSON content.
				while ( (line = bufferedReader.readLine()) != null )
				{
				   sb.append(line);
				}
				bufferedReader.close();
				
				statoJsonString = sb.toString();
								
				// If parsing fails, the previous in-memory state is kept and the outer catch
				// prints the error.
				statoJSon = new JSONObject(statoJsonString);
				try {
					// If the state has no entry for this survey, the exception is ignored and
					// domandeRisposte keeps its value, so on first use the survey starts at
					// question one.
					domandeJson = statoJSon.getJSONObject(idSurvey);
					try {
						// a survey with a STATO entry has already been completed
						domandeJson.getString("STATO");						
						giaFatto = true;
					} catch (JSONException e) {
						// Without STATO every key is a question id, so the key count is the number
						// of answered questions.
						domandeRisposte = domandeJson.length();
					}
				} catch (JSONException e) {					
				}
				
			} catch (JSONException | IOException e) {
				e.printStackTrace();
			}
		}
		// Example: two stored answers make this call show question 3.
		riempiCampi(getView(), (domandeRisposte+1));
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.survey_domande_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * numeroViste is the 1-based question number. Each call redraws the same view for that
	 * question, and the button listeners call it again with the next number.
	 */
	private void riempiCampi(final View view, final int numeroViste){
		if(giaFatto){
			TextView testo = (TextView) view.findViewById(R.id.domande_testo);
			testo.setText(getActivity().getResources().getString(R.string.surveycompleta));
			Button b = (Button) view.findViewById(R.id.domande_button);
			b.setVisibility(View.INVISIBLE);
		}else{
			risposteSelezionate = new ArrayList<String>();
			final Button bottone = (Button) view.findViewById(R.id.domande_button);
			// The button starts disabled on every question, so it becomes enabled only after a tap
			// on an answer row, even when no minimum is set.
			bottone.setEnabled(false);  
			bottone.setTextColor(getActivity().getResources().getColor(R.color.grigione));  
		    bottone.setBackgroundResource(R.drawable.rounded_corners);  
		    // mutate gives this button its own drawable state, so the stroke and colour changes
		    // don't spread to other views using rounded_corners.
		    GradientDrawable background = (GradientDrawable) bottone.getBackground().mutate();  
		    background.setStroke(1, getResources().getColor(R.color.grigione));  
		    background.setColor(getActivity().getResources().getColor(android.R.color.transparent));  
		    
			// Converts to a 0-based index: question 1 reads item 0.
			Node domanda = domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1));
			Node childId = domParser.getChildWithName(domanda, "Id");
			final String idDomanda;
			// A question without an Id child shows the noDomanda text and hides the button.
			if(childId!=null){
				idDomanda = childId.getTextContent();
			}else{
				TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
				contatore.setText(getActivity().getResources().getString(R.string.noDomanda));
				bottone.setVisibility(View.GONE);
				idDomanda = "";
			}
			if(!"".equals(idDomanda)){
				
				int length = domParser.getItemsLength();
				TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
				// The counter shows the question number against the item count, for example 2 of
				// 5.
				contatore.setText(getActivity().getResources().getString(R.string.domanda)+" "+Integer.toString(numeroViste) + " " + getActivity().getResources().getString(R.string.di) + " " + Integer.toString(length));
				// With 5 items, questions 1 to 4 get the next button and question 5 gets the save
				// button.
				if (numeroViste<length) {
					bottone.setText(R.string.prossima);
					bottone.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							// Joins the ticked tags with a comma and a space: tags 3 and 5 give
							// "3, 5", and nothing ticked gives an empty string.
							String risposte = "";
							for (String risposta : risposteSelezionate) {
								risposte = risposte + (!"".equals(risposte) ? ", " + risposta : risposta);
							}
							try {
								// Records the answer under the question id and puts the survey
								// object back into the state; the file itself is written only by
								// saveJson.
								domandeJson.put(idDomanda, risposte);
								statoJSon.remove(idSurvey);
								statoJSon.put(idSurvey, domandeJson);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Draws the next question in the same view.
							riempiCampi(view, numeroViste + 1);
						}
					});
				}else{
					bottone.setText(R.string.save_button);
					bottone.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							String risposte = "";
							for (String risposta : risposteSelezionate) {
								risposte = risposte + (!"".equals(risposte) ? ", " + risposta : risposta);
							}
							try {
								domandeJson.put(idDomanda, risposte);
								// STATO C marks the survey complete before it is sent.
								domandeJson.put("STATO", "C");								
								statoJSon.remove(idSurvey);
								statoJSon.put(idSurvey, domandeJson);
								JSONObject survey = statoJSon.getJSONObject(idSurvey);
								// Collects every answer value except STATO into one
								// comma-separated string, in the order the keys iterate, and uses
								// it as the payload of the send URL.
								Iterator iter = survey.keys();
								String risposte2 = "";
								while(iter.hasNext()){
									String key = (String)iter.next();
									if(!"STATO".equals(key)){
										String value = (String)survey.get(key);
										risposte2 = risposte2 + (!"".equals(risposte2) ? ", " + value : value);
									}									
								}
								String urlInvioSurvey = UtentiUrlGetter.getInvioSurvey(getActivity(), idEvento, mail, risposte2);
								// The queue is created on the first completion and then reused; it
								// is bound to this idSurvey.
								if(invioCoda == null){
									invioCoda = new SendQueue(getActivity(), idSurvey){

										// once sent, the stored survey is marked with STATO "I"
										@Override
										public void seRiesce(String idSurvey) {
											// Reads the state back from disk into local copies,
											// not the fragment's fields, so it depends on the file
											// already holding this survey.
											File statoFile = new File(statoFilePath);
											StringBuilder sb = new StringBuilder();
											InputStream inputStream;
											InputStreamReader inputStreamReader;
											BufferedReader bufferedReader;
											JSONObject statoJSon = new JSONObject();
											JSONObject domandeJson = new JSONObject();
											String statoJsonString = "";
											String line = "";
											if(statoFile.exists()){			
												try {
													inputStream = new FileInputStream(statoFile);
													inputStreamReader = new InputStreamReader(inputStream);
													bufferedReader = new BufferedReader(inputStreamReader);				
													while ( (line = bufferedReader.readLine()) != null )
													{
													   sb.append(line);
													}
													bufferedReader.close();
													
													statoJsonString = sb.toString();
																	
													statoJSon = new JSONObject(statoJsonString);
													domandeJson = statoJSon.getJSONObject(idSurvey);
													domandeJson.remove("STATO");
													domandeJson.put("STATO", "I");
													statoJSon.remove(idSurvey);
													statoJSon.put(idSurvey, domandeJson);													
													String statoJsonString2 = statoJSon.toString();
													OutputStreamWriter outputStreamWriter;
													try {
														outputStreamWriter = new OutputStreamWriter(new FileOutputStream(statoFile));
														outputStreamWriter.write(statoJsonString2);
											            outputStreamWriter.close();
													} catch (IOException e) {
														e.printStackTrace();
													}
												} catch (JSONException | IOException e) {	
													e.printStackTrace();
												}
											}	
										}};
								}
								invioCoda.addUrl(urlInvioSurvey);								
								// Set before the redraw so that the next riempiCampi call takes
								// the completion branch.
								giaFatto=true;
								TextView contatore = (TextView) view.findViewById(R.id.domande_contatore);
								// Clears the counter, the range label and the answer list, which
								// the completion branch does not reset itself.
								contatore.setText("");
								TextView numeroRisposte = (TextView) view.findViewById(R.id.domande_numero_risposte);
								numeroRisposte.setText("");
								ListView list = (ListView) view.findViewById(R.id.domande_lista);
								list.setAdapter(null);
								riempiCampi(view, numeroViste + 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Writes the state, now holding STATO C, to disk right away instead of
							// waiting for onPause.
							saveJson();	
						}
					});					
				}
			}
			// The bounds are kept as nodes, and their text is parsed with Integer.parseInt on each
			// tap.
			final Node min = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "MinRisposte");
			final Node max = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "MaxRisposte");
			// The range label only appears when both bounds exist. The click listener below treats
			// a missing bound as no limit.
			if(max!=null && min != null){
				TextView numeroRisposte = (TextView) view.findViewById(R.id.domande_numero_risposte);
				numeroRisposte.setText(getString(R.string.survey_header) + min.getTextContent() + getString(R.string.survey_a) + max.getTextContent() + getString(R.string.survey_answer));
			}
			String testoDomanda = "";
			Node testo = domParser.getChildWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "Testo");
			if(testo!=null){
				testoDomanda = testo.getTextContent();
			}			
			TextView textView = (TextView) view.findViewById(R.id.domande_testo);
			textView.setText(testoDomanda);
			ListView list = (ListView) view.findViewById(R.id.domande_lista);
			// Every Risposte child of the current question becomes one row of the answer list.
			NodeList nodeList = domParser.getAllChildsWithName(domParser.getItem(domParser.getItemIdByIndex(numeroViste - 1)), "Risposte");
			if(nodeList!=null){
				if(nodeList.getLength() > 0 && nodeList!=null){
					// The rows come from a WauXMLDomParser built with the tag Ordine; idToValueMap
					// binds the row's checkbox to each answer's Testo child.
					String[] tags = {"Ordine"};
					HashMap<Integer,String> idToValueMap = new HashMap<Integer, String>();					
			        idToValueMap.put(R.id.risposta_radiobutton, "Testo");			        
				    WauXMLDomParser wauXMLDomParser = new WauXMLDomParser(nodeList, tags, null, (String) null);
				    
				    list.setAdapter(new WauXMLAdapter(getActivity(), R.layout.surevy_risposte_list_item, idToValueMap, wauXMLDomParser){
				    	public View getView(int position, View convertView, ViewGroup parent) {
							View renderer = super.getView(position, convertView, parent);
							CheckBox cb = (CheckBox) renderer.findViewById(R.id.risposta_radiobutton);
							// The checkbox itself is not clickable; the listener set on the row
							// toggles the selection.
							cb.setClickable(false);	
							// This tag is the value stored in risposteSelezionate when the row is
							// ticked.
							renderer.setTag(domParser.getItemIdByIndex(position));
							OnClickListener listener = new OnClickListener() {
								
								public void onClick(View v) {
									CheckBox checkbox = (CheckBox)v;
									// A tap on a row that is already ticked unticks it; otherwise
									// the row is ticked.
									if(risposteSelezionate.contains(v.getTag())){
										checkbox.setButtonDrawable(getResources().getDrawable(R.drawable.box));
										risposteSelezionate.remove((String)v.getTag());
										// The button is checked against both bounds after each
										// toggle. With min 1 and max 2, reaching 1 or 2 ticks
										// enables it, a third tick disables it, and removing one
										// of three enables it again.
										if(max == null || risposteSelezionate.size() <= Integer.parseInt(max.getTextContent())){
											bottone.setEnabled(true);
											bottone.setTextColor(getResources().getColor(R.color.grigino));
											bottone.setBackgroundResource(R.drawable.rounded_corners);
											GradientDrawable background = (GradientDrawable) bottone.getBackground().mutate();  
											background.setColor(verdone);
										}
										// Falling below min disables the button again, overriding
										// the step above; for example, min 2 with one tick left
										// disables it.
										if(min != null && risposteSelezionate.size() < Integer.parseInt(min.getTextContent())){
											bottone.setEnabled(false);
											bottone.setTextColor(getResources().getColor(R.color.grigione));
											bottone.setBackgroundResource(R.drawable.rounded_corners);  
										    GradientDrawable background = (GradientDrawable) bottone.getBackground().mutate();  
										    background.setStroke(1, getResources().getColor(R.color.grigione));  
										    background.setColor(getActivity().getResources().getColor(android.R.color.transparent)); 
										}								
									}else{
										Drawable shape = getResources().getDrawable(R.drawable.tick);
										// MULTIPLY tints the tick with the accent colour.
										shape.setColorFilter(verdone, Mode.MULTIPLY);
										checkbox.setButtonDrawable(shape);
										risposteSelezionate.add((String)v.getTag());
										if(min == null || risposteSelezionate.size() >= Integer.parseInt(min.getTextContent())){
											bottone.setEnabled(true);
											bottone.setTextColor(getResources().getColor(R.color.grigino));
											bottone.setBackgroundResource(R.drawable.rounded_corners);
											GradientDrawable background = (GradientDrawable) bottone.getBackground().mutate();  
											background.setColor(verdone);
										}
										if(max != null && risposteSelezionate.size() > Integer.parseInt(max.getTextContent())){
											bottone.setEnabled(false);
											bottone.setTextColor(getResources().getColor(R.color.grigione));  
											bottone.setBackgroundResource(R.drawable.rounded_corners);  
										    GradientDrawable background = (GradientDrawable) bottone.getBackground().mutate();  
										    background.setStroke(1, getResources().getColor(R.color.grigione));  
										    background.setColor(getActivity().getResources().getColor(android.R.color.transparent));  
										}								
									}									
								}
							};
							renderer.setOnClickListener(listener);
				    		return renderer;
				    	}
				    });
				}
			}
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Reads the accent colour again with the same fallbacks as onCreate, into a local
		// variable.
		int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");		
		
		MenuItem twitt = menu.findItem(R.id.btn_twitter);
		// The Twitter item is shown only when the event has a non-empty hashtag preference.
		if(!"".equals(hashtag) && hashtag!=null){
			twitt.setVisible(true);
			twitt.setOnMenuItemClickListener(new OnMenuItemClickListener(){
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Opens the hashtag's page on twitter.com in whatever app handles the view
					// intent.
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(browser);
					return false;
				}
				
			});
		}else{
			twitt.setVisible(false);
		}
		
		MenuItem help = menu.findItem(R.id.btn_help);
		// mutate keeps the SRC_IN tint from reaching other uses of the help drawable.
		Drawable shape = getResources().getDrawable(R.drawable.help).mutate();
		shape.setColorFilter(verdone, Mode.SRC_IN);
		help.setIcon(shape);
		
		// The help item shows only if mostraHelp was set before the menu was built and the HAHELP
		// preference is true.
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			help.setVisible(true);
			help.setOnMenuItemClickListener(new OnMenuItemClickListener(){
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "LIVE", "2");
					return false;
				}
				
			});	
		}else{
			help.setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	public Boolean getMostraHelp() {
		return mostraHelp;
	}


	/**
	 * Changes take effect only when the options menu is built again.
	 */
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

}
