package com.zaltadex.iwc.sqlstatement;

/**
 * Implemented by components that must react when a user renames a statement identified by its SQL
 * hash.
 */
public interface SqlNameChangeListener {

	/**
	 * Called when a sql statement name changes in the UI
	 * @param sqlHash
	 * @param newName
	 */
	void sqlNameChanged(String sqlHash, String newName);
}
