/*
 * Builds and hands out, for one event folder, the server URLs and the local XML file names of each
 * downloadable section of the app. The constructor does all the work once: it reads the device id,
 * the two base addresses from resources, the language, the event id, the stored login email and
 * the programme's last-change value, and it bakes them into dozens of string fields. getRemoteUrl
 * and getLocalUrl only match a section key against those fields, after removing an optional "#"
 * suffix. getFileForSezione joins the local name to a per-event folder under the app's files
 * directory, so an instance stays tied to the event and email it was built with.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Classe helper per facilitare la creazione degli URL necessari per
 * scaricare e salvare l'XML
 */
public class XmlUrlCreator implements UrlCreator {

    /**
     * Section keys accepted by getRemoteUrl and getLocalUrl; several sections are matched there by
     * literal strings ("HOME", "EPOSTER", "STATO_UTENTE"...) that have no constant here.
     */
    public static String ESPOSITORI = "ESPOSITORI";
    public static final String CONTATTI = "CONTATTI";
    public static String LUOGHI = "LUOGHI";
    public static final String MENU_EVENTO = "MENU_EVENTO";
    public static String SURVEY = "SURVEY";
    public static String ISTRUZIONI_SURVEY = "ISTRUZIONI_SURVEY";
    public static String TELEVOTER = "TELEVOTER";
    public static String LIBERATORIA_EVENTO = "LIBERATORIA_EVENTO";
    public static String LIBERATORIA_APP = "LIBERATORIA_APP";
    public static String NEWS_EVENTO = "NEWS_EVENTO";
    public static String NEWS_APP = "NEWS_APP";
    public static String ADVERTISING_APP = "ADVERTISING_APP";
    public static String ADVERTISING_EVENTO = "ADVERTISING_EVENTO";
    public static String COUNT_USER = "COUNT_USER";
    public static String CHECK_TOKEN_APP = "CHECK_TOKEN_APP";
    public static String CHECK_TOKEN_EVENTO = "CHECK_TOKEN_EVENTO";
    public static String CAMPI_LOGIN_APP = "CAMPI_LOGIN_APP";
    public static String GET_USER_BY_EMAIL = "GET_USER_BY_EMAIL";
    public static String GET_USER_EVENTO_BY_EMAIL = "GET_USER_EVENTO_BY_EMAIL";
    public static final String PROGRAMMA = "PROGRAMMA";
    public static String EVENTI = "EVENTI";
    /**
     * Base address for most remote URLs, read from resources in the constructor and also prefixed
     * to unmatched keys in getRemoteUrl.
     */
    private final String indirizzo;
    /**
     * Separate base address used only by the programme URLs (PROGRAMMA and the PROGRAMMA_CARTACEO
     * family).
     */
    private final String indirizzoProgramma;
    /**
     * Upper-case ISO 639-2 code of the default locale, sent as Lingua, linguaId or LinguaId
     * depending on the endpoint.
     */
    private final String linguaId;
    /**
     * Settings.Secure.ANDROID_ID of the device, sent as IdDevice.
     */
    private String idDevice;
    /**
     * Event id that scopes nearly every URL and file name; "appMULTI", "0" or "" select the
     * app-wide variants in the constructor.
     */
    private String idCartella;
    /**
     * Stored login email, already passed through codificaEmail, used by the event and chat URLs.
     */
    private String emailPrincipale;
    /*l'ultima data di modifica della tabella modifiche
     * 01/01/2000 00:00:00 se non c'era modifica precedente*/
    private String dModificaProgramma;
    /**
     * Remote URLs, each fixed in the constructor; several are assigned only in one branch and stay
     * null otherwise (for example remoteUrlInformazioniList when the id is app-wide).
     */
    private String remoteUrlEspositori;
    private String remoteUrlHome;
    private String remoteUrlInformazioni;
    private String remoteUrlInformazioniList;
    private String remoteUrlLuoghi;
    private String remoteUrlMenu;
    private String remoteUrlProgramma;
    private String remoteUrlProgrammaCartaceo;
    private String remoteUrlProgrammaCartaceoUpdate;
    private String remoteUrlProgrammaCartaceoZip;
    private String remoteUrlEventi;
    private String remoteUrlMULTIMenu;
    private String remoteUrlMULTIApp;
    private String remoteUrlMULTIEventoLista;
    private String remoteUrlEposter;
    private String remoteUrlCampiLoginApp;
    private String remoteUrlAds;
    private String remoteUrlEventoAds;
    private String remoteUrlFotoManagerRollsEExp;
    private String remoteUrlContatti;
    private String remoteUrlNuoviMessaggi;
    private String remoteUrlStatoUtente;
    private String remoteUrlCambioStato;
    private String remoteUrlInvioMessaggio;
    private String remoteUrlLettoMessaggio;
    private String remoteUrlIstruzioniSurvey;
    private String remoteUrlSurvey;
    private String remoteUrlTelevoter;
    private String remoteUrlLiberatoriaEvento;
    private String remoteUrlLiberatoriaApp;
    private String remoteUrlNewsEvento;
    private String remoteUrlNewsApp;
    private String remoteCountUser;
    private String remoteCheckTokenMail;
    private String remoteCheckTokenMailEvento;
    private String remoteGetUserByEmail;
    private String remoteGetUserEventoByEmail;
    /**
     * Local XML file names, relative to path; most embed idCartella so files of different events
     * don't overwrite each other.
     */
    private String localUrlEspositori;
    private String localUrlHome;
    private String localUrlInformazioni;
    private String localUrlLuoghi;
    private String localUrlInformazioniList;
    private String localUrlMenu;
    private String localUrlProgramma;
    private String localUrlProgrammaCartaceo;
    private String localUrlProgrammaCartaceoUpdate;
    private String localUrlProgrammaCartaceoZip;
    private String localUrlEposter;
    private String localUrlSurvey;
    private String localUrlCampiLoginEvento;
    private String localUrlCampiLoginApp;
    private String localUrlEventi;
    private String localUrlMULTIMenu;
    private String localUrlMULTIApp;
    private String localUrlMULTIInfo;
    private String localUrlMULTILuoghi;
    private String localUrlMULTIEventoLista;
    private String localUrlAds;
    private String localUrlEventoAds;
    private String localUrlContatti;
    private String localUrlStatoUtente;
    private String localUrlNuoviMessaggi;
    private String localUrlIstruzioniSurvey;
    private String localUrlNewsApp;
    private String localUrlNewsEvento;
    /**
     * Per-event folder under the app's files directory that getFileForSezione resolves local names
     * against.
     */
    private File path;

