/*
 * Runs the multi-event list. The all, future and past tabs filter events by date, and the toolbar
 * search narrows the rows and keeps doing so across tab switches. Tapping a row opens its event
 * and records its id. A second test plants a truncated events file and expects a toast and the
 * file's removal. The h2000dp qualifier gives a tall screen, so more rows are laid out at once for
 * visibleTexts.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12: the list of events of the multi-event app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventiMultiFragmentTest {

    @Test
    public void tabsSplitEventsByDateAndARowOpensItsEvent() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Events");
        assertTrue(AppHost.shownFragment(a) instanceof EventiMultiFragment);
        List<String> tutti = AppHost.visibleTexts(a);
        // With the all tab shown, both fixture events are listed.
        assertTrue(tutti.contains("Congresso di primavera") && tutti.contains("Corso d'autunno"));
        a = host.click(a.getString(R.string.futuri));
        assertTrue(AppHost.visibleTexts(a).contains("Corso d'autunno"));
        // The past tab holds neither fixture event.
        a = host.click(a.getString(R.string.passati));
        assertFalse(AppHost.visibleTexts(a).contains("Corso d'autunno"));
        assertFalse(AppHost.visibleTexts(a).contains("Congresso di primavera"));
        a = host.click(a.getString(R.string.tutti));
        MenuItem cerca = ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search);
        // The search view lives in a collapsible action item, so it is expanded before setQuery
        // submits the query; settle then lets the list redraw.
        cerca.expandActionView();
        ((SearchView) cerca.getActionView()).setQuery("autunno", true);
        a = host.settle();
        assertFalse(AppHost.visibleTexts(a).contains("Congresso di primavera"));
        // the search stays on the lists that the tabs build
        a = host.click(a.getString(R.string.futuri));
        a = host.click(a.getString(R.string.tutti));
        assertFalse(AppHost.visibleTexts(a).contains("Congresso di primavera"));
        a = host.click("Corso d'autunno");
        assertTrue(a instanceof ContainerActivity);
        // Opening the row saves its event id, 102, under ID_EVENTO in the app's preferences.
        assertEquals("102", a.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.ID_EVENTO", null));
    }

    @Test
    public void unreadableEventsFileIsDroppedWithAMessage() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        Activity a = host.launchApp();
        File eventi = new File(a.getFilesDir(), "appMULTI/elenco_eventi.xml");
        try (FileWriter w = new FileWriter(eventi)) {
            // Unclosed tags make the file unparsable.
            w.write("<data><item>");
        }
        a = host.click("Events");
        assertEquals(a.getString(R.string.errore_caricamento), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the unreadable file is deleted from appMULTI.
        assertFalse(eventi.exists());
    }
}
