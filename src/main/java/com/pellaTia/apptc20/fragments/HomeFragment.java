/*
 * Shows an event's home screen, filled from an XML file that a FileFinder task locates under the
 * key "HOME". onCreate reads the event id, two theme colours and a hashtag from SharedPreferences.
 * onCreateView inflates the layout and starts trovaDati, whose callback passes the file to
 * fillView. fillView parses it, fills each info row and wires clicks that hand a map or web
 * fragment to the host's OnRowSelectedListener. onCreateOptionsMenu builds the Twitter,
 * personal-data and help buttons. While resumed, the fragment listens to
 * CentraleNotificheDatiCambiati and reloads when the HOME section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HomeFragment extends BasicFragment implements SezioneCambiataListener {
	
	/**
	 * Set in onCreateView; fillView looks up every row inside this view, so it must exist before
	 * the FileFinder callback runs.
	 */
	private View view;
	/**
	 * Suffix of every per-event preference key and the folder name of the poster path; "appMULTI"
	 * is stored here as "0".
	 */
	private String idEvento;
	private String hashtag;
	/**
	 * Background colour of the personal-data button. The default, transparent, is how
	 * onCreateOptionsMenu detects that no colour has been configured.
	 */
	private int verdino;
	/**
	 * Text colour of the personal-data button and tint of the help icon. The default,
	 * background_dark, marks the colour as not configured.
	 */
	private int verdone;
	private SharedPreferences prefs;
	private ImageView locandina;
	/**
	 * Stored by onCreateOptionsMenu and read by fillView to show or hide btn_section, so fillView
	 * depends on the menu having been created first.
	 */
	private Menu menu;
	/**
	 * Captured in onCreate and put back in onResume, so returning to this screen restores the
	 * title it had when created.
	 */
	private String actionbarTitle;
	/**
	 * Together with the HAHELP preference, this decides whether the help button is shown. It is
	 * read only when the options menu is built.
	 */
	private boolean mostraHelp=false;
	

    private OnRowSelectedListener mCallback;
    
    private OnDatiPressedListener dListener;
    /**
     * Implemented by the host; it is called with true when the personal-data button is tapped.
     */
    public interface OnDatiPressedListener {
        void onDatiPressed(Boolean datiPer);
    }
    
    /**
     * The host must implement both listener interfaces; otherwise attaching fails with a
     * ClassCastException that names the missing one.
     */
    @Override
    public void onAttach(Context context){
		super.onAttach(context);
		try {
	    	dListener = (OnDatiPressedListener)context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement OnDatiPressedListener");
	    }
		try {
	    	mCallback = (OnRowSelectedListener)context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement OnRowSelectedListener");
	    }
	}
    
    /**
     * Every preference read here comes before super.onCreate. Colours are looked up first under
     * the event key, then under the appMULTI key, then fall back to the platform colour: for id
     * "42" the lookups are "…SFONDO42", then "…SFONDOappMULTI", then transparent.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	actionbarTitle = (String)getActivity().getActionBar().getTitle();
    	setHasOptionsMenu(true);
    	if (prefs == null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", 0);
    	idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
    	// The multi-event id is normalised, so keys take the suffix "0" and the poster is looked
    	// up in folder "0".
    	if ("appMULTI".equals(idEvento)) idEvento="0";
    	verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI" , getResources().getColor(android.R.color.transparent)));
    	verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_dark)));
    	hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		super.onCreate(savedInstanceState);
	}	
    
	/**
	 * Returns the layout at once; its rows are filled later, when the asynchronous lookup
	 * finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	this.view = inflater.inflate(R.layout.fragment_home, container, false);


		trovaDati();
		return view;
	}
	    
	/**
	 * Also called from onSezioneCambiata, so a reload fills the same view again. A null result
	 * shows the no_data dialog with an empty title instead of filling anything.
	 */
	private void trovaDati(){
    	FileFinder ff = new FileFinder(getActivity()) {
    		@Override
    		protected void onPostExecute(File result) {
    			super.onPostExecute(result);
    			if (result != null) fillView(result);
    			else {
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
    				alertDialogBuilder.setTitle("")
    					.setMessage(R.string.no_data);
     				AlertDialog alertDialog = alertDialogBuilder.create();
     				alertDialog.show();
    			}
    		}
    	};
    	ff.execute(new String[] {"HOME"});
	}    
    
	/**
	 * The whole fill runs inside one try. Any exception, such as a date parse failure or a missing
	 * node, is printed and stops the steps after it. Rows are only ever made visible here, never
	 * hidden again, so a reload that finds an empty value leaves an earlier row showing.
	 */
	private void fillView(final File file){
		if (file!=null){
			try {
				final WauXMLDomParser xdp = new WauXMLDomParser(new FileInputStream(file), "data");
				((TextView)view.findViewById(R.id.home_evento_title)).setText(Html.fromHtml(xdp.getTagWithName("_TITOLO_EVENTO")!=null?xdp.getTagWithName("_TITOLO_EVENTO").getTextContent():"").toString());
				
				MenuItem btnSection = menu.findItem(R.id.btn_section);
				
				// A missing _F_NASCONDI_DP defaults to "0". The button is hidden only when
				// StringUtils.string2logic reads the value as true.
				if(StringUtils.string2logic((xdp.getTagWithName("_F_NASCONDI_DP")!=null?xdp.getTagWithName("_F_NASCONDI_DP").getTextContent():"0")))
					btnSection.setVisible(false);
				else
					btnSection.setVisible(true);
				// The venue row and its click handler are set up only when Sede/_TITOLO exists and
				// is non-empty.
				String titoloSede = "";
				Node tagSede=xdp.getTagWithName("Sede");
				if(tagSede!=null && xdp.getChildWithName(tagSede, "_TITOLO")!=null ){
					titoloSede = xdp.getChildWithName(xdp.getTagWithName("Sede"), "_TITOLO").getTextContent();	
				}
				if (!"".equals(titoloSede)) {
					((LinearLayout)view.findViewById(R.id.home_sede)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.home_sede_subtitle)).setText(Html.fromHtml(titoloSede));
					// A tap opens a map with this single venue as its only point, keyed by its
					// position, with the camera centred on the same point.
					view.findViewById(R.id.home_sede).setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							LatLng posizioneSede;
							LatLng posizioneCamera;
							
							HashMap<LatLng,String[]> hmOriginalePuntiMappa= new HashMap<LatLng, String[]>();
							// Nine Sede fields in a fixed order: title, address, description,
							// phone, web, email, event id, place id, external-link flag. Each is
							// empty when its child is missing.
							String []valori=new String[9];
							valori[0]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_TITOLO")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_TITOLO").getTextContent():"";
							valori[1]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_INDIRIZZO")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_INDIRIZZO").getTextContent():"";
							valori[2]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_DESCRIZIONE")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_DESCRIZIONE").getTextContent():"";
							valori[3]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_TELEFONO")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_TELEFONO").getTextContent():"";
							valori[4]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_WEB")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_WEB").getTextContent():"";
							valori[5]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_EMAIL")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_EMAIL").getTextContent():"";
							valori[6]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_ID_EVENTO")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_ID_EVENTO").getTextContent():"";
							valori[7]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_ID_LUOGO")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_ID_LUOGO").getTextContent():"";
							valori[8]=xdp.getChildWithName(xdp.getTagWithName("Sede"), "_F_LINK_ESTERNI")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "_F_LINK_ESTERNI").getTextContent():"";
							// Expects _POSIZIONE as "longitude,latitude": the first value becomes
							// lon and the second lat, so "9.19,45.46" places the point at lat
							// 45.46, lon 9.19. A missing node, a missing comma or a non-numeric
							// part falls back to (0,0), as in LuoghiListaFragment, so the venue
							// card still opens.
							Double lon;
							Double lat;
							try {
								String luoghi[]= xdp.getChildWithName(xdp.getTagWithName("Sede"), "_POSIZIONE").getTextContent().split(",");
								lon=Double.parseDouble(luoghi[0]);
								lat=Double.parseDouble(luoghi[1]);
							} catch (RuntimeException e) {
								ContainerActivity.handleException(e);
								lon = 0.0;
								lat = 0.0;
							}
							// LatLng takes latitude first, hence the swapped order from the parsed
							// pair.
							posizioneSede=new LatLng(lat,lon);	
							
							posizioneCamera=posizioneSede;
							hmOriginalePuntiMappa.put(posizioneSede, valori);
							LuoghiMappaFragment mappa = LuoghiMappaFragment.newInstance(hmOriginalePuntiMappa, posizioneCamera,
					    			posizioneSede);
					    	// The map fragment also receives the venue's FotoURL, the top-level
					    	// _ID_PCO as idSoggetto, and the current event id.
					    	Bundle data = new Bundle();
					    	String fotoURL=Html.fromHtml(xdp.getChildWithName(xdp.getTagWithName("Sede"), "FotoURL")!=null?xdp.getChildWithName(xdp.getTagWithName("Sede"), "FotoURL").getTextContent():"").toString();
					    	String idSoggetto=Html.fromHtml(xdp.getTagWithName("_ID_PCO")!=null?xdp.getTagWithName("_ID_PCO").getTextContent():"").toString();
					        data.putString("FotoURL", fotoURL);
					        data.putString("idSoggetto", idSoggetto);
					        data.putString("idEvento", idEvento);

					    	mappa.setArguments(data);
					    	// Navigation is left to the host activity, which gets this fragment's
					    	// id along with the new fragment.
					    	mCallback.onFragmentItemSelected(mappa,getId(), null);
						}
					});
				}
				
				// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as dd/MM/yyyy. Input in any
				// other shape throws ParseException, which ends the fill at this point.
				DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat newformat=new SimpleDateFormat("dd/MM/yyyy");
				String dInizio = Html.fromHtml(xdp.getTagWithName("_D_INIZIO")!=null?xdp.getTagWithName("_D_INIZIO").getTextContent():"").toString();
				if(dInizio.length()>0){
					Date dataInizio= format.parse(dInizio);
				    dInizio=newformat.format(dataInizio);
				}
				  
				String dFine = Html.fromHtml(xdp.getTagWithName("_D_FINE")!=null?xdp.getTagWithName("_D_FINE").getTextContent():"").toString();
				if(dFine.length()>0){
					Date dataFine= format.parse(dFine);
					dFine=newformat.format(dataFine);
				}
				// The row appears if either date exists; a missing one leaves its slot blank in
				// the "Dal … al …" text.
				if (!"".equals(dInizio) || !"".equals(dFine)) {
					((LinearLayout)view.findViewById(R.id.home_giorni)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.home_giorni_subtitle)).setText("Dal "+dInizio+" al "+dFine);
				}

				TextView tvWeb = ((TextView)view.findViewById(R.id.home_web_subtitle));
				
				String web = xdp.getTagWithName("_URL")!=null?xdp.getTagWithName("_URL").getTextContent():"";
				// Read from the top-level tag, not from Sede; it decides whether web links open
				// inside the app or outside it.
				final String fLinkEsterni = xdp.getTagWithName("_F_LINK_ESTERNI")!=null?xdp.getTagWithName("_F_LINK_ESTERNI").getTextContent():"";
				
				if (!"".equals(web)) {
					((LinearLayout)view.findViewById(R.id.home_web)).setVisibility(View.VISIBLE);
					tvWeb.setText(Html.fromHtml(web));
					final String sitoText = web;
					view.findViewById(R.id.home_web).setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// Only the first link found in _URL is opened; text with no link is
							// ignored.
							String []arrayString=(String[])LinkExtractor.extractLinks(sitoText).toArray(new String[0]);
							if (arrayString.length == 0) return;
							String url=(String)arrayString[0];
							if (!url.toLowerCase().startsWith("http")) {
								url = "http://" + url;
							}
							//se è uguale a 0 significa che vanno visualizzati nell'app
							if (fLinkEsterni == null || "".equals(fLinkEsterni) 
									|| "0".equals(fLinkEsterni)) {							
								WebPageFragment webPage = new WebPageFragment(url);
								mCallback.onFragmentItemSelected(webPage,getId(), null);
							} else {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
							}
						}
					});
				}

				
				String categoria = xdp.getTagWithName("_V_DESCRIZIONE_CATEGORIA")!=null?xdp.getTagWithName("_V_DESCRIZIONE_CATEGORIA").getTextContent():"";
				if (!"".equals(categoria)) {
					((LinearLayout)view.findViewById(R.id.home_categoria)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.home_categoria_subtitle)).setText(Html.fromHtml(categoria));
				}

				// The text passes through escapePredefinedEntities before Html.fromHtml renders
				// it.
				String info = xdp.getTagWithName("_DESCRIZIONE_ESTESA")!=null?xdp.getTagWithName("_DESCRIZIONE_ESTESA").getTextContent():"";
				if (!"".equals(info)) {
					((LinearLayout)view.findViewById(R.id.home_info)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.home_info_subtitle)).setText(Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(info)));
				}
				
				// The poster is loaded only if the layout contains a locandina view.
				locandina = ((ImageView)view.findViewById(R.id.locandina));
				
				if (locandina != null) {
					// Takes the Src of the first RisorseEvento child whose item id contains
					// "LOCANDINA".
					Node nodoRisorseEvento=xdp.getTagWithName("RisorseEvento");
					NodeList risorseEvento=nodoRisorseEvento.getChildNodes();
					Spanned locandinaPath = null;
					if(risorseEvento!=null){
						for(int i=0 ; i<risorseEvento.getLength(); i++){
							if(xdp.getItemId(risorseEvento.item(i)).contains("LOCANDINA")){
								locandinaPath=Html.fromHtml(xdp.getChildWithName(risorseEvento.item(i), "Src").getTextContent());
								break;
							}
						}
					}
					// If there is no file, or the file does not decode to a bitmap, the default
					// poster at AppActivity.locandinaLocation is shown instead.
					FileFinder ff = new FileFinder(getActivity()) {
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if (result != null) {
								Bitmap locandinaDaMostrare;
								locandinaDaMostrare = (BitmapFactory.decodeFile(result.getAbsolutePath()));
								if (locandinaDaMostrare == null) {
									locandinaDaMostrare = (BitmapFactory.decodeFile(AppActivity.locandinaLocation));
								}
								locandina.setImageBitmap(locandinaDaMostrare);
							//se non ce l'ho metto quella di base
							} else {
								Bitmap locandinaDaMostrare;
								locandinaDaMostrare = (BitmapFactory.decodeFile(AppActivity.locandinaLocation));
								locandina.setImageBitmap(locandinaDaMostrare);
							}
						}
					};
					
					// Two candidates go to FileFinder: the local file
					// filesDir/<idEvento>/immaginiEvento/locandina.png, and the resource address
					// string followed by the poster's Src.
					ff.execute(new String[]{getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + 
							File.separator + "immaginiEvento" +
							File.separator + "locandina.png"
							,
							getResources().getString(R.string.indirizzo)+locandinaPath});
				//Fine del trova locandina
				}
				} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registering here and unregistering in onPause means only a resumed fragment reacts to data
	 * changes.
	 */
	@Override
	public void onResume() {
		getActivity().getActionBar().setTitle(actionbarTitle);
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	/**
	 * Keeps a reference to the menu for fillView. The Twitter button is shown only for a non-empty
	 * hashtag and opens that hashtag's page through an ACTION_VIEW intent.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu=menu;
        inflater.inflate(R.menu.actionbar_menu, menu);
        if (prefs == null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", 0);
        MenuItem btnTwitter = menu.findItem(R.id.btn_twitter);
        if (!"".equals(hashtag) && hashtag != null) {
            btnTwitter.setVisible(true);
		    btnTwitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			    @Override
			    public boolean onMenuItemClick(MenuItem item) {
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
				    startActivity(browserIntent);
				    // Returning false leaves the click unconsumed, so normal menu handling still
				    // runs.
				    return false;
			    }
		    });
	    } else {
	    	btnTwitter.setVisible(false);
	    }
		
		// Bottone Sezone
		MenuItem btnSection = menu.findItem(R.id.btn_section);
		// The section button uses a custom action view. It is filled at once if both colours
		// differ from the defaults. Otherwise the preferences are read again, then, if still
		// needed, the parser goes to ContainerActivity.impostaDatiEvento and they are read a third
		// time. In that last branch the button is filled whatever was found.
		btnSection.setActionView(R.layout.action_bar_section_btn);
		if(getResources().getColor(android.R.color.transparent)!=verdino && getResources().getColor(android.R.color.background_dark)!=verdone){
			riempiBottoneDatiPersonali(btnSection);
		}else{
			Log.i("HOME", "UNO DEI DUE è DI BASE");
			Log.i("HOME","verdino"+(getResources().getColor(android.R.color.transparent)==verdino));
			Log.i("HOME","verdone"+(getResources().getColor(android.R.color.background_dark)==verdone));
			verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI" , getResources().getColor(android.R.color.transparent)));
	    	verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_dark)));
	    	if(getResources().getColor(android.R.color.transparent)!=verdino && getResources().getColor(android.R.color.background_dark)!=verdone){
	    		riempiBottoneDatiPersonali(btnSection);
	    	}else{
	    		Log.i("HOME", "PROVO A RIPARSASE");
	    		Log.i("HOME","verdino"+(getResources().getColor(android.R.color.transparent)==verdino));
				Log.i("HOME","verdone"+(getResources().getColor(android.R.color.background_dark)==verdone));
	    		WauXMLDomParser xdp;
	    		// The cast requires the host to be a ContainerActivity; a null parser skips the
	    		// impostaDatiEvento step.
	    		xdp=((ContainerActivity)getActivity()).getParser();
	    		if(xdp!=null){
					try {
						((ContainerActivity)getActivity()).impostaDatiEvento(xdp);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	    		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI" , getResources().getColor(android.R.color.transparent)));
		    	verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI" , getResources().getColor(android.R.color.background_dark)));
	    		riempiBottoneDatiPersonali(btnSection);
	    	}
		}
		// Bottone Help
        MenuItem btnHelp = menu.findItem(R.id.btn_help);
        // mutate gives the tint its own drawable state, so other users of the same help drawable
        // stay untinted.
        Drawable help=getResources().getDrawable(R.drawable.help).mutate();
        help.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        btnHelp.setIcon(help);
        // se configurato l'app e ci sono degli help
	    if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
	    	btnHelp.setVisible(true);
	    	btnHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            	@Override
                public boolean onMenuItemClick(MenuItem item) {
            		// Opens the help dialog for this event with the fixed arguments "START" and
            		// "1".
            		GestoreHelp.creaDialogHelp(idEvento, getActivity(), "START", "1");
                    return false;
                }
            });
	    } else {
	    	btnHelp.setVisible(false);
	    }
	    
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	/**
	 * The section's action view must be a Button, because it is cast before the text and listener
	 * are set. Its background takes verdino and its text takes verdone.
	 */
	public void riempiBottoneDatiPersonali(MenuItem btnSection){
		btnSection.getActionView().setBackgroundColor((int)verdino);
		((Button)btnSection.getActionView()).setTextColor(verdone);
		((Button)btnSection.getActionView()).setText(getResources().getString(R.string.dati_personali));
		((Button)btnSection.getActionView()).setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
		    	// Always reports true to the host listener, if one is attached.
		    	if (dListener != null) dListener.onDatiPressed(true);						
			}
		});
		
	}
	
	/**
	 * Only a HOME change triggers a reload; all other sections are ignored.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if(sezione==Sezione.TipoSezione.HOME){
			trovaDati();
		}
	}
	
	public Boolean getMostraHelp() {
		return mostraHelp;
	}
	
	/**
	 * Takes a Boolean, so passing null fails when it is unboxed. The new value applies the next
	 * time the options menu is built.
	 */
	public void setMostraHelp(Boolean b) {
		mostraHelp = b;
	}
	
}
