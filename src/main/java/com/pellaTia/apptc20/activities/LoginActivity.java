/*
 * Runs the login screen. On creation it logs in straight away if shared preferences hold a
 * username and password for the current event; otherwise it shows a layout with a tinted banner, a
 * rotating sponsor image and a login fragment. Login, access-code checks, registration and
 * password reset each start an asynchronous task through TaskRunner. Their callbacks read or
 * rewrite the same preference file, then either call faiLogin again or open the main activity and
 * finish this one. Registration first fetches a release form; when one exists, the user passes
 * through LiberatoriaActivity and registration resumes in onActivityResult.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithExceptionAndContext;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.AccesscodeFragment;
import com.pellaTia.apptc20.fragments.LoginFragment;
import com.pellaTia.apptc20.fragments.RegistraUtenteFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.CheckTokenManager;
import com.pellaTia.apptc20.utils.ResetPasswordTask;
import com.pellaTia.apptc20.utils.ResetUsernameTask;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Receives the buttons of the login fragment (login, reset password, register) and of the
 * registration fragment. The fields below are shared between the lifecycle methods and the async
 * callbacks created here.
 */
public class LoginActivity extends Activity implements
		LoginFragment.OnLoginPressedListener, RegistraUtenteFragment.OnRegisterPressedListener {

	/**
	 * Created in onResume and unregistered in onPause, both under checkconnection, so the flag
	 * must hold the same value across the pair of calls.
	 */
	private BroadcastReceiver receiver;
	private boolean checkconnection = false;
	/**
	 * Event id read in onCreate and appended to most preference keys (saved username, password,
	 * colors), so each event keeps its own credentials.
	 */
	private String idEvento;
	/**
	 * Chooses the multi-app path throughout: the MULTIApp settings file, the package name instead
	 * of idEvento in server URLs, and AppActivity instead of ContainerActivity after login.
	 */
	private boolean loginAMulti;
	/**
	 * Launching intent; its extras become fragment arguments and are forwarded to the next
	 * activity after a successful login.
	 */
	private Intent oldIntent;
	private SharedPreferences prefs;
	private ImageView banner;
	/**
	 * Handed to ContainerActivity.impostaImmaginiBanner in the single-event branch and cycled by
	 * timerSponsorRunnable; start is the index of the next bitmap to show.
	 */
	private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
	private ImageView sponsor;
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	private int start = 0;
	/**
	 * Read from the extra named fToken followed by idEvento; when true, registraUtente requires a
	 * token check even for a new registration.
	 */
	private boolean fToken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The same preference file name is used everywhere, so values written by the static
		// faiLogin are visible here.
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = StringUtils.getIdEvento(prefs);
		// Keys are the resource string followed by idEvento; for event 12, the saved username is
		// under that string plus 12. An empty default means nothing is saved.
		String username = prefs.getString(
				getString(R.string.username_salvato) + idEvento, "");
		String password = prefs.getString(
				getString(R.string.password_salvata) + idEvento, "");

		Log.w("LOGIN", "IdEvento: " + idEvento + "user: " + username);

		oldIntent = getIntent();

		loginAMulti = oldIntent.getBooleanExtra("loginAMulti", false);
		fToken = oldIntent.getBooleanExtra("fToken" + idEvento, false);

		// se ci sono credenziali salvate si fa il login automatico,
		// altrimenti si mostra il layout di login
		if (!username.equals("") && !password.equals("")) {

			// Auto-login passes an empty access code and empty error text. If it fails, errorLogin
			// shows an empty toast and clears these credentials. No content view is set yet, so no
			// fragment is found, and errorLogin restarts the activity. The new instance finds no
			// saved credentials and shows the login layout.
			faiLogin(LoginActivity.this, idEvento, loginAMulti, oldIntent,
					username, password, "", "", true, null);
		} else {

			// apre il layout per chiedere all utente di inserire i
			// dati utente

			setLoginLayout();

		}

	}

	/**
	 * Builds the visible screen. Both branches load a settings XML file asynchronously, so colors
	 * and images arrive after the login fragment has already been placed below.
	 */
	public void setLoginLayout() {

		setContentView(R.layout.activity_login_layout);

		// prendo il riferimento alla banner

		banner = (ImageView) findViewById(R.id.header);

		sponsor = (ImageView) findViewById(R.id.sponsor);

		if (loginAMulti) {

			// Multi-app branch: the settings file supplies colors, which are stored and applied,
			// then the header image chosen by device type.
			AbstractOnDataFetched<File> onFileFetched = new AbstractOnDataFetched<File>() {

				@Override
				public void setDataInPageWithResult(File Result) {
					// With a null file nothing is applied and the layout keeps its own defaults.
					if (Result != null) {

						WauXMLDomParser parser;
						try {
							parser = new WauXMLDomParser(
									new FileInputStream(Result));

							applicaImpostazioni(parser);

							riempiImmagini(parser);

						} catch (Exception e) {
							// Catches parse failures too: a missing element makes getTextContent
							// throw, and a malformed color string makes Color.parseColor throw.
							ContainerActivity.handleException(e);
						}

					}
				}
			};

			TaskRunner taskRunner = new TaskRunner();
			// invoca il task
			taskRunner.executeAsync(new AsyncFileFinder(this, "MULTIApp", null,
					onFileFetched, true));

		} else {

			// Single-event branch: colors come from the HOME settings file, and banner and sponsor
			// images come through ContainerActivity.impostaImmaginiBanner.
			AbstractOnDataFetched<File> onFileFetched = new AbstractOnDataFetched<File>() {

				@Override
				public void setDataInPageWithResult(File Result) {
					if (Result != null) {

						WauXMLDomParser parser;
						try {
							parser = new WauXMLDomParser(
									new FileInputStream(Result));

							applicaImpostazioni(parser);

							int secondario = Color.parseColor(parser
									.getDirectChild("ColoreSecondario")
									.getTextContent());

							banner.setBackgroundColor(secondario);

							ContainerActivity.impostaImmaginiBanner(parser,
									LoginActivity.this, idEvento, banner,
									sponsorList);
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
				}
			};

			TaskRunner taskRunner = new TaskRunner();
			// invoca il task
			taskRunner.executeAsync(new AsyncFileFinder(this, "HOME", null,
					onFileFetched, true));

			// imposto il timer che ogni 10 secondi mostra la nuova
			// immagine di sponsor
			timerSponsorHandler = new Handler(Looper.getMainLooper());
			// Only created here; onResume posts it the first time and onPause removes it. Each run
			// shows sponsorList[start] and reposts itself after 10000 ms. With an empty list it
			// only reposts, so it keeps checking until images arrive. With 3 images, start goes 0,
			// 1, 2, 0.
			timerSponsorRunnable = new Runnable() {

				@Override
				public void run() {

					int size = sponsorList.size();
					if (size != 0) {
						sponsor.setImageBitmap(sponsorList.get(start));

						// avanza l'indice
						start = (start + 1) % size;
					}

					// reimpostamento automatico
					timerSponsorHandler.postDelayed(this, 10000);
				}
			};

		}

		// Placed in both branches. The three flags from the launching intent reach the fragment as
		// arguments and default to false when missing.
		Fragment loginFragment = new LoginFragment();

		final Bundle arguments = new Bundle();

		// creazione del Bundle
		boolean eventoInMulti = oldIntent
				.getBooleanExtra("eventoInMulti", false);
		boolean fAccesscode = oldIntent.getBooleanExtra("fAccesscode", false);
		boolean fRegistrazione = oldIntent.getBooleanExtra("fRegistrazione",
				false);

		arguments.putBoolean("eventoInMulti", eventoInMulti);
		arguments.putBoolean("fAccesscode", fAccesscode);
		arguments.putBoolean("fRegistrazione", fRegistrazione);
		loginFragment.setArguments(arguments);

		// replace, not add, so any fragment already in the container is swapped out.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, loginFragment).commit();

	}

	@Override
	public void onResetPasswordPressed() {
		// Only constructed here. On success its callback passes the email and new password to
		// finishResetPassword, which calls the reset URL and then logs in with them.
		new ResetPasswordTask(LoginActivity.this, idEvento) {

			@Override
			public void onResetTaskEndedWithSuccess(String password, String email) {
				finishResetPassword(email, password);
			}
		};
	}

	@Override
	public void onLoginPressed(String username, String password, String accessCode, String errore) {

		// apriActivity is true, so a successful login opens the next activity and finishes this
		// one.
		faiLogin(LoginActivity.this, idEvento, loginAMulti, oldIntent, username, password, accessCode, errore, true, null);

	}

	/**
	 * Static so other screens can log in with their own Context, which must be an Activity because
	 * the callbacks cast it. With both credentials non-empty, it downloads the user XML and judges
	 * success from it. Otherwise accessCode chooses between two prompts and a server check of the
	 * code. dopoLogin, when not null, is told the outcome.
	 */
	public static void faiLogin(final Context context, final String idEvento, final boolean loginAMulti,
								final Intent oldIntent, String user, String password, final String accessCode, final String errore,
								Boolean apriActivity, final DopoLoginInterface dopoLogin) {

		Log.i("USERNAME", "failogin = " + user);

		if (!user.equals("") && !password.equals("")) {
			// Only the username is trimmed; the password is sent as typed.
			final String username = user.trim();

			SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Written before the request so the success callback can read it back as email;
			// errorLogin removes it again on failure.
			editor.putString("com.pellaTia.apptc20.EMAIL0", username);
			editor.commit();

			Log.i("USERNAME", "messa mail nelle prefs = " + username
					+ " con evento = " + idEvento);

			final String loginUrl;

			// Multi-app login sends the package name where event logins send idEvento.
			loginUrl = UtentiUrlGetter.getLoginUrl(context, username, password, loginAMulti ? context.getPackageName() : idEvento);

			Log.w("LOGIN", "Provo a loggare con l'utente: " + username);
			OnDataFetchedWithExceptionAndContext<File> onFileFetched = new OnDataFetchedWithExceptionAndContext<File>(context) {

				@Override
				public void setDataInPageWithResultWithException(File File) throws Exception {
					// A null file means the download gave no result and counts as a failed login.
					if (File == null) {
						errorLogin(context, username, dopoLogin);

					} else {

						final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
						final String email = prefs.getString("com.pellaTia.apptc20.EMAIL0", "");

						Log.i("USERNAME", "gestore sottoscrizioni in login con email = " + email);
						// Registered before the response is parsed, so it happens even when the
						// item count below turns out to be zero.
						new GestoreSottoscrizioni(context).registraIdPush(
								idEvento, email);

						WauXMLDomParser parser = new WauXMLDomParser(
								new FileInputStream(File));

						// in caso di login fallito il parser
						// restituisce 0 item
						if (parser.getItemsLength() > 0) {

							// The username change runs only when all of these hold: the event asks
							// for it, the username is not a valid email, the user has not declined
							// it for this event and username, and the pair "declined for event 0
							// and users propagated" is not both true. For username mario with the
							// flag on and no decline keys, the task asks for an email.
							boolean userRichiesto = prefs.getBoolean("com.pellaTia.apptc20.fCambioUsername_"
									+ idEvento, false);

							// se e' richiesto il cambio username e lo username
							// non e' una mail, chiede la mail all'utente
							if ((userRichiesto && !StringUtils
									.isValidEmail(username)
									&& !prefs
									.getBoolean(
											"com.pellaTia.apptc20.USER_EMAIL_DENIED"
													+ idEvento + "_"
													+ username, false)
									&& !(prefs.getBoolean("com.pellaTia.apptc20.userEmailDenied_0_"
											+ username, false) && prefs
									.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti",
											false)))) {

								// Either outcome continues the login. Success saves the returned
								// value as EMAIL0 and logs in under it; stopping keeps the typed
								// username.
								new ResetUsernameTask(context, username,
										loginAMulti, idEvento, password) {
									@Override
									public void onResetTaskEndedWithSuccess(
											String result) {
										SharedPreferences.Editor editor = prefs
												.edit();

										editor.putString("com.pellaTia.apptc20.EMAIL0", result);

										editor.commit();

										finishLogin(context, result,
												password, email, dopoLogin, apriActivity);
									}

									@Override
									public void onResetTaskStopped() {

										finishLogin(context, username,
												password, email, dopoLogin, apriActivity);
									}

								};

							} else {
								finishLogin(context, username,
										password, email, dopoLogin, apriActivity);
							}

						} else {
							// fa il toast , e abilita l'utente
							// ad inserire i dati
							errorLogin(context, username, dopoLogin);
						}
					}
				}

				// Shows the caller's error text and notifies dopoLogin. It wipes EMAIL0 and this
				// event's saved credentials, so onCreate will not auto-login with them again. Then
				// it brings back a login screen: another fragment in the container is replaced by
				// a new LoginFragment; an empty container or an existing LoginFragment restarts
				// the activity.
				public void errorLogin(Context context, String username, DopoLoginInterface dopoLogin) {
					// fa il toast , e abilita l'utente ad inserire
					// i dati
					Toast.makeText(context, errore, Toast.LENGTH_SHORT).show();

					if (dopoLogin != null) {
						dopoLogin.fallito();
					}

					// elimino le prefs
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("com.pellaTia.apptc20.EMAIL0");
					editor.remove(context
							.getString(R.string.username_salvato) + idEvento);
					editor.remove(context
							.getString(R.string.password_salvata) + idEvento);
					editor.commit();

					Log.i("USERNAME", "tolta mail dalle prefs = " + username);

					// rilancia la sequenza di login
					Activity activity = (Activity) context;
					// The cast throws ClassCastException for any Context that is not an Activity.
					Fragment fragment = activity.getFragmentManager()
							.findFragmentById(R.id.fragment_container);

					if (fragment != null
							&& !LoginFragment.class.equals(fragment.getClass())) {
						Fragment loginFragment = new LoginFragment();

						final Bundle arguments = new Bundle();

						// creazione del Bundle
						boolean eventoInMulti = oldIntent.getBooleanExtra(
								"eventoInMulti", false);
						boolean fAccesscode = oldIntent.getBooleanExtra(
								"fAccesscode", false);
						boolean fRegistrazione = oldIntent.getBooleanExtra(
								"fRegistrazione", false);

						arguments.putBoolean("eventoInMulti", eventoInMulti);
						arguments.putBoolean("fAccesscode", fAccesscode);
						arguments.putBoolean("fRegistrazione", fRegistrazione);
						loginFragment.setArguments(arguments);

						activity.getFragmentManager().beginTransaction()
								.replace(R.id.fragment_container, loginFragment)
								.commit();
					} else {

						// The restarted instance reads preferences again, finds the credentials
						// removed and shows setLoginLayout.
						activity.finish();
						context.startActivity(activity.getIntent());
					}

				}

				// Saves the credentials under this event's keys. When users are propagated, it
				// also saves them under event 0 and as EMAIL0, so other events can auto-login with
				// them. For idEvento 7 with propagation on, the username and password keys are
				// written with suffixes 7 and 0.
				public void finishLogin(Context context, String result,
										String password, String email, DopoLoginInterface dopoLogin, Boolean apriActivity) {
					SharedPreferences.Editor editor = prefs.edit();

					if (prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false)) {
						// gli utenti sono propagati, quindi le credenziali
						// vengono salvate anche per l'evento 0
						editor.putString("com.pellaTia.apptc20.EMAIL0", result);
						editor.putString(context
								.getString(R.string.username_salvato) + 0,
								result);
						editor.putString(context
								.getString(R.string.password_salvata) + 0,
								password);
					}

					editor.putString(context
							.getString(R.string.username_salvato) + idEvento,
							result);
					editor.putString(context
							.getString(R.string.password_salvata) + idEvento,
							password);

					editor.commit();

					if (dopoLogin != null) {
						// dopoLogin hears of success before the email is published and before any
						// activity is opened.
						dopoLogin.risucito();
					}

					// comunico alla centrale l email
					CentraleNotificheDatiCambiati.getInstance(context)
							.setEmail(email);

					// With apriActivity false, the caller stays on its own screen and only
					// dopoLogin learns the result.
					if (apriActivity) {
						lanciaContainterActivity(context, oldIntent,
								loginAMulti);

					}
				}
			};

			TaskRunner taskRunner = new TaskRunner();
			// The response is saved as dati_utente.xml in a folder named after the event, or 0
			// when GenericUtils.propagaUtenti is set, so propagated users share one file.
			AsyncHttpToFileTask task = new AsyncHttpToFileTask(context
					.getFilesDir().getAbsolutePath()
					+ File.separator
					+ (GenericUtils.propagaUtenti ? "0" : idEvento),
					"dati_utente.xml", context, false,
					loginUrl, onFileFetched, true);

			taskRunner.executeAsync(task);

		} else {

			// Reached when the username or password is empty. A null accessCode shows the
			// email-and-password prompt, an empty one shows the prompt that also mentions the
			// access code, and any other value is checked on the server.
			if (accessCode == null) {
				Toast.makeText(context, "Inserire e-mail e password",
						Toast.LENGTH_LONG).show();
			} else if (accessCode.equals("")) {
				Toast.makeText(context,
						"Inserire e-mail e password o accesscode",
						Toast.LENGTH_LONG).show();
			} else {
				// controllo dell'accesscode

				AbstractOnDataFetchedWithContext<String> onAccessCodeChecked = new AbstractOnDataFetchedWithContext<String>(
						context) {

					@Override
					public void setDataInPageWithResult(String Result) {

						// The task yields the Codice text, or 0 on any parse or connection error.
						// The code is accepted only when it equals what the user typed.
						if (accessCode.equals(Result)) {
							Bundle arguments = new Bundle();

							arguments.putString("accesscode", accessCode);
							arguments.putString("idEvento", idEvento);
							arguments.putBoolean("loginAMulti", loginAMulti);

							// Put on the back stack so Back returns to the login fragment.
							AccesscodeFragment accesscodeFragment = new AccesscodeFragment();

							accesscodeFragment.setArguments(arguments);

							((Activity) context)
									.getFragmentManager()
									.beginTransaction()
									.replace(R.id.fragment_container,
											accesscodeFragment)
									.addToBackStack(null).commit();
						} else {
							Toast.makeText(context,
									"Accesscode non autorizzato",
									Toast.LENGTH_SHORT).show();

						}
					}
				};

				AsyncUrlConnectionTask<String> accesscodeTask = new AsyncUrlConnectionTask<String>(
						context, UtentiUrlGetter.getControllaAccesscodeUrl(context, accessCode, loginAMulti ? context.getPackageName() : idEvento),
						onAccessCodeChecked) {

					@Override
					protected String processResponse(InputStream result) {
						try {
							WauXMLDomParser parser = new WauXMLDomParser(result);
							return parser.getDirectChild("Codice").getTextContent();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return "0";
					}

					@Override
					protected String processException(Exception exception) {
						super.processException(exception);
						return "0";
					}
				};

				TaskRunner runner = new TaskRunner();
				runner.executeAsync(accesscodeTask);
			}

		}
	}

	/**
	 * Takes a View, the signature Android uses for onClick handlers. It casts the container's
	 * fragment without checking, so the container must hold an AccesscodeFragment.
	 */
	public void salvaAccessCodeClick(View view) {
		AccesscodeFragment accesscodeFragment = (AccesscodeFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_container);
		accesscodeFragment.respondSalvaClick();
	}

	/**
	 * Copies a fixed set of extras from the launching intent. eventoInMulti, ids, _V_CORPO,
	 * titolo_actionbar and url are always copied; idInfo, idSurvey, mailMittente and idNews only
	 * when present.
	 */
	static void lanciaContainterActivity(Context context, Intent oldIntent,
			boolean loginAMulti) {
		// l'utente e' loggato: creo un intent esplicito verso l'activity
		// principale e gli passo i dati dell'intent originale
		Intent newIntent;
		if (loginAMulti)
			newIntent = new Intent(context,
					AppActivity.class);
		else

			newIntent = new Intent(context, ContainerActivity.class);

		if (oldIntent != null) {

			newIntent.putExtra("eventoInMulti",
					oldIntent.getBooleanExtra("eventoInMulti", false));
			newIntent.putExtra("ids", oldIntent.getStringArrayExtra("ids"));
			newIntent.putExtra("_V_CORPO",
					oldIntent.getStringExtra("_V_CORPO"));

			if (oldIntent.hasExtra("idInfo"))
				newIntent.putExtra("idInfo",
						oldIntent.getStringExtra("idInfo"));

			if (oldIntent.hasExtra("idSurvey"))
				newIntent.putExtra("idSurvey",
						oldIntent.getStringExtra("idSurvey"));

			if (oldIntent.hasExtra("mailMittente"))
				newIntent.putExtra("mailMittente",
						oldIntent.getStringExtra("mailMittente"));
			// idEvento is copied only together with idNews.
			if (oldIntent.hasExtra("idNews")) {
				newIntent.putExtra("idNews",
						oldIntent.getStringExtra("idNews"));
				newIntent.putExtra("idEvento",
						oldIntent.getStringExtra("idEvento"));

			}

			newIntent.putExtra("titolo_actionbar",
					oldIntent.getStringExtra("titolo_actionbar"));

			newIntent.putExtra("url", oldIntent.getStringExtra("url"));

		}

		// FORWARD_RESULT sends any result set by the new activity to whoever started this login
		// activity for a result, since this one finishes right after.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		// chiamata per aprire l'intent
		context.startActivity(newIntent);

		// chiudo l'activity di login
		((Activity) context).finish();
	}

	@Override
	protected void onResume() {

		// Resets the rotation to the first image and starts the timer 10 s later; onPause removes
		// it, so only one chain of posts runs.
		super.onResume();
		// fa partire il broadcast receiver se la connessione e' da monitorare
		if (checkconnection) {

			receiver = new ConnectionChangeReceiver();
			registerReceiver(receiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));

		}

		start = 0;

		// sponsorList stays empty until setLoginLayout has loaded images, which also keeps the
		// sponsor view, found only there, from being used before then.
		if (sponsorList.size() != 0)
			sponsor.setImageBitmap(sponsorList.get(start));

		// Null in the multi-app branch and when onCreate went straight to auto-login, so no
		// rotation runs in those cases.
		if (timerSponsorHandler != null)
			timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (checkconnection) {
			this.unregisterReceiver(receiver);

		}

		if (timerSponsorHandler != null)
			timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	/**
	 * Reacts when the networkInfo extra reports connected or connecting. It repeats the login with
	 * this event's saved credentials unless the saved username is NO_LOGIN. The null access code
	 * means empty credentials produce only a prompt toast.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkinfo = (NetworkInfo) intent.getExtras().get(
					"networkInfo");

			if (networkinfo.isConnectedOrConnecting()) {
				// riesegue il login quando ritorna la connessione

				SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20",
						Context.MODE_PRIVATE);
				String username = prefs.getString(
						getString(R.string.username_salvato) + idEvento, "");
				String password = prefs.getString(
						getString(R.string.password_salvata) + idEvento, "");

				if (!"NO_LOGIN".equals(username))
					onLoginPressed(username, password, null,
							"Credenziali non pi\u00f9 valide");
			}
		}
	}

	/**
	 * Both colors are parsed before anything is written, so a bad value throws before the
	 * preferences change. secondario is stored as SFONDO and principale as PRINCIPALE for this
	 * event, then used to tint the banner. Color.parseColor expects a form such as #RRGGBB.
	 */
	private void applicaImpostazioni(WauXMLDomParser parser) {
		int principale = Color.parseColor(parser.getDirectChild("ColorePrincipale").getTextContent());
		int secondario = Color.parseColor(parser.getDirectChild("ColoreSecondario").getTextContent());


		SharedPreferences.Editor editor = getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE).edit();
		editor.putInt("com.pellaTia.apptc20.SFONDO" + idEvento, secondario);
		editor.putInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, principale);
		editor.commit();

		banner.setBackgroundColor(secondario);
	
		findViewById(R.id.fragment_container).refreshDrawableState();

	}

	/**
	 * Chooses the header image from the Resources elements: headerSmartphone when the deviceName
	 * resource contains PHONE, otherwise headerTablet. An empty path leaves the banner image
	 * untouched.
	 */
	private void riempiImmagini(WauXMLDomParser parser)
			throws ParserConfigurationException, SAXException, IOException {

		NodeList listResources = parser
				.getAllDirectChildWithName("Resources");

		WauXMLDomParser resourceParser = new WauXMLDomParser(listResources,
				null, null, (String) null);

		// qui devo inserire l'url dell'immagine in base al device
		String imagePath = "";
		if (getString(R.string.deviceName).contains("PHONE")) {
			// risorsa telefono

			imagePath = StringUtils.getFileUrlFromXml(resourceParser,
					listResources, "headerSmartphone");

		} else {
			// risorsa tablet
			imagePath = StringUtils.getFileUrlFromXml(resourceParser,
					listResources, "headerTablet");
		}

		if (!"".equals(imagePath)) {

			// c'e' il percorso, quindi recupera l'immagine e la mette
			// nel banner

			AbstractOnDataFetched<File> onFileFetched = new AbstractOnDataFetched<File>() {

				@Override
				public void setDataInPageWithResult(File Result) {
					if (Result != null) {
						// Decodes the fetched file and sets it as the banner image, drawn over the
						// color set by applicaImpostazioni.
						Bitmap myBitmap = BitmapFactory
								.decodeFile(Result.getAbsolutePath());

						banner.setImageBitmap(myBitmap);
					}
				}
			};

			TaskRunner taskRunner = new TaskRunner();
			// invoca il task
			AsyncFileFinder fileFinder = new AsyncFileFinder(this, imagePath,
					null, onFileFetched, false);
			taskRunner.executeAsync(fileFinder);
		}

		sponsor = (ImageView) findViewById(R.id.sponsor);

	}

	@Override
	public void onRegistramiPressed() {
		// Replaced without a back stack entry, so Back leaves the activity instead of returning to
		// the login fragment.
		Fragment registraUtenteFragment = new RegistraUtenteFragment();

		final Bundle arguments = new Bundle();

		// creazione del Bundle

		arguments.putBoolean("loginAMulti", loginAMulti);
		registraUtenteFragment.setArguments(arguments);

		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, registraUtenteFragment)
				.commit();

	}

	@Override
	public void onRegisterPressed(final String nome, final String cognome,
			final String mail, final String password, final String aggiunta,
			Boolean nuovaRegistrazione) {

		// Registration from the plain form carries no access code.
		onRegisterPressed(nome, cognome, mail, password, aggiunta, nuovaRegistrazione, null);

	}

	/**
	 * First downloads the release form, the app or event variant according to loginAMulti. If the
	 * response has a ContextId, the user goes to LiberatoriaActivity and registration resumes in
	 * onActivityResult. A null stream or a missing ContextId registers right away.
	 */
	@Override
	public void onRegisterPressed(final String nome, final String cognome,
			final String mail, final String password, final String aggiunta,
			final Boolean nuovaRegistrazione, final String accesscode) {

		XmlUrlCreator creator = new XmlUrlCreator(this, null, idEvento);

		String liberatoriaUrl = creator.getRemoteUrl(loginAMulti ? XmlUrlCreator.LIBERATORIA_APP
				: XmlUrlCreator.LIBERATORIA_EVENTO);
		AbstractOnDataFetchedWithContext<InputStream> onStreamFetched = new AbstractOnDataFetchedWithContext<InputStream>(
				this) {

			@Override
			public void setDataInPageWithResult(InputStream Result) {
				try {

					if (Result != null) {
						WauXMLDomParser parser = new WauXMLDomParser(Result);

						if (parser.getDirectChild("ContextId") != null) {
							// ho reperito la liberatoria

							Intent liberatoriaIntent = preparaIntentLiberatoria(
									parser, LoginActivity.this, nome, cognome,
									mail, password, aggiunta, nuovaRegistrazione);

							// The access code is not put into this intent, so registration after
							// the release form runs with a null access code.
							startActivityForResult(liberatoriaIntent, 0);
						} else {

							LoginActivity.this.registraUtente(nome, cognome,
									mail, password, aggiunta, nuovaRegistrazione, accesscode);

						}
					} else {
						LoginActivity.this.registraUtente(nome, cognome, mail,
								password, aggiunta, nuovaRegistrazione, accesscode);

					}
				} catch (ParserConfigurationException | SAXException
						| IOException e) {
					// Parse errors are only printed; registration neither proceeds nor shows a
					// message.
					e.printStackTrace();
				}

			}
		};

		AsyncUrlConnectionTask<InputStream> asyncUrlConnectionTask = new AsyncUrlConnectionTask<InputStream>(
				this, liberatoriaUrl, onStreamFetched) {

			@Override
			protected InputStream processResponse(InputStream result) {
				// Hands the raw stream to the callback, which parses it.
				return result;
			}
		};

		TaskRunner taskRunner = new TaskRunner();
		taskRunner.executeAsync(asyncUrlConnectionTask);

	}

	/**
	 * Packs the release form into a map with Id, Contenuto, TestoAccetto and TestoNonAccetto, plus
	 * one such map per UsiL10n entry, and adds the user data to a LiberatoriaActivity intent. The
	 * accept and decline texts and the ids go through Html.fromHtml to become plain text, while
	 * Contenuto keeps its raw text. Missing optional elements become empty strings; a missing
	 * Contenuto throws.
	 */
	public static Intent preparaIntentLiberatoria(WauXMLDomParser parser,
			Context context, String nome, String cognome, String mail,
			String password, String aggiunta, Boolean nuovaRegistrazione) {
		Map<String, String> liberatoria = new HashMap<String, String>();

		String contenuto = parser.getDirectChild("Contenuto").getTextContent();

		Node testoAccettoNode = parser.getDirectChild("TestoAccetto");
		String testoAccetto = testoAccettoNode == null ? ""
				: testoAccettoNode.getTextContent();

		testoAccetto = Html.fromHtml(testoAccetto).toString();

		Node testoNonAccettoNode = parser.getDirectChild("TestoNonAccetto");
		String testoNonAccetto = testoNonAccettoNode == null ? ""
				: testoNonAccettoNode.getTextContent();

		testoNonAccetto = Html.fromHtml(testoNonAccetto).toString();

		Node contextIdNode = parser.getDirectChild("ContextId");
		String contextId = contextIdNode == null ? ""
				: contextIdNode.getTextContent();

		contextId = Html.fromHtml(contextId).toString();

		liberatoria.put("Id", contextId);
		liberatoria.put("Contenuto", contenuto);
		liberatoria.put("TestoAccetto", testoAccetto);
		liberatoria.put("TestoNonAccetto", testoNonAccetto);

		NodeList listUsi = parser.getAllDirectChildWithName("UsiL10n");

		ArrayList<Map<String, String>> listaUsi = new ArrayList<Map<String, String>>();

		if (listUsi != null && listUsi.getLength() > 0) {
			WauXMLDomParser parserUsi = new WauXMLDomParser(listUsi, null,
					null, (String) null);

			// Each entry is looked up by its item id, and its child elements are read the same way
			// as the top-level form.
			for (int i = 0; i < parserUsi.getItemsLength(); i++) {
				Map<String, String> uso = new HashMap<String, String>();

				// prendo il codice
				String keyUso = parserUsi.getItemIdByIndex(i);
				Node node = parserUsi.getItem(keyUso);
				String contenutoUso = parserUsi.getChildWithName(node,
						"Contenuto").getTextContent();

				Node testoAccettoNodeUso = parserUsi.getChildWithName(node,
						"TestoAccetto");
				String testoAccettoUso = testoAccettoNodeUso == null ? ""
						: testoAccettoNodeUso.getTextContent();
				testoAccettoUso = Html.fromHtml(testoAccettoUso).toString();

				Node testoNonAccettoNodeUso = parserUsi.getChildWithName(node,
						"TestoNonAccetto");

				String testoNonAccettoUso = testoNonAccettoNodeUso == null ? ""
						: testoNonAccettoNodeUso.getTextContent();

				testoNonAccettoUso = Html.fromHtml(testoNonAccettoUso)
						.toString();

				Node nodeId = parserUsi.getChildWithName(node, "Id");

				String id = nodeId == null ? "" : nodeId.getTextContent();

				id = Html.fromHtml(id).toString();

				uso.put("Id", id);
				uso.put("Contenuto", contenutoUso);
				uso.put("TestoAccetto", testoAccettoUso);
				uso.put("TestoNonAccetto", testoNonAccettoUso);

				listaUsi.add(uso);

			}
		}

		Intent intent = new Intent(context, LiberatoriaActivity.class);
		// The casts select the Serializable overload of putExtra; HashMap and ArrayList both
		// implement Serializable.
		intent.putExtra("liberatoria", (Serializable) liberatoria);
		intent.putExtra("usi", (Serializable) listaUsi);
		intent.putExtra("nome", nome);
		intent.putExtra("cognome", cognome);
		intent.putExtra("mail", mail);
		intent.putExtra("password", password);
		intent.putExtra("aggiunta", aggiunta);
		intent.putExtra("nuovaRegistrazione", nuovaRegistrazione);
		return intent;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returned data starts registration whatever the resultCode; with null data nothing
		// happens.
		if (data != null) {

			String nome = data.getStringExtra("nome");
			String cognome = data.getStringExtra("cognome");
			String mail = data.getStringExtra("mail");
			String password = data.getStringExtra("password");
			String aggiunta = data.getStringExtra("aggiunta");

			// Defaults to true, meaning a new registration, when the extra is missing.
			Boolean nuovaRegistrazione = data.getBooleanExtra(
					"nuovaRegistrazione", true);

			registraUtente(nome, cognome, mail, password, aggiunta,
					nuovaRegistrazione, null);
		}

	}

	/**
	 * For a repeat registration, or when fToken is set, the email must first pass
	 * CheckTokenManager's registration token check, and finishRegistration runs only from its
	 * success callback. A new registration without fToken goes straight on. nuovaRegistrazione is
	 * unboxed, so it must not be null.
	 */
	private void registraUtente(final String nome, final String cognome,
			final String mail, final String password, final String aggiunta,
			Boolean nuovaRegistrazione, final String accesscode) {
		if (!nuovaRegistrazione || fToken) {
			new CheckTokenManager(this, mail, idEvento,
					CheckTokenManager.TOKEN_REGISTRAZIONE) {

				@Override
				public void tokenVerifiedWithSuccess() {
					finishRegistration(nome, cognome, mail, password, aggiunta, accesscode);
				}
			};

		} else {
			finishRegistration(nome, cognome, mail, password, aggiunta, accesscode);
		}

	}

    /**
     * The reset goes to the package name or idEvento, as in login, and ends like registration.
     */
    private void finishResetPassword(final String mail, final String password) {
        finishRegistrationOrResetPassword(mail, password, UtentiUrlGetter
                .getResetPasswordUrl(LoginActivity.this, mail, password, loginAMulti ? getPackageName() : idEvento));
    }

    private void finishRegistration(final String nome, final String cognome,
			final String mail, final String password, final String aggiunta, String accesscode) {

		// Builds the registration URL from all form fields and the access code, which may be null.
		String registraUtenteUrl = UtentiUrlGetter.getRegistraUtenteUrl(LoginActivity.this, loginAMulti, nome, cognome, mail, password, accesscode, loginAMulti ? getPackageName() : idEvento, aggiunta);
		finishRegistrationOrResetPassword(mail, password, registraUtenteUrl);

	}

	/**
	 * Shared ending of registration and password reset. It calls url and counts success only when
	 * the returned Password equals the one sent. On success it saves the email as EMAIL0,
	 * publishes it and logs in with it. Sending abc and getting back Password abc gives ok; any
	 * other value, a missing element or a parse error gives error and a toast.
	 */
	private void finishRegistrationOrResetPassword(final String mail, final String password, String url) {
        AbstractOnDataFetchedWithContext<String> onStringFetched = new AbstractOnDataFetchedWithContext<String>(
                LoginActivity.this) {

            @Override
            public void setDataInPageWithResult(String Result) {

                if ("ok".equals(Result)) {
                    // salva la mail e fa il login con le nuove credenziali
                    SharedPreferences.Editor editor = LoginActivity.this.prefs.edit();
                    editor.putString("com.pellaTia.apptc20.EMAIL0", mail);
                    editor.commit();

                    Log.i("USERNAME", "messa mail nelle prefs (registrazione) = " + mail);

                    // comunico alla centrale l email
                    CentraleNotificheDatiCambiati.getInstance(context)
                            .setEmail(mail);

                    // The null access code means a failed login shows this error text through
                    // errorLogin.
                    faiLogin(context, idEvento, loginAMulti, oldIntent,
                            mail, password, null,
                            "Errore nell'inserimento delle credenziali",
                            true, null);
                } else {
                    Toast.makeText(context,
                            "Errore nel programma, impossibile inserire l'utente",
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        AsyncUrlConnectionTask<String> urlConnectionTask = new AsyncUrlConnectionTask<String>(
                this, url, onStringFetched) {

            @Override
            protected String processResponse(InputStream result) {

                WauXMLDomParser parser;
                try {
                    parser = new WauXMLDomParser(result);
                    String pwd = parser.getDirectChild("Password")
                            .getTextContent();
                    if (password.equals(pwd)) {
                        return "ok";
                    } else {
                        return "error";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "error";
            }
        };

        TaskRunner runner = new TaskRunner();
        runner.executeAsync(urlConnectionTask);

    }

}
