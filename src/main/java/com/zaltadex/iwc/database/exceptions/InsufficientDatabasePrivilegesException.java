package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

/**
 * An InsufficientDatabasePrivilegesException is thrown when attempting to validate or use a combination
 * of a repository and a database, and the Repository user does not have sufficient permissions to
 * the database to perform the requested run time operation.
 */
public class InsufficientDatabasePrivilegesException extends IgniteSecurityException {

	private static final long serialVersionUID = 7846267132810866075L;
	
	private String repoName;
	private String repoUser;
	private String dbName;

	/**
	 * The operation appears only in the message. repoName is stored but is not included in the
	 * message text.
	 */
	public InsufficientDatabasePrivilegesException(String operation, String repoName, String repositoryUser, String databaseName) {
		// The message has two spaces after the user name.
		super("The user " + repositoryUser + "  does not have sufficient privileges for the database " + databaseName + 
		" to perform the following operation: " + operation);
		this.repoName = repoName;
		this.repoUser = repositoryUser;
		this.dbName = databaseName;
	}
	
	public String getRepositoryName() {
		return this.repoName;
	}
	
	public String getDatabaseName() {
		return this.dbName;
	}
	
	public String getRepositoryUser() {
		return this.repoUser;
	}
	
}
