package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does around the account screens: opens the login as PreLoginActivity does, types
 * into fields and dialogs, and reads the verification code the server "mails" (its log line).
 */
public class Utente {

    /**
     * Collects everything written to System.err, where the server logs its mails and requests. It
     * is static and never cleared, so it holds the output of every test in the JVM.
     */
    private static final ByteArrayOutputStream posta = new ByteArrayOutputStream();
    private static int nuovi;

    static {
        // The original stream is kept so the output still reaches the console.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                // Locked because the server writes from its own threads while tests read.
                synchronized (posta) {
                    posta.write(b);
                }
            }
        }, true));
    }

    /** A fresh e-mail address for this JVM (the server keeps its users across tests). */
    public static String nuovaEmail() {
        // The counter keeps two addresses distinct even if nanoTime returns the same value twice.
        return "utente" + System.nanoTime() + "." + (++nuovi) + "@example.com";
    }

    /** The last verification code the server sent to the address. */
    public static String codice(String email) {
        Matcher m;
        synchronized (posta) {
            // The address is quoted because '.' is a regex metacharacter. The trailing space stops
            // a match on a longer address that starts with this one. The code must be exactly five
            // word characters.
            m = Pattern.compile("verification code (\\w{5}) for " + Pattern.quote(email) + " ").matcher(posta.toString());
        }
        String c = null;
        // Every match is read so the last one wins, since earlier tests' codes stay in the log.
        // Returns null when the address got no code.
        while (m.find()) {
            c = m.group(1);
        }
        return c;
    }

    /**
     * Starts the app, then, as PreLoginActivity does when MULTIApp asks for login, LoginActivity with
     * the app's flags (Registrazione, AccessCode, UsaToken) as the only activity left.
     */
    public static Activity apriLogin(AppHost host) throws Exception {
        AppHost.startServer();
        // The first launch is finished and settled, so LoginActivity is the only activity left.
        host.launchApp().finish();
        host.settle();
        Intent login = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        login.putExtra("loginAMulti", true);
        login.putExtra("fRegistrazione", true);
        login.putExtra("fAccesscode", true);
        login.putExtra("fToken0", true);
        return host.launch(login);
    }

    /** Logs in from the login form. */
    public static Activity accedi(AppHost host, String utente, String password) throws Exception {
        Activity login = apriLogin(host);
        scrivi(login, R.id.username, utente);
        scrivi(login, R.id.password, password);
        return host.click("Accedi");
    }

    /** A later start of the login with the credentials saved (as PreLoginActivity starts it). */
    public static Activity riapriLogin(AppHost host) throws Exception {
        Intent login = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        login.putExtra("loginAMulti", true);
        return host.launch(login);
    }

    /** Answers the verification dialog with the code the server sent to the address. */
    public static Activity verifica(AppHost host, String mail) throws Exception {
        assertEquals(testo(R.string.check_token_title), titolo(dialogo()));
        return rispondi(host, codice(mail), DialogInterface.BUTTON_POSITIVE);
    }

    public static String testo(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    /** Types into the visible field that shows the hint (server-defined registration fields). */
    public static void scriviCampo(View v, String hint, String testo) {
        EditText campo = campo(v, hint);
        if (campo == null) {
            throw new AssertionError("no field " + hint);
        }
        campo.setText(testo);
    }

    private static EditText campo(View v, String hint) {
        // Depth-first, so the first shown field with that hint wins and hidden fields with the
        // same hint are skipped.
        if (v instanceof EditText && v.isShown() && hint.contentEquals(((EditText) v).getHint())) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** An account made straight on the server (E12), for flows that start from an existing user. */
    public static void registraSulServer(String email, String password) throws Exception {
        registraSulServer(email, password, "");
    }

    public static void registraSulServer(String email, String password, String accesscode) throws Exception {
        AppHost.startServer();
        // Values go into the query unencoded, so they must not contain '&', '#' or spaces.
        String url = RuntimeEnvironment.getApplication().getString(R.string.indirizzo)
                + "partecipanti/insertFromApp?Nome=Anna&Cognome=Verdi&AndroidApplicationId=com.pellaTia.apptc20&Email="
                + email + "&Password=" + password + "&Accesscode=" + accesscode;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request. Any status other than 200 fails the test, with the
        // URL in the message.
        if (c.getResponseCode() != 200) {
            throw new AssertionError(url);
        }
        c.disconnect();
    }

    /** The requests the server logged for the path, decoded. */
    public static String richieste(String percorso) {
        StringBuilder s = new StringBuilder();
        String[] righe;
        synchronized (posta) {
            righe = posta.toString().split("\n");
        }
        for (String r : righe) {
            // A prefix match, so a path also matches the longer paths that start with it.
            if (r.startsWith("GET /" + percorso)) {
                // URLDecoder also turns '+' into a space.
                s.append(URLDecoder.decode(r, StandardCharsets.UTF_8)).append('\n');
            }
        }
        return s.toString();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    }

    public static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String titolo(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    /** Types into the dialog's own field and presses the button. */
    public static Activity rispondi(AppHost host, String testo, int bottone) throws Exception {
        AlertDialog d = dialogo();
        ((EditText) shadowOf(d).getView()).setText(testo);
        d.getButton(bottone).performClick();
        return host.settle();
    }
}
