package com.pellaTia.apptc20.beans;

import android.database.Cursor;

/**
 * Common type of the rows read from the local database (TCDBHelper.getDatas and
 * getDatasFromQuery).
 */
public interface BeanInterface {

	String getTableName();

	/**
	 * Where clause on the primary key, with one "?" for each value of getSelectFomIdConditions.
	 */
	String getSelectFromIdWhere(boolean specialCase);

	/**
	 * Values for the "?" of getSelectFromIdWhere with the same specialCase, in the same order.
	 */
	String[] getSelectFomIdConditions(boolean specialCase);

	/**
	 * Values of the primary-key columns, in the order of the key.
	 */
	String[] getIdValues();

	/**
	 * Reads the cursor's current row.
	 */
	void fillFromCursor(Cursor cursor);
}
