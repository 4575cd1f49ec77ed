package com.zaltadex.iwc.web.controller.alerts;

/**
 * Simple class that holds the id/name mapping of a database.
 *
 */
public class DatabaseIdNameMapping {

	/**
	 * The fields are set only by the constructor and there are no setters, so a mapping never
	 * changes after creation.
	 */
	private int databaseId;
	private String databaseName;

	/**
	 * Get the id of the database.
	 *
	 * @return the database id
	 */
	public int getDatabaseId() {
		return databaseId;
	}

	/**
	 * Get the name of the database.
	 *
	 * @return the database name
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Constructor.
	 *
	 * @param databaseId the database id
	 * @param databaseName the database name
	 */
	public DatabaseIdNameMapping(int databaseId, String databaseName) {
		super();
		this.databaseId = databaseId;
		this.databaseName = databaseName;
	}
}
