package com.pellaTia.apptc20.beans;

import android.content.Context;

import com.xmltojson.JSONObject;

/**
 * One record of the incremental programme update (PROGRAMMA_CARTACEO_UPDATE): the kind of change
 * (insert, update, delete, reset), the table, the key and the date of the change, and, in the same
 * record, the columns of the changed row under the keys the table's bean reads. It is not stored.
 */
public class ModificheBean extends GenericDbTableBean {
	public String _TIPO_MODIFICA;
	public String _TIPO_TABELLA;
	public String _CHIAVE_PRIMARIA;
	public String _D_MODIFICA;

	/**
	 * transient, so the raw record is not serialized with the bean.
	 */
	private transient JSONObject record;

	@Override
	public void parseJson(JSONObject jsonBean) {
		super.parseJson(jsonBean);
		// Kept because the same record also carries the changed row, which getModifiedBean reads.
		record = jsonBean;
	}

	/**
	 * The row of _TIPO_TABELLA filled from the record, or null for a table the programme does not
	 * have. A key column missing from the record is taken from _CHIAVE_PRIMARIA, whose values follow
	 * the order of the table's key separated by ";" (e.g. "12" or "12;4107"); ID_EVENTO, if still
	 * missing, is the current event.
	 */
	public GenericDbTableBean getModifiedBean(Context context) {
		// The tables an update can touch; a table missing here makes its changes return null.
		GenericDbTableBean[] tabelle = new GenericDbTableBean[] { new SessioniBean(), new TagBean(), new RelazioniBean(), new PersoneBean(), new SaleBean(), new CriteriValutazione(), new RelazioniTag(), new RelazioniPersone(), new SessioniTagBean(), new SessioniPersoneBean(), new TipiPersoneBean() };
		for (GenericDbTableBean tabella : tabelle) {
			if (tabella.getTableName().equalsIgnoreCase(_TIPO_TABELLA)) {
				tabella.parseJson(record);
				// Split like the key, e.g. "ID_CRITERIO, ID_EVENTO"; the names are trimmed below.
				String[] colonne = tabella.getPrimaryKey().split(",");
				String[] valori = tabella.getIdValues();
				// For CriteriValutazione, "12;4107" gives ID_CRITERIO 12 and ID_EVENTO 4107 when
				// the record lacks them.
				String[] chiave = (_CHIAVE_PRIMARIA == null) ? new String[0] : _CHIAVE_PRIMARIA.split(";");
				// Empty string when no event is stored.
				String idEvento = context.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.ID_EVENTO", "");
				for (int i = 0; i < colonne.length; i++) {
					// Only missing key values are filled; values from the record win.
					if (valori[i] == null) {
						String colonna = colonne[i].trim();
						// Position i in _CHIAVE_PRIMARIA maps to key column i. Past its end, only
						// ID_EVENTO gets a value, the current event.
						String valore = (i < chiave.length) ? chiave[i].trim() : ("ID_EVENTO".equals(colonna) ? idEvento : null);
						try {
							// Field name is "_" plus the column, the reverse of columnName.
							tabella.getClass().getField("_" + colonna).set(tabella, valore);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				return tabella;
			}
		}
		return null;
	}

	public String get_TIPO_MODIFICA() {
		return _TIPO_MODIFICA;
	}

	public String get_TIPO_TABELLA() {
		return _TIPO_TABELLA;
	}

	public String get_CHIAVE_PRIMARIA() {
		return _CHIAVE_PRIMARIA;
	}

	public String get_D_MODIFICA() {
		return _D_MODIFICA;
	}

	@Override
	public String getOrderBy() {
		return "D_MODIFICA";
	}

	@Override
	public String getPrimaryKey() {
		return "TIPO_TABELLA, CHIAVE_PRIMARIA";
	}

	@Override
	public String getTableName() {
		return "Modifiche";
	}
}
