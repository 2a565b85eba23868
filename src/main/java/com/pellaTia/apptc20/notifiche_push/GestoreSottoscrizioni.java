/*
 * Registers the device's Firebase instance-ID token with the server's "androidpushtoken" endpoint.
 * The push ID is kept in a private SharedPreferences file named after this class. registraIdPush
 * starts the process only when that stored ID is empty. It then asks Firebase for the token
 * asynchronously, and on success writes the preference and calls sendToServer. sendToServer issues
 * one asynchronous GET with the given event as ContextId. For the generic context "0" it also
 * issues one GET per event id listed in the events file, and each response's Token element is
 * logged.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetchedWithContext;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GestoreSottoscrizioni {
	private String TAG = GestoreSottoscrizioni.class.getSimpleName();
	private Context mContext = null;
	public static final String ID_PUSH_KEY = "ID_PUSH_KEY";

	private static final String DEFAULT_SENDER_ID = "YOUR_SENDER_ID";
	private String mSenderId = DEFAULT_SENDER_ID;

	/**
	 * With no Context, getIdPushFromPrefereces returns "" and registraIdPush does nothing.
	 */
	public GestoreSottoscrizioni()
	{
	}

	public void setSenderId(String senderId) {
		mSenderId = senderId;
	}

	public GestoreSottoscrizioni(Context context) {
		mContext = context;
		// The sender id comes from the project_number string resource whenever a Context is
		// supplied.
		mSenderId = context.getResources().getString(R.string.project_number);
	}

	/**
	 * Returns "" when there is no Context or no stored value, so "" means nothing is registered
	 * yet.
	 */
	public String getIdPushFromPrefereces() {
		if (mContext != null) {
			SharedPreferences prefs = mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
			String idPush = prefs.getString(ID_PUSH_KEY, "");
			Log.i(GestoreSottoscrizioni.class.getName(), "Il mio id push e' " + idPush);

			return idPush;
		}

		return "";

	}

	public void registraIdPush(final String idEvento, final String email) {
		Log.i("USERNAME", "registra id_push email = "+email);
		// A null email is sent as an empty Email parameter.
		if (mContext != null) {
			String mailF = email;
			if(mailF == null) {
				mailF = "";
			}
			String idPush = getIdPushFromPrefereces();
			// Registration runs only while no push ID is stored; a stored non-empty ID makes this
			// call do nothing.
			if ("".equals(idPush)) {
				final String mail = mailF;
				// The listener runs later, when the Firebase task completes, so registraIdPush
				// returns before any request is made.
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								// On failure it only logs and returns, so nothing is stored and
								// nothing is sent.
								if (!task.isSuccessful()) {
									Log.w(TAG, "getInstanceId failed", task.getException());
									return;
								}

								// Get new Instance ID token
								String token = task.getResult().getToken();

								SharedPreferences.Editor editor = mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE).edit();
								editor.putString(ID_PUSH_KEY, idPush);
								editor.commit();

								sendToServer(token,idEvento,mail);
							}
						});
			}



		}
	}

	private void sendToServer(String idToken, String idEvento, String email) {
		// An empty or null token sends nothing.
		if (idToken != null && !"".equals(idToken)) {
			String eventoFromChioscoPush = idEvento;
			String email_f = email;

			// "appMULTI", "0" and "" all mean the generic context "0". For example, "appMULTI"
			// registers once per listed event and once with ContextId=0, while "42" sends only the
			// single request below.
			if (eventoFromChioscoPush.equals("appMULTI") || eventoFromChioscoPush.equals("0") || eventoFromChioscoPush.equals(""))
				eventoFromChioscoPush = "0";

			if (eventoFromChioscoPush.equals("0")) {
				AbstractOnDataFetchedWithContext<File> onFileFinded = new AbstractOnDataFetchedWithContext<File>(mContext) {
					@Override
					public void setDataInPageWithResult(File downloadedFile) {
						// A null file means the events file was not found, so no per-event
						// registration happens.
						if (downloadedFile != null) {
							try {
								WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(downloadedFile));
								// Each string returned for the ("item", "Id") pair becomes the
								// ContextId of one request.
								String[] eventiIds = domParser.getAllChildsWithNameTagValue("item", "Id").toArray(new String[0]);

								for (String id : eventiIds) {
									AbstractOnDataFetched<String> registraPushOnEventFetched = new AbstractOnDataFetched<String>() {
										@Override
										public void setDataInPageWithResult(String tokenFromServer) {
											Log.i(GestoreSottoscrizioni.class.getName(), "Inserimento idPush =" + tokenFromServer);

										}
									};

									TaskRunner taskRunner = new TaskRunner();

									// LinguaId is the default locale's three-letter ISO 639-2 code
									// in upper case, for example "ITA" for Italian. IdDevice is
									// Settings.Secure.ANDROID_ID.
									String url = mContext.getResources().getString(R.string.indirizzo) + "androidpushtoken?" +
											"ContextId=" + id + "&" +
											"Token=" + idToken + "&" +
											"Email=" + email_f + "&" +
											"AndroidApplicationId=" + mContext.getApplicationContext().getPackageName() + "&" +
											"LinguaId=" + Locale.getDefault().getISO3Language().toUpperCase() + "&" +
											"IdDevice=" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

									taskRunner.executeAsync(new AsyncUrlConnectionTask<String>(mContext, url, registraPushOnEventFetched) {
										@Override
										protected String processResponse(InputStream inputStream) {
											// Any failure while parsing the response is passed to
											// ContainerActivity.handleException, and null is
											// returned.
											try {
												WauXMLDomParser generalSettingsXmlParser = new WauXMLDomParser(inputStream);
												String result = generalSettingsXmlParser.getDirectChild("Token").getTextContent();

												return result;
											} catch (Exception e) {
												ContainerActivity.handleException(e);
												return null;
											}
										}
									});
								}
							} catch (ParserConfigurationException | SAXException | IOException e) {
								// If the events file fails to parse, no per-event request is sent,
								// but the ContextId request below is unaffected.
								e.printStackTrace();
							}
						}
					}
				};

				// Registra il token per ogni evento presente in Eventi.xml
				new TaskRunner().executeAsync(new AsyncFileFinder(mContext, XmlUrlCreator.EVENTI, null, onFileFinded, true));
			}

			// This request runs for every event value, including "0", in addition to the per-event
			// requests started above.
			AbstractOnDataFetched<String> registraPushOnEventFetched = new AbstractOnDataFetched<String>() {
				@Override
				public void setDataInPageWithResult(String tokenFromServer) {
					Log.i(GestoreSottoscrizioni.class.getName(), "Inserimento idPush =" + tokenFromServer);

				}
			};

			TaskRunner taskRunner = new TaskRunner();

			// Built the same way as the per-event URL, using the normalized event id as ContextId.
			String url = mContext.getResources().getString(R.string.indirizzo) + "androidpushtoken?" +
					"ContextId=" + eventoFromChioscoPush + "&" +
					"Token=" + idToken + "&" +
					"Email=" + email_f + "&" +
					"AndroidApplicationId=" + mContext.getApplicationContext().getPackageName() + "&" +
					"LinguaId=" + Locale.getDefault().getISO3Language().toUpperCase()+ "&" +
					"IdDevice="+ Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			taskRunner.executeAsync(new AsyncUrlConnectionTask<String>(mContext, url, registraPushOnEventFetched) {
				@Override
				protected String processResponse(InputStream inputStream) {
					// Returns the text of the response's direct Token child. Any exception,
					// including a missing element, is handled and yields null.
					try {
						WauXMLDomParser generalSettingsXmlParser = new WauXMLDomParser(inputStream);
						String result = generalSettingsXmlParser.getDirectChild("Token").getTextContent();

						return result;
					} catch (Exception e) {
						ContainerActivity.handleException(e);
						return null;
					}
				}
			});
		}

	}
}
