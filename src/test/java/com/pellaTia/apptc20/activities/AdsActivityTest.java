/*
 * Checks, against the stub server, that interstitial ads open in AdsActivity before the menu
 * section they belong to. The cases are a one-time app ad before the gallery, a timed event ad
 * before the exhibitors, an ad accepted before its timer followed by the next current ad, and a
 * failed ad download that closes the app. Each test counts how often an ad was seen through the
 * app's preferences and reads the ad page from the WebView.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: interstitial ads shown before the menu item they belong to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdsActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * The count the app stores under the ad_salvato string plus "appMULTI" plus the ad id; 0 when
     * the ad was never shown.
     */
    private static int visto(Activity a, String idAd) {
        SharedPreferences sp = a.getSharedPreferences("com.pellaTia.apptc20", 0);
        return sp.getInt(a.getString(R.string.ad_salvato) + "appMULTI" + idAd, 0);
    }

    /**
     * Returns the data of the last plain load if there was one, otherwise the data of the last
     * load with a base URL.
     */
    private static String adContent(Activity a) {
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.container));
        return web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void appMenuAdComesBeforeTheGalleryOnlyOnce() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Galleria");
        assertTrue(a instanceof AdsActivity);
        assertTrue(adContent(a).contains(a.getString(R.string.indirizzo) + "files/img/ad.png?fileType=Image"));
        a.onBackPressed(); // Back is disabled
        // After Back the ad must still be the screen on top.
        assertTrue(host.settle() instanceof AdsActivity);
        a = host.click("Continua");
        assertTrue(a instanceof AppActivity);
        assertEquals(1, visto(a, "1"));
        assertTrue(AppHost.shownFragment(a) instanceof PhotoPager2);
        AppActivityTest.back(host);
        // The counter is now 1 and the ad does not repeat, so the second click skips it.
        a = host.click("Galleria"); // seen and not repeating: straight to the gallery
        assertTrue(a instanceof AppActivity);
        assertTrue(AppHost.shownFragment(a) instanceof PhotoPager2);
    }

    @Test
    public void eventMenuAdComesBeforeTheSection() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity a = host.click("Espositori");
        assertTrue(a instanceof AdsActivity);
        assertTrue(adContent(a).contains("Visita gli stand nel padiglione A."));
        // Waits past the ad's 3-second duration; settle then lets its timer close the ad and open
        // the section.
        Thread.sleep(3500); // Durata 3: the ad closes by itself
        a = host.settle();
        assertTrue(a instanceof ContainerActivity);
        assertTrue(AppHost.shownFragment(a) instanceof EspositoriListaFragment);
        assertEquals(1, visto(a, "11"));
    }

    @Test
    public void anAdAcceptedBeforeItsTimeLeavesTheNextOneOnScreen() throws Exception {
        // the second app ad made current for the gallery too, with no timer
        AppHost.startServer(AppHost.datiCon(temporaryFolder.newFolder(), "app.json", "\\{I-60}.*?\"Durata\": \"5\"",
                "{I-1}T00:00:00\", \"DataFine\": \"{I60}T23:59:00\", \"MenuId\": \"7\", \"Ripetizione\": \"true\", \"Durata\": \"\""));
        try {
            AppHost host = new AppHost();
            host.launchApp();
            host.click("Galleria");
            // Continua is clicked before the first ad's 5 s run out. Waiting past them must not
            // close the ad that followed, which has no timer.
            Activity a = host.click("Continua"); // before its 5 s
            Thread.sleep(5500);
            assertTrue(host.settle() instanceof AdsActivity);
            assertTrue(adContent(a).contains("Iscrizioni scadute"));
            assertTrue(AppHost.shownFragment(host.click("OK")) instanceof PhotoPager2);
        } finally {
            // Stops the server over the temporary folder so it does not outlive this test.
            AppHost.stopServer();
        }
    }

    @Test
    public void aFailedDownloadOfTheAdsLetsTheUserOut() throws Exception {
        // With no server, the download of the ads fails.
        AppHost.stopServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsActivity.class);
        intent.putExtra("item", "");
        intent.putExtra("tipo", XmlUrlCreator.ADVERTISING_APP);
        AppHost host = new AppHost();
        assertTrue(host.launch(intent) instanceof AdsActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errore_download), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The dialog's neutral button closes the app: settle finds no activity left and returns
        // null.
        assertNull(host.settle());
    }
}
