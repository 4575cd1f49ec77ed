package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.utils.ArrayUtils;

/**
 * An exception thrown when an invalid database grouping has been specified.
 */
public class InvalidDatabaseGroupingException extends DatabaseGroupingException {

	private static final long serialVersionUID = -954051818367175085L;

	/**
	 * Creates an InvalidDatabaseGroupingException for an attempt to create a RAC group that contains non-Oracle databases.
	 */
	public static InvalidDatabaseGroupingException getRACGroupException(String groupName, String[] invalidDatabases) {
		String msg = "Non-Oracle databases cannot be added as a RAC group [group=" + groupName + ", non-Oracle databases=" + 
					 ArrayUtils.delimit(invalidDatabases, ",") + "]";
		return new InvalidDatabaseGroupingException(groupName, msg);
	}

	/**
	 * Creates an InvalidDatabaseGroupingException for an attempt to create a CDB group that contains non-PDB databases.
	 */
	public static InvalidDatabaseGroupingException getCDBGroupException(String groupName, String[] invalidDatabases) {
		String msg = "Non-PDB databases cannot be added as a CDB group [group=" + groupName + ", non-PDB databases=" + 
					 ArrayUtils.delimit(invalidDatabases, ",") + "]";
		return new InvalidDatabaseGroupingException(groupName, msg);
	}

	/**
	 * Creates an InvalidDatabaseGroupingException for an attempt to create a group that contains databases that are already grouped.
	 */
	public static InvalidDatabaseGroupingException getAlreadyGroupedException(String groupName, String[] alreadyGroupedDatabases) {
		String msg = "The following databases could not be added to the group [" + groupName + "] because they already belong to other groups: " + 
					 ArrayUtils.delimit(alreadyGroupedDatabases, ",");
		return new InvalidDatabaseGroupingException(groupName, msg);
	}
	
	/**
	 * Private so that every instance comes from one of the factory methods and carries a standard
	 * message.
	 */
	private InvalidDatabaseGroupingException(String groupName, String message) {
		super(groupName, message);
	}
	
}
