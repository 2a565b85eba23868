/*
 * Tests of favourite sessions and talks in the new programme, which setUp opens by time through
 * Programma.apriPerOrario. Starring a session and a talk lists both in the Agenda under Sessioni
 * and Relazioni. Starring and then unstarring a session leaves the agenda's empty message. stella
 * finds the session star as the first visible CheckBox in a depth-first walk of the view tree.
 * conInizio counts visible texts that start with a prefix.
 */
package com.pellaTia.apptc20.preferiti;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.fragments.Programma;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J28: favourite sessions and talks, kept on the device and listed in the agenda. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GestoreSessioniPreferiteTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Programma.apriPerOrario(host);
    }

    @Test
    public void leStelleMettonoSessioneERelazioneInAgenda() throws Exception {
        Activity a = host.click("Apertura dei lavori");
        // The session detail's star has no id used here, so it is located by walking the views.
        stella(a.getWindow().getDecorView()).performClick();
        a = host.click("Lo stato della ricerca");
        // The talk's star is reached by its own id on the talk screen.
        a.findViewById(R.id.titolo_relazione_stella).performClick();

        a = host.click("Agenda");
        assertTrue(AppHost.shownFragment(a) instanceof TrovatiListFragment);
        List<String> testi = AppHost.visibleTexts(a);
        assertTrue(testi.contains("Sessioni") && testi.contains("Relazioni"));
        // Agenda rows hold the title, a newline and more text, so they are matched by prefix. One
        // row each gives 2.
        assertEquals(2, conInizio(testi, "Apertura dei lavori\n") + conInizio(testi, "Lo stato della ricerca\n"));
    }

    @Test
    public void laStellaToltaLasciaLAgendaVuota() throws Exception {
        Activity a = host.click("Apertura dei lavori");
        CheckBox stella = stella(a.getWindow().getDecorView());
        stella.performClick();
        // One click stores session 1011 on the device, and the second click removes it again.
        assertTrue(new GestoreSessioniPreferite(a).isSessionePreferita("1011"));
        stella.performClick();

        a = host.click("Agenda");
        assertTrue(AppHost.visibleTexts(a).contains(a.getString(R.string.no_agenda)));
    }

    private static int conInizio(List<String> testi, String inizio) {
        int n = 0;
        for (String t : testi) {
            n += t.startsWith(inizio) ? 1 : 0;
        }
        return n;
    }

    /** The star of the session detail: the only check box on the screen. */
    private static CheckBox stella(View v) {
        // isShown skips hidden check boxes. If none is visible, null comes back and the caller's
        // click throws a NullPointerException.
        if (v instanceof CheckBox && v.isShown()) {
            return (CheckBox) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox found = stella(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
