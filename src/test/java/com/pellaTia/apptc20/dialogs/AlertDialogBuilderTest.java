/*
 * Drives the personal-data dialog opened from the app's action bar against the test server that
 * AppHost starts. It covers login, the profile with its groups, logout, registration, password
 * reset and access codes, each checked through shared preferences and the activity left on screen.
 * The private helpers read and fill the dialog's views by id. apriDialogo and accediDalDialogo
 * chain those helpers, so a test starts either at an open dialog or already logged in. Each test
 * builds its own AppHost and takes its address from nuovaEmail.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.pellaTia.apptc20.activities.Utente.dialogo;
import static com.pellaTia.apptc20.activities.Utente.nuovaEmail;
import static com.pellaTia.apptc20.activities.Utente.prefs;
import static com.pellaTia.apptc20.activities.Utente.registraSulServer;
import static com.pellaTia.apptc20.activities.Utente.rispondi;
import static com.pellaTia.apptc20.activities.Utente.scriviCampo;
import static com.pellaTia.apptc20.activities.Utente.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 from the app's action bar: login in the personal-data dialog, profile with groups, logout. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderTest {

    /**
     * The cast throws if the id names something other than a TextView, and a missing id gives a
     * NullPointerException, so an absent field fails the test instead of reading as empty.
     */
    private static String testo(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth first in child order, adding the text of every TextView, EditTexts
     * included. A TextView's own children are not visited. A view that is neither kind, or null,
     * adds nothing. For example, a list holding two rows prints as "[Soci, Relatori]".
     */
    private static List<String> testi(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof TextView) {
            l.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                l.addAll(testi(((ViewGroup) v).getChildAt(i)));
            }
        }
        return l;
    }

    /**
     * Sets the text directly, as typing would leave it, so that the dialog's save handler reads it
     * from the field.
     */
    private static void scrivi(AlertDialog d, int id, String testo) {
        ((EditText) d.findViewById(id)).setText(testo);
    }

    /** Starts the app and opens the personal-data dialog from its action bar. */
    private static AlertDialog apriDialogo(AppHost host) throws Exception {
        AppHost.startServer();
        host.launchApp();
        host.click("Dati personali");
        // dialogo is called only after the click, so it returns the dialog that click opened.
        return dialogo();
    }

    /** A user with the SOCI2026 code, logged in from the dialog. */
    private static String accediDalDialogo(AppHost host) throws Exception {
        String mail = nuovaEmail();
        // The account and its access code are created on the server beforehand, so the login below
        // finds an existing user with one group.
        registraSulServer(mail, "pw", "SOCI2026");
        AlertDialog d = apriDialogo(host);
        scrivi(d, R.id.dati_user, mail);
        scrivi(d, R.id.dati_pass, "pw");
        d.findViewById(R.id.dati_salva).performClick();
        // The username is stored under suffix 0, the app-level slot; inside an event the suffix is
        // the event id, as USERNAME101 in the event test shows.
        assertTrue(host.settle() instanceof AppActivity);
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
        return mail;
    }

    @Test
    public void dialogLogsInShowsProfileAndGroupsAndLogsOut() throws Exception {
        AppHost host = new AppHost();
        String mail = accediDalDialogo(host);

        host.click("Dati personali");
        AlertDialog d = dialogo();
        assertEquals("Anna", testo(d, R.id.dati_nome));
        assertEquals("Verdi", testo(d, R.id.dati_cognome));
        assertEquals(mail, testo(d, R.id.dati_email));
        // Groups are split between two lists: the access code's group in dati_lista_si and the
        // other one in dati_lista_no. The last test shows that adding a code moves a group into
        // the first list.
        assertEquals("[Soci]", testi(d.findViewById(R.id.dati_lista_si)).toString());
        assertEquals("[Relatori]", testi(d.findViewById(R.id.dati_lista_no)).toString());

        // Captured before logout so that assertNotSame can prove logout brought up a new activity
        // instead of leaving this one.
        Activity profilo = host.current();
        d.findViewById(R.id.dati_logout).performClick();
        AlertDialog conferma = dialogo();
        // Logout first asks for confirmation with the logout string as the message, and only the
        // positive button carries on.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logout), shadowOf(conferma).getMessage().toString());
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity shown = host.settle();
        assertTrue(shown instanceof AppActivity);
        assertNotSame(profilo, shown);
        // Both the username and the email keys of slot 0 are removed, not just emptied.
        assertFalse(prefs().contains("com.pellaTia.apptc20.USERNAME0"));
        assertFalse(prefs().contains("com.pellaTia.apptc20.EMAIL0"));
    }

    @Test
    public void registrationFromTheDialogEndsLoggedIn() throws Exception {
        AppHost host = new AppHost();
        AlertDialog d = apriDialogo(host);
        // The registration fields are filled in the same dialog d, so the click switches this
        // dialog's form instead of opening a new one.
        d.findViewById(R.id.dati_registra).performClick();
        String mail = nuovaEmail();
        scrivi(d, R.id.dati_ins_nome, "Luca");
        scrivi(d, R.id.dati_ins_cognome, "Neri");
        scrivi(d, R.id.dati_ins_mail, mail);
        scrivi(d, R.id.dati_ins_password, "segreta");
        scrivi(d, R.id.dati_rip_password, "segreta");
        // The profession field is found by its label through scriviCampo on the decor view, not by
        // an id.
        scriviCampo(d.getWindow().getDecorView(), "Professione", "Medico");
        d.findViewById(R.id.dati_salva).performClick();
        host.settle();
        // After verifica completes the registration, the dialog must be closed and the mail saved
        // as both email and username in slot 0.
        assertTrue(verifica(host, mail) instanceof AppActivity);
        assertFalse(d.isShowing());
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.EMAIL0", ""));
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
    }

    @Test
    public void passwordResetFromTheDialogEndsLoggedInWithTheNewPassword() throws Exception {
        String mail = nuovaEmail();
        // The account is created with its old password and no access code.
        registraSulServer(mail, "vecchia");
        AppHost host = new AppHost();
        AlertDialog d = apriDialogo(host);
        d.findViewById(R.id.dati_pass_reset).performClick();
        host.settle();
        // rispondi and verifica take the mail through the reset steps. The dialog current after
        // them is the one asking for the new password.
        rispondi(host, mail, DialogInterface.BUTTON_POSITIVE);
        verifica(host, mail);
        AlertDialog nuova = dialogo();
        // The new-password dialog's view is a LinearLayout whose first two children are the new
        // and the repeated password. Both must match for the reset to go through.
        LinearLayout campi = (LinearLayout) shadowOf(nuova).getView();
        ((EditText) campi.getChildAt(0)).setText("nuova1");
        ((EditText) campi.getChildAt(1)).setText("nuova1");
        nuova.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle() instanceof AppActivity);
        assertFalse(d.isShowing());
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
        // The stored password equals the new one, so the login that follows the reset used it.
        assertEquals("nuova1", prefs().getString("com.pellaTia.apptc20.PASSWORD0", ""));
    }

    @Test
    public void accessCodeFromTheAppHomeReopensTheProfileWithItsGroup() throws Exception {
        AppHost host = new AppHost();
        accediDalDialogo(host);
        host.click("Dati personali");
        AlertDialog d = dialogo();
        // Each press of dati_aggiungi opens a fresh access-code dialog, which is why dialogo() is
        // fetched again for every step.
        d.findViewById(R.id.dati_aggiungi).performClick();
        scrivi(dialogo(), R.id.campo_accesscode, "NESSUNO");
        dialogo().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        // An unknown code only shows a toast. The profile dialog d stays open and is used again
        // below.
        assertEquals("Accesscode non disponibile", ShadowToast.getTextOfLatestToast());

        d.findViewById(R.id.dati_aggiungi).performClick();
        scrivi(dialogo(), R.id.campo_accesscode, "RELATORI");
        dialogo().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.settle();
        // A valid code closes d, and the reopened profile lists both groups in order.
        assertFalse(d.isShowing());
        assertEquals("[Soci, Relatori]", testi(dialogo().findViewById(R.id.dati_lista_si)).toString());
    }
}
