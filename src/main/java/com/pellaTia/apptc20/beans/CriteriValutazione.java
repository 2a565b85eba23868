/*
 * Table bean keyed by criterion and event, whose rows come back in N_ORDINE order.
 */
package com.pellaTia.apptc20.beans;

/**
 * Rating criteria of the event ("CriteriValutazione").
 */
public class CriteriValutazione extends GenericDbTableBean {
	/**
	 * ID_ and N_ columns become INTEGER, so ids and order numbers compare numerically;
	 * _DESCRIZIONE is TEXT.
	 */
	public String _ID_CRITERIO;
	public String _ID_EVENTO;
	public String _DESCRIZIONE;
	public String _N_ORDINE;

	@Override
	public String getOrderBy() {
		return "N_ORDINE";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_CRITERIO, ID_EVENTO";
	}

	@Override
	public String getTableName() {
		return "CriteriValutazione";
	}
}
