/*
 * Downloads an ads XML file, keeps the ads that pass the date and menu filters, and shows them one
 * at a time in an AdsFragment. esaminaAd steps through the filtered list by the shared index
 * nVisti. It skips non-repeating ads whose id is already recorded in SharedPreferences and
 * finishes with RESULT_OK after the last one. Accepting an ad, by button or by its Durata timer,
 * records the id, increments nVisti and examines the next ad. A failed download ends the activity
 * with RESULT_CANCELED.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.AdsFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.text.WordUtils;
import org.w3c.dom.Node;

/**
 * Visualizza ads secondo l'ordine in cui compaiono nel file d'input
 */
public class AdsActivity extends Activity implements AdsFragment.OnAnnullaPressedListener, AdsFragment.OnOKPressedListener  {

	private WauXMLDomParser adsParser;
	/**
	 * Count of ads left after filtering; set once the download has been parsed.
	 */
	private int nAds;
	/**
	 * Index of the ad currently shown or being examined. The timer also compares against it to
	 * tell whether its ad has already been accepted.
	 */
	private int nVisti = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

        // Converts pixel size to dp using the density. For example, 2560x1600 pixels at density
        // 2.0 gives 1280x800 dp, which forces landscape; the check matches either orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        float dpHeight = metrics.heightPixels / logicalDensity;
        float dpWidth = metrics.widthPixels / logicalDensity;
        float smallestWidth = Math.min(dpWidth, dpHeight);
        if((dpHeight == 1280.0 && dpWidth == 800.0) || (dpWidth == 1280.0 && dpHeight == 800.0)) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.advertising_container_layout);
		Bundle extras = getIntent().getExtras();

		final String item = extras.getString("item");
		final String tipo = extras.getString("tipo");

		// An empty item is turned into null before it reaches the MenuId filter.
		final String finalItem = "".equals(item) ? null : item;
		AbstractOnDataFetched<File> onDataFetched = new AbstractOnDataFetched<File>() {
			@Override
			public void setDataInPageWithResult(File input) {
				if (input != null) {
					try {
						adsParser = new WauXMLDomParser(new FileInputStream(input));
						// nAds is read after filtering, and esaminaAd indexes the filtered items
						// through getItemIdByFilteredIndex.
						adsParser.filterTwoDates("DataInizio", "DataFine", "MenuId",
								finalItem);
						nAds = adsParser.getItemsLength();
						esaminaAd();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				} else {
					// A failed download shows a dialog whose OK button closes the activity with
					// RESULT_CANCELED.
					new AlertDialog.Builder(AdsActivity.this)
							.setNeutralButton(
									getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											finishActivityWithResult(false);
										}
									})
							.setMessage(
									getString(R.string.errore_download))
							.setCancelable(false)
							.create().show();
				}
			}
		};

		// The download runs asynchronously; nothing is shown until the callback above receives the
		// file or null.
		new TaskRunner().executeAsync(new AsyncFileFinder(this, tipo, null, onDataFetched, true));
    }
	
	/**
	 * Decides whether ad number nVisti is shown. If Ripetizione is true, the ad is shown every
	 * time. If it is false, the ad is shown only while its preference value is 0, meaning it has
	 * never been accepted. The key is the ad_salvato string plus "appMULTI" plus the id; for id
	 * "42" it ends in "appMULTI42". A skipped ad advances the index and recurses, so consecutive
	 * skips nest calls.
	 */
	protected void esaminaAd() {
		if (nVisti < nAds) {
			String nElem = adsParser.getItemIdByFilteredIndex(nVisti);
			Node node = adsParser.getItem(nElem); // getItem torna il contenitore di un ad
			Node optionNode = adsParser.getChildWithName(node, "Ripetizione");
			Node idNode = adsParser.getChildWithName(node, "Id");
			if (optionNode != null) {
				boolean mostraAd = StringUtils.string2logic(optionNode.getTextContent());
				if (mostraAd) {
					mostraAd(node);
				} else { 
					if (idNode != null) {
						String id = idNode.getTextContent();
						SharedPreferences prefs = this.getSharedPreferences(
								"com.pellaTia.apptc20", Context.MODE_PRIVATE);
						int salvato = prefs.getInt(getString(R.string.ad_salvato)
								+ "appMULTI" + id, 0);
						if (salvato == 0) {
							mostraAd(node);
						} else {
							nVisti++;
							esaminaAd();
						}
					} 
				}
			}
		} else {
			// Reached once every filtered ad has been shown or skipped, including right away when
			// nAds is 0.
			finishActivityWithResult(true);
		}
		
	}

	private void finishActivityWithResult(boolean resultMessage) {
		if(resultMessage){
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private void mostraAd(Node node) {
		// trova tutti i componenti di questo ad 
		Node advertisingL10nNode = adsParser.getChildWithName(node,"AdvertisingL10n");
		Node testoConfermaNode = adsParser.getChildWithName(advertisingL10nNode,"TestoConferma");
		String testoOK;
		if (testoConfermaNode != null) {
			testoOK = testoConfermaNode.getTextContent();
		} else {
			testoOK = null;
		}
		String testoEsci;
		String tipoEsci;
		String paramEsci;
		Node esciAbilitatoNode = adsParser.getChildWithName(advertisingL10nNode,"EsciAbilitato");
		// The exit text, type and parameter are read only when EsciAbilitato is true; otherwise
		// all three stay null.
		if (esciAbilitatoNode != null && StringUtils.string2logic(esciAbilitatoNode.getTextContent())) {
			Node testoEsciNode = adsParser.getChildWithName(advertisingL10nNode,"TestoUscita");
			if (testoEsciNode != null) {
				testoEsci = testoEsciNode.getTextContent();
			} else {
				testoEsci = null;
			}
			Node tipoEsciNode = adsParser.getChildWithName(advertisingL10nNode,"TipoUscita");
			if (tipoEsciNode != null) {
				tipoEsci = tipoEsciNode.getTextContent();
				// The parameter node is named after the exit type. For example, "LINK" is
				// lowercased and capitalised to give "LinkUscita", and "POPUP" gives
				// "PopupUscita".
				Node paramEsciNode = adsParser.getChildWithName(advertisingL10nNode,
						WordUtils.capitalize(tipoEsci.toLowerCase()) + "Uscita");
				if (paramEsciNode != null) {
					paramEsci = paramEsciNode.getTextContent();
				} else {
					paramEsci = null;
				}
			} else {
				tipoEsci = null;
				paramEsci = null;
			}
		} else {
			testoEsci = null;
			tipoEsci = null;
			paramEsci = null;
		}
		Node tipoContNode = adsParser.getChildWithName(advertisingL10nNode,"TipoContenuto");
		String url = null;
		String html = null;
		if (tipoContNode != null) {
			if ("FOTO".equals(tipoContNode.getTextContent())) {
				Node adFileNode;
				// The deviceName resource chooses the image: SmartphoneUID when it contains
				// "PHONE", TabletUID otherwise. The UID is then resolved to a full server path.
				if(getString(R.string.deviceName).contains("PHONE")){
					adFileNode = adsParser.getChildWithName(advertisingL10nNode, "SmartphoneUID");
				}else{
					adFileNode = adsParser.getChildWithName(advertisingL10nNode, "TabletUID");
				}
				if (adFileNode != null) {
					String fileUid = adFileNode.getTextContent();
					url = StringUtils.getServerResourceCompletePath(fileUid);
				}
			} else if ("HTML".equals(tipoContNode.getTextContent())) {
				Node testoNode = adsParser.getChildWithName(advertisingL10nNode,"Testo");
				if (testoNode != null) {
					String testo = testoNode.getTextContent();
					// The text is entity-escaped before being wrapped in a minimal HTML page.
					html = "<html><body>" + WauXMLDomParser.escapePredefinedEntities(testo) + "</body></html>";
				}
			}
		}
		Node idNode = adsParser.getChildWithName(node,"Id");
		String id = null;
		if (idNode != null) {
			id = idNode.getTextContent();
		}
		Node durataNode = adsParser.getChildWithName(node,"Durata");
		String durata = null;
		if (durataNode != null) {
			durata = durataNode.getTextContent();
		}
		AdsFragment fragment = new AdsFragment();
		Bundle bundle = new Bundle();
		// Only values that were found are stored, so the fragment sees absent keys rather than
		// null values.
		if (testoOK != null) {
			bundle.putString("testoOK", testoOK);
		}
	    if (testoEsci != null) {
				bundle.putString("testoEsci", testoEsci);
			}
		if (url != null) {
			bundle.putString("url", url);
		}
	   if (html != null) {
		   bundle.putString("html", html);
	   }
	   if (tipoEsci != null) {
				bundle.putString("tipoEsci", tipoEsci);
			}
		if (paramEsci != null) {
				bundle.putString("paramEsci", paramEsci);
			}
		if (id != null) {
		bundle.putString("idString", id);
		}
		fragment.setArguments(bundle);

		// Add the fragment to 'fragment_container'
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();

		// Durata is in seconds; for example, "5" schedules the automatic accept after 5000 ms.
		if (durata != null && !"".equals(durata)) {
			final String finalIdString = id;
			// Captures the index of this ad, so a timer that fires after the user has already
			// accepted sees a different nVisti and does nothing.
			final int adMostrato = nVisti;
			// The timer fires on a background thread and calls onOKPressed on the UI thread as if
			// the user had accepted, unless this ad was already accepted.
			new Timer().schedule(
					new TimerTask() {
						@Override
						public void run() {
							// An ad without an id is recorded under the id "0".
							final String idPressed = finalIdString == null ? "0" : finalIdString;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (nVisti == adMostrato) {
										onOKPressed(idPressed);
									}
								}
							});
						}
					},
					// millisecondi del timer. Corrisponde alla durata espressa in secondi
					Long.parseLong(durata) * 1000);
		}
	}

	// Metodo richiamato in AdsFragment, alla pressione del tasto Accept
	@Override
	public void onOKPressed(String idString) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stores 1 so that a non-repeating ad with this id is skipped from now on. commit writes
		// synchronously before the next ad is examined.
		editor.putInt(getString(R.string.ad_salvato)
				+ "appMULTI" + idString, 1);
		editor.commit();
		nVisti++;
		esaminaAd();
	}

	// Metodo richiamato in AdsFragment, alla pressione del tasto *Annulla*(che è il pulsante di uscita/escape)
	@Override
	public void onAnnullaPressed(final String tipoEsci, final String paramEsci) {
		// A POPUP exit shows paramEsci in a dismissible dialog and leaves the ad on screen. Other
		// types besides LINK do nothing.
		if ("POPUP".equals(tipoEsci)) {
			new AlertDialog.Builder(this)
					.setNeutralButton(getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).setMessage(paramEsci).create().show();
		} else if ("LINK".equals(tipoEsci)) {
			String linkEsterno;
			if(!paramEsci.startsWith("http")){
				linkEsterno = "http://" + paramEsci;
			} else {
				linkEsterno = paramEsci;
			}
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse(linkEsterno)));
		}
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

	/**
	 * The back key is ignored, so an ad cannot be dismissed with it.
	 */
	@Override
	public void onBackPressed() {
		// il tasto indietro è disabilitato
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void finish() {
		super.finish();
	}
}
