package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;

/**
 * Services for a specific database type such as Oracle
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface DatabaseService {
    /**
     *
     * @return the system database identifier name
     */
    String getSystemDatabase();

    /**
     * Same as getSystemDatabase except for Oracle, which returns the current schema.
     *
     * @return the system database identifier name
     */
    String getSystemDatabaseForWizards();

    /**
     * Checks if the parameters that are required to make a valid connection to
     * the database are present (not null or empty; cyberArkQueryName is needed only when CyberArk is used). If not
     * throws an exception. This is done as a step before accessing the database.
     *
     * @throws InvalidConnectionPropertyException if any parameter is invalid
     */
    void validateConnectionProperties(ConnectionProperties connectionProperties, String cyberArkQueryName,
                                      CredentialsType credentialsType)
            throws InvalidConnectionPropertyException;

    /**
     * Validates the connection of the repository (idc) user for connection / login and interacting with the primary database defined by
     * the connectionProperties; isNew tells whether the user is to be created rather than an existing
     * user validated.
     */
    UserValidationResult validateRepositoryUser(ConnectionProperties connectionProperties, String userName,
            String password, boolean isNew);

    /**
     * Validates the monitoring user for connection / login and interacting with the primary database defined by
     * the connectionProperties
     */
    UserValidationResult validateMonitoringUser(ConnectionProperties connectionProperties,
            Credentials monitoringUserCredentials,
            String[] tablespaces,
        final boolean isCreateOrIncludeMonUser,
        final boolean isValidateOnly);

    // Validates the monitoring user for mass registration, taking settings from the property bean.
    UserValidationResult validateMonitoringUserMassRegistration(final ConnectionProperties connectionProperties,
            AbstractWizardPropertyBean propertyBean, boolean isCreateOrIncludeMonUser);

    // Problems are recorded in the supplied result rather than returned.
    void validateRepoUserDBPermissions(ConnectionProperties connectionProperties, String userName,
            String password, String databaseName, boolean isNew,
        UserValidationResult result);

    /**
     * Is the version of database supported for the repository database. Note that the
     * version passed into this method is acquired from the
     * connection to the primary database defined in the connection properties.
     *
     * @return true if the version is supported and false otherwise
     */
    boolean isValidVersionForRepository(DatabaseVersion version);

    /**
     * Is the version of database supported for the monitored database. Note that the
     * version passed into this method is acquired from the
     * connection to the primary database defined in the connection properties.
     *
     * @return true if the version is supported and false otherwise
     */
    boolean isValidVersionForMonitoring(DatabaseVersion version,
            ConnectionProperties connectionProperties);

    /**
     * Gets the version of the database.
     * @return the database version
     */
    DatabaseVersion getDatabaseVersion();

    /**
     * Get basic information about the database version being used (version, service pack, etc.)
     */
    DatabaseServerInfo getDatabaseServerInfo();

    /**
     * Runs database specific health checks on the database.
     *
     * @return a list of tests that were run, recommended values, and
     *         actual values on the database
     */
    HealthCheckResults runHealthChecks();

    /**
     * @return the database type supported by the service.
     */
    DatabaseType getSupportedDatabaseType();

    /**
     * @return the maximum user name length that can be accepted by the database service.
     */
    int getMaximumUserNameLength();

    /**
     * @return the maximum password length that can be accepted by the database service.
     */
    int getMaximumPasswordLength();

    /**
     * Initializes (validates and/or creates necessary database items) the repository database.
     *
     * @throws InvalidRepositoryPropertiesException
     */
    public void initializeDatabaseForRepository(RepositoryCreationProperties idcProperties, final WizardActionCollection dbActions) throws InvalidRepositoryPropertiesException;

    // Actions taken are recorded in dbActions.
    public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties registrationProperties, final WizardActionCollection dbActions);

    // Counterpart of initializeDatabaseForMonitoring for unregistration. Its actions are also
    // recorded in dbActions.
    public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties unregistrationProperties, final WizardActionCollection dbActions);

    public String getMachineName();

    public String getDatabaseIdentifierName();

    // Overload that checks through the given connection properties; isNewUser tells whether the
    // user is being created.
    public boolean isExistingAuthObject(ConnectionProperties currentProperties, ConnectionProperties monConnection, String user, final boolean isNewUser);

    /**
     * Determine whether or not that this auth object exists using a simple connection query
     *
     * @return true if the auth object exists, false if it does not exist
     */
    public boolean isExistingAuthObject(String authObjectName);

    // Checks whether the account exists, using the repository connection.
    public boolean isExistingAccount(ConnectionProperties repoConnection);

    // Whether this database type can host a repository.
    boolean supportsRepositories();

    // Actions taken are recorded in dbActions.
    public void createUserForOracleManualSteps(MonitoredDatabaseRegistrationProperties properties, final WizardActionCollection dbActions);

    /**
     * Is the connection to the database allowed for non-sysadmin/dbo users? If not allowed any user attempting to
     * connect to monitored database that is not a sysadmin/dbo user is failed.
     */
    public boolean isValidAdminUser(ConnectionProperties connectionProperties, final AbstractDatabaseValidationResult result);

    // Problems are recorded in the supplied result.
    public boolean validateRepointDirection(ConnectionProperties connectionProperties, AbstractWizardPropertyBean propertyBean, final AbstractDatabaseValidationResult result);

    /**
     * Is the database read only? This is used to determine whether actions should be turned off by the UI because the
     * database lacks the ability to handle the action, e.g. create database
     */
    public boolean isReadOnly();
}
