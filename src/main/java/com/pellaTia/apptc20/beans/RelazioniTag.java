/*
 * Table bean with one row per talk and tag pair within an event; all three columns form the key
 * and are INTEGER.
 */
package com.pellaTia.apptc20.beans;

/**
 * Link between talks (relazioni) and tags ("RelazioniTag").
 */
public class RelazioniTag extends GenericDbTableBean {
	public String _ID_RELAZIONE;
	public String _ID_EVENTO;
	public String _ID_TAG;

	@Override
	public String getOrderBy() {
		// Rows are ordered by tag id, numerically because ID_TAG is INTEGER.
		return "ID_TAG";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_RELAZIONE, ID_EVENTO, ID_TAG";
	}

	@Override
	public String getTableName() {
		return "RelazioniTag";
	}
}
