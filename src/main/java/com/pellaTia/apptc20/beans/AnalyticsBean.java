package com.pellaTia.apptc20.beans;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Queue of the analytics events (logEvent); DataFetchTimer sends it to ANALYTICS_LOG and then
 * empties it. The rows have no key.
 */
public class AnalyticsBean extends GenericDbTableBean {
	public String _LABEL;
	public String _CATEGORY;
	public String _ACTION;
	public String _N_VALUE;
	public String _D_ACTION;

	public AnalyticsBean() {
		super();
	}

	/**
	 * An event that happens now.
	 */
	public AnalyticsBean(String label, String category, String action, int value) {
		super();
		_LABEL = label;
		_CATEGORY = category;
		_ACTION = action;
		// Stored as text like every column; the N_ prefix still makes N_VALUE an INTEGER column in
		// the table.
		_N_VALUE = String.valueOf(value);
		// Same pattern parseJson uses for date columns. Locale.US keeps the digits ASCII whatever
		// the device locale.
		_D_ACTION = new SimpleDateFormat(getDbDateFormat(), Locale.US).format(new Date());
	}

	public String get_LABEL() {
		return _LABEL;
	}

	public String get_CATEGORY() {
		return _CATEGORY;
	}

	public String get_ACTION() {
		return _ACTION;
	}

	public String get_N_VALUE() {
		return _N_VALUE;
	}

	public String get_D_ACTION() {
		return _D_ACTION;
	}

	@Override
	public String getOrderBy() {
		// order of arrival
		return "rowid";
	}

	@Override
	public String getPrimaryKey() {
		// No key, so getCreateString adds no PRIMARY KEY and identical events are all kept.
		return null;
	}

	@Override
	public String getTableName() {
		return "Analytics";
	}
}
