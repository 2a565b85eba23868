/*
 * Drives the password reset up to the verification code dialog. An empty code and then a wrong
 * code each bring back the error_token_title dialog; its positive button asks again and its
 * neutral button has a new code sent. The new code, read from the server by codice and typed in
 * lowercase, gives the correct_token toast and the new-password dialog.
 */
package com.pellaTia.apptc20.utils;

import android.content.DialogInterface;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellaTia.apptc20.activities.Utente.*;
import static org.junit.Assert.assertEquals;

/** J7: the e-mail verification code (here asked by the password reset of LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class CheckTokenManagerTest {

    private final AppHost host = new AppHost();

    @Test
    public void wrongCodeOffersRetryAndANewCode() throws Exception {
        apriLogin(host);
        host.click("Password dimenticata?");
        rispondi(host, "mario.rossi@example.com", DialogInterface.BUTTON_POSITIVE);
        String primo = codice("mario.rossi@example.com");

        rispondi(host, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.error_token_title), titolo(dialogo()));
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The guess always differs from the first code: it is "YYYYY" if that code is "ZZZZZ", and
        // "ZZZZZ" otherwise.
        rispondi(host, "ZZZZZ".equals(primo) ? "YYYYY" : "ZZZZZ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.error_token_title), titolo(dialogo()));

        dialogo().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        String nuovo = codice("mario.rossi@example.com");
        // Typing the code in lowercase makes the test require a match that ignores case.
        rispondi(host, nuovo.toLowerCase(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(testo(R.string.correct_token), ShadowToast.getTextOfLatestToast());
        assertEquals(testo(R.string.new_password_title), titolo(dialogo()));
    }
}
