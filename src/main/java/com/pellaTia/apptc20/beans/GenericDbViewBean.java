package com.pellaTia.apptc20.beans;

/**
 * Bean backed by an SQL view: TCDBHelper drops and creates it, and never fills it.
 */
public abstract class GenericDbViewBean extends GenericDbTableBean {

	public abstract String getSelectString();

	public String getDropString() {
		// IF EXISTS lets the drop run on a database that never had the view.
		return "DROP VIEW IF EXISTS " + getTableName();
	}

	@Override
	public String getCreateString() {
		// No column list and no key: the view's columns come from getSelectString.
		return "CREATE VIEW " + getTableName() + " AS " + getSelectString();
	}
}
