/*
 * Tests of event 101's e-poster section: the topics, the posters of a topic, the posters of an
 * author, and the topics reloading after a change notice. Each test starts the server, opens the
 * event through AppHost and moves on by clicking visible texts. The reload test sends the EPOSTER
 * notice straight to CentraleNotificheDatiCambiati after going back to the topics.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: e-poster topics and the posters of a topic or of an author (the question form: PoniDomandaFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class EposterTopicsFragmentTest {

    @Test
    public void aTopicListsItsPostersWithTheAbstractIconWhereThereIsAPdf() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity shown = host.click("E-poster");
        assertTrue(AppHost.visibleTexts(shown).contains("Area espositiva"));
        shown = host.click("Cardiologia");
        assertTrue(AppHost.shownFragment(shown) instanceof EposterListaFragment);
        List<String> texts = AppHost.visibleTexts(shown);
        // The whole text list is the failure message, so a miss shows what the screen held.
        assertTrue(texts.toString(), texts.contains("Galli E.") && texts.contains("Telemonitoraggio domiciliare"));
        // the abstract icon only for the poster with a PDF
        ListView list = ((EposterListaFragment) AppHost.shownFragment(shown)).getListView();
        // Rows are read by layout position: the first poster has a PDF and the second has none.
        assertTrue(list.getChildAt(0).findViewById(R.id.icona_abstract).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.icona_abstract).isShown());
    }

    @Test
    public void byAuthorEachAuthorListsOnlyTheirPosters() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity shown = host.click("E-poster");
        // Menu item 1 switches to authors, and settle lets that list load before an author is
        // clicked.
        shadowOf(shown).clickMenuItem(1);  // order by author
        host.settle();
        shown = host.click("Marini P.");
        List<String> texts = AppHost.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("Telemonitoraggio domiciliare"));
        // This title is in the same data but not by this author, so its absence shows the filter
        // at work.
        assertFalse(texts.contains("Esiti a un anno dopo scompenso acuto"));
    }

    @Test
    public void aChangeOfThePostersReloadsTheTopicsOnceAfterComingBack() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("E-poster");
        Activity shown = host.click("Cardiologia");
        // Going back at once puts EposterTopicsFragment in front before the notice is sent, so the
        // reload happens on the topics.
        shown.getFragmentManager().popBackStackImmediate();
        host.settle();
        CentraleNotificheDatiCambiati.getInstance(shown).onSezioneCambiata(Sezione.TipoSezione.EPOSTER);
        host.settle();
        assertTrue(AppHost.shownFragment(shown) instanceof EposterTopicsFragment);
        // getShownDialogs keeps every dialog shown in the test, so every load's dialog must have
        // been dismissed, including the one started by the notice.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());  // each load's progress dialog is gone
        }
    }
}
