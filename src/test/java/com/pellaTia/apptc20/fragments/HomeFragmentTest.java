/*
 * Opens fixture events and reads their home page. For event 102 it checks the title, dates, venue,
 * category and description, and that the venue row leads to the map fragment. For event 101 it
 * checks that the web address row loads its page in the in-app WebView.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the event home page. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** Title, dates, venue, category and description of event 102; the venue opens the map on it. */
    @Test
    public void homeShowsTheEventAndItsVenueOnTheMap() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        Activity event = host.openEvent("102");
        List<String> testi = AppHost.visibleTexts(event);
        // The test expects event 102 to start and end 30 days from today, so the line reads "Dal d
        // al d" with the same dd/MM/yyyy date twice.
        String giorno = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(testi.toString(), testi.containsAll(List.of("Corso di aggiornamento d'autunno",
                "Dal " + giorno + " al " + giorno, "Palazzo dei congressi", "Corsi")));
        // Only the opening sentence of the description is fixed, so it is matched by prefix.
        assertTrue(testi.toString(), testi.stream().anyMatch(t -> t.startsWith("Una giornata di aggiornamento pratico.")));
        // The web row is GONE for this event, unlike event 101 below.
        assertEquals(View.GONE, event.findViewById(R.id.home_web).getVisibility());

        host.click("Palazzo dei congressi");
        assertTrue(AppHost.shownFragment(event) instanceof LuoghiMappaFragment);
        assertTrue(AppHost.visibleTexts(event).contains("Palazzo dei congressi"));
    }

    /** The web address of event 101 opens inside the app, its links not being external. */
    @Test
    public void webAddressOpensInTheApp() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Home");
        String sito = ((android.widget.TextView) event.findViewById(R.id.home_web_subtitle)).getText().toString();
        // The address is checked by suffix because its host depends on where the test server runs.
        assertTrue(sito, sito.endsWith("files/pagine/benvenuto.html"));

        host.click(sito);
        WebView pagina = event.findViewById(R.id.webView1);
        // The WebView last loaded exactly the shown address, so the page opened inside the app.
        assertEquals(sito, shadowOf(pagina).getLastLoadedUrl());
    }
}
