/*
 * Checks a session of event 101's classic programme, opened through Programma.apri. The tests
 * cover its header texts, its tab labels read from bottoni_tabs, and a Documenti tab that lists
 * only the session's documents. A talk opens RelazioneSpecificaFragment. A session without
 * documents loses that tab, and its room name opens the plan. Menu item 2 of the programme lists
 * speakers, and a speaker opens the same container with only their talks.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: a session of the classic programme (header, talks, documents, room plan, a speaker's talks). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProgrammaRelazioneContainerFragmentTest {

    /**
     * Collects the tab labels in screen order; every child of bottoni_tabs is cast to TextView, so
     * any other kind of child would throw ClassCastException.
     */
    private static List<String> schede(Activity a) {
        ViewGroup tabs = a.findViewById(R.id.bottoni_tabs);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            t.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return t;
    }

    @Test
    public void laSessioneMostraIntestazioneRelazioniEDocumenti() throws Exception {
        AppHost host = new AppHost();
        Programma.apri(host);
        Activity a = host.click("Apertura dei lavori");
        assertTrue(AppHost.shownFragment(a) instanceof ProgrammaRelazioneContainerFragment);
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Apertura dei lavori", Programma.OGGI, "09:00 - 10:30",
                "Sala Verdi", "Moderatori: Anna Ferri", "Saluti e introduzione", "Lo stato della ricerca")));
        // The three tabs appear in this order when the session has documents.
        assertEquals(Arrays.asList("Relazioni", "Documenti", "Valutazione"), schede(a));

        List<String> t = AppHost.visibleTexts(host.click("Documenti"));
        assertTrue(t.contains("Presentazioni della sessione"));
        // The Documenti tab must show the session's own presentations but neither "Materiale del
        // congresso" nor the talks of the Relazioni tab.
        assertFalse(t.contains("Materiale del congresso"));
        assertFalse(t.contains("Saluti e introduzione"));

        // Going back to Relazioni brings the talk list on screen again before a talk can be
        // tapped.
        host.click("Relazioni");
        a = host.click("Lo stato della ricerca");
        assertTrue(AppHost.shownFragment(a) instanceof RelazioneSpecificaFragment);
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Conti Luca", "Sala Verdi")));
    }

    @Test
    public void senzaDocumentiNienteSchedaEDallaSalaLaPlanimetria() throws Exception {
        AppHost host = new AppHost();
        Programma.apri(host);
        Activity a = host.click("Novita in cardiologia");
        // With no documents, the tab list drops Documenti and keeps the other two in order.
        assertEquals(Arrays.asList("Relazioni", "Valutazione"), schede(a));

        a = host.click("Sala Rossini");
        assertTrue(AppHost.shownFragment(a) instanceof PlanFragment);
        // The plan gets the tapped room's name as its "titolo" argument.
        assertEquals("Sala Rossini", AppHost.shownFragment(a).getArguments().getString("titolo"));
    }

    @Test
    public void perRelatoreMostraLeSueRelazioni() throws Exception {
        AppHost host = new AppHost();
        // Menu item 2 of the classic programme switches to the speaker list; settling lets that
        // change show before a speaker is tapped.
        shadowOf(Programma.apri(host)).clickMenuItem(2);
        host.settle();
        Activity a = host.click("Galli Elena");
        assertTrue(AppHost.shownFragment(a) instanceof ProgrammaRelazioneContainerFragment);
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Nuove linee guida sullo scompenso", "Ecografia di base")));

        a = host.click("Ecografia di base");
        assertTrue(AppHost.shownFragment(a) instanceof RelazioneSpecificaFragment);
        // A talk on the second day shows its date with the time; DOMANI comes from the device
        // clock because the server dates the event from today.
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Ecografia di base", Programma.DOMANI + " 09:00", "Sala Rossini")));
    }
}
