/*
 * Shows a list of news items kept in a local SQLite table, either app-wide or for the one event
 * whose ID is read from shared preferences. On resume, caricaDati probes the table and, when
 * checkifTableAlreadyHas returns true, scaricaDati downloads a JSON file asynchronously. It then
 * inserts or updates each item and deletes stored rows that were not downloaded, and creaLista
 * rebuilds the adapter on the UI thread. Swipe refresh and change notifications for this
 * fragment's own section type rerun the download. Tapping a row opens its link, or looks up a menu
 * item in a menu XML file and opens the matching event or section.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithException;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.bottomPanel.MenuAppViewCreator;
import com.pellaTia.apptc20.bottomPanel.MenuBottoniViewCreator;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class NewsFragment extends SectionFragment implements
		SezioneCambiataListener {
	private SharedPreferences prefs;
	private String idEvento; // se null pescare quelle della APP
	/**
	 * Section type this fragment reacts to: fixed in onCreate and compared in onSezioneCambiata.
	 */
	Sezione.TipoSezione tipoQuestaSez;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE); 
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",null);
		// "0" and "appMULTI" both count as no event, so the fragment falls back to app-wide news
		// and NEWS_APP.
		if("0".equals(idEvento) || "appMULTI".equals(idEvento)) idEvento=null;
		tipoQuestaSez=idEvento==null?Sezione.TipoSezione.NEWS_APP:Sezione.TipoSezione.NEWS_EVENTO;
		ActionBar ab=getActivity().getActionBar();
		// The title is set only when an action bar exists and is currently hidden; a visible bar
		// keeps its title.
		if(ab!=null && ! ab.isShowing()){
			ab.setTitle("News");
			ab.show();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(getActivity().findViewById(R.id.bottom_bar)!=null) getActivity().findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);; 
	}
	
	/**
	 * runWhenDone runs either straight away, showing what is already stored, or from the download
	 * callback after the table has been synchronised.
	 */
	private static void caricaDati(final String idEvento, final Context context, final Runnable runWhenDone) {
		TCDBHelper helper = TCDBHelper.getInstance(context);
		String idEventoToTest=idEvento;
		// "_#NULL#_" is the ID_EVENTO used for app-wide news; scaricaDati and NewsAdapter use the
		// same value, so they must stay in step.
		if(idEvento==null) idEventoToTest="_#NULL#_";
		NewsBean test = new NewsBean();
		test.set_ID_EVENTO(idEventoToTest);
		boolean isdbok = helper.checkifTableAlreadyHas(test);
		if (isdbok) {
			scaricaDati(idEvento,context,runWhenDone);
		} else {
			runWhenDone.run();
		}
	}

	/**
	 * Picks the NEWS_APP or NEWS_EVENTO code, downloads that section to a local file via
	 * AsyncHttpToFileTask on a TaskRunner, then syncs the table inside the callback.
	 */
	private static void scaricaDati(final String idEvento, final Context context, final Runnable runWhenDone) {
		final TCDBHelper helper = TCDBHelper.getInstance(context);
		String codicesezione = (idEvento==null?XmlUrlCreator.NEWS_APP:XmlUrlCreator.NEWS_EVENTO);
		final XmlUrlCreator xmlurl = new XmlUrlCreator(context, null, idEvento);
		// Files go under the app files dir in "appMULTI" when there is no event (null or "0"),
		// otherwise in a folder named after the event ID, e.g. ".../files/42".
		final String localdir = context.getFilesDir().getAbsolutePath() + File.separator
				+ (idEvento==null||idEvento.equals("0")?"appMULTI":idEvento);
		OnDataFetchedWithException onf=new OnDataFetchedWithException<File>() {
			@Override
			public void setDataInPageWithResultWithException(File filescaricato) throws Exception {
				SQLiteDatabase db = helper.getWritableDatabase();
				FileInputStream fis=new FileInputStream(filescaricato);
				String str=helper.inputStreamToString(fis);
				Object oggettoJson=null;
				// Content starting with "[" is parsed as an array of items; empty content becomes
				// an empty object that is still passed once to mettiItemInTabella.
				if(str.startsWith("[")) oggettoJson=new JSONArray(str);
				else {
					if(!"".equals(str))	oggettoJson=new JSONObject(str);
					else oggettoJson=new JSONObject("{}");
				}
				NewsBean ndb = new NewsBean();
				ndb.set_ID_EVENTO(idEvento!=null?idEvento:"_#NULL#_");
				// Starts as every row stored for this event; each downloaded item that already
				// exists is taken out of the list, so whatever remains is treated as stale.
				ArrayList<BeanInterface> dbbeans = helper.getDatas(ndb);
				if (oggettoJson instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) oggettoJson).length(); i++) {
						dbbeans = mettiItemInTabella(db, (JSONObject) ((JSONArray) oggettoJson)
								.get(i), context, dbbeans);
					}
				} else {
					dbbeans = mettiItemInTabella(db, (JSONObject) oggettoJson,
							context, dbbeans);
				}
				// Example: stored 1,2,3 and downloaded 2,3,4 gives 4 inserted and 2,3 updated.
				// Where remove matched them, 2 and 3 left the list, leaving only 1 to delete here.
				if(dbbeans.size()>0){
					for(int i=0;i<dbbeans.size();i++){
						db.delete(dbbeans.get(i).getTableName(), dbbeans.get(i).getSelectFromIdWhere(true),dbbeans.get(i).getSelectFomIdConditions(true));
					}
				}
				// Called only after all inserts, updates and deletes, so the list rebuilt
				// afterwards reads the synchronised table.
				runWhenDone.run();
			}
		};
		AsyncHttpToFileTask aTask=new AsyncHttpToFileTask(localdir, xmlurl.getLocalUrl(codicesezione),
				context, true, xmlurl.getRemoteUrl(codicesezione),onf,false);
		TaskRunner tr=new TaskRunner();
		tr.executeAsync(aTask);		
	}

	/**
	 * Parses one JSON item and queries by its event and news ID. A new item is inserted, while an
	 * existing one is updated and removed from dbbeans. The list is returned so the caller can
	 * chain items.
	 */
	public static ArrayList<BeanInterface> mettiItemInTabella(SQLiteDatabase db, JSONObject jsonObject, Context context, ArrayList<BeanInterface> dbbeans) {
		NewsBean newsBean = new NewsBean();
		newsBean.parseJson(jsonObject);	
		NewsBean daselezionare =new NewsBean();
		daselezionare.set_ID_EVENTO(newsBean.get_ID_EVENTO());
		daselezionare.set_ID_NEWS(newsBean.get_ID_NEWS());
		TCDBHelper helper=TCDBHelper.getInstance(context);
		ArrayList<BeanInterface> risultati=helper.getDatas(daselezionare);
		if(risultati.size()==0){
			long rowid = db.insert(newsBean.getTableName(), null, newsBean.createContentValues());
			Log.d("INSERT", "numero righe " + Long.toString(rowid));
		}else{
			// la news esiste ancora: non va eliminata
			dbbeans.remove(daselezionare);
			// The update targets the row matched by the parsed bean's own ID where-clause and
			// arguments.
			db.update(newsBean.getTableName(), newsBean.createContentValues(), newsBean.getSelectFromIdWhere(true), newsBean.getSelectFomIdConditions(true));
		}
		return(dbbeans);
	}

	/**
	 * The adapter, and with it the database query, is built on the calling thread; only
	 * setListAdapter is posted to the UI thread.
	 */
	private void creaLista() {
		final NewsAdapter na = new NewsAdapter(getActivity(), idEvento);
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setListAdapter(na);			

			}
		});
	}

	/**
	 * The thread only starts the asynchronous download; when the sync finishes, the list is
	 * rebuilt and the swipe spinner is stopped on the UI thread.
	 */
	@Override
	protected void refreshContent() {
		final Thread t=new Thread(new AggiornaNewsRunnable(idEvento, getActivity(), new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						creaLista();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		})) ;
		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so change notifications reach the fragment only
		// while it is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		caricaDati(idEvento,  getActivity(),
		new Runnable() {
			public void run() {				
				creaLista();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sez) {
		// Notifications for other section types are ignored; a match re-downloads and then
		// rebuilds the list.
		if(sez.equals(tipoQuestaSez)) scaricaDati(idEvento,  getActivity(), new Runnable() {
			public void run() {				
				creaLista();
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		NewsBean nb=(NewsBean) l.getItemAtPosition(position);
		String urllink=nb.get_URL_LINK();
		// A literal "null" string counts as no link, the same as null or empty.
		if(urllink!=null && !"".equals(urllink) && !"null".equals(urllink)){
			String flagesterno=nb.get_F_ESTERNO();
				if(!urllink.startsWith("http://") && !urllink.startsWith("https://")) urllink= "http://" + urllink;
				Log.d("URL_LINK sezione News: ", urllink);
				// When F_ESTERNO is true the system handles the link with ACTION_VIEW; otherwise a
				// WebPageFragment is passed to mCallback.
				if (StringUtils.string2logic(flagesterno)) {
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(urllink));
					startActivity(intent);
				} else {
					WebPageFragment wpf = new WebPageFragment(urllink,true);	
					mCallback.onFragmentItemSelected(wpf, this.getId(),null);
				}
		}else{
			final String menuId=nb.get_MENU_ITEM_ID();
			if(menuId!=null && !"".equals(menuId) && !"null".equals(menuId)){
				// The menu file searched depends on the mode: "MENU_EVENTO" inside an event,
				// "MULTIMenu" otherwise. AsyncFileFinder locates it, and exceptions from parsing
				// go to ContainerActivity.handleException.
				if(idEvento!=null){
					// del menu evento
					AbstractOnDataFetchedWithContext onf=new AbstractOnDataFetchedWithContext<File>(getActivity()) {
					
						@Override
						public void setDataInPageWithResult(File result) {
							try{
								apriFragmentMenu(result, (Activity) context, menuId);
					} catch (Exception e) {
							ContainerActivity.handleException(e);
				}
			}
				}	;

					
					TaskRunner tr = new TaskRunner();
					tr.executeAsync(new AsyncFileFinder(getActivity(),"MENU_EVENTO", null, onf,true));
				} else{
					// del menu multi
					AbstractOnDataFetchedWithContext onf=new AbstractOnDataFetchedWithContext<File>(getActivity()) {
						@Override
										public void setDataInPageWithResult(File result) {
											try{
												apriFragmentMenu(result, (Activity) context, menuId);
										} catch (Exception e) {
												ContainerActivity.handleException(e);
									}
								}
							};
									TaskRunner tr = new TaskRunner();
									tr.executeAsync(new AsyncFileFinder(getActivity(),"MULTIMenu", null, onf,true));				
								}
			}
		}
	}
	
	/**
	 * Finds the menu item whose ID is menuId and does nothing if it is absent. A non-empty
	 * EventoId starts PreLoginActivity for that event with request code 15. Otherwise a Sezione is
	 * built from the item and opened as a fragment. context must be both a TecnoConferenceActivity
	 * and an AppActivity.
	 */
	private void apriFragmentMenu(File result, Activity context,
			final String menuId) throws IOException, SAXException,
			ParserConfigurationException {
		WauXMLDomParser wxdp=new WauXMLDomParser(new FileInputStream(result),"item");
		Node item=wxdp.getItem(menuId);
		if(item!=null){
			Node node=wxdp.getChildWithName(item,"EventoId");
			if(node!=null && !"".equals(node.getTextContent()) && !"null".equals(node.getTextContent()) ){
				String idEventoGoto=node.getTextContent();
				Intent intent = new Intent(context, PreLoginActivity.class);
				intent.putExtra("idEvento", idEventoGoto);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);			
				((TecnoConferenceActivity)context).logEvent(idEvento, "APP", "EVENTO",1);
				((AppActivity) context).startActivityForResult(intent,15);							
				}else{
				node=wxdp.getChildWithName(item,"Help");
				// Help and CategorieCollassabili default to false when their nodes are missing.
				boolean help = (node!=null?StringUtils.string2logic(node.getTextContent()):false);
				node=wxdp.getChildWithName(item,"CategorieCollassabili");
				boolean collassabili= (node!=null?StringUtils.string2logic(node.getTextContent()):false);
				Node tipo=wxdp.getChildWithName(item, "Tipo");
				String titolo;
				Sezione.TipoSezione tiposez;
				// The title and section type come from the app-menu helpers without an event and
				// from the event-menu helpers with one, matching the file chosen in
				// onListItemClick.
				if(idEvento==null){
					titolo=MenuAppViewCreator.getTitoloPulsante(wxdp, item);
					tiposez=Sezione.getTipoSezionePerCodice(tipo.getTextContent());
				}else{
					titolo=MenuProgrammaOMenuEventoViewCreator.getTitoloPulsante(wxdp, item);
					tiposez=MenuBottoniViewCreator.getTipoSezione(tipo.getTextContent());
				}
				Sezione sez=new Sezione(titolo, null, tiposez, menuId, help, collassabili);
				Fragment f=MenuDinamicoGestoreClick.getFragment(context, prefs, idEvento, null, sez, null);
				mCallback.onFragmentItemSelected(f, this.getId(),null);
			}
		}
	}
	
	/**
	 * Loads every row for the event once in the constructor; the list stays fixed until creaLista
	 * builds a new adapter.
	 */
	private class NewsAdapter extends BaseAdapter {
		Context context;
		ArrayList<BeanInterface> listToShow;
		TCDBHelper helper;
		private SimpleDateFormat parseFormat;

		public NewsAdapter(Context context, String idEvento) {
			super();
			this.context=context;
			helper=TCDBHelper.getInstance(context);
			parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
					Locale.getDefault());
			NewsBean test = new NewsBean();
			if (idEvento != null) test.set_ID_EVENTO(idEvento);
			else test.set_ID_EVENTO("_#NULL#_");
			listToShow=helper.getDatas(test);
		}

		@Override
		public int getCount() {
			return listToShow.size();
		}

		@Override
		public Object getItem(int position) {
			return listToShow.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row ID is parsed from the ID_NEWS string, so a non-numeric value throws
			// NumberFormatException.
			return Long.parseLong((((NewsBean)listToShow.get(position)).get_ID_NEWS()));
		}

		@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled view is reused; inflation happens only when none is given.
			if (convertView==null) convertView = inflater.inflate(R.layout.news_list_item, parent, false);
			convertView.setClickable(false);
			convertView.setFocusable(false);			
			NewsBean posto=(NewsBean) listToShow.get(position);			
			TextView tv;
			try {
				// D_NEWS is parsed by GenericDbTableBean.dateFromString and shown in the device's
				// short date-time style; if parsing fails, the time field is blanked.
				String data2show = (DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)).format(GenericDbTableBean.dateFromString(posto.get_D_NEWS()));
				tv = (TextView) convertView.findViewById(R.id.tv_news_ora);
				tv.setText(data2show);					
			} catch (ParseException e) {
				e.printStackTrace();
				tv = (TextView) convertView.findViewById(R.id.tv_news_ora);
				tv.setText("");
			}
			tv = (TextView) convertView.findViewById(R.id.tv_news_testo);
			// The HTML is converted to plain text, so links and formatting in the news body are
			// dropped.
			tv.setText(Html.fromHtml(posto.get_TESTO()).toString());
			// Rendering an unread row (F_LETTA null or "0") marks it read, saves it and notifies
			// both the event and app menu sections. A row counts as read as soon as getView draws
			// it.
			if(posto.get_F_LETTA()==null || "0".equals(posto.get_F_LETTA())){
				posto.set_F_LETTA("1");
				helper.updateBeanInDB(posto, true);
				CentraleNotificheDatiCambiati.getInstance(getActivity()).onSezioneCambiata(Sezione.TipoSezione.MENU_EVENTO);
				CentraleNotificheDatiCambiati.getInstance(getActivity()).onSezioneCambiata(Sezione.TipoSezione.MENU_APP);
			};
			// The link icon appears when either a URL or a menu item ID is present, the same two
			// cases onListItemClick acts on; INVISIBLE keeps its layout space.
			if((posto.get_URL_LINK()!=null && !"".equals(posto.get_URL_LINK()) && !"null".equals(posto.get_URL_LINK())) || (posto.get_MENU_ITEM_ID()!=null && !"".equals(posto.get_MENU_ITEM_ID())
					&& !"null".equals(posto.get_MENU_ITEM_ID()))){
				convertView.findViewById(R.id.news_link_img).setVisibility(View.VISIBLE);
			}else convertView.findViewById(R.id.news_link_img).setVisibility(View.INVISIBLE);
			return convertView;
		}
		
	}
	
	/**
	 * Wraps scaricaDati as a Runnable so refreshContent can start it from a new thread; finalRun
	 * is handed through as the completion callback.
	 */
	public static class AggiornaNewsRunnable implements Runnable {

		private String idEvento;
		private Context activity;
		Runnable finalRun;

		public AggiornaNewsRunnable(String idEvento, Context activity, Runnable runWhenDone) {
			super();
			this.idEvento = idEvento;
			this.activity = activity;
			this.finalRun = runWhenDone;
		}

		@Override
		public void run() {
			scaricaDati(idEvento, activity, finalRun);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

}
