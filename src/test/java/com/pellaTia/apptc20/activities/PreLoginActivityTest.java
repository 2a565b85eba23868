/*
 * Robolectric tests of where a launch from the launcher ends up, run through AppHost against a
 * local server. Most tests start the server on a copy of the data in which one regex match of
 * app.json is replaced, and they stop it in a finally block so the next test does not see the
 * changed data. The last test runs with the server stopped, so the ads download fails and the
 * error dialog appears.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    /**
     * A fresh directory for each test, deleted after it, which holds the changed copies that
     * datiCon writes.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void launcherLandsOnTheMultiEventHomeWithItsMenu() throws Exception {
        AppHost.startServer();
        Activity shown = new AppHost().launchApp();
        assertTrue(shown instanceof AppActivity);
        assertTrue(AppHost.visibleTexts(shown).contains("Congresso di primavera"));
    }

    /** A copy of the shipped data whose app.json has the first match of the regex replaced. */
    private File datiCon(String regex, String sostituto) throws Exception {
        // Each call takes a new folder, so two changed copies in one test cannot overwrite each
        // other.
        return AppHost.datiCon(temporaryFolder.newFolder(), "app.json", regex, sostituto);
    }

    @Test
    public void appHomeAdComesFirstThenTheMenu() throws Exception {
        // the app-home ad made current, with no timer: it waits for its button
        File data = datiCon("\\{I-60}.*?\"Durata\": \"5\"",
                "{I-1}T00:00:00\", \"DataFine\": \"{I60}T23:59:00\", \"MenuId\": \"-1\", \"Ripetizione\": \"true\", \"Durata\": \"\"");
        // The lazy .*? spans from the first {I-60} only up to the nearest "Durata": "5". That
        // whole span is rewritten with new start and end values, MenuId -1, repetition on and an
        // empty Durata.
        try {
            AppHost.startServer(data);
            AppHost host = new AppHost();
            Activity shown = host.launchApp();
            assertTrue(shown instanceof AdsActivity);
            // The ad screen gives way only after this click, and the activity that click returns
            // must be the multi-event home.
            shown = host.click("OK");
            assertTrue(shown instanceof AppActivity);
            assertTrue(AppHost.visibleTexts(shown).contains("Congresso di primavera"));
        } finally {
            AppHost.stopServer();
        }
    }

    @Test
    public void accentedTextsOfTheServerShowAsWritten() throws Exception {
        // Only the first occurrence of the title is replaced, so the home has to show this one
        // string with its à unchanged.
        File data = datiCon("Congresso di primavera", "Novità di primavera");
        try {
            AppHost.startServer(data);
            Activity shown = new AppHost().launchApp();
            assertTrue(AppHost.visibleTexts(shown).contains("Novità di primavera"));
        } finally {
            AppHost.stopServer();
        }
    }

    @Test
    public void singleEventAppLandsOnItsEventWithTheEventMenu() throws Exception {
        // The first "menu" array becomes "menuOld", and an empty "menu" is put in front of it.
        // With an empty menu list, the launch must go straight to the single event's
        // ContainerActivity.
        File data = datiCon("\"menu\": \\[", "\"menu\": [], \"menuOld\": [");
        try {
            AppHost.startServer(data);
            Activity shown = new AppHost().launchApp();
            assertTrue(shown instanceof ContainerActivity);
            assertTrue(AppHost.visibleTexts(shown).contains("Programme"));
        } finally {
            AppHost.stopServer();
        }
    }

    @Test
    public void failedAdsDownloadShowsTheErrorThatClosesTheApp() throws Exception {
        // With no server, the ads download fails and the launch stays on PreLoginActivity.
        AppHost.stopServer();
        AppHost host = new AppHost();
        Activity shown = host.launchApp();
        assertTrue(shown instanceof PreLoginActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errore_download),
                shadowOf(dialog).getMessage().toString());
        // The neutral button is the dialog's way out, and a null from settle is what the test
        // takes as the app having closed.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(host.settle());
    }
}
