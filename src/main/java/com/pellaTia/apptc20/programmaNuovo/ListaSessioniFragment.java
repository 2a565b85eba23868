/*
 * Lists the sessions of the current event for one day, optionally limited to one room, under a row
 * of day tabs; tapping a session opens a SessioneDettaglioFragment. The {day, room} filter comes
 * from the arguments and goes to creaSpinnerGiorni, which builds the tabs and picks the starting
 * day. creaListaGiornoSelezionato updates the filter on each tab selection. caricaDati either
 * rebuilds the tabs or, when a custom action-bar view is visible, reloads from that view's
 * selection. Refreshes and data-change notifications hide that view first, so the tabs are
 * rebuilt. Each load builds a ProgrammaNuovoSessioniAdapter and sets it on the UI thread.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.text.WordUtils;

public class ListaSessioniFragment extends SectionFragment implements SezioneCambiataListener, TabLayout.OnTabSelectedListener{

	String tag1;
	String tag2;
	  private SharedPreferences prefs;
	  private int coloreSfondo;
		private int coloreTesti;
	  private String idEvento;
	  private DateFormat timeFormat, dateFormat;
	  private final String ID_SEPARATOR="#", NULL_TAG="null";
	  private boolean aggiuntoSpinner=false;
	  /**
	   * The {day, room} filter, where either entry may be null. It is read from the arguments,
	   * then rewritten on each tab selection while keeping the room.
	   */
	  String[] filtro;
	private TabLayout tbl;
	Menu menu;
	  public ListaSessioniFragment() {
		  
	    }

	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  Bundle b = this.getArguments();
	  tag1 =(String) b.get("tag1");
	  tag2 =(String) b.get("tag2");
	  // May be absent, leaving the field null. caricaDati then passes no day and no room, so all
	  // days are listed and creaSpinnerGiorni looks for today.
	  filtro = (String[]) b.get("filtro");
	  
	  prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	  idEvento = StringUtils.getIdEvento(prefs);
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
	  this.timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
	  // Tab labels show a short weekday plus the day of the month, in the default locale.
	  this.dateFormat = new SimpleDateFormat("EE dd");

	  
	 }
	
	 @Override
	 public void onViewCreated(final View view,
	                             Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);
		
		 
		 tbl = (TabLayout)getView().findViewById(R.id.tabs);
		 // The indicator has zero height because the selected tab is shown by swapping its colours
		 // in onTabSelected.
		 tbl.setSelectedTabIndicatorHeight(0);

		 // The options menu is turned on only when this fragment's parent view is
		 // fragment_container.
		 if(R.id.fragment_container==((ViewGroup)getView().getParent()).getId())setHasOptionsMenu(true);
		 else setHasOptionsMenu(false);
		 // Loading is posted so it runs after the swipe layout is attached. The indicator is
		 // turned off once loading returns.
		 mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				caricaDati();
				 mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	 
	 }
	 

	 
	 @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     inflater.inflate(R.menu.programma_actionbar_menu, menu); //per rendere efficace questa riga  setHasOptionsMenu(true);
	     MenuProgrammaFragment.creaRicerca(menu,getActivity(),coloreTesti,coloreSfondo,this,mCallback);
	     this.menu=menu;
	     super.onCreateOptionsMenu(menu, inflater);
	 	}
	 
	private void caricaDati()
	 {
		if(getActivity()!=null){
			TCDBHelper dbHelper = TCDBHelper.getInstance(getActivity());
			// A missing or hidden custom action-bar view means the tabs are built from the
			// database. Otherwise that view is cast to a Spinner and its selection drives the
			// reload.
			if ((getActivity().getActionBar().getCustomView() == null)||
    				getActivity().getActionBar().getCustomView().getVisibility() == View.GONE){
		
					String giorno =null, sala =null;

					if(filtro!=null){
						giorno=filtro[0];
						if(filtro[1]!=null)
							sala =filtro[1];
					}
					creaSpinnerGiorni(getActivity(), dbHelper, coloreTesti, coloreSfondo,
								this, dateFormat, tag1, tag2, giorno, sala);										
					
					
				} else {
					
					View selectedView= ((Spinner) getActivity().getActionBar().getCustomView()).getSelectedView();
					// If nothing is selected, the first entry is selected instead of loading
					// directly.
					if(selectedView!=null){
						creaListaGiornoSelezionato(((String)((Spinner) getActivity().getActionBar().getCustomView()).getSelectedView().getTag()));
					}else ((Spinner) getActivity().getActionBar().getCustomView()).setSelection(0);
				}
						
		}
	}
	 
	
