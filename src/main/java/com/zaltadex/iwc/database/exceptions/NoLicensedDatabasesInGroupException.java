package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

/**
 * A NoLicensedDatabasesInGroupException is thrown when there are no licensed databases in a group that is being
 * asked to perform licensing-controlled functionality.
 */
public class NoLicensedDatabasesInGroupException extends IgniteSecurityException {

	private static final long serialVersionUID = 4168585373922181756L;
	
	/**
	 * Used when the group has no licensed databases at all, as opposed to only free-key ones.
	 */
	public NoLicensedDatabasesInGroupException(String groupName) {
		super("No licensed databases exist in the database group " + groupName);
	}

}
