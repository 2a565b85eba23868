/*
 * Holds the fields of one push payload and re-sends them inside the app as an ordered broadcast.
 * setParameters fills the fields from a map. The no-argument inviaNotifica then turns them into an
 * intent with action "<package>.GOT_PUSH", restricted to this package, carrying the extras
 * PrimaryBroadcastReceiver dispatches on. On Android 8.0 and later, a SecondaryBroadcastReceiver
 * is registered at runtime before each send.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.pellaTia.apptc20.commons.R;

import java.util.Map;

public class PushNotificationManager {

    private Application application;
    private String msg, idCat, idInfo, idEvento, idSurvey, idMsg, idNews, idMenu;
    /**
     * This manager keeps at most one registered: each send on API 26+ unregisters the previous
     * receiver before registering a new one.
     */
    private SecondaryBroadcastReceiver br;

    public PushNotificationManager(Application application) {
        this.application = application;
    }

    private void inviaNotifica(String msg, String idCat, String idInfo, String idEvento, String idSurvey, String idMsg, String idNews, String idMenu) {
        Log.i("PUSH", "invia notifica");
        Intent intent = new Intent(application.getPackageName() + ".GOT_PUSH");
        intent.setPackage(application.getPackageName());
        intent.putExtra("messaggio", msg);
        intent.putExtra("idEvento", idEvento);
        intent.putExtra("idCat", idCat);
        // idMenu is added only when non-empty, and the other ids only when non-null. messaggio,
        // idEvento and idCat are always put, even if null.
        if (idMenu != null && !"".equals(idMenu)) {
            intent.putExtra("idMenu", idMenu);
        }
        if (idInfo != null) {
            intent.putExtra("idInfo", idInfo);
        }
        if (idSurvey != null) {
            intent.putExtra("idSurvey", idSurvey);
        }
        if (idMsg != null) {
            intent.putExtra("idMsg", idMsg);
        }
        if (idNews != null) {
            intent.putExtra("idNews", idNews);
        }
        Log.i("PUSH", "To send broadcast");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (br != null) {
                application.unregisterReceiver(br);
            }

            br = new SecondaryBroadcastReceiver();
            IntentFilter onOrderedFilter = new IntentFilter(application.getPackageName() + ".GOT_PUSH");
            // Priority 1 places this receiver ahead of receivers with the default priority 0 in
            // the ordered delivery.
            onOrderedFilter.setPriority(1);
            application.registerReceiver(br, onOrderedFilter);
            application.sendOrderedBroadcast(intent, null);
        } else {
            application.sendOrderedBroadcast(intent, null);
        }
    }

    public void inviaNotifica() {
        inviaNotifica(msg, idCat, idInfo, idEvento, idSurvey, idMsg, idNews, idMenu);
    }

    public void setParameters(Map params) {
        msg = (String) params.get("messaggio");
        // A message containing this phrase is replaced by the localized push_informazione text.
        // The payload key "idCategoria" is stored as idCat.
        if (msg.contains("ti ha inviato una nuova informazione")) {
            msg = application.getResources().getString(R.string.push_informazione);
        }
        idCat = (String) params.get("idCategoria");
        idInfo = (String) params.get("idInfo");
        idEvento = (String) params.get("idEvento");
        idSurvey = (String) params.get("idSurvey");
        idMsg = (String) params.get("idMsg");
        idNews = (String) params.get("idNews");
        idMenu = (String) params.get("idMenu");
    }
}
