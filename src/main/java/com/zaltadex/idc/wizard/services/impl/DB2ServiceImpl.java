package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.DB2SetupDao;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UnsupportedDatabaseForRepositoryException;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.DB2Service;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.utils.StringUtils;

public class DB2ServiceImpl extends AbstractDatabaseService implements
		DB2Service {

	private DB2SetupDao db2Dao;
	
	public void setDB2SetupDao(DB2SetupDao db2Dao) {
		this.db2Dao = db2Dao;
	}
	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.DB2;
	}

        @Override
        public boolean supportsRepositories() {
            return false;
        }
	
	@Override
	protected void validateConnectionPropertiesForDatabase(
			ConnectionProperties connectionProperties)
			throws InvalidConnectionPropertyException {

		String port = connectionProperties.getPort();
		// Empty is checked before parsing so that an empty port gets its own message rather than
		// the non-numeric one.
		if(StringUtils.isEmpty(port))
			throw new InvalidConnectionPropertyException(
					ConnectionFailureReason.INVALID_PORT, "port", "Port is empty");
		
		// The value is parsed only to check that it is numeric. The parsed number is thrown away
		// and no range is checked.
		try {
			Integer.parseInt(port);
		} catch (NumberFormatException nfe) {
			throw new InvalidConnectionPropertyException(
					ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
		}
		
		// Checked only after the port passes, so when both values are bad the caller is told about
		// the port.
		if(StringUtils.isEmpty(connectionProperties.getDatabaseName()))
			throw new InvalidConnectionPropertyException(
					ConnectionFailureReason.INVALID_DATABASE, "database", "Database name is empty");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zaltadex.idc.wizard.services.DB2Service#isExistingAuthObject(java.lang.String)
	 */
	@Override
	public boolean isExistingAuthObject(String authObjectName) {
		return isExistingUser(authObjectName);
	}
	
	@Override
	public boolean isExistingAuthObject(ConnectionProperties existingConnectionProperties, ConnectionProperties finalConnectionProperties, String authObjectName, boolean useExisting) {
		// The two connection property sets and useExisting are ignored; the answer depends only on
		// the name.
		return isExistingAuthObject(authObjectName);
	}
	
	@Override
	public boolean isExistingUser(String userName) {
		// TODO: this exists for SQL Server, but how does DB2 work?
		return true;
	}
	
	@Override
	public String getMachineName() {
		logger.debug("Retrieving DB2 machine name");
		String result = db2Dao.getMachineName();
		
		return result;
	}
	
	/**
	 * Not implemented for DB2.
	 */
	@Override
	public String getSystemDatabase() {
		return null;
	}

	/**
	 * Not implemented for DB2.
	 */
	@Override
	public String getSystemDatabaseForWizards() {
		return getSystemDatabase();		
	}

	/**
	 * Not used for DB2 - we do not support monitoring repositories.
	 */
	@Override
	public void initializeDatabaseForRepository(
			RepositoryCreationProperties repoProperties, WizardActionCollection setupActions)
			throws InvalidRepositoryPropertiesException {
		
		// Always throws because supportsRepositories() returns false for this type.
		throw new UnsupportedDatabaseForRepositoryException(repoProperties);
	}

	/**
	 * Checks that the DB2 monitoring views can be read; flags missing permissions (SQLCODE -551) on the result.
	 */
	@Override
	public boolean validViewAccessForMonitoring(DatabaseVersion dbVersion,
			boolean isRds, MonitoredDatabaseValidationTestResult validationResult) {

		// Any exception from the view access is caught here, so the caller only ever gets true or
		// false and never an exception.
		try {
			logger.debug("Accessing DB2 monitoring views");
			db2Dao.accessRequiredViews(dbVersion, isRds);
			
			return true;
		}
		// TODO: this is currently hard to do, because we don't know what the exact exception we're being thrown.  
		//	When InvalidMonitoredDatabaseExceptions for the appropriate error is created, throw those from
		//	the call above, and only return MON_DB2_PERMISSIONS_REQUIRED if that was thrown. 
		//	Don't forget to update javadoc to specify which exception is thrown if 
		//	MON_DB2_PERMISSIONS_REQUIRED is the result.
		catch(Exception e) {
			logger.debug("Error accessing DB2 monitoring views", e);
			// The match is on message text only: any failure whose message carries "SQLCODE=-551"
			// sets MON_DB2_PERMISSIONS_REQUIRED. Every other failure returns false and leaves the
			// status on the result as it was.
			if(e.getMessage() != null && e.getMessage().contains("SQLCODE=-551")) {
				validationResult.setStatus(DatabaseStatus.MON_DB2_PERMISSIONS_REQUIRED);
			}
			return false;
		}
		
	}

	@Override
	public boolean isValidVersionForMonitoring(DatabaseVersion dbVersion, ConnectionProperties connectionProperties) {
		
		// Accepts 8.1 and above: 8.0 returns false, 8.1 returns true, and 9.0 returns true
		// whatever its minor number.
		if( (dbVersion.getMajorVersionNumber() == 8 && dbVersion.getMinorVersionNumber() > 0)  ||
			(dbVersion.getMajorVersionNumber() > 8) )
			return true;
		
		return false;
	}

	/**
	 * Not used for DB2
	 */
	@Override
	public boolean isValidVersionForRepository(DatabaseVersion dbVersion) {
		return false;
	}

	/**
	 * Not used for DB2
	 */
	@Override
	public HealthCheckResults runHealthChecks() {		
		return null;
	}

	/**
	 * Not used for DB2 repositories
	 */
	@Override
	public UserValidationResult validateRepositoryUser(ConnectionProperties connectionProperties, String userName, String password, boolean useExisting) {
		return null;
	}

	public UserValidationResult validateMonitoringUser(ConnectionProperties connectionProperties, String userName, String password, String domain[], boolean useExisting) {
		
		UserValidationResult validationResult;
		
		// When an existing user is requested, the result is always INVALID_EXISTING_USER_REQUIRED;
		// only a new user is reported as VALID.
		if (useExisting) {
			validationResult = new UserValidationResult(userName, password, useExisting,
					UserStatus.INVALID_EXISTING_USER_REQUIRED);
		}
		else {
			// It's valid to create a new DB2 user.
			validationResult = new UserValidationResult(userName, password, useExisting,
					UserStatus.VALID); 
		}
		
		return validationResult;
	}

	@Override
	public void initializeDatabaseForMonitoring(
			MonitoredDatabaseRegistrationProperties registrationProperties, 
			WizardActionCollection setupActions) {

	}

	@Override
	public int getMaximumPasswordLength() {
		// The password and user name limits are both 128 characters.
		return 128;
	}

	@Override
	public int getMaximumUserNameLength() {
		return 128;
	}

	@Override
	/**
	 * This returns the name of the administrator role, to decide whether or not the user we're validating has admin rights
	 *	on the system that's been passed in.  It should not return anything for use with roles that are needed for monitoring.
	 */
	protected String getAdminRoleName() {
		// Used only to check for admin rights, not for any role that monitoring needs.
		return "sysadmin";
	}

	/*
	 * Not implemented for DB2.
	 */
	@Override
	public String getDatabaseIdentifierName() {
		return null;
	}

	@Override
	public void removeDatabaseMonitoringObjects(
			MonitoredDatabaseUnregistrationProperties unregistrationProperties,
			WizardActionCollection setupActions) {
	}

	@Override
	public boolean isValidAdminUser(ConnectionProperties connectionProperties, AbstractDatabaseValidationResult validationResult) {
		// TODO: enter validation logic for a valid DB2 system admin user
		
		return true;
	}

	@Override
	public void validateRepoUserDBPermissions(
			ConnectionProperties connectionProperties, String userName, String password, String dbName, boolean useExisting,
			UserValidationResult result) {

	}
	
}
