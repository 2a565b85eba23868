/*
 * Tests the synoptic grid of the classic programme, opened through Programma.apri.
 * Programma.toccaSessione taps a session in the SinotticoView and returns the intent of its card,
 * shown in a DialogActivity with the title and day. Selecting the spinner's second entry shows the
 * next day. That day's card lists its talks and opens one in RelazioneSpecificaFragment.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.fragments.Programma;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J27: the synoptic grid of the classic programme, its days and its session card (DialogActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SinotticoFragmentTest {

    @Test
    public void unaSessioneDellaGrigliaSiApreNellaScheda() throws Exception {
        AppHost host = new AppHost();
        Programma.apri(host);
        Activity a = host.click("Sinottico");
        assertTrue(AppHost.shownFragment(a) instanceof SinotticoFragment);

        Intent scheda = Programma.toccaSessione(host, SinotticoView.class);
        Activity d = host.current();
        assertTrue(d instanceof DialogActivity);
        assertTrue(AppHost.visibleTexts(d).containsAll(Arrays.asList(scheda.getStringExtra("titolo"), Programma.OGGI)));
        // The card is closed and the app settled, so the grid activity is in front again before
        // the day changes.
        d.finish();
        host.settle();

        // Entry 1 is the second day, whose session card shows Programma.DOMANI.
        Programma.vista(a, Spinner.class).setSelection(1);
        host.settle();
        scheda = Programma.toccaSessione(host, SinotticoView.class);
        assertEquals("Corso pratico di ecografia", scheda.getStringExtra("titolo"));
        d = host.current();
        assertTrue(AppHost.visibleTexts(d).containsAll(Arrays.asList("Corso pratico di ecografia", Programma.DOMANI, "Ecografia di base")));

        d = host.click("Ecografia di base");
        // The talk opens in the dialog activity's own contain container, not in the grid's
        // activity.
        assertTrue(d.getFragmentManager().findFragmentById(R.id.contain) instanceof RelazioneSpecificaFragment);
    }
}
