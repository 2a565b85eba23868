/*
 * Table bean with one row per person, talk and event triple, which together form the composite
 * key.
 */
package com.pellaTia.apptc20.beans;

/**
 * Speakers of the talks ("RelazioniPersone"); ViewRelazioniPersoneBean reads all its columns.
 */
public class RelazioniPersone extends GenericDbTableBean {
	public String _ID_PERSONA;
	public String _ID_RELAZIONE;
	public String _ID_EVENTO;
	/**
	 * The F_ prefix matches no INTEGER rule, so this flag is stored as TEXT.
	 */
	public String _F_MAIN_SPEAKER;
	public String _N_ORDINE;

	@Override
	public String getOrderBy() {
		// N_ORDINE is INTEGER, so rows sort numerically (2 before 10).
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_PERSONA, ID_RELAZIONE, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "RelazioniPersone";
	}
}
