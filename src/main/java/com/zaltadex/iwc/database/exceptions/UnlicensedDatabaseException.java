/*
 * License failure for a database that is not licensed, with a fixed message naming that database.
 * The error-page text is not built here but taken from the stored license status.
 */
package com.zaltadex.iwc.database.exceptions;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class UnlicensedDatabaseException extends DatabaseLicenseException {

	private static final long serialVersionUID = -8646587542731225902L;

	public UnlicensedDatabaseException(MonitoredDatabase database, LicenseStatus status) {
		super("The database instance " + database.getName() + " is not currently licensed.", database, status);
	}
	
	/**
	 * Delegates to the LicenseStatus captured at construction and passes the product through, so
	 * the wording can differ per product.
	 */
	public String getLicenseMessageForErrorPage(IgniteProduct product) {
		return getLicenseStatus().getLicenseMessageForErrorPage(product);
	}
	
}
