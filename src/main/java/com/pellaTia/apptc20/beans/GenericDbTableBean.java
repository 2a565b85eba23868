package com.pellaTia.apptc20.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.xmltojson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the table beans. Every public String field accepted by attributeIsDbField (by default
 * the ones starting with "_") is a column: the column name is the field name without the leading
 * "_" (_ID_EVENTO is ID_EVENTO) and the JSON key is jsonToDbMap(field name), by default the field
 * name itself. Values are kept as strings; null means "not set".
 */
public abstract class GenericDbTableBean implements BeanInterface, Serializable {

	// In a filter: the column must be NULL. In a value to store: write NULL.
	private static final String NULL_VALUE = "_#NULL#_";
	// In a filter: the column must not be NULL.
	private static final String NOT_NULL_VALUE = "NOT_#NULL#_";
	// Tried in turn by dateFromString: the server's forms, the News column, the programme columns.
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyyMMdd HH:mm:ss", "dd/MM/yyyy HH:mm:ss" };

	public abstract String getTableName();

	public abstract String getOrderBy();

	/**
	 * Key columns separated by commas, e.g. "ID_NEWS, ID_EVENTO"; null for a table without a key.
	 */
	public abstract String getPrimaryKey();

	/**
	 * Fields (with the "_") that are kept only on the device: parseJson leaves them untouched.
	 */
	public ArrayList<String> getInternalColumns() {
		return new ArrayList<String>();
	}

	/**
	 * DEFAULT of a column (name without "_") in CREATE TABLE; null for none.
	 */
	protected String getDefaultValueforColumn(String attributeName) {
		return null;
	}

	/**
	 * Override to read a field from a differently named JSON key; the argument keeps the leading
	 * "_".
	 */
	protected String jsonToDbMap(String attributeName) {
		return attributeName;
	}

	/**
	 * Pattern in which parseJson stores the date columns (the ones starting with "D_").
	 */
	protected String getDbDateFormat() {
		// Also the last pattern of DATE_FORMATS, so stored dates parse back.
		return "dd/MM/yyyy HH:mm:ss";
	}

	public boolean attributeIsDbField(String fieldName) {
		return fieldName.startsWith("_");
	}

	public ArrayList<String> getNullableFields() {
		return new ArrayList<String>();
	}

