package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

/**
 * This exception indicates that a Repository user requested data belonging to a database
 * without having permission to view that database's data.
 */
public class UnauthorizedDatabaseAccessException extends IgniteSecurityException {
	
	private static final long serialVersionUID = 3991305122645721081L;

	private String repoUser;
	private Integer dbId;
	private String repoName;
	
	/**
	 * The message names the user and the numeric database ID. The repository name is stored but is
	 * not in the message.
	 */
	public UnauthorizedDatabaseAccessException(String repoUser, Integer dbId, String repoName) {
		super("Repository user " + repoUser + " does not have permission to view data for database " + dbId + ".");
		this.repoUser = repoUser;
		this.dbId = dbId;
		this.repoName = repoName;
	}
	
	public String getRepositoryUserName() {
		return repoUser;
	}
	
	public Integer getDbId() {
		return dbId;
	}
	
	public String getRepositoryName() {
		return repoName;
	}
	
}
