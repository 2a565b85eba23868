package com.pellaTia.apptc20.beans;

import java.util.ArrayList;

/**
 * Table bean for rows of "News"; the public underscore-prefixed fields hold column values as
 * strings, and the key is the pair ID_NEWS, ID_EVENTO.
 */
public class NewsBean extends GenericDbTableBean {
	public String _ID_EVENTO;
	public String _ID_NEWS;
	public String _D_NEWS;
	public String _TESTO;
	public String _F_LETTA;
	public String _URL_LINK;
	public String _MENU_ITEM_ID;
	public String _F_ESTERNO;

	@Override
	public ArrayList<String> getInternalColumns() {
		// Only _F_LETTA is listed as internal, so the read flag is kept apart from the other
		// columns.
		ArrayList<String> result  = new ArrayList<String>();
		result.add("_F_LETTA");
		return(result);
	}

	@Override
	protected String getDefaultValueforColumn(String attributeName) {
		String result = null;
		// The name is compared without the leading underscore, so this default of "0" applies to
		// "F_LETTA", not to the field name "_F_LETTA".
		if("F_LETTA".equals(attributeName)){
			result = "0";
		}
		return(result);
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
	 * @return the _ID_NEWS
	 */
	public String get_ID_NEWS() {
		return _ID_NEWS;
	}

	/**
	 * @param _ID_NEWS the _ID_NEWS to set
	 */
	public void set_ID_NEWS(String _ID_NEWS) {
		this._ID_NEWS = _ID_NEWS;
	}

	/**
	 * @return the _D_NEWS
	 */
	public String get_D_NEWS() {
		return _D_NEWS;
	}

	/**
	 * @param _D_NEWS the _D_NEWS to set
	 */
	public void set_D_NEWS(String _D_NEWS) {
		this._D_NEWS = _D_NEWS;
	}

	/**
	 * @return the _TESTO
	 */
	public String get_TESTO() {
		return _TESTO;
	}

	/**
	 * @param _TESTO the _TESTO to set
	 */
	public void set_TESTO(String _TESTO) {
		this._TESTO = _TESTO;
	}

	/**
	 * @return the _F_LETTA
	 */
	public String get_F_LETTA() {
		return _F_LETTA;
	}

	/**
	 * @param _F_LETTA the _F_LETTA to set
	 */
	public void set_F_LETTA(String _F_LETTA) {
		this._F_LETTA = _F_LETTA;
	}

	/**
	 * @return the _URL_LINK
	 */
	public String get_URL_LINK() {
		return _URL_LINK;
	}

	/**
	 * @return the _MENU_ITEM_ID
	 */
	public String get_MENU_ITEM_ID() {
		return _MENU_ITEM_ID;
	}

	/**
	 * @param _MENU_ITEM_ID the _MENU_ITEM_ID to set
	 */
	public void set_MENU_ITEM_ID(String _MENU_ITEM_ID) {
		this._MENU_ITEM_ID = _MENU_ITEM_ID;
	}

	/**
	 * @return the _F_ESTERNO
	 */
	public String get_F_ESTERNO() {
		return _F_ESTERNO;
	}

	/**
	 * @param _URL_LINK the _URL_LINK to set
	 */
	public void set_URL_LINK(String _URL_LINK) {
		this._URL_LINK = _URL_LINK;
	}

	/**
	 * @param _F_ESTERNO the _F_ESTERNO to set
	 */
	public void set_F_ESTERNO(String _F_ESTERNO) {
		this._F_ESTERNO = _F_ESTERNO;
	}

    @Override
    public boolean equals(Object o)
    {
        // Starts true and is only ever narrowed, so two beans whose id arrays are both empty
        // compare equal.
        boolean result = true;
        if (o instanceof NewsBean) {
            String[] thisValues = this.getIdValues();
            String[] otherValues = ((NewsBean) o).getIdValues();
            if(otherValues.length==thisValues.length){
                for(int i=0; i<thisValues.length;i++){

                    // Two null ids at the same position count as equal; a null on one side only
                    // makes the beans unequal.
                    if (thisValues[i]==null){
                        result = result && otherValues[i]==null;
                    } else {
                        result = result && thisValues[i].equals(otherValues[i]);
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return(result);
    }

    /**
     * Maps a field name to its JSON key; any name not listed, including _F_LETTA, is returned
     * unchanged.
     */
    @Override
	protected String jsonToDbMap(String attributeName) {
		switch(attributeName){
			case "_ID_NEWS": return "Id";
			case "_ID_EVENTO": return "EventoId";
			case "_D_NEWS": return "DataInvio";
			case "_TESTO": return "Testo";
			case "_URL_LINK": return "UrlLink";
			case "_F_ESTERNO": return "LinkEsterno";
			case "_MENU_ITEM_ID": return "MenuItemId";
		}
		return attributeName;
	}
	@Override
	protected String getDbDateFormat(){
		// Dates are read and written in this pattern, for example "20240105 14:30:00".
		return "yyyyMMdd HH:mm:ss";
	}

	@Override
	public String getOrderBy() {
		// Newest news first.
		return "D_NEWS desc";
	}
	@Override
	public String getPrimaryKey() {
		return "ID_NEWS, ID_EVENTO";
	}
	@Override
	public String getTableName() {
		return "News";
	}
}
