/*
 * Builds an in-memory program grid for one event and shows it one day at a time.
 * creaMappaSessioniESale queries days, rooms, sessions and session tags through TCDBHelper and
 * fills maps keyed by a locale date label. cliccaGiorno hands one day's entries to the
 * TouchEventView. The action-bar spinner lists the labels and drives cliccaGiorno, and a tap on a
 * session opens DialogActivityNuovo. While the fragment is resumed it listens for
 * PROGRAMMA_CARTACEO changes, rebuilds every map and redraws the chosen day.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniTagBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Day-by-day grid of sessions per room, with a day spinner and search in the action bar. The data
 * is built in creaMappaSessioniESale, again when the program changes, and reused for each day
 * chosen.
 */
public class SinotticoNuovoFragment extends BasicFragment implements TouchEventView.OnSessioneClick, SezioneCambiataListener, AdapterView.OnItemSelectedListener {
    
    private TCDBHelper helper;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;
	
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	
	private SharedPreferences prefs;
	/**
	 * Maps a day label to its session rows. Each row is a String[7] in the index order listed in
	 * creaMappaSessioniESale, with times already formatted by timeFormat.
	 */
	private HashMap<String, ArrayList<String[]>> sessioniMap;
	/**
	 * Day labels in the order the helper returns days; the spinner adapter shows this list.
	 */
	private ArrayList<String> giorni;
	/**
	 * Maps a day label to room descriptions, one for each room row that day's query returns.
	 */
	private HashMap<String, ArrayList<String>> sale;
	/**
	 * Earliest start here, and latest end in oreFine, for each day label. A day whose times never
	 * parse has no entry.
	 */
	private HashMap<String, String> oreInizio;
	private HashMap<String, String> oreFine;
	private SubMenu submenu;
	
    /**
     * Read from the arguments in onCreate and passed to every query, so the grid holds only
     * sessions matching these tags.
     */
    String tag1;
    String tag2;
    
    private SimpleDateFormat parseFormat;
	private final String ID_SEPARATOR="#";
	private final String  NULL_TAG="null";
	private  Boolean mostraHelp=false;

