/*
 * Read-only row of the ViewRelazioniPersone view, whose SQL getSelectString defines by joining the
 * relation-person link table to people and to relations. The joined columns take V_ aliases that
 * match the V_ fields. Two helpers build display text from the name parts, skipping null parts.
 */
package com.pellaTia.apptc20.beans;

public class ViewRelazioniPersoneBean extends GenericDbViewBean {


    public String _ID_PERSONA;
    public String _ID_RELAZIONE;
    public String _ID_EVENTO;
    public String _F_MAIN_SPEAKER;
    public String _N_ORDINE;
    public String _V_NOME;
    public String _V_COGNOME;
    public String _V_PREFISSO;
    public String _V_SUFFISSO;
    public String _V_URL_FOTO;
    public String _V_ID_SESSIONE;
    public String _V_TITOLO;
    public String _V_F_ATTIONLINE;
    public String _V_URL_ABSTRACT;
    public String _V_MAIN_SPEAKER;


    public String getSelectString() {
        // Both joins match on the event id as well as on the person or relation id, so a link row
        // only pairs with a person and a relation from the same event. re.V_MAIN_SPEAKER keeps its
        // own column name rather than getting an alias.
        return " SELECT st.*, p.NOME as V_NOME, p.COGNOME as V_COGNOME, p.PREFISSO as V_PREFISSO, p.SUFFISSO as V_SUFFISSO, " +
                "p.URL_FOTO as V_URL_FOTO, re.ID_SESSIONE as V_ID_SESSIONE, re.TITOLO as V_TITOLO, re.F_ATTOONLINE as V_F_ATTIONLINE, re.URL_ABSTRACT as V_URL_ABSTRACT, " +
                "re.V_MAIN_SPEAKER " +
                " from " + new RelazioniPersone().getTableName() + " st " +
                " join " + new PersoneBean().getTableName() + " p on st.ID_PERSONA = p.ID_PERSONA and st.ID_EVENTO = p.ID_EVENTO join " +
                new RelazioniBean().getTableName() + " re  on st.ID_RELAZIONE = re.ID_RELAZIONE and st.ID_EVENTO = re.ID_EVENTO";
    }

    public String getDescrizione() {
        String res = "";
        // Puts a space before each non-null part, so the result starts with a space: surname "Ab"
        // and name "Cd" give " Ab Cd", and both null give "".
        res = (_V_COGNOME == null ? "" : ((" ") + _V_COGNOME)) +
            (_V_NOME == null ? "" : ((" ") + _V_NOME));
        return res;
    }

    public String getDescrizioneEstesa() {
        String res = "";
        // Unlike the other parts, the prefix gets no space in front. Prefix "P", surname "C", name
        // "N" and suffix "S" give "P C N S", while a null prefix gives " C N S" with a leading
        // space.
        res = (_V_PREFISSO == null ? "" : ((_V_PREFISSO))) + (_V_COGNOME == null ? "" : ((" ") + _V_COGNOME)) +
                (_V_NOME == null ? "" : ((" ") + _V_NOME)) +
                (_V_SUFFISSO == null ? "" : ((" ") + _V_SUFFISSO));
        return res;
    }

    /**
     * Rows of this bean are named as the ViewRelazioniPersone view.
     */
    public String getTableName() {
        return "ViewRelazioniPersone";
    }


    public String getOrderBy() {
        return "ID_PERSONA";
    }


    public String getPrimaryKey() {
        // The key has three columns: one person can be linked to several relations within the same
        // event.
        return "ID_PERSONA, ID_EVENTO, ID_RELAZIONE";
    }

    public ViewRelazioniPersoneBean() {
        super();
    }

    public String get_ID_PERSONA() {
        return _ID_PERSONA;
    }

    public void set_ID_PERSONA(String _ID_PERSONA) {
        this._ID_PERSONA = _ID_PERSONA;
    }

    public String get_ID_RELAZIONE() {
        return _ID_RELAZIONE;
    }

    public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
        this._ID_RELAZIONE = _ID_RELAZIONE;
    }

    public String get_ID_EVENTO() {
        return _ID_EVENTO;
    }

    public void set_ID_EVENTO(String _ID_EVENTO) {
        this._ID_EVENTO = _ID_EVENTO;
    }

    public String get_F_MAIN_SPEAKER() {
        return _F_MAIN_SPEAKER;
    }

    public void set_F_MAIN_SPEAKER(String _F_MAIN_SPEAKER) {
        this._F_MAIN_SPEAKER = _F_MAIN_SPEAKER;
    }

    public String get_N_ORDINE() {
        return _N_ORDINE;
    }

    public void set_N_ORDINE(String _N_ORDINE) {
        this._N_ORDINE = _N_ORDINE;
    }

    public String get_V_NOME() {
        return _V_NOME;
    }

    public void set_V_NOME(String _V_NOME) {
        this._V_NOME = _V_NOME;
    }

    public String get_V_COGNOME() {
        return _V_COGNOME;
    }

    public void set_V_COGNOME(String _V_COGNOME) {
        this._V_COGNOME = _V_COGNOME;
    }

    public String get_V_PREFISSO() {
        return _V_PREFISSO;
    }

    public void set_V_PREFISSO(String _V_PREFISSO) {
        this._V_PREFISSO = _V_PREFISSO;
    }

    public String get_V_SUFFISSO() {
        return _V_SUFFISSO;
    }

    public void set_V_SUFFISSO(String _V_SUFFISSO) {
        this._V_SUFFISSO = _V_SUFFISSO;
    }

    public String get_V_URL_FOTO() {
        return _V_URL_FOTO;
    }

    public void set_V_URL_FOTO(String _V_URL_FOTO) {
        this._V_URL_FOTO = _V_URL_FOTO;
    }

    public String get_V_ID_SESSIONE() {
        return _V_ID_SESSIONE;
    }

    public void set_V_ID_SESSIONE(String _V_ID_SESSIONE) {
        this._V_ID_SESSIONE = _V_ID_SESSIONE;
    }

    public String get_V_TITOLO() {
        return _V_TITOLO;
    }

    public void set_V_TITOLO(String _V_TITOLO) {
        this._V_TITOLO = _V_TITOLO;
    }

    public String get_V_F_ATTIONLINE() {
        return _V_F_ATTIONLINE;
    }

    public void set_V_F_ATTIONLINE(String _V_F_ATTIONLINE) {
        this._V_F_ATTIONLINE = _V_F_ATTIONLINE;
    }

    public String get_V_URL_ABSTRACT() {
        return _V_URL_ABSTRACT;
    }

    public void set_V_URL_ABSTRACT(String _V_URL_ABSTRACT) {
        this._V_URL_ABSTRACT = _V_URL_ABSTRACT;
    }

    public String get_V_MAIN_SPEAKER() {return _V_MAIN_SPEAKER;}

    public void set_V_MAIN_SPEAKER(String _V_MAIN_SPEAKER) {this._V_MAIN_SPEAKER = _V_MAIN_SPEAKER;}
}
