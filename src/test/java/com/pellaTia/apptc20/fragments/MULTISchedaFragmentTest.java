/*
 * Checks that the "Benvenuto" menu entry of event 101 opens an information card. The card's
 * description goes into a WebView, and its gallery holds one thumbnail per photo. The test drives
 * a Robolectric-hosted app through AppHost, taps each thumbnail in turn, and reads the action bar
 * title that the photo pager sets to show which photo opened.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: an information card with its photo gallery (menu entry of one information). */
@RunWith(RobolectricTestRunner.class)
public class MULTISchedaFragmentTest {

    /** The card shows title, text and one thumbnail per photo; a thumbnail opens the photo pager. */
    @Test
    public void cardShowsTextAndGalleryOpeningThePager() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Benvenuto");
        assertTrue(AppHost.shownFragment(event) instanceof MULTISchedaFragment);
        assertTrue(AppHost.visibleTexts(event).toString(), AppHost.visibleTexts(event).contains("Benvenuto"));
        // The WebView gets its HTML as base64 data, so the last loaded data is MIME-decoded to
        // UTF-8 before its text can be searched.
        String html = new String(Base64.getMimeDecoder().decode(
                shadowOf((WebView) event.findViewById(R.id.scheda_descrizione)).getLastLoadData().data), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Benvenuti al congresso di primavera."));

        ViewGroup galleria = event.findViewById(R.id.gallerylayout);
        assertEquals(2, galleria.getChildCount());
        galleria.getChildAt(0).performClick();
        // Settling lets the fragment change started by the click take effect before the shown
        // fragment and the title are checked.
        host.settle();
        assertTrue(AppHost.shownFragment(event) instanceof PhotoPager2);
        assertEquals("1 di 2", event.getActionBar().getTitle().toString());

        // the second thumbnail opens the pager on the second photo
        event.getFragmentManager().popBackStackImmediate();
        // Popping the back stack rebuilds the card's views, so the gallery is looked up again
        // below rather than reusing galleria.
        host.settle();
        ((ViewGroup) event.findViewById(R.id.gallerylayout)).getChildAt(1).performClick();
        host.settle();
        // The thumbnail at index 1 opens the pager on position 2 of 2, which the title shows as "2
        // di 2".
        assertEquals("2 di 2", event.getActionBar().getTitle().toString());
    }
}
