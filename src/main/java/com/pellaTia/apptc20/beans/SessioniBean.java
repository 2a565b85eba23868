/*
 * Maps a row of the Sessioni table onto public string fields and builds SQL text for choosing
 * sessions. createSelectByTag and createSelectSale filter in the same way: with no tag set they
 * select from Sessioni using the inherited where clause. Otherwise they keep rows whose
 * ID_SESSIONE;ID_EVENTO key appears in a subquery over the session-tag table. createSelectLive
 * selects discussion sessions that overlap a time window for this bean's event. getComparator
 * orders beans by session date, then start time, both parsed from text.
 */
package com.pellaTia.apptc20.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class SessioniBean extends GenericDbTableBean {

    public String _ID_EVENTO;
    public String _TITOLO;
    public String _D_SESSIONE;
    public String _ID_SALA;
    public String _ID_SESSIONE;
    public String _D_ORA_INIZIO;
    public String _D_ORA_FINE;
    public String _V_F_ABSTRACT;
    public String _V_F_ATTIONLINE;
    public String _V_F_DOCUMENTI;
    public String _V_NOME_SALA;
    public String _F_DISCUSSIONE;
    public String _NOTE;
    /**
     * Optional tag ids read only by createSelectByTag and createSelectSale; null or empty in both
     * means no tag filter, and one set means a single-tag filter.
     */
    public String tag1;
    public String tag2;


    public String getTableName() {
        return "Sessioni";
    }


    /**
     * Sessions sort by their date first, and sessions on the same date sort by start time.
     */
    public String getOrderBy() {
        return "D_SESSIONE, D_ORA_INIZIO";
    }


    /**
     * The key is composite, so a session id is only unique together with its event id.
     */
    public String getPrimaryKey() {
        return "ID_SESSIONE, ID_EVENTO";
    }

    /**
     * Reparses the id as a long so only plain digits reach the SQL text, e.g. " 007" becomes "7";
     * anything that is not an integer makes Long.parseLong throw NumberFormatException, so the
     * select builders fail rather than return text.
     */
    private static String numericId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    public String createSelectByTag() {
        String res = "";
        String where = getWhereClause();
        // The no-tag case also uses the inherited where clause, joined with "where" here but with
        // "AND" in the tag branch.
        if ((tag1 == null || "".equals(tag1)) && (tag2 == null || "".equals(tag2))) {
            res = "SELECT * FROM " + new SessioniBean().getTableName() + ((where == null || where.length() == 0) ? "" : " where " + where);
        } else {
            // Sessions are matched on a concatenated key such as "12;4" (session 12, event 4),
            // because IN compares one value and the key has two columns.
            String sub = "SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM " + new SessioniTagBean().getTableName();
            // Two different tags match rows carrying either one, and "having count(*) = 2" keeps
            // keys with two matching rows, that is sessions tagged with both. Otherwise one tag is
            // used: tag1 unless it is null or empty, then tag2, so tag1="3", tag2="3" gives
            // ID_TAG=3 and tag1="", tag2=" 7" gives ID_TAG=7.
            if(tag1 != null && !"".equals(tag1) && tag2 != null && !"".equals(tag2) && !tag1.equals(tag2))
                sub = sub + " WHERE ID_TAG in (" + numericId(tag1) + " , " + numericId(tag2) + ") " +
                        " group by V_ID_SESSIONE, ID_EVENTO having count(*) = 2";
            else
                sub = sub + " where ID_TAG=" +  numericId((tag1 == null || "".equals(tag1)) ? tag2 : tag1);

            res = "SELECT * FROM " + getTableName() + " where ID_SESSIONE||';'|| ID_EVENTO in (" + sub + ")" +
                    ((where == null || where.length() == 0) ? "" : " AND " + where);
        }
        return res;
    }


    /**
     * Builds a new list on each call holding the single field name _NOTE.
     */
    public ArrayList<String> getInternalColumns() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.add("_NOTE");
        return ret;
    }


    public String createSelectSale() {
        String res = "";
        String where = getWhereClause();
        // Same tag filtering as createSelectByTag, with " group by ID_SALA " appended after the
        // where text in both branches.
        if ((tag1 == null || "".equals(tag1)) && (tag2 == null || "".equals(tag2))) {
            res = "SELECT * FROM " + new SessioniBean().getTableName() +
                    ((where == null || where.length() == 0) ? "" : " where " + where) +
                    " group by ID_SALA ";
        } else {
            String sub = "SELECT V_ID_SESSIONE||';'|| ID_EVENTO FROM " + new SessioniTagBean().getTableName();
            if(tag1 != null && !"".equals(tag1) && tag2 != null && !"".equals(tag2) && !tag1.equals(tag2))
                sub = sub + " WHERE ID_TAG in (" + numericId(tag1) + " , " + numericId(tag2) + ") " +
                        " group by V_ID_SESSIONE, ID_EVENTO having count(*) = 2";
            else
                sub = sub + " where ID_TAG=" +  numericId((tag1 == null || "".equals(tag1)) ? tag2 : tag1);

            res = "SELECT * FROM " + getTableName() + " where ID_SESSIONE||';'|| ID_EVENTO in (" + sub + ")" +
                    ((where == null || where.length() == 0) ? "" : " and " + where) +
                    " group by ID_SALA ";
        }
        return res;
    }

    public String createSelectLive(Date inizio , Date fine) {
        // A null event id is written into the SQL as the literal null; any other value goes
        // through numericId.
        String idEvento = get_ID_EVENTO();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Keeps sessions flagged F_DISCUSSIONE = '1' whose time overlaps [inizio, fine] in one of
        // three ways: the start falls inside the window, the end falls inside it, or the session
        // starts before and ends after the whole window. Both dates are written as dd/MM/yyyy
        // HH:mm:ss text in quotes.
        String res = "SELECT * FROM " + new SessioniBean().getTableName() +
                " where F_DISCUSSIONE = '1' and ((D_ORA_INIZIO <= '" + sdf.format(fine) + "' and D_ORA_INIZIO >= '" + sdf.format(inizio) + "')or " +
                "(D_ORA_FINE >= '" + sdf.format(inizio) + "' and D_ORA_FINE <= '" + sdf.format(fine) + "') or (D_ORA_INIZIO <= '" + sdf.format(inizio) + "' and D_ORA_FINE >= '" + sdf.format(fine) + "'))" +
                "and ID_EVENTO = " + (idEvento == null ? "null" : numericId(idEvento));

        return res;
    }

    public SessioniBean() {
        super();
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }

    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_ID_SESSIONE() {
        return _ID_SESSIONE;
    }

    public void set_ID_SESSIONE(String _ID_SESSIONE) {
        this._ID_SESSIONE = _ID_SESSIONE;
    }

    public String get_D_ORA_FINE() {
        return _D_ORA_FINE;
    }

    public void set_D_ORA_FINE(String _D_ORA_FINE) {
        this._D_ORA_FINE = _D_ORA_FINE;
    }

    public String get_D_ORA_INIZIO() {
        return _D_ORA_INIZIO;
    }

    public void set_D_ORA_INIZIO(String _D_ORA_INIZIO) {
        this._D_ORA_INIZIO = _D_ORA_INIZIO;
    }

    public String get_D_SESSIONE() {
        return _D_SESSIONE;
    }

    public void set_D_SESSIONE(String _D_SESSIONE) {
        this._D_SESSIONE = _D_SESSIONE;
    }

    public String get_ID_SALA() {
        return _ID_SALA;
    }

    public void set_ID_SALA(String _ID_SALA) {
        this._ID_SALA = _ID_SALA;
    }

    public String get_TITOLO() {
        return _TITOLO;
    }

    public void set_TITOLO(String _TITOLO) {
        this._TITOLO = _TITOLO;
    }

    public String get_V_F_ABSTRACT() {
        return _V_F_ABSTRACT;
    }

    public void set_V_F_ABSTRACT(String _V_F_ABSTRACT) {
        this._V_F_ABSTRACT = _V_F_ABSTRACT;
    }

    public String get_V_F_ATTIONLINE() {
        return _V_F_ATTIONLINE;
    }

    public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
        this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
    }

    public String get_V_F_DOCUMENTI() {return _V_F_DOCUMENTI;}

    public void set_V_F_DOCUMENTI(String _V_F_DOCUMENTI) {this._V_F_DOCUMENTI = _V_F_DOCUMENTI;}

    public String get_V_NOME_SALA() {
        return _V_NOME_SALA;
    }

    public void set_V_NOME_SALA(String _V_NOME_SALA) {
        this._V_NOME_SALA = _V_NOME_SALA;
    }

    public String get_F_DISCUSSIONE() {
        return _F_DISCUSSIONE;
    }

    public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) { this._F_DISCUSSIONE = _F_DISCUSSIONE; }

    public String get_NOTE() {
        return _NOTE;
    }

    public void set_NOTE(String _NOTE) {
        this._NOTE = _NOTE;
    }

    public String getTag1() {
        return tag1;
    }

    public void setTag1(String tag1) {
        this.tag1 = tag1;
    }


    public String getTag2() {
        return tag2;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    public static Comparator<SessioniBean> getComparator() {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Comparator<SessioniBean> comp = new Comparator<SessioniBean>(){
            @Override
            public int compare(SessioniBean a1, SessioniBean a2) {
                try {
                    // Compares parsed dates rather than raw strings, so "02/01/2024" sorts after
                    // "31/12/2023". The start time is parsed only when the dates tie.
                    int res = sdf.parse(a1.get_D_SESSIONE()).compareTo(sdf.parse(a2.get_D_SESSIONE()));
                    if(res == 0)
                        return sdf.parse(a1.get_D_ORA_INIZIO()).compareTo(sdf.parse(a2.get_D_ORA_INIZIO()));
                    else
                        return res;
                } catch (ParseException e) {
                    // A value that cannot be parsed makes the pair compare as equal (0) after the
                    // stack trace is printed, so sorting goes on.
                    e.printStackTrace();
                    return 0;
                }
            }
        };

        return comp;
    }

}
