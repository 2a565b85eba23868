/*
 * Models one entry of a navigation menu: a display name, icon, section type, id and url, a set of
 * boolean flags, and DOM node lists for buttons and colours. The constructors recase all-caps
 * names and accept the flags either as booleans or as strings. The static getTipoSezionePerCodice
 * turns a textual section code into a TipoSezione. The url and message getters never return null,
 * so callers can use them without checks; the other getters return exactly what was stored.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.google.common.base.Strings;

import org.w3c.dom.NodeList;

public class Sezione {
    /**
     * Display label; only the constructors recase it, while setNomeSezione stores the value
     * unchanged.
     */
    private String nomeSezione;
    private Drawable iconaSezione;
    private TipoSezione tipoSezione;
    private String url;
    private String idSezione;
    /**
     * The flags are plain booleans; every String setter sets them true only for exactly "1", so
     * "0", "true", "" or null all give false.
     */
    private boolean f_help;
    private boolean f_collass;
    /**
     * Stored and returned as is; nothing in this class parses it.
     */
    private String param2;
    private boolean f_link_esterni;
    private boolean f_check_url;
    /**
     * May hold null internally; getError_message maps null to "".
     */
    private String error_message;
    /**
     * Raw DOM node lists, kept by reference and returned as stored, with no parsing here.
     */
    private NodeList coloriBottoni;
    private NodeList pulsanti;
    private String barcode_message;
    private boolean f_remember_barcode;

    //ENUM che elenca i tipi di sezioni
    public enum TipoSezione {INDIETRO, HOME, INFORMAZIONI, INFORMAZIONE, DOCUMENTI, PROGRAMMA, ESPOSITORI
        , LUOGHI,WEB,MENU_EVENTO,LISTA_EVENTI,MENU_APP,DATI_APP,ITEM_EVENTO,EPOSTER,LIVE,ADVERTISING_APP,ADVERTISING_EVENTO,FOTO_MANAGER,CHAT
    ,TELEVOTER,PROGRAMMA_CARTACEO,PROGRAMMA_CARTACEO_ORARIO,PROGRAMMA_CARTACEO_SALE,PROGRAMMA_CARTACEO_FACULTY,
        PROGRAMMA_CARTACEO_SINOTTICO,PROGRAMMA_CARTACEO_TAG,PROGRAMMA_CARTACEO_AGENDA,DATI_PERSONALI,NEWS_EVENTO,NEWS_APP,
        CONTROLLO_VERSIONE;
    }

    //Costrutturi
    public Sezione(String nomeSezione, Drawable iconaSezione, TipoSezione tipoSezione,String idSezione,String f_help,String f_collass) {
        // Only names longer than one character that are entirely upper case are recased:
        // "PROGRAMMA" becomes "Programma", while "A", "Programma" and "pc" are kept as given. A
        // name with no letters, like "123", equals its upper case and passes through unchanged.
        if(nomeSezione.length()>1 && nomeSezione.toUpperCase().equals(nomeSezione)){
            this.nomeSezione = nomeSezione.substring(0, 1).toUpperCase()+nomeSezione.substring(1).toLowerCase();
        }else{
            this.nomeSezione = nomeSezione;
        }
        this.iconaSezione = iconaSezione;
        this.tipoSezione = tipoSezione;
        this.idSezione = idSezione;
        // Uses the String overloads, so "1" gives true and anything else, including null, gives
        // false.
        setF_help(f_help);
        setF_collass(f_collass);

    }

    /**
     * Same recasing as the String-flag constructor; the boolean flags are stored directly.
     */
    public Sezione(String nomeSezione, Drawable iconaSezione, TipoSezione tipoSezione,String idSezione,boolean f_help,boolean f_collass) {
        if(nomeSezione.length()>1 && nomeSezione.toUpperCase().equals(nomeSezione)){
            this.nomeSezione = nomeSezione.substring(0, 1).toUpperCase()+nomeSezione.substring(1).toLowerCase();
        }else{
            this.nomeSezione = nomeSezione;
        }
        this.iconaSezione = iconaSezione;
        this.tipoSezione = tipoSezione;
        this.idSezione = idSezione;
        setF_help(f_help);
        setF_collass(f_collass);

    }

    //GETTERS AND SETTERS
    public String getNomeSezione() {
        return nomeSezione;
    }

    /**
     * Stores the name as given, without the all-caps recasing done in the constructors.
     */
    public void setNomeSezione(String nomeSezione) {
        this.nomeSezione = nomeSezione;
    }

    public Drawable getIconaSezione() {
        return iconaSezione;
    }

    public void setIconaSezione(Drawable iconaSezione) {
        this.iconaSezione = iconaSezione;
    }

    public TipoSezione getTipoSezione() {
        return tipoSezione;
    }

    public void setTipoSezione(TipoSezione tipoSezione) {
        this.tipoSezione = tipoSezione;
    }

    /**
     * Never returns null: a missing url gives an empty string, otherwise HTML entities are
     * decoded, so "a&amp;b" comes back as "a&b".
     */
    public String getUrl() {
        if (url==null)
            return "";
        else
            return Html.fromHtml(url).toString();
    }

    /**
     * Stores the raw value; entity decoding happens in getUrl on every read.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Matching is exact and case-sensitive, so "home" or " HOME" throw. Some codes are aliases:
     * "INFORMAZIONI_APP" gives INFORMAZIONI, "LUOGHI_APP" gives LUOGHI,
     * "PROGRAMMA_CARTACEO_UPDATE" gives PROGRAMMA_CARTACEO, and the short "PC_" codes map to the
     * PROGRAMMA_CARTACEO_ variants. INFORMAZIONE has no code here, so it can only be set directly.
     * Null and unknown codes throw IllegalArgumentException instead of returning null.
     */
    public static TipoSezione getTipoSezionePerCodice(String codiceSezione) {
        if(codiceSezione == null) throw new IllegalArgumentException("Non ammetto un codice sezione nullo");
        if("INDIETRO".equals(codiceSezione)) return Sezione.TipoSezione.INDIETRO;
        if("HOME".equals(codiceSezione)) return Sezione.TipoSezione.HOME;
        if("DOCUMENTI".equals(codiceSezione)) return Sezione.TipoSezione.DOCUMENTI;
        if("INFORMAZIONI".equals(codiceSezione) || "INFORMAZIONI_APP".equals(codiceSezione)) return Sezione.TipoSezione.INFORMAZIONI;
        if("LUOGHI".equals(codiceSezione) || "LUOGHI_APP".equals(codiceSezione)) return Sezione.TipoSezione.LUOGHI;
        if("PROGRAMMA".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA;
        if("EPOSTER".equals(codiceSezione)) return Sezione.TipoSezione.EPOSTER;
        if("LIVE".equals(codiceSezione)) return Sezione.TipoSezione.LIVE;
        if("ESPOSITORI".equals(codiceSezione)) return Sezione.TipoSezione.ESPOSITORI;
        if("WEB".equals(codiceSezione)) return Sezione.TipoSezione.WEB;
        if("MENU_EVENTO".equals(codiceSezione)) return Sezione.TipoSezione.MENU_EVENTO;
        if("LISTA_EVENTI".equals(codiceSezione)) return Sezione.TipoSezione.LISTA_EVENTI;
        if("MENU_APP".equals(codiceSezione)) return Sezione.TipoSezione.MENU_APP;
        if("DATI_APP".equals(codiceSezione)) return Sezione.TipoSezione.DATI_APP;
        if("ITEM_EVENTO".equals(codiceSezione)) return Sezione.TipoSezione.ITEM_EVENTO;
        if("LIVE".equals(codiceSezione)) return Sezione.TipoSezione.LIVE;
        if("ADVERTISING_APP".equals(codiceSezione)) return Sezione.TipoSezione.ADVERTISING_APP;
        if("ADVERTISING_EVENTO".equals(codiceSezione)) return Sezione.TipoSezione.ADVERTISING_EVENTO;
        if("FOTO_MANAGER".equals(codiceSezione)) return Sezione.TipoSezione.FOTO_MANAGER;
        if("CHAT".equals(codiceSezione)) return Sezione.TipoSezione.CHAT;
        if("TELEVOTER".equals(codiceSezione)) return Sezione.TipoSezione.TELEVOTER;
        if("PROGRAMMA_CARTACEO".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO;
        if("PROGRAMMA_CARTACEO_UPDATE".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO;
        if("PC_ORARIO".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_ORARIO;
        if("PC_SALE".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_SALE;
        if("PC_FACULTY".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_FACULTY;
        if("PC_SINOTTICO".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_SINOTTICO;
        if("PC_TAG".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_TAG;
        if("PC_AGENDA".equals(codiceSezione)) return Sezione.TipoSezione.PROGRAMMA_CARTACEO_AGENDA;
        if("DATI_PERSONALI".equals(codiceSezione)) return Sezione.TipoSezione.DATI_PERSONALI;
        if("NEWS_EVENTO".equals(codiceSezione)) return Sezione.TipoSezione.NEWS_EVENTO;
        if("NEWS_APP".equals(codiceSezione)) return Sezione.TipoSezione.NEWS_APP;
        if("CONTROLLO_VERSIONE".equals(codiceSezione)) return Sezione.TipoSezione.CONTROLLO_VERSIONE;

        // Reached only when no code matched; the message includes the rejected code.
        throw new IllegalArgumentException("Codice di sezione non conosciuto: "+codiceSezione);
    }

    public String getIdSezione() {
        return idSezione;
    }

    public void setIdSezione(String idSezione) {
        this.idSezione = idSezione;
    }

    public boolean getF_help() {
        return f_help;
    }
    public void setF_help(String  f_help ) {
        this.f_help = "1".equals(f_help);
    }
    public void setF_help(boolean f_help ) {
        this.f_help = f_help;
    }

    public boolean getF_collass() {
        return f_collass;
    }

    public void setF_collass(String f_collass) {
        this.f_collass = "1".equals(f_collass);
    }
    public void setF_collass(boolean f_collass) {
        this.f_collass = f_collass;
    }
    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public boolean getF_link_esterni() {
        return f_link_esterni;
    }

    public void setF_link_esterni(boolean f_link_esterni) {
        this.f_link_esterni = f_link_esterni;
    }

    public boolean getF_check_url() {
        return f_check_url;
    }

    public void setF_check_url(boolean f_check_url) {
        this.f_check_url = f_check_url;
    }
    public void setF_check_url(String f_check_url) {
        this.f_check_url = "1".equals(f_check_url);
    }
    /**
     * Null becomes "", so callers can test isEmpty without a null check.
     */
    public String getError_message() {
        return error_message == null ? "" : error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public NodeList getColoriBottoni() {
        return coloriBottoni;
    }

    public void setColoriBottoni(NodeList coloriBottoni) {
        this.coloriBottoni = coloriBottoni;
    }

    public NodeList getPulsanti() {
        return pulsanti;
    }

    public void setPulsanti(NodeList pulsanti) {
        this.pulsanti = pulsanti;
    }

    /**
     * Same null-to-empty contract as getError_message, here through Guava's Strings.nullToEmpty.
     */
    public String getBarcode_message() {
        return Strings.nullToEmpty(barcode_message);
    }

    public void setBarcode_message(String barcode_message) {
        this.barcode_message = barcode_message;
    }

    public boolean getF_remember_barcode() {
        return f_remember_barcode;
    }
    public void setF_remember_barcode(boolean f_remember_barcode ) {
        this.f_remember_barcode = f_remember_barcode;
    }
    public void setF_remember_barcode(String f_remember_barcode ) {
        this.f_remember_barcode = "1".equals(f_remember_barcode);
    }
}
