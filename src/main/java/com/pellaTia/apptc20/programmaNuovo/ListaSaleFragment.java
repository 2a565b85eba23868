/*
 * Shows the rooms of the current event that hold sessions matching the tag1/tag2 arguments, and
 * opens a ListaSessioniFragment for the room that is tapped. caricaDati calls creaLista, which
 * gets rooms through getSaleOrdinate, wraps them in an adapter and sets it on the UI thread. It
 * runs from onViewCreated, from data-change notifications received between onResume and onPause,
 * and after a pull-to-refresh. A refresh downloads the program file, imports it into the local
 * database on a background thread, then reloads the list and stops the spinner.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Must be created with an arguments Bundle: onCreate reads it without a null check, and
 * onListItemClick copies it into the child's arguments.
 */
public class ListaSaleFragment extends SectionFragment implements SezioneCambiataListener, TabLayout.OnTabSelectedListener{

	String tag1;
	String tag2;
	  private SharedPreferences prefs;
	  private int coloreSfondo;
		private int coloreTesti;
	  private String idEvento;
	  private DateFormat dateFormat;
	  private final String ID_SEPARATOR="#", NULL_TAG="null";
	  /**
	   * Day string from the last tab passed to onTabSelected. It stays null until then and is used
	   * only as the first entry of the filter handed to the sessions list.
	   */
	  String giornoSelezionato;
	  HashMap<String, Object> strutturaSessioni;
	  /**
	   * Rooms behind the current adapter. onListItemClick indexes it by list position, so
	   * creaLista and creaListaDelGiorno replace it together with the adapter.
	   */
	  ArrayList<SaleBean> sale;
	  public ListaSaleFragment() {
		  
	    }

	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  setHasOptionsMenu(true);
	  Bundle b = this.getArguments();
	  // Missing tags stay null and go into the query filter as they are.
	  tag1 =(String) b.get("tag1");
	  tag2 =(String) b.get("tag2");
	  
