/*
 * Checks the question form of the "Telemonitoraggio domiciliare" poster, reached through E-poster
 * and Cardiologia. Because the login is stored before any screen exists, the email field comes
 * prefilled. A send with the server stopped must toast "Invio Fallito" and leave the form on
 * screen. After the server restarts, the same question must go through.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.widget.EditText;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J23: the question form of an e-poster (E-poster section, topic, poster). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PoniDomandaFragmentTest {

    @Test
    public void laDomandaSulPosterVaAlServerEUnInvioFallitoLoDice() throws Exception {
        // The login must be stored before the event opens, because the screens read it when they
        // are created.
        Programma.accedi("mario.rossi@example.com");
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("E-poster");
        host.click("Cardiologia");
        Activity a = host.click("Telemonitoraggio domiciliare");
        assertTrue(AppHost.shownFragment(a) instanceof PoniDomandaFragment);
        assertEquals("mario.rossi@example.com", ((EditText) a.findViewById(R.id.domanda_mail)).getText().toString());
        ((EditText) a.findViewById(R.id.domanda_testo)).setText("Quali pazienti?");

        // Stopping the server makes the send fail; the finally restarts it so the later steps and
        // tests find it running even if an assertion fails.
        AppHost.stopServer();
        try {
            a.findViewById(R.id.domanda_save).performClick();
            host.settle();
            assertEquals("Invio Fallito", ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.shownFragment(a) instanceof PoniDomandaFragment);
        } finally {
            AppHost.startServer();
        }
        // The question typed earlier is still in the field, so this retry sends the same text.
        a.findViewById(R.id.domanda_save).performClick();
        host.settle();
        assertEquals("Domanda inviata con successo", ShadowToast.getTextOfLatestToast());
    }
}
