/*
 * Shows a list of places read from an XML file that is found in the background, using a
 * LuoghiAdapter built on a WauXMLDomParser over that file. onResume restores the saved action bar
 * title, registers with CentraleNotificheDatiCambiati and loads the data; onPause unregisters, so
 * a data-change notice can reload the list only while the fragment is resumed. Pull-to-refresh
 * fetches the file online and rebuilds the adapter. Tapping an item opens a map of related places
 * or a list filtered by category, and an action bar submenu re-sorts the list by category and
 * title or by title alone.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.MyListView;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LuoghiListaFragment extends SectionFragment implements SezioneCambiataListener {
	/**
	 * Maps the view id R.id.titolo_sessione to the XML attribute "Titolo"; the same map is passed
	 * to every LuoghiAdapter this fragment builds.
	 */
	private HashMap<Integer, String> map;
	/**
	 * Loaded lazily here and checked again in onCreateOptionsMenu, so the menu code never reads a
	 * null reference.
	 */
	private SharedPreferences prefs;
	private String idEvento;
	private CharSequence actionbarTitle;// servirà per sapere qual'era il titolo della action bar che è stata sovrascritta
	private Boolean catCollassabili;// indica se le categorie vanno visualizzate in un accordion (TRUE) oppure no (FALSE)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		actionbarTitle = getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		if (prefs == null)
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);

		map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "Titolo");
		// getArguments() must not be null here; a missing "f_collassabili" key gives false, a flat
		// list with no category accordion.
		catCollassabili = getArguments().getBoolean("f_collassabili",false);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Puts back the title saved in onCreate, because other fragments may have replaced it
		// while this one was hidden.
		getActivity().getActionBar().setTitle(actionbarTitle);
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		// Reloads on every resume, so the list reflects any file that changed while the fragment
		// was paused.
		caricaDati();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Matches the addListener in onResume; without it the notifier would keep calling
		// caricaDati on a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	private void caricaDati(){
		// The callback gets the file found by AsyncFileFinder, or null; null installs an empty
		// ArrayAdapter so the list always has an adapter. Parse failures go to
		// ContainerActivity.handleException and leave the current adapter unchanged.
		AbstractOnDataFetchedWithContext callback = (new AbstractOnDataFetchedWithContext<File>(getActivity()){
			@Override
			public void setDataInPageWithResult(File result) {
				if (result != null){
					if (context!=null)
						try {
							WauXMLDomParser parserParziale = new WauXMLDomParser(new FileInputStream(result));
							LuoghiAdapter la = new LuoghiAdapter(context, map, parserParziale);
							la.setShowCategorie(catCollassabili);
							setListAdapter(la);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
				}
				else{
					//crea un adapter vuoto
					ArrayAdapter adapter=new ArrayAdapter(context,R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
			}
		});
		TaskRunner tr = new TaskRunner();
		tr.executeAsync(new AsyncFileFinder(getActivity(), XmlUrlCreator.LUOGHI, null, callback, true));
	}
	
	/**
	 * parte richiamato quando l'utente tira la lista per verificare aggiornamenti.
	 * */
	@Override
	protected void refreshContent() {
		// Downloads the places file, parses it right away, then runs a second file lookup ("HOME",
		// forced to recreate). The adapter is rebuilt from the parser of the download only if that
		// second lookup returns a non-null file; the final copy lets the inner callback reach it.
		AbstractOnDataFetchedWithContext callback=(new AbstractOnDataFetchedWithContext<File>(getActivity()){

			@Override
			public void setDataInPageWithResult(File object) {
				if (object != null){
					try {
						final WauXMLDomParser parserOnline = new WauXMLDomParser(new FileInputStream(object));
						//SUB-callback
						AbstractOnDataFetchedWithContext subcallback = new AbstractOnDataFetchedWithContext<File>(context) {
							@Override
							public void setDataInPageWithResult(File object) {
								if (object != null)
									try {
										LuoghiAdapter la = new LuoghiAdapter(context, map, parserOnline);
										la.setShowCategorie(catCollassabili);
										LuoghiListaFragment.this.setListAdapter(la);
									} catch (Exception e) {
										ContainerActivity.handleException(e);
									}
							}
						};
						boolean forceRecreate = true;
						AsyncFileFinder aff = new AsyncFileFinder(context, "HOME", null, subcallback, forceRecreate);
						new TaskRunner().executeAsync(aff);
					} catch (ParserConfigurationException | SAXException | IOException e) {
						// On a parse or read error the stack trace is printed and the list keeps
						// its old adapter.
						e.printStackTrace();
					}
				}
				else{
					//crea un adapter vuoto
					ArrayAdapter adapter=new ArrayAdapter(context,R.layout.espositori_list_item);
					setListAdapter(adapter);
				}
				// Stops the spinner as soon as the second lookup is scheduled, before its callback
				// has replaced the adapter.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});

		TaskRunner tr = new TaskRunner();
		tr.executeAsync(new AsyncOnlineFinder(getActivity(), XmlUrlCreator.LUOGHI, callback, true));
	
	}
	
	/* 
	 * se la lista è senza categorie crea l'istanza del LuoghiMappaFragment, altrimenti mostra un'ulteriore lista filtrata per cat.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Fragment f;
		// The cast assumes a LuoghiAdapter is set; with the empty ArrayAdapter from a null fetch
		// it would throw ClassCastException.
		LuoghiAdapter la=(LuoghiAdapter) getListAdapter();
		Bundle b = new Bundle();
		if (!la.getShowCategorie()){
			f=preparaMappaFrag(position, la, b,idEvento);
		}
		else{
			f = new LuoghiIntermedioFragment();
			((LuoghiIntermedioFragment) f).setDomParser(la.getParser());
			// For the category list, the id of the tapped row is passed on as the category id.
			b.putLong("idCat", la.getItemId(position)); 
		}
		f.setArguments(b);
		// mCallback comes from SectionFragment and receives the new fragment with its arguments
		// already set.
		mCallback.onFragmentItemSelected(f, getId(), null);
	}
	
	/**
	 * Collects the places for the map: an item is kept if its category matches the tapped one or
	 * if IsSede is true, so a tap on a "Musei" row also includes any headquarters item. It fills b
	 * in place but does not attach it, so the caller must call setArguments(b).
	 */
	public static LuoghiMappaFragment preparaMappaFrag(int position, LuoghiAdapter la, Bundle b,String idEvento){
		String pos=null;// conterrà la posizione della sede
		HashMap<LatLng, String []> map = new HashMap<LatLng, String []>();//conterrà le posizioni + le string array x popup
		String categoriaCorrente = la.getItemAttributeValue(position, "DescrizioneCategoria");
		for (int i=0;i<la.getCount();i++){
			if (!categoriaCorrente.equals(la.getItemAttributeValue(i, "DescrizioneCategoria")) && !StringUtils.string2logic(la.getItemAttributeValue(i, "IsSede"))){
				continue;
			}
			try {
				String str [] = new String[]{la.getItemAttributeValue(i, "Titolo"), la.getItemAttributeValue(i, "Indirizzo"), la.getItemAttributeValue(i, "ContenutoScheda"),
						la.getItemAttributeValue(i, "Telefono"), la.getItemAttributeValue(i, "Web"), la.getItemAttributeValue(i, "Email"),la.getItemAttributeValue(i, "ContextId"),la.getItemAttributeValue(i, "Id"),la.getItemAttributeValue(i, "IsLinkEsterno")};
				String posStr = la.getItemAttributeValue(i, "Posizione");
				String coordinate[] = posStr.split(",");
				double latitude = Double.parseDouble(coordinate[0]);
				double longitude = Double.parseDouble(coordinate[1]);
				// Items with the same coordinates overwrite one another in the HashMap, so only
				// the last one keeps its popup.
				map.put(new LatLng(longitude, latitude), str);
				
				// verifica se è la sede
				boolean isSede = StringUtils.string2logic(la.getItemAttributeValue(i, "IsSede"));
			
				// If several items are marked IsSede, the last one in adapter order decides pos.
				if(isSede){
					pos = la.getItemAttributeValue(i, "Posizione");
				}
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		
		LatLng posSede = null;
		// With no sede item posSede stays null; a sede whose position fails to parse gets 0,0
		// instead.
		if (pos!=null){
			String coordinate[] = pos.split(",");
			try {
				double xSede = Double.parseDouble(coordinate[0]);
				double ySede = Double.parseDouble(coordinate[1]);
				posSede = new LatLng(ySede,xSede);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				posSede = new LatLng(0, 0);
			}
		}
		
		
		LatLng posizioneElSalvagente = null;
		
		// Parses the tapped item's position to center the map; any failure falls back to 0,0
		// instead of aborting.
		try {
			String posStr;
			posStr = la.getItemAttributeValue(position, "Posizione");
			String [] latlong = posStr.split(",");
			//prova a centrare la mappa alle coordinate specificate
			double latitude = Double.parseDouble(latlong[0]);
			double longitude = Double.parseDouble(latlong[1]);
			posizioneElSalvagente = new LatLng(longitude, latitude);
		} catch (Exception e) {
//			errore nel parsing della posizione: la metto a 0,0
			posizioneElSalvagente = new LatLng(0.0,0.0);
		}
		
		
		LuoghiMappaFragment newFrag = LuoghiMappaFragment.newInstance(map, posizioneElSalvagente,posSede);
		b.putString("idSoggetto", la.getItemAttributeValue(position, "IdSoggetto"));
		b.putString("idEvento", idEvento);
		b.putString("FotoURL", la.getItemAttributeValue(position, "FotoURL"));
		return newFrag;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		if (prefs == null)
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		final MenuItem item = menu.findItem(R.id.btn_twitter);
		// An empty stored hashtag, the default, hides the button; otherwise it opens the hashtag
		// page in a browser.
		if (!"".equals(hashtag)){
			item.setVisible(true);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem ee) {
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(browser);
					return false;
				}
			});
		}
		else{
			item.setVisible(false);
		}
		
		// ACTIONBAR MENU BUTTON
		final SubMenu menuAdattatore;
		// Submenu entries get ids 0 and 1, the same values onOptionsItemSelected switches on.
		menuAdattatore = menu.addSubMenu(0, 0, 0, "prova");
		final Drawable icon = getResources().getDrawable(R.drawable.sortby);
		// Takes the event's primary color, then the appMULTI one, then the system light
		// background; MULTIPLY tints the sort icon with it.
		Integer primaryColor = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		icon.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
		menuAdattatore.getItem().setIcon(icon);
		MenuItem subItem = menuAdattatore.getItem();
		// il sub menu compare sempre nella action bar
		subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// aggiungi le voci del menu adattatore
		menuAdattatore.add(0, 0, 0, getActivity().getResources().getString(R.string.ordine_cat));
		menuAdattatore.add(0, 1, 1, getActivity().getResources().getString(R.string.ordine_nome));
		super.onCreateOptionsMenu(menu, inflater);
		
		
	}
	
	/**
     * Called when a menu item is selected in the Action Bar
     */
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Section indexing is turned off for any WauXMLAdapter and turned back on only for the
		// title sort.
		if (getListAdapter() instanceof WauXMLAdapter)
			((WauXMLAdapter) getListAdapter()).setIndexingActive(false);
		String[] sorting;
		LuoghiAdapter la;
		switch (item.getItemId()) {
		case 0:
			// Sorts by category, then by title, with headers; categories show only if the section
			// is collapsible. With the empty ArrayAdapter set, the cast throws and the exception
			// goes to handleException.
			try {
				sorting=new String[]{"DescrizioneCategoria","Titolo"};
				la=(LuoghiAdapter) getListAdapter();
				la.setShowCategorie(catCollassabili);
				la.setIniziale(false);
				la.setHeaderId(R.id.programma_header);
				la.setSorting(sorting);
				la.sort();
				la.setHeaderVisibility(true);
				la.notifyDataSetChanged();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			return true;
		case 1:
			try {
			// Sorts by title alone, hides categories and switches on initials and the section
			// index.
			sorting=new String[]{"Titolo"};
			la=(LuoghiAdapter) getListAdapter();
			((WauXMLAdapter)getListAdapter()).setIndexingActive(true);
			la.setShowCategorie(false);
			la.setHeaderVisibility(true);
			la.setIniziale(true);
			la.setHeaderId(R.id.programma_header);
			la.setSorting(sorting);
			la.sort();
			la.notifyDataSetChanged();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
			return true;
       default:
            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Reloads only for notices about the LUOGHI section and ignores the others.
		if (sezione == Sezione.TipoSezione.LUOGHI)
			caricaDati();
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		((MyListView)getListView()).invalidateSectionIndexer();//invalida la view dell'indiciizzatore
		//su tablet, nell'app standalone, seleziona il primo elemento
		if (!getResources().getString(R.string.deviceName).equals("PHONE") && //solo se il device è un tablet altrimenti non ci sarebbe spazio per visualizzare la mappa in portrait
				!idEvento.equals("")&& !idEvento.equals("appMULTI") && idEvento.equals("0")){//solo x l'app standalone
			ListView list=getListView();
			if (!catCollassabili){//solo se la sezione non è basata su accordion
				if (list.getChildCount()>0 ){
					try {
						//seleziona il primo elemento della lista poiché è in modalità mono
						list.performItemClick(list, 0, list.getItemIdAtPosition(0));
					} catch (ArrayIndexOutOfBoundsException e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}	
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		// Always true, so pull-to-refresh stays enabled and reaches refreshContent.
		return true;
	}
}
