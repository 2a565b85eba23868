/*
 * Shows one category's documents as a list of group labels with item counts. When the device is
 * connected, three requests fetch photo rolls, videos and PDFs for the session, category and event
 * ids. Each result is stored in its parser field, and a non-empty result adds a "label (count)"
 * row to the shared lista, which the BaseAdapter from onViewCreated reads. The PDF result also
 * adds the optional Atti and Eposter rows, and on non-phone devices it clicks the first row once.
 * Clicking a row picks the next fragment by the row's label text. Refreshing clears lista and
 * sends the three requests again.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

public class DocumentiCategorie extends SectionFragment {

	/**
	 * Each parser field is overwritten in onPostExecute with that request's result, which is null
	 * if parsing failed; onListItemClick hands these fields to DocumentiListaFragment.
	 */
	private WauXMLDomParser rollParser = null;
	private WauXMLDomParser videoParser = null;
	private WauXMLDomParser pdfParser = null;
	private String idSessione;
	private String idCategoria;
	private String idEvento;
	private ArrayList<String> lista;
	private SharedPreferences prefs;
	private String tipoDoc;
	/**
	 * Stays true once set, so the first row is clicked automatically at most once for this
	 * fragment, refreshes included.
	 */
	private boolean firstSelected = false;
	private String actionbarTitle;
	private Boolean haAtti = false;
	private Boolean haEposter = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		if (prefs == null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The multi-event marker "appMULTI" is sent to the server as event id "0".
		if ("appMULTI".equals(idEvento)) idEvento="0";
		lista = new ArrayList<String>();
		ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	Bundle bundle = getArguments();
		if (bundle != null){
			// A missing key falls back to the encoded placeholder; the null checks below also
			// cover a null bundle or a value stored as null.
			idSessione = bundle.getString("idSessione", Uri.encode("#_IS_NULL_#"));
			idCategoria = bundle.getString("idCategoria", Uri.encode("#_IS_NULL_#"));
		}
		if (idSessione == null) idSessione = Uri.encode("#_IS_NULL_#");
		if (idCategoria == null) idCategoria = Uri.encode("#_IS_NULL_#");
	    // Without a connection no request is sent and lista stays empty; only the dialog's button
	    // swaps in a plain ArrayAdapter.
	    if (networkInfo != null && networkInfo.isConnected()) {
			creaIParser();
		} else {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(R.string.dialog_documenti)
	    		   .setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	    			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// With no connection the list is replaced by an ArrayAdapter over the still empty list.
							// From then on, onPostExecute casts to BaseAdapter and relies on the
							// list contents.
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.informazioni_list_item, R.id.informazioni_list_item_text, lista);
							setListAdapter(adapter);
						}
					});
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    }
		return rootView;
	}

	/**
	 * The three URLs differ only in endpoint: with idCategoria 5, idEvento "0" and tipoDoc null,
	 * the query ends "_ID_CATEGORIA=5&_ID_SESSIONE=<placeholder>&_ID_EVENTO=0" with no _ID_TIPO.
	 * The isAdded check keeps getResources from running on a detached fragment. Results reach the
	 * parser fields only through onPostExecute, not through the first argument.
	 */
	private void creaIParser() {
		if (isAdded()) {
			creaParser(rollParser, 0, getResources().getString(R.string.indirizzo)+"rolls.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+
					"&_ID_SESSIONE="+idSessione + "&_ID_EVENTO=" + idEvento + ((tipoDoc!=null)?"&_ID_TIPO="+tipoDoc:""), haAtti, haEposter);
			creaParser(videoParser, 1, getResources().getString(R.string.indirizzo)+"video.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+
					"&_ID_SESSIONE="+idSessione + "&_ID_EVENTO=" + idEvento + ((tipoDoc!=null)?"&_ID_TIPO="+tipoDoc:""), haAtti, haEposter);
			creaParser(pdfParser, 2, getResources().getString(R.string.indirizzo)+"pdf.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+
					"&_ID_SESSIONE="+idSessione + "&_ID_EVENTO=" + idEvento + ((tipoDoc!=null)?"&_ID_TIPO="+tipoDoc:""), haAtti, haEposter);
		}
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter reads lista itself rather than a copy, so rows appended by onPostExecute
		// show up after notifyDataSetChanged.
		setListAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return lista.size();
			}

			@Override
			public Object getItem(int position) {
				return lista.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inf  = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (convertView == null) {
					// A recycled convertView is reused as is; only its text is reset below.
					convertView = inf.inflate(R.layout.documenti_2_list_item, parent, false);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.doc2_list_item_text);
				tv.setText(lista.get(position));
				return convertView;
			}
		});
	}

	// categoria: 0 = foto, 1 = video, 2 = altro (pdf)
	private void creaParser(WauXMLDomParser parser, final int categoria, String indirizzo, final Boolean haAtti, final Boolean haEposter) {
		// processResponse turns the response stream into a parser; any exception goes to
		// ContainerActivity.handleException and the result becomes null.
		UrlConnectionTask<WauXMLDomParser> creaParserTask = new UrlConnectionTask<WauXMLDomParser>(getActivity()) {

			@Override
			protected WauXMLDomParser processResponse(InputStream is) {
				try {
					return new WauXMLDomParser(is);
						
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				return null;
			}
			
			@Override
	        protected void onPostExecute(WauXMLDomParser responseWrapper) {
				super.onPostExecute(responseWrapper);
				// Rows are appended in the order the responses arrive, so the Foto, Video and
				// Altro rows have no fixed order. For example, a roll response with 12 items adds
				// the Foto label followed by " (12)".
				switch (categoria) {
				case 0:
					rollParser = responseWrapper;
					if (responseWrapper != null && responseWrapper.getItemsLength() > 0) {
						lista.add(context.getResources().getString(R.string.Foto) + " ("+ Integer.toString(responseWrapper.getItemsLength())+")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 1:
					videoParser = responseWrapper;
					if (responseWrapper != null && responseWrapper.getItemsLength() > 0) {
						lista.add(context.getResources().getString(R.string.Video) + " ("+ Integer.toString(responseWrapper.getItemsLength())+")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					break;
				case 2: // caso "PDF" 
					pdfParser = responseWrapper;
					if (responseWrapper != null && responseWrapper.getItemsLength() > 0) {
						lista.add(context.getResources().getString(R.string.Altro) + " ("+ Integer.toString(responseWrapper.getItemsLength())+")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// These rows depend only on the fragment arguments, so they are added with the
					// PDF result even when that result is null or empty.
					if (haAtti) {
						lista.add(context.getResources().getString(R.string.Atti));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					if (haEposter) {
						lista.add(context.getResources().getString(R.string.Eposter));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// The first row is clicked only when deviceName lacks "PHONE", the list has
					// rows and the fragment is still attached. That row is whichever group arrived
					// first.
					if (!firstSelected && !context.getResources().getString(R.string.deviceName).contains("PHONE") && lista.size()>0 && getActivity()!=null) {
					    ListView lv = getListView();
						lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
						firstSelected = true;
					}
					break;
				}
				// Every response, including a failed one, stops the refresh spinner, so it stops
				// at the first response and not the last.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		};
		creaParserTask.execute(indirizzo);
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		if (getResources().getString(R.string.deviceName).equals("PHONE")) {
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row is matched by substring against the label resources, checked in the order Foto,
		// Video, Altro, and the matching parser and type code go to the list fragment.
		String item = (String) ((BaseAdapter)getListAdapter()).getItem(position);
		if (item.contains(getResources().getString(R.string.Foto)) || item.contains(getResources().getString(R.string.Video)) | item.contains(getResources().getString(R.string.Altro))) {
			DocumentiListaFragment frag = new DocumentiListaFragment();
			if (item.contains(getResources().getString(R.string.Foto))) {
				frag.setParser(rollParser, 0);
			} else if (item.contains(getResources().getString(R.string.Video))) {
				frag.setParser(videoParser, 1);
			} else if (item.contains(getResources().getString(R.string.Altro))) {
				frag.setParser(pdfParser, 2);
			}
			mCallback.onFragmentItemSelected(frag, getId(), null);
		} else {
			// Any other row opens ProgrammaFragment if its label contains Atti, passing the stored
			// serial number (" " if unset), and otherwise opens EposterTopicsFragment.
			Fragment frag;
            if (item.contains(getResources().getString(R.string.Atti))) {
                frag = new ProgrammaFragment();
				Bundle bundle = new Bundle();
				bundle.putString("serialNumber",prefs.getString("serialNumber"," "));
				frag.setArguments(bundle);
            } else {
                frag = new EposterTopicsFragment();
            }
            mCallback.onFragmentItemSelected(frag, getId(), null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments must be set before onCreate, because getArguments() is dereferenced here; the
		// e-poster flag is read from the key "haPoster".
		tipoDoc = getArguments().getString("tipoDoc");
		haAtti = getArguments().getBoolean("haAtti");
		haEposter = getArguments().getBoolean("haPoster");
		// The action bar title is taken at creation and set again on every resume.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
	}

	@Override
	protected void refreshContent() {
		// Clearing the list drops the rows from the previous load. The current adapter
		// still reads the same list, so new rows show up on the next notifyDataSetChanged.
		lista.clear();
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		// firstSelected is not reset, so a refresh does not auto-click the first row again.
		creaIParser();
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
