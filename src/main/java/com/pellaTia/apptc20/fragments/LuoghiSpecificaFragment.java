/*
 * Shows the details of one place from the "info" string array in the arguments: title, address,
 * HTML description, phone, web link and email. Any empty field hides its view. When a FotoURL
 * argument is present, an XML list of photos is fetched in the background. Each "Src" value is
 * downloaded as a bitmap and added to a horizontal gallery on the UI thread, and tapping a photo
 * opens PhotoPager2 at that position. The action-bar title at creation time is restored on each
 * resume, and a section-change notification for the places section pops the back stack to the
 * places list.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LuoghiSpecificaFragment extends BasicFragment implements SezioneCambiataListener {

	private OnRowSelectedListener mCallback;
	private String actionbarTitle;

	// Container Activity must implement this interface
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Captures the action-bar title while the fragment is created, so onResume can put the
		// same title back after another screen has changed it.
		actionbarTitle = (String) this.getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onResume() {

		super.onResume();
		this.getActivity().getActionBar().setTitle(actionbarTitle);
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.luoghi_spec_layout, container, false);

		// The array must hold at least indexes 0 to 5 for the view to be built; index 8 is read
		// only when the web link is tapped.
		final String[] info = getArguments().getStringArray("info");

		// imposto titolo
		TextView geMainTextArea = (TextView) v.findViewById(R.id.luogo_titolo);
		Spanned defaultValue = Html.fromHtml("");
		// A null or empty title hides the title view instead of showing a blank line.
		if (info[0] != null) {
			// Entities are escaped before HTML parsing, and the parsed Spanned keeps formatting
			// when set on the TextView.
			defaultValue = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(info[0]));
		}
		if (defaultValue.length() == 0) {
			geMainTextArea.setVisibility(View.GONE);
		} else {
			geMainTextArea.setText(defaultValue);
		}

		// imposto indirizzo
		geMainTextArea = (TextView) v.findViewById(R.id.luogo_indirizzo);
		defaultValue = Html.fromHtml("");
		if (info[1] != null) {
			defaultValue = Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(info[1]));
		}
		if (defaultValue.length() == 0) {
			geMainTextArea.setVisibility(View.GONE);
		} else {
			geMainTextArea.setText(defaultValue);
		}

		// imposto descrizione
		WebView webViewDescrizione = (WebView) v.findViewById(R.id.luogo_descrizione);
		String defaultForWebView = "";
		if (info[2] != null) {
			defaultForWebView = WauXMLDomParser.escapePredefinedEntities(info[2]);
		}

		// The description goes into a WebView wrapped in a minimal html/body document with no base
		// URL; an empty one hides the WebView.
		if (defaultForWebView.equals("")) {
			webViewDescrizione.setVisibility(View.GONE);
		} else {
			webViewDescrizione.loadDataWithBaseURL(null, "<html><body>" + defaultForWebView + "</body></html>", "text/html",
					"UTF-8", null);
		}	

		// imposto telefono
		geMainTextArea = (TextView) v.findViewById(R.id.luogo_telefono);
		final String telefono = WauXMLDomParser.escapePredefinedEntities(info[3]!=null?info[3]:"");
		defaultValue = Html.fromHtml(telefono);
		// An empty or missing phone hides the view. String concatenation turns the parsed Spanned
		// into plain text after "Tel : ".
		if (telefono.equals("") || info[3] == null) {
			geMainTextArea.setVisibility(View.GONE);
		} else {
			geMainTextArea.setText("Tel : " + defaultValue);
		}

		// imposto web
		geMainTextArea = (TextView) v.findViewById(R.id.luogo_web);
		final String webText = WauXMLDomParser.escapePredefinedEntities(info[4]!=null?info[4]:"");
		if (webText.equals("")) {
			geMainTextArea.setVisibility(View.GONE);
		} else {
			geMainTextArea.setText("Web : " + Html.fromHtml(webText));
			geMainTextArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only the first link found in the web text is used, and the click does
					// nothing if none is found.
					String[] links = LinkExtractor.extractLinks(webText).toArray(new String[] {});
					if (links.length == 0) return;

					String link = links[0];
					if (!link.toLowerCase().startsWith("http")) {
						link = "http://" + link;
					}

					// info[8] equal to "0" opens the page inside the app through the host
					// listener; any other value hands it to an external browser.
					if ("0".equals(info[8])) {
						WebPageFragment wpf = new WebPageFragment(link);
						mCallback.onFragmentItemSelected(wpf, getId(), null);
					} else {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(browserIntent);
					}

				}
			});
		}

		// imposto email
		geMainTextArea = (TextView) v.findViewById(R.id.luogo_email);
		final String email = WauXMLDomParser.escapePredefinedEntities(info[5]!=null?info[5]:"");
		defaultValue = Html.fromHtml(email);
		if (email.equals("") || info[5] == null) {
			geMainTextArea.setVisibility(View.GONE);
		} else {
			geMainTextArea.setText("Email : " + defaultValue);
		}
		
		final LinearLayout topLinearLayout = (LinearLayout) v.findViewById(R.id.gallerylayout);

		// CERCHIAMO LE FOTO
		String fotoUrl = getArguments().getString("FotoURL");

		

		// The photo gallery is fetched only when FotoURL is non-null and non-empty; otherwise the
		// gallery is hidden below.
		if (fotoUrl != null && !"".equals(fotoUrl)) {
			
			final View view = v;

			// The result callback is left empty because processResponse does all the gallery work
			// itself and returns null.
			AbstractOnDataFetchedWithContext<InputStream> fotoCheseiLuoghi = new AbstractOnDataFetchedWithContext<InputStream>(
					getActivity()) {

				@Override
				public void setDataInPageWithResult(InputStream result) {
				
					
				}
			};

			AsyncUrlConnectionTask<InputStream> aut = new AsyncUrlConnectionTask<InputStream>(getActivity(), 
						this.getActivity().getResources().getString(R.string.indirizzo) + Html.fromHtml(fotoUrl).toString(), 
							fotoCheseiLuoghi) {

				@Override
				protected InputStream processResponse(final InputStream response) {

					try {
						// parsa il file xml

						final Activity activity = (Activity) context;

						final WauXMLDomParser parser = new WauXMLDomParser(response);
						// Collects the "Src" value of every "item" child. With none found, the
						// gallery is hidden on the UI thread.
						ArrayList<String> lista = parser.getAllChildsWithNameTagValue("item", "Src");
						if (lista.size() == 0) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									topLinearLayout.setVisibility(View.GONE);
									
									final View galleryView = view.findViewById(R.id.gallerylayout);
									if(galleryView!=null){
										galleryView.setVisibility(View.GONE);
									}
									
								}
							});

						}

						// per ogni immagine recupera l'attributo src e costruisce la corretta url per mostrare l'immagine
						for (int i = 0; i < lista.size(); i++) {
							if (activity != null) {
								// A spinner is shown first for each photo and later swapped for
								// either the image or an error text.
								final ProgressBar progressBar = new ProgressBar(activity);

								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										topLinearLayout.addView(progressBar);
									}
								});

								String fotoURL;
								final ImageView tv = new ImageView(activity);
								try {
									fotoURL = lista.get(i);
									final int position = i;
									// Builds the full image URL from the server address plus the
									// complete resource path, with HTML entities decoded. The
									// bitmap is then downloaded on the calling thread.
									URL url = new URL(activity.getResources().getString(R.string.indirizzo) + Html.fromHtml(StringUtils.getServerResourceCompletePath(fotoURL)));
									Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());

									tv.setImageBitmap(bmp);

									int width = LinearLayout.LayoutParams.WRAP_CONTENT;
									int height = LinearLayout.LayoutParams.WRAP_CONTENT;

									LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
									tv.setLayoutParams(parms);

									// altezza massima di 100dp convertita in pixel
									tv.setMaxHeight((int) (activity.getResources().getDisplayMetrics().density * 100 + 0.5f));
									tv.setAdjustViewBounds(true);
									tv.setScaleType(ImageView.ScaleType.FIT_START);
									tv.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {

											// The pager reuses the already-parsed photo list, and
											// the position tells it which photo to open first.
											PhotoPager2 asd = new PhotoPager2();
											asd.setParser(parser);
											Bundle b = new Bundle();
											b.putString("url", "luoghi_foto.do?fun=getImg&Id=");
											b.putInt("position", position);

											asd.setArguments(b);

											mCallback.onFragmentItemSelected(asd, getId(), null);

										}
									});

									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											topLinearLayout.removeView(progressBar);
											topLinearLayout.addView(tv);
										}
									});
								} catch (Exception ex) {
									ContainerActivity.handleException(ex);
									final TextView errore = new TextView(activity);
									errore.setText(R.string.errore_caricamento_immagine);
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											topLinearLayout.removeView(progressBar);
											topLinearLayout.addView(errore);
										}
									});
								}
							}

						}

					} catch (IllegalStateException | IOException | ParserConfigurationException | SAXException e) {
						ContainerActivity.handleException(e);
					}

					return null;
				}

				@Override
				protected InputStream processException(Exception e) {
					// After a failed request, the gallery is hidden only when error reporting is
					// on and nothing has been added to it yet.
					if (notityError && topLinearLayout.getChildCount() == 0) {
						topLinearLayout.setVisibility(View.GONE);
					}
					return super.processException(e);
				}

			};

			new TaskRunner().executeAsync(aut);

		} else {
			topLinearLayout.setVisibility(View.GONE);

			final View view = v;
			final View galleryView = view.findViewById(R.id.gallerylayout);
			if(galleryView!=null){
				galleryView.setVisibility(View.GONE);
			}
			
		}

		// per tenere conto della presenza di un menu nella parte inferiore dello schermo
		if (getActivity().getClass().equals(ContainerActivity.class) && ((ContainerActivity) getActivity()).isMenuFromBottom()) {
			HorizontalScrollView hsw = (HorizontalScrollView) v.findViewById(R.id.photogallery);
			hsw.setPadding(10, 10, 10, getActivity().getResources().getDimensionPixelSize((R.dimen.altezza_totale_menu)));
		}

		return v;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione m) {
		if (m == Sezione.TipoSezione.LUOGHI) {// allora stiamo ricevendo una
			// notifica di uno spostamento a
			// un'altra sezione
			// PULIAMO LO STACK IN MODO DA
			// ARRIVARE AL FRAGMENT LISTA
			// DEI LUOGHI

			try {
				// Pops the back stack down to the LuoghiListaFragment entry and keeps it (flag 0).
				// Any exception goes to the shared handler.
				this.getActivity().getFragmentManager().popBackStack(LuoghiListaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}

		}

	}

}
