package com.pellaTia.apptc20.beans;

/**
 * Table bean for rows of "Sale", keyed by ID_SALA and ID_EVENTO.
 */
public class SaleBean extends GenericDbTableBean {
	public String _ID_SALA;
	public String _ID_EVENTO;
	public String _DESCRIZIONE;
	public String _N_ORDINE;

	/**
	 * @return the _ID_SALA
	 */
	public String get_ID_SALA() {
		return _ID_SALA;
	}
	/**
	 * @param _ID_SALA the _ID_SALA to set
	 */
	public void set_ID_SALA(String _ID_SALA) {
		this._ID_SALA = _ID_SALA;
	}
	/**
	 * @return the _ID_EVENTO
	 */
	public String get_ID_EVENTO() {
		return _ID_EVENTO;
	}
	/**
	 * @param _ID_EVENTO the _ID_EVENTO to set
	 */
	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}
	/**
	 * @return the _DESCRIZIONE
	 */
	public String get_DESCRIZIONE() {
		return _DESCRIZIONE;
	}
	/**
	 * @param _DESCRIZIONE the _DESCRIZIONE to set
	 */
	public void set_DESCRIZIONE(String _DESCRIZIONE) {
		this._DESCRIZIONE = _DESCRIZIONE;
	}
	/**
	 * @return the _N_ORDINE
	 */
	public String get_N_ORDINE() {
		// A missing order number reads as "0", so such rooms sort with order zero.
		return (_N_ORDINE!=null)?_N_ORDINE:"0";
	}
	/**
	 * @param _N_ORDINE the _N_ORDINE to set
	 */
	public void set_N_ORDINE(String _N_ORDINE) {
		this._N_ORDINE = _N_ORDINE;
	}

	@Override
	public String getOrderBy() {
		// Rooms with the same order number are sorted by description.
		return("N_ORDINE,DESCRIZIONE");
	}
	@Override
	public String getPrimaryKey() {
		return "ID_SALA, ID_EVENTO";
	}
	@Override
	public String getTableName() {
		return "Sale";
	}
}
