package com.zaltadex.iwc.database.exceptions;

/**
 * An exception thrown when the user has specified an illegal database group name.
 */
public class InvalidDatabaseGroupNameException extends DatabaseGroupingException {
	
	private static final long serialVersionUID = -3577622079883218428L;

	/**
	 * Adds no state of its own. Only the type distinguishes a bad name from other grouping
	 * failures.
	 */
	public InvalidDatabaseGroupNameException(String groupName, String message) {
		super(groupName, message);
	}

}
