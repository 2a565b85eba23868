/*
 * Checks event 101's live list: the running discussion comes before the survey, and the last row
 * gives the instructions for both. Tapping the discussion opens
 * ProgrammaRelazioneContainerFragment. The second test first loads the new programme so that the
 * adapter also holds sessions read from the database. It then expects the row just past the legacy
 * discussions to open SessioneDettaglioFragment.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.adapter.LiveAdapter;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J31: the live section (running discussions and surveys). */
@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {

    @Test
    public void liveListsTheRunningDiscussionAndTheSurveyAndOpensTheDiscussion() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity shown = host.click("Live");
        List<String> texts = AppHost.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("Spazio domande alla faculty"));
        // Order is compared through positions in the visible texts, which follow the list's layout
        // order.
        assertTrue(texts.indexOf("Spazio domande alla faculty") < texts.indexOf("Gradimento del congresso"));
        // both blocks filled: the last row gives the instructions for both (IstruzioniEntrambi)
        ListFragment live = (ListFragment) AppHost.shownFragment(shown);
        // The last row is built through getView, so it is checked even if it is not laid out on
        // screen.
        int last = live.getListAdapter().getCount() - 1;
        assertEquals("Rispondi ai sondaggi e alle domande.",
                ((TextView) live.getListAdapter().getView(last, null, live.getListView())).getText().toString());

        shown = host.click("Spazio domande alla faculty");
        assertTrue(AppHost.shownFragment(shown) instanceof ProgrammaRelazioneContainerFragment);
    }

    @Test
    public void aSessionOfTheNewProgrammeOpensItsDetail() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Per orario");  // loads the new programme into the database
        Activity shown = host.click("Live");
        ListFragment live = (ListFragment) AppHost.shownFragment(shown);
        LiveAdapter adapter = (LiveAdapter) live.getListAdapter();
        // after the legacy discussions running now (how many depends on the hour) come the same
        // sessions read from the database
        int discussioni = adapter.getParserSessioni().getItemsLength();
        // The database holds exactly as many active sessions as there are legacy discussions.
        assertEquals(discussioni, adapter.getSessioniNuoveAttive().size());
        ListView list = live.getListView();
        // The click passes the row's adapter id as a real tap would.
        list.performItemClick(list.getChildAt(discussioni), discussioni, list.getItemIdAtPosition(discussioni));
        assertTrue(AppHost.shownFragment(host.settle()) instanceof SessioneDettaglioFragment);
    }
}
