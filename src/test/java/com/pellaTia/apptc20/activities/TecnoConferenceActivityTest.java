/*
 * Launches the app three times under chosen default locales. A second launch in the same language
 * must keep a planted cache file and a planted news row; a launch after a language change must
 * delete both. The original locale is restored in finally, so the other tests keep their default.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J2: a change of the device language drops the cached server files and the stored news. */
@RunWith(RobolectricTestRunner.class)
public class TecnoConferenceActivityTest {

    private static long vecchiaNews(Activity a) {
        // Counts the News rows with ID_NEWS 99, the row planted below, so 1 means the row was kept
        // and 0 that it was dropped.
        return DatabaseUtils.queryNumEntries(TCDBHelper.getInstance(a).getReadableDatabase(), "News", "ID_NEWS = ?", new String[]{"99"});
    }

    @Test
    public void languageChangeDropsCacheAndNews() throws Exception {
        AppHost.startServer();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            Activity a = new AppHost().launchApp();
            assertTrue(AppHost.visibleTexts(a).contains("Events"));
            NewsBean news = new NewsBean();
            news._ID_NEWS = "99";
            // _#NULL#_ is the value the helper's filters use for a missing event id (nonLette in
            // TCDBHelperTest relies on it), so the row belongs to no event.
            news._ID_EVENTO = "_#NULL#_";
            news._TESTO = "Notizia di ieri";
            TCDBHelper.getInstance(a).insertInTable(news);
            File vecchio = new File(a.getFilesDir(), "appMULTI/luoghi_app.xml");
            assertTrue(vecchio.createNewFile());

            new AppHost().launchApp();
            assertTrue(vecchio.exists());
            assertEquals(1, vecchiaNews(a));

            Locale.setDefault(Locale.ITALIAN);
            a = new AppHost().launchApp();
            assertFalse(vecchio.exists());
            assertEquals(0, vecchiaNews(a));
            assertTrue(AppHost.visibleTexts(a).contains("Eventi"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
