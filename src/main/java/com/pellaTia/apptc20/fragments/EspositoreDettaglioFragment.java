/*
 * Builds a detail screen for one exhibitor record from an XML node supplied through setSchedaNode.
 * Each present, non-empty field becomes a bold label row plus a value row in a vertical layout,
 * and the Web and Descrizione values open their first extracted link when tapped. In the
 * background it fetches the record's photo list by its Id, downloads each image and adds
 * thumbnails to a horizontal gallery on the UI thread; tapping a thumbnail opens a photo pager at
 * that index. The host activity must implement OnRowSelectedListener, which is used for both
 * fragment navigations. While resumed, the fragment listens for section changes and then returns
 * to the exhibitor list.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;
import com.pellaTia.utils.StringUtils.FileType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EspositoreDettaglioFragment extends BasicFragment implements SezioneCambiataListener{

	/**
	 * XML element of the record; if it is still null when onCreateView runs, the inflated layout
	 * is returned empty and no photo fetch starts.
	 */
	private Node schedaNode;

	private OnRowSelectedListener mCallback;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Server base address from resources, used as the prefix for the photo list query and for
	 * every image path.
	 */
	private String DATA_URL;

	public EspositoreDettaglioFragment()
	{
		super();

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the interface fails here on attach, with the context
			// named in the rethrown message.
			mCallback = (OnRowSelectedListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		DATA_URL=getResources().getString(R.string.indirizzo);

	}

	// Chiamato per creare la visualizzazione di questo fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		View view = inflater.inflate(R.layout.espositori_spec_layout, container, false);
		
		final LinearLayout ll = (LinearLayout) view.findViewById(R.id.linear_layout);

		final LinearLayout gallery  = (LinearLayout) view.findViewById(R.id.gallerylayout); 

		if(schedaNode != null)
		{
			// getDirectChild looks up children of the record by tag name; the same parser is later
			// used to read the in-app link flags.
			final WauXMLDomParser parserScheda = new WauXMLDomParser(schedaNode.getChildNodes(), null, null, (String) null);

			// Each entry is {label, value, key}. The label comes from the matching Label* child
			// when present, otherwise from a string resource or literal, and the key selects the
			// click behaviour.
			ArrayList<String[]> elenco= new ArrayList<>();


			Node titolo = parserScheda.getDirectChild("Titolo");
			if(titolo!= null){
				// A single-space label keeps the grey label bar above the title without any
				// visible caption.
				elenco.add(new String[] {" ",titolo.getTextContent(),"Titolo"});
			}

			Node descrizione = parserScheda.getDirectChild("Descrizione");
			Node labdescrizione = parserScheda.getDirectChild("LabelDescrizione");
			if(descrizione!= null){
				elenco.add(new String[] {(labdescrizione !=null ? labdescrizione.getTextContent():getString(R.string.descrizione)),descrizione.getTextContent(),"Descrizione"});
			}

			Node stand = parserScheda.getDirectChild("Padiglione");
			Node labstand = parserScheda.getDirectChild("LabelPadiglione");
			if(stand!= null){
				elenco.add(new String[] {(labstand != null ? labstand.getTextContent():"Stand"),stand.getTextContent(),"Padiglione"});
			}

			Node web = parserScheda.getDirectChild("Web");
			Node labweb= parserScheda.getDirectChild("LabelWeb");
			if(web!= null){
				elenco.add(new String[] {(labweb !=null ? labweb.getTextContent():"Web"),web.getTextContent(),"Web"});
			}

			Node email = parserScheda.getDirectChild("Email");
			Node labmail= parserScheda.getDirectChild("LabelEmail");
			if(email!= null){
				elenco.add(new String[] {(labmail!=null?labmail.getTextContent():"Email"),email.getTextContent(),"Email"});
			}

			Node tel = parserScheda.getDirectChild("Telefono");
			Node labtel= parserScheda.getDirectChild("LabelTelefono");
			if(tel!= null){
				elenco.add(new String[] {(labtel !=null ? labtel.getTextContent():getString(R.string.telefono)),tel.getTextContent(),"Telefono"});
			}


			Node indirizzo = parserScheda.getDirectChild("Indirizzo");
			Node labind = parserScheda.getDirectChild("LabelIndirizzo");
			if(indirizzo!= null){
				// Key "Label" matches neither click branch, so the address is display-only.
				elenco.add(new String[] {(labind!= null ?labind.getTextContent():getString(R.string.address)),indirizzo.getTextContent(),"Label"});
			}

			Node fax= parserScheda.getDirectChild("Fax");
			Node labfax= parserScheda.getDirectChild("LabelFax");
			if(fax!= null){
				elenco.add(new String[] {(labfax !=null ? labfax.getTextContent():"Fax"),fax.getTextContent(),"Fax"});
			}

			Node std=parserScheda.getDirectChild("Stand");
			Node labstd=parserScheda.getDirectChild("LabelStand");
			if(std!= null){
				elenco.add(new String[] {"Stand",std.getTextContent(),"Stand"});
			}

			// Stays empty when there is no Id child, so the photo query is sent with an empty
			// SchedaId.
			String id ="";

			Node num = parserScheda.getDirectChild("Id");
			if(num != null)
			{
				id = num.getTextContent();
			}

			for(int item = 0; item < elenco.size(); item++ )
			{	
				String value = elenco.get(item)[1]; 
				String label = elenco.get(item)[0];
				final String key = elenco.get(item)[2];
				// Fields whose text is null or empty produce no rows at all.
				if(value != null && !"".equals(value))
				{
					TextView labelField = new TextView(getActivity());

					// Newlines become <br> because HTML rendering would otherwise collapse them
					// into spaces.
					labelField.setText(Html.fromHtml(label.replace("\n", "<br>")));
					labelField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_medio));
					labelField.setTextColor(getResources().getColor(R.color.neretto));

					// Density is truncated to an int. For 2.75 it becomes 2, giving 10 px, 4 px
					// and 20 px padding; for 0.75 it becomes 0 and all padding disappears.
					int density = (int)getResources().getDisplayMetrics().density;
					int marginAmount = density*5;
					int smallMargin = density*2;

					labelField.setPadding(marginAmount, smallMargin, smallMargin, smallMargin);
					labelField.setBackgroundColor(getResources().getColor(R.color.grigino));


					labelField.setId(View.generateViewId());
					labelField.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					labelField.setTypeface(null, Typeface.BOLD);

					TextView valueField = new TextView(getActivity());

					valueField.setText(Html.fromHtml(value.replace("\n", "<br>")));
					valueField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.testo_grande));
					valueField.setTextColor(getResources().getColor(R.color.neretto));

					int largeMargin = density*10;
					valueField.setPadding(marginAmount, largeMargin, marginAmount, largeMargin);

					// Only Web and Descrizione rows get listeners, and both the label and the
					// value respond; the link flag child name is passed on to apriLink.
					if(key.equals("Web"))
					{
						OnClickListener click = new OnClickListener() 
						{

							@Override
							public void onClick(View view) {

								apriLink(parserScheda, value, "LinkEsternoWeb");

							}
						};
						valueField.setOnClickListener(click);
						labelField.setOnClickListener(click);
					}

					if(key.equals("Descrizione"))
					{
						OnClickListener click = new OnClickListener() 
						{

							@Override
							public void onClick(View view) {

								apriLink(parserScheda, value, "LinkEsternoDescrizione");

							}
						};
						valueField.setOnClickListener(click);
						labelField.setOnClickListener(click);
					}

					ll.addView(labelField);
					ll.addView(valueField);
				}		

			}

			// The gallery starts hidden and becomes visible only when the first photo placeholder
			// is added.
			if(gallery!=null)
				gallery.setVisibility(View.GONE);

			// The completion callback only logs, because the gallery is filled as a side effect
			// inside processResponse, which always returns null.
			AbstractOnDataFetched<String> onElencoFetchedImmagini = new AbstractOnDataFetched<String>() 
			{

				@Override
				public void setDataInPageWithResult(String result) 
				{
					if(result!= null)
					{
						Log.d("EspositoreDettaglio", "ok");
					}
				}
			};

			// Request URL is the base address plus "fotoschedeespositori?SchedaId=" and the record
			// id.
			AsyncUrlConnectionTask<String> taskFetch = new AsyncUrlConnectionTask<String>(getContext(),DATA_URL + "fotoschedeespositori?SchedaId=" + id, onElencoFetchedImmagini) 
			{

				@Override
				protected String processResponse(InputStream response) 
				{
					String toReturn = null;
					try {
						WauXMLDomParser domParser = new WauXMLDomParser(response);
						
						// Collects the text of every Src child under item elements, in document
						// order.
						ArrayList<String> result  = domParser.getAllChildsWithNameTagValue("item", "Src");



						Log.i("ELENCO", "dimensione " + result.size());

						// Captured once; if the fragment is detached the activity is null and no
						// view changes are posted.
						Activity activity = getActivity();

						if(result.size() == 0)
						{
							if(activity != null)
							{
								activity.runOnUiThread(new Runnable() 
								{

									@Override
									public void run() {

										if(gallery != null)
											gallery.setVisibility(View.GONE);

									}
								});
							}
						}
						else
						{
							for(int item = 0; item< result.size(); item++)
							{
								final String pic = result.get(item);

								if(activity != null)
								{
									// A spinner placeholder is created for each picture and added
									// on the UI thread, then replaced by the image once it has
									// been downloaded.
									final ProgressBar tmpProg = new ProgressBar(activity);

									activity.runOnUiThread(new Runnable() 
									{

										@Override
										public void run() {

											if(gallery != null)
											{
												gallery.setVisibility(View.VISIBLE);
												gallery.addView(tmpProg);
											}

										}
									});

									final ImageView tmp = new ImageView(activity);

									try{

										// Src is HTML-unescaped, turned into a server image path
										// by StringUtils, and appended to the base address.
										URL newurl = new URL(DATA_URL + StringUtils.getServerResourceCompletePath(Html.fromHtml(pic).toString(), FileType.Image));
										URLConnection conn = newurl.openConnection(); 
										InputStream is = conn.getInputStream(); 
										Bitmap img = BitmapFactory.decodeStream(is);

										// decodeStream returns null for undecodable data; the
										// ImageView is still added, just without a bitmap.
										if(img != null)
										{
											tmp.setImageBitmap(img);

											tmp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

											// Enforces a 50 px minimum per side. A 30x80 bitmap
											// gets height 50 while its width keeps wrapping.
											if(img.getHeight()< 50)
											{
												tmp.getLayoutParams().height = 50; 
											}

											if(img.getWidth()< 50)
											{
												tmp.getLayoutParams().width = 50; 
											}
										}

										tmp.setAdjustViewBounds(true);
										tmp.setScaleType(ScaleType.CENTER_CROP);

										// Copy of the loop index for the listener; it matches the
										// order of the Src list, and the pager receives the same
										// parser, so it opens the tapped picture.
										final int position = item;

										tmp.setOnClickListener(new android.view.View.OnClickListener() 
										{

											@Override
											public void onClick(View v) 
											{
												PhotoPager2 photoPager = new PhotoPager2();
												photoPager.setParser(domParser);

												Bundle args = new Bundle();
												args.putString("url", "");
												args.putInt("position", position);

												photoPager.setArguments(args);

												// getId() passes this fragment's id to the host
												// along with the new pager.
												mCallback.onFragmentItemSelected(photoPager, getId(), null);

											}
										});

										

										// Swaps the spinner for the finished image on the UI
										// thread.
										activity.runOnUiThread(new Runnable() 
										{

											@Override
											public void run() {

												if(gallery != null)
												{
													gallery.removeView(tmpProg);

													gallery.addView(tmp);
												}

											}
										});

									}catch(Exception e){ContainerActivity.handleException(e);}

								}
							}

						}

					} catch (IllegalStateException | IOException | ParserConfigurationException | SAXException e) 
					{
						ContainerActivity.handleException(e);
					}
					return toReturn;
				}

				@Override
				protected String processException(Exception e)
				{
					// After the base handling, the gallery is hidden only if no placeholder or
					// image was ever added to it.
					String toreturn = super.processException(e);
					
					//gestione errori della gallery
					if(gallery != null && gallery.getChildCount()==0)
					{
						gallery.setVisibility(View.GONE);
					}
					
					return toreturn;
				}

			};

			TaskRunner taskRunner = new TaskRunner();
			taskRunner.executeAsync(taskFetch);


			// Exact class comparison, so subclasses of ContainerActivity skip the padding.
			if (getActivity().getClass().equals(ContainerActivity.class))
			{
				if(((ContainerActivity)getActivity()).isMenuFromBottom())
				{

					HorizontalScrollView photoGallery = (HorizontalScrollView)view.findViewById(R.id.photogallery);
					// Reserves the bottom menu's height below the photo strip so the menu does not
					// cover the thumbnails.
					photoGallery.setPadding(10,10,10,  getActivity().getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu)); 


				}
			}

		}





		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registered on resume and removed in onPause, so section changes are only received while
		// the fragment is in the foreground.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);

	}

	private void apriLink(WauXMLDomParser parserScheda, String value, String key) 
	{
		// Only the first link found in the text is used; if the text has no link, the tap does
		// nothing.
		String[] rawLinks = LinkExtractor.extractLinks(value).toArray(new String[0]);

		if(rawLinks.length > 0)
		{
			String link = rawLinks[0];
			if(!link.toLowerCase().startsWith("http"))
			{
				link = "http://" + link;
			}
			
			Node isDentroloAppNode = parserScheda.getDirectChild(key);

			// The link opens inside the app only when the flag child exists and string2logic
			// reports false for it; a missing flag sends the link to an external viewer through
			// ACTION_VIEW.
			if(isDentroloAppNode !=null && ! StringUtils.string2logic(isDentroloAppNode.getTextContent()))
			{
				WebPageFragment webLinkFragment = new WebPageFragment(link);
				mCallback.onFragmentItemSelected(webLinkFragment, getId(), null);
			}
			else
			{
				Intent openLink = new Intent(Intent.ACTION_VIEW,  Uri.parse(link));

				startActivity(openLink);
			}
				
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);

	}

	@Override
	public void onSezioneCambiata(TipoSezione sezioneCorrente) 
	{
		//sono state selezionate nuove azioni quindi se fremo su di una scheda la chiudo
		try {
			// Flag 0 pops the entries above the list fragment's back-stack entry but keeps that
			// entry, which then becomes the visible screen.
			getActivity().getFragmentManager().popBackStack(EspositoriListaFragment.class.getName(), 0);
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
		}
	}


	/**
	 * Must be called before the view is created, because onCreateView reads the node only once.
	 */
	public void setSchedaNode(Node schedaNode) {
		this.schedaNode = schedaNode;
	}

	public Node getSchedaNode() {
		return schedaNode;
	}
}
