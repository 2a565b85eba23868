package com.pellaTia.apptc20.fragments;

import android.app.Activity;

import com.pellaTia.apptc20.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J30: places of an event, their map and their card. */
@RunWith(RobolectricTestRunner.class)
public class LuoghiListaFragmentTest {

    /**
     * Places come grouped by category in alphabetical order; a place opens the map with its info
     * window, and the info window opens the card with the place's contacts.
     */
    @Test
    public void placeGoesFromListToMapToCard() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Luoghi");
        List<String> testi = AppHost.visibleTexts(event);
        // Categories are in alphabetical order ("Parcheggi" before "Sede"), each followed by its
        // places.
        assertEquals(List.of("Parcheggi", "Parcheggio Nord", "Sede", "Centro congressi"), testi.subList(0, 4));

        // The same text is clicked twice: first the list row, then the map's info window with that
        // title.
        host.click("Centro congressi");
        assertTrue(AppHost.shownFragment(event) instanceof LuoghiMappaFragment);

        host.click("Centro congressi");
        assertTrue(AppHost.shownFragment(event) instanceof LuoghiSpecificaFragment);
        assertTrue(AppHost.visibleTexts(event).containsAll(List.of("Centro congressi",
                "Piazza della Costituzione 4, Bologna", "Tel : +39 051 000000", "Email : info@example.com")));
    }
}
