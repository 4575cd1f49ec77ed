package com.zaltadex.idc.wizard.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;

import org.jetbrains.annotations.Nullable;

/*
 * Contains results of a connection test. Reports the status of the (1) database connectivity and (2) database IgniteCenter role.
 */
public class MonitoredDatabaseValidationTestResult extends AbstractDatabaseValidationResult {
	/**
	 * Set by the caller after construction, so it stays null until
	 * setMonitoredDatabaseRegistrationProperties is called.
	 */
	private MonitoredDatabaseRegistrationProperties monDbRegProps;
	/**
	 * Null when no validation result has been recorded; callers must check before use.
	 */
	@Nullable
	private DatabaseValidationResult validationResult;
	
	public MonitoredDatabaseValidationTestResult(DatabaseType databaseType) {
		super(databaseType);
	}
	
	/**
	 * Returns the MonitoredDatabaseRegistrationProperties object used to perform the validation test.
	 * @return the registration properties
	 */
	public MonitoredDatabaseRegistrationProperties getMonitoredDatabaseRegistrationProperties() {
		return monDbRegProps;
	}
	
	public void setMonitoredDatabaseRegistrationProperties(MonitoredDatabaseRegistrationProperties monDbRegProps) {
		this.monDbRegProps = monDbRegProps;
	}

	/**
	 * May return null; callers must handle that case.
	 */
	@Nullable
	public DatabaseValidationResult getValidationResult() {
		return validationResult;
	}

	public void setValidationResult(@Nullable DatabaseValidationResult validationResult) {
		this.validationResult = validationResult;
	}
}