	private ArrayList<Field> getDbFields() {
		ArrayList<Field> result = new ArrayList<Field>();
		// getFields returns public fields only, inherited ones included, in no guaranteed order.
		// Column order in CREATE TABLE and ContentValues follows that order.
		for (Field field : getClass().getFields()) {
			// Static String fields are excluded, so a public constant never becomes a column.
			if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && attributeIsDbField(field.getName())) {
				result.add(field);
			}
		}
		return result;
	}

	private static String columnName(Field field) {
		String name = field.getName();
		// _ID_EVENTO gives ID_EVENTO. A name with no "_", accepted only if attributeIsDbField is
		// overridden, stays as it is.
		return name.startsWith("_") ? name.substring(1) : name;
	}

	private String getValue(Field field) {
		try {
			return (String) field.get(this);
		} catch (IllegalAccessException e) {
			// Rethrown unchecked so the callers need no try.
			throw new IllegalStateException(e);
		}
	}

	private void setValue(Field field, String value) {
		try {
			field.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public ArrayList<String> getTableColumnsNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (Field field : getDbFields()) {
			result.add(columnName(field));
		}
		return result;
	}

	/**
	 * Ids and order numbers are INTEGER, so they compare and sort as numbers; every other column,
	 * dates included, is TEXT.
	 */
	public String getColTypeFromName(String column) {
		// E.g. ID_TAG and N_ORDINE give INTEGER; D_MODIFICA and DESCRIZIONE give TEXT.
		if (column.startsWith("ID_") || column.contains("_ID_") || column.startsWith("N_")) {
			return "INTEGER";
		}
		return "TEXT";
	}

	public String getCreateString() {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + getTableName() + " (");
		String separator = "";
		for (String column : getTableColumnsNames()) {
			sql.append(separator).append(column).append(' ').append(getColTypeFromName(column));
			String defaultValue = getDefaultValueforColumn(column);
			if (defaultValue != null) {
				// Quotes are doubled so the default stays a valid SQL literal: O'Neil becomes
				// 'O''Neil'.
				sql.append(" DEFAULT '").append(defaultValue.replace("'", "''")).append('\'');
			}
			separator = ", ";
		}
		if (getPrimaryKeyColumns().length > 0) {
			// getPrimaryKey is pasted in as written, so its names must match the column names.
			sql.append(", PRIMARY KEY (").append(getPrimaryKey()).append(')');
		}
		return sql.append(')').toString();
	}

	/**
	 * The fields that are set: "_#NULL#_" stores NULL, null leaves the column out (an update keeps
	 * the stored value, an insert takes the default).
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		for (Field field : getDbFields()) {
			String value = getValue(field);
			if (NULL_VALUE.equals(value)) {
				values.putNull(columnName(field));
			} else if (value != null) {
				values.put(columnName(field), value);
			}
		}
		return values;
	}

	private String[] getPrimaryKeyColumns() {
		String key = getPrimaryKey();
		if (key == null || key.trim().length() == 0) {
			return new String[0];
		}
		// "ID_NEWS, ID_EVENTO" becomes [ID_NEWS, ID_EVENTO] after trimming.
		String[] columns = key.split(",");
		for (int i = 0; i < columns.length; i++) {
			columns[i] = columns[i].trim();
		}
		return columns;
	}

	public String[] getIdValues() {
		String[] columns = getPrimaryKeyColumns();
		String[] values = new String[columns.length];
		// A key column with no matching field leaves null in its slot.
		for (Field field : getDbFields()) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equals(columnName(field))) {
					values[i] = getValue(field);
				}
			}
		}
		return values;
	}

	/**
	 * "COL = ?" for each key column, joined with AND. With specialCase a key that is null or
	 * "_#NULL#_" gives "COL IS NULL" and no argument (e.g. the app news, whose ID_EVENTO is NULL).
	 */
	public String getSelectFromIdWhere(boolean specialCase) {
		String[] columns = getPrimaryKeyColumns();
		String[] values = getIdValues();
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			// Without specialCase every key column is "= ?", even when its value is null.
			if (specialCase && (values[i] == null || NULL_VALUE.equals(values[i]))) {
				where.append(columns[i]).append(" IS NULL");
			} else {
				where.append(columns[i]).append(" = ?");
			}
		}
		return where.toString();
	}

	public String[] getSelectFomIdConditions(boolean specialCase) {
		ArrayList<String> conditions = new ArrayList<String>();
		for (String value : getIdValues()) {
			// Must skip exactly the columns that getSelectFromIdWhere wrote as IS NULL, so that
			// placeholders and values line up.
			if (!(specialCase && (value == null || NULL_VALUE.equals(value)))) {
				conditions.add(value);
			}
		}
		return conditions.toArray(new String[conditions.size()]);
	}

	/**
	 * Query by example: one condition for each field that is not null, joined with AND. "_#NULL#_"
	 * gives "COL IS NULL", "NOT_#NULL#_" gives "COL IS NOT NULL", a list of ids such as "3, 7, 9"
	 * in an INTEGER column "COL IN (?, ?, ?)", any other value "COL = ?", with the values in
	 * getWhereValues. An empty bean gives "".
	 */
	public String getWhereClause() {
		StringBuilder where = new StringBuilder();
		for (Field field : getDbFields()) {
			String value = getValue(field);
			if (value != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(columnName(field));
				if (NULL_VALUE.equals(value)) {
					where.append(" IS NULL");
				} else if (NOT_NULL_VALUE.equals(value)) {
					where.append(" IS NOT NULL");
				} else if (isIdList(field, value)) {
					where.append(" IN (").append(value.replaceAll("[^,]+", "?").replace(",", ", ")).append(")");
				} else {
					where.append(" = ?");
				}
			}
		}
		return where.toString();
	}

	private boolean isIdList(Field field, String value) {
		// In a TEXT column a comma is part of an ordinary value and is compared with "=".
		return value.contains(",") && "INTEGER".equals(getColTypeFromName(columnName(field)));
	}

	public String[] getWhereValues() {
		ArrayList<String> values = new ArrayList<String>();
		for (Field field : getDbFields()) {
			String value = getValue(field);
			// The two markers bind no argument, matching their IS NULL and IS NOT NULL in
			// getWhereClause.
			if (value != null && !NULL_VALUE.equals(value) && !NOT_NULL_VALUE.equals(value)) {
				if (isIdList(field, value)) {
					// Split the same way as the placeholders, so each "?" gets one trimmed id.
					for (String id : value.split(",")) {
						values.add(id.trim());
					}
				} else {
					values.add(value);
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Every row of the table, in getOrderBy order.
	 */
	public String createSelect() {
		String orderBy = getOrderBy();
		// A null or empty order gives no ORDER BY.
		return "SELECT * FROM " + getTableName() + ((orderBy == null || orderBy.length() == 0) ? "" : " ORDER BY " + orderBy);
	}

	/**
	 * Sets each field whose column is in the cursor; the others stay null.
	 */
	public void fillFromCursor(Cursor cursor) {
		for (Field field : getDbFields()) {
			// -1 for a column the query did not return; that field keeps its previous value.
			int index = cursor.getColumnIndex(columnName(field));
			if (index >= 0) {
				// Read as text whatever the column type; SQL NULL becomes null.
				setValue(field, cursor.getString(index));
			}
		}
	}

	/**
	 * Sets every field but the internal ones from its JSON key: a missing key or a JSON null gives
	 * null. A date column (D_...) that dateFromString can read is stored in getDbDateFormat().
	 */
	public void parseJson(JSONObject jsonBean) {
		ArrayList<String> internalColumns = getInternalColumns();
		for (Field field : getDbFields()) {
			if (!internalColumns.contains(field.getName())) {
				Object jsonValue = jsonBean.opt(jsonToDbMap(field.getName()));
				String value = (jsonValue == null || jsonValue == JSONObject.NULL) ? null : jsonValue.toString();
				if (value != null && columnName(field).startsWith("D_")) {
					try {
						// With the default pattern, "2024-01-05T14:30:00" becomes "05/01/2024
						// 14:30:00".
						value = new SimpleDateFormat(getDbDateFormat(), Locale.US).format(dateFromString(value));
					} catch (ParseException e) {
						// kept as it came
					}
				}
				setValue(field, value);
			}
		}
	}

	/**
	 * Reads the server's dates ("2024-01-05T14:30:00", "2024-01-05 14:30:00") and the stored ones
	 * ("20240105 14:30:00", "05/01/2024 14:30:00").
	 */
	public static Date dateFromString(String date) throws ParseException {
		if (date != null) {
			// The first pattern that matches wins, so the order of DATE_FORMATS matters.
			for (String format : DATE_FORMATS) {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				// Strict: month 13 or day 32 is rejected instead of rolling over into the next
				// month or year.
				parser.setLenient(false);
				// This overload returns null instead of throwing, so the next pattern is tried. It
				// also accepts text after a match.
				Date result = parser.parse(date, new ParsePosition(0));
				if (result != null) {
					return result;
				}
			}
		}
		// Reached for null as well as for a string that no pattern matches.
		throw new ParseException("Data non valida: " + date, 0);
	}
}