    protected OnRowSelectedListener mCallback;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnRowSelectedListener; the listener is later handed
            // to the search menu.
            mCallback = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
        }
    }
	
	
	/**
	 * Label last chosen in the spinner. It stays null until the first selection and is used to
	 * redraw the same day after a rebuild.
	 */
	String giornoSelezionato = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = TCDBHelper.getInstance(getActivity());
		
	    prefs = (getActivity()).getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento =prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		
		// An id stored as "appMULTI" becomes "0" for the color keys and for all queries.
		if("appMULTI".equals(idEvento)){
	        idEvento="0";
		}
		
		// Each color falls back in steps: first this event's key, then the "appMULTI" key, then
		// the platform light background. Both colors share that last fallback.
		coloreSfondo=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(android.R.color.background_light)));
	    coloreTesti=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
		
	    Bundle b=getArguments();
	    // getArguments must be set, or this line throws; the same bundle later carries the tapped
	    // session.
	    tag1=b.getString("tag1");
	    tag2=b.getString("tag2");
	    
	   
	    // The maps are built here, and again when the program changes. onCreateOptionsMenu also
	    // builds them if they are still missing.
	    if(sessioniMap==null){
	        creaMappaSessioniESale();
	    }
	    
        setHasOptionsMenu(true);
	}

	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.sinottico_layout, null);
        
        ((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);

        // The grid must be in this layout. It gets the colors and this fragment as tap listener
        // now, while its data comes later from cliccaGiorno.
        TouchEventView sinottico = (TouchEventView)view.findViewById(R.id.sinottico);
        sinottico.setColori(coloreSfondo, coloreTesti);
    

        sinottico.setOnSessioneClick(this);
        
        return view;
    }
	
	 @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle("");

        // Paired with the removal in onPause, so rebuilds never run while the fragment is paused.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
        
    }
	 
	 @Override
    public void onPause() {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		 inflater.inflate(R.menu.programma_actionbar_menu, menu);
		 
		 // Item id 4 hosts the day spinner as its action view and is always shown in the bar.
		 submenu=menu.addSubMenu(0, 4, 0, "prova");

        Spinner s = new Spinner(getActivity());
        
        // Builds the maps if they don't exist yet, since the adapter below needs giorni.
        if(giorni==null) {
            creaMappaSessioniESale();
        }

        s.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, giorni) {
        	@Override
                public View getView(int position, View convertView, ViewGroup parent) {
        		View v=super.getView(position, convertView, parent);
    			((TextView)v).setTextSize(16);
    			((TextView)v).setTextColor(coloreTesti);
    			return v;
        	}
    		
    		@Override
    		public View getDropDownView(int position, View convertView, ViewGroup parent) {
    			View v=super.getDropDownView(position, convertView, parent);
    			v.setBackgroundColor(coloreSfondo);
    			((TextView)v).setTextColor(coloreTesti);
    			((TextView)v).setGravity(Gravity.CENTER);
    			return v;
    		}
        });
        s.setOnItemSelectedListener(this);
        
        submenu.getItem().setActionView(s);
        submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback );
                     
		
		super.onCreateOptionsMenu(menu, inflater);

		 // Draws the first day only when the menu exists, the grid is in the view, the grid holds
		 // no data yet and there is at least one day.
		 if(submenu!=null&&
				 this.getView().findViewById(R.id.sinottico)!=null&&
				!((TouchEventView)this.getView().findViewById(R.id.sinottico)).isDatiSetted() && giorni.size()>0){
			cliccaGiorno(giorni.get(0));
		}
	}

	@Override
	public void onSessioneClick(String sessione) {
	    if(sessione!=null ){
    			Bundle b= getArguments();
    			// The session id goes into the fragment's own arguments, so it stays there and
    			// each tap overwrites it. The activity receives all arguments, tags included.
    			b.putString("sessione", sessione);

    			Intent i=new Intent(getActivity(),DialogActivityNuovo.class);
    	        
    			i.putExtras(b);
			 	getActivity().startActivity(i);
	    }
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(view!=null){
			// The label is read from the chosen row's text, which matches the giorni entry at that
			// position.
			cliccaGiorno(giornoSelezionato = ((TextView)view).getText().toString());
		}
	}
	
	private void cliccaGiorno(String giorno){
		TouchEventView sinottico = (TouchEventView)getView().findViewById(R.id.sinottico);
		// giorno should be a key of the maps, since a label not among them passes nulls to
		// setDati. getView must be non-null, so this works only after onCreateView.
		sinottico.setDati(sale.get(giorno), oreInizio.get(giorno), oreFine.get(giorno),sessioniMap.get(giorno));
		Log.i("TO_PRINT", "sinottico.setDati("+ sale.get(giorno)+", "+oreInizio.get(giorno)+", "+oreFine.get(giorno)+", sessioni);");
	}
	
	
	/**
	 * Every map and list is replaced, so a rebuild drops all old days. The helper returns each day
	 * as a string in the dd/MM/yyyy HH:mm:ss form. It is formatted as a medium locale date, and
	 * that label keys every map.
	 */
	private void creaMappaSessioniESale() {
	    /* 	
			ORDINAMENTO
			creo una mappa per ogni giorno 
			con una lista di sessioni così composta 
			0)id_sessione
			1)titolo
			2)ora_inizio
			3)ora_fine
			4)nome_sala
			5)attivita
			6)colori
		*/

		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
		parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		giorni = new ArrayList<String>();
		sale = new HashMap<String, ArrayList<String>>();
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		oreInizio = new HashMap<String, String>();
		oreFine = new HashMap<String, String>();
		
		ArrayList<String> giorniArray = helper.getGiorni(tag1, tag2,null);
		for(String giornoCorrente : giorniArray) {
			SimpleDateFormat parsamento = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            String dataX="";
            try {
                Date data = (Date)(parsamento.parse(giornoCorrente));
               dataX=DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(data);
            } catch (ParseException e) {
                e.printStackTrace();
            } 
            
			giorni.add(dataX);
			// A label already present gets fresh empty lists here and appears twice in giorni, so
			// the rows added earlier for it are dropped.
			sale.put(dataX, new ArrayList<String>());
			sessioniMap.put(dataX, new ArrayList<String[]>());
			
			SessioniBean sessBean = new SessioniBean();								
            
            sessBean.set_ID_EVENTO(idEvento);
            sessBean.setTag1(tag1);
			sessBean.setTag2(tag2);
			// Setting the day narrows both the room query and the session query below to this
			// date.
			sessBean.set_D_SESSIONE(giornoCorrente);
			/*
			 * SALE
			 */
			ArrayList<BeanInterface> listaSale = helper.getDatasFromQuery(sessBean, sessBean.createSelectSale());

			for(BeanInterface b: listaSale) {
				String ID_SALA = ((SessioniBean)b).get_ID_SALA();
			    SaleBean saleBean = new SaleBean();
                saleBean.set_ID_EVENTO(idEvento);
                saleBean.set_ID_SALA(ID_SALA);	
                
                ArrayList<BeanInterface> datasSale = helper.getDatas(saleBean);
				
				// When the room lookup returns nothing, the bean holding only the two ids is used,
				// and its description is added whether null or not.
				if (datasSale!=null&&datasSale.size()>0){
	   				saleBean=(SaleBean)datasSale.get(0);
	   			}
				
				sale.get(dataX).add(saleBean.get_DESCRIZIONE());
			}
			/*
			 * SESSIONI
			 */
			ArrayList<BeanInterface> listaSessioni = helper.getDatasFromQuery(sessBean, sessBean.createSelectByTag());
			for(BeanInterface b : listaSessioni) {
				SessioniBean bean = (SessioniBean)b;
				
				String sessione = bean.get_ID_SESSIONE();
				String titolo = bean.get_TITOLO();
				
				String online = bean.get_V_F_ATTIONLINE();
				String vero = "1";
				String disponibileOnline = "1".equals(online) ? vero : "0";
				String contenutoDigitale = "1".equals(bean.get_V_F_ABSTRACT()) ? vero : "0";
				// Two-character flag string, online flag first and abstract flag second: online
				// "1" with abstract "0" gives "10". Any value other than "1", null included,
				// counts as "0".
				String attivita = disponibileOnline+""+contenutoDigitale;
				
				String oreInizioSessione ="";
				try {
					oreInizioSessione = timeFormat.format(parseFormat.parse(bean.get_D_ORA_INIZIO()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				String oreFineSessione ="";
				try {
					oreFineSessione = timeFormat.format(parseFormat.parse(bean.get_D_ORA_FINE()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// When only one time parses, the other copies it: an unparsable end with a start
				// of 09:00 gives 09:00 for both. If both fail, both stay "".
				oreFineSessione = "".equals(oreFineSessione) ? oreInizioSessione : oreFineSessione;
				oreInizioSessione = "".equals(oreInizioSessione) ? oreFineSessione : oreInizioSessione;
				
				String nome_sala = bean.get_V_NOME_SALA();

                SessioniTagBean sessionTag = new SessioniTagBean();
				sessionTag.set_ID_EVENTO(idEvento);
				sessionTag.set_V_ID_SESSIONE(bean.get_ID_SESSIONE());
				
				String colori ="";
				// Colors of all tags linked to the session are joined with commas. A tag that
				// isn't found or has no color adds nothing. The trailing comma is then cut, so
				// colors A and B give "A,B" and no colors give "".
				ArrayList<BeanInterface> listaSessionTag = helper.getDatas(sessionTag);
				for(BeanInterface b1: listaSessionTag) {
				
				    TagBean tagBean = new TagBean();
					tagBean.set_ID_EVENTO(idEvento);
					tagBean.set_ID_TAG(((SessioniTagBean)b1).get_ID_TAG());
					
					ArrayList<BeanInterface> datasTag = helper.getDatas(tagBean);
					
					if (datasTag!=null&&datasTag.size()>0){
					    tagBean=(TagBean)datasTag.get(0);
		   			}
					
					String COLORE = tagBean.get_COLORE();
					if(COLORE!=null) {
						colori+=COLORE+",";
					}
				}
				if (colori.length()>0){
				    colori=colori.substring(0, colori.length()-1);
				}
				
				String[] dati = new String[]{sessione, titolo, oreInizioSessione, oreFineSessione, nome_sala, attivita, colori};

				sessioniMap.get(dataX).add(dati);
				
				//ore inizio
				try {
	                // The start is formatted and parsed back with timeFormat, so both sides of the
	                // comparison are times of day on the same base date. A parse failure skips
	                // only this session's update.
	                Date ours = parseFormat.parse(bean.get_D_ORA_INIZIO());
                    String ore = timeFormat.format(ours);
				    Date us_ordine = oreInizio.get(dataX) != null ? timeFormat.parse(oreInizio.get(dataX)) :null;
					
                    Date nuova = timeFormat.parse(ore);      
                    
                    // Keeps the earliest start: with 10:00 stored, a new 09:30 replaces it and a
                    // new 11:00 does not.
                    if(ours !=null && (us_ordine ==null || nuova.before(us_ordine))){

                        oreInizio.put(dataX, ore);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                //ore fine
                try {
                    Date ours = parseFormat.parse(bean.get_D_ORA_FINE());
                    String ore = timeFormat.format(ours);
                    Date us_ordine = oreFine.get(dataX) != null ? timeFormat.parse(oreFine.get(dataX)) :null;
                    
                    Date nuova = timeFormat.parse(ore);      
                    
                    // Mirrors the start check, keeping the latest end for each day.
                    if(ours !=null && (us_ordine ==null || nuova.after(us_ordine))){

                        oreFine.put(dataX, ore);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

			}
		}
		// When called from onCreate, submenu is still null, so the check stops before getView.
		// After a rebuild it draws the first day only if the grid has no data.
		if(submenu!=null&&
				 this.getView().findViewById(R.id.sinottico)!=null&&
				!((TouchEventView)this.getView().findViewById(R.id.sinottico)).isDatiSetted()){
			cliccaGiorno(giorni.get(0));
		}   
	}


	
	public  Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}



    @Override
    public void onNothingSelected(AdapterView<?> arg0) {}
    public static class YourDialogFragment extends DialogFragment{


        private Fragment fragment;
        protected OnRowSelectedListener mCallback;

        /**
         * The new instance keeps the given fragment and listener, and onCreateView forwards them.
         */
        public static YourDialogFragment newInstance(Fragment fragment,OnRowSelectedListener mCallback){

            YourDialogFragment yourDialogFrag = new YourDialogFragment();
            if(yourDialogFrag.mCallback==null){
                yourDialogFrag.mCallback=mCallback;
            }
            if(yourDialogFrag.fragment==null){
                yourDialogFrag.fragment=fragment;
            }

            return yourDialogFrag;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.empty_layout, null);
            // A dialog recreated by the system has neither field, and has nothing to forward.
            if (fragment != null) {
                // Passes the stored fragment and R.id.contain to the host listener, while this
                // dialog itself shows an empty layout.
                mCallback.onFragmentItemSelected(fragment, new Integer(R.id.contain), null);
            }

            return v;
        }
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione sezione) {
        // Rebuilds the maps and redraws the selected day when program data changes. The listener
        // is registered only between onResume and onPause.
        if(sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            creaMappaSessioniESale();
            if(giornoSelezionato != null)
                cliccaGiorno(giornoSelezionato);
        }
    }
}