/**
 * Format of the day strings from getGiorni. It is used to sort them and to parse them for labels
 * and for today's match.
 */
private static final DateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

/**
 * Sorts the days, builds the tabs, then selects either giornoSelezionato or today. If neither
 * matches, the first tab is chosen.
 */
public static void creaSpinnerGiorni (final Activity a, TCDBHelper dbHelper, final int coloreTesti, final int coloreSfondo, TabLayout.OnTabSelectedListener listener, DateFormat dateFormat, final String tag1, final String tag2, String giornoSelezionato, String sala){
	// Day strings for the tags, limited to one room when sala is given.
	final ArrayList<String> giorni =  dbHelper.getGiorni(tag1,tag2, sala);
	
	// Sorts by time. If either string fails to parse, the pair counts as equal.
	Collections.sort(giorni,new Comparator<Object>() {
		@Override
		public int compare(Object lhs, Object rhs) {
			try {
				return parseFormat.parse((String)lhs).compareTo(parseFormat.parse((String)rhs));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 0;
		}
		
	});
	
	 // Looked up through the activity rather than a fragment view, so this static method works
	 // with any activity that holds R.id.tabs.
	 final TabLayout tabL = (TabLayout)a.findViewById(R.id.tabs);
	 tabL.setVisibility(View.VISIBLE);
	 tabL.setTabTextColors(coloreTesti,coloreTesti); 
	 tabL.setBackgroundColor(coloreSfondo);
	 tabL.setSelectedTabIndicatorColor(coloreTesti);
		
	
    // Tabs are rebuilt on every call so that they follow the current day list. The listener is
    // detached first, so the tab that addTab selects on its own does not load the first day.
    tabL.removeOnTabSelectedListener(listener);
    tabL.removeAllTabs();
    if(tabL.getTabCount()==0){
		ArrayList<String> lista = new ArrayList<String>();

			//if it fits
			if(giorni.size()<=4){
				// Up to four days share the width equally, and five or more scroll. For example, 3
				// days give fixed tabs and 6 give a scrolling strip.
				tabL.setTabMode(TabLayout.MODE_FIXED);
				tabL.setTabGravity(TabLayout.GRAVITY_FILL);
			}
			//if it doesn't fit
			else{
				tabL.setTabMode(TabLayout.MODE_SCROLLABLE);
				tabL.setTabGravity(TabLayout.GRAVITY_CENTER);
			}
		
		
		
		for(String tag:giorni){
			String []giornoCrudo= tag.contains(" ")?tag.split(" "):(tag.contains("T")?tag.split("T"):null);
			
				lista.add(giornoCrudo!=null?giornoCrudo[0]: tag);
			
			
			TextView tv= new TextView(a);
			TabLayout.Tab tab = tabL.newTab();
			// The tag keeps the full raw string, so onTabSelected hands it on unchanged.
			tab.setTag(tag);
			tv.setAllCaps(false);
			tv.setTextColor(coloreTesti);
			tv.setLines(1);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			try {
				// The label is the parsed date in the given format, capitalised word by word. A
				// day that fails to parse gets no tab, so tab indices match positions in giorni
				// only when every day parses.
				tv.setText(WordUtils.capitalize(dateFormat.format(parseFormat.parse(tag))));
				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				tab.setCustomView(tv);

				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundColor(coloreSfondo);
				tabL.addTab(tab);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		
	}

	for (int i = 0; i < tabL.getTabCount(); i++) {
		// Child 0 of the TabLayout is the strip holding the tab views. Each tab gets a grey
		// background and one pixel of right padding, while the custom label fills the rest with
		// the background colour, leaving a thin grey line between tabs.
		View tab = ((ViewGroup) tabL.getChildAt(0)).getChildAt(i);
		tab.setPadding(0, 0, 1, 0);
		tab.setBackgroundColor(a.getResources().getColor(R.color.grigione));

	}
	
		// Reattached only once the new tabs exist, so later selections load their day.
		tabL.addOnTabSelectedListener(listener);
	}
		
    int scheda =0;
    
    // Looks for the first day whose year and day-of-year match the device date. For example, days
    // yesterday, today and tomorrow give index 1. With no match, scheda stays 0.
    if(giornoSelezionato==null){
    	 // senza giorno selezionato si apre la scheda della data odierna, se presente
    	 Calendar currentDate = Calendar.getInstance();
     	int i=0; 
     	boolean trovato=false;
     	
     	for(String data:giorni){
     		
     		SimpleDateFormat parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
     		try {
     			Date d = parseFormat .parse(data);
     			Calendar c = Calendar.getInstance();
     			c.setTime(d);
     			if (!trovato && (currentDate.get(Calendar.YEAR)!=c.get(Calendar.YEAR)||
     					currentDate.get(Calendar.DAY_OF_YEAR)!=c.get(Calendar.DAY_OF_YEAR))){
     				trovato=false;
     			}else{
     				trovato=true;
     			}
     			if(trovato){
     				scheda =i;
     				break;
     			}else
     				i++;

     		} catch (ParseException e) {
     			e.printStackTrace();
     		}

     	}
    }else {
    	

    	 // indexOf returns -1 when the day is absent; the first tab is then used.
    	 scheda =Math.max(0, giorni.indexOf(giornoSelezionato));
    }
        	
        
		
		// getTabAt returns null when no tab was added, for example when the day list is empty.
		final TabLayout.Tab tabToSelect = tabL.getTabAt(scheda);
		
		
		// select() is posted so it runs after the new tabs are laid out.
		if(tabToSelect!=null)tabL.post(new Runnable() {		
			@Override
			public void run() {				
				tabToSelect.select();
			}
		});
		
		
		// Called directly, so the list loads even when post() selects nothing. With no tab,
		// nothing is loaded.
		if(tabToSelect!=null)listener.onTabSelected(tabToSelect);

}
	
	
	
	
	 @Override
		protected void refreshContent() {
		
		 // The program update runs on a new thread. Its callback hides the custom action-bar view
		 // so caricaDati rebuilds the tabs, then stops the refresh indicator.
		 new Thread(new Runnable() {
			 
			 
				@Override
				public void run() {

					MenuProgrammaFragment.aggiornaProgramma(
							getActivity(), idEvento, new Runnable() {
								public void run() {
									
									
									  View spinner = getActivity().getActionBar().getCustomView();
									  if (spinner != null) {
										  spinner.setVisibility(View.GONE);
									  }
									 
									  caricaDati();
									  mSwipeRefreshLayout.setRefreshing(false);
								}
							});

				}
				
				

				@Override
				protected void finalize() throws Throwable {
					super.finalize();
				}
			}).start();
		}

	 @Override
		public void onResume() {
			super.onResume();
			CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			 CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
			 // On phones, the custom action-bar view is cleared whenever this fragment pauses.
			 if("PHONE".equals(getResources().getString(R.string.deviceName))){
					ActionBar barra = getActivity().getActionBar();
					barra.setCustomView(null);
					barra.setDisplayShowCustomEnabled(false);
				}
		}

	 @Override
		public void onSezioneCambiata(Sezione.TipoSezione sezione) {
			// Only program changes are handled. A reload happens only when a custom action-bar
			// view exists. It is hidden first, on the UI thread, so caricaDati takes the
			// tab-rebuild branch.
			if (sezione.equals(Sezione.TipoSezione.PROGRAMMA_CARTACEO)){
				final View v = getActivity().getActionBar()
						.getCustomView();
				if (v != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.GONE);
							caricaDati();		
						}
					});
				}

			}
		}

	 @Override
	public void onTabSelected(TabLayout.Tab tab) {
		
		// The background takes the text colour and the text takes the background colour.
		// onTabUnselected swaps them back.
		tab.getCustomView().setBackgroundColor(coloreTesti);
		 ((TextView)tab.getCustomView()).setTextColor(this.coloreSfondo);
		
		creaListaGiornoSelezionato(tab.getTag().toString());
	}


	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		tab.getCustomView().setBackgroundColor(coloreSfondo);
	    ((TextView)tab.getCustomView()).setTextColor(coloreTesti);

		
	}

     public void creaListaGiornoSelezionato(String giornoSelezionato) {
    	 // Replaces the day and keeps the room. For example, {null, "7"} plus tab day d gives {d,
    	 // "7"}. The result is stored so a later rebuild preselects this day.
    	 String[] aux = new String[]{ giornoSelezionato,this.filtro!=null?this.filtro[1]:null};
    	 this.filtro=aux;
    	 creaLista(aux);
     }

	private void creaLista(final String[] filtroSelezionato) {
		if(getActivity()!=null){
	     // The adapter is built on the calling thread; only setListAdapter runs on the UI thread.
	     final ProgrammaNuovoSessioniAdapter adapter = createAdapter(filtroSelezionato);
		
		 getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		     setListAdapter(adapter);
		     // Opens the first session automatically only on non-phone devices and only when this
		     // fragment is in fragment_container. A fresh row is built with getView(0, null, null)
		     // because onListItemClick reads the session id from the view's tag.
		     if(adapter.getCount()>0&&!"PHONE".equals(getResources().getString(R.string.deviceName))&&getId()==R.id.fragment_container){
	   		  	 ListView lv = getListView();
	   		  	 lv.performItemClick(lv.getAdapter().getView(0, null, null), 0, lv.getAdapter().getItemId(0));
	   	   }
		    }
		   });
		}
	 }

	 private ProgrammaNuovoSessioniAdapter createAdapter(final String[] filtroSelezionato) {
		 SessioniBean filtro = new SessioniBean();
		 filtro.set_ID_EVENTO(idEvento);
	      // Day and room are applied only when the array has at least two entries. Otherwise all
	      // sessions for the event and tags are listed.
	      if((filtroSelezionato!=null)&&filtroSelezionato.length>1){
	    	  filtro.set_D_SESSIONE(filtroSelezionato[0]);
	    	  filtro.set_ID_SALA(filtroSelezionato[1]);
	    	 
	     }
		  // A literal "null" tag string becomes a real null before filtering.
		  filtro.setTag1(NULL_TAG.equals(tag1)?null:tag1);
		  filtro.setTag2(NULL_TAG.equals(tag2)?null:tag2);
		 
	     ProgrammaNuovoSessioniAdapter a = new ProgrammaNuovoSessioniAdapter(getActivity(), filtro);
		return a;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row view's tag must hold the session id.
		final String idSessione = (String)v.getTag();
		
		SessioneDettaglioFragment dettaglio = new SessioneDettaglioFragment();
		// On API level 23 only, the selected id is also written to preferences with a synchronous
		// commit.
		if(Build.VERSION.SDK_INT==23)prefs.edit().putString("IdSessioneSelected23", idSessione).commit();
		// A copy of this fragment's arguments, so the tags and filter reach the detail along with
		// the session id.
		Bundle args = new Bundle(this.getArguments());
		args.putString("sessione", idSessione);
		
		dettaglio.setArguments(args);
		
		
		
		mCallback.onFragmentItemSelected(dettaglio,getId(),null);

	}
	 

		@Override
		public void onDestroyView() {

			super.onDestroyView();
			// Clears the arguments Bundle; child fragments receive their own copy.
			this.getArguments().remove("filtro");
			this.getArguments().clear();
			if(aggiuntoSpinner){
				ActionBar barra = getActivity().getActionBar();
				barra.setCustomView(null);
				barra.setDisplayShowCustomEnabled(false);
			}
		}

		

		

		@Override
		protected boolean getRefreshingEnabled() {
		
			return true;
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			
		}
	 
	 
}
