/*
 * Checks answering the "Gradimento del congresso" survey of event 101 from the Live menu. Answer
 * rows are tapped by their text, and saved progress is read from 101/statoSurvey.json in the app's
 * files directory. The first test follows the Avanti/Invia button, whose enabled state tracks the
 * minimum and maximum number of ticked answers, and then checks the stored answer ids and the "I"
 * state after a successful send. The second test leaves and reopens the survey and expects it back
 * on question 2. It then sends with the server stopped and expects state "C". After the server is
 * back and the main looper idles 61 seconds, it expects "I".
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32: answering a survey, its saved progress and its queued sending (SendQueue). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")  // all the answers on screen
public class SurveyDomandeContainerFragmentTest {

    @Test
    public void answersAreCheckedAgainstMinAndMaxAndTheSavedSurveyIsSent() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Live");
        Activity shown = host.click("Gradimento del congresso");
        assertTrue(AppHost.visibleTexts(shown).contains("Domanda 1 di 2"));
        View avanti = button(shown);
        assertEquals("Avanti", ((TextView) avanti).getText().toString());
        // With nothing ticked the minimum is not met, so the button is disabled.
        assertFalse(avanti.isEnabled());
        tap(shown, "Ottima");
        assertTrue(avanti.isEnabled());
        tap(shown, "Buona");  // MaxRisposte 1
        assertFalse(avanti.isEnabled());
        // Tapping "Buona" again unticks it and leaves only "Ottima", within the maximum of one, so
        // Avanti works again.
        tap(shown, "Buona");
        shown = host.click("Avanti");
        assertTrue(AppHost.visibleTexts(shown).contains("Domanda 2 di 2"));
        tap(shown, "Cardiologia");
        tap(shown, "Neurologia");  // MaxRisposte 2
        // Two ticked answers reach but do not exceed the maximum of two, so Invia is enabled.
        assertTrue(button(shown).isEnabled());
        shown = host.click("Invia");

        assertTrue(AppHost.visibleTexts(shown).contains(shown.getString(R.string.surveycompleta)));
        // the ticked answers' ids, per question; the server answered "true": marked sent
        JSONObject risposte = stato(shown).getJSONObject("41");
        // Only "Ottima" stayed ticked on question 411, so its entry holds one id; question 412
        // joins its two ids with ", ".
        assertEquals("4111", risposte.getString("411"));
        assertEquals("4121, 4122", risposte.getString("412"));
        assertEquals("I", risposte.getString("STATO"));
    }

    @Test
    public void progressSurvivesLeavingAndAFailedSendIsRetriedAMinuteLater() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        host.click("Live");
        Activity shown = host.click("Gradimento del congresso");
        tap(shown, "Buona");
        host.click("Avanti");
        shown.getFragmentManager().popBackStack();  // Back (Robolectric's Activity.onBackPressed only finishes)
        host.settle();
        shown = host.click("Gradimento del congresso");
        assertTrue(AppHost.visibleTexts(shown).contains("Domanda 2 di 2"));

        tap(shown, "Neurologia");
        AppHost.stopServer();
        shown = host.click("Invia");
        // The failed send leaves the survey in state "C", waiting for a later retry.
        assertEquals("C", stato(shown).getJSONObject("41").getString("STATO"));
        AppHost.startServer();
        // The server is restarted first, so the retry fired after 61 seconds of idling can succeed
        // and mark the survey "I".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle();
        assertEquals("I", stato(shown).getJSONObject("41").getString("STATO"));
    }

    /**
     * Reads the whole saved state as one JSON object keyed by survey id, such as "41", using the
     * platform's default charset.
     */
    private static JSONObject stato(Activity a) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(a.getFilesDir(), "101/statoSurvey.json").toPath())));
    }

    private static View button(Activity a) {
        return a.findViewById(R.id.domande_button);
    }

    /** Taps the answer row itself: each row has its own click listener. */
    private static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // The error lists what is on screen, so a wrong or missing label can be seen at once.
        if (v == null) {
            throw new AssertionError("no visible \"" + text + "\" in " + AppHost.visibleTexts(a));
        }
        v.performClick();
    }

    /**
     * Searches depth-first in child order for the first shown TextView whose text equals the label
     * exactly. Views that are not shown are skipped together with their children, so a hidden row
     * with the same text never matches. It returns null when nothing matches.
     */
    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
