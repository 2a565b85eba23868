/*
 * Lists the items of one document group from a parser that must be given through setParser before
 * the view is created. fragmentType selects the behaviour: 0 shows photo rolls with thumbnails and
 * opens a slideshow, 1 plays a video directly or in a web page, and 2 downloads a PDF into the
 * external cache and opens it in a viewer app. Each click is logged through
 * TecnoConferenceActivity.logEvent. onDestroy deletes the last downloaded PDF.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.w3c.dom.Node;

public class DocumentiListaFragment extends SectionFragment {

	/**
	 * If this is still null when the view is created, no adapter is installed.
	 */
	private WauXMLDomParser parser;
	private int fragmentType;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Keeps the id of the last PDF opened, so onDestroy can rebuild its cache file name.
	 */
	private String idPdf;
	private ProgressDialog dialog;
	
	public DocumentiListaFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (prefs == null) prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		if (parser != null) {
			setAdapter(parser, R.layout.documenti_2_list_item, fragmentType);
		}
		return rootView;
	}

	/**
	 * Each row's text comes from the item's _TITOLO child; a null parser gives an empty
	 * ArrayAdapter.
	 */
	protected void setAdapter(WauXMLDomParser parser, int listItem, int fragmentType) {
		if (parser != null) {
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			map.put(R.id.doc2_list_item_text, "_TITOLO");
			ListAdapter adapter;
			switch (fragmentType) {
			case 0:
				adapter = new WauXMLAdapter(getActivity(), listItem, map, parser) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View retval = super.getView(position, convertView, parent);
				          final ImageView iv = (ImageView) retval.findViewById(R.id.doc2_list_item_img);
						// Every call to getView starts a new thumbnail lookup; the row is tagged so
						// only the lookup for its current position sets the image.
						Node item = (Node) this.getItem(position);
						Node imageSrc = getParser().getChildWithName(item, "ThumbSrc");
						// The tag is cleared first, so a recycled row with no thumbnail rejects
						// any late result from its previous position.
						iv.setTag(R.id.doc2_list_item_img, null);
						if (imageSrc != null) {
							String imagePath = Html.fromHtml(imageSrc.getTextContent()).toString();
							// A relative thumbnail path gets the R.string.indirizzo prefix; a path
							// starting with "http" is kept as is.
							if (!imagePath.startsWith("http")) imagePath = getActivity().getResources().getString(R.string.indirizzo) + imagePath;
							final String thumbPath = imagePath;
							iv.setTag(R.id.doc2_list_item_img, thumbPath);
							new FileFinder(context) {
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									// A result whose path no longer matches the row's tag belongs
									// to an earlier position and is dropped.
									if (!thumbPath.equals(iv.getTag(R.id.doc2_list_item_img))) return;
									Bitmap bitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
									iv.setImageBitmap(bitmap);
									iv.setVisibility(View.VISIBLE);
								}
							}.execute(new String[]{getActivity().getFilesDir().getAbsolutePath() + File.separator + imagePath, imagePath});
						}
						return retval;
					}
				};
				break;
			default:
				adapter = new WauXMLAdapter(getActivity(), listItem, map, parser);
				break;
			}
			setListAdapter(adapter);
		} else {
			setListAdapter(new ArrayAdapter<String>(getActivity(), listItem));
		}
	}

	public void setParser(WauXMLDomParser parser, int fragmentType) {
		this.parser = parser;
		this.fragmentType = fragmentType;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Clicks map position to item through getItemIdByIndex, the same lookup the helpers below
		// use.
		switch(fragmentType) {
		case 0:
			startSlideShow(position);
			break;
		case 1:
			// A _FROM_YOUTUBE value of exactly "0" plays the file in PlayerFragment; any other
			// value opens Src in WebPageFragment.
			if ("0".equals(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_FROM_YOUTUBE").getTextContent())) {
				startVideo(position);
			} else {
				startYouTubeVideo(position);
			}
			break;
		case 2:
			showPdf(position);
			break;
		}
	}

	private void startVideo(int position) {
		PlayerFragment frag = new PlayerFragment();
		// Relative Src paths get the same server prefix as thumbnails.
		String indirizzo = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String idvideo = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		if (!indirizzo.startsWith("http")) indirizzo = getResources().getString(R.string.indirizzo) + indirizzo;
		Bundle args = new Bundle();
		args.putString("indirizzo", indirizzo);
		frag.setArguments(args);
		((TecnoConferenceActivity)getActivity()).logEvent(idvideo, idEvento, "VIDEO", 1);
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}

	private void startYouTubeVideo(int position) {
		String source = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String idvideo = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		WebPageFragment frag = new WebPageFragment(source, true, true);
		((TecnoConferenceActivity)getActivity()).logEvent(idvideo, idEvento, "VIDEO", 1);
		mCallback.onFragmentItemSelected(frag, getId(), null);
	}

	private void showPdf(int position) {
		idPdf = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_PDF").getTextContent();
		final String pathPdf = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_PATH").getTextContent();
		dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
		dialog.show();
		// The PDF is saved as pdf_<id>_<event>.pdf in a per-event folder of the external cache.
		// For example, id 42 and event 7 give <cache>/7/pdf_42_7.pdf, the same path onDestroy
		// deletes.
		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "pdf_" + idPdf + "_" + idEvento + ".pdf", getActivity(), false) {

			@Override
			protected void doWithFile(File f) throws Exception {
				// The FileProvider authority is the package name plus ".activities" and has to
				// match a provider declared for the app, or getUriForFile throws.
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", f);
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(uri, "application/pdf");
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
				// The progress dialog is closed once the file exists, before the viewer is
				// launched.
				dialog.dismiss();
			    ((TecnoConferenceActivity)context).logEvent(idPdf, idEvento, "PDF", 1);
			    // On API 24 and up, disableDeathOnFileUriExposure is called by reflection; any
			    // failure is only printed and the intent is still sent.
			    if (Build.VERSION.SDK_INT>=24) {
					try{
						Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
						m.invoke(null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			    try {
					startActivity(intent);
				} 
				catch (ActivityNotFoundException e) {
					// If no installed app handles application/pdf, only a toast is shown.
					Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(getResources().getString(R.string.indirizzo) + "pdf.do?fun=getImg&_PATH=" + Uri.encode(pathPdf));
	}

	private void startSlideShow(int position) {
		PhotoPager2 frag = new PhotoPager2();
		Bundle args = new Bundle();
		frag.setParser(parser);
		// The whole parser and the clicked position go to the pager, which starts at that roll.
		args.putInt("rollSelected", position);
		frag.setArguments(args);
		String idroll = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_ROLL").getTextContent();
		((TecnoConferenceActivity)getActivity()).logEvent(idroll, idEvento, "FOTO", 1);
		mCallback.onFragmentItemSelected(frag, getId(), null);
    }

	@Override
	public void onDestroy() {
		// Only the most recently opened PDF is deleted; if none was opened, the name contains
		// "null", no such file exists and delete just returns false.
		File nomefile = new File(new File(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento), "pdf_" + idPdf + "_" + idEvento + ".pdf"); 
		nomefile.delete();
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

}
