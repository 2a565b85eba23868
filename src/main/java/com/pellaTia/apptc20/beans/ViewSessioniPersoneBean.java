/*
 * Declares a read view for GenericDbViewBean that joins SessioniPersone with PersoneBean and
 * SessioniBean, so each person-session link also carries the name parts, photo URL and session
 * title.
 */
package com.pellaTia.apptc20.beans;

/**
 * People of each session, with their names and the session title.
 */
public class ViewSessioniPersoneBean extends GenericDbViewBean {
	public String _ID_PERSONA;
	public String _ID_SESSIONE;
	public String _ID_EVENTO;
	public String _ID_TIPO_PERSONA;
	public String _N_ORDINE;
	public String _V_NOME;
	public String _V_COGNOME;
	public String _V_PREFISSO;
	public String _V_SUFFISSO;
	public String _V_URL_FOTO;
	public String _V_TITOLO;

	@Override
	public String getSelectString() {
		// st.* supplies every SessioniPersone column for the plain fields, and both joins also
		// match ID_EVENTO, so a person or session is only taken from the same event.
		return " SELECT st.*, p.NOME as V_NOME, p.COGNOME as V_COGNOME, p.PREFISSO as V_PREFISSO, p.SUFFISSO as V_SUFFISSO, "
				+ "p.URL_FOTO as V_URL_FOTO, se.TITOLO as V_TITOLO "
				+ " from " + new SessioniPersoneBean().getTableName() + " st "
				+ " join " + new PersoneBean().getTableName() + " p on st.ID_PERSONA = p.ID_PERSONA and st.ID_EVENTO = p.ID_EVENTO join "
				+ new SessioniBean().getTableName() + " se on st.ID_SESSIONE = se.ID_SESSIONE and st.ID_EVENTO = se.ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		// The key is the same as SessioniPersoneBean's, because the joins only add columns to each
		// link row.
		return "ID_PERSONA, ID_SESSIONE, ID_EVENTO, ID_TIPO_PERSONA";
	}

	@Override
	public String getTableName() {
		return "ViewSessioniPersone";
	}
}
