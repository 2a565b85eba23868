/*
 * Declares a read view for GenericDbViewBean whose rows come from the SELECT string instead of a
 * single table, keyed by tag, event and talk.
 */
package com.pellaTia.apptc20.beans;

/**
 * Tags of each talk, with the tag's colour, description and order.
 */
public class ViewRelazioniTagBean extends GenericDbViewBean {
	public String _ID_EVENTO;
	public String _ID_RELAZIONE;
	public String _ID_TAG;
	public String _V_COLORE;
	public String _V_DESCRIZIONE;
	public String _V_N_ORDINE;

	@Override
	public String getSelectString() {
		// Table names are taken from the RelazioniTag and TagBean instances, and the join matches
		// both tag and event. Tag columns are aliased with a V_ prefix to line up with the _V_
		// fields.
		return " SELECT rt.ID_EVENTO, rt.ID_RELAZIONE, rt.ID_TAG, t.COLORE as V_COLORE, t.DESCRIZIONE as V_DESCRIZIONE, t.N_ORDINE as V_N_ORDINE "
				+ " from " + new RelazioniTag().getTableName() + " rt "
				+ " join " + new TagBean().getTableName() + " t on rt.ID_TAG = t.ID_TAG and rt.ID_EVENTO = t.ID_EVENTO";
	}

	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}

	@Override
	public String getPrimaryKey() {
		return "ID_TAG, ID_EVENTO, ID_RELAZIONE";
	}

	@Override
	public String getTableName() {
		return "ViewRelazioniTag";
	}
}
