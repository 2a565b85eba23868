/*
 * Tests of the information screens: the app-wide categories opened from the home menu, and event
 * 101's tree of lists and cards. letti reads the set of read items from the app's shared
 * preferences, and the tests check it after an item is opened. One test sends the INFORMAZIONI
 * change notice and leaves the categories before the reload can finish.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: the app's information categories and the event's information tree. */
@RunWith(RobolectricTestRunner.class)
public class InformazioniCategorieFragmentTest {

    /** Categories with their counts, the category's items, the item's text; the item is then read. */
    @Test
    public void appInformationGoesFromCategoryToItemAndMarksItRead() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity app = host.click("Information");
        assertTrue(AppHost.shownFragment(app) instanceof InformazioniCategorieFragment);
        // Each count is a separate visible text: 2 items under Informazioni generali and 1 under
        // Servizi.
        assertTrue(AppHost.visibleTexts(app).containsAll(List.of("Informazioni generali", "2", "Servizi", "1")));

        host.click("Informazioni generali");
        assertTrue(AppHost.visibleTexts(app).containsAll(List.of("Come arrivare", "Segreteria")));

        host.click("Come arrivare");
        assertTrue(AppHost.shownFragment(app) instanceof InformazioniDettaglioFragment);
        // The item's text goes into a WebView as data, so the test reads it from the shadow's last
        // loadDataWithBaseURL call instead of the visible texts.
        String testo = shadowOf((WebView) app.findViewById(R.id.info3_text)).getLastLoadDataWithBaseURL().data;
        assertTrue(testo, testo.contains("In treno fino alla stazione centrale"));
        assertTrue(letti(app).contains("11"));
    }

    @Test
    public void leavingTheCategoriesWhileTheyReloadIsSafe() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity app = host.click("Information");
        // The notice is sent and the fragment popped before any settle, so the reload can only end
        // after the categories have left.
        CentraleNotificheDatiCambiati.getInstance(app).onSezioneCambiata(Sezione.TipoSezione.INFORMAZIONI);
        app.getFragmentManager().popBackStackImmediate();
        // After settle the popped categories must not be back in front.
        assertFalse(AppHost.shownFragment(host.settle()) instanceof InformazioniCategorieFragment);
    }

    /** The event's tree: a list opens its children, a card its content; both count as read. */
    @Test
    public void eventInformationTreeOpensListsAndCards() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity event = host.click("Informazioni");
        assertTrue(AppHost.shownFragment(event) instanceof MULTIListaFragment);
        // subList(0, 4) because more texts follow these four entries.
        assertEquals(List.of("Benvenuto", "Informazioni utili", "Intervista", "Foto"), AppHost.visibleTexts(event).subList(0, 4));

        host.click("Informazioni utili");
        assertEquals(List.of("Segreteria", "Regolamento ECM", "Sito del congresso"), AppHost.visibleTexts(event).subList(0, 3));

        host.click("Segreteria");
        assertTrue(AppHost.shownFragment(event) instanceof MULTISchedaFragment);
        assertTrue(AppHost.visibleTexts(event).contains("Segreteria"));
        // Both the opened list and the card are in the set, so opening the card adds to the list's
        // entry rather than replacing it.
        assertTrue(letti(event).containsAll(List.of("32", "321")));
    }

    private static Set<String> letti(Activity a) {
        // The empty default set makes letti return an empty set when nothing has been read, not
        // null.
        return a.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", Set.of());
    }
}
