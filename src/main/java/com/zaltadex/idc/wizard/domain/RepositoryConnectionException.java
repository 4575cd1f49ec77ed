package com.zaltadex.idc.wizard.domain;

import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;

/*
 * An Exception to be thrown when a database connection fails.
 */
public class RepositoryConnectionException extends Exception {
	private static final long serialVersionUID = 1466648374273383507L;

	public RepositoryConnectionException(String message) {
		super(message);
		
	}
	/**
	 * Wraps the driver failure as the cause and keeps it in the stack trace under a fixed
	 * repository message.
	 */
	public RepositoryConnectionException(DatabaseConnectionException e) {
		super("Connection to Repository database failed",e);
	}
}