	  prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	  idEvento = StringUtils.getIdEvento(prefs);
	  // Each colour is looked up in order: the key for this event, then the appMULTI key, then the
	  // platform light background. Both colours share that last default.
	  coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
	  this.dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
	  
	 }


	 @Override
	 public void onViewCreated(View view,
	                             Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);
		 
	  caricaDati();
		 
	 }

	 
	
	 private void caricaDati()
	 {
	  TCDBHelper.getInstance(getActivity());
	  creaLista();
	  
	 }

	 @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.programma_actionbar_menu, menu);

	    MenuProgrammaFragment.creaRicerca(menu,getActivity(),coloreTesti,coloreSfondo,this,mCallback);
	    
	    super.onCreateOptionsMenu(menu, inflater);
	 	}
	 

	 
	 
	 
	 @Override
		protected void refreshContent() {
			XmlUrlCreator xu = new XmlUrlCreator(getActivity(), null, idEvento);
			
			// The download folder is named appMULTI for event id "0" and after the event id
			// otherwise.
			final String PATH= getActivity().getFilesDir().getAbsolutePath()+File.separator+ (idEvento.equals("0")?"appMULTI":idEvento);
			
				new HttpToFileTask(PATH,xu.getLocalUrl("PROGRAMMA_CARTACEO_UPDATE"),getActivity(),true) {
					
					@Override
					protected void doWithFile(File file) throws Exception {
						// The import and the folder cleanup run off the UI thread. onPostExecute
						// then reloads the list and stops the refresh indicator.
						new AsyncTask<File, Void, Void>(){

							@Override
							protected Void doInBackground(File... files) {
								File f= files[0];
								TCDBHelper dbHelper = TCDBHelper.getInstance(context);
								try {
									dbHelper.updateDBProgrammaFromString(dbHelper.inputStreamToString(new FileInputStream(f)), null);
									
									// rimuovo la cartella locale del programma ormai importato
									File toDelete =new File(context.getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"PROGRAMMA");
									 // Children are deleted first because File.delete fails on a
									 // non-empty directory. Only one level is emptied, so any
									 // subfolder keeps the directory in place.
									 if (toDelete.isDirectory()) {
							                for (File child : toDelete.listFiles()) {                 
							                	child.delete();
							                }
							            }     
									
									toDelete.delete();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								
								
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								caricaDati();
								mSwipeRefreshLayout.setRefreshing(false);
							}
							
						}.execute(file);
					}
				}.execute(xu.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE"));
		 
		}

	 @Override
		public void onSezioneCambiata(Sezione.TipoSezione sezione) {
			caricaDati();
			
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
		}



		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			
		}



		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			
		}


 
  public void creaLista() {
	  SessioniBean filtro = new SessioniBean();
	  filtro.set_ID_EVENTO(idEvento);
	  filtro.setTag1(tag1);
	  filtro.setTag2(tag2);
	  // The filter carries the event id and both tags but no day, so every room with matching
	  // sessions is listed.
	  sale = getSaleOrdinate(filtro);

	   final ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale) {
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	     // super.getView fills the row with the bean's toString(). A non-empty description
	     // replaces it, converted from HTML to plain text so markup does not show.
	     View view = super.getView(position, convertView, parent);
	     String text = sale.get(position).get_DESCRIZIONE();
	     if(text!=null&&text.length()>0){
	    	 TextView tv = (TextView)view;
		     tv.setText(Html.fromHtml(text).toString());
	     }
	     
	     return view;
	    }
	   };
	   // The adapter is set on the UI thread so creaLista can be called from any thread.
	   getActivity().runOnUiThread(new Runnable() {
	    public void run() {
	     setListAdapter(adapter);
	     // On devices whose deviceName resource is not PHONE, the first room is clicked
	     // automatically so its sessions open at once. With no rooms, nothing opens.
	     if(adapter.getCount()>0&&!"PHONE".equals(getResources().getString(R.string.deviceName))){
   		  	 ListView lv = getListView();
   		  	 lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
   	   }
	    }
	   });
	  
	 }

  /**
   * Rooms are found in two steps. The query from createSelectSale yields session rows, and each
   * row's room id is then looked up as a SaleBean, keeping the first result. Rows whose room is
   * not found are dropped.
   */
  private ArrayList<SaleBean> getSaleOrdinate(SessioniBean filtro) {
	TCDBHelper dbHelper = TCDBHelper.getInstance(getActivity());
	ArrayList<BeanInterface> datas = dbHelper.getDatasFromQuery(filtro, filtro.createSelectSale());
	
	 ArrayList<SaleBean> sale= new ArrayList();
	for(BeanInterface o:datas){
		SaleBean sb = new SaleBean();
		sb.set_ID_EVENTO(idEvento);
		sb.set_ID_SALA(((SessioniBean)o).get_ID_SALA());
		ArrayList<BeanInterface> tmp= dbHelper.getDatas(sb);
		if(tmp!=null&&tmp.size()>0)sale.add((SaleBean)tmp.get(0));
		
	}
	
	
	// Sorts by each room's N_ORDINE through its compareTo, so every room needs a non-null order
	// value or the sort throws.
	Collections.sort(sale, new Comparator<SaleBean>() {
		public int compare(SaleBean arg0, SaleBean arg1) {
			return arg0.get_N_ORDINE().compareTo(arg1.get_N_ORDINE());
		}
	});

	return sale;
}
 
  /**
   * The day is only stored in giornoSelezionato for onListItemClick. The room query uses the same
   * filter as creaLista.
   */
  public void creaListaDelGiorno(String giorno) {
   TCDBHelper.getInstance(getActivity());
   this.giornoSelezionato=giorno;
   SessioniBean filtro = new SessioniBean();
   filtro.set_ID_EVENTO(idEvento);
   filtro.setTag1(tag1);
   filtro.setTag2(tag2);
   sale = getSaleOrdinate(filtro);

   final ArrayAdapter<SaleBean> adapter = new ArrayAdapter<SaleBean>(getActivity(), R.layout.sala_list_item, sale) {
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
     View view = super.getView(position, convertView, parent);
     String text = sale.get(position).get_DESCRIZIONE();
     
     if(text!=null&&text.length()>0){
    	 ((TextView)view).setText(Html.fromHtml((String) text).toString());
     }
     return view;
    }
   };
   getActivity().runOnUiThread(new Runnable() {
    public void run() {
     setListAdapter(adapter);
     if(adapter.getCount()>0&&!"PHONE".equals(getResources().getString(R.string.deviceName))){
   		  	 ListView lv = getListView();
   		  	 lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
   	   }
    }
   });
  
 }

 

 @Override
	public void onTabSelected(TabLayout.Tab tab) {
		
		// The tab tag holds the raw day string, which becomes the stored day.
		creaListaDelGiorno(tab.getTag().toString());
	}

 @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position maps straight into sale, which has the adapter's order.
		String idSala = sale.get(position).get_ID_SALA();
		ListaSessioniFragment dettaglio = new ListaSessioniFragment();
		Bundle args = new Bundle(this.getArguments());
		// A copy of this fragment's own arguments Bundle, so tag1/tag2 are passed along. The "filtro"
		// entry is {day, room}, and the day is null until a tab has been selected.
		args.putStringArray("filtro", new String[]{ giornoSelezionato, idSala});
		dettaglio.setArguments(args);
		
		
		mCallback.onFragmentItemSelected(dettaglio,getId(),null);

	}
	 

		@Override
		public void onDestroyView() {

			super.onDestroyView();

			// Removes whatever custom view the action bar holds and turns custom display off, so
			// it does not outlive this fragment's views.
			ActionBar barra = getActivity().getActionBar();
			barra.setCustomView(null);
			barra.setDisplayShowCustomEnabled(false);
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onDestroyOptionsMenu() {
			super.onDestroyOptionsMenu();
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		@Override
		protected boolean getRefreshingEnabled() {
		
			return true;
		}
	 
	 
	}
