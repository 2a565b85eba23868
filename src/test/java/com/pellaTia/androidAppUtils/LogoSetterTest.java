/*
 * Launches the app against the stub server, opens Places and checks the sponsor logos in the list
 * rows. Every row that has a logo view must show a drawable. Exactly two rows must have one, and
 * the logo file must have been saved under the app's files folder.
 */
package com.pellaTia.androidAppUtils;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J42: the sponsor logo of each place of the app, from the app's resources (logoSoggetto). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LogoSetterTest {

    @Test
    public void placesRowsShowTheSponsorLogo() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.launchApp();
        Activity a = host.click("Places");
        ListView lista = a.findViewById(android.R.id.list);
        int loghi = 0;
        // getChildCount covers only the rows laid out, which the tall h2000dp screen from @Config
        // makes room for.
        for (int i = 0; i < lista.getChildCount(); i++) {
            ImageView logo = lista.getChildAt(i).findViewById(R.id.luoghi_logo);
            // Rows without a logo view are skipped, not failed.
            if (logo != null) {
                assertNotNull(logo.getDrawable());
                loghi++;
            }
        }
        assertEquals(2, loghi); // Hotel Centrale, Ristorante Il Portico
        // The logo must also be stored as a file under the app's files folder.
        assertTrue(new File(a.getFilesDir(), "appMULTI/Logo_7.png").exists());
    }
}
