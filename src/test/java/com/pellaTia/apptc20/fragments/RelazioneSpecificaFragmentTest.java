/*
 * Checks a talk page of the classic programme, reached by apriRelazione through Programma.apri, a
 * session and a talk. The tests cover the favourite star persisting into a new AppHost's
 * favourites list (menu item 3) and the gate on the proceedings. That gate shows a login dialog
 * when no email is stored and an access-code dialog when one is. They also cover the abstract
 * opening as a PDF view intent, and the question dialog's toasts with the server running and
 * stopped.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AttoActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 and J23: a talk of the classic programme (favourite, proceedings, abstract, question). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RelazioneSpecificaFragmentTest {

    /**
     * Opens event 101's classic programme, taps the session and then the talk, and returns the
     * activity showing the talk.
     */
    private static Activity apriRelazione(AppHost host, String sessione, String relazione) throws Exception {
        Programma.apri(host);
        host.click(sessione);
        return host.click(relazione);
    }

    @Test
    public void laStellaMetteLaRelazioneTraIPreferiti() throws Exception {
        Activity a = apriRelazione(new AppHost(), "Apertura dei lavori", "Saluti e introduzione");
        CheckBox stella = a.findViewById(R.id.titolo_relazione_stella);
        // The star starts unchecked, so the click below is what adds the talk to the favourites.
        assertFalse(stella.isChecked());
        stella.performClick();

        // A new AppHost reopens the programme, so the favourite must have been stored and not only
        // kept by the view.
        AppHost host = new AppHost();
        // Menu item 3 lists the favourites, which must hold the starred talk but not the other
        // talk of the same session.
        shadowOf(Programma.apri(host)).clickMenuItem(3);
        List<String> t = AppHost.visibleTexts(host.settle());
        assertTrue(t.contains("Saluti e introduzione"));
        assertFalse(t.contains("Lo stato della ricerca"));
        a = host.click("Saluti e introduzione");
        assertTrue(AppHost.shownFragment(a) instanceof RelazioneSpecificaFragment);
        assertTrue(((CheckBox) a.findViewById(R.id.titolo_relazione_stella)).isChecked());
    }

    @Test
    public void gliAttiSenzaLoginChiedonoDiAccedere() throws Exception {
        AppHost host = new AppHost();
        apriRelazione(host, "Apertura dei lavori", "Saluti e introduzione");
        // With no email stored, "Atto online" leaves the user in ContainerActivity on a dialog
        // showing the no-login message.
        assertTrue(host.click("Atto online") instanceof ContainerActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_nologin_accesso_atti),
                Programma.messaggio(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void conLAccesscodeSiApronoAttiEAbstract() throws Exception {
        // nanoTime makes an address no earlier test has logged in with, so the first tap finds no
        // access code and asks for one.
        Programma.accedi("atti" + System.nanoTime() + "@example.com");
        AppHost host = new AppHost();
        apriRelazione(host, "Apertura dei lavori", "Saluti e introduzione");
        host.click("Atto online");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.insert_accesscode),
                Programma.messaggio(ShadowAlertDialog.getLatestAlertDialog()));
        // A code the server does not know, sent with the neutral button, only toasts "Accesscode
        // non disponibile" and opens nothing.
        Programma.rispondi(host, "SBAGLIATO", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Accesscode non disponibile", ShadowToast.getTextOfLatestToast());

        host.click("Atto online");
        // the server echoes the code it added: the proceedings open at once
        Activity player = Programma.rispondi(host, "ATTI101", DialogInterface.BUTTON_NEUTRAL);
        assertTrue(player instanceof AttoActivity);
        assertTrue(AppHost.visibleTexts(player).containsAll(Arrays.asList("Anna Ferri", "Saluti e introduzione")));
        // Closing the player returns to the talk page so that "Abstract" can be tapped next.
        player.findViewById(R.id.player_close_btn).performClick();

        Activity a = host.click("Abstract");
        // The abstract is handed to another app as a view intent of type application/pdf.
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void laDomandaVaAlServerEUnInvioFallitoLoDice() throws Exception {
        AppHost host = new AppHost();
        apriRelazione(host, "Spazio domande alla faculty", "Domande libere alla faculty");
        host.click("Fai una domanda");
        Programma.rispondi(host, "Quanto dura la pausa?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Domanda inviata con successo", ShadowToast.getTextOfLatestToast());

        // With the server stopped the same dialog must toast "Invio Fallito"; the finally restarts
        // the server even if an assertion fails.
        AppHost.stopServer();
        try {
            host.click("Fai una domanda");
            Programma.rispondi(host, "E il pranzo?", DialogInterface.BUTTON_POSITIVE);
            assertEquals("Invio Fallito", ShadowToast.getTextOfLatestToast());
        } finally {
            AppHost.startServer();
        }
    }
}
