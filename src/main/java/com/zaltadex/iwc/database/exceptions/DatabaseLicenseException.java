/*
 * Base type for license failures tied to one monitored database. It copies the database name and
 * the license status at construction, so handlers can read both later without holding the database
 * object.
 */
package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;

public abstract class DatabaseLicenseException extends IgniteSecurityException {

	private static final long serialVersionUID = -4290086479106974390L;

	private final String databaseName;
	
	private final LicenseStatus licenseStatus;
	
	public DatabaseLicenseException(String message, MonitoredDatabase database, LicenseStatus status) {
		super(message);
		// The database must be non-null, since its name is read here.
		this.databaseName = database.getName();
		this.licenseStatus = status;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}

	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}
	
}
