/*
 * Checks the news lists of event 101 and of the app. Rows are matched by their flattened text, and
 * the read flag is read straight from the News table through TCDBHelper. The event test loads "Per
 * orario" first, opens News, expects news 3 to be flagged read, and expects tapping it to show
 * ListaSessioniFragment. The app test checks the order of two rows and that news 2 is flagged
 * read.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.database.Cursor;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J35: the news of the event and of the app. */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    // the rows show the HTML text flattened, paragraph breaks included
    private static final String CONGRESSO = "Il congresso inizia alle 9 in Sala Verdi.\n\n";
    /**
     * Each constant ends in two newlines because the paragraph break of the HTML survives in the
     * row's text, and visibleTexts must match it exactly.
     */
    private static final String ISCRIZIONI = "Aperte le iscrizioni al corso d'autunno.\n\n";
    private static final String BENVENUTI = "Benvenuti nella nuova app degli eventi.\n\n";

    @Test
    public void shownNewsIsMarkedReadAndItsMenuItemOpensThatSection() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Per orario");  // the programme must be loaded before a news opens one of its views
        Activity shown = host.click("News");
        assertTrue(AppHost.visibleTexts(shown).contains(CONGRESSO));
        // Showing the list is enough to set F_LETTA of news 3 to "1".
        assertEquals("1", letta(shown, "3"));

        shown = host.click(CONGRESSO);  // MenuItemId 1003: "Per orario"
        assertTrue(AppHost.shownFragment(shown) instanceof ListaSessioniFragment);
    }

    @Test
    public void appNewsAreListedNewestFirstAndMarkedRead() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity shown = host.click("News");
        List<String> texts = AppHost.visibleTexts(shown);
        // indexOf gives positions in screen order, so the newer news must sit above the older one.
        assertTrue(texts.indexOf(ISCRIZIONI) < texts.indexOf(BENVENUTI));
        assertEquals("1", letta(shown, "2"));
    }

    /**
     * Reads F_LETTA of the news with the given id as a string, or null when no row has that id;
     * try-with-resources closes the cursor even if a read fails.
     */
    private static String letta(Activity a, String idNews) {
        try (Cursor c = TCDBHelper.getInstance(a).getReadableDatabase()
                .rawQuery("SELECT F_LETTA FROM News WHERE ID_NEWS = ?", new String[]{idNews})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
