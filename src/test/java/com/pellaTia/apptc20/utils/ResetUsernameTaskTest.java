/*
 * Two tests of what follows a login whose username is not an e-mail: the reset_username dialog
 * asks for an address. The first test checks that a malformed address gets a toast and the dialog
 * again. An address already in use gets the user_with_same_email toast and dialog. A new address,
 * once verified, leads to AppActivity and is stored as both EMAIL0 and USERNAME0. The second test
 * refuses with the negative button: login goes on with the old username kept, and logging in again
 * reaches AppActivity.
 */
package com.pellaTia.apptc20.utils;

import android.content.DialogInterface;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellaTia.apptc20.activities.Utente.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9: after login, a username that is not an e-mail is replaced by a verified free e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ResetUsernameTaskTest {

    private final AppHost host = new AppHost();

    @Test
    public void usernameIsReplacedByAVerifiedFreeEmailAfterLogin() throws Exception {
        // nanoTime makes the username differ between runs and between the two tests, and it is not
        // an e-mail, which is what brings up the dialog.
        String utente = "utente" + System.nanoTime();
        registraSulServer(utente, "pw");
        accedi(host, utente, "pw");
        assertEquals(testo(R.string.reset_username_title), titolo(dialogo()));

        rispondi(host, "non-una-mail", DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
        assertEquals(testo(R.string.reset_username_title), titolo(dialogo()));

        rispondi(host, "mario.rossi@example.com", DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.user_with_same_email), ShadowToast.getTextOfLatestToast());
        assertEquals(testo(R.string.user_with_same_email), titolo(dialogo()));

        String mail = nuovaEmail();
        rispondi(host, mail, DialogInterface.BUTTON_POSITIVE);
        assertTrue(verifica(host, mail) instanceof AppActivity);
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.EMAIL0", ""));
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
    }

    @Test
    public void refusedEmailIsRememberedAndLoginGoesOn() throws Exception {
        String utente = "utente" + System.nanoTime();
        registraSulServer(utente, "pw");
        accedi(host, utente, "pw");
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.settle() instanceof AppActivity);
        assertEquals(utente, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));

        // The assertion requires the second login to reach AppActivity, as after the refusal.
        assertTrue(riapriLogin(host) instanceof AppActivity);
    }
}
