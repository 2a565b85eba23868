/*
 * Read-only row of the ViewSessioniTag view, which pairs each session-tag link with its tag's
 * colour, description and order through getSelectString. TagBean.createSelectTag selects from this
 * view by name.
 */
package com.pellaTia.apptc20.beans;

public class ViewSessioniTagBean extends GenericDbViewBean {


    public String _ID_EVENTO;
    public String _V_ID_SESSIONE;
    public String _ID_TAG;
    public String _V_COLORE;
    public String _V_DESCRIZIONE;
    public String _V_N_ORDINE;


    public String getSelectString() {
        // The join matches on ID_TAG alone. Tag attributes take V_ aliases so they fill the V_
        // fields.
        return " SELECT st.ID_EVENTO, st.V_ID_SESSIONE, st.ID_TAG, t.COLORE as V_COLORE, t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE "
                + " from " + new SessioniTagBean().getTableName() + " st " +
                " join " + new TagBean().getTableName() + " t on st.ID_TAG = t.ID_TAG";
    }


    public String getTableName() {
        return "ViewSessioniTag";
    }


    public String getOrderBy() {
        return "ID_TAG";
    }


    public String getPrimaryKey() {
        return "ID_TAG, ID_EVENTO, ID_SESSIONE";
    }

    public ViewSessioniTagBean() {
        super();
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }

    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_V_ID_SESSIONE() {
        return _V_ID_SESSIONE;
    }

    public void set_V_ID_SESSIONE(String _V_ID_SESSIONE) {
        this._V_ID_SESSIONE = _V_ID_SESSIONE;
    }

    public String get_ID_TAG() {
        return _ID_TAG;
    }

    public void set_ID_TAG(String _ID_TAG) {
        this._ID_TAG = _ID_TAG;
    }

    public String get_V_COLORE() {
        // Drops line feeds and carriage returns from the stored colour, e.g. "red\r\n" becomes
        // "red"; the field itself stays as it is, and null stays null.
        if (_V_COLORE != null)
            return _V_COLORE.replace("\n", "").replace("\r", "");
        else
            return null;
    }

    public void set_V_COLORE(String _V_COLORE) {
        this._V_COLORE = _V_COLORE;
    }

    public String get_V_DESCRIZIONE() {
        return _V_DESCRIZIONE;
    }

    public void set_V_DESCRIZIONE(String _V_DESCRIZIONE) {
        this._V_DESCRIZIONE = _V_DESCRIZIONE;
    }

    public String get_V_N_ORDINE() {
        return _V_N_ORDINE;
    }

    public void set_V_N_ORDINE(String _V_N_ORDINE) {
        this._V_N_ORDINE = _V_N_ORDINE;
    }

}
