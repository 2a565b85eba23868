package com.pellaTia.apptc20.notifiche_push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;

/**
 * Low-priority receiver of the GOT_PUSH broadcast: it is reached only when no open screen took the
 * push, and shows it as a system notification. Tapping it starts the app with the extras the start
 * screens forward, so the pushed information, survey, chat or news opens as it would from a
 * dialog.
 */
public class SecondaryBroadcastReceiver extends BroadcastReceiver {

	private static final String CANALE = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent apri = new Intent(context, PreLoginActivity.class);
		// NEW_TASK is needed to start an activity from a receiver; CLEAR_TOP reuses an open
		// PreLoginActivity.
		apri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String idEvento = intent.getStringExtra("idEvento");
		// An empty idEvento is treated as absent.
		if (idEvento != null && !"".equals(idEvento)) {
			apri.putExtra("idEvento", idEvento);
		}
		String idCat = intent.getStringExtra("idCat");
		// Only one of info, survey or message is forwarded, in this order. News is forwarded
		// independently.
		if (intent.hasExtra("idInfo")) {
			// "ids" pairs the category with the item: {idCat, idInfo}.
			apri.putExtra("ids", new String[] { idCat, intent.getStringExtra("idInfo") });
			apri.putExtra("idInfo", intent.getStringExtra("idInfo"));
		} else if (intent.hasExtra("idSurvey")) {
			apri.putExtra("ids", new String[] { idCat, intent.getStringExtra("idSurvey") });
			apri.putExtra("idSurvey", intent.getStringExtra("idSurvey"));
		} else if (intent.hasExtra("idMsg")) {
			// as in PrimaryBroadcastReceiver, the category field carries the sender's mail
			apri.putExtra("mailMittente", idCat);
		}
		if (intent.hasExtra("idNews")) {
			apri.putExtra("idNews", intent.getStringExtra("idNews"));
		}

		// The mask 0xfffffff keeps the value below 268435456, so it stays positive as an int.
		// Distinct request codes stop FLAG_UPDATE_CURRENT from overwriting the extras of an
		// earlier notification; two pushes in the same millisecond still share one.
		int numero = (int) (System.currentTimeMillis() & 0xfffffff);
		// Apps targeting Android 12 must state mutability on every PendingIntent.
		PendingIntent pending = PendingIntent.getActivity(context, numero, apri,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are required from Android O. Creating an existing channel again changes
			// nothing.
			manager.createNotificationChannel(new NotificationChannel(CANALE,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CANALE);
		} else {
			builder = new Notification.Builder(context);
		}
		// Fallback icon for an app that declares no icon.
		int icona = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
		String messaggio = intent.getStringExtra("messaggio");
		builder.setSmallIcon(icona)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(messaggio)
				.setStyle(new Notification.BigTextStyle().bigText(messaggio))
				.setContentIntent(pending)
				.setAutoCancel(true);
		manager.notify(numero, builder.build());
	}
}
