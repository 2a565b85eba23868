/*
 * Maps a row of the Tag table and builds the SQL that lists tags. createSelectTag unions tags
 * found on sessions, through the session-tag view, with tags found on relations, through the
 * relation-tag view. Each half collapses rows per tag with group by, and the union is ordered by
 * V_N_ORDINE. ID_EVENTO is always selected as null.
 */
package com.pellaTia.apptc20.beans;

public class TagBean extends GenericDbTableBean {


    public String _ID_EVENTO;
    public String _ID_TAG;
    public String _COLORE;
    public String _DESCRIZIONE;
    public String _N_ORDINE;


    public String getTableName() {
        return "Tag";
    }


    public String getOrderBy() {
        return "ID_TAG";
    }


    public String getPrimaryKey() {
        return "ID_TAG, ID_EVENTO";
    }

    /**
     * Reparses the tag id as a long before it is put into SQL; a non-integer id throws
     * NumberFormatException.
     */
    private static String numericId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    public String createSelectTag(String id){
        String sub = null;
        String res = "";
        // An id that is null, empty or the text "null" means no tag filter; only then is the
        // inherited where clause applied, here and in the relation half.
        if(id == null || "null".equals(id) || "".equals(id))
            sub = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM " 
            + new ViewSessioniTagBean().getTableName() + (getWhereClause() == null || getWhereClause().length() <= 0 ? "" : " where " + getWhereClause()) + 
            " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
        else{
            // sub first holds the keys of sessions carrying tag id. It is then wrapped so the
            // outer query returns every tag on those sessions, for example all tags sharing a
            // session with tag 5, tag 5 included.
            sub = "SELECT V_ID_SESSIONE || ';' || ID_EVENTO FROM " + new SessioniTagBean().getTableName() +
                    " where ID_TAG=" + numericId(id);
            sub = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM " + new ViewSessioniTagBean().getTableName() +
                    " where V_ID_SESSIONE || ';' || ID_EVENTO in (" + sub + ")" +
                    " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
        }

        String sub1 = null;
        if(id == null || "null".equals(id) || "".equals(id))
            sub1 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM " + new ViewRelazioniTagBean().getTableName() + (getWhereClause() == null || getWhereClause().length() <= 0 ? "" : " where " + getWhereClause()) +
                    " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
        else{
            // Same two-step build as for sessions, keyed on ID_RELAZIONE;ID_EVENTO from the
            // relation-tag table.
            sub1 = "SELECT ID_RELAZIONE || ';' ||  ID_EVENTO FROM " + new RelazioniTag().getTableName() +
                    " where ID_TAG=" + numericId(id);
            sub1 = "SELECT null as ID_EVENTO, ID_TAG, V_COLORE as COLORE, V_DESCRIZIONE as DESCRIZIONE, V_N_ORDINE FROM " + new ViewRelazioniTagBean().getTableName() +
                    " where ID_RELAZIONE || ';' ||  ID_EVENTO in (" + sub1 + ")" +
                    " group by ID_TAG, V_COLORE, V_DESCRIZIONE";
        }

        // UNION drops duplicate rows, so a tag with identical columns in both halves appears once.
        res = sub + " union " + sub1 + " order by V_N_ORDINE";
        return res;
    }

    public TagBean() {
        super();
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }

    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_ID_TAG() {
        return _ID_TAG;
    }

    public void set_ID_TAG(String _ID_TAG) {
        this._ID_TAG = _ID_TAG;
    }

    public String get_COLORE() {
        return _COLORE;
    }

    public void set_COLORE(String _COLORE) {
        this._COLORE = _COLORE;
    }

    public String get_DESCRIZIONE() {
        return _DESCRIZIONE;
    }

    public void set_DESCRIZIONE(String _DESCRIZIONE) {
        this._DESCRIZIONE = _DESCRIZIONE;
    }

    public String get_N_ORDINE() {
        return _N_ORDINE;
    }

    public void set_N_ORDINE(String _N_ORDINE) {
        this._N_ORDINE = _N_ORDINE;
    }
}
