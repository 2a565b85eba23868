/*
 * Decides which entry activity the app opens and with which flags, using remote XML configuration.
 * On creation it either takes an event id from the launching intent and checks that event's login
 * settings directly, or first reads the MULTIMenu file to choose multi-app or first-event mode
 * while an advertising feed downloads in parallel. The login callback stores flags in
 * SharedPreferences and in parametri. The ads callback or onActivityResult clears aspettaUtente,
 * and whichever side finishes second calls lanciaActivityPrincipale. That method registers push
 * ids on a worker thread, forwards notification extras to the chosen activity and closes this one.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Node;

public class PreLoginActivity extends Activity {

	/**
	 * Placeholder stored as the saved username, and as EMAIL0 when that is empty, when the chosen
	 * mode needs no login.
	 */
	public final static String NO_LOGIN_USER = "NO_LOGIN";
	public final static int THIS_APP_REQUEST_CODE = 15;
	/**
	 * Launch flags from the login check, in the order multi mode, login, registration, access
	 * code, token. It stays null until the login download callback runs, which is how the ads path
	 * tells whether it can launch yet.
	 */
	private Boolean[] parametri;
	private boolean inMultiEvento = false;
	/**
	 * True while the ads outcome is still pending. The login callback launches only once this is
	 * false, so the target activity starts after both asynchronous checks are done.
	 */
	private boolean aspettaUtente = true;
	/**
	 * Set only for a screen 1280 dp tall. While it is true, lanciaActivityPrincipale neither
	 * starts an activity nor finishes this one.
	 */
	private Boolean devoGirare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float logicalDensity = metrics.density;
		// Pixel sizes divided by density give dp. For example, 2560x1600 px at density 2.0 gives
		// 1280x800 dp.
		float dpHeight = metrics.heightPixels / logicalDensity;
		float dpWidth = metrics.widthPixels / logicalDensity;
		float smallestWidth = Math.min(dpWidth, dpHeight);
		// schermi da 1280x800 dp: forzo l'orientamento
		if ((dpHeight == 1280 && dpWidth == 800) || (dpWidth == 1280 && dpHeight == 800)) {
			// 0 is the landscape orientation constant. The floats are compared exactly, so only a
			// dp size of exactly 1280 by 800 matches, and a 1280 dp height means the activity was
			// created in portrait.
			setRequestedOrientation(0);
			if (dpHeight == 1280){
				devoGirare = true;
			}

		}
		setContentView(R.layout.pre_login_layout);

		Intent callerIntent = getIntent();
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		String eventoSalvato = null;
		if (callerIntent != null) {
			eventoSalvato = callerIntent.getStringExtra("idEvento");
			Editor edit = prefs.edit();
			// The intent's event id is stored every time. When the extra is absent, putting null
			// removes any previous ID_EVENTO.
			edit.putString("com.pellaTia.apptc20.ID_EVENTO", eventoSalvato);
			edit.commit();
		}
		// An explicit event id skips MULTIMenu and the ads feed. The credentials saved under
		// suffix 0 are copied to that event's keys (for id 42, username_salvato + "42"), and
		// aspettaUtente is cleared before the check so its callback launches directly.
		if (eventoSalvato != null) {
			String emailVecchia = prefs.getString(getString(R.string.username_salvato) + "0", "");
			String passVecchia = prefs.getString(getString(R.string.password_salvata) + "0", "");
			Editor edit = prefs.edit();
			edit.putString(getString(R.string.username_salvato) + eventoSalvato, emailVecchia);
			edit.putString(getString(R.string.password_salvata) + eventoSalvato, passVecchia);
			edit.commit();
			aspettaUtente = false;
			controllaLogin(false, eventoSalvato);
			// Forwarded as eventoInMulti to LoginActivity or ContainerActivity.
			inMultiEvento = true;
		} else {
			// Both downloads run concurrently; they meet through aspettaUtente and parametri.
			controllaMulti();
			downloadAds();
		}
	}

	/**
	 * Fetches the ADVERTISING_APP feed. If any item remains after filterTwoDates, AdsActivity is
	 * shown and the launch waits for onActivityResult; otherwise the launch goes ahead from here.
	 */
	private void downloadAds() {
		AbstractOnDataFetched onDownloaded = new AbstractOnDataFetched<File>() {

			@Override
			public void setDataInPageWithResult(File data) {
				if (data != null && data.exists()) {
					try {
						FileInputStream fis = new FileInputStream(data);
						WauXMLDomParser dom = new WauXMLDomParser(fis);
						// The item count below is taken after this filter, so only the filtered
						// items decide whether ads are shown.
						dom.filterTwoDates("DataInizio", "DataFine", "MenuId", null);

						if (dom.getItemsLength() > 0) {
							Intent intent = new Intent(PreLoginActivity.this, AdsActivity.class);
							intent.putExtra("item", "");
							intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_APP);
							startActivityForResult(intent, 10);
						} else {
							// If the login check has already filled parametri, launch now;
							// otherwise clearing aspettaUtente lets the login callback launch when
							// it arrives.
							if (parametri != null) {
								lanciaActivityPrincipale(parametri[0], parametri[1], parametri[2],
										parametri[3], parametri[4]);
							}
							aspettaUtente = false;
						}
					} catch (Exception e) {
						// On a read or parse error the exception goes to
						// ContainerActivity.handleException, and aspettaUtente is left unchanged.
						ContainerActivity.handleException(e);
					}
				} else {
					// A missing ads file is treated as a download error, and the dialog's OK
					// button closes the activity.
					AlertDialog.Builder ad = new AlertDialog.Builder(PreLoginActivity.this);
					ad.setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					ad.setMessage(getString(R.string.errore_download)).create().show();
				}
			}

		};

		AsyncOnlineFinder asyncOnlineFinder = new AsyncOnlineFinder(this, XmlUrlCreator.ADVERTISING_APP, onDownloaded, true);
		new TaskRunner().executeAsync(asyncOnlineFinder);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Comes back from AdsActivity. If the login check has not filled parametri yet, clearing
		// aspettaUtente lets the login callback launch on its own.
		if (resultCode == RESULT_OK) {
			if (parametri != null) {
				lanciaActivityPrincipale(parametri[0], parametri[1], parametri[2], parametri[3], parametri[4]);
			}
			aspettaUtente = false;
		} else if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	/**
	 * Looks for the MULTIMenu file. A non-empty item list selects multi-app mode for
	 * controllaLogin, and an empty one selects an event from EVENTI. With no file, no login check
	 * is started.
	 */
	private void controllaMulti() {
		AbstractOnDataFetched callback = new AbstractOnDataFetched<File>() {

			@Override
			public void setDataInPageWithResult(File data) {
				if (data != null) {
					try {
						FileInputStream fis = new FileInputStream(data);
						WauXMLDomParser dom = new WauXMLDomParser(fis);

						boolean found = dom.getItems().getLength() != 0;
						controllaLogin(found, null);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}

			}
		};
		AsyncFileFinder fileFinder = new AsyncFileFinder(this, "MULTIMenu", null, true, callback, true);
		new TaskRunner().executeAsync(fileFinder);
	}

	/**
	 * Downloads MULTIApp in multi mode or EVENTI otherwise, and turns it into launch flags. Login
	 * starts at true, and registration, access code and token at false; each is then read from an
	 * XML node, with an absent node read as the string "0". Per-event preferences use the event id
	 * as key suffix, while multi mode uses the 0 suffix or appMULTI keys.
	 */
	private void controllaLogin(final boolean lanciaMulti, final String idEvento) {
		final String url = lanciaMulti ? "MULTIApp" : "EVENTI";

		AbstractOnDataFetched callbackDownload = new AbstractOnDataFetched<File>() {

			@Override
			public void setDataInPageWithResult(File data) {
				boolean login = true, registrazione = false, accessCode = false, fToken = false;
				if (data != null) {
					try {
						FileInputStream fis = new FileInputStream(data);
						WauXMLDomParser dom = new WauXMLDomParser(fis);
						// controllo il login
						SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
						Editor edit = prefs.edit();
						String idEvDaSalvare = null;
						boolean multiModuloPulsanti = false;
						Node selectedNode = null;
						// Multi mode reads every setting with getDirectChild on the downloaded
						// document.
						if (lanciaMulti) {
							Node daNascondere = dom.getDirectChild("NascondiDatiPersonali");
							if (daNascondere != null) {
								edit.putBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali",
										StringUtils.string2logic(daNascondere.getTextContent()));
							}

							multiModuloPulsanti = StringUtils.string2logic(dom.getDirectChild("MenuPulsanti") != null ? dom.getDirectChild("MenuPulsanti").getTextContent() : "0");
							login = controllaLoginApp(dom);
							fToken = StringUtils
									.string2logic(dom.getDirectChild("UsaToken") != null ? dom
											.getDirectChild("UsaToken").getTextContent() : "0");
						} else {
							// cerco l'evento con l'id che mi sono passato, se
							// e' null scelgo quello alla posizione 0 nell'XML
							String idEvento1 = idEvento;
							// With no id from the intent, the id of the item at index 0 is used
							// and saved as the current event.
							if (idEvento1 == null) {
								idEvento1 = dom.getItemIdByIndex(0);
								// the screens of the event read its id from ID_EVENTO
								edit.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento1);
							}
							// idEvDaSalvare stays null in multi mode, which is what the later key
							// choices test.
							idEvDaSalvare = idEvento1;
							Node item = dom.getItem(idEvento1);
							Node chileLogin = dom.getChildWithName(item, "MenuPulsanti");
							multiModuloPulsanti = StringUtils.string2logic(chileLogin != null ? chileLogin
									.getTextContent() : "0");
							login = controllaLoginEvento(dom, idEvento);
							// salvo in preferences il titolo
							chileLogin = dom.getChildWithName(item, "Titolo");
							String titolo = chileLogin != null ? dom.getChildWithName(item, "Nome")
									.getTextContent() : "";
							// The title key uses the intent's id or 0, not the id picked from
							// index 0.
							edit.putString("com.pellaTia.apptc20.titoloEvento" + (idEvento == null ? "0" : idEvento), titolo);
							selectedNode = item;
							chileLogin = dom.getChildWithName(item, "UsaToken");
							fToken = StringUtils.string2logic(chileLogin != null ? chileLogin.getTextContent() : "0");
						}

						if (!lanciaMulti) {
							edit.putBoolean("com.pellaTia.apptc20.fToken" + (idEvDaSalvare == null ? "0" : idEvDaSalvare), fToken);

							boolean fCambioUsernameEmail;
							Node child = dom.getChildWithName(selectedNode, "CambioUsernameEmail");
							fCambioUsernameEmail = StringUtils.string2logic(child != null ? child.getTextContent() : "0");
							edit.putBoolean("com.pellaTia.apptc20.fCambioUsername_" + (idEvDaSalvare == null ? "0" : idEvDaSalvare), fCambioUsernameEmail);

							boolean btnClearCahce;
							child = dom.getChildWithName(selectedNode, "PulisciBarcodeUrl");
							btnClearCahce = StringUtils.string2logic(child != null ? child.getTextContent() : "0");
							edit.putBoolean("com.pellaTia.apptc20.clearCacheBtn." + (idEvDaSalvare == null ? "0" : idEvDaSalvare), btnClearCahce);
						} else {
							// nella multi i valori sono salvati nella chiave con 0
							edit.putBoolean("com.pellaTia.apptc20.fToken0", fToken);
							boolean fCambioUsernameEmail = StringUtils.string2logic(dom.getDirectChild("CambioUsernameEmail") != null ?
									dom.getDirectChild("CambioUsernameEmail").getTextContent() : "0");
							edit.putBoolean("com.pellaTia.apptc20.fCambioUsername_0", fCambioUsernameEmail);

							Node propagaUtentiNode = dom.getDirectChild("PropagaUtenti");
							// propagaUtenti is updated, both in preferences and in the static
							// GenericUtils field, only when the node exists; otherwise both keep
							// their previous values.
							if (propagaUtentiNode != null) {
								boolean propagaUtenti = StringUtils.string2logic((dom.getDirectChild("PropagaUtenti")
										.getTextContent()));
								edit.putBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", propagaUtenti);
								GenericUtils.propagaUtenti = propagaUtenti;
							}
							Node clearCacheNode = dom.getDirectChild("PulisciBarcodeUrl");
							if (clearCacheNode != null) {
								edit.putBoolean("com.pellaTia.apptc20.clearCacheBtn.0",
										StringUtils.string2logic(clearCacheNode.getTextContent()));
							}

						}

						// Registration and access code are read only when login is required. Here
						// the nodes are dereferenced directly, so a missing node raises an
						// exception, which the catch below handles by setting login to true.
						if (login) {
							if (lanciaMulti) {
								registrazione = StringUtils.string2logic(dom.getDirectChild("Registrazione")
										.getTextContent());
								accessCode = StringUtils.string2logic(
										dom.getDirectChild("AccessCode").getTextContent());

							} else {
								// Resolves the same event id as above: the intent's id, else the
								// id chosen earlier, else index 0.
								String idEvento1 = idEvento;
								if (idEvento1 == null) {
									if (idEvDaSalvare != null) {
										idEvento1 = idEvDaSalvare;
									} else {
										idEvento1 = dom.getItemIdByIndex(0);
									}
								}
								Node item = dom.getItem(idEvento1);
								Node child2 = dom.getChildWithName(item, "Registrazione");
								registrazione = StringUtils.string2logic(child2.getTextContent());

								child2 = dom.getChildWithName(item, "AccessCode");
								accessCode = StringUtils.string2logic(child2.getTextContent());

							}
						}
						// Example: multi mode writes fMenuAppBottoni, while event 42 writes
						// fMenuBottoni42.
						edit.putBoolean("com.pellaTia.apptc20."
								+ (idEvDaSalvare == null ? "fMenuAppBottoni" : "fMenuBottoni" + idEvDaSalvare),
								multiModuloPulsanti);
						// commit writes synchronously, so these values are stored before
						// lanciaActivityPrincipale runs below.
						edit.commit();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
						// After any parse error, login falls back to true, and the other flags
						// keep whatever values they had reached.
						login = true;
					}
				} else {
					// On a download failure the dialog closes the activity. The flags below are
					// still stored, and if aspettaUtente is false the launch still happens with
					// login true.
					AlertDialog.Builder ad = new AlertDialog.Builder(PreLoginActivity.this);

					ad.setMessage(com.pellaTia.apptc20.commons.R.string.dialog_no_connection).setNeutralButton(
							com.pellaTia.apptc20.commons.R.string.dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							});
					ad.create().show();
				}

				setParametriLancio(lanciaMulti, login, registrazione, accessCode, fToken);
				if (!aspettaUtente) {
					lanciaActivityPrincipale(lanciaMulti, login, registrazione, accessCode, fToken);
				}
			}

			// Replaces parametri on each call with a new boxed array, in the order
			// lanciaActivityPrincipale takes its arguments.
			private void setParametriLancio(final boolean lanciaMulti, boolean login, boolean registrazione,
											boolean accessCode, boolean fToken) {
				parametri = new Boolean[5];
				parametri[0] = lanciaMulti;
				parametri[1] = login;
				parametri[2] = registrazione;
				parametri[3] = accessCode;
				parametri[4] = fToken;
			}
		};

		AsyncOnlineFinder asyncOnlineFinder = new AsyncOnlineFinder(this, url, callbackDownload, true);
		new TaskRunner().executeAsync(asyncOnlineFinder);

		// scarico il file con il menu delle multi per controllare se abilitare
		// l'help o no
		if (url.equals("EVENTI")) {
			AbstractOnDataFetched cbk = new AbstractOnDataFetched<File>() {

				@Override
				public void setDataInPageWithResult(File data) {
					if (data != null) {
						try {
							FileInputStream fis = new FileInputStream(data);
							WauXMLDomParser dom = new WauXMLDomParser(fis);
							Node he = dom.getDirectChild("Help");
							boolean hahelp = he != null ? StringUtils.string2logic(he.getTextContent()) : false;
							SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20",
									Activity.MODE_PRIVATE);
							Editor edit = prefs.edit();
							edit.putBoolean("com.pellaTia.apptc20.HAHELP", hahelp);
							edit.commit();

						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}

				}
			};
			AsyncOnlineFinder asyncOnline = new AsyncOnlineFinder(this, "MULTIApp", cbk, true);
			new TaskRunner().executeAsync(asyncOnline);
		}

	}

	/**
	 * Reads Login and Help from the multi document, with an absent node read as "0". It records
	 * appMULTI as the current event id, which lanciaActivityPrincipale maps back to 0, stores the
	 * Help flag and returns the Login flag.
	 */
	protected boolean controllaLoginApp(WauXMLDomParser dom) {
		Node daNascondere;
		boolean login;
		daNascondere = dom.getDirectChild("Login");
		login = StringUtils.string2logic(daNascondere != null ? daNascondere.getTextContent() : "0");
		Node help = dom.getDirectChild("Help");
		boolean hahelp = StringUtils.string2logic(help != null ? help.getTextContent() : "0");
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		edit.putBoolean("com.pellaTia.apptc20.HAHELP", hahelp);
		edit.commit();
		return login;
	}

	private boolean controllaLoginEvento(WauXMLDomParser dom, String idEvento) {

		return false;
	}

	/**
	 * Chooses the next activity from the flags. Multi mode with login goes to LoginActivity and
	 * without login to AppActivity. Event mode with login goes to LoginActivity; without login it
	 * goes to ContainerActivity after saving NO_LOGIN_USER and an empty password for the event.
	 */
	private void lanciaActivityPrincipale(boolean lanciaMulti, boolean login, boolean registrazione, boolean accessCode,
			boolean fToken) {

		Intent intenLogin = null;
		Log.i("PreLogin", "Avrei dovuto fare il login? " + login);

		// Push registration starts on a separate thread and does not hold up the launch.
		recuperaIdPush();

		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");
		// appMULTI is the marker written by controllaLoginApp. Mapping it to 0 gives multi mode
		// the same key suffix as the preferences written earlier, for example fToken0.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		if (lanciaMulti) {
			if (login) {
				intenLogin = new Intent(this, LoginActivity.class);
				intenLogin.putExtra("loginAMulti", true);
				intenLogin.putExtra("fRegistrazione", registrazione);
				intenLogin.putExtra("fAccesscode", accessCode);
				intenLogin.putExtra("fToken" + idEvento, fToken);

			} else {
				intenLogin = new Intent(this, AppActivity.class);
			}
		} else {
			// controllo se ha a true il login. in tal caso lo mando nella login
			// dell'evento
			if (login) {
				intenLogin = new Intent(this, LoginActivity.class);
				intenLogin.putExtra("eventoInMulti", inMultiEvento);
				intenLogin.putExtra("loginAMulti", false);
				intenLogin.putExtra("fRegistrazione", registrazione);
				intenLogin.putExtra("fAccesscode", accessCode);
				intenLogin.putExtra("fToken" + idEvento, fToken);
			} else {
				// se e' a false vado direttamente nella activity con i
				// pulsanti ma non
				// sono loggato
				Editor edi = prefs.edit();
				edi.putString(getString(R.string.username_salvato) + idEvento, NO_LOGIN_USER);
				// EMAIL0 is written only when it is empty, so an existing saved email is kept.
				if ("".equals(prefs.getString("com.pellaTia.apptc20.EMAIL0", ""))) {
					edi.putString("com.pellaTia.apptc20.EMAIL0", NO_LOGIN_USER);
				}
				edi.putString(getString(R.string.password_salvata) + idEvento, "");
				edi.commit();
				intenLogin = new Intent(this, ContainerActivity.class);
				intenLogin.putExtra("eventoInMulti", inMultiEvento);
			}

		}

		// Notification extras are forwarded only when the ids array is present, and imgUrl is
		// passed on under the name url.
		String[] ids = getIntent().getStringArrayExtra("ids");
		if (ids != null) {
			intenLogin.putExtra("ids", ids);
			intenLogin.putExtra("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
			if (getIntent().hasExtra("idInfo")) {
				intenLogin.putExtra("idInfo", getIntent().getStringExtra("idInfo"));
			}
			if (getIntent().hasExtra("idSurvey")) {
				intenLogin.putExtra("idSurvey", getIntent().getStringExtra("idSurvey"));
			}
			intenLogin.putExtra("titolo_actionbar", getIntent().getStringExtra("titolo_actionbar"));
			intenLogin.putExtra("url", getIntent().getStringExtra("imgUrl"));
		}

		String mailMittente = getIntent().getStringExtra("mailMittente");
		if (mailMittente != null) {
			intenLogin.putExtra("mailMittente", mailMittente);
		}

		boolean hasNewsInfo = getIntent().hasExtra("idNews");
		if (hasNewsInfo) {
			// idNews is forwarded together with the intent's idEvento.
			intenLogin.putExtra("idNews", getIntent().getStringExtra("idNews"));
			intenLogin
					.putExtra("idEvento", getIntent().getStringExtra("idEvento"));
		}
		if (!devoGirare){
			Log.v("PRE_LOGIN", "lancio actvivity");
			// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new one, so
			// the caller of PreLoginActivity receives its result. Finishing then removes this
			// screen from the back stack.
			intenLogin.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intenLogin);
			this.finish();
		}
	}

	/**
	 * Registers the push id for the current event and the EMAIL0 address on a new thread. Both
	 * values are read from preferences when the thread runs.
	 */
	public void recuperaIdPush() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				GestoreSottoscrizioni gs = new GestoreSottoscrizioni(PreLoginActivity.this);
				SharedPreferences sp = getSharedPreferences("com.pellaTia.apptc20", Activity.MODE_PRIVATE);
				String idEvento = StringUtils.getIdEvento(sp);
				String emailDelegato = sp.getString("com.pellaTia.apptc20.EMAIL0", "");
				gs.registraIdPush(idEvento, emailDelegato);

			}
		}).start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Builds a TLS context with default key and trust managers (both arguments are null) and a new
	 * SecureRandom. Its socket factory becomes the process-wide default for later
	 * HttpsURLConnection instances, and failures are only printed.
	 */
	public static void disableSSLCertificateChecking() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}


}
