/*
 * Two tests of the password reset started from the login form. The first registers a new e-mail
 * with password "vecchia", verifies it and fills the new-password dialog. Mismatched entries give
 * the psw_diff toast and keep the dialog open; matching ones lead to AppActivity and store the
 * e-mail and new password under the keys ending in 0. The second test checks that a malformed
 * address gets the wrong_email_format toast with the request dialog kept open. An unknown address
 * gets the no_existing_email_title dialog and no code on the server.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellaTia.apptc20.activities.Utente.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: password reset from the login form. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTaskTest {

    private final AppHost host = new AppHost();

    @Test
    public void passwordResetSetsTheNewPasswordAndLogsInWithIt() throws Exception {
        String mail = nuovaEmail();
        registraSulServer(mail, "vecchia");
        apriLogin(host);
        host.click("Password dimenticata?");
        rispondi(host, mail, DialogInterface.BUTTON_POSITIVE);
        verifica(host, mail);

        AlertDialog nuova = dialogo();
        // The dialog's view is a LinearLayout whose children 0 and 1 are the new password and its
        // repetition.
        LinearLayout campi = (LinearLayout) shadowOf(nuova).getView();
        ((EditText) campi.getChildAt(0)).setText("nuova1");
        ((EditText) campi.getChildAt(1)).setText("nuova2");
        nuova.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(testo(R.string.psw_diff), ShadowToast.getTextOfLatestToast());
        // Still showing means the positive button does not dismiss the dialog when the two entries
        // differ.
        assertTrue(nuova.isShowing());

        ((EditText) campi.getChildAt(1)).setText("nuova1");
        nuova.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle() instanceof AppActivity);
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
        assertEquals("nuova1", prefs().getString("com.pellaTia.apptc20.PASSWORD0", ""));
    }

    @Test
    public void passwordResetRefusesInvalidAndUnknownEmails() throws Exception {
        apriLogin(host);
        host.click("Password dimenticata?");
        AlertDialog richiesta = dialogo();
        rispondi(host, "mario.rossi", DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
        assertTrue(richiesta.isShowing());

        String sconosciuta = nuovaEmail();
        rispondi(host, sconosciuta, DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.no_existing_email_title), titolo(dialogo()));
        // A null code shows the server issued no verification code for an address it does not
        // know.
        assertNull(codice(sconosciuta));
    }
}
