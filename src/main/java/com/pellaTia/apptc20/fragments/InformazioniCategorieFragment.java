/*
 * Lists the information categories of the current event and opens the one the user picks. After
 * the view is built, caricaInformazioni fetches the INFORMAZIONI file, from local storage or,
 * after a pull-to-refresh, online, and scaricateInformazioni parses it into the list adapter. A
 * click hands the same parsed DOM and the chosen category id to an InformazioniListaFragment
 * through mCallback. While resumed, the fragment listens for changed-data notices and reloads when
 * the INFORMAZIONI section changes. The action bar shows the event's hashtag button only when a
 * hashtag is stored.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.InformazioniCategoriaAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;

public class InformazioniCategorieFragment extends SectionFragment implements SezioneCambiataListener{
 
	/**
	 * Event id read in onCreate; it chooses the hashtag preference key, and an empty value or
	 * "appMULTI" turns off the automatic first-item click.
	 */
	private String idEvento;
	private CharSequence actionbarTitle;    // Used to store the last screen title.
	/**
	 * Ids of information items already read, reloaded from preferences on every load.
	 */
	private HashSet<String> infoLette;
	/**
	 * When true, the first category is not opened automatically after loading.
	 */
	private boolean daNotifica=false;
	/**
	 * Set by refreshContent so that the next load goes online; cleared again when the online fetch
	 * ends.
	 */
	private boolean prendiOnline=false;

	/**
	 * Maps row view ids to the XML attributes they show: the row text gets _V_NOME and the square
	 * gets _V_N_INFO.
	 */
	private HashMap<Integer,String> map;

	private SharedPreferences prefs;

	public void setDaNotifica(boolean daNotifica) {
		this.daNotifica=daNotifica;
	}
	@Override
	public void onCreate(Bundle savedInstance){
		// Captured before anything else can change it, so each call to caricaInformazioni can put
		// this title back.
		actionbarTitle = (String) getActivity().getActionBar().getTitle();
		super.onCreate(savedInstance);
		// Without this, onCreateOptionsMenu is never called and the hashtag button cannot appear.
		this.setHasOptionsMenu(true);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		
		map = new HashMap<Integer,String>();
		map.put(R.id.informazioni_list_item_text, "_V_NOME");
		map.put(R.id.informazioni_list_item_sqr, "_V_N_INFO");
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		caricaInformazioni();
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Bundle args = new Bundle();

		// Title, category id and position go to the child; the position lets it find the same
		// category again in the shared parser.
		args.putString("titolo_actionbar", ((WauXMLAdapter)this.getListAdapter()).getItemAttributeValue(position, "_V_NOME") );
		args.putString("_ID_CATEGORIA_INFO", ((WauXMLAdapter)this.getListAdapter()).getItemAttributeValue(position, "_ID_CATEGORIA_INFO") );
		args.putInt("posizione", position);
		
		
		InformazioniListaFragment fragment = new InformazioniListaFragment();
		fragment.setArguments(args);
		
		// The child reuses this parser instead of reading the file again, so it must be set here,
		// before the child's onCreate runs.
		fragment.setDomParser(((WauXMLAdapter)this.getListAdapter()).getParser());
		mCallback.onFragmentItemSelected(fragment, getId(), null);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only while resumed; onPause removes it, so a paused fragment does not
		// reload on data changes.
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this.getActivity()).removeListener(this);
	}
	private void caricaInformazioni() {
		this.getActivity().getActionBar().setTitle(actionbarTitle);
		// Reread on every load so that ids marked as read by the detail fragment are picked up.
		infoLette = (HashSet<String>) prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
		// On first use an empty set is committed at once, so later readers find the key.
		if (infoLette == null){
			infoLette = new HashSet<String>();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", new HashSet<String>());
			edit.commit();
		}
		// Captured as final so the asynchronous callbacks below can reach the list.
		final ListView lista=getListView();
		// Both finders take the section name and hand back a File, or null, in onPostExecute. Only
		// the online path stops the refresh spinner and resets prendiOnline, so a later
		// data-change reload reads local files again.
		if(prendiOnline){
			new OnlineFinder(getActivity()){
				@Override
				protected void onPostExecute(File result){
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
					mSwipeRefreshLayout.setRefreshing(false);
					prendiOnline=false;
				}
			}.execute(new String[]{"INFORMAZIONI"});
		}else{
			new FileFinder(getActivity()){
				@Override
				protected void onPostExecute(File result){
					super.onPostExecute(result);
					scaricateInformazioni(lista, result);
				}
			}.execute(new String[]{"INFORMAZIONI"});
		}
	}
	
	/**
	 * With no file an empty list is shown; if parsing fails the adapter is null and the list is
	 * cleared. Nothing is done once the fragment has left its activity.
	 */
	private void scaricateInformazioni(ListView lista, File result){
		if(getActivity()==null) return;
		BaseAdapter adapter=null;
		if(result!=null){
			try {
				WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(result));
				Log.w("INFORMAZIONI","Il numero di categorie del parser di: "+result.toString()+"è: "+domParser.getItemsLength());
				adapter=new InformazioniCategoriaAdapter(getActivity(),map,domParser);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
				adapter=null;
			}
		}else{
			adapter=new ArrayAdapter<String>(getActivity(),R.layout.espositori_list_item);
		}
		this.setListAdapter(adapter);
		// The first row is clicked only when all of these hold: the deviceName resource is not
		// "PHONE", the event id is neither empty nor "appMULTI", the fragment was not opened from
		// a notification, and the adapter has rows. For example, a non-phone build with event "12"
		// and three categories clicks row 0, which runs onListItemClick and opens that category's
		// list.
		if(!getActivity().getResources().getString(R.string.deviceName).equals("PHONE") &&
				!idEvento.equals("") &&
				!idEvento.equals("appMULTI") &&
				daNotifica==false && adapter!=null && adapter.getCount()>0)	lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));  //Forza la selezione del primo item della lista
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_menu, menu);
		// Loads preferences here as a fallback in case the menu is built before onCreate has set
		// them.
		if(prefs==null) prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The hashtag is stored per event, with idEvento appended to the key; an empty string
		// means there is none, and the button is hidden.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem hashtagMenuItem = menu.findItem(R.id.btn_twitter);
		if (!"".equals(hashtag) && hashtag != null){
			hashtagMenuItem.setVisible(true);
			hashtagMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		// Apre la pagina Twitter dell'hashtag dell'evento
	    		@Override
	    		public boolean onMenuItemClick(MenuItem menuItem) {
	    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(i);
	    			// Returning false lets the menu's normal item handling run as well.
	    			return false;
				}
			});	
		}else{
			hashtagMenuItem.setVisible(false);
		}		
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Notices for other sections are ignored.
		if(sezione==Sezione.TipoSezione.INFORMAZIONI){
			caricaInformazioni();
		}
	}
	@Override
	protected boolean getRefreshingEnabled() {
		// Opts this list into refreshing; refreshContent below is the hook that then runs.
		return true;
	}
	@Override
	protected void refreshContent() {
		// The flag must be set before caricaInformazioni so that this load goes online.
		prendiOnline=true;
		caricaInformazioni();
	}
}
