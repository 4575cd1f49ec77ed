package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleManualStepsTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.SysConnectionTestResult;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.List;

/**
 * Defines all of the services needed to register a monitored database
 */
public interface DatabaseRegistrationService extends WizardService {

	/**
	 * Validates whether or not SQL files needed for database registration exist and have
	 * valid syntax.
	 */
	public ScriptValidationResult validateDatabaseRegistrationScripts(
			DatabaseType dbType);
	
	/**
	 * Validates whether or not the database is appropriate for monitoring.
	 */
	public MonitoredDatabaseValidationTestResult validateDatabaseForMonitoring(
			MonitoredDatabaseRegistrationProperties registrationProperties);
	
	/**
	 * Validates the Oracle tablespace for monitoring.
	 */
	public TablespaceTestResult validateOracleTablespaceForMonitoring(
			OracleTablespace defaultTablespace);
	
	/**
	 * Validates an Oracle connection as a SYS user.
	 */
	public SysConnectionTestResult validateOracleConnectionAsSys(
			MonitoredDatabaseRegistrationProperties registrationProperties);
	
	/**
	 * Gets the list of Oracle tablespaces in the repository.
	 */
	public List<OracleTablespace> getOracleTablespacesInRepository();
	
	
	/**
	 * Gets the list of Oracle tablespaces in the monitored database.
	 */
	public OracleTablespaces getOracleTablespacesInMonDb(
			MonitoredDatabaseRegistrationProperties registrationProperties,
			MonitoredDatabaseValidationTestResult validationResult);

	/** Validate accounts (monUser for Read monitoring)
	 * 
	 * @param newUser whether the monitoring user is new (to be created) rather than an existing one
	 * @param registeringRepository whether the monitored database is the repository database itself
	 */
	public UserValidationResult validateMonitoringUser(AbstractWizardPropertyBean propertyBean, boolean newUser, boolean registeringRepository);
	
	/**
	 * Returns whether the given user name is the same as the monitoring user.
	 */
	public boolean repoUserMatchMonUser(String userName);
	
	/**
	 * Registers the monitored database, valid <code>MonitoredDatabaseRegistrationProperties</code> must be provided by using
	 * the method <code>validateDatabaseForMonitoring</code>
	 */
	public String registerMonitoredDatabase(MonitoredDatabaseRegistrationProperties registrationProperties);
	
	/**
	 * Same as the single-argument overload, with an explicit choice of whether to run on a
	 * separate thread.
	 */
	public String registerMonitoredDatabase(MonitoredDatabaseRegistrationProperties registrationProperties, boolean onSeparateThread);
	
	/**
	 * Validates the manual setup for Oracle DB monitoring
	 */
	public OracleManualStepsTestResult validateOracleManualSetup(
			MonitoredDatabaseRegistrationProperties registrationProperties);
	
	/**
	 * Create a user and execute the sqlscript to setup for Oracle DB monitoring 
	 */
	public void createUserForOracleManualSteps(MonitoredDatabaseRegistrationProperties properties);

	/**
	 * Returns the user creation script as text.
	 */
	public String loadUserCreationScript(MonitoredDatabaseRegistrationProperties properties);
	
	/**
	 * Reports the MySQL performance schema state for the database being registered.
	 */
	public PerformanceSchemaState getPerformanceSchemaState(
			MonitoredDatabaseRegistrationProperties registrationProperties);
	
	/**
	 * Whether registering another database is permitted.
	 */
	public boolean allowDatabaseRegistration();
	
	/*
	 * Gets the number of registered Instances
	 */
    public int getNumberOfRegisteredInstances();

    /**
     * Gets the list of Alert groups for the given database type
     */
	List<AlertGroup> getAlertGroups(DatabaseType type);
	

	/**
	 * Whether only one monitored database can be registered in the DB2 monitor
	 */
	public boolean isDb2MonitorSingleDatabase();

	/**
	 * Checks the Azure DTU limit for the given monitored database types.
	 */
	DtuLimitResult checkAzureDtuLimit(List<DatabaseType> monitoredDbTypes);

}
