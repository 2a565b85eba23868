/*
 * Maps one row of the Relazioni table, keyed by ID_RELAZIONE plus ID_EVENTO, onto public string
 * fields that the generic table bean fills and persists. After the inherited JSON parse, four
 * nullable fields that are still null are rewritten to a marker string through their reflective
 * getters and setters. The two tag fields are not database fields; they only drive
 * createSelectByTag, which wraps a tag subquery around the inherited where clause. A static
 * comparator orders relations by their start date-time string.
 */
package com.pellaTia.apptc20.beans;

import com.xmltojson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class RelazioniBean extends GenericDbTableBean{
	public String _ID_RELAZIONE;
	public String _ID_SESSIONE;
	public String _ID_EVENTO;
	public String _TITOLO;
	public String _D_ORA_RELAZIONE;
	public String _URL_ATTIONLINE;
	public String _MP3NAME_ATTIONLINE;
	public String _URL_ABSTRACT;
	public String _F_DISCUSSIONE;
	public String _V_MAIN_SPEAKER;
	public String _D_ORA_FINE_REL;
	/**
	 * These two fields lack the leading underscore, so attributeIsDbField names them explicitly to
	 * keep them counted as database fields.
	 */
	public String URLTakesAttoOnline;
	public String URLMp3AttoOnline;
	public String _F_ATTOONLINE;
	/**
	 * Tag filters read only by createSelectByTag; having no underscore, they fail the
	 * attributeIsDbField test.
	 */
	public String tag1;
	public String tag2;

	@Override
    public boolean attributeIsDbField(String fieldName) {
		return fieldName.startsWith("_") || "URLTakesAttoOnline".equals(fieldName) || "URLMp3AttoOnline".equals(fieldName);
	}
	@Override
	public ArrayList<String> getNullableFields(){
		ArrayList<String> mNullableFields = new ArrayList<String>();
		mNullableFields.add("_URL_ABSTRACT");
		mNullableFields.add("_URL_ATTIONLINE");
		mNullableFields.add("_MP3NAME_ATTIONLINE");
		mNullableFields.add("_V_MAIN_SPEAKER");
		return(mNullableFields);
	}
	@Override
	public void parseJson(JSONObject jsonBean) {
		// The superclass parse runs first so the null check below sees the values it has just set.
		super.parseJson(jsonBean);
		ArrayList<String> mNullableFields = getNullableFields();
		for(String fieldName : mNullableFields){
			try {
				Method mGetter = getClass().getMethod("get"+fieldName);
				String mValue;
				mValue = (String) mGetter.invoke(this);
				if(mValue==null){
					Method mSetter = getClass().getMethod("set"+fieldName, String.class);
					// Only a null value is replaced; a field the JSON did set, even to an empty
					// string, keeps its value. A missing getter or setter is printed and the loop
					// continues with the next name.
					mSetter.invoke(this, "_#NULL#_");
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the _ID_RELAZIONE
	 */
	public String get_ID_RELAZIONE() {
		return _ID_RELAZIONE;
	}

	/**
	 * @param _ID_RELAZIONE the _ID_RELAZIONE to set
	 */
	public void set_ID_RELAZIONE(String _ID_RELAZIONE) {
		this._ID_RELAZIONE = _ID_RELAZIONE;
	}

	/**
	 * @return the _ID_SESSIONE
	 */
	public String get_ID_SESSIONE() {
		return _ID_SESSIONE;
	}

	/**
	 * @param _ID_SESSIONE the _ID_SESSIONE to set
	 */
	public void set_ID_SESSIONE(String _ID_SESSIONE) {
		this._ID_SESSIONE = _ID_SESSIONE;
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
	 * @return the _TITOLO
	 */
	public String get_TITOLO() {
		return _TITOLO;
	}

	/**
	 * @param _TITOLO the _TITOLO to set
	 */
	public void set_TITOLO(String _TITOLO) {
		this._TITOLO = _TITOLO;
	}

	/**
	 * @return the _D_ORA_RELAZIONE
	 */
	public String get_D_ORA_RELAZIONE() {
		return _D_ORA_RELAZIONE;
	}

	/**
	 * @param _D_ORA_RELAZIONE the _D_ORA_RELAZIONE to set
	 */
	public void set_D_ORA_RELAZIONE(String _D_ORA_RELAZIONE) {
		this._D_ORA_RELAZIONE = _D_ORA_RELAZIONE;
	}

	/**
	 * @return the _URL_ATTIONLINE
	 */
	public String get_URL_ATTIONLINE() {
		return _URL_ATTIONLINE;
	}

	/**
	 * @param _URL_ATTIONLINE the _URL_ATTIONLINE to set
	 */
	public void set_URL_ATTIONLINE(String _URL_ATTIONLINE) {
		this._URL_ATTIONLINE = _URL_ATTIONLINE;
	}

	/**
	 * @return the _MP3NAME_ATTIONLINE
	 */
	public String get_MP3NAME_ATTIONLINE() {
		return _MP3NAME_ATTIONLINE;
	}

	/**
	 * @param _MP3NAME_ATTIONLINE the _MP3NAME_ATTIONLINE to set
	 */
	public void set_MP3NAME_ATTIONLINE(String _MP3NAME_ATTIONLINE) {
		this._MP3NAME_ATTIONLINE = _MP3NAME_ATTIONLINE;
	}

	/**
	 * @return the _URL_ABSTRACT
	 */
	public String get_URL_ABSTRACT() {
		return _URL_ABSTRACT;
	}

	/**
	 * @param _URL_ABSTRACT the _URL_ABSTRACT to set
	 */
	public void set_URL_ABSTRACT(String _URL_ABSTRACT) {
		this._URL_ABSTRACT = _URL_ABSTRACT;
	}

	/**
	 * @return the _F_DISCUSSIONE
	 */
	public String get_F_DISCUSSIONE() {
		return _F_DISCUSSIONE;
	}

	/**
	 * @param _F_DISCUSSIONE the _F_DISCUSSIONE to set
	 */
	public void set_F_DISCUSSIONE(String _F_DISCUSSIONE) {
		this._F_DISCUSSIONE = _F_DISCUSSIONE;
	}

	/**
	 * @return the _V_MAIN_SPEAKER
	 */
	public String get_V_MAIN_SPEAKER() {
		return _V_MAIN_SPEAKER;
	}

	/**
	 * @param _V_MAIN_SPEAKER the _V_MAIN_SPEAKER to set
	 */
	public void set_V_MAIN_SPEAKER(String _V_MAIN_SPEAKER) {
		this._V_MAIN_SPEAKER = _V_MAIN_SPEAKER;
	}

	/**
	 * @return the _D_ORA_FINE_REL
	 */
	public String get_D_ORA_FINE_REL() {
		return _D_ORA_FINE_REL;
	}

	/**
	 * @param _D_ORA_FINE_REL the _D_ORA_FINE_REL to set
	 */
	public void set_D_ORA_FINE_REL(String _D_ORA_FINE_REL) {
		this._D_ORA_FINE_REL = _D_ORA_FINE_REL;
	}
	/**
	 * @return the URLTakesAttoOnline
	 */
	public String getURLTakesAttoOnline() {
		return URLTakesAttoOnline;
	}
	/**
	 * @param uRLTakesAttoOnline the URLTakesAttoOnline to set
	 */
	public void setURLTakesAttoOnline(String uRLTakesAttoOnline) {
		URLTakesAttoOnline = uRLTakesAttoOnline;
	}
	/**
	 * @return the uRLMp3AttoOnline
	 */
	public String getURLMp3AttoOnline() {
		return URLMp3AttoOnline;
	}
	/**
	 * @param uRLMp3AttoOnline the uRLMp3AttoOnline to set
	 */
	public void setURLMp3AttoOnline(String uRLMp3AttoOnline) {
		URLMp3AttoOnline = uRLMp3AttoOnline;
	}
	/**
	 * @return the _F_ATTOONLINE
	 */
	public String get_F_ATTOONLINE() {
		return _F_ATTOONLINE;
	}
	/**
	 * @param _F_ATTOONLINE the _F_ATTOONLINE to set
	 */
	public void set_F_ATTOONLINE(String _F_ATTOONLINE) {
		this._F_ATTOONLINE = _F_ATTOONLINE;
	}
	public String getTag1() {
		return tag1;
	}
	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}
	public String getTag2() {
		return tag2;
	}
	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String createSelectByTag (){
		boolean anchePrimoTag; 
		String mWhereClause = getWhereClause(); 
		String mSelect;
		// Empty strings count as no tag, so with neither tag the query is just the table plus the
		// inherited where clause, if there is one.
		if( (this.tag1==null || "".equals(tag1)) && (this.tag2==null || "".equals(tag2)) ) {
			mSelect = "SELECT * FROM "+getTableName()+((mWhereClause!=null && mWhereClause.length()!=0)?(" where "+mWhereClause):"");
		} else {
			RelazioniTag mRelazioniTagBean = new RelazioniTag();
			// Relations are matched by concatenating both key columns with a separator, so the
			// subquery and the outer query compare single strings such as 12;4.
			mSelect = "SELECT ID_RELAZIONE||';'|| ID_EVENTO FROM "+mRelazioniTagBean.getTableName();
			if(!(tag1==null || "".equals(tag1)) && !(tag2==null || "".equals(tag2)) && !tag1.equals(tag2)){
				// With two distinct tags, e.g. 3 and 5, grouping keeps only the key pairs that
				// have rows for both tags, giving count(*) = 2.
				mSelect += " WHERE ID_TAG in ("+toTagLiteral(tag1)+" , "+toTagLiteral(tag2)+") "+
						" group by ID_RELAZIONE, ID_EVENTO having count(*) = 2";
			} else {
				// Reached with one tag, or with two equal tags, where filtering on tag1 alone
				// gives the same rows.
				mSelect += " where ID_TAG="+toTagLiteral((tag1==null || "".equals(tag1))?tag2:tag1);
			}
			anchePrimoTag = mWhereClause!=null && mWhereClause.length()!=0;
			// The inherited where clause, when present, is joined with AND so it narrows the
			// tagged set.
			mSelect = "SELECT * FROM "+getTableName()+" where ID_RELAZIONE||';'|| ID_EVENTO in ("+mSelect+")"+
					(anchePrimoTag?(" AND "+mWhereClause):"");
		}
		return(mSelect);
	}

	private static String toTagLiteral(String tag) {
		// Parsing as a long lets only a number reach the SQL text and normalises it, so " 007 "
		// becomes 7; non-numeric input throws NumberFormatException.
		return String.valueOf(Long.parseLong(tag.trim()));
	}

	public static Comparator<RelazioniBean> getComparator() {
		return new Comparator<RelazioniBean> (){
			// Each getComparator call builds its own formatter, because SimpleDateFormat keeps
			// parse state and is not thread-safe.
			private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    		@Override
			public int compare(RelazioniBean relazione1, RelazioniBean relazione2) {
				int result = 0;
	    		try {
	    			Date oraRelazione1 = mDateFormat.parse(relazione1.get_D_ORA_RELAZIONE());
				    Date oraRelazione2 = mDateFormat.parse(relazione2.get_D_ORA_RELAZIONE());
	    			result = oraRelazione1.compareTo(oraRelazione2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return(result);
			}
		};
	}
	@Override
	public String getOrderBy() {
		// Database ordering uses this column, while getComparator sorts in memory on the field's
		// value parsed as a date.
		return "D_ORA_RELAZIONE";
	}
	@Override
	public String getPrimaryKey() {
		return "ID_RELAZIONE, ID_EVENTO";
	}
	@Override
	public String getTableName() {
		return "Relazioni";
	}
}
