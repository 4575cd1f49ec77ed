/*
 * License failure for actions that need a trial or permanent license. One constructor builds a
 * default message from the database name, and the other accepts a caller-supplied message.
 */
package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class LimitedLicenseException extends DatabaseLicenseException {

	private static final long serialVersionUID = 5171745558356130113L;

	public LimitedLicenseException(MonitoredDatabase database, LicenseStatus status) {
		// database.getName() is evaluated here before the parent reads the name again, so a null
		// database fails at this call.
		super("A trial or permanent license for database instance [" + database.getName() + "] is required to perform the requested action", database, status);
	}
	
	public LimitedLicenseException(String message, MonitoredDatabase database, LicenseStatus status) {
		super(message, database, status);
	}
	
}
