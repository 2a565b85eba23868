/*
 * Exercises TCDBHelper directly, starting each test from a fresh process. The tests cover
 * programme XML imported from the 4107.xml asset or downloaded zipped from the StubServer,
 * modification records applied by updateDBProgrammaFromString, the analytics queue filled by
 * logEvent, news stored by NewsFragment.mettiItemInTabella, and the filter rules of getDatas.
 * Filters are beans with only some fields set, which the helpers sessione and nonLette build.
 * aggiorna polls, because the update stores its new date later through a background task and the
 * main looper.
 */
package com.pellaTia.apptc20.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pellaTia.apptc20.AppHost;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.xmltojson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local database (programme, its updates, analytics queue, news) through TCDBHelper. */
@RunWith(RobolectricTestRunner.class)
public class TCDBHelperTest {

    /**
     * Preference key for the date of the last applied programme modification of event 101: the
     * base name followed by the event id.
     */
    private static final String DATA_MODIFICA = TCDBHelper.PREF_DATA_MODIFICA_PROGRAMMA_BASE + "101";

    private Context c;
    private SharedPreferences prefs;
    private TCDBHelper db;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        c = RuntimeEnvironment.getApplication();
        prefs = c.getSharedPreferences("com.pellaTia.apptc20", 0);
        // The default event 4107 matches the programme in the 4107.xml asset; the tests that
        // download from the server switch it to 101 themselves.
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "4107").commit();
        db = TCDBHelper.getInstance(c);
    }

    @Test
    public void importaIlProgrammaXmlELoRileggePerEsempio() throws Exception {
        db.stringToDB(db.inputStreamToString(c.getAssets().open("4107.xml")), null);

        assertTrue(db.isProgrammFilled("4107"));
        SessioniBean giorno = new SessioniBean();
        giorno.set_ID_EVENTO("4107");
        giorno.set_D_SESSIONE("12/05/2025 00:00:00");
        // Filtering sessions by event and day gives that day's session titles in order; the day is
        // written as it is stored, dd/MM/yyyy HH:mm:ss.
        assertEquals("[Apertura dei lavori, Nuove terapie]", titoli(db.getDatas(giorno)));
        assertEquals("[12/05/2025 00:00:00, 13/05/2025 00:00:00]", db.getGiorni(null, null, null).toString());
        ViewSessioniTagBean tag = new ViewSessioniTagBean();
        tag.set_V_ID_SESSIONE("2");
        assertEquals("Cardiologia", ((ViewSessioniTagBean) db.getDatas(tag).get(0)).get_V_DESCRIZIONE());
        // a table with a single item
        assertEquals(1, db.getDatas(new CriteriValutazione()).size());
    }

    @Test
    public void applicaLeModificheDelServerETieneLeNote() throws Exception {
        AppHost.startServer();
        prefs.edit().putString("com.pellaTia.apptc20.ID_EVENTO", "101").commit();
        XmlUrlCreator url = new XmlUrlCreator(c, null, "101");
        // unzipProgramma takes the zipped stream and a working folder and returns the XML bytes,
        // which are imported just like the asset.
        byte[] xml = TCDBHelper.unzipProgramma(new URL(url.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP")).openStream(), c.getFilesDir().getAbsolutePath());
        db.stringToDB(new String(xml), null);
        SessioniBean nota = sessione("1013");
        nota.set_NOTE("portare il badge");
        // NOTE is a user field: it must survive the server update below, which rewrites the same
        // session's title.
        db.updateBeanInDB(nota, true);

        aggiorna(db.inputStreamToString(new URL(url.getRemoteUrl("PROGRAMMA_CARTACEO_UPDATE")).openStream()));
        assertEquals("Neurologia clinica e cefalee", sessione("1013").get_TITOLO());
        assertEquals("portare il badge", sessione("1013").get_NOTE());
        ViewRelazioniPersoneBean relatore = new ViewRelazioniPersoneBean();
        relatore.set_ID_RELAZIONE("308");
        List<BeanInterface> nuova = db.getDatas(relatore);
        assertEquals("Discussione finale Villa", ((ViewRelazioniPersoneBean) nuova.get(0))._V_TITOLO + " " + ((ViewRelazioniPersoneBean) nuova.get(0))._V_COGNOME);
        assertTrue(prefs.getString(DATA_MODIFICA, null).endsWith(" 18:05:00"));

        // a delete by key only; a reset stops the records after it
        aggiorna("<data>" + modifica("delete", "1015;101", "01/01/2030 10:00:00")
                + modifica("reset", "", "01/01/2030 11:00:00") + modifica("delete", "1011;101", "01/01/2030 12:00:00") + "</data>");
        // The stored date stays at 10:00, the delete before the reset, rather than the reset's
        // 11:00 or the skipped 12:00.
        assertNull(sessione("1015"));
        assertNotNull(sessione("1011"));
        assertEquals("01/01/2030 10:00:00", prefs.getString(DATA_MODIFICA, null));
    }

    @Test
    public void accodaGliEventiDiAnalyticsNellOrdineDiArrivo() throws Exception {
        // Built with get() and no lifecycle calls; here logEvent is only used as a plain method
        // that writes to the queue.
        TecnoConferenceActivity activity = Robolectric.buildActivity(TecnoConferenceActivity.class).get();
        activity.logEvent("1002", "101", "MENU");
        activity.logEvent("301", "101", "ATTO", 2);

        AnalyticsBean coda = new AnalyticsBean();
        List<BeanInterface> righe = db.getDatasFromQuery(coda, coda.createSelect());
        StringBuilder azioni = new StringBuilder();
        for (BeanInterface riga : righe) {
            AnalyticsBean a = (AnalyticsBean) riga;
            azioni.append(a.get_ACTION()).append(' ').append(a.get_LABEL()).append(' ').append(a.get_N_VALUE()).append(';');
            assertNotNull(GenericDbTableBean.dateFromString(a.get_D_ACTION()));
        }
        // The queue already holds an INSTALLATION row, labelled with the SDK level and valued 17,
        // ahead of the two logged events; the three-argument logEvent stores 0.
        assertEquals("INSTALLATION " + android.os.Build.VERSION.SDK_INT + " 17;MENU 1002 0;ATTO 301 2;", azioni.toString());
    }

    @Test
    public void salvaLeNewsEContaQuelleNonLette() throws Exception {
        SQLiteDatabase w = db.getWritableDatabase();
        ArrayList<BeanInterface> restanti = new ArrayList<BeanInterface>();
        // The news without EventoId is stored under the null-event marker and the other under
        // event 101; both start unread, so each count below is 1.
        NewsFragment.mettiItemInTabella(w, new JSONObject("{\"Id\": 1, \"DataInvio\": \"2026-12-11T10:00:00\", \"Testo\": \"App\"}"), c, restanti);
        NewsFragment.mettiItemInTabella(w, new JSONObject("{\"Id\": 3, \"EventoId\": 101, \"DataInvio\": \"2026-12-12T07:30:00\", \"Testo\": \"Evento\"}"), c, restanti);
        assertEquals(1, nonLette("101"));
        assertEquals(1, nonLette(null));

        // as NewsFragment marks a shown row; the server sending it again leaves it read
        for (BeanInterface b : db.getDatas(new NewsBean())) {
            ((NewsBean) b).set_F_LETTA("1");
            db.updateBeanInDB((NewsBean) b, true);
        }
        // Row 3 is rewritten in place: its text and date change, as checked below, while both
        // unread counts stay 0.
        NewsFragment.mettiItemInTabella(w, new JSONObject("{\"Id\": 3, \"EventoId\": 101, \"DataInvio\": \"2026-12-12T07:30:00\", \"Testo\": \"Evento aggiornato\"}"), c, restanti);
        assertEquals(0, nonLette("101"));
        assertEquals(0, nonLette(null));
        NewsBean ultima = (NewsBean) db.getDatas(new NewsBean()).get(0);
        // DataInvio 2026-12-12T07:30:00 is stored in D_NEWS as 20261212 07:30:00, date as yyyyMMdd
        // followed by the time; here get(0) is row 3.
        assertEquals("Evento aggiornato 20261212 07:30:00", ultima.get_TESTO() + " " + ultima.get_D_NEWS());
    }

    @Test
    public void regoleDelWhere() throws Exception {
        db.stringToDB(db.inputStreamToString(c.getAssets().open("4107.xml")), null);
        SessioniBean seconda = sessione("2");
        seconda.set_NOTE("da rivedere");
        db.updateBeanInDB(seconda, true);

        SessioniBean note = new SessioniBean();
        note.set_ID_EVENTO("4107");
        note.set_NOTE("NOT_#NULL#_");
        // NOT_#NULL#_ selects sessions with a NOTE and _#NULL#_ those without one, so session 2,
        // given a note above, moves from the second result to the first.
        assertEquals("[Nuove terapie]", titoli(db.getDatas(note)));
        note.set_NOTE("_#NULL#_");
        assertEquals("[Apertura dei lavori, Casi clinici]", titoli(db.getDatas(note)));

        // the talks of a list of sessions ("1, 2, 3"), with and without a tag
        RelazioniBean relazioni = new RelazioniBean();
        relazioni.set_ID_EVENTO("4107");
        // Besides returning the talks, getRelazioniVisibili writes the matched session ids into
        // the filter as a comma-and-space list.
        assertEquals(4, db.getRelazioniVisibili(relazioni).size());
        assertEquals("1, 2, 3", relazioni.get_ID_SESSIONE());
        RelazioniBean conTag = new RelazioniBean();
        conTag.set_ID_EVENTO("4107");
        conTag.setTag1("1");
        assertEquals("[Farmaci di nuova generazione]", titoli(db.getRelazioniVisibili(conTag)));

        // the where clause stands twice in the query of the tags
        TagBean tag = new TagBean();
        tag.set_ID_EVENTO("4107");
        // createSelectTag(null) builds a query with the where clause in two places; it returns the
        // two tags of event 4107.
        assertEquals(2, db.getDatasFromQuery(tag, tag.createSelectTag(null)).size());
    }

    private SessioniBean sessione(String id) {
        SessioniBean filtro = new SessioniBean();
        filtro.set_ID_SESSIONE(id);
        List<BeanInterface> l = db.getDatas(filtro);
        // Null when no session has that id, as after a delete.
        return l.isEmpty() ? null : (SessioniBean) l.get(0);
    }

    private int nonLette(String idEvento) {
        NewsBean filtro = new NewsBean();
        filtro.set_F_LETTA("0");
        // A null event id becomes the _#NULL#_ marker, so nonLette(null) counts unread news that
        // belong to no event.
        filtro.set_ID_EVENTO(idEvento != null ? idEvento : "_#NULL#_");
        return db.getDatas(filtro).size();
    }

    private static String modifica(String tipo, String chiave, String data) {
        return "<item><_TIPO_MODIFICA>" + tipo + "</_TIPO_MODIFICA><_TIPO_TABELLA>Sessioni</_TIPO_TABELLA><_CHIAVE_PRIMARIA>"
                + chiave + "</_CHIAVE_PRIMARIA><_D_MODIFICA>" + data + "</_D_MODIFICA></item>";
    }

    /** Applies the records and waits for the background task to store the new date. */
    private void aggiorna(String modifiche) throws Exception {
        String prima = prefs.getString(DATA_MODIFICA, null);
        db.updateDBProgrammaFromString(modifiche, null);
        // Polls up to 200 × 25 ms, about 5 s, idling the main looper each round, until the stored
        // date differs from the one read before the call; if it never changes, the loop simply
        // ends and the following assertions decide.
        for (int i = 0; i < 200 && Objects.equals(prima, prefs.getString(DATA_MODIFICA, null)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String titoli(List<BeanInterface> righe) {
        List<String> titoli = new ArrayList<String>();
        for (BeanInterface b : righe) {
            // Any row that is not a session is cast to RelazioniBean, so another bean type would
            // throw ClassCastException.
            titoli.add(b instanceof SessioniBean ? ((SessioniBean) b).get_TITOLO() : ((RelazioniBean) b).get_TITOLO());
        }
        return titoli.toString();
    }
}
