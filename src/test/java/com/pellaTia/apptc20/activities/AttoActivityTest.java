/*
 * Launches AttoActivity directly, with the server running and the extras of a talk without
 * proceedings. It checks that a download-error dialog appears and that its neutral button closes
 * the activity, so settle finds no activity left.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.Programma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J21: the online-proceedings player when the talk has no proceedings on the portal. */
@RunWith(RobolectricTestRunner.class)
public class AttoActivityTest {

    @Test
    public void senzaAttiSulPortaleDiceErroreEChiude() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        // the intent RelazioneSpecificaFragment.mostraAtto builds, for a talk without proceedings
        Intent atto = new Intent(RuntimeEnvironment.getApplication(), AttoActivity.class);
        // The old talk id 303 is the case without proceedings in the server data; device carries
        // the app's deviceName string.
        atto.putExtra("idRelazioneOld", "303");
        atto.putExtra("device", RuntimeEnvironment.getApplication().getString(R.string.deviceName));
        assertTrue(host.launch(atto) instanceof AttoActivity);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Programma.messaggio extracts the dialog's message text so it can be compared with the
        // errore_download string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errore_download), Programma.messaggio(d));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(host.settle());
    }
}
