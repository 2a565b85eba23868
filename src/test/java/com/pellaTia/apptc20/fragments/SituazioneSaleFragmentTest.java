package com.pellaTia.apptc20.fragments;

import android.app.Activity;

import com.pellaTia.apptc20.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: room status, reached from the classic programme while the event is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SituazioneSaleFragmentTest {

    @Test
    public void mostraPerSalaLaRelazioneInCorsoEApreLaScheda() throws Exception {
        AppHost host = new AppHost();
        // Room status is reached from the classic programme screen.
        Programma.apri(host);
        Activity a = host.click("Situazione sale");
        assertTrue(AppHost.shownFragment(a) instanceof SituazioneSaleFragment);
        // Visible texts come in screen order, so a room's talk has to be the entry right after the
        // room name.
        List<String> t = AppHost.visibleTexts(a);
        // the talk of the whole day in its room: the others depend on the hour the test runs
        assertTrue(t.indexOf("Area espositiva") >= 0 && t.indexOf("Area espositiva") + 1 == t.indexOf("Domande libere alla faculty"));

        a = host.click("Domande libere alla faculty");
        assertTrue(AppHost.shownFragment(a) instanceof RelazioneSpecificaFragment);
        t = AppHost.visibleTexts(a);
        // The talk detail lists both the speaker and the room.
        assertTrue(t.containsAll(Arrays.asList("Conti Luca", "Area espositiva")));
        // the feed writes "null" for a talk without abstract
        assertFalse(t.contains("Abstract"));
    }
}
