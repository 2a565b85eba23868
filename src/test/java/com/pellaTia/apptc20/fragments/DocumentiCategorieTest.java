package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.ListFragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the documents of an event. */
@RunWith(RobolectricTestRunner.class)
public class DocumentiCategorieTest {

    /**
     * One row per kind of document the server has for the event (with its count), plus proceedings
     * and e-posters as the menu entry asks; a PDF is downloaded and handed to a viewer.
     */
    @Test
    public void documentsAreCountedByKindAndPdfGoesToAViewer() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Documenti");
        assertTrue(AppHost.visibleTexts(event).toString(), AppHost.visibleTexts(event).containsAll(
                List.of("Foto (1)", "Video (1)", "Altro (1)", "Atti", "E-poster")));

        host.click("Altro (1)");
        assertTrue(AppHost.shownFragment(event) instanceof DocumentiListaFragment);
        ListView righe = ((ListFragment) AppHost.shownFragment(event)).getListView();
        // The click runs inside avvioEsterno, which first drains older intents, so the intent
        // returned is the viewer's.
        Intent viewer = avvioEsterno(() -> righe.performItemClick(righe.getChildAt(0), 0, 0));
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        try (InputStream pdf = event.getContentResolver().openInputStream(viewer.getData())) {
            // The first four bytes prove the file handed to the viewer is a PDF.
            assertEquals("%PDF", new String(pdf.readNBytes(4), "US-ASCII"));
        }
    }

    /** Without a connection the documents cannot be listed: a dialog says so. */
    @Test
    public void withoutConnectionADialogSaysDocumentsCannotLoad() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored later in the test.
        NetworkInfo rete = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity a = host.click("Documenti");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_documenti),
                shadowOf(dialog).getMessage().toString());

        // back online, pulling the list down loads the categories
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(cm).setActiveNetworkInfo(rete);
        ((DocumentiCategorie) AppHost.shownFragment(a)).refreshContent();
        assertTrue(AppHost.visibleTexts(host.settle()).contains("Foto (1)"));
    }

    /**
     * Does the user's action and idles the app, as AppHost.settle does, until the app hands an
     * intent to another app (AppHost drops those); returns it.
     */
    static Intent avvioEsterno(Runnable azione) throws InterruptedException {
        ShadowApplication avvii = shadowOf(RuntimeEnvironment.getApplication());
        // The empty loop discards intents left over from earlier steps.
        while (avvii.getNextStartedActivity() != null) {
        }
        azione.run();
        // Up to 300 rounds of 50 ms looper time. The 20 ms real sleep gives background threads,
        // such as the download, time to run. Returns null if no intent appears.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent avviato = avvii.getNextStartedActivity();
            if (avviato != null) {
                return avviato;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
