package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * This exception is thrown when a monitored Oracle database cannot be accessed because a version change
 * was detected and the related mapping of events and latches is still in progress.
 */
public class OracleDatabaseUpgradeInProcessException extends IgniteRuntimeException {

	private static final long serialVersionUID = 5116538295235086914L;

	private String dbName;
	private String repoName;

	/**
	 * The argument order is repository then database, but the message names only the database.
	 */
	public OracleDatabaseUpgradeInProcessException(String repositoryName, String databaseName) {
		super("The monitored database " + databaseName + " is not currently accessible as a version change has been detected in this database." +
			  " Ignite is in the process the mapping of events and latches that changed as a result of the database version change." +
			  " The database will be accessible once this mapping is complete.");
		this.dbName = databaseName;
		this.repoName = repositoryName;
	}

	public String getDatabaseName() {
		return this.dbName;
	}
	
	public String getRepositoryName() {
		return this.repoName;
	}
	
}
