/*
 * Declares the TipiPersone table for GenericDbTableBean, with role rows listed by N_ORDINE.
 */
package com.pellaTia.apptc20.beans;

/**
 * Roles of the people in the sessions ("TipiPersone").
 */
public class TipiPersoneBean extends GenericDbTableBean {
	public String _ID_TIPO_PERSONA;
	public String _ID_EVENTO;
	public String _DESCRIZIONE;
	public String _N_ORDINE;

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		// The key pairs ID_TIPO_PERSONA with ID_EVENTO, so the same role id can recur in different
		// events.
		return "ID_TIPO_PERSONA, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "TipiPersone";
	}
}