    /**
     * Costruttore che usa l'idCartella corrente nelle preferenze.
     *
     * @param context Un {@link Context} qualunque.
     */
    public XmlUrlCreator(Context context) {
        // Passing null for both uses the stored event id and leaves the email-based URLs built
        // from a null email.
        this(context, null, null);
    }

    /**
     * Costruttore che usa l'idCartella indicato, o quello corrente nelle
     * preferenze se null.
     *
     * @param context   Un {@link Context} qualunque.
     * @param email     l'email usata negli URL di verifica dell'utente
     * @param idCartella l'ID dell'evento di cui si vogliono scaricare le informazioni
     */
    public XmlUrlCreator(Context context, String email, String idCartella) {

        // Read once here and reused by every URL that sends IdDevice.
        idDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        indirizzo = context.getResources().getString(R.string.indirizzo);
        indirizzoProgramma = context.getResources().getString(R.string.indirizzo_programma);

        // getISO3Language gives a three-letter code, so an Italian locale yields "ita" and then
        // "ITA".
        linguaId = Locale.getDefault().getISO3Language().toUpperCase();
        if (idCartella != null) {
            this.idCartella = idCartella;
        } else {
            // Without an explicit id, the event stored in preferences is used, falling back to
            // "appMULTI", the app-wide case.
            this.idCartella = context.getSharedPreferences(
                            "com.pellaTia.apptc20", Context.MODE_PRIVATE)
                    .getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
        }
        // Falls back to "NO_LOGIN" when nobody is logged in; that text has only letters and an
        // underscore, so encoding leaves it as is.
        emailPrincipale = codificaEmail(context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN"));
        // Key is "com.pellaTia.apptc20.dProgramma." followed by the event id passed in; the value
        // feeds the _D_MODIFICA filter of the programme update URL.
        dModificaProgramma = context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .getString("com.pellaTia.apptc20.dProgramma." + idCartella, "01/01/2000 00:00:00");

        // Every URL below is plain concatenation, so a null part such as a missing email shows up
        // in the query as the text "null".
        remoteUrlEspositori = indirizzo + "espositori?linguaId="+linguaId +
                "&EventoId="+this.idCartella;

        // The event id goes into the path here rather than the query, with the package name
        // identifying the app.
        remoteUrlHome = indirizzo + "eventi/"+this.idCartella+ "?AndroidApplicationId="+context.getPackageName();

        // These three ids mean no specific event: info and places are then requested by app
        // package name and email instead of by event id, and no INFORMAZIONI_LIST URL is built.
        if (this.idCartella.equals("appMULTI") || this.idCartella.equals("0") || this.idCartella.equals("")) {
            remoteUrlInformazioni = indirizzo + "categorie_info_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL="+
                    emailPrincipale+"&_V_ID_ANDROID="+context.getPackageName()+"&Lingua="+ linguaId
                    +"&IdDevice="+idDevice;
            remoteUrlLuoghi = indirizzo + "appluoghi?Email="+
                    emailPrincipale+"&AndroidApplicationId="+context.getPackageName()+"&LinguaId="+linguaId+
                    "&IdDevice="+idDevice;
        }else {
            remoteUrlInformazioni = indirizzo + "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO="+this.idCartella+"&_V_EMAIL="+
                    emailPrincipale+"&Lingua="+ linguaId+"&IdDevice="+idDevice;
            // Same request as INFORMAZIONI plus a _TIPO filter, so only SCHEDA, PDF, VIDEO, FOTO
            // and WEB items come back as a flat list.
            remoteUrlInformazioniList = indirizzo + "model.do?model=INFO_TREE&fun=getAll&sprq=FROMAPP&_ID_EVENTO="+this.idCartella+"&_V_EMAIL="+
                    emailPrincipale+"&Lingua="+ linguaId+"&IdDevice="+idDevice + "&_TIPO=SCHEDA,PDF,VIDEO,FOTO,WEB";
            remoteUrlLuoghi = indirizzo + "eventiluoghi?ContextId="+this.idCartella+"&Email="+
                    emailPrincipale+"&LinguaId="+linguaId+
                    "&IdDevice="+idDevice;
        }
        remoteUrlMenu = indirizzo + "menuevento?ContextId="+this.idCartella+"&linguaId="+linguaId+"&EmailEvento="+
                emailPrincipale+"&AndroidApplicationId="+context.getPackageName();

        // Programme URLs use indirizzoProgramma, so they can point at a different host than the
        // rest.
        remoteUrlProgramma = indirizzoProgramma + "programma.do?fun=getOne&_ID_EVENTO="+this.idCartella+
                "&Lingua="+linguaId;


        remoteUrlProgrammaCartaceo = indirizzoProgramma + "model.do?model=PROGRAMMA&fun=getOne&_ID_EVENTO="+this.idCartella+
                "&Lingua="+linguaId;
        try {
            // The whole filter value, prefix plus the stored last-change text, is form-encoded as
            // UTF-8, so its '#', braces, slashes and space are sent as percent escapes and '+'
            // instead of being read as URL syntax.
            remoteUrlProgrammaCartaceoUpdate = indirizzoProgramma + "model.do?model=MODIFICHEPDB&fun=getAll&_ID_EVENTO=" + this.idCartella +
                    "&Lingua=" + linguaId + "&_D_MODIFICA=" + URLEncoder.encode("#_COMP_#{*#>#" + dModificaProgramma + "}", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch doesn't run in practice; if it
            // did, the update URL would stay null.
            e.printStackTrace();
        }

        // A direct path to a zipped XML of the paper programme, named after the event id.
        remoteUrlProgrammaCartaceoZip = indirizzoProgramma + "progcart/db/"+this.idCartella+".xml.zip";

        remoteUrlEventi = indirizzo + "eventi?AndroidApplicationId="+context.getPackageName();

        remoteUrlMULTIMenu = indirizzo + "menuapp?AndroidApplicationId="+context.getPackageName()+"&linguaId="+linguaId;
        // Package name in the path fetches the app's own data record.
        remoteUrlMULTIApp = indirizzo + "apps/android/"+context.getPackageName();
        remoteUrlMULTIEventoLista = indirizzo + "eventi.do?fun=getAll&sprq=FROMAPP&_ID_EVENTO="+this.idCartella+"&_V_ID_ANDROID="+context.getPackageName();

        remoteUrlEposter = indirizzo + "eposter.do?fun=getOne&_ID_EVENTO="+this.idCartella;

        remoteUrlCampiLoginApp = indirizzo + "campilogin?AndroidApplicationId="+context.getPackageName()+"&LinguaId="+linguaId;

        remoteUrlAds = indirizzo + "advertisingapp?AndroidApplicationId="+context.getPackageName()+"&linguaId="+linguaId;
        remoteUrlEventoAds = indirizzo + "eventiadvertising?Email="+
                emailPrincipale+"&AndroidApplicationId="+context.getPackageName()+"&linguaId="+linguaId+
                "&IdDevice="+idDevice +
                "&ContextId="+this.idCartella;

        // Sent only for the FOTO_MANAGER key; there is no matching local file name, so getLocalUrl
        // returns that key unchanged.
        remoteUrlFotoManagerRollsEExp = indirizzo + "rollsfotomanager.do?fun=getAll&_ID_EVENTO="+this.idCartella+
                "&EmailEvento="+emailPrincipale+"&_V_ID_ANDROID="+context.getPackageName();

        remoteUrlContatti = indirizzo + "partecipantichat?EventoId="+this.idCartella+"&PartecipanteEmail="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName();
        // DataConfronto is left empty at the end so a comparison value can be appended directly to
        // the returned string.
        remoteUrlNuoviMessaggi = indirizzo + "messaggichat?EventoId="+this.idCartella+"&Email="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName()+"&DataConfronto=";
        remoteUrlStatoUtente = indirizzo + "partecipantichat/getone?EventoId="+this.idCartella+"&Email="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName();
        // Chat URLs share EventoId, the logged-in email and the package name, and differ only in
        // path and in the email parameter's name (Email, MittenteEmail, PartecipanteEmail).
        remoteUrlCambioStato = indirizzo + "partecipantichat/update?EventoId="+this.idCartella+"&Email="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName();
        remoteUrlInvioMessaggio = indirizzo + "messaggichat/send?EventoId="+this.idCartella+"&MittenteEmail="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName();
        remoteUrlLettoMessaggio = indirizzo + "messaggichat/letti?EventoId="+this.idCartella+"&Email="+emailPrincipale+"&AndroidApplicationId="+context.getPackageName();

        remoteUrlIstruzioniSurvey = indirizzo + "surveyistruzioni/frommobile/"+this.idCartella+"/"+linguaId;

        remoteUrlSurvey = indirizzo + "survey?EventoId="+this.idCartella+"&Email="+emailPrincipale+"&IdDevice="+idDevice+"&AndroidApplicationId="+context.getPackageName();
        // The session code isn't known here; getRemoteUrl appends TelevoterSessioneCodice on each
        // TELEVOTER request.
        remoteUrlTelevoter = indirizzo + "televoterdomande/FromMobile?IdDevice="+idDevice+"&PartecipanteEmail="+emailPrincipale+"&EventoId="+this.idCartella;

        remoteUrlLiberatoriaEvento = indirizzo + "eventiliberatorie/FromMobile?EventoId="+this.idCartella+"&LinguaId="+linguaId;
        remoteUrlLiberatoriaApp = indirizzo + "appliberatorie/FromMobile?AndroidApplicationId="+context.getPackageName()+"&LinguaId="+linguaId;

        remoteUrlNewsEvento = indirizzo + "eventinews?ContextId="+this.idCartella+"&Email="+emailPrincipale+"&IdDevice="+idDevice+"&LinguaId="+linguaId+"&AndroidApplicationId="+context.getPackageName();
        remoteUrlNewsApp = indirizzo + "appnews?AndroidApplicationId="+context.getPackageName()+"&Email="+emailPrincipale+"&IdDevice="+idDevice+"&LinguaId="+linguaId;

        // From here on the parameter holds the encoded address, so the user-lookup URLs below use
        // the email passed to this constructor, not the stored login email.
        email = codificaEmail(email);
        remoteCountUser = indirizzo + "partecipanti/count?Email="+email+"&AndroidApplicationId="+context.getPackageName();
        remoteCheckTokenMail = indirizzo + "token?Email="+email+"&AndroidApplicationId="+context.getPackageName()+"&LinguaId="+linguaId;
        remoteCheckTokenMailEvento = indirizzo + "model.do?model=TOKEN&sprq=EVENTO&fun=generaCodiceDiVerifica&email="+email+"&ContextId="+this.idCartella+"&Lingua="+linguaId;
        // The encoded email forms a path segment, so an '@' is sent as %40 instead of appearing
        // raw.
        remoteGetUserByEmail = indirizzo + "partecipanti/"+email+"?AndroidApplicationId="+context.getPackageName();
        remoteGetUserEventoByEmail = indirizzo + "partecipanti.do?fun=getOne&_EMAIL="+email+"&_ID_EVENTO="+this.idCartella;

        localUrlEspositori = "espositori_cat_"+this.idCartella+".xml";
        localUrlHome = "evento_"+this.idCartella+".xml";
        // Only "appMULTI" picks the app-wide file names here, while the remote branch above also
        // treats "0" and "" as app-wide; for those two ids the app-wide remote data is saved under
        // event-style names such as info_tree_0.xml.
        if (this.idCartella.equals("appMULTI")) {
            localUrlInformazioni = "info_app.xml";
            localUrlLuoghi = "luoghi_app.xml";
        }else{
            localUrlInformazioni = "info_tree_"+this.idCartella+".xml";
            localUrlInformazioniList = "info_list_"+this.idCartella+".xml";
            localUrlLuoghi = "luoghi_"+this.idCartella+".xml";
        }
        localUrlMenu = "menu_"+this.idCartella+".xml";
        localUrlProgramma = "programma_"+this.idCartella+".xml";
        localUrlProgrammaCartaceo = "programma_cartaceo_"+this.idCartella+".xml";
        // No underscore between "update" and the id, so id 42 gives
        // programma_cartaceo_update42.xml.
        localUrlProgrammaCartaceoUpdate = "programma_cartaceo_update"+this.idCartella+".xml";
        localUrlProgrammaCartaceoZip = "programma_cartaceo_"+this.idCartella+".xml.zip";
        localUrlEposter = "eposter_"+this.idCartella+".xml";
        localUrlSurvey = "surveys_scaricate_"+this.idCartella+".xml";
        localUrlCampiLoginEvento = "campi_login_"+this.idCartella+".xml";
        localUrlCampiLoginApp = "campi_login_app_"+this.idCartella+".xml";

        // These names have no event id, so every event instance points at the same file; they
        // still land in the per-event folder set by path.
        localUrlEventi = "elenco_eventi.xml";
        localUrlMULTIMenu = "menu_app.xml";
        localUrlMULTIApp = "dati_app.xml";
        localUrlMULTIInfo = "info_app.xml";
        localUrlMULTILuoghi = "luoghi_app.xml";
        // Unlike the other names here, this one is tied to the event.
        localUrlMULTIEventoLista = "evento_lista"+this.idCartella+".xml";

        localUrlAds = "ads.xml";
        localUrlEventoAds = "ads_evento.xml";
        localUrlContatti = "contatti.xml";
        localUrlStatoUtente = "stato_utente.xml";
        localUrlNuoviMessaggi = "messaggi.xml";
        localUrlIstruzioniSurvey = "istruzioni_survey_"+this.idCartella+".xml";

        localUrlNewsApp = "news_app.xml";
        localUrlNewsEvento = "news_"+this.idCartella+".xml";

        // For id 42 this is <filesDir>/42, and HOME then resolves to <filesDir>/42/evento_42.xml.
        path = new File(context.getFilesDir().getAbsolutePath() + File.separator + this.idCartella);
    }

    /**
     * Costruttore che usa l'idCartella corrente nelle preferenze.
     *
     */
    public XmlUrlCreator(Context context, String email) {
        // Email-based URLs use the email given, while the event comes from preferences.
        this(context, email, null);
    }

    private static String codificaEmail(String email) {
        if (email == null) {
            return null;
        }
        // Callers may append more parameters after the address (CheckTokenManager passes
        // mail + "&Tipo=" + tipo); only the address before the first '&' is encoded.
        int fine = email.indexOf('&');
        String mail = fine < 0 ? email : email.substring(0, fine);
        String resto = fine < 0 ? "" : email.substring(fine);
        return Uri.encode(mail) + resto;
    }

    /**
     * Restituisce l'url remoto della sezione specificata.
     *
     * @param sezione accetta le stringhe passate alle costanti di questa
     *                classe, a seconda della sezione di cui abbiamo bisogno
     * @return l'url remoto della sezione richiesta
     */
    @Override
    public String getRemoteUrl(String sezione) {
        // Stays empty unless the key carries a "#" suffix, so a plain TELEVOTER request ends with
        // an empty TelevoterSessioneCodice.
        String sessionCode="";
        if(sezione!=null) {
            // Only a '#' after the first character splits the key, so "TELEVOTER#AB12" gives the
            // key "TELEVOTER" and session code "AB12", while a key starting with '#' is left
            // whole.
            if (sezione.indexOf("#") > 0) {
                // The -1 limit keeps empty trailing parts, so "TELEVOTER#" still yields two
                // entries and parametri[1] is "".
                String[] parametri = sezione.split("#", -1);
                sezione=parametri[0];
                sessionCode=parametri[1];
            }
        }
        // The key is replaced in place by the stored URL; each chain branch is an exact,
        // case-sensitive match.
        if (sezione.equals(ESPOSITORI)) {
            sezione = remoteUrlEspositori;
        } else if(sezione.equals("HOME")) {
            sezione = remoteUrlHome;
        } else if(sezione.equals("INFORMAZIONI")) {
            sezione = remoteUrlInformazioni;
        } else if(sezione.equals("INFORMAZIONI_LIST")) {
            sezione = remoteUrlInformazioniList;
        } else if(sezione.equals(LUOGHI)) {
            sezione = remoteUrlLuoghi;
        } else if(sezione.equals(MENU_EVENTO)) {
            sezione = remoteUrlMenu;
        } else if(sezione.equals(PROGRAMMA)) {
            sezione = remoteUrlProgramma;
        } else if(sezione.equals("EPOSTER")) {
            sezione = remoteUrlEposter;
        } else if(sezione.equals(CAMPI_LOGIN_APP)) {
            sezione = remoteUrlCampiLoginApp;
        } else if(sezione.equals(EVENTI) || sezione.equals("LISTA_EVENTI")) {
            sezione = remoteUrlEventi;
        } else if(sezione.equals("MULTIMenu") || sezione.equals("MENU_APP")) {
            sezione = remoteUrlMULTIMenu;
        } else if(sezione.equals("MULTIApp") || sezione.equals("DATI_APP")) {
            sezione = remoteUrlMULTIApp;
        } else if(sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP")) {
            // Reuses the INFORMAZIONI URL, which is the app-wide request only when the event id
            // was one of the three app-wide ids.
            sezione = remoteUrlInformazioni;
        } else if(sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP")) {
            sezione = remoteUrlLuoghi;
        } else if(sezione.equals("ITEM_EVENTO")) {
            sezione = remoteUrlMULTIEventoLista;
        } else if(sezione.equals(SURVEY)) {
            sezione = remoteUrlSurvey;
        } else if(sezione.equals(ADVERTISING_APP)) {
            sezione = remoteUrlAds;
        } else if(sezione.equals(ADVERTISING_EVENTO)) {
            sezione = remoteUrlEventoAds;
        } else if(sezione.equals("FOTO_MANAGER")) {
            sezione = remoteUrlFotoManagerRollsEExp;
        } else if(sezione.equals(CONTATTI)) {
            sezione = remoteUrlContatti;
        } else if(sezione.equals("STATO_UTENTE")) {
            sezione = remoteUrlStatoUtente;
        } else if(sezione.equals("CAMBIO_STATO")) {
            sezione = remoteUrlCambioStato;
        } else if(sezione.equals("RICEVI_MESSAGGI")) {
            sezione = remoteUrlNuoviMessaggi;
        } else if(sezione.equals("INVIA_MESSAGGIO")) {
            sezione = remoteUrlInvioMessaggio;
        } else if(sezione.equals("LETTO_MESSAGGIO")) {
            sezione = remoteUrlLettoMessaggio;
        } else if(sezione.equals(ISTRUZIONI_SURVEY)) {
            sezione = remoteUrlIstruzioniSurvey;
        } else if(sezione.equals(TELEVOTER)) {
            // Only section whose URL depends on the request: the code taken from the "#" suffix is
            // appended as a query parameter.
            sezione = remoteUrlTelevoter+"&TelevoterSessioneCodice="+sessionCode;
        } else if(sezione.equals("PROGRAMMA_CARTACEO")) {
            sezione = remoteUrlProgrammaCartaceo;
        } else if(sezione.equals("PROGRAMMA_CARTACEO_ZIP")) {
            sezione = remoteUrlProgrammaCartaceoZip;
        } else if(sezione.equals("PROGRAMMA_CARTACEO_UPDATE")) {
            sezione = remoteUrlProgrammaCartaceoUpdate;
        } else if(sezione.equals(LIBERATORIA_EVENTO)) {
            sezione = remoteUrlLiberatoriaEvento;
        } else if(sezione.equals(LIBERATORIA_APP)) {
            sezione = remoteUrlLiberatoriaApp;
        } else if(sezione.equals(NEWS_EVENTO)) {
            sezione = remoteUrlNewsEvento;
        } else if(sezione.equals(NEWS_APP)) {
            sezione = remoteUrlNewsApp;
        } else if(sezione.equals(COUNT_USER)) {
            sezione = remoteCountUser;
        } else if(sezione.equals(CHECK_TOKEN_APP)) {
            sezione = remoteCheckTokenMail;
        } else if(sezione.equals(CHECK_TOKEN_EVENTO)) {
            sezione = remoteCheckTokenMailEvento;
        } else if(sezione.equals(GET_USER_BY_EMAIL)) {
            sezione = remoteGetUserByEmail;
        } else if(sezione.equals(GET_USER_EVENTO_BY_EMAIL)) {
            sezione = remoteGetUserEventoByEmail;
        } else {
            // An unknown key is treated as a path on the main address: "foo/bar" becomes indirizzo
            // + "foo/bar", while a value starting with "http" is returned as a full URL unchanged.
            if(!sezione.startsWith("http")) {
                sezione = indirizzo + sezione;
            }
        }
        return sezione;
    }

    /**
     * Restituisce il nome locale del file corrispondente alla sezione specificata.
     *
     * @param sezione accetta le stringhe passate alle costanti di questa
     *                classe, a seconda della sezione di cui abbiamo bisogno
     * @return il nome locale del file della sezione richiesta
     */
    public String getLocalUrl(String sezione) {
        // Same "#" split as getRemoteUrl, so keys like "TELEVOTER#AB12" reach the chain as
        // "TELEVOTER".
        if(sezione!=null) {
            if (sezione.indexOf("#") > 0) {
                String[] parametri = sezione.split("#", -1);
                sezione=parametri[0];
                // The suffix plays no part in the local name, so every session code of one section
                // maps to the same file.
                String sessionCode=parametri[1];
            }
        }
        // Keys without a local entry, such as TELEVOTER or COUNT_USER, fall through the chain and
        // come back unchanged.
        if(sezione.equals(ESPOSITORI)) {
            sezione = localUrlEspositori;
        } else if(sezione.equals("HOME")) {
            sezione = localUrlHome;
        } else if(sezione.equals("ITEM_EVENTO")) {
            sezione = localUrlMULTIEventoLista;
        } else if(sezione.equals("INFORMAZIONI")) {
            sezione = localUrlInformazioni;
        } else if(sezione.equals("INFORMAZIONI_LIST")) {
            sezione = localUrlInformazioniList;
        } else if(sezione.equals("LUOGHI")) {
            sezione = localUrlLuoghi;
        } else if(sezione.equals(MENU_EVENTO)) {
            sezione = localUrlMenu;
        } else if(sezione.equals(PROGRAMMA)) {
            sezione = localUrlProgramma;
        } else if(sezione.equals("EPOSTER")) {
            sezione = localUrlEposter;
        } else if(sezione.equals("CAMPI_LOGIN_EVENTO")) {
            sezione = localUrlCampiLoginEvento;
        } else if(sezione.equals(CAMPI_LOGIN_APP)) {
            sezione = localUrlCampiLoginApp;
        } else if(sezione.equals(EVENTI) || sezione.equals("LISTA_EVENTI")) {
            sezione = localUrlEventi;
        } else if(sezione.equals("MULTIMenu") || sezione.equals("MENU_APP")) {
            sezione = localUrlMULTIMenu;
        } else if(sezione.equals("MULTIApp") || sezione.equals("DATI_APP")) {
            sezione = localUrlMULTIApp;
        } else if(sezione.equals("MULTIInfo") || sezione.equals("INFORMAZIONI_APP")) {
            sezione = localUrlMULTIInfo;
        } else if(sezione.equals("MULTILuoghi") || sezione.equals("LUOGHI_APP")) {
            sezione = localUrlMULTILuoghi;
        } else if(sezione.equals(SURVEY)) {
            sezione = localUrlSurvey;
        } else if(sezione.equals(ADVERTISING_APP)) {
            sezione = localUrlAds;
        } else if(sezione.equals(ADVERTISING_EVENTO)) {
            sezione = localUrlEventoAds;
        } else if(sezione.equals(CONTATTI)) {
            sezione = localUrlContatti;
        } else if(sezione.equals("STATO_UTENTE")) {
            sezione = localUrlStatoUtente;
        } else if(sezione.equals("RICEVI_MESSAGGI")) {
            sezione = localUrlNuoviMessaggi;
        } else if(sezione.equals(ISTRUZIONI_SURVEY)) {
            sezione = localUrlIstruzioniSurvey;
        } else if(sezione.equals(NEWS_APP)) {
            sezione = localUrlNewsApp;
        } else if(sezione.equals("PROGRAMMA_CARTACEO")) {
            sezione = localUrlProgrammaCartaceo;
        } else if(sezione.equals("PROGRAMMA_CARTACEO_ZIP")) {
            sezione = localUrlProgrammaCartaceoZip;
        } else if(sezione.equals("PROGRAMMA_CARTACEO_UPDATE")) {
            sezione = localUrlProgrammaCartaceoUpdate;
        } else if(sezione.equals(NEWS_EVENTO)) {
            sezione = localUrlNewsEvento;
        }
        // The result is either a stored file name or the original key; it can be null when the
        // matched field was never assigned for this event.
        return  sezione;
    }

    /**
     * Restituisce il file locale della sezione specificata.
     *
     * @param sezione accetta le stringhe passate alle costanti di questa
     *                classe, a seconda della sezione di cui abbiamo bisogno
     * @return il file locale della sezione richiesta
     */
    @Override
    public File getFileForSezione(String sezione) {
        // Returned as null when the key is null or no file could be built.
        File fileDellaSezione = null;
        if(sezione!=null) {
            try {
                // new File(parent, child) throws NullPointerException for a null child, which
                // happens for INFORMAZIONI_LIST with the app-wide id "appMULTI"; that case is
                // reported through ContainerActivity.handleException and null is returned.
                fileDellaSezione = new File(path, getLocalUrl(sezione));
            } catch (NullPointerException e) {
                ContainerActivity.handleException(e);
            }
        }
        return fileDellaSezione;
    }

}
