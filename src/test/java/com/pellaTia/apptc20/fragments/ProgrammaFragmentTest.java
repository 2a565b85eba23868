/*
 * Tests of the classic programme: day tabs, sessions by time or by room, search by speaker or by
 * talk title, the speakers list, and one reload after a change notice. Programma.apri opens the
 * section, and prima checks the order of two texts among the visible ones. The tall screen set on
 * the class keeps all the compared rows laid out at once.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.widget.SearchView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the classic programme section (days, orders, search, speakers). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProgrammaFragmentTest {

    /**
     * True only if both texts are present and a comes first. For example, with b missing
     * indexOf(b) is −1, so 0 < −1 fails.
     */
    private static boolean prima(List<String> testi, String a, String b) {
        return testi.contains(a) && testi.indexOf(a) < testi.indexOf(b);
    }

    @Test
    public void mostraUnTabPerGiornoConLeSessioniPerOrarioOPerSala() throws Exception {
        AppHost host = new AppHost();
        Activity a = Programma.apri(host);
        assertTrue(AppHost.shownFragment(a) instanceof ProgrammaFragment);
        List<String> t = AppHost.visibleTexts(a);
        assertTrue(prima(t, Programma.OGGI, Programma.DOMANI));
        // The first tab lists by time, where the faculty question slot comes before the opening.
        // Tomorrow's course does not appear.
        assertTrue(prima(t, "Spazio domande alla faculty", "Apertura dei lavori"));
        assertTrue(prima(t, "Apertura dei lavori", "Novita in cardiologia"));
        assertFalse(t.contains("Corso pratico di ecografia"));

        // Menu item 1 orders by room, which reverses these two sessions.
        shadowOf(a).clickMenuItem(1);
        t = AppHost.visibleTexts(host.settle());
        assertTrue(prima(t, "Novita in cardiologia", "Apertura dei lavori"));

        // The tomorrow tab shows the course and no longer shows today's opening.
        t = AppHost.visibleTexts(host.click(Programma.DOMANI));
        assertTrue(t.contains("Corso pratico di ecografia"));
        assertFalse(t.contains("Apertura dei lavori"));
    }

    @Test
    public void laRicercaTieneLeSessioniConUnaRelazioneDelRelatore() throws Exception {
        AppHost host = new AppHost();
        Activity a = Programma.apri(host);
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("conti", true);
        // With submit set to true, "conti" runs as a search. It keeps the sessions holding a talk
        // by the speaker and drops the session that does not.
        List<String> t = AppHost.visibleTexts(host.settle());
        assertTrue(t.contains("Apertura dei lavori"));
        assertTrue(t.contains("Spazio domande alla faculty"));
        assertFalse(t.contains("Novita in cardiologia"));
    }

    @Test
    public void laRicercaTrovaUnaRelazioneDalSuoTitolo() throws Exception {
        AppHost host = new AppHost();
        Activity a = Programma.apri(host);
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("scompenso", true);
        // "scompenso" matches a talk title, which keeps only the session holding that talk.
        List<String> t = AppHost.visibleTexts(host.settle());
        assertTrue(t.contains("Novita in cardiologia"));
        assertFalse(t.contains("Apertura dei lavori"));
    }

    @Test
    public void perRelatoreUnaSolaRelazioneSiApreDaSola() throws Exception {
        AppHost host = new AppHost();
        Activity a = Programma.apri(host);
        // Menu item 2 lists speakers alphabetically instead of sessions.
        shadowOf(a).clickMenuItem(2);
        List<String> t = AppHost.visibleTexts(host.settle());
        assertTrue(prima(t, "Conti Luca", "Ferri Anna"));
        assertTrue(prima(t, "Ferri Anna", "Villa Sara"));
        assertFalse(t.contains("Apertura dei lavori"));

        // This speaker has one talk, so the click opens it directly rather than a list.
        a = host.click("Ferri Anna");
        assertTrue(AppHost.shownFragment(a) instanceof RelazioneSpecificaFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Saluti e introduzione"));
    }

    @Test
    public void unCambioDelProgrammaRicaricaLaListaUnaVoltaSolaAlRitorno() throws Exception {
        AppHost host = new AppHost();
        Programma.apri(host);
        Activity a = host.click("Apertura dei lavori");
        a.getFragmentManager().popBackStackImmediate();
        host.settle();
        // getShownDialogs keeps every dialog shown so far, so this count before the notice lets
        // the difference count the loads.
        int caricamenti = ShadowDialog.getShownDialogs().size();
        CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(Sezione.TipoSezione.PROGRAMMA);
        host.settle();
        assertTrue(AppHost.shownFragment(a) instanceof ProgrammaFragment);
        assertEquals(caricamenti + 1, ShadowDialog.getShownDialogs().size());  // one load, one progress dialog
    }
}
