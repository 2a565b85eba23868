/*
 * Drives the multi-event home through AppHost against the StubServer. Each test starts the server,
 * launches the app, clicks entries by their visible text and checks the resulting fragment, texts,
 * loaded URL or started intent. back pops the fragment back stack and settles, so several sections
 * can be visited from the same menu within one launch. One test removes the cached ads list and
 * stops the server to reach the download error, then restarts the server for the tests that
 * follow.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.webkit.WebView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the multi-event app home and its menu; J42: its header banner and sponsor carousel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // the whole menu on screen
public class AppActivityTest {

    /**
     * Server base address from the app's resources; loaded page URLs are checked as this prefix
     * plus a relative path, so the tests follow whatever address the build uses.
     */
    private static final String INDIRIZZO = RuntimeEnvironment.getApplication().getString(R.string.indirizzo);

    /** Back from a page put on the stack (Robolectric's Activity.onBackPressed only finishes). */
    static Activity back(AppHost host) throws Exception {
        // popBackStackImmediate pops synchronously; settle then returns the activity in front,
        // which callers keep using for the next click.
        host.current().getFragmentManager().popBackStackImmediate();
        return host.settle();
    }

    /**
     * Substring match over every visible text, so a long news body can be found by one phrase;
     * where an exact entry is needed the tests use contains on the list instead.
     */
    static boolean shows(Activity a, String text) {
        for (String t : AppHost.visibleTexts(a)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The URL last handed to the webView1 WebView, read from its Robolectric shadow rather than
     * from any real page load.
     */
    private static String loadedUrl(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void menuItemsOpenTheirSections() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Information");
        assertTrue(AppHost.shownFragment(a) instanceof InformazioniCategorieFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Informazioni generali"));
        a = back(host);
        assertTrue(AppHost.shownFragment(a) instanceof MenuListaFragment);
        a = host.click("News");
        assertTrue(AppHost.shownFragment(a) instanceof NewsFragment);
        assertTrue(shows(a, "Aperte le iscrizioni al corso d'autunno."));
        back(host);
        a = host.click("Places");
        assertTrue(AppHost.shownFragment(a) instanceof LuoghiListaFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Hotel Centrale"));
        back(host);
        a = host.click("Presentazione");
        assertTrue(AppHost.shownFragment(a) instanceof WebPageFragment);
        assertEquals(INDIRIZZO + "files/pagine/benvenuto.html", loadedUrl(a));
        back(host);
        a = host.click("Intervista");
        assertTrue(AppHost.shownFragment(a) instanceof PlayerFragment);
        back(host);
        a = host.click("Congresso di primavera");
        // An event entry leaves the home for ContainerActivity and records the chosen event id in
        // the app's shared preferences under ID_EVENTO.
        assertTrue(a instanceof ContainerActivity);
        assertEquals("101", a.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.ID_EVENTO", null));
    }

    @Test
    public void listItemOpensCardPdfAndWebPageOfItsChildren() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Resources");
        assertTrue(AppHost.shownFragment(a) instanceof MULTIListaFragment);
        a = host.click("Chi siamo");
        assertTrue(AppHost.shownFragment(a) instanceof MULTISchedaFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Chi siamo"));
        back(host);
        a = host.click("Regolamento");
        // peekNextStartedActivity reads the viewer intent without consuming it; by then the PDF
        // must already be copied to the external cache as pdf_1.pdf, byte for byte equal to the
        // server's file.
        Intent viewer = shadowOf(a).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(a.getExternalCacheDir(), "pdf/pdf_1.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/pdf/documento.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
        a = host.click("Sito dell'associazione");
        assertTrue(AppHost.shownFragment(a) instanceof WebPageFragment);
        assertEquals(INDIRIZZO + "files/pagine/benvenuto.html", loadedUrl(a));
    }

    @Test
    public void menuClickWithoutTheAdsListShowsTheDownloadError() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        Activity a = host.launchApp();
        // Deleting the cached ads list and then stopping the server leaves the click with neither
        // a cached copy nor a download.
        new File(a.getFilesDir(), "appMULTI/ads.xml").delete();
        AppHost.stopServer();
        try {
            a = host.click("Information");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.errore_download), shadowOf(dialog).getMessage().toString());
            assertTrue(AppHost.shownFragment(a) instanceof MenuListaFragment);
        } finally {
            // Restarted in finally, so the server is running again even when an assertion above
            // fails.
            AppHost.startServer();
        }
    }

    @Test
    public void headerBannerAndSponsorCarousel() throws Exception {
        AppHost.startServer();
        Activity a = new AppHost().launchApp();
        assertNotNull(((ImageView) a.findViewById(R.id.header)).getDrawable());
        // The header is checked right after launch, and the sponsor only after the main looper has
        // run 10 seconds of posted work, the time the carousel is given here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(((ImageView) a.findViewById(R.id.sponsor)).getDrawable());
    }
}
