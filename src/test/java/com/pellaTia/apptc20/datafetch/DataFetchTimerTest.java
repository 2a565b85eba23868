/*
 * Tests of the periodic fetch cycle, driven by tick, which moves the main looper past the
 * 30-second timer. The cache tests open event 101, then make its files under filesDir/101 and its
 * database look stale, and check what one cycle downloads again. The analytics tests write MENU
 * rows by opening Live, and check that a cycle empties the Analytics table only when the server
 * answers. Tests that stop or swap the server restart it on the shipped data in finally.
 */
package com.pellaTia.apptc20.datafetch;

import android.app.Activity;
import android.app.ListFragment;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.beans.TCDBHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J39: the change feed and the cache; J40: the upload of the analytics rows. */
@RunWith(RobolectricTestRunner.class)
public class DataFetchTimerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void server() {
        // Runs before every test, so each starts on the shipped data even if an earlier test
        // changed the server.
        AppHost.startServer();
    }

    @Test
    public void onlyAChangedSectionIsDownloadedAgainAndItsScreenReloads() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.openEvent("101");
        shown = host.click("News");
        ListAdapter lista = ((ListFragment) AppHost.shownFragment(shown)).getListAdapter();
        File dir = new File(shown.getFilesDir(), "101");
        // as on a device that saw an older NEWS_EVENTO: its date differs and its news is missing
        File date = new File(dir, "udpate_dates101.xml");
        // Reading and writing as ISO-8859-1 maps each byte to one char, so the file's other bytes
        // are kept. In "$12000-01-01…", Java takes the extra digits into a group number only if
        // that group exists. The pattern has one group, so this means group 1 followed by
        // 2000-01-01T00:00:00.
        Files.writeString(date.toPath(), Files.readString(date.toPath(), StandardCharsets.ISO_8859_1)
                .replaceFirst("(<Sezione>NEWS_EVENTO</Sezione><DataModifica>)[^<]*", "$12000-01-01T00:00:00"), StandardCharsets.ISO_8859_1);
        // With the date stale and the News table empty, news ID 3 can come back only through a new
        // download of that section.
        db(shown).delete("News", null, null);
        File espositori = new File(dir, "espositori_cat_101.xml");
        // An old timestamp on another section's file shows whether the cycle rewrote it.
        assertTrue(espositori.setLastModified(1000));

        // The list adapter read before the tick must be replaced, which shows that the News screen
        // reloaded and did not keep its old list.
        tick(host);
        assertEquals(1, DatabaseUtils.queryNumEntries(db(shown), "News", "ID_NEWS = ?", new String[]{"3"}));
        assertNotSame(lista, ((ListFragment) AppHost.shownFragment(shown)).getListAdapter());
        assertEquals(1000, espositori.lastModified());  // unchanged: not downloaded again
    }

    @Test
    public void aSectionWhoseDownloadFailedIsDownloadedAtTheNextCycle() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.openEvent("101");
        File date = new File(new File(shown.getFilesDir(), "101"), "udpate_dates101.xml");
        Files.writeString(date.toPath(), Files.readString(date.toPath(), StandardCharsets.ISO_8859_1)
                .replaceFirst("(<Sezione>NEWS_EVENTO</Sezione><DataModifica>)[^<]*", "$12000-01-01T00:00:00"), StandardCharsets.ISO_8859_1);
        db(shown).delete("News", null, null);
        // for one cycle the server fails on the event's news
        AppHost.startServer(AppHost.datiCon(temporaryFolder.newFolder(), "evento_101.json", "\"news\": \\[", "\"news\": [0, "));
        try {
            tick(host);
        } finally {
            AppHost.startServer();
        }
        // News ID 3 must be present after this second cycle, so the failed first cycle cannot have
        // counted as a finished download.
        tick(host);
        assertEquals(1, DatabaseUtils.queryNumEntries(db(shown), "News", "ID_NEWS = ?", new String[]{"3"}));
    }

    @Test
    public void withTheServerGoneASectionOpensFromTheCache() throws Exception {
        AppHost host = new AppHost();
        host.openEvent("101");
        // Opening the section once, past its ad, is what fills the cache used below.
        host.click("Espositori");
        host.click("Continua");
        AppHost.stopServer();
        try {
            // Going to Live and back reopens Espositori with the server stopped, so the exhibitor
            // name can only come from local data.
            Activity shown = host.click("Live");
            shown = host.click("Espositori");
            assertTrue(AppHost.visibleTexts(shown).contains("MedTech Italia"));
        } finally {
            AppHost.startServer();
        }
    }

    @Test
    public void analyticsRowsAreDeletedOnceTheServerHasThem() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.openEvent("101");
        host.click("Live");
        // At least one MENU row must exist first, so the zero count after the tick is not true by
        // default.
        assertTrue(DatabaseUtils.queryNumEntries(db(shown), "Analytics", "ACTION = ?", new String[]{"MENU"}) > 0);
        tick(host);
        assertEquals(0, DatabaseUtils.queryNumEntries(db(shown), "Analytics"));
    }

    @Test
    public void analyticsRowsStayWhenTheUploadFails() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.openEvent("101");
        host.click("Live");
        long righe = DatabaseUtils.queryNumEntries(db(shown), "Analytics");
        AppHost.stopServer();
        try {
            tick(host);
            // The same count as before the tick: a failed upload deletes no rows.
            assertEquals(righe, DatabaseUtils.queryNumEntries(db(shown), "Analytics"));
        } finally {
            AppHost.startServer();
        }
    }

    private static SQLiteDatabase db(Activity a) {
        return TCDBHelper.getInstance(a).getWritableDatabase();
    }

    /** Lets the 30 s of the timer go by. */
    private static void tick(AppHost host) throws Exception {
        // 31 seconds, not 30, so the timer's deadline is strictly passed, and settle comes after
        // so the assertions see what the cycle led to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.settle();
    }
}
