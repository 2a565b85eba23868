/*
 * Collects the relative path segments of the remote resources as string constants, grouped by
 * area: survey and televoter, change lists, push and check tokens, files, access codes, login,
 * app-level content, event-level content and chat, participants and exhibitors. Values carry no
 * leading or trailing slash, and several add an action segment to a base resource.
 */
package com.pellaTia.apptc20.utils;

/**
 * Only public static final String fields, with nothing to instantiate or initialise; every value
 * is a compile-time constant, so changing one means recompiling the code that reads it.
 */
public class ApiPath {

    /**
     * Casing inside the values is not uniform (frommobile here, FromMobile below, aggiornaUsername
     * later); keep each literal exactly as written, since any change alters the resulting path.
     */
    public static final String SURVEY = "survey";
    public static final String SURVEY_ISTRUZIONI = "surveyistruzioni/frommobile";
    public static final String SURVEY_RISPOSTE = "surveyrispostedate/insert";
    public static final String TELEVOTER_DOMANDE = "televoterdomande/FromMobile";
    public static final String TELEVOTER_INVIO_RISPOSTE = "televoterrisultati/FromMobile";


    public static final String MODIFICHE = "modifiche";

    public static final String PUSH_TOKEN = "androidpushtoken";
    public static final String TOKEN = "token";

    public static final String FILE = "files";

    /**
     * The add path is the ACCESSCODE_FROMAPP path with an extra /add segment.
     */
    public static final String ACCESSCODE_FROMAPP_ADD = "accesscode/fromapp/add";
    public static final String ACCESSCODE_FROMAPP = "accesscode/fromapp";

    public static final String LOGIN_APP = "authentication/app";

    /**
     * App-level resources; the block below holds event-level counterparts for the menu, places,
     * place categories, news, sponsors, releases and their uses, languages and advertising.
     */
    public static final String APP = "apps";
    public static final String APP_MENU = "menuapp";
    public static final String APP_LUOGHI = "appluoghi";
    public static final String APP_CATEGORIE_EVENTI = "categorieeventiapp";
    public static final String APP_NEWS = "appnews";
    public static final String APP_SPONSOR = "appsponsor";
    public static final String APP_LIBERATORIA = "appliberatorie/FromMobile";
    public static final String APP_LIBERATORIA_USI = "appliberatorieusi";
    public static final String APP_LINGUE = "lingueapp";
    public static final String APP_CAMPI_LOGIN = "campilogin";
    public static final String APP_CATEGORIE_LUOGHI = "appcategorieluoghi";
    public static final String APP_ADVERTISING = "advertisingapp";


    public static final String EVENTI = "eventi";
    public static final String EVENTO_MENU = "menuevento";
    public static final String EVENTI_LUOGHI = "eventiluoghi";
    public static final String EVENTI_CATEGORIE_LUOGHI = "eventicategorieluoghi";
    public static final String EVENTI_NEWS = "eventinews";
    public static final String EVENTO_SPONSOR = "eventosponsor";
    public static final String EVENTO_LIBERATORIA = "eventiliberatorie/FromMobile";
    public static final String EVENTO_LIBERATORIA_USI = "eventiliberatorieusi";
    public static final String EVENTO_LINGUE = "lingueevento";
    public static final String EVENTO_RISORSE = "eventorisorse";
    public static final String GRUPPI = "gruppi";
    public static final String PARTECIPANTI_CHAT = "partecipantichat";
    /**
     * Both chat-participant actions extend the base PARTECIPANTI_CHAT segment.
     */
    public static final String PARTECIPANTI_CHAT_STATO = "partecipantichat/getone";
    public static final String PARTECIPANTI_CHAT_CAMBIA_STATO = "partecipantichat/update";
    public static final String MESSAGGI_CHAT = "messaggichat";
    public static final String MESSAGGI_CHAT_LETTI = "messaggichat/letti";
    public static final String MESSAGGI_CHAT_INVIO = "messaggichat/send";
    public static final String EVENTI_ADVERTISING = "eventiadvertising";

    /**
     * These three extend the plain PARTECIPANTI segment declared at the end of the class.
     */
    public static final String PARTECIPANTI_AGGIORNA_USERNAME = "partecipanti/aggiornaUsername";
    public static final String PARTECIPANTI_AGGIORNA_PWD = "partecipanti/aggiornaPassword";
    public static final String PARTECIPANTI_COUNT = "partecipanti/count";


    public static final String ESPOSITORI = "espositori";
    public static final String TIPI_ESPOSITORI = "tipiespositori";
    public static final String TIPI_EPOSTER = "tipieposter";
    public static final String FOTO_SCHEDE_ESPOSITORI = "fotoschedeespositori";

    public static final String PARTECIPANTI = "partecipanti";


}
