/*
 * Tests of the new programme's synoptic grid for event 101 and of the session card a tap opens.
 * Programma.toccaSessione taps the TouchEventView and returns the intent of the card it opened.
 * The session id in that intent's "sessione" extra links the tap to a known title or to a database
 * row. The same tap is also run under a US English locale.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Intent;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.Programma;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J27: the synoptic grid of the new programme (PC_SINOTTICO) and its session card (DialogActivityNuovo). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT-w360dp-h1600dp")
public class SinotticoNuovoFragmentTest {

    @Test
    public void unaSessioneDellaGrigliaSiApreNellaScheda() throws Exception {
        apriUnaSessione();
    }

    @Test
    @Config(qualifiers = "en-rUS-w360dp-h1600dp")
    public void conLOraA12OreLaGrigliaSiApreComunque() throws Exception {
        apriUnaSessione();
    }

    @Test
    public void quandoIlProgrammaCambiaLaGrigliaMostraIDatiNuovi() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity a = host.click("Sinottico");
        // The extra holds the id of the session the tap reached, which is then deleted.
        String tolta = Programma.toccaSessione(host, TouchEventView.class).getStringExtra("sessione");
        // The card is closed so the next tap reaches the grid again.
        host.current().finish();
        host.settle();
        // The row is deleted straight from the database, and the notice then has to make the grid
        // show the data without it.
        TCDBHelper.getInstance(a).getWritableDatabase().delete("Sessioni", "ID_SESSIONE = ?", new String[]{tolta});
        CentraleNotificheDatiCambiati.getInstance(a).onSezioneCambiata(Sezione.TipoSezione.PROGRAMMA_CARTACEO);
        // The same tap must now reach a different session, so the grid did not keep the deleted
        // one.
        assertNotEquals(tolta, Programma.toccaSessione(host, TouchEventView.class).getStringExtra("sessione"));
    }

    private void apriUnaSessione() throws Exception {
        // Titles of the sessions a tap can reach, keyed by session id. The card must show the
        // title of whichever id the tap hit.
        Map<String, String> titoli = new HashMap<>();
        titoli.put("1011", "Apertura dei lavori");
        titoli.put("1012", "Novita in cardiologia");
        titoli.put("1013", "Neurologia clinica");
        titoli.put("1015", "Spazio domande alla faculty");
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity a = host.click("Sinottico");
        assertTrue(AppHost.shownFragment(a) instanceof SinotticoNuovoFragment);

        Intent scheda = Programma.toccaSessione(host, TouchEventView.class);
        Activity d = host.current();
        assertTrue(d instanceof DialogActivityNuovo);
        assertTrue(AppHost.visibleTexts(d).contains(titoli.get(scheda.getStringExtra("sessione"))));
    }
}
