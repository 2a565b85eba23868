// A stand-in for firebase-messaging's FirebaseMessagingService, used because push delivery needs Google's servers, which are not reachable here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's push service. A data message is delivered by starting the service with an
 * Intent whose extras are the message's data (each extra becomes one key of the map), or by calling
 * onMessageReceived directly on a created service. It runs on the main thread.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * Main thread here; the library calls it on a worker thread.
	 */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Map<String, String> data = new HashMap<>();
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value != null) {
					data.put(key, String.valueOf(value));
				}
			}
		}
		onMessageReceived(new RemoteMessage(data));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
