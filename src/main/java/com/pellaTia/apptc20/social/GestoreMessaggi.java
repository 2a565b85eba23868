package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncOnlineFinder;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * Singleton that polls the server for new messages, keeps each conversation in memory and on disk,
 * and sends messages and read receipts. Each message is an ArrayList<String> with index 0 the
 * text, 1 "1" if sent by this user or "0" if received, 2 the state ("I" sent locally, "R"
 * received, "L" read, or empty) and 3 the send date in MESSAGGI_DATE_FORMAT.
 */
public class GestoreMessaggi {

    // istanza singleton
    private static GestoreMessaggi myGm;

    // i listener utilizzati sulle liste di comunicazione
    private NovitaMessaggiListener mListener, cListener;

    // mappa associante ad ogni partecipante la lista dei propri messaggi
    // la chiave della prima mappa corrisponde all'interlocutoreKey, ovvero
    // alla chiave univoca con cui vengono identificati gli interlocutori degli utenti
    private HashMap<String, HashMap<String, ArrayList<String>>> mappaMessaggiPerUtente;

    // intervallo di refresh dei messaggi: rappresenta il tempo che passa tra una convocazione
    // del server e l'altra per il download
    private final static long INTERVALLO_REFRESH = 5 * 1000;

    // variabili per ricevere i messaggi
    private Handler timerHandler;
    private Runnable timerRunnable;

    private Context context;
    private SharedPreferences prefs;
    private String mail, idEvento;

    // insieme da salvare in sharedprefs dei partecipanti contattati da questo dispositivo
    private Set<String> partecipantiContattati;

    public final static String
            RICEVI_MESSAGGI = "RICEVI_MESSAGGI",
            INVIA_MESSAGGIO = "INVIA_MESSAGGIO",
            LETTO_MESSAGGIO = "LETTO_MESSAGGIO";

    /**
     * The fields run from year down to milliseconds with fixed widths, so comparing these strings
     * as text orders them by time. getIdOrdinati relies on this.
     */
    private final String MESSAGGI_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    // separatore dell'interlocutoreKey: utilizzato per dividere l'id dell'interlocutore
    // dalla sua email quando è rappresentato sotto forma di chiave
    private final static String INTERLOCUTORE_SEPARATOR = "§_§";

