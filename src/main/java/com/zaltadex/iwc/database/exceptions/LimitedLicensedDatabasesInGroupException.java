package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;

/**
 * A LimitedLicensedDatabasesInGroupException is thrown when all licensed databases in a group that is being
 * asked to perform functionality are only licensed by a free key.
 */
public class LimitedLicensedDatabasesInGroupException extends IgniteSecurityException {

	private static final long serialVersionUID = -6516577514174624383L;
	
	/**
	 * Used when every licensed database in the group has only a free key. The group name appears
	 * in the message alone.
	 */
	public LimitedLicensedDatabasesInGroupException(String groupName) {
		super("All licensed databases in group " + groupName + " are only licensed by a free key.");
	}

}
