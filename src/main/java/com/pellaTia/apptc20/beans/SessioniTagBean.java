/*
 * Declares the SessioniTag table for GenericDbTableBean, keyed by session, event and tag and
 * listed by tag id; only the event and session have setters and only the tag has a getter.
 */
package com.pellaTia.apptc20.beans;

/**
 * Link between sessions and tags ("SessioniTag").
 */
public class SessioniTagBean extends GenericDbTableBean {
	public String _ID_EVENTO;
	public String _V_ID_SESSIONE;
	public String _ID_TAG;

	public String get_ID_TAG() {
		return _ID_TAG;
	}

	public void set_ID_EVENTO(String _ID_EVENTO) {
		this._ID_EVENTO = _ID_EVENTO;
	}

	public void set_V_ID_SESSIONE(String _V_ID_SESSIONE) {
		this._V_ID_SESSIONE = _V_ID_SESSIONE;
	}

	@Override
	public String getOrderBy() {
		return "ID_TAG";
	}

	@Override
	public String getPrimaryKey() {
		// The session column is named V_ID_SESSIONE here, not ID_SESSIONE, and the key uses that
		// name.
		return "V_ID_SESSIONE, ID_EVENTO, ID_TAG";
	}

	@Override
	public String getTableName() {
		return "SessioniTag";
	}
}