    /**
     * costruttore del singleton per i messaggi
     * serve a gestire date, prefferences, liste, handler
     *
     * @param context
     */
    public GestoreMessaggi(final Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = StringUtils.getIdEvento(prefs);
        mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "");
        mappaMessaggiPerUtente = new HashMap<>();
        // lancio lo scaricatore di nuovi messaggi in loop
        timerHandler = new Handler(Looper.getMainLooper());
        // The runnable does not reschedule itself. The next poll is posted only from the download
        // callback, so polls never overlap.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("SCARICA NOVITA MESSAGGI", "RUN");
                // Clearing the flag here lets resume() tell a paused loop from one still running.
                handlerStopped = false;
                scaricaNovitaMessaggi(context);
            }
        };
        // Starts the first poll almost at once, on the main looper.
        timerHandler.postDelayed(timerRunnable, 1);
    }

    /**
     * ritorna un'istanza del gestore dei messaggi
     *
     * @param context
     * @return l'unica istanza possibile del GestoreMessaggi
     */
    public synchronized static GestoreMessaggi getNewInstance(Context context) {
        // Only the first context ever passed in is kept. Later calls return the same instance
        // until pulisci() clears it.
        if (myGm == null) {
            myGm = new GestoreMessaggi(context);
        }
        return myGm;
    }

    /**
     * metodo chiamato in loop per scaricare i messaggi
     * più nuovi della data di confronto salvata
     *
     * @param context
     */
    public void scaricaNovitaMessaggi(Context context) {
        // With no stored date, the fixed early default makes the server return every message for
        // the event.
        String dataConfrontoMessaggi = prefs.getString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, "1958-12-30 00:00:00.000");
        Log.i("SCARICA NOVITA MESSAGGI", "SCARICO");

        AbstractOnDataFetched afterDownload = new AbstractOnDataFetched<File>() {
            @Override
            public void setDataInPageWithResult(File data) {
                // Scheduling the next poll here keeps the loop going after each completed
                // download, until pulisci() is called. Listeners are notified after every poll,
                // even when nothing changed.
                if (!pulito)
                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                Log.i("SCARICA NOVITA MESSAGGI", "RINVIATO");
                if (mListener != null)
                    mListener.onNovitaMessaggi();
                if (cListener != null)
                    cListener.onNovitaMessaggi();
            }
        };
        new TaskRunner().executeAsync(
                new AsyncOnlineFinder(context, RICEVI_MESSAGGI, dataConfrontoMessaggi, afterDownload, true) {

                    @Override
                    protected void doWhenFileExists(File file) {
                        super.doWhenFileExists(file);
                        try {
                            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
                            SimpleDateFormat dateFormat = new SimpleDateFormat(MESSAGGI_DATE_FORMAT, Locale.getDefault());
                            // lastMsgDate starts at the stored comparison date and only moves
                            // forward. The saved date therefore never goes back, even if the
                            // server sends older items.
                            Date d = dateFormat.parse(dataConfrontoMessaggi);
                            Date lastMsgDate = d;
                            ArrayList<String> interlocutoriNovita = new ArrayList<>();   // interlocutori che sono stati aggiornati

                            for (int i = 0; i < parser.getItemsLength(); i++) {
                                Node item = parser.getItems().item(i);
                                String interlocutoreEmail = "";
                                Node node = parser.getChildWithName(item, "InterlocutoreEmail");
                                if (node != null) interlocutoreEmail = node.getTextContent();

                                // Items without both the counterpart email and app id are skipped,
                                // because the conversation key needs both.
                                if (!"".equals(interlocutoreEmail)) {
                                    String interlocutoreId = "";
                                    node = parser.getChildWithName(item, "InterlocutoreAppId");
                                    if (node != null) interlocutoreId = node.getTextContent();

                                    if (!"".equals(interlocutoreId)) {
                                        // il messaggio è valido: deve avere l'email e l'id
                                        String interlocutoreKey = getInterlocutoreKey(interlocutoreEmail, interlocutoreId);
                                        // A conversation is saved and marked as contacted only
                                        // once per poll, however many of its messages arrive.
                                        if (!interlocutoriNovita.contains(interlocutoreKey))
                                            interlocutoriNovita.add(interlocutoreKey);

                                        // getMessaggi never returns null. It loads the saved file
                                        // or caches an empty map, so the null check below never
                                        // takes effect.
                                        HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutoreKey);
                                        if (messaggi == null) messaggi = new HashMap<>();

                                        String idMessaggio = "";
                                        node = parser.getChildWithName(item, "Id");
                                        if (node != null) idMessaggio = node.getTextContent();

                                        if (!"".equals(idMessaggio)) {

                                            // aggiorno la data dell'ultimo messaggio arrivato
                                            // dal server: in questo modo scarico solo i messaggi
                                            // più nuovi della data
                                            String sDataInvio = "";
                                            node = parser.getChildWithName(item, "DataInvio");
                                            if (node != null) sDataInvio = node.getTextContent();
                                            Date dataInvio;
                                            // The date is parsed only when present, so an empty
                                            // DataInvio never moves the comparison date.
                                            if (!"".equals(sDataInvio) && (dataInvio = GenericDbTableBean.dateFromString(sDataInvio)).after(lastMsgDate)) {
                                                lastMsgDate = dataInvio;
                                            }
                                            // il messaggio non è ancora in mappa:
                                            // devo rimuovere l'eventuale versione con id temporaneo
                                            if (messaggi.get(idMessaggio) == null) {
                                                String idTemporaneo = "";
                                                node = parser.getChildWithName(item, "IdTemporaneo");
                                                if (node != null) idTemporaneo = node.getTextContent();
                                                if (!"".equals(idTemporaneo)) {
                                                    messaggi.remove(idTemporaneo);
                                                }
                                            }
                                            // A message already in the map is overwritten, which
                                            // picks up state changes such as a later read date.
                                            aggiungiMessaggioAllaMappa(parser, item, messaggi, idMessaggio, false);
                                            mappaMessaggiPerUtente.put(interlocutoreKey, messaggi);
                                        }
                                    }
                                }
                            }
                            // The files are written after the whole response is parsed, once per
                            // conversation that changed.
                            for (String interlocutoreKey : interlocutoriNovita) {
                                salvaMessaggi(interlocutoreKey);
                                aggiungiAContattati(interlocutoreKey);
                            }
                            // aggiorno la più nuova data dei messaggi
                            SharedPreferences.Editor editor = prefs.edit();
                            // The comparison date is stored only after every item is processed. If
                            // parsing throws, the date stays the same and the same messages are
                            // requested again on the next poll.
                            editor.putString("com.pellaTia.apptc20.D_CONFRONTO" + idEvento, dateFormat.format(lastMsgDate));
                            editor.commit();
                        } catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                    }
                }
        );
    }

    /**
     * salva nella cartella dei file dell'app i messaggi
     * associati all'interlocutore
     *
     * @param interlocutoreKey
     * @throws IOException
     */
    private void salvaMessaggi(String interlocutoreKey) throws IOException {
        FileOutputStream fos = new FileOutputStream(fileMessaggi(interlocutoreKey));
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        // Writes the whole in-memory map for the conversation, replacing the previous file.
        oos.writeObject(mappaMessaggiPerUtente.get(interlocutoreKey));
        oos.close();
    }

    /**
     * prende i messaggi salvati dell'interlocutore dalla cartella dei file dell'app
     *
     * @param interlocutoreKey
     * @return
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, ArrayList<String>> prendiMessaggiSalvati(String interlocutoreKey) {
        try {
            FileInputStream fis = new FileInputStream(fileMessaggi(interlocutoreKey));
            ObjectInputStream ois = new ObjectInputStream(fis);
            HashMap<String, ArrayList<String>> messaggiSalvati
                    = (HashMap<String, ArrayList<String>>) ois.readObject();
            ois.close();
            return messaggiSalvati;
        } catch (Exception e) {
            // A missing or unreadable file is treated as having no saved messages, and the caller
            // then starts an empty map.
            return null;
        }
    }

    /**
     * ritorna il file dei messaggi dell'interlocutore, che deve trovarsi
     * nella cartella dell'evento
     *
     * @param interlocutoreKey
     * @return
     * @throws IOException
     */
    private File fileMessaggi(String interlocutoreKey) throws IOException {
        File cartella = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento);
        File file = new File(cartella, "messaggi_" + interlocutoreKey + ".ext");
        // The key comes from server data and is placed in a file name. Its canonical path must
        // stay inside the event folder, otherwise separators or ".." in the key could point the
        // file elsewhere.
        if (!file.getCanonicalPath().startsWith(cartella.getCanonicalPath() + File.separator))
            throw new IOException("percorso non valido per i messaggi");
        return file;
    }

    /**
     * aggiunge un messaggio all'elenco dei messaggi della
     * mappa
     * il metodo serve ad aggiungere un feedback positivo
     * nell'invio del messaggio da parte di un utente
     *
     * @param text
     * @param messaggiAdapter
     */
    public void addMsg(final String interlocutoreKey, final String text, final MessaggiAdapter messaggiAdapter) {

        // Adds the message at once with state "I", before the server confirms it, so the user sees
        // it straight away.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The temporary id is the millisecond count. It is sent to the server so the poll can
        // later match it against the real id.
        String idTemporaneo = Long.toString(calendar.getTimeInMillis());
        String dataInvio = new SimpleDateFormat(MESSAGGI_DATE_FORMAT, Locale.getDefault()).format(calendar.getTime());

        ArrayList<String> mvals = new ArrayList<>();
        mvals.add(text);
        // "1" marks the message as sent by this user, and "I" is its local state.
        mvals.add("1");
        mvals.add("I");
        mvals.add(dataInvio);

        // getMessaggi never returns null, so put is always called on a real map.
        HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutoreKey);
        messaggi.put(idTemporaneo, mvals);
        mappaMessaggiPerUtente.put(interlocutoreKey, messaggi);

        // When a list listener is registered it refreshes the view. Otherwise the adapter passed
        // in is refreshed directly.
        if (mListener != null) {
            mListener.onNovitaMessaggi();
            Log.i("MESSAGGIO INVIATO", "novità messaggi");
        } else {
            messaggiAdapter.notifyDataSetChanged();
            Log.i("MESSAGGIO INVIATO", "notifica all'adapter");
        }

        String destinatarioEmail = "", destinatarioAppId = "";
        // The key is "id§_§email", so index 0 is the app id and index 1 is the email.
        String[] interlocutoreKeyValues = getInterlocutoreKeyValues(interlocutoreKey);
        destinatarioEmail = interlocutoreKeyValues[1];
        destinatarioAppId = interlocutoreKeyValues[0];
        String urlInvioMessaggio = "";
        try {
            XmlUrlCreator xuc = new XmlUrlCreator(context);
            // Only the text is URL-encoded. The email and id are appended exactly as they are
            // stored in the key.
            urlInvioMessaggio = xuc.getRemoteUrl(INVIA_MESSAGGIO) +
                    "&DestinatarioEmail=" + destinatarioEmail + "&DestinatarioAppId=" + destinatarioAppId +
                    "&Testo=" + URLEncoder.encode(text, "UTF-8") + "&IdTemporaneo=" + idTemporaneo;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AbstractOnDataFetched afterDownload = new AbstractOnDataFetched<String>() {
            @Override
            public void setDataInPageWithResult(String data) {
                if ("ok".equals(data)) {
                    aggiungiAContattati(interlocutoreKey);
                    messaggiAdapter.notifyDataSetChanged();
                }
            }
        };
        new TaskRunner().executeAsync(
                new AsyncUrlConnectionTask<String>(context, urlInvioMessaggio, afterDownload) {
                    @Override
                    protected String processResponse(InputStream is) {
                        try {
                            WauXMLDomParser parser = new WauXMLDomParser(is);
                            Node node = parser.getDirectChild("Testo");
                            // Sending counts as successful only when the server returns the same
                            // text. The contact is then recorded and the adapter refreshed. On
                            // failure the optimistic entry stays in the map.
                            if (node != null && text.equals(node.getTextContent()))
                                return "ok";
                            else
                                return "error";
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "error";
                        }
                    }
                }
        );
    }

    /**
     * notifica localmente e remotamente la lettura del messaggio
     *
     * @param interlocutoreKey
     */
    public void notificaLettura(final String interlocutoreKey) {

        Log.i("NOTIFICA LETTURA", "segno in locale");
        HashMap<String, ArrayList<String>> messaggi = getMessaggi(interlocutoreKey);
        if (messaggi != null) {
            // Only received messages ("0") are marked read. Sent messages keep their own state.
            for (ArrayList<String> item : messaggi.values()) {
                // se è di tipo ricevuto lo devo modificare
                if (item.get(1).equals("0")) {
                    item.set(2, "L"); // L -> letto
                }
            }
            // The map was changed in place, so this put only makes sure it is present. The change
            // is not written to disk here.
            mappaMessaggiPerUtente.put(interlocutoreKey, messaggi);
        }
        if (cListener != null)
            cListener.onNovitaMessaggi();

        String mittenteEmail = "", mittenteAppId = "";
        String[] interlocutoreKeyValues = getInterlocutoreKeyValues(interlocutoreKey);
        mittenteEmail = interlocutoreKeyValues[1];
        mittenteAppId = interlocutoreKeyValues[0];

        String urlNotificaLettura = "";
        XmlUrlCreator xuc = new XmlUrlCreator(context);
        // The counterpart is the sender of the messages being acknowledged. Values are appended
        // without encoding.
        urlNotificaLettura = xuc.getRemoteUrl(LETTO_MESSAGGIO) + "&MittenteEmail=" + mittenteEmail + "&MittenteAppId=" + mittenteAppId;

        Log.i("NOTIFICA LETTURA", "segno in remoto");

        AbstractOnDataFetched afterDownload = new AbstractOnDataFetched<String>() {
            @Override
            public void setDataInPageWithResult(String data) {
                Log.i("NOTIFICA LETTURA", data);
            }
        };
        new TaskRunner().executeAsync(
                new AsyncUrlConnectionTask<String>(context, urlNotificaLettura, afterDownload) {
                    @Override
                    protected String processException(Exception e) {
                        super.processException(e);
                        return "error";
                    }

                    @Override
                    protected String processResponse(InputStream is) {
                        // Any response counts as success, because the body is not read. Only an
                        // exception reports "error".
                        return "ok";
                    }
                }
        );
    }

    /**
     * prende la chiave degli interlocutori
     *
     * @param email
     * @param id
     * @return
     */
    public static String getInterlocutoreKey(String email, String id) {
        // The id comes first. getInterlocutoreKeyValues depends on this order.
        return id + INTERLOCUTORE_SEPARATOR + email;
    }

    /**
     * prende i valori della chiave interlocutore
     *
     * @param interlocutoreKey
     * @return
     */
    public static String[] getInterlocutoreKeyValues(String interlocutoreKey) {
        // split takes a regular expression, but the separator has no special characters, so it
        // matches literally. The result is [id, email].
        return interlocutoreKey.split(INTERLOCUTORE_SEPARATOR);
    }

    /**
     * prende i messaggi associati ad un interlocutore
     *
     * @param interlocutoreKey chiave dell'interlocutore da cui prendere i messaggi
     * @return i messaggi associati all'interlocutore
     */
    public HashMap<String, ArrayList<String>> getMessaggi(String interlocutoreKey) {
        // A conversation is read from disk only the first time it is asked for. After that the
        // in-memory map is the source, even an empty one.
        if (!mappaMessaggiPerUtente.containsKey(interlocutoreKey)) {
            HashMap<String, ArrayList<String>> messaggiSalvati = prendiMessaggiSalvati(interlocutoreKey);
            if (messaggiSalvati == null)
                messaggiSalvati = new HashMap<>();
            mappaMessaggiPerUtente.put(interlocutoreKey, messaggiSalvati);
        }
        return mappaMessaggiPerUtente.get(interlocutoreKey);
    }

    /**
     * aggiunge il messaggio contenuto nell'xml alla mappa
     *
     * @param parser    parser xml
     * @param item      nodo contenente il messaggio
     * @param messaggi  mappa attuale in memoria
     * @param idMessage id del messaggio che si vuole prendere
     * @param inviato   se è inviato o ricevuto
     */
    private void aggiungiMessaggioAllaMappa(WauXMLDomParser parser, Node item, HashMap<String, ArrayList<String>> messaggi, String idMessage, boolean inviato) {
        ArrayList<String> mvals = new ArrayList<>();
        Node node = null;
        node = parser.getChildWithName(item, "Testo");
        mvals.add(node != null ? node.getTextContent() : "");
        String mListEntryMittenteEmail = "";
        node = parser.getChildWithName(item, "MittenteEmail");
        if (node != null) mListEntryMittenteEmail = node.getTextContent();
        String mListEntryInterlocutoreEmail = "";
        node = parser.getChildWithName(item, "InterlocutoreEmail");
        if (node != null) mListEntryInterlocutoreEmail = node.getTextContent();
        // If the listed counterpart is the sender, the message came from them, so the counterpart
        // becomes the recipient field. Otherwise the sender is taken as the counterpart. With this
        // swap, the comparison below gives "1" when this user sent the message and "0" when it was
        // received.
        if (mListEntryInterlocutoreEmail.equals(mListEntryMittenteEmail)) {
            // la email del contatto ora è per forza quella del destinatario
            node = parser.getChildWithName(item, "DestinatarioEmail");
            mListEntryInterlocutoreEmail = node != null ? node.getTextContent() : "";
        } else {
            // la email del contatto ora è per forza quella del mittente
            mListEntryInterlocutoreEmail = mListEntryMittenteEmail;
        }
        mvals.add(!inviato ? (mListEntryMittenteEmail.compareToIgnoreCase(mListEntryInterlocutoreEmail) == 0 ? "1" : "0") : "1");
        String stato = "";
        String mListEntryDataInvio = "";
        node = parser.getChildWithName(item, "DataInvio");
        if (node != null) mListEntryDataInvio = node.getTextContent();
        String mListEntryDataLettura = "";
        node = parser.getChildWithName(item, "DataLettura");
        if (node != null) mListEntryDataLettura = node.getTextContent();
        // A read date gives "L". Otherwise a reception or send date gives "R", and if neither is
        // present the state is empty.
        if ("".equals(mListEntryDataLettura)) {
            String mListEntryDataRicezione = "";
            node = parser.getChildWithName(item, "DataRicezione");
            if (node != null) mListEntryDataRicezione = node.getTextContent();
            stato = "".equals(mListEntryDataRicezione) && "".equals(mListEntryDataInvio) ? "" : "R";
        } else {
            stato = "L";
        }
        // Messages marked as sent locally take the current UTC time and state "I", replacing the
        // server values.
        if (inviato) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            mListEntryDataInvio = new SimpleDateFormat(MESSAGGI_DATE_FORMAT, Locale.getDefault()).format(calendar.getTime());
            stato = "I";
        }
        mvals.add(stato);
        mvals.add(mListEntryDataInvio);
        messaggi.put(idMessage, mvals);
    }

    /**
     * conta i messaggi non letti associati ad un interlocutore
     *
     * @param emailEId
     * @return i messaggi non letti dell'utente
     */
    public int contaMessaggiNonLetti(String emailEId) {
        // The argument has the form "key#...". Only the part before the first '#' is used as the
        // conversation key.
        String[] eIValues = emailEId.split("#");
        int non_letti = 0;
        if (mappaMessaggiPerUtente != null) {
            // controllo che l'interlocutore abbia dei messaggi
            if (mappaMessaggiPerUtente.containsKey(eIValues[0])) {
                if (mappaMessaggiPerUtente.get(eIValues[0]) != null) {
                    // almeno una lista esiste
                    for (ArrayList<String> mseg : mappaMessaggiPerUtente.get(eIValues[0]).values()) {
                        // Counts received messages that are not yet read.
                        if ("0".equals(mseg.get(1)) && !"L".equals(mseg.get(2)))
                            non_letti++;
                    }
                }
            }
        }
        return non_letti;
    }

    /**
     * ritorna una lista di id ordinati per data associati ai messaggi di un certo utente
     *
     * @param interlocutore
     * @return
     */
    public ArrayList<String> getIdOrdinati(String interlocutore) {
        ArrayList<String> preOrdered = new ArrayList<>(getMessaggi(interlocutore).keySet());
        // The sort is by send date string (index 3), which orders by time because of the date
        // format. Ids missing from the map would fail here, but keys come from the same map.
        Collections.sort(preOrdered, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return getMessaggio(interlocutore, s).get(3).compareTo(getMessaggio(interlocutore, t1).get(3));
            }
        });
        return preOrdered;
    }

    /**
     * ritorna il messaggio identificato dall'id
     *
     * @param interlocutore
     * @param id
     * @return
     */
    public ArrayList<String> getMessaggio(String interlocutore, String id) {
        return getMessaggi(interlocutore).get(id);
    }

    /**
     * imposta il mListener, ovvero il listener per dare una notifica
     * delle novità dei messaggi
     *
     * @param mNovitaMessaggiListener
     */
    public void setMListener(NovitaMessaggiListener mNovitaMessaggiListener) {
        // The manager holds only one list listener. A new one replaces the old one.
        mListener = null;
        mListener = mNovitaMessaggiListener;
    }

    /**
     * rimuove il mListener associato al gestore
     */
    public void removeMListener() {
        mListener = null;
    }

    /**
     * imposta il cListener, ovvero il listener per dare una notifica
     * delle novità dei messaggi
     *
     * @param mNovitaMessaggiListener
     */
    public void setCListener(NovitaMessaggiListener mNovitaMessaggiListener) {
        cListener = null;
        cListener = mNovitaMessaggiListener;
    }

    /**
     * rimuove il cListener associato al gestore
     */
    public void removeCListener() {
        cListener = null;
    }

    private boolean handlerStopped = false;
    private boolean pulito = false;

    /**
     * fase di pausa del gestore dei messaggi
     */
    public void pause() {
        Log.i("RUNNABLE", "REMOVE CALLBACKS");
        // Removes only a poll that is waiting. A download already in progress still reposts when
        // it finishes.
        timerHandler.removeCallbacks(timerRunnable);
        handlerStopped = true;
    }

    /**
     * fase di ripresa del gestore dei messaggi
     */
    public void resume() {
        // Reposts only after pause(). When the loop is still running, posting again would start a
        // second, parallel loop.
        if (handlerStopped) {
            Log.i("RUNNABLE", "RESUME");
            timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
        } else {
            Log.i("RUNNABLE", "NOT RESUMING, already going");
        }
    }

    /**
     * interfaccia utilizzata per notificare le novità
     * dei messaggi in modo da rinfrescare gli
     * items nelle liste
     */
    public interface NovitaMessaggiListener {
        public void onNovitaMessaggi();
    }

    /**
     * aggiunge una preference all'insieme dei contatti
     *
     * @param interlocutoreKey
     */
    public void aggiungiAContattati(String interlocutoreKey) {
        // The email is read again in case it was empty when the manager was built.
        if (mail == null || "".equals(mail)) mail = prefs.getString("com.pellaTia.apptc20.EMAIL0", "");
        // Each entry is "key#idEvento#mail", so contacts are kept separately per event and per
        // account. scaricaMessaggi and contaMessaggiNonLetti read the first part.
        String voce = interlocutoreKey + "#" + idEvento + "#" + mail;
        if (partecipantiContattati == null) {
            // A copy of the set from preferences is kept and changed, then a copy is written back each time.
            partecipantiContattati = new HashSet<String>(prefs.getStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>()));
        }
        if (!partecipantiContattati.contains(voce))
            partecipantiContattati.add(voce);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("com.pellaTia.apptc20.CONTATTATI", new HashSet<String>(partecipantiContattati));
        editor.commit();
    }

    /**
     * pulisce l'istanza del gestore dei messaggi
     */
    public void pulisci() {
        Log.i("PULISCI", "PULISCI");
        // Drops the static reference and stops the polling posted to the handler.
        pulito = true;
        timerHandler.removeCallbacks(timerRunnable);
        myGm = null;
    }

    /**
     * scarica tutti i messaggi presenti sulla memoria del dispositivo
     * relativi all'insieme dei contatti
     *
     * @param contatti
     */
    public void scaricaMessaggi(Set<String> contatti) {
        for (String interlocutoreKey : contatti) {
            // Entries have the same "key#idEvento#mail" form written by aggiungiAContattati. Only
            // the key is used.
            String[] interlocutoreKeyValues = interlocutoreKey.split("#");
            interlocutoreKey = interlocutoreKeyValues[0];
            mappaMessaggiPerUtente.put(interlocutoreKey, getMessaggi(interlocutoreKey));
        }
    }
}
