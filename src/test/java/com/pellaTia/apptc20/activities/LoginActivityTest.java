/*
 * Checks login, access code and registration against the stub server. The screens are driven
 * through one AppHost and the static helpers of Utente: typing into fields, clicking labels, and
 * reading toasts, preferences and the requests the server received. Registration paths reach
 * LiberatoriaActivity. Accepting and verifying the e-mail then leads into AppActivity, while
 * refusing returns to LoginActivity.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.AccesscodeFragment;
import com.pellaTia.apptc20.fragments.RegistraUtenteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellaTia.apptc20.activities.Utente.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J4 login, J5 access code, J6 registration with the consent screen, started as PreLoginActivity starts the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own activity stack. Its
     * constructor also resets the static state left by an earlier test's application.
     */
    private final AppHost host = new AppHost();

    /**
     * Fills the registration form and clicks the registrati label. The birth date is typed as "01
     * 02.1980"; the request later checks how it was sent.
     */
    private Activity compilaRegistrazione(String mail, String password, String ripetuta, String professione) throws Exception {
        Activity a = host.current();
        scrivi(a, R.id.dati_ins_nome, "Luca");
        scrivi(a, R.id.dati_ins_cognome, "Neri");
        scrivi(a, R.id.dati_ins_mail, mail);
        scrivi(a, R.id.dati_ins_password, password);
        scrivi(a, R.id.dati_rip_password, ripetuta);
        scriviCampo(a.getWindow().getDecorView(), "Professione", professione);
        scriviCampo(a.getWindow().getDecorView(), "DATA di nascita", "01 02.1980");
        return host.click(testo(R.string.registrati));
    }

    /**
     * Opens the login screen, follows "Registrami" and checks that the registration form is shown.
     */
    private Activity registrami() throws Exception {
        apriLogin(host);
        Activity a = host.click("Registrami");
        assertTrue(AppHost.shownFragment(a) instanceof RegistraUtenteFragment);
        return a;
    }

    @Test
    public void loginSavesTheCredentialsAndTheNextStartLogsInAlone() throws Exception {
        // The leading space in the e-mail is absent from the saved preferences.
        Activity shown = accedi(host, " mario.rossi@example.com", "demo");
        assertTrue(shown instanceof AppActivity);
        assertEquals("mario.rossi@example.com", prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
        assertEquals("mario.rossi@example.com", prefs().getString("com.pellaTia.apptc20.EMAIL0", ""));

        // On the next start the saved credentials lead straight into the app.
        assertTrue(riapriLogin(host) instanceof AppActivity);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // An empty password gives a toast and leaves the login screen on top.
        Activity shown = accedi(host, "mario.rossi@example.com", "");
        assertEquals("Inserire e-mail e password o accesscode", ShadowToast.getTextOfLatestToast());
        assertTrue(shown instanceof LoginActivity);

        scrivi(shown, R.id.password, "sbagliata");
        shown = host.click("Accedi");
        assertEquals(testo(R.string.errore_login), ShadowToast.getTextOfLatestToast());
        assertTrue(shown instanceof LoginActivity);
        assertTrue(AppHost.visibleTexts(shown).contains("Accedi"));
        // A refused login saves no credentials.
        assertFalse(prefs().contains("com.pellaTia.apptc20.USERNAME0"));
        assertFalse(prefs().contains("com.pellaTia.apptc20.EMAIL0"));
    }

    @Test
    public void accessCodeOpensTheRegistrationFormThatLeadsToTheConsent() throws Exception {
        Activity login = apriLogin(host);
        // "NESSUNO" is refused; "SOCI2026" opens the access-code form.
        scrivi(login, R.id.accesscode, "NESSUNO");
        host.click("Accedi");
        assertEquals("Accesscode non autorizzato", ShadowToast.getTextOfLatestToast());

        scrivi(login, R.id.accesscode, "SOCI2026");
        Activity a = host.click("Accedi");
        assertTrue(AppHost.shownFragment(a) instanceof AccesscodeFragment);

        String mail = nuovaEmail();
        scrivi(a, R.id.username, mail);
        scrivi(a, R.id.nome, "Paola");
        scrivi(a, R.id.cognome, "Gialli");
        scrivi(a, R.id.password, "segreta");
        // The repeated password differs, so saving is refused with "Dati non corretti".
        scrivi(a, R.id.password_rip, "segreto");
        scriviCampo(a.getWindow().getDecorView(), "Professione", "Biologa");
        host.click("Salva");
        assertEquals("Dati non corretti", ShadowToast.getTextOfLatestToast());

        scrivi(a, R.id.password_rip, "segreta");
        host.click("Salva");
        // the app asks for tokens (UsaToken): the e-mail is verified first
        Activity consenso = verifica(host, mail);
        assertTrue(consenso instanceof LiberatoriaActivity);
        // The consent screen receives the e-mail as the "mail" extra.
        assertEquals(mail, consenso.getIntent().getStringExtra("mail"));
    }

    @Test
    public void registrationWithAcceptedConsentAndVerifiedCodeCreatesTheAccountAndLogsIn() throws Exception {
        registrami();
        String mail = nuovaEmail();
        Activity consenso = compilaRegistrazione(mail, "segreta", "segreta", "Medico-chirurgo");
        assertTrue(consenso instanceof LiberatoriaActivity);
        assertTrue(AppHost.visibleTexts(consenso).contains("Consenso all'invio di comunicazioni"));

        host.click("Accetto");
        assertEquals(testo(R.string.email_sent) + " " + mail, ShadowToast.getTextOfLatestToast());
        Activity shown = verifica(host, mail);
        assertTrue(shown instanceof AppActivity);
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));
        // Reads what the server received on partecipanti/insertFromApp. The form sends the e-mail
        // and password as fields and the extra data between §§ markers.
        String inviata = richieste("partecipanti/insertFromApp");
        assertTrue(inviata, inviata.contains("Email=" + mail + "&Password=segreta"));
        assertTrue(inviata, inviata.contains("§§Professione=Medico-chirurgo§§"));
        // "01 02.1980" as typed is sent as "01 / 02/1980".
        assertTrue(inviata, inviata.contains("§§DataNascita=01 / 02/1980§§"));
    }

    @Test
    public void aPasswordWithSignsRegistersAndLogsIn() throws Exception {
        registrami();
        String mail = nuovaEmail();
        // A password with + and & must survive the request encoding and still log in.
        compilaRegistrazione(mail, "se+gr&ta", "se+gr&ta", "Medico");
        host.click("Accetto");
        assertTrue(verifica(host, mail) instanceof AppActivity);
    }

    @Test
    public void refusedConsentStopsTheRegistration() throws Exception {
        registrami();
        String mail = nuovaEmail();
        compilaRegistrazione(mail, "segreta", "segreta", "Medico");
        Activity shown = host.click("Non accetto");
        assertTrue(shown instanceof LoginActivity);
        // After refusal no verification code was issued and no insert request names the e-mail.
        assertNull(codice(mail));
        assertFalse(richieste("partecipanti/insertFromApp").contains(mail));
    }

    @Test
    public void registrationChecksEmailPasswordsMandatoryFieldsAndExistingEmail() throws Exception {
        registrami();
        // A bad e-mail, differing passwords and an empty Professione each end in their own toast,
        // and the user stays on LoginActivity.
        compilaRegistrazione("luca.neri", "segreta", "segreta", "Medico");
        assertEquals(testo(R.string.wrong_email_format), ShadowToast.getTextOfLatestToast());
        compilaRegistrazione(nuovaEmail(), "segreta", "segreto", "Medico");
        assertEquals(testo(R.string.psw_diff), ShadowToast.getTextOfLatestToast());
        compilaRegistrazione(nuovaEmail(), "segreta", "segreta", "");
        assertEquals(testo(R.string.campo_obbl) + " Professione", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof LoginActivity);

        // An e-mail that already exists opens a dialog. Its positive button goes on to the consent
        // screen.
        compilaRegistrazione("mario.rossi@example.com", "segreta", "segreta", "Medico");
        AlertDialog esiste = dialogo();
        assertEquals(testo(R.string.existing_email_title), titolo(esiste));
        esiste.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity consenso = host.settle();
        assertTrue(consenso instanceof LiberatoriaActivity);
        // The default true means the test passes only if nuovaRegistrazione was sent as false.
        assertFalse(consenso.getIntent().getBooleanExtra("nuovaRegistrazione", true));
    }
}
