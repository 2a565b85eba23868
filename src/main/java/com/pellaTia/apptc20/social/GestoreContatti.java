/*
 * Keeps an in-memory table of event participants, filled from a downloaded "CONTATTI" XML file,
 * and hands out their keys sorted for display. The constructor starts a refresh loop on the main
 * looper. Each cycle downloads and parses the file, reloads the contacted set from preferences,
 * starts a message download for that set and notifies the listener. It then schedules the next
 * cycle 30 seconds later unless paused. pause and resume stop and restart the loop, and inCorso
 * keeps resume from starting a second cycle while one is still running.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GestoreContatti {

    public static final String STATO_UTENTE = "STATO_UTENTE";
    public static final String CAMBIO_STATO = "CAMBIO_STATO";
    /**
     * Maps the key built by GestoreMessaggi.getInterlocutoreKey from mail and app id to that
     * participant's fields. The map is only added to, so a participant absent from a later file
     * keeps its last data.
     */
    HashMap<String, HashMap<String, String>> partecipanti = new HashMap<>();
    /**
     * Milliseconds between the end of one cycle and the start of the next.
     */
    private static final long INTERVALLO_REFRESH = 30000;
    private RiscaricatiContattiListener cListener;

    SharedPreferences prefs = null;
    /**
     * Null until the first cycle or the first getIdOrdinati call, and still null there if
     * preferences hold no set.
     */
    Set<String> partecipantiContattati;

    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * inPausa is set by pause and cleared by resume; inCorso is true from the timer firing until
     * the download callback ends.
     */
    private boolean inPausa = false;
    private boolean inCorso = false;

    public GestoreContatti(Context context) {
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");


        // inizia periodico refresh
        timerHandler = new Handler(Looper.getMainLooper());
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                inCorso = true;
                scaricaPartecipanti(context);
            }
        };

        // The first cycle runs almost at once, on the main thread.
        timerHandler.postDelayed(timerRunnable, 1);
    }

    private void scaricaPartecipanti(final Context context) {
        AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File result) {
                // Read again every cycle, so changes saved elsewhere are picked up.
                partecipantiContattati = prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", null);
                if (partecipantiContattati != null) {
                    GestoreMessaggi gestoreMessaggi = GestoreMessaggi.getNewInstance(context);
                    gestoreMessaggi.scaricaMessaggi(partecipantiContattati);
                }
                if (cListener!=null){
                    cListener.onScaricati();
                    // onPartecipantiPieno fires only when at least one participant has been
                    // parsed.
                    if (partecipanti.size()>0) {cListener.onPartecipantiPieno();        }
                }

                // Riesegue fra INTERVALLO_REFRESH millisecondi
                inCorso = false;
                // When paused, no next cycle is queued; resume queues one instead.
                if (!inPausa) timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
            }
        };
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new AsyncOnlineFinder(context, "CONTATTI", onDataFetched, true) {

            @Override
            protected void doWhenFileExists(File result) {
                super.doWhenFileExists(result);
                try {
                    InputStream stream;
                    stream = new FileInputStream(result);
                    WauXMLDomParser parser = new WauXMLDomParser(stream);
                    NodeList nodelist = parser.getItems();
                    // Each item becomes one field map; a missing child element is stored as an
                    // empty string.
                    for (int i = 0; i < parser.getItemsLength(); i++) {
                        Node node = nodelist.item(i);
                        HashMap<String, String> datiPartecipante = new HashMap<>();

                        Node aNode = parser.getChildWithName(node, "Cognome");
                        datiPartecipante.put("Cognome", aNode != null ? aNode.getTextContent() : "");

                        aNode = parser.getChildWithName(node, "Nome");
                        datiPartecipante.put("Nome", aNode != null ? aNode.getTextContent() : "");

                        aNode = parser.getChildWithName(node, "Online");
                        datiPartecipante.put("Online", aNode != null ? aNode.getTextContent(): "");

                        aNode = parser.getChildWithName(node, "InSede");
                        datiPartecipante.put("InSede", aNode != null ? aNode.getTextContent(): "");

                        aNode = parser.getChildWithName(node, "PartecipanteEmail");
                        String mail=aNode != null ? aNode.getTextContent() : "";
                        datiPartecipante.put("mail", mail);

                        aNode = parser.getChildWithName(node, "PartecipanteAppId");
                        String appId=aNode != null ? aNode.getTextContent() : "";
                        datiPartecipante.put("PartecipanteAppId", appId);

                        aNode = parser.getChildWithName(node, "DataUltimo");
                        datiPartecipante.put("DataUltimo", aNode != null ? aNode.getTextContent() : "");

                        aNode = parser.getChildWithName(node, "NonLetti");
                        datiPartecipante.put("NonLetti", aNode != null ? aNode.getTextContent() : "");

                        // Items with the same mail and app id share a key, so the later item
                        // replaces the earlier one.
                        partecipanti.put(GestoreMessaggi.getInterlocutoreKey(mail, appId), datiPartecipante);
                    }
                } catch (Exception e) {
                    // Any read or parse error stops the loop over items; entries put before the
                    // error stay in the map.
                    ContainerActivity.handleException(e);
                }
            }
        });
    }

    /**
     * Returns null for a key that no parsed item produced.
     */
    public HashMap<String, String> getPartecipante(String keyMessaggi){
        return partecipanti.get(keyMessaggi);
    }

    public ArrayList<String> getIdOrdinati(final String campo, boolean soloContattati) {
        // The empty default means the set is never null after this line.
        if (partecipantiContattati == null || partecipantiContattati.size()==0) { partecipantiContattati =  prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>()); }
        ArrayList<String> ids;

        if (soloContattati)
            ids = new ArrayList<String>(partecipantiContattati);
        else
            ids = new ArrayList<String>(partecipanti.keySet());

        // With a null field the ids keep the unspecified order of the HashSet or the map's key
        // set.
        if (campo != null)
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // An id with no entry compares as "a". For an id that has an entry, the field
                    // must be one the parser stores, or a null value reaches compareToIgnoreCase.
                    String val1 = "a";
                    String val2 = "a";
                    if (partecipanti.get(o1) != null) val1 = partecipanti.get(o1).get(campo);
                    if (partecipanti.get(o2) != null) val2 = partecipanti.get(o2).get(campo);
                    // DataUltimo sorts descending and every other field ascending, both ignoring
                    // case. For example, "Rossi" against "bianchi" gives a positive result, so
                    // "bianchi" comes first, and under DataUltimo the sign is flipped.
                    return (campo.equals("DataUltimo") ? -1 : 1) * val1.compareToIgnoreCase(val2);
                }
            });
        return ids;
    }

    public RiscaricatiContattiListener getcListener() {
        return cListener;
    }

    public void setcListener(RiscaricatiContattiListener cListener) {
        this.cListener = cListener;
    }

    public void pause() {
        inPausa = true;
        // A download already under way still runs its callback, which sees inPausa and does not
        // reschedule.
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void resume() {
        // Acts only after pause. If a cycle is still running, its callback schedules the next one,
        // so none is posted here.
        if (!inPausa) return;
        inPausa = false;
        if (!inCorso) timerHandler.postDelayed(timerRunnable, 1);
    }

    /**
     * Both methods run on the main thread at the end of each cycle.
     */
    public interface RiscaricatiContattiListener{
        void onScaricati();
        void onPartecipantiPieno();
    }

}
