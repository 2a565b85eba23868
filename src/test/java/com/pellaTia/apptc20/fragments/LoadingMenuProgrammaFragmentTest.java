/*
 * Exercises the programme's waiting screen for event 101 with the server switched on and off. With
 * the programme already in the database, the screen opens without the network. When data lands in
 * the database while waiting, it moves on. With no data, it shows a toast after about a minute and
 * stays put. setUp opens the Programme menu before each test, and tearDown starts the server again
 * so a stopped one does not carry over. avanza advances the main looper's clock and settles.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.os.Looper;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programme's waiting screen checks the database, downloads once, retries, gives up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LoadingMenuProgrammaFragmentTest {

    /**
     * JUnit creates a new instance for each test, so every test has its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        host.openEvent("101");
        host.click("Programme");
    }

    @After
    public void tearDown() {
        AppHost.startServer();
    }

    @Test
    public void conIlProgrammaGiaNelDbApreSenzaScaricare() throws Exception {
        host.click("Per orario");
        // Going back to the programme menu makes the next click pass through the waiting screen
        // again, now with the database filled.
        host.current().getFragmentManager().popBackStackImmediate();
        host.settle();
        // With the server down, the Faculty list can only come from the database.
        AppHost.stopServer();

        Activity a = host.click("Faculty");
        assertTrue(AppHost.shownFragment(a) instanceof ListaPersoneFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Prof. Ferri Anna"));
    }

    @Test
    public void riprovaFinchéIDatiArrivano() throws Exception {
        Activity a = host.current();
        // The programme is fetched and unzipped while the server is still up, and its bytes are
        // kept to fill the database later.
        byte[] xml = TCDBHelper.unzipProgramma(new URL(new XmlUrlCreator(a, null, "101").getRemoteUrl("PROGRAMMA_CARTACEO_ZIP")).openStream(),
                a.getFilesDir().getAbsolutePath());
        AppHost.stopServer();
        a = host.click("Per orario");
        assertTrue(AppHost.shownFragment(a) instanceof LoadingMenuProgrammaFragment);

        // e.g. the timer's download fills the database meanwhile
        TCDBHelper.getInstance(a).stringToDB(new String(xml), null);
        // Two seconds of looper time are enough for the waiting screen to see the filled database
        // and open the session list.
        a = avanza(2);
        assertTrue(AppHost.shownFragment(a) instanceof ListaSessioniFragment);
    }

    @Test
    public void dopoUnMinutoSenzaDatiRinunciaColToast() throws Exception {
        AppHost.stopServer();
        Activity a = host.click("Per orario");
        // No toast after 50 seconds, but one after 61, so the limit lies between those two times.
        a = avanza(50);
        assertNull(ShadowToast.getLatestToast());

        a = avanza(11);
        assertEquals(a.getString(R.string.dati_non_pronti), ShadowToast.getTextOfLatestToast());
        // After giving up, the waiting screen stays shown.
        assertTrue(AppHost.shownFragment(a) instanceof LoadingMenuProgrammaFragment);
    }

    private Activity avanza(int secondi) throws Exception {
        // idleFor runs the tasks due on the main looper's simulated clock, so timers fire without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi));
        return host.settle();
    }
}
