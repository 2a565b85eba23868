/*
 * Shows a menu list that is downloaded in the background, with pull-to-refresh and action bar
 * buttons whose visibility and colour come from shared preferences. refreshContent clears the
 * cached menu images and runs an AsyncOnlineFinder through a TaskRunner. Its callback parses the
 * returned file with WauXMLDomParser and binds it to the list through a MenuAdapter. List taps go
 * to a GestoreClickListaMultiEvento; when another activity returns RESULT_OK, onActivityResult
 * lets the pending click go on. While resumed, the fragment listens to
 * CentraleNotificheDatiCambiati and reloads when the MENU_APP section changes. The host must
 * implement OnDatiPressedListener and be an AppActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class MenuListaFragment extends ListFragment implements SezioneCambiataListener {
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	  /**
	   * Casts the host once at attach time, so a host without OnDatiPressedListener fails here
	   * with a readable message rather than later on a menu tap.
	   */
	  @Override
	  public void onAttach(Context activity) {
	    super.onAttach(activity);
	    try {
	      dListener = (HomeFragment.OnDatiPressedListener) activity;
	    } catch (ClassCastException e) {
		   throw new ClassCastException(activity.toString()
	              + " must implement OnDatiPressedListener");
	    }
	  }
	
	/**
	 * Set in onAttach; called only when the personal data action is selected.
	 */
	private HomeFragment.OnDatiPressedListener dListener;
	/**
	 * Created in onViewCreated; onActivityResult relies on it being set before any result arrives.
	 */
	private GestoreClickListaMultiEvento gestore;
	private Menu			menu;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.actionbar_menu, menu);

	    // Mode 0 is Context.MODE_PRIVATE, so only this app reads the file.
	    SharedPreferences sharedPrefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", 0 );
	    sharedPrefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
	    // The colour used both for the personal data title and for the help icon tint; it defaults
	    // to 1 when unset.
	    int primario = sharedPrefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);

	    // Defaults to true, so the personal data action is hidden unless the preference is
	    // explicitly false.
	    boolean nasconDatiPersonali = sharedPrefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", true);
	    
	    if (nasconDatiPersonali == false) {
	    MenuItem miniDatiPersonali = menu.findItem(R.id.btn_section);
	    miniDatiPersonali.setVisible(true);
	    
	    
	 	    SpannableString text = new SpannableString( 
	 	    		getResources().getString(R.string.dati_personali)); 
	 	    // The span covers the whole title, from 0 to its length, so every character takes the
	 	    // primary colour.
	 	    text.setSpan(new ForegroundColorSpan(primario), 0, text.length(), 0);   
	   	    miniDatiPersonali.setTitle(text);
	   	    
	    } else {
	    	MenuItem miniDatiPersonali = menu.findItem(R.id.btn_section);
	    	miniDatiPersonali.setVisible(false);        	 
        	 
        	// Beyond hiding it, the item is removed from the menu entirely.
        	menu.removeItem(miniDatiPersonali.getItemId());
	    } 
	    
	    MenuItem miniHelp = menu.findItem(R.id.btn_help);
   	    // mutate() gives this drawable its own state, so the colour filter does not tint other
   	    // users of the same help resource.
   	    Drawable icona = getResources().
			    getDrawable(R.drawable.help).mutate();
	    icona.setColorFilter(primario,PorterDuff.Mode.SRC_IN);
	    miniHelp.setIcon(icona);
	    
	    boolean haHelp = sharedPrefs.getBoolean("com.pellaTia.apptc20.HAHELP", false);
    	
    	if (haHelp) {
    		miniHelp.setVisible(true);
    		
    		miniHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
   	         @Override
   	         public boolean onMenuItemClick(MenuItem item) {
   	        	 // Returning false does not consume the click, so normal menu dispatch still
   	        	 // follows.
   	        	 GestoreHelp.creaDialogHelp("0", getActivity(), "START_APP", "1");
   	             return false;
   	         }
    		});
    	} else {
    		miniHelp.setVisible(false);        	 
        	 
        	menu.removeItem(miniHelp.getItemId());
    	}  
		
		super.onCreateOptionsMenu(menu, inflater);
		
		this.menu = menu;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the personal data button reaches the listener; every item then falls through to the
	    // superclass.
	    if (item.getItemId() == R.id.btn_section) {
	            dListener.onDatiPressed(true);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Without this call the framework never invokes onCreateOptionsMenu for this fragment.
    	setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.sectionlist_layout, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.grigino, R.color.grigione,
                android.R.color.background_dark, R.color.grigione);
        // Subclasses can turn off the swipe gesture by overriding getRefreshingEnabled.
        mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                       refreshContent();
                        Log.d("SECTION_FRAGMENT", "on refresh");
                    }
                }); 

        return view;
      }
    
    /**
     * Notifies the host with no container and no title once the list has been filled.
     */
    private void seleziona () {
    	((AppActivity) getActivity()).onFragmentItemSelected(this, null, null);
    }
    
    
    protected void refreshContent () {
    	// clear the cached menu images before reloading
    	java.io.File cacheDir = new java.io.File(getActivity().getFilesDir().getAbsolutePath() + File.separator +
				"appMULTI" + File.separator + "immaginiMenu");
    		
   		// listFiles is called only on an existing directory. The files are deleted first because
   		// File.delete cannot remove a directory that is not empty.
   		if (cacheDir.isDirectory()){
   			File[] fileDaCancellare = cacheDir.listFiles();
   			for (File f2del : fileDaCancellare) {
   				f2del.delete();
   			}
   		}
   		cacheDir.delete();
    	
    	// Receives the downloaded file once the loader finishes.
    	AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {

            private WauXMLDomParser 	parser;
            private HashMap<Integer, String> dataMapping;
            private MenuAdapter adapter;
    		
    		@SuppressWarnings("deprecation")
			@Override
    		public void setDataInPageWithResult(File fileRisultato) {
    	    	try {
            		parser = new WauXMLDomParser(new FileInputStream(fileRisultato));
            		dataMapping = new HashMap<Integer, String>();

            		// Binds the item title view to the "Titolo" field of each parsed entry.
            		dataMapping.put(R.id.menu_multi_list_item_title, "Titolo");
            		adapter = new MenuAdapter (
            			getActivity(), R.layout.menu_multi_list_item,
            			dataMapping, parser, false);
            		
                	setListAdapter(adapter);
                	
                	seleziona ();
                	
                	getActivity().getIntent().getStringArrayExtra("ids");
   				
    	    	} catch (Exception ex) {
					ContainerActivity.handleException(ex);
										
				}
    	    	// Placed after the try/catch, so the refresh spinner stops even when parsing or
    	    	// binding fails.
    	    	mSwipeRefreshLayout.setRefreshing(false);	
    		}
		};

		TaskRunner runner = new TaskRunner();
		// The loader gets this context, the "MULTIMenu" key and onDataFetched, which receives the
		// result file.
		AsyncOnlineFinder loader = new AsyncOnlineFinder(getContext(), "MULTIMenu", onDataFetched, true);
		runner.executeAsync(loader);
        
    	
    }

    
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        
        // Puts a fragment chosen from the list into R.id.fragment_container, with its title.
        MenuDinamicoSceltaSelezionata scelta = new MenuDinamicoSceltaSelezionata() {
 			@Override
 			public void onSceltoFrammento(Fragment fragment, String titolo) {
 				((AppActivity) MenuListaFragment.this.getActivity()).onFragmentItemSelected(
 						fragment, R.id.fragment_container, titolo); 			
 				
 			}
	    };
        
        gestore = new GestoreClickListaMultiEvento(scelta, getActivity(), this);  
        
        
     	// The click handler is attached here because getListView needs the view created by
     	// onCreateView.
     	getListView().setOnItemClickListener(gestore);	
    }
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // the ads of the chosen item have been seen: the click goes on
      if (resultCode == android.app.Activity.RESULT_OK) {
          // Clears the waiting flag before faiClick carries out the pending click.
          gestore.setAspettaUtente(false);
          try {
              gestore.faiClick();
          } catch (Exception e) {
              ContainerActivity.handleException(e);
          }
      }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so only a resumed fragment receives change notifications and it is
		// unregistered when it leaves the screen.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneCambiata) {

		// Changes to any other section type are ignored.
		if (Sezione.TipoSezione.MENU_APP == sezioneCambiata) {
			refreshContent();   					
		    
		}
		
	}

	/**
	 * Hook for subclasses; true keeps swipe-to-refresh enabled.
	 */
	protected boolean getRefreshingEnabled () {
		return true;
	}
	
}
