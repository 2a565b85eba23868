/*
 * Tests of the event menu's web pages. Each expectation reads the WebView shadow's last loaded URL
 * through pagina. Placeholders in a page address are filled with the event id and user. A page
 * checked before loading shows its section's message when the server is down. A [BARCODE] page
 * asks for the camera, opens CustomCaptureActivity, and reuses the scanned code on the next visit.
 * apriDrawer opens the navigation drawer without animation before drawer entries are tapped.
 */
package com.pellaTia.apptc20.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.CustomCaptureActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36: web pages of the event menu, their URL placeholders and the barcode one. */
@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {

    /**
     * The server base address from the indirizzo string plus the welcome page path. Every expected
     * URL is this followed by a query string.
     */
    private static final String PAGINA = RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + "files/pagine/benvenuto.html";

    /** Event id and user name (NO_LOGIN without a login) are put into the page address. */
    @Test
    public void placeholdersAreFilledFromEventAndUser() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("102");
        apriDrawer(host);
        Activity event = host.click("Iscrizioni");
        assertTrue(AppHost.shownFragment(event) instanceof WebPageFragment);
        // With event 102 and no login, the address ends in ?evento=102&utente=NO_LOGIN.
        assertEquals(PAGINA + "?evento=102&utente=NO_LOGIN", pagina(event));
    }

    /** A page to be checked first that cannot be reached shows the section's error message. */
    @Test
    public void unreachableCheckedPageShowsTheSectionMessage() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        // The server is stopped only after the event is open, so the event loads and just the page
        // check fails. The server is started again at the end of the test.
        AppHost.stopServer();
        host.click("Sito del congresso");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sito non raggiungibile", shadowOf(dialog).getMessage().toString());
        AppHost.startServer();
    }

    /**
     * [BARCODE] needs the camera: refused, nothing opens; granted, the scanner opens and the code
     * read fills the address, remembered for the next time.
     */
    @Test
    public void barcodeIsScannedOnceThenRemembered() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        Activity event = host.openEvent("102");
        apriDrawer(host);
        host.click("Badge");
        // The camera request must use code 49374, and both replies below are sent back with that
        // same code.
        assertEquals(49374, shadowOf(event).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        // A denied reply only shows the Permission Denied toast; no scanner activity starts.
        event.onRequestPermissionsResult(49374, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        // The application shadow is granted the permission as well, so a check made after the
        // granted reply also passes.
        shadowOf(event.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        event.onRequestPermissionsResult(49374, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Activity scanner = host.settle();
        assertTrue(scanner instanceof CustomCaptureActivity);
        // The scanner returns the code in the SCAN_RESULT extra. Finishing it delivers that result
        // to the event activity, which then loads the address with badge=B-0042.
        scanner.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B-0042"));
        scanner.finish();
        host.settle();
        assertEquals(PAGINA + "?badge=B-0042", pagina(event));

        host.click("Home");
        apriDrawer(host);
        // The second visit loads the same address without a new permission request or scan,
        // showing the code was kept.
        host.click("Badge");
        assertEquals(PAGINA + "?badge=B-0042", pagina(event));
    }

    private static String pagina(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /**
     * Opens the drawer of the activity in front, then settles so its entries can be tapped.
     */
    private static void apriDrawer(AppHost host) throws Exception {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        host.settle();
    }
}
