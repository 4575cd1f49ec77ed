package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * A general exception thrown when a database group cannot be modified.
 */
public class DatabaseGroupingException extends IgniteRuntimeException {

	private static final long serialVersionUID = 1095626802059685344L;

	/**
	 * The name of the group that could not be modified, kept for callers to read back.
	 */
	private String groupName;
	
	public DatabaseGroupingException(String groupName, String message) {
		super(message);
		this.groupName = groupName;
	}
	
	/**
	 * The cause's toString is placed in the message, and the cause is also chained.
	 */
	public DatabaseGroupingException(String groupName, Throwable t) {
		super("An unexpected error occurred while modifying the database group [" + groupName + "]: " + t, t);
		this.groupName = groupName;
	}
	
	/**
	 * Returns the name of the database group that could not be modified.
	 */
	public String getDatabaseGroupName() {
		return groupName;
	}
	
}
