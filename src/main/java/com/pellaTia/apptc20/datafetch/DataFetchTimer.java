/*
 * Polls the server every 30 seconds from a main-looper Handler for an XML list of sections and
 * their modification dates, then refreshes each section whose date changed or which is new. Each
 * poll compares the downloaded list with the copy saved by the previous poll. For each changed or
 * new item an updateSection downloads that section and applies its local effects, such as cleared
 * caches, database updates or a rewritten XML file. The downloaded list then replaces the saved
 * copy. The same run also posts any queued analytics rows. The constructor only builds the
 * Runnable; resume starts polling, pause stops it, and setEmail restarts it only when the new
 * email is non-empty.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.AsyncPostConnectionTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithException;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.AnalyticsBean;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.GenericDbTableBean;
import com.pellaTia.apptc20.beans.NewsBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSinistra;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.NewsFragment;
import com.pellaTia.apptc20.notifiche_push.GestoreSottoscrizioni;
import com.pellaTia.apptc20.utils.Constants;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.xmltojson.JSONArray;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class DataFetchTimer {




    /**
     * Base server address from resources; endpoint paths such as "modifiche?" are concatenated
     * straight onto it with no separator added.
     */
    private final String SERVER_URL;

    /**
     * Stored event id for the multi-event mode. The constructor and renewIdEvento turn it into
     * "0", while shared files live under a folder of this name.
     */
    public static final String APP_MULTI = "appMULTI";

    /**
     * Delay between polls in milliseconds: 1000 * 30 = 30000, that is 30 seconds.
     */
    private static final long INTERVALLO_REFRESH = 1000 * 30;

    /**
     * Gates polling through sonoConfigurato; the request itself takes the username from
     * preferences again on each run, not from this field.
     */
    private String email;

    /**
     * Event id used as the local folder name and as the EventoId parameter, where "0" selects the
     * multi-event request without EventoId.
     */
    private String idEvento;

    /**
     * Bound to the main looper, so timerRunnable and every reschedule in this class run on the
     * main thread.
     */
    private Handler timerHandler;

    private Runnable timerRunnable;


    private SharedPreferences prefs;

    /**
     * Set by postUpdate once the last listed item has been processed and rescheduled, and cleared
     * at the start of each run; the dates callback skips its own reschedule when it is already
     * set.
     */
    private boolean rinviato = false;

    /**
     * Reads the base URL, preferences, event id and email, and builds the poll Runnable without
     * posting it, so nothing runs until resume or setEmail posts it.
     */
    public DataFetchTimer(final Context context) {

        SERVER_URL = context.getResources().getString(com.pellaTia.apptc20.commons.R.string.indirizzo);
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

        // The default here is the empty string, while renewIdEvento falls back to "0" for a
        // missing preference.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

        if (APP_MULTI.equals(idEvento)) {
            idEvento = "0";
        }
        email = prefs.getString("com.pellaTia.apptc20.EMAIL0", "");
        timerHandler = new Handler(Looper.getMainLooper());

        timerRunnable = new Runnable() {

            @Override
            public void run() {
                Log.w("TIMER", "RUN");
                // Without an email the run only re-posts itself 30 seconds later, so the timer
                // keeps checking until setEmail or a later run finds one.
                if (!sonoConfigurato()) {
                    Log.w("TIMER", "Non sono ancora configurato");
                    // Removing pending callbacks before posting keeps at most one queued copy of
                    // the Runnable, so repeated reschedules never stack up parallel poll loops.
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                    return;
                }
                // Start of a configured run: the flag must be false until the last section's
                // postUpdate sets it again.
                rinviato = false;

                // ESEGUI RICHIESTA (async) DATA AGGIORNAMENTO SEZIONI ---ritorna xml di dates--
                String effeMail = prefs.getString("com.pellaTia.apptc20.EMAIL0","");
                // The username is read from preferences on each run, so a login saved there after
                // construction is picked up; an empty value is sent as NO_LOGIN.
                Log.i("USERNAME","modifiche email = "+effeMail);
                if("".equals(effeMail)){
                    effeMail = "NO_LOGIN";
                }
                // For idEvento "0" the URL is SERVER_URL +
                // "modifiche?username=NO_LOGIN&AndroidApplicationId=" + package; for idEvento "12"
                // it gains "EventoId=12&" before username.
                String url = "0".equals(idEvento) || APP_MULTI.equals(idEvento) ?
                        SERVER_URL + "modifiche?username=" + effeMail + "&AndroidApplicationId=" + context.getPackageName() :
                        SERVER_URL + "modifiche?EventoId=" + idEvento + "&username=" + effeMail + "&AndroidApplicationId=" + context.getPackageName();

                Log.w("TIMER", "Scarico: " + url);
                // Receives the downloaded dates file. Sections are compared by item id and their
                // DataModifica text.
                OnDataFetchedWithException datesCallback = new OnDataFetchedWithException<File>() {

                    @Override
                    public void setDataInPageWithResultWithException(File result) throws Exception {
                        // With a null file nothing in this callback runs: no comparison, no
                        // section download, no reschedule and no copy.
                        if (result != null) {
                            InputStream in = new FileInputStream(result);

                            WauXMLDomParser parser = new WauXMLDomParser(in);
                            // CONFRONTA CON DATI AGGIORNAMENTO
                            // ATTUALI(=folder localPath) ----
                            File daAggiornareFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
                                    "udpate_dates" + idEvento + ".xml");
                            // With a saved list only changed or new sections are fetched; without
                            // one every listed section is fetched.
                            if (daAggiornareFile.exists()) {
                                try {
                                    InputStream attualeInputFile = new FileInputStream(daAggiornareFile);
                                    WauXMLDomParser attualeParser = new WauXMLDomParser(attualeInputFile);
                                    //per ogni sezione
                                    for (int i = 0; i < parser.getItemsLength(); i++) {

                                        String idItemPdest = parser.getItemIdByIndex(i);
                                        // Every downloaded item must have a DataModifica child,
                                        // since its text is read without a null check.
                                        String dataModific = parser.getChildWithName(parser.getItem(idItemPdest), "DataModifica").getTextContent();
                                        Node oldItemNode = attualeParser.getItem(idItemPdest);
                                        // An item missing from the saved list counts as new. A
                                        // present item is refetched only when its date text
                                        // differs, compared as exact strings, so equal dates skip
                                        // it.
                                        if (oldItemNode != null) {
                                            Node oldDateModificNode = attualeParser.getChildWithName(oldItemNode, "DataModifica");
                                            String oldDateModific = oldDateModificNode.getTextContent();
                                            // SE MODIFICH(DATE DIVERSE) --> SCARICA NUOVA SEZIONE
                                            if (!oldDateModific.equals(dataModific)) {
                                                // The anonymous subclass exists only because
                                                // updateSection is abstract; its constructor starts
                                                // the download itself, so the instance is not kept.
                                                new updateSection(context, false, parser, idEvento, i) {
                                                };
                                            }
                                        } else {
                                            // SE SEZIONE NUOVA --> SCARICA NUOVA SEZIONE
                                            new updateSection(context, false, parser, idEvento, i) {
                                            };

                                        }
                                        // After the last index, post the next run unless
                                        // postUpdate already did. With zero items the loop body
                                        // never runs, so this path posts no next run.
                                        if (i == parser.getItemsLength() - 1) {
                                            if(!rinviato){
                                                timerHandler.removeCallbacks(timerRunnable);
                                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                            }
                                        }
                                    }
                                } catch (SAXParseException spe) {
                                    // DELETE FILE CORRENTE
                                    daAggiornareFile.delete();
                                    // FACCIO RETRY DELLA RICHIESTA TRA 30 SECONDI
                                    timerHandler.removeCallbacks(timerRunnable);
                                    timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                                }
                            } else {
                                // First poll for this folder, or the saved list is gone: every
                                // section is downloaded.
                                for (int i = 0; i < parser.getItemsLength(); i++) {
                                    new updateSection(context, false, parser, idEvento, i) {
                                    };
                                }
                                // FACCIO RETRY DELLA RICHIESTA TRA 30 SECONDI
                                timerHandler.removeCallbacks(timerRunnable);
                                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                            }

                            //AGGIORNA DATI ATTUALI CON DATE FILE SCARICATO (=outputFile)------
                            copy(result, daAggiornareFile);
                        }
                    }
                };

                // The dates file is written to files/<idEvento>/xml_dates<idEvento>.xml before
                // datesCallback receives it.
                TaskRunner modificheTaskRunner = new TaskRunner();
                modificheTaskRunner.executeAsync(new AsyncHttpToFileTask(
                        context.getFilesDir().getAbsolutePath() + File.separator + idEvento,
                        "xml_dates" + idEvento + ".xml", context, false, url, datesCallback,true));
                // Skips the upload while an earlier POST is pending; the flag is set in
                // setUiForLoading and cleared by the callback or by pause.
                if(!analyticsRequestIsRunning) {
                    String dataToPost = prepareAnalyticsData(context);
                    if (dataToPost != null) {
                        AbstractOnDataFetched<String> analyticsCallback = new AbstractOnDataFetched<String>() {
                            @Override
                            public void setDataInPageWithResult(String result) {
                                // Local rows are deleted only on an "insert" reply, so an "error"
                                // or any other reply keeps them to be sent on a later run.
                                if ("insert".equals(result)) {
                                    TCDBHelper.getInstance(context).deleteRows(new AnalyticsBean().getTableName(), null, null);
                                }
                                analyticsRequestIsRunning = false;
                                Log.i(AnalyticsBean.class.getName(), "Invio Analytics a db remoto =" + result);
                            }
                        };
                        TaskRunner analyticsTaskRunner = new TaskRunner();
                        String url2 = prepareAnalyticsUrl(context);
                        // setUiForLoading marks the request as running, and processResponse turns
                        // the reply into the text of the "type" attribute of its "action" element.
                        analyticsTaskRunner.executeAsync(new AsyncPostConnectionTask<String>(context, url2, dataToPost, analyticsCallback,true) {
                            @Override
                            public void setUiForLoading() {
                                super.setUiForLoading();
                                analyticsRequestIsRunning = true;
                            }

                            @Override
                            protected String processResponse(InputStream response) {
                                try {
                                    WauXMLDomParser parser = new WauXMLDomParser(response);

                                    Node type = parser.getDirectChildAttribute("action", "type");
                                    String action = type.getTextContent();
                                    return action;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "error";
                                }
                            }
                        });
                    }
                }

            }
        };


    }

    /**
     * Reads the same resource as SERVER_URL and appends the ANALYTICS_LOG update call, with the
     * package name as _ID_ANDROID and the inserted editor status.
     */
    private String prepareAnalyticsUrl(Context context) {
        return context.getResources().getString(com.pellaTia.apptc20.commons.R.string.indirizzo) + "model.do?model=ANALYTICS_LOG&fun=upd&_ID_ANDROID=" + (context.getApplicationContext().getPackageName() + "&!nativeeditor_status=inserted");

    }

    /**
     * Builds the POST body from every stored analytics row. For one row with label L, category C,
     * action A, value 1 and date D it returns
     * "&Rows=_LABEL=L,_CATEGORY=C,_ACTION=A,_N_VALUE=1,_D_ACTION=D;", and each further row appends
     * another ";"-terminated group.
     */
    private String prepareAnalyticsData(Context context) {

        AnalyticsBean bean = new AnalyticsBean();
        List<BeanInterface> dataFromQuery = TCDBHelper.getInstance(context).getDatasFromQuery(bean, bean.createSelect());
        String singleRecord = "";
        for (BeanInterface record : dataFromQuery) {
            AnalyticsBean analyticsBean = (AnalyticsBean) record;
            singleRecord += "_LABEL=" + analyticsBean.get_LABEL()
                    + ",_CATEGORY=" + analyticsBean.get_CATEGORY()
                    + ",_ACTION=" + analyticsBean.get_ACTION()
                    + ",_N_VALUE=" + analyticsBean.get_N_VALUE()
                    + ",_D_ACTION=" + analyticsBean.get_D_ACTION()
                    + ";";
        }
        // With no rows it returns null, and the caller then skips the POST entirely.
        if ("".equals(singleRecord)) {
            return null;
        }
        return "&Rows=" + singleRecord;
    }

    /**
     * Removes only the pending poll. Clearing the analytics flag lets the next run post again even
     * if a request was still in flight; tasks already started are not touched here.
     */
    public void pause() {
        analyticsRequestIsRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Posts a run with zero delay after dropping any pending one, so polling starts at once with a
     * single queued Runnable.
     */
    public void resume() {

        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * An empty or null email leaves the timer stopped. pause has removed even the "not configured"
     * retry, so only another setEmail or resume restarts it.
     */
    public void setEmail(String email) {
        this.pause();
        this.email = email;
        if (sonoConfigurato()) {
            this.resume();
        }

    }

    public String getEmail() {
        return this.email;
    }

    private boolean sonoConfigurato() {
        return email != null && !email.isEmpty();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. FileOutputStream truncates dst first, and
     * its parent folder must already exist.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * A single listener receives section-change signals; while it is null the signals are only
     * logged.
     */
    private SezioneCambiataListener sezioneCambiataListener = null;

    public void setSezioneCambiataListener(SezioneCambiataListener sezioneCambiataListener) {
        this.sezioneCambiataListener = sezioneCambiataListener;
    }

    public void segnalaSezioneAggiornata(Sezione.TipoSezione s) {
        Log.w("TIMER", "segnalo sezione aggiornata: " + s.name());
        if (this.sezioneCambiataListener != null) {
            this.sezioneCambiataListener.onSezioneCambiata(s);
        }
    }

    /**
     * Maps only section codes starting with NEWS to a NewsBean; every other code yields null.
     */
    private GenericDbTableBean getBeanFromSezione(String sezione) {
        if (sezione.startsWith("NEWS")) {
            return new NewsBean();
        }
        return null;
    }

    /**
     * Abstract with no abstract methods, so callers instantiate anonymous subclasses. All the work
     * happens in the constructor: it resolves the section code, prepares programma state, and
     * starts the download. The callback applies the section's local effects and then calls
     * postUpdate. As an inner class it uses the outer prefs, handler and rinviato.
     */
    public abstract class updateSection {

        private String idCartella;
        /**
         * May be rewritten by the constructor: RESET_PROGRAMMA_CARTACEO becomes
         * PROGRAMMA_CARTACEO, and PROGRAMMA_CARTACEO becomes _ZIP or _UPDATE. The download URL,
         * the switch and postUpdate all use the rewritten value.
         */
        private String sezione;
        private WauXMLDomParser parser;

        public updateSection(final Context context, boolean forceDownload, final WauXMLDomParser parser, final String idEvento, int index) {
            idCartella = idEvento;
            sezione = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(index)), "Sezione").getTextContent();
            Log.w("TIMER", "Aggiorno sezione: " + sezione);
            this.parser = parser;
            final String itemIdByIndex = parser.getItemIdByIndex(index);
            // The item's own EventoId, which can differ from the folder id; it drives the URLs and
            // the lookup in the ITEM_EVENTO case.
            String idEventoModificato = this.parser.getChildWithName(this.parser.getItem(itemIdByIndex), "EventoId").getTextContent();
            final XmlUrlCreator urlCreator = new XmlUrlCreator(context, null, idEventoModificato);
            // Download folder for the section: idEvento "0" maps to files/appMULTI and "12" to
            // files/12. The dates file and idCartella keep the raw "0".
            String programmaPath = context.getFilesDir().getAbsolutePath() + File.separator + (idEvento.equals("0") ? "appMULTI" : idEvento);
            // A reset clears the programma in the database, deletes its file and clears its stored
            // date. The code stays PROGRAMMA_CARTACEO, which no switch case matches, so only
            // postUpdate runs after the download.
            if ("RESET_PROGRAMMA_CARTACEO".equals(sezione)) {
                TCDBHelper.getInstance(context).resetProgramma();
                File filePrg = urlCreator.getFileForSezione("PROGRAMMA_CARTACEO");
                filePrg.delete();
                prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, null).commit();
                sezione = "PROGRAMMA_CARTACEO";
            } else {
                if ("PROGRAMMA_CARTACEO".equals(sezione)) {
                    Log.w("TIMER", "Scarico il programma nuovo");
                    // With no programma in the database for this event, the full ZIP is fetched
                    // and the item's date is stored; otherwise the update variant is fetched.
                    if (!TCDBHelper.getInstance(context).isProgrammFilled(idEvento)) {
                        //CASO DI DOWNLOAD INIZIALE
                        sezione = "PROGRAMMA_CARTACEO_ZIP";
                        String dataModifica = parser.getChildWithName(parser.getItem(itemIdByIndex), "DataModifica").getTextContent();
                        // Reformats DataModifica from the CMS pattern in
                        // Constants.DATE_FORMAT_CMS2 to dd/MM/yyyy HH:mm:ss before saving it under
                        // the per-event preference key.
                        SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat progFormat = new SimpleDateFormat(Constants.DATE_FORMAT_CMS2, Locale.getDefault());
                        Date dataProgDate = null;
                        try {
                            dataProgDate = progFormat.parse(dataModifica);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String dataProgString = newFormat.format(dataProgDate);
                        prefs.edit().putString("com.pellaTia.apptc20.dProgramma." + idEvento, dataProgString).commit();
                    } else {
                        sezione = "PROGRAMMA_CARTACEO_UPDATE";
                    }
                }
            }

            // A null file returns early, so neither the section's effects nor postUpdate run for
            // that item, including the last-item reschedule.
            OnDataFetchedWithException<File> callback = new OnDataFetchedWithException<File>() {
                @Override
                public void setDataInPageWithResultWithException(File result) throws Exception {
                    // A failed download takes the section out of the stored dates, already saved
                    // with its new date, so the next cycle downloads it again as a new section.
                    if (result == null) {
                        // Same path as daAggiornareFile in the poll callback. After the item node
                        // is removed, an identity Transformer writes the DOM back over the file.
                        File date = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella, "udpate_dates" + idCartella + ".xml");
                        WauXMLDomParser salvate = new WauXMLDomParser(new FileInputStream(date));
                        Node item = salvate.getItem(itemIdByIndex);
                        item.getParentNode().removeChild(item);
                        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(salvate.getDom()), new StreamResult(date));
                        return;
                    }
                    // Dispatches on the possibly rewritten section code; codes with no case and no
                    // NEWS_ prefix go straight to postUpdate.
                    switch (sezione) {
                        // Deletes the cached banner and poster files when their paths are known,
                        // then the cached DATI_APP file.
                        case "DATI_APP":
                            if (AppActivity.bannerLocation != null)
                                new File(AppActivity.bannerLocation).delete();
                            if (AppActivity.locandinaLocation != null)
                                new File(AppActivity.locandinaLocation).delete();

                            new XmlUrlCreator(context).getFileForSezione("DATI_APP").delete();
                            break;
                        // Both codes clear the shared immaginiMenu folder and the cached MENU_APP
                        // file. Only the folder's direct files are deleted, and the folder itself
                        // is removed only if that leaves it empty.
                        case "MENU_APP":
                        case "INFORMAZIONI":
                            File imagesFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");
                            if (imagesFolder.isDirectory()) {
                                File[] cancellare = imagesFolder.listFiles();
                                for (File file : cancellare) {
                                    file.delete();
                                }
                            }
                            imagesFolder.delete();
                            new XmlUrlCreator(context).getFileForSezione("MENU_APP").delete();
                            break;
                        case "MENU_EVENTO":
                            try {
                                // Rebuilds the left drawer menu from the downloaded file; a
                                // NullPointerException is logged as no drawer present and does not
                                // stop postUpdate.
                                MenuDinamicoSinistra.getNewInstance(false, null, result);
                            } catch (NullPointerException npe) {
                                Log.i("TIMER", "non c'è il drawer");
                            }
                            break;
                        case "LUOGHI_APP":
                        case "LUOGHI_EVENTO":
                            // Deletes the cached file for the section code itself, whichever of
                            // the two codes it is.
                            new XmlUrlCreator(context).getFileForSezione(sezione).delete();

                            break;
                        // Copies the listed fields from the first downloaded item into this
                        // event's entry in the local LISTA_EVENTI file, writes that file back, and
                        // then empties the loghiEventi folder. Any exception goes to
                        // ContainerActivity.handleException, and postUpdate still runs.
                        case "ITEM_EVENTO":
                            try {
                                Log.w("TIMER", "Aggiorno ITEM_EVENTO: " + sezione);
                                WauXMLDomParser dP = new WauXMLDomParser(new FileInputStream(result));

                                Node itemEvento = dP.getItems().item(0);

                                // The local event list lives under files/appMULTI whatever the
                                // current folder id is; if it is absent, only the logo clean-up
                                // happens.
                                File localEvento = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + urlCreator.getLocalUrl("LISTA_EVENTI"));
                                if (localEvento.exists()) {
                                    WauXMLDomParser localDp = new WauXMLDomParser(new FileInputStream(localEvento));

                                    // The entry is found by the changed item's EventoId, not by
                                    // the folder id.
                                    Node itemLocEvento = localDp.getItem(idEventoModificato);
                                    localDp.getChildWithName(itemLocEvento, "_V_SEDE_EVENTO").setTextContent(dP.getChildWithName(itemEvento, "_V_SEDE_EVENTO").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_D_INIZIO").setTextContent(dP.getChildWithName(itemEvento, "_D_INIZIO").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_D_FINE").setTextContent(dP.getChildWithName(itemEvento, "_D_FINE").getTextContent());


                                    localDp.getChildWithName(itemLocEvento, "_TITOLO_EVENTO").setTextContent(dP.getChildWithName(itemEvento, "_TITOLO_EVENTO").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "LogoURL").setTextContent(dP.getChildWithName(itemEvento, "LogoURL").getTextContent());

                                    localDp.getChildWithName(itemLocEvento, "_V_F_FOTO").setTextContent(dP.getChildWithName(itemEvento, "_V_F_FOTO").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_V_F_PROGRAMMA").setTextContent(dP.getChildWithName(itemEvento, "_V_F_PROGRAMMA").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_V_F_WEBCAST").setTextContent(dP.getChildWithName(itemEvento, "_V_F_WEBCAST").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_V_F_ATTOONLINE").setTextContent(dP.getChildWithName(itemEvento, "_V_F_ATTOONLINE").getTextContent());

                                    localDp.getChildWithName(itemLocEvento, "_V_F_VIDEO").setTextContent(dP.getChildWithName(itemEvento, "_V_F_VIDEO").getTextContent());
                                    localDp.getChildWithName(itemLocEvento, "_V_F_ABSTRACT").setTextContent(dP.getChildWithName(itemEvento, "_V_F_ABSTRACT").getTextContent());

                                    Transformer tr = TransformerFactory.newInstance().newTransformer();
                                    tr.transform(new DOMSource(localDp.getDom()), new StreamResult(localEvento));
                                    Log.w("TIMER", "Fatta trasformazione :" + localDp.getChildWithName(itemLocEvento, "_V_F_FOTO").getTextContent());
                                }

                                File vecchioLogo = new File(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "loghiEventi");
                                if (vecchioLogo.isDirectory()) {
                                    File[] cancellare = vecchioLogo.listFiles();
                                    for (File file : cancellare) {
                                        file.delete();
                                    }
                                }
                                vecchioLogo.delete();

                            } catch (Exception e) {
                                ContainerActivity.handleException(e);
                            }

                            break;
                        case "HOME":
                            // Clears files/<idCartella>/immaginiEvento and deletes the cached
                            // EVENTI file.
                            File newsImagesFolder = new File(context.getFilesDir().getAbsolutePath() + File.separator + "" + idCartella + File.separator + "immaginiEvento");
                            if (newsImagesFolder.isDirectory()) {
                                File[] cancellare = newsImagesFolder.listFiles();
                                for (File file : cancellare) {
                                    file.delete();
                                }
                            }
                            newsImagesFolder.delete();
                            File fileEventi = new XmlUrlCreator(context).getFileForSezione("EVENTI");
                            fileEventi.delete();
                            break;

                        case "LISTA_EVENTI":
                            // Runs push registration on a new plain Thread so this callback
                            // doesn't wait for it. The event id and email are read from
                            // preferences again, with appMULTI mapped to "0" as in the
                            // constructor.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GestoreSottoscrizioni gs = new GestoreSottoscrizioni(context);

                                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

                                    String idEvento = sharedPreferences.getString("com.pellaTia.apptc20.ID_EVENTO", "");
                                    if (idEvento.equals("appMULTI")) idEvento = "0";

                                    String email = sharedPreferences.getString("com.pellaTia.apptc20.EMAIL0","");

                                    Log.i("USERNAME","registra id_push per modifica email = "+email+" con idEvento = "+idEvento+ " altramail = "+DataFetchTimer.this.email);

                                    gs.registraIdPush(idEvento, email);
                                }
                            }).start();

                            break;
                        // The downloaded update is read into memory first, then the
                        // files/<idCartella>/PROGRAMMA folder is emptied and removed, and the
                        // string is applied to the database.
                        case "PROGRAMMA_CARTACEO_UPDATE":
                            TCDBHelper databaseHelper = TCDBHelper.getInstance(context);
                            String contenuto = databaseHelper.inputStreamToString(new FileInputStream(result));

                            File vecchioProgramma = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "PROGRAMMA");
                            if (vecchioProgramma.isDirectory()) {
                                File[] cancellare = vecchioProgramma.listFiles();
                                if (cancellare != null) {
                                    for (File file : cancellare) {
                                        file.delete();
                                    }
                                }
                            }
                            vecchioProgramma.delete();
                            databaseHelper.updateDBProgrammaFromString(contenuto, DataFetchTimer.this);

                            break;
                        case "PROGRAMMA_CARTACEO_ZIP":
                            TCDBHelper databaseHelper1 = TCDBHelper.getInstance(context);
                            // Re-checked at callback time because the database can have been
                            // filled, or a fill can have started, since the constructor's check.
                            if (!databaseHelper1.isProgrammFilled(idEvento) && !databaseHelper1.isDbFilling()) {
                                //DO' IL DOWNLOAD E INSERISCO I DATI

                                byte[] unzippedProgramma = TCDBHelper.unzipProgramma(new FileInputStream(result), programmaPath);
                                String programmaString = new String(unzippedProgramma);

                                try {
                                    databaseHelper1.stringToDB(programmaString, DataFetchTimer.this);

                                } catch (Exception e) {
                                    ContainerActivity.handleException(e);
                                }
                            }
                            // The PROGRAMMA folder under idCartella is cleared whether or not the
                            // fill ran.
                            File downloaded = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella + File.separator + "PROGRAMMA");
                            if (downloaded.isDirectory()) {
                                File[] cancellare = downloaded.listFiles();
                                for (File file : cancellare) {
                                    file.delete();
                                }
                            }
                            downloaded.delete();
                            break;
                        default:
                            // NEWS_ sections convert the XML to JSON and load the stored news for
                            // this event; the multi-event case uses the "_#NULL#_" marker for the
                            // event id. Each item is passed to mettiItemInTabella, which returns
                            // the rows not yet matched.
                            if (sezione.startsWith("NEWS_")) {
                                TCDBHelper dbHelper = TCDBHelper.getInstance(context);
                                SQLiteDatabase db1 = dbHelper.getWritableDatabase();

                                String stringContent = dbHelper.inputStreamToString(new FileInputStream(result));

                                JSONObject provvisorioNewsJSON = null;
                                try {
                                    provvisorioNewsJSON = XML.toJSONObject(stringContent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                NewsBean nw = new NewsBean();
                                nw.set_ID_EVENTO("0".equals(idEvento) || APP_MULTI.equals(idEvento) ? "_#NULL#_" : idEvento);
                                ArrayList<BeanInterface> correnti = dbHelper.getDatas(nw);
                                // The converted data.item may be a JSONArray or a single
                                // JSONObject, so both shapes are handled.
                                Object itemObject = provvisorioNewsJSON.getJSONObject("data").get("item");
                                if (itemObject instanceof JSONArray) {
                                    JSONArray item = (JSONArray) itemObject;

                                    for (int i = 0; i < item.length(); i++) {
                                        JSONObject jsonObject = (JSONObject) item.get(i);
                                        correnti = NewsFragment.mettiItemInTabella(db1, jsonObject, context, correnti);
                                    }
                                } else {
                                    JSONObject jsonObject = (JSONObject) itemObject;

                                    correnti = NewsFragment.mettiItemInTabella(db1, jsonObject, context, correnti);
                                }
                                // le news rimaste in elenco non sono più presenti sul server
                                if (correnti.size() > 0) {
                                    for (int i = 0; i < correnti.size(); i++) {
                                        db1.delete(correnti.get(i).getTableName(), correnti.get(i).getSelectFromIdWhere(true), correnti.get(i).getSelectFomIdConditions(true));
                                    }
                                }

                            }
                            break;
                    }
                    Log.w("TIMER", "chiamo postUpdate " + sezione);
                    postUpdate(index);

                }
            };
            TaskRunner sectionTaskRunner = new TaskRunner();
            sectionTaskRunner.executeAsync(new AsyncHttpToFileTask(programmaPath,
                    urlCreator.getLocalUrl(sezione),
                    context, forceDownload, urlCreator.getRemoteUrl(sezione), callback,true));
        }

        /**
         * "Last" means the last index in the full dates list, so this reschedule happens only when
         * that final item was among the sections downloaded.
         */
        protected void postUpdate(int index) {
            Log.w("TIMER", "sono in postUpdate" + sezione);


            if (index == parser.getItemsLength() - 1) {
                // Setting the flag before posting stops the dates callback from posting a second
                // run in the same cycle.
                rinviato = true;
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable, INTERVALLO_REFRESH);
                Log.w("TIMER", "Rinviato dopo aver scorso tutto");
            }
            Log.w("TIMER", "dopo rinvio se c'era" + sezione);

            try {
                Log.w("TIMER", "provo a segnalare aggiornamento " + sezione);
                String codiceSezione = sezione;
                // Maps PROGRAMMA_CARTACEO_ZIP and _UPDATE back to the plain code. A NEWS code also
                // signals its MENU counterpart, for example NEWS_X and then MENU_X.
                if (sezione.contains("PROGRAMMA_CARTACEO")) {
                    codiceSezione = "PROGRAMMA_CARTACEO";
                }

                segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(codiceSezione));
                if (codiceSezione.contains("NEWS")) {
                    codiceSezione = codiceSezione.replace("NEWS", "MENU");
                    segnalaSezioneAggiornata(Sezione.getTipoSezionePerCodice(codiceSezione));


                }
            } catch (Exception e) {
                // Any exception from the code lookup or the listener is logged here, so it does
                // not escape the download callback.
                Log.e(DataFetchTimer.class.getName(), e.getMessage(), e);
            }

        }


    }

    /**
     * Reloads the event id, defaulting to "0" here. The next run builds its URL and paths from the
     * new value; the URL is only logged now.
     */
    public void renewIdEvento() {


        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "0");

        if (APP_MULTI.equals(idEvento)) {
            idEvento = "0";
        }


        Log.w("TIMER", "Rinnovo ID : url = " + SERVER_URL + "modifiche?EventoId=" + idEvento + "&Email=" + email + "&AndroidApplicationId=");

    }

    /**
     * Downloads into files/<idEvento> with the id current at construction, and ignores the
     * resulting file.
     */
    public class JustDataFetcher extends DataFetcher {

        public JustDataFetcher(String nomeXML, Context context, String url) {
            super(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, nomeXML, context, false, url);
        }

        @Override
        protected void doWithFile(File file) throws Exception {
            // DO NOTHING
        }
    }

    /**
     * Set when the analytics task starts loading and cleared by its callback or by pause; while
     * true, runs skip the analytics upload.
     */
    public boolean analyticsRequestIsRunning = false;

}
