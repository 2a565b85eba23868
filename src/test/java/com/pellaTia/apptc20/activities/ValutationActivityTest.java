/*
 * Tests of rating a session of the classic programme, opened through the Programma helpers on the
 * "Apertura dei lavori" session. Stars are found by position: the second child of each criterion
 * row in the R.id.elenco list holds the stars. A star counts as lit when its background was
 * created from btn_star_big_on. The tall screen set on the class lays out both criterion rows at
 * once, and the last test shrinks only the rating screen to one row.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.Programma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: rating a session of the classic programme, once per device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ValutationActivityTest {

    /**
     * ListView.getChildAt indexes the rows laid out on screen, not adapter positions. So criterio
     * only reaches rows that are visible, which is what the tall screen qualifier gives.
     */
    private static ViewGroup stelle(Activity v, int criterio) {
        ViewGroup riga = (ViewGroup) ((ListView) v.findViewById(R.id.elenco)).getChildAt(criterio);
        return (ViewGroup) riga.getChildAt(1);
    }

    /**
     * Checks only the first five children of the star group. For example, a click on index 3
     * should leave 4 lit stars, as the first test reads back.
     */
    private static int accese(Activity v, int criterio) {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            if (shadowOf(stelle(v, criterio).getChildAt(i).getBackground()).getCreatedFromResId() == android.R.drawable.btn_star_big_on) {
                n++;
            }
        }
        return n;
    }

    private static Activity apriValutazione(AppHost host) throws Exception {
        // Runs before apri in every test that opens the rating screen.
        Programma.nuovoDispositivo();
        Programma.apri(host);
        host.click("Apertura dei lavori");
        return host.click("Valutazione");
    }

    @Test
    public void ilVotoArrivaEPoiSiVedeSenzaPoterloRifare() throws Exception {
        AppHost host = new AppHost();
        Activity v = apriValutazione(host);
        assertTrue(v instanceof ValutationActivity);
        assertTrue(AppHost.visibleTexts(v).containsAll(Arrays.asList("Qualita dei contenuti", "Chiarezza dei relatori")));
        // Index 3 is the fourth star and index 1 the second, so the vote is 4 and 2, the values
        // checked after reopening.
        stelle(v, 0).getChildAt(3).performClick();
        stelle(v, 1).getChildAt(1).performClick();
        assertTrue(host.click("Invia") instanceof ContainerActivity);
        assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());

        // Reopening shows the stored vote, and assertSame on Invia shows that sending again leaves
        // this screen where it is.
        v = host.click("Valutazione");
        assertEquals(4, accese(v, 0));
        assertEquals(2, accese(v, 1));
        assertSame(v, host.click("Invia"));
    }

    @Test
    public void unSecondoVotoDelloStessoDispositivoEGiaInserito() throws Exception {
        AppHost host = new AppHost();
        Activity prima = apriValutazione(host);
        // Launching the same intent puts a second rating screen for the same session on top of the
        // first.
        Activity seconda = host.launch(prima.getIntent());
        stelle(seconda, 0).getChildAt(2).performClick();
        stelle(seconda, 1).getChildAt(2).performClick();
        host.click("Invia");
        assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());

        // Once the second screen has sent and closed, the first one is in front again, with its
        // vote not yet sent.
        assertSame(prima, host.current());
        stelle(prima, 0).getChildAt(4).performClick();
        stelle(prima, 1).getChildAt(4).performClick();
        host.click("Invia");
        // This late vote is refused with its own toast, and the screen finishes instead of staying
        // open.
        assertEquals("Valutazione già inserita", ShadowToast.getTextOfLatestToast());
        assertTrue(prima.isFinishing());
    }

    @Test
    public void conUnSoloCriterioSulloSchermoIlVotoArrivaComunque() throws Exception {
        AppHost host = new AppHost();
        Programma.nuovoDispositivo();
        Programma.apri(host);
        host.click("Apertura dei lavori");
        // The qualifier changes after the session is open and before the rating screen is created,
        // so only that screen is short. The count below checks that just one row is really laid
        // out.
        RuntimeEnvironment.setQualifiers("+h160dp"); // the rating screen shows one row
        Activity v = host.click("Valutazione");
        assertEquals(1, ((ListView) v.findViewById(R.id.elenco)).getChildCount());
        // Only criterion 0 gets a star, and the send must still succeed and return to the session.
        stelle(v, 0).getChildAt(3).performClick();
        assertTrue(host.click("Invia") instanceof ContainerActivity);
        assertEquals("Inserimento riuscito", ShadowToast.getTextOfLatestToast());
    }
}
