/*
 * Tests of push handling. push turns key-value pairs into Intent extras and starts
 * PushMessagingService with them, as a data push arrives. With event 101 on screen, the push
 * becomes a dialog whose positive button opens the news, chat, survey or information item its keys
 * name. With no screen open, it becomes a system notification whose content intent starts
 * PreLoginActivity with the same extras. The last test checks token registration from the logged
 * server replies. The @Before step clears the service's static manager, so no test inherits one
 * from a previous test.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.fragments.SurveyDomandeContainerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J38: pushes, as a dialog of the screen in front or as a system notification; E22 registration. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Before
    public void nuovoProcesso() throws Exception {
        // the service keeps its manager (and the receiver it registered) in a static field
        Field manager = PushMessagingService.class.getDeclaredField("pushNotificationManager");
        // The field is private, so access must be enabled before it can be written.
        manager.setAccessible(true);
        // A null target writes the static field, dropping any manager and receiver from an earlier
        // test.
        manager.set(null, null);
        AppHost.startServer();
    }

    @Test
    public void newsPushOnTheEventScreenOpensTheNews() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.openEvent("101");
        // idNews 3 with idEvento 101 marks a news push for the event already on screen, so a
        // dialog appears instead of a notification.
        push("messaggio", "Il congresso inizia alle 9", "idNews", "3", "idEvento", "101");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown.getString(R.string.nuova_news), shadowOf(dialog).getTitle().toString());
        assertEquals("Il congresso inizia alle 9", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens NewsFragment for news 3.
        assertTrue(AppHost.shownFragment(host.settle()) instanceof NewsFragment);
    }

    @Test
    public void chatMessagePushOnTheEventScreenAsksToOpenTheChat() throws Exception {
        new AppHost().openEvent("101");
        // idMsg marks a chat message. Only the dialog title is checked here, not what its buttons
        // open.
        push("messaggio", "Ciao", "idMsg", "1", "idEvento", "101");
        assertEquals("Nuovo Messaggio Ricevuto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void surveyPushOpensTheSurvey() throws Exception {
        // An empty idCategoria still opens the survey, whose first page shows question 1 of 2.
        Activity shown = visualizzaSullEvento("messaggio", "Un nuovo questionario", "idSurvey", "41", "idEvento", "101", "idCategoria", "");
        assertTrue(AppHost.shownFragment(shown) instanceof SurveyDomandeContainerFragment);
        assertTrue(AppHost.visibleTexts(shown).contains("Domanda 1 di 2"));
    }

    @Test
    public void eventInfoPushOpensTheInformationDownToItsItem() throws Exception {
        // idInfo 321 inside category idCat 32 opens MULTISchedaFragment down to its Segreteria
        // item.
        Activity shown = visualizzaSullEvento("messaggio", "Nuovi orari", "idInfo", "321", "idCat", "32", "idEvento", "101");
        assertTrue(AppHost.shownFragment(shown) instanceof MULTISchedaFragment);
        assertTrue(AppHost.visibleTexts(shown).contains("Segreteria"));
    }

    @Test
    public void withNoScreenOpenThePushBecomesANotificationThatStartsTheApp() throws Exception {
        // No event was opened in this test, so no screen is in front and the push falls back to a
        // notification.
        push("messaggio", "Il congresso inizia alle 9", "idNews", "3", "idEvento", "101");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifiche = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifiche.size());
        assertEquals("Il congresso inizia alle 9", shadowOf(notifiche.get(0)).getContentText().toString());
        // The PendingIntent's saved intent carries the push extras unchanged to PreLoginActivity.
        Intent apri = shadowOf(notifiche.get(0).contentIntent).getSavedIntent();
        assertEquals(PreLoginActivity.class.getName(), apri.getComponent().getClassName());
        assertEquals("3", apri.getStringExtra("idNews"));
        assertEquals("101", apri.getStringExtra("idEvento"));
    }

    @Test
    public void theAppRegistersItsPushTokenForTheAppAndEachEvent() throws Exception {
        new AppHost().launchApp();
        // the server's answers to E22, logged with the token it stored: ContextId 0, 101 and 102
        // (the start screen and the timer's LISTA_EVENTI both register: the id is never kept)
        List<String> token = ShadowLog.getLogsForTag(GestoreSottoscrizioni.class.getName()).stream()
                .filter(l -> l.msg.startsWith("Inserimento idPush =")).map(l -> l.msg.substring(20)).collect(Collectors.toList());
        // substring(20) drops the 20-character prefix "Inserimento idPush =", leaving the token.
        // At least three replies are required, all carrying one token and none carrying "null". On
        // failure, the message lists the tokens found.
        assertTrue(token.toString(), token.size() >= 3 && token.stream().distinct().count() == 1 && !token.contains("null"));
    }

    /** On event 101's screen, a push whose dialog is answered with its positive button. */
    private static Activity visualizzaSullEvento(String... chiaviValori) throws Exception {
        AppHost host = new AppHost();
        host.openEvent("101");
        push(chiaviValori);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.settle();
    }

    /** A data push as the push service delivers it. */
    private static void push(String... chiaviValori) throws Exception {
        Intent dati = new Intent(RuntimeEnvironment.getApplication(), PushMessagingService.class);
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < chiaviValori.length; i += 2) {
            dati.putExtra(chiaviValori[i], chiaviValori[i + 1]);
        }
        // The service is created and started once with flags 0 and start id 1, so it handles a
        // single intent.
        Robolectric.buildService(PushMessagingService.class, dati).create().startCommand(0, 1);
        // A new AppHost is made only to settle the app after the service has run.
        new AppHost().settle();
    }
}
