// A stand-in for firebase-iid's FirebaseInstanceId, used because the push token needs Google's servers, which are not reachable here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Makes the push token on the device (a random UUID) the first time it is asked for and keeps it in
 * SharedPreferences, so every later call gives the same token.
 */
public final class FirebaseInstanceId {

	private static final String PREFS = FirebaseInstanceId.class.getName();
	private static final String TOKEN_KEY = "token";
	private static FirebaseInstanceId instance;

	private FirebaseInstanceId() {
	}

	/**
	 * Never fails here; the library throws IllegalStateException when the default FirebaseApp is
	 * not initialized.
	 */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/** A completed Task: with the token, or failed when the application context cannot be had. */
	public Task<InstanceIdResult> getInstanceId() {
		Context context;
		try {
			// getInstance() takes no Context; the library gets one from its own init provider, this
			// stand-in asks the process for its Application.
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return Tasks.forException(e);
		}
		if (context == null) {
			return Tasks.forException(new IllegalStateException("no application"));
		}
		final String token;
		synchronized (this) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String kept = prefs.getString(TOKEN_KEY, "");
			if ("".equals(kept)) {
				kept = UUID.randomUUID().toString();
				prefs.edit().putString(TOKEN_KEY, kept).commit();
			}
			token = kept;
		}
		return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
