package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.pellaTia.apptc20.activities.Utente.dialogo;
import static com.pellaTia.apptc20.activities.Utente.nuovaEmail;
import static com.pellaTia.apptc20.activities.Utente.prefs;
import static com.pellaTia.apptc20.activities.Utente.registraSulServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 from the app's action bar: login in the personal-data dialog, profile with groups, logout. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderTest {

    private static String testo(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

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

    @Test
    public void dialogLogsInShowsProfileAndGroupsAndLogsOut() throws Exception {
        String mail = nuovaEmail();
        registraSulServer(mail, "pw", "SOCI2026");
        AppHost host = new AppHost();
        host.launchApp();
        host.click("Dati personali");
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.dati_user)).setText(mail);
        ((EditText) d.findViewById(R.id.dati_pass)).setText("pw");
        d.findViewById(R.id.dati_salva).performClick();
        assertTrue(host.settle() instanceof AppActivity);
        assertEquals(mail, prefs().getString("com.pellaTia.apptc20.USERNAME0", ""));

        host.click("Dati personali");
        d = dialogo();
        assertEquals("Anna", testo(d, R.id.dati_nome));
        assertEquals("Verdi", testo(d, R.id.dati_cognome));
        assertEquals(mail, testo(d, R.id.dati_email));
        assertEquals("[Soci]", testi(d.findViewById(R.id.dati_lista_si)).toString());
        assertEquals("[Relatori]", testi(d.findViewById(R.id.dati_lista_no)).toString());

        Activity profilo = host.current();
        d.findViewById(R.id.dati_logout).performClick();
        AlertDialog conferma = dialogo();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logout), shadowOf(conferma).getMessage().toString());
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity shown = host.settle();
        assertTrue(shown instanceof AppActivity);
        assertNotSame(profilo, shown);
        assertFalse(prefs().contains("com.pellaTia.apptc20.USERNAME0"));
        assertFalse(prefs().contains("com.pellaTia.apptc20.EMAIL0"));
    }
}
