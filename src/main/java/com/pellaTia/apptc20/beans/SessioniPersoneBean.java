/*
 * Declares the SessioniPersone table for GenericDbTableBean: public String fields named after its
 * columns with a leading underscore, rows listed by N_ORDINE.
 */
package com.pellaTia.apptc20.beans;

/**
 * People of the sessions ("SessioniPersone"), each with its role (TipiPersone).
 */
public class SessioniPersoneBean extends GenericDbTableBean {
	public String _ID_PERSONA;
	public String _ID_SESSIONE;
	public String _ID_EVENTO;
	public String _ID_TIPO_PERSONA;
	public String _N_ORDINE;

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		// The key includes ID_TIPO_PERSONA, so one person can be linked to the same session under
		// more than one role.
		return "ID_PERSONA, ID_SESSIONE, ID_EVENTO, ID_TIPO_PERSONA";
	}

	@Override
	public String getTableName() {
		return "SessioniPersone";
	}
}
