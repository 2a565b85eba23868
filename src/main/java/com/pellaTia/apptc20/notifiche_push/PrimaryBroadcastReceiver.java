/*
 * Turns an incoming push broadcast into a confirmation dialog and, when the user accepts, into a
 * Bundle handed to the subclass's lanciaFragment. onReceive picks a handler from the extras
 * present. Each handler shows an AlertDialog whose two buttons share one listener, then calls
 * abortBroadcast so the ordered broadcast goes no further. Accepting news or info for an event
 * other than the one ContainerActivity shows starts PreLoginActivity instead. Otherwise the event
 * id is saved to shared preferences, the section data is located, and an apri* method builds the
 * Bundle. Subclasses also decide, through controllaNonEssereInChat, whether a chat message dialog
 * appears.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PrimaryBroadcastReceiver extends BroadcastReceiver {
	
	private Context context;
	private Intent intent;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// Checks run in a fixed order: idInfo wins over everything, then idSurvey, and both return
		// at once.
		if (intent.hasExtra("idInfo")) {
			onReceiveInfo(context, intent);
			return;
		}
		if (intent.hasExtra("idSurvey")) {
			onReceiveSurvey(context, intent);
			return;
		}
		// There is no return after chat handling, so an intent carrying both idMsg and idNews
		// reaches both handlers and can show two dialogs.
		if (intent.hasExtra("idMsg")) {
			onReceiveChatMsg(context, intent);
		}
		if (intent.hasExtra("idNews")) {
			onReceiveNews(context, intent);
		}

	}
	
	/**
	 * Shows the "new news" dialog with the "messaggio" extra as its text. The listener captures
	 * context and intent, so the choice is acted on only when a button is pressed.
	 */
	private void onReceiveNews(final Context context, final Intent intent) {
		String message = intent.getStringExtra("messaggio");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// getClass().equals matches ContainerActivity itself, not a subclass, so the
					// event comparison happens only there. In any other context the news loads
					// directly.
					if(context.getClass().equals(ContainerActivity.class)&&intent.hasExtra("idEvento")){
						String idEventoAttuale=((ContainerActivity)context).getIdEvento();
						String idEventoDaIntent=intent.getStringExtra("idEvento");
						// Both ids must be non-null and different to leave for PreLoginActivity:
						// current "10" and intent "12" start PreLoginActivity, while equal ids or
						// a null on either side load the news here.
						if(idEventoAttuale!=null && idEventoDaIntent!=null&&
								!idEventoAttuale.equals(idEventoDaIntent)){
							Intent intent2=new Intent(context, PreLoginActivity.class);
							intent.getStringExtra("idNews");
							
							intent2.putExtra("titolo_actionbar", intent.getStringExtra("titolo_actionbar"));
							intent2.putExtra("idNews", intent.getStringExtra("idNews"));
							intent2.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
							intent2.putExtra("idEvento", intent.getStringExtra("idEvento"));
							context.startActivity(intent2);
						}else{
							caricaNuovaNews(context, intent.getStringExtra("idNews"), intent.getStringExtra("idEvento"));
						}
					}else{
						caricaNuovaNews(context, intent.getStringExtra("idNews"), intent.getStringExtra("idEvento"));
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}

			private void caricaNuovaNews(
					final Context context, final String idNews, final String idEvento) {
				// The event id is written with commit, which writes synchronously, so it is stored
				// under ID_EVENTO before the news refresh below runs.
				if (idEvento != null) {
					SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
					ed.commit();
				}
				// The callback opens the news only when AggiornaNewsRunnable invokes it. run() is
				// called directly, so the refresh starts on the current thread rather than a new
				// one.
				final NewsFragment.AggiornaNewsRunnable aggiornaNewsRunnable = new NewsFragment.AggiornaNewsRunnable(idEvento, context, new Runnable() {
					public void run() {
						Log.d("NEWS", "aggiornate perché ricevuta notifica");
						apriNews(idNews, idEvento);
					}
				}); 
				aggiornaNewsRunnable.run();
			}
		};

		builder.setTitle(context.getResources().getString(R.string.nuova_news))
		.setMessage(message)
		.setPositiveButton(context.getResources().getString(R.string.visualizza_abstract), onClick)
		.setNegativeButton("Ignora", onClick);
		
		builder.create();
		builder.show();
		// abortBroadcast ends the ordered broadcast here, so lower-priority receivers of the same
		// intent do not get it.
		abortBroadcast();
	}

	/**
	 * Same dialog pattern as the news handler, but the info is identified by the pair of category
	 * and info id.
	 */
	public void onReceiveInfo(Context context, final Intent intent) {
		String message = intent.getStringExtra("messaggio");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					if(context.getClass().equals(ContainerActivity.class)
							&&intent.hasExtra("idEvento")){
						String idEventoAttuale=((ContainerActivity)context).getIdEvento();
						String idEventoDaIntent=intent.getStringExtra("idEvento");
						if(idEventoAttuale!=null && idEventoDaIntent!=null&&
								!idEventoAttuale.equals(idEventoDaIntent)){
							Intent intent2=new Intent(context, PreLoginActivity.class);
							// ids holds the category id first and the info id second, the same
							// shape that caricaNuovaInfo builds and apriInfo stores under "ids".
							String[] ids=new String[]{
									intent.getStringExtra("idCat"),
									intent.getStringExtra("idInfo")
							};
							intent2.putExtra("ids", ids);
							intent2.putExtra("titolo_actionbar", intent.getStringExtra("titolo_actionbar"));
							intent2.putExtra("_V_CORPO", intent.getStringExtra("_V_CORPO"));
							intent2.putExtra("idInfo", intent.getStringExtra("idInfo"));
							intent2.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
							intent2.putExtra("idEvento", intent.getStringExtra("idEvento"));
							context.startActivity(intent2);
						}else{
							caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"),
									intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
						}
					}else{
						caricaNuovaInfo(context, intent.getStringExtra("idCat"), intent.getStringExtra("idInfo"), 
								intent.getStringExtra("idEvento"), intent.getStringExtra("idSoggetto"));
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}

			private void caricaNuovaInfo(
					Context context, final String idCategoria, final String idInfo, final String idEvento, final String idSoggetto) {
				final String[] ids={idCategoria, idInfo};
				XmlUrlCreator xmlUrlCreator=new XmlUrlCreator(context);
				// The cached INFORMAZIONI file is removed first, so the FileFinder lookup of that
				// section below starts without it.
				xmlUrlCreator.getFileForSezione("INFORMAZIONI").delete();
				if (idEvento != null) {
					SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
					ed.commit();
				}
				// With an event id, the logo comes from the event's HOME data and title and body
				// stay null. Without one, the info's own title, body and app code are read from
				// the INFORMAZIONI data.
				if (idEvento != null) {
					trovaLogoEvento(idEvento, idInfo, ids, idSoggetto, context);
				}
				else {
					new FileFinder(context){
						@Override
						protected void onPostExecute(File file) {
							super.onPostExecute(file);
							// A null file means nothing was found: no info is opened and no error
							// is reported.
							if(file!=null){
								try {
									WauXMLDomParser xmlParser=new WauXMLDomParser(new FileInputStream(file));
									
									// This is a two-level lookup: the category item's
									// "Informazioni" child holds the info entries, which are
									// parsed again so that getItem can find idInfo among them.
									Node n=xmlParser.getChildWithName(xmlParser.getItem(idCategoria), "Informazioni");
									NodeList nodeList=n.getChildNodes();
									WauXMLDomParser xmlParser2=new WauXMLDomParser(nodeList, null, null, (String) null);
									
									String titolo=xmlParser2.getChildWithName(xmlParser2.getItem(idInfo), "_V_TITOLO").getTextContent();
									String corpo=xmlParser2.getChildWithName(xmlParser2.getItem(idInfo), "_V_CORPO").getTextContent();
									String codApp = xmlParser2.getChildWithName(xmlParser2.getItem(idInfo), "_COD_APP").getTextContent();
									// apriInfo is called by the DATI_APP lookup, with the logo or
									// with an empty one.
									trovaLogoApp(codApp,idInfo,titolo,corpo, idSoggetto, ids);
								} catch (Exception e) {
									ContainerActivity.handleException(e);
								}
							}
						}
						private void trovaLogoApp(String codApp, final String idInfo, final String titolo, final String corpo, final String idSoggetto, final String[] ids){
							new FileFinder(this.context) {
								@Override
								protected void onPostExecute(File result) {
									super.onPostExecute(result);
									try {
										WauXMLDomParser pullParser=new WauXMLDomParser(new FileInputStream(result));
										NodeList nodeList=pullParser.getDirectChildChildNodes("Resources");
										WauXMLDomParser pullParser2=new WauXMLDomParser(nodeList, null, null, (String) null);
										// For example, codApp "A1" with idSoggetto "7" gives the
										// key "LOGO_SOGGETTO_SESSION_FILE_NAME#A1#7". The Src text
										// is HTML-decoded into the logo file name. Any exception
										// goes to handleException and the info is not opened.
										Node sponsor =pullParser2.getItem("LOGO_SOGGETTO_SESSION_FILE_NAME#"+codApp+"#"+idSoggetto);
										if(sponsor!=null){
											Node nodeLogo=pullParser2.getChildWithName(sponsor, "Src");
											String nomeFile=Html.fromHtml(nodeLogo.getTextContent()).toString();
											apriInfo(idInfo, ids, titolo, corpo, nomeFile, idEvento);
										}
										else{
											apriInfo(idInfo, ids, titolo, corpo, "", idEvento);
										}
									} catch (Exception e) {
										ContainerActivity.handleException(e);
									}
								}
							}.execute("DATI_APP");
						}
					}.execute("INFORMAZIONI");
				}
			}
		};

		builder.setTitle(context.getResources().getString(R.string.nuova_info))
		.setMessage(message)
		.setPositiveButton("Visualizzza", onClick)
		.setNegativeButton("Ignora", onClick);
		
		builder.create();
		builder.show();
		abortBroadcast();
	}

	/**
	 * Cerca il logo.
	 */
	private void trovaLogoEvento(final String idEvento, final String idInfo,
			final String[] ids, final String idSoggetto, Context context) {
		// Searches the event's HOME data under RisorseEvento, first for
		// "LOGO_SPONSOR"+idSoggetto+"#"+idEvento (subject 7 and event 42 give "LOGO_SPONSOR7#42"),
		// then for an item named just idSoggetto. Title and body are passed to apriInfo as null.
		new FileFinder(context) {
			protected void onPostExecute(File fileXML) {
				super.onPostExecute(fileXML);
				try {
					WauXMLDomParser xmlParser=new WauXMLDomParser(new FileInputStream(fileXML));
					NodeList nNodes=xmlParser.getDirectChildChildNodes("RisorseEvento");
					WauXMLDomParser xmlParser2=new WauXMLDomParser(nNodes, null, null, (String) null);
					Node sponsor =xmlParser2.getItem("LOGO_SPONSOR"+idSoggetto+"#"+idEvento);
					if(sponsor==null){
						NodeList nNodes2=xmlParser.getDirectChildChildNodes("RisorseEvento");
						try {
							// A failure in this fallback is handled on its own, so sponsor stays
							// null and the info still opens with an empty file name.
							WauXMLDomParser xmlParser3=new WauXMLDomParser(nNodes2, null, null, (String) null);
							sponsor=xmlParser3.getItem(idSoggetto);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
					if(sponsor!=null){
						Node nodeLogo=xmlParser2.getChildWithName(sponsor, "Src");
						String nomeFile=Html.fromHtml(nodeLogo.getTextContent()).toString();
						apriInfo(idInfo, ids, null, null, nomeFile, idEvento);
					}
					else{
						apriInfo(idInfo, ids, null, null, "", idEvento);
					}
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute("HOME");
		
	}

	public void onReceiveSurvey(Context context, Intent intent) {
		String message = intent.getStringExtra("messaggio");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					caricaNuovoQuestionario(context, intent.getStringExtra("idCat"), 
							intent.getStringExtra("idSurvey"), intent.getStringExtra("idEvento"));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}

			private void caricaNuovoQuestionario(
					Context context, final String idCategoria, final String idSurvey, final String idEvento) {
				XmlUrlCreator xmlUrlCreator=new XmlUrlCreator(context);
				// The cached SURVEY file is removed before the same section is looked up below.
				xmlUrlCreator.getFileForSezione("SURVEY").delete();
				if (idEvento != null) {
					SharedPreferences sp = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento);
					ed.commit();
				}
				new FileFinder(context){
					@Override
					protected void onPostExecute(File file) {
						// The found file is not read here; the completion of the SURVEY lookup is
						// what triggers apriSurvey.
						apriSurvey(idSurvey, idEvento);
					}
				}.execute("SURVEY");
			}
		};

		builder.setTitle("Nuovo Questionario Ricevuto")
		.setMessage(message)
		.setPositiveButton("Visualizzza", onClick)
		.setNegativeButton("Ignora", onClick);
		
		builder.create();
		builder.show();
		abortBroadcast();
	}

	public void onReceiveChatMsg(Context context, Intent intent) {
		String message = intent.getStringExtra("messaggio");
		
		//Il dialog compare solo se non si è già nella chat
		if (controllaNonEssereInChat()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						caricaMessaggio(context, intent.getStringExtra("idCat"),
								intent.getStringExtra("idMsg"), intent.getStringExtra("idEvento"));
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					default:
						break;
					}
				}
			};

			builder.setTitle("Nuovo Messaggio Ricevuto")
			.setMessage(message)
			.setPositiveButton("Visualizzza", onClick)
			.setNegativeButton("Ignora", onClick);
			
			builder.create();
			builder.show();
		}
		
		// abortBroadcast runs even when no dialog is shown, so the message is consumed either way.
		abortBroadcast();
	}
	
	/**
	 * The category id is what ends up under "mailMittente". Neither context nor idMsg reaches the
	 * bundle.
	 */
	private void caricaMessaggio(Context context, String idCategoria,
			final String idMsg, String idEvento) {
		apriMessaggio(idCategoria, idEvento);
	}

	/**
	 * Every argument goes into the Bundle, nulls included, so titolo_actionbar and _V_CORPO are
	 * present but null on the event-logo path.
	 */
	private void apriInfo(String idInfo, String[] ids, String titolo, String corpo, String nomeFile, String idEvento) {
		Bundle bundle = new Bundle();
		bundle.putString("titolo_actionbar", titolo);
		bundle.putString("_V_CORPO", corpo);
		bundle.putString("idInfo", idInfo);
		bundle.putString("nomeFile", nomeFile);
		bundle.putString("idEvento", idEvento);
		bundle.putStringArray("ids", ids);
		lanciaFragment(bundle);
	}

	private void apriSurvey(String idSurvey, String idEvento) {
		Bundle bundle = new Bundle();
		bundle.putString("idSurvey", idSurvey);
		bundle.putString("idEvento", idEvento);
		lanciaFragment(bundle);
	}

	private void apriMessaggio(String mailMittente, String idEvento) {
		Bundle bundle = new Bundle();
		bundle.putString("mailMittente", mailMittente);
		bundle.putString("idEvento", idEvento);
		lanciaFragment(bundle);
	}

	private void apriNews(String idNews, String idEvento) {
		Bundle bundle = new Bundle();
		bundle.putString("idNews", idNews);
		bundle.putString("idEvento", idEvento);
		lanciaFragment(bundle);
	}

	/**
	 * Receives the Bundle built by each apri* method. Which of idInfo, idSurvey, mailMittente or
	 * idNews it carries tells what content it holds.
	 */
	public abstract void  lanciaFragment(Bundle bundle);
	
	/**
	 * When this returns false, a chat message shows no dialog but is still aborted.
	 */
	public abstract boolean controllaNonEssereInChat();
}
