/*
 * Tests of event 101's new programme. setUp starts the server and opens the event. Each test walks
 * the menu by time, room, faculty and topic, checking the fragment shown and its visible texts. It
 * also checks texts that must be absent because they belong to other rooms or topics. indietro
 * pops the fragment back stack directly a given number of times and settles once afterwards.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;

import com.pellaTia.apptc20.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J25: the new programme of event 101, downloaded into the local database on first use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MenuProgrammaFragmentTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host.openEvent("101");
    }

    @Test
    public void perOrarioScaricaIlProgrammaEApreLaSessione() throws Exception {
        Activity a = host.click("Programme");
        assertTrue(AppHost.shownFragment(a) instanceof MenuProgrammaFragment);

        a = host.click("Per orario");
        assertTrue(AppHost.shownFragment(a) instanceof ListaSessioniFragment);
        List<String> testi = AppHost.visibleTexts(a);
        assertTrue(testi.containsAll(Arrays.asList("Apertura dei lavori", "Novita in cardiologia", "Neurologia clinica")));
        // Corso pratico di ecografia must not be among the sessions listed by time.
        assertFalse(testi.contains("Corso pratico di ecografia"));

        a = host.click("Apertura dei lavori");
        assertTrue(AppHost.shownFragment(a) instanceof SessioneDettaglioFragment);
        // The session detail shows room, topic, both talks and their speakers.
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Sala Verdi", "Cardiologia",
                "Saluti e introduzione", "Prof. Ferri Anna", "Lo stato della ricerca", "Dott. Conti Luca")));
    }

    @Test
    public void saleFacultyEArgomentiApronoLeLoroSessioni() throws Exception {
        host.click("Programme");
        Activity a = host.click("Per sala");
        assertTrue(AppHost.shownFragment(a) instanceof ListaSaleFragment);
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Sala Verdi", "Sala Rossini", "Area espositiva")));
        a = host.click("Sala Rossini");
        // Sala Rossini lists only its own sessions, so Apertura dei lavori, held in Sala Verdi, is
        // absent.
        assertTrue(AppHost.visibleTexts(a).contains("Novita in cardiologia"));
        assertFalse(AppHost.visibleTexts(a).contains("Apertura dei lavori"));

        // Two pops leave the room's sessions and the room list, returning to the programme menu.
        indietro(2);
        a = host.click("Faculty");
        assertTrue(AppHost.shownFragment(a) instanceof ListaPersoneFragment);
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Dott. Conti Luca", "Prof. Ferri Anna", "Prof. Villa Sara")));

        indietro(1);
        a = host.click("Argomenti");
        assertTrue(AppHost.shownFragment(a) instanceof ListaTagFragment);
        a = host.click("Neurologia");
        assertTrue(AppHost.visibleTexts(a).contains("Neurologia clinica"));
        assertFalse(AppHost.visibleTexts(a).contains("Apertura dei lavori"));
    }

    @Test
    public void laVoceDelTagMostraGliArgomentiDelleSueSessioni() throws Exception {
        // The Cardiologia entry of the event menu opens the topic list filtered to its own
        // sessions, so Neurologia is missing.
        Activity a = host.click("Cardiologia");
        assertTrue(AppHost.shownFragment(a) instanceof ListaTagFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Corso pratico"));
        assertFalse(AppHost.visibleTexts(a).contains("Neurologia"));
    }

    @Test
    @Config(qualifiers = "+it-rIT") // the synoptic's hours need a 24-hour locale
    public void ilFiltroDelBottoneTagNonPassaAgliAltriElenchi() throws Exception {
        // Programma, unlike Programme, makes the Cardiologia tap open the synoptic grid.
        host.click("Programma");
        Activity a = host.click("Cardiologia");
        assertTrue(AppHost.shownFragment(a) instanceof SinotticoNuovoFragment);
        indietro(1);
        a = host.click("Per orario");
        // After going back, the by-time list still shows sessions of other topics, so the tag
        // filter did not carry over.
        assertTrue(AppHost.visibleTexts(a).containsAll(Arrays.asList("Apertura dei lavori", "Neurologia clinica")));
    }

    /** Back, as the platform does it: Robolectric's Activity.onBackPressed only finishes. */
    private void indietro(int volte) throws Exception {
        for (int i = 0; i < volte; i++) {
            // Pops the activity's fragment back stack directly, one entry per iteration.
            host.current().getFragmentManager().popBackStackImmediate();
        }
        host.settle();
    }
}
