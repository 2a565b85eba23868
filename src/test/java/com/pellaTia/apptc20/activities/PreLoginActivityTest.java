package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start from the launcher and its routing. */
@RunWith(RobolectricTestRunner.class)
public class PreLoginActivityTest {

    @Test
    public void launcherLandsOnTheMultiEventHomeWithItsMenu() throws Exception {
        AppHost.startServer();
        Activity shown = new AppHost().launchApp();
        assertTrue(shown instanceof AppActivity);
        assertTrue(AppHost.visibleTexts(shown).contains("Congresso di primavera"));
    }

    @Test
    public void failedAdsDownloadShowsTheErrorThatClosesTheApp() throws Exception {
        AppHost.stopServer();
        AppHost host = new AppHost();
        Activity shown = host.launchApp();
        assertTrue(shown instanceof PreLoginActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errore_download),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(host.settle());
    }
}
