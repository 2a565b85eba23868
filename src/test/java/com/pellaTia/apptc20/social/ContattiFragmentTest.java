/*
 * Robolectric tests of the chat contacts screen for event 101, run against the local test server.
 * The first test posts a message from Giulia straight to the server, then checks that her contact
 * row shows an unread count, that the conversation shows the message and takes a reply, and that
 * the count is gone back on the list. The second checks that sending leaves the message count
 * unchanged while the user or the recipient is unavailable. Both tests reach the list through
 * contatti, which resets the message manager, logs Mario in and answers the availability dialog
 * through disponibilita.
 */
package com.pellaTia.apptc20.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.Programma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J41: chat contacts, a conversation and its read state, availability. */
@RunWith(RobolectricTestRunner.class)
public class ContattiFragmentTest {

    @Test
    public void anUnreadMessageIsReadAndAnswered() throws Exception {
        // The send below reaches the server before any screen exists, so the server is started
        // first; contatti starts it again later.
        AppHost.startServer();
        // Giulia, from her app, writes to Mario (E63)
        String indirizzo = RuntimeEnvironment.getApplication().getString(R.string.indirizzo);
        new URL(indirizzo + "messaggichat/send?EventoId=101&AndroidApplicationId=com.pellaTia.apptc20&IdTemporaneo=g1"
                + "&MittenteEmail=giulia.bianchi@example.com&DestinatarioEmail=mario.rossi@example.com"
                + "&DestinatarioAppId=com.pellaTia.apptc20&Testo=Sei%20in%20sala%3F").openStream().close();
        AppHost host = new AppHost();
        Activity shown = contatti(host, true);
        // Only the first visible text is compared, so Giulia's row must come first on the screen.
        assertEquals(List.of("Bianchi Giulia"), AppHost.visibleTexts(shown).subList(0, 1));
        ListView contatti = ((ContattiFragment) AppHost.shownFragment(shown)).getListView();
        assertTrue(contatti.getChildAt(0).findViewById(R.id.informazioni_list_item_sqr).isShown());  // unread count

        shown = host.click("Bianchi Giulia");
        assertTrue(AppHost.visibleTexts(shown).contains("Sei in sala?"));
        ((EditText) shown.findViewById(R.id.ins_msg)).setText("Certo, alle 11");
        shown.findViewById(R.id.send_btn).performClick();
        shown = host.settle();
        assertTrue(AppHost.visibleTexts(shown).contains("Certo, alle 11"));

        // Going back pops the conversation; the list is then fetched again from the fragment shown
        // now rather than reused from before.
        shown.getFragmentManager().popBackStack();
        shown = host.settle();
        // the conversation was opened: the server has the message as read, no unread count left
        contatti = ((ContattiFragment) AppHost.shownFragment(shown)).getListView();
        assertFalse(contatti.getChildAt(0).findViewById(R.id.informazioni_list_item_sqr).isShown());
    }

    @Test
    public void writingNeedsBothSidesAvailable() throws Exception {
        AppHost host = new AppHost();
        contatti(host, false);
        Activity shown = host.click("Bianchi Giulia");
        EditText campo = shown.findViewById(R.id.ins_msg);
        // Mario answered "not available", so the input field holds the tu_non_disp text instead of
        // being empty.
        assertEquals(shown.getString(R.string.tu_non_disp), campo.getText().toString());
        int messaggi = ((ListView) shown.findViewById(android.R.id.list)).getCount();
        shown.findViewById(R.id.send_btn).performClick();
        assertEquals(messaggi, ((ListView) shown.findViewById(android.R.id.list)).getCount());

        shown.getFragmentManager().popBackStack();
        host.settle();
        shadowOf(shown).clickMenuItem(2);  // "Disponibilità"
        disponibilita(host, true);
        shown = host.click("Conti Luca");  // offline
        campo = shown.findViewById(R.id.ins_msg);
        // The expected text puts the name first-then-last with a space on each side, while the row
        // shows "Conti Luca".
        assertEquals(" Luca Conti " + shown.getString(R.string.dest_non_disp), campo.getText().toString());
        messaggi = ((ListView) shown.findViewById(android.R.id.list)).getCount();
        shown.findViewById(R.id.send_btn).performClick();
        assertEquals(messaggi, ((ListView) shown.findViewById(android.R.id.list)).getCount());
    }

    /** Mario, logged in, opens the chat and answers the availability dialog it asks first. */
    private static Activity contatti(AppHost host, boolean disponibile) throws Exception {
        // The field is static, so set(null, null) clears it without an instance; each test then
        // starts without the manager a previous test left.
        Field gestore = GestoreMessaggi.class.getDeclaredField("myGm");  // a singleton (AppHost.freshProcess leaves it)
        gestore.setAccessible(true);
        gestore.set(null, null);
        Programma.accedi("mario.rossi@example.com");
        AppHost.startServer();
        host.openEvent("101");
        host.click("Chat");
        return disponibilita(host, disponibile);
    }

    /** Answers the availability dialog once it shows the state the server has. */
    private static Activity disponibilita(AppHost host, boolean disponibile) throws Exception {
        host.settle();
        // settle runs first so that the latest dialog is the availability one; spinner position 0
        // means available and 1 not available.
        AlertDialog stato = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) stato.findViewById(R.id.spinner_stato)).setSelection(disponibile ? 0 : 1);
        stato.findViewById(R.id.okButton).performClick();
        return host.settle();
    }
}
