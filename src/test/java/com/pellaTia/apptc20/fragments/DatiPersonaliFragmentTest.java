/*
 * Inside event 101, opens the DatiPersonaliFragment section and first submits a registration with
 * mismatched passwords to get the error toast. It then logs in with an account the server already
 * holds, checks the profile and logs out to the app's AppActivity. The login is stored under a key
 * suffixed with the event id, 101, not the app-level 0.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.pellaTia.apptc20.activities.Utente.dialogo;
import static com.pellaTia.apptc20.activities.Utente.prefs;
import static com.pellaTia.apptc20.activities.Utente.scrivi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10 inside an event: the DATI_PERSONALI section logs in, shows the profile and logs out. */
@RunWith(RobolectricTestRunner.class)
public class DatiPersonaliFragmentTest {

    @Test
    public void sectionLogsInShowsProfileAndLogoutRestartsTheApp() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        // The section replaces the fragment inside the same activity, so a is kept for filling
        // fields by id.
        Activity a = host.click("Dati personali");
        assertTrue(AppHost.shownFragment(a) instanceof DatiPersonaliFragment);

        host.click("Registrati");
        scrivi(a, R.id.dati_ins_password, "segreta");
        // The two passwords differ by one letter and the other fields are left empty, so Salva is
        // refused with "Dati non corretti".
        scrivi(a, R.id.dati_rip_password, "segreto");
        host.click("Salva");
        assertEquals("Dati non corretti", ShadowToast.getTextOfLatestToast());

        host.click("Accedi");
        scrivi(a, R.id.dati_user, "mario.rossi@example.com");
        scrivi(a, R.id.dati_pass, "demo");
        // a is reassigned because later lookups must use the activity shown after login.
        a = host.click("Salva");
        assertTrue(a instanceof ContainerActivity);
        assertEquals("mario.rossi@example.com", prefs().getString("com.pellaTia.apptc20.USERNAME101", ""));

        a = host.click("Dati personali");
        assertEquals("Mario", ((TextView) a.findViewById(R.id.dati_nome)).getText().toString());
        assertEquals("mario.rossi@example.com", ((TextView) a.findViewById(R.id.dati_email)).getText().toString());

        host.click("Logout");
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout leaves the event for AppActivity and removes the event's username key. The EMAIL0
        // check shows the app-level slot is empty too.
        assertTrue(host.settle() instanceof AppActivity);
        assertFalse(prefs().contains("com.pellaTia.apptc20.USERNAME101"));
        assertFalse(prefs().contains("com.pellaTia.apptc20.EMAIL0"));
    }
}
