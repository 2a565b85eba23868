/*
 * Tests of the programme search from the action bar, with the by-time list opened in setUp. cerca
 * lets the search listeners attach, then types and submits the query through the options menu's
 * SearchView. A query that differs in accents, spacing and case still finds its session. A query
 * with no match shows the no-results dialog. Speaker and talk searches list their results under
 * Relatori and Relazioni.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SearchView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.fragments.Programma;
import com.pellaTia.apptc20.commons.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the search of the new programme from its action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearcherTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Programma.apriPerOrario(host);
    }

    @Test
    public void trovaLaSessioneSenzaAccentiNeSpaziEApreIlDettaglio() throws Exception {
        // The query has an accented letter and a double space, yet must match "Novita in
        // cardiologia".
        Activity a = cerca("novità in  cardio");
        assertTrue(AppHost.shownFragment(a) instanceof TrovatiListFragment);
        // The whole row text is kept, because the row is tapped by its exact text.
        String riga = testoCheIniziaCon(a, "Novita in cardiologia\n");
        assertTrue(AppHost.visibleTexts(a).contains("Sessioni"));

        a = host.click(riga);
        assertTrue(AppHost.shownFragment(a) instanceof SessioneDettaglioFragment);
        assertTrue(AppHost.visibleTexts(a).contains("Nuove linee guida sullo scompenso"));
    }

    @Test
    public void senzaRisultatiLoDiceEPoiTrovaRelatoriERelazioni() throws Exception {
        Activity a = cerca("ortopedia");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.norisultatiricerca), shadowOf(dialog).getTitle().toString());
        // The neutral button closes the dialog, so the next search starts from the same screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        a = cerca("conti");
        assertTrue(AppHost.visibleTexts(a).contains("Relatori"));
        assertTrue(AppHost.visibleTexts(a).contains("Dott. Conti Luca"));
        // The results list is popped first, so the next search runs from the programme list.
        host.current().getFragmentManager().popBackStackImmediate();
        // Upper case RICERCA must still find "Lo stato della ricerca".
        a = cerca("RICERCA");
        assertTrue(AppHost.visibleTexts(a).contains("Relazioni"));
        testoCheIniziaCon(a, "Lo stato della ricerca\n");
    }

    /** Types the text in the action bar's search field and submits it, as the keyboard does. */
    private Activity cerca(String testo) throws Exception {
        // the search listeners are attached 100 ms after the menu is built
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of idling covers the 100 ms delay before the listeners exist. Without it, the
        // submit would do nothing.
        SearchView search = (SearchView) shadowOf(host.current()).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(testo, true);
        return host.settle();
    }

    private static String testoCheIniziaCon(Activity a, String inizio) {
        for (String t : AppHost.visibleTexts(a)) {
            if (t.startsWith(inizio)) {
                return t;
            }
        }
        // Fails with the missing prefix and every visible text, so the message shows what was on
        // screen.
        throw new AssertionError(inizio + " not in " + AppHost.visibleTexts(a));
    }
}
