/*
 * Presets the HAHELP flag, then launches AppActivity. It expects a "Help" dialog that also sets
 * VISTOHELPAPP, the same message again from the toolbar's help action, and no dialog on a later
 * launch. ShadowAlertDialog.reset clears the latest dialog between steps, so each check sees only
 * dialogs opened after it.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toolbar;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J43: the start help of an app that has help, shown once, and again from the help button. */
@RunWith(RobolectricTestRunner.class)
public class GestoreHelpTest {

    @Test
    public void startHelpIsShownOnceThenFromTheHelpButton() throws Exception {
        AppHost.startServer();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0);
        // commit writes synchronously, so the flag is on disk before the launch reads it.
        sp.edit().putBoolean("com.pellaTia.apptc20.HAHELP", true).commit(); // as PreLoginActivity stores an app with Help
        Intent home = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        Activity a = new AppHost().launch(home);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        String testo = shadowOf(help).getMessage().toString();
        // The seen flag is set by the first showing. The last step checks that a relaunch then
        // opens no dialog.
        assertTrue(sp.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false));

        ShadowAlertDialog.reset();
        ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.btn_help, 0);
        assertEquals(testo, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        new AppHost().launch(home);
        // Null is only meaningful because reset above dropped the dialogs of the first launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
