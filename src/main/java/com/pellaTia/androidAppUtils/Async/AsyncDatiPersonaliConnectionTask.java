/*
 * Verifies a user's password against an XML reply. processResponse parses the reply and yields
 * "ok" when its Password child matches the password given, else "error". On any result other than
 * "error", the anonymous listener saves the username as the stored email, updates
 * CentraleNotificheDatiCambiati, runs the finalize task and then logs in through LoginActivity. On
 * "error" it only shows a toast.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.InputStream;

public class AsyncDatiPersonaliConnectionTask extends
		AsyncUrlConnectionTask<String>
{

	String username;
	String password;
	Boolean sonoInMulti;
	private DopoLoginInterface dopoLog;
	private Boolean riapriContainer;

	public AsyncDatiPersonaliConnectionTask(Context context, String username,
			String password, Boolean sonoInMulti, Boolean riapriContainer,
			DopoLoginInterface dopoLog, String sezione, final InterfaceDatiPersonaliFinalize finalizeTask)
	{
		super(context, sezione, new AbstractOnDataFetched<String>()
		{

			@Override
			public void setDataInPageWithResult(String result)
			{
				// Anything other than the literal "error" counts as success.
				if (!result.equals("error"))
				{
					SharedPreferences prefs = context
							.getSharedPreferences("com.pellaTia.apptc20", 0);
					// The event id is read before the editor writes, and passed on to the login
					// call.
					String ideve = StringUtils.getIdEvento(prefs);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("com.pellaTia.apptc20.EMAIL0", username);
					// commit writes synchronously, so the email is stored before the notifier and
					// the login run.
					editor.commit();
					CentraleNotificheDatiCambiati.getInstance(context).setEmail(username);
					// finalizeTask runs before the login is started.
					finalizeTask.finalizeTask();
					LoginActivity.faiLogin(context, ideve, sonoInMulti, null,
							username, password, null,
							"Errore nell'inserimento delle credenziali",
							riapriContainer, dopoLog);
				}
				else
				{
					Toast.makeText(context,
							"Errore nel programma, impossibile inserire l'utente",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// The listener above uses the captured constructor arguments; these fields serve
		// processResponse, which reads password from here when the task runs.
		this.username = username;
		this.password = password;
		this.sonoInMulti = sonoInMulti;
		this.dopoLog = dopoLog;
		this.riapriContainer = riapriContainer;
	}

	/**
	 * Returns "ok" when the reply holds the user with the password sent, else "error" (as the
	 * login screen reads the same calls).
	 */
	@Override
	protected String processResponse(final InputStream resp)
	{
		try
		{
			WauXMLDomParser parser = new WauXMLDomParser(resp);

			return password.equals(parser.getDirectChild("Password")
					.getTextContent()) ? "ok" : "error";
		}
		catch (Exception e)
		{
			// Parse or lookup failures are printed and end in "error", so this method never
			// returns null.
			e.printStackTrace();
		}
		return "error";
	}
}
