package com.pellaTia.apptc20.beans;

/**
 * Table bean for rows of "Persone", keyed by ID_PERSONA and ID_EVENTO.
 */
public class PersoneBean extends GenericDbTableBean {
	public String _ID_PERSONA;
	public String _NOME;
	public String _COGNOME;
	public String _ID_EVENTO;
	public String _PREFISSO;
	public String _SUFFISSO;
	public String _URL_FOTO;

	/**
	 * @return the _ID_PERSONA
	 */
	public String get_ID_PERSONA() {
		return _ID_PERSONA;
	}
	/**
	 * @param _ID_PERSONA the _ID_PERSONA to set
	 */
	public void set_ID_PERSONA(String _ID_PERSONA) {
		this._ID_PERSONA = _ID_PERSONA;
	}
	/**
	 * @return the _NOME
	 */
	public String get_NOME() {
		return _NOME;
	}
	/**
	 * @param _NOME the _NOME to set
	 */
	public void set_NOME(String _NOME) {
		this._NOME = _NOME;
	}
	/**
	 * @return the _COGNOME
	 */
	public String get_COGNOME() {
		return _COGNOME;
	}
	/**
	 * @param _COGNOME the _COGNOME to set
	 */
	public void set_COGNOME(String _COGNOME) {
		this._COGNOME = _COGNOME;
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
	 * @return the _PREFISSO
	 */
	public String get_PREFISSO() {
		return _PREFISSO;
	}
	/**
	 * @param _PREFISSO the _PREFISSO to set
	 */
	public void set_PREFISSO(String _PREFISSO) {
		this._PREFISSO = _PREFISSO;
	}

	/**
	 * @return the _SUFFISSO
	 */
	public String get_SUFFISSO() {
		return _SUFFISSO;
	}
	/**
	 * @param _SUFFISSO the _SUFFISSO to set
	 */
	public void set_SUFFISSO(String _SUFFISSO) {
		this._SUFFISSO = _SUFFISSO;
	}
	/**
	 * @return the _URL_FOTO
	 */
	public String get_URL_FOTO() {
		return _URL_FOTO;
	}
	/**
	 * @param _URL_FOTO the _URL_FOTO to set
	 */
	public void set_URL_FOTO(String _URL_FOTO) {
		this._URL_FOTO = _URL_FOTO;
	}

	public String getDescrizione() {
		// Each present part gets a leading space, so a non-empty result always starts with a
		// space, for example " Rossi Mario"; with both names null it is "".
		String output = (_COGNOME==null)?"":" "+_COGNOME;
		output += (_NOME==null)?"":" "+_NOME;
		return(output);
	}
	public String getDescrizioneEstesa() {
		// The prefix has no leading space, so output is "Dr. Rossi Mario Jr." when all are set,
		// but starts with a space when the prefix is null.
		String output = (_PREFISSO==null)?"":_PREFISSO;
		output += (_COGNOME==null)?"":" "+_COGNOME;
		output += (_NOME==null)?"":" "+_NOME;
		output += (_SUFFISSO==null)?"":" "+_SUFFISSO;
		return(output);
	}

	/**
	 * Equality uses only ID_PERSONA and ignores ID_EVENTO; a bean with a null id equals nothing,
	 * not even itself.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		String thisIdPersona = _ID_PERSONA;
		if (thisIdPersona!=null) {
			if (o instanceof PersoneBean) {
				result = thisIdPersona.equals(((PersoneBean) o).get_ID_PERSONA());
			}
		}
		return(result);
	}

	@Override
	public String getOrderBy() {
		return("COGNOME");
	}
	@Override
	public String getPrimaryKey() {
		return "ID_PERSONA, ID_EVENTO";
	}
	@Override
	public String getTableName() {
		return "Persone";
	}
}
