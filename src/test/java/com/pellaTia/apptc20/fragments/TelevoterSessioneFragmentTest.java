/*
 * Robolectric tests of televoting with a session code, all on event 101 with the test server
 * started. Each test taps Televoto and then drives input through type. A known code lists the
 * questions, and answering one returns to the reloaded list with that row disabled. An unknown
 * code shows a dialog whose neutral button goes back to the code screen. An empty answer gets an
 * error dialog and stays on the answer screen. RealBackShadowActivity shadows the activity class
 * in every test here.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: televoting with a session code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBackShadowActivity.class)
public class TelevoterSessioneFragmentTest {

    @Test
    public void sessionCodeListsTheQuestionsAndAnAnsweredQuestionIsClosed() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        Activity shown = host.click("Televoto");
        // AULA1 is a session the server has questions for, so submitting it replaces the code
        // screen with TelevoterDomandeFragment.
        shown = type(host, shown, R.id.et_sessione, "AULA1");
        assertTrue(AppHost.shownFragment(shown) instanceof TelevoterDomandeFragment);
        assertTrue(AppHost.visibleTexts(shown).contains("Quanto dura il follow-up consigliato?"));

        shown = host.click("Qual e' l'esame di primo livello nello scompenso?");
        assertTrue(AppHost.shownFragment(shown) instanceof TelevoterRisposteFragment);
        // After the answer B is accepted, the toast appears and the screen moves back to the
        // question list instead of staying on the answer field.
        shown = type(host, shown, R.id.et_inserisci_risposta, "B");
        assertEquals(shown.getString(R.string.risposta_inviata), ShadowToast.getTextOfLatestToast());
        // back on the reloaded questions: the answered one is greyed and no longer opens
        assertTrue(AppHost.shownFragment(shown) instanceof TelevoterDomandeFragment);
        ListView list = ((TelevoterDomandeFragment) AppHost.shownFragment(shown)).getListView();
        // Row 0 is the question just answered and row 1 the still open follow-up question, so only
        // the first is disabled.
        assertFalse(list.getChildAt(0).isEnabled());
        assertTrue(list.getChildAt(1).isEnabled());
        // Tapping the disabled row opens nothing: the question list stays in front.
        shown = host.click("Qual e' l'esame di primo livello nello scompenso?");
        assertTrue(AppHost.shownFragment(shown) instanceof TelevoterDomandeFragment);
    }

    @Test
    public void unknownSessionShowsTheEmptySessionDialogThatGoesBack() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        // AULA9 gives no questions, which the app reports with the empty-session dialog rather
        // than an empty list.
        Activity shown = type(host, host.click("Televoto"), R.id.et_sessione, "AULA9");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown.getString(R.string.empty_televoter_session), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppHost.shownFragment(host.settle()) instanceof TelevoterSessioneFragment);
    }

    @Test
    public void refusedAnswerShowsTheErrorAndStaysOnTheQuestion() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        host.openEvent("101");
        type(host, host.click("Televoto"), R.id.et_sessione, "AULA1");
        Activity shown = host.click("Quanto dura il follow-up consigliato?");
        shown = type(host, shown, R.id.et_inserisci_risposta, "");  // the server refuses an empty answer
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown.getString(R.string.risposta_errore), shadowOf(dialog).getMessage().toString());
        assertTrue(AppHost.shownFragment(shown) instanceof TelevoterRisposteFragment);
    }

    /** Types the text into the field and presses Enter. */
    private static Activity type(AppHost host, Activity shown, int field, String text) throws Exception {
        // Only an ACTION_DOWN Enter is sent, and the tests rely on the field submitting on it.
        // settle returns whichever activity is then in front, which may be the same one.
        EditText et = shown.findViewById(field);
        et.setText(text);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return host.settle();
    }
}
