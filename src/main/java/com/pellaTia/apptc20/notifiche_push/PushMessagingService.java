package com.pellaTia.apptc20.notifiche_push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Entry of the app's pushes: hands the data of each push to PushNotificationManager, which sends it
 * on as the app's GOT_PUSH broadcast.
 */
public class PushMessagingService extends FirebaseMessagingService {

	// One manager for the whole process, so that it keeps only one SecondaryBroadcastReceiver
	// registered across pushes.
	private static PushNotificationManager pushNotificationManager;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Built with the Application rather than this service, because the static manager outlives
		// the service instance.
		if (pushNotificationManager == null) {
			pushNotificationManager = new PushNotificationManager(getApplication());
		}
		// This push's data replaces the previous one before it is sent on.
		pushNotificationManager.setParameters(remoteMessage.getData());
		pushNotificationManager.inviaNotifica();
	}
}
