/*
 * Extends a database validation result with health check outcomes, which are kept under two named
 * keys in the inherited property store, one for results and one for the error. The two
 * setHealthCheckResults overloads choose the key by argument type, and the getters cast back to
 * those same types.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.healthcheck.HealthCheckException;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.ignite.common.database.DatabaseType;

/*
 * Contains the health check results for a repository database.
 */
public class RepositoryDatabaseValidationTestResult extends AbstractDatabaseValidationResult {
	public RepositoryDatabaseValidationTestResult(DatabaseType databaseType) {
		super(databaseType);
		
	}
	public void setHealthCheckResults(HealthCheckResults healthCheckResults) {
		setProperty("HEALTH_CHECK_RESULTS",healthCheckResults);
	}
	public void setHealthCheckResults(HealthCheckException healthCheckException) {
		setProperty("HEALTH_CHECK_ERROR",healthCheckException);
	}
	public HealthCheckResults getHealthCheckResults() {
		return (HealthCheckResults) getProperty("HEALTH_CHECK_RESULTS");
		
	}
	public HealthCheckException getHealthCheckException() {
		return (HealthCheckException) getProperty("HEALTH_CHECK_ERROR");
	}
	public boolean getHealthCheckErrored() {
		return getHealthCheckException() != null;
	}
	/**
	 * This is true once either overload has stored a non-null value.
	 */
	public boolean getHealthChecksRun() {
		return getHealthCheckResults() != null || getHealthCheckErrored();
	}

}
