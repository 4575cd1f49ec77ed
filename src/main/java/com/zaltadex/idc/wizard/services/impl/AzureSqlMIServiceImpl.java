/*
 * Supplies the Azure SQL Managed Instance behaviour of the wizard's database service, passing all
 * SQL work to the sqlServerDao inherited from AbstractBaseSqlServerService. Repository support is
 * reported as off, yet the class still classifies each database for a login, dry-runs database and
 * login creation, and provisions a repository database, login, ignite user, role and schema.
 * Monitoring setup creates a login (adding only newly created ones to sysadmin) and a user in
 * master, then grants select on fn_get_sql and VIEW SERVER STATE. Unregistration undoes the
 * session, user and login only when the caller holds the needed rights.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseCreationStatus;
import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabases;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLogins;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.util.List;

/**
 * Implementation of DatabaseService for Azure SQL Managed Instance
 *
 */
public class AzureSqlMIServiceImpl extends AbstractBaseSqlServerService {

    @Override
    public DatabaseType getSupportedDatabaseType() {
        return DatabaseType.AZURESQLMI;
    }

    /**
     * Reports no repository support; isValidVersionForRepository below likewise rejects every
     * version.
     */
    @Override
    public boolean supportsRepositories() {
        return false;
    }

    /**
     * Same name as the literal master that the code below passes as the default database for test
     * and monitoring logins.
     */
    @Override
    public String getSystemDatabase() {
        return "master";
    }

    /**
     * Accepts a repoint only when the connected server's edition is also a Managed Instance. For
     * Azure SQL Database, or any other edition, it records a status naming the mismatch and
     * returns false. oldConnectionProperties and propertyBean are not read.
     */
    @Override
    public boolean validateRepointDirection(ConnectionProperties oldConnectionProperties,
                                               AbstractWizardPropertyBean propertyBean,
                                               AbstractDatabaseValidationResult validationResult) {

        SqlServerEngineEdition sqlServerEngineEdition = getDatabaseEngineEdition();

        if (sqlServerEngineEdition == SqlServerEngineEdition.AZURE_SQL_MANAGED_INSTANCE)
            return true;

        if (sqlServerEngineEdition == SqlServerEngineEdition.AZURE_SQL_DATABASE) {
            validationResult.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_AZURE_DB);
        } else {
            validationResult.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_MSSQL);
        }
        return false;
    }

    @Override
    public boolean isValidVersionForRepository(DatabaseVersion dbVersion) {
        return false;
    }

    /**
     * Passes only when equalsOrGreater finds the version at or above 12.0.2000.8. Lower versions
     * are refused for monitoring, and connectionProperties is not consulted.
     */
    @Override
    public boolean isValidVersionForMonitoring(DatabaseVersion dbVersion, ConnectionProperties connectionProperties) {
        return dbVersion.equalsOrGreater(new int[]{12, 0, 2000, 8});
    }

    /**
     * Lists every database through the DAO and tags each one in place with a DatabaseState for the
     * given login before wrapping the array.
     */
    @Override
    public SQLServerDatabases getDatabases(String user) {
        logger.debug("Retrieving Azure SQL Managed Instance databases for login {}", user);
        SQLServerDatabase[] databases = sqlServerDao.getDatabases();
        setDatabaseStates(databases, user);
        return new SQLServerDatabases(databases);
    }

    private boolean databaseExists(String database) {
        return sqlServerDao.databaseExists(database);
    }

    /**
     * Classifies each database for repository use. The model table list and the sysadmin flag are
     * fetched once, before the loop. A non-system database whose ignite user maps to another login
     * stops there. Otherwise its tables decide between EMPTY, a CONPRM-based repository state, or
     * NO_IGNITE_OBJECTS.
     */
    private void setDatabaseStates(SQLServerDatabase[] databases, String user) {
        // only used for Repository connections
        logger.debug("Evaluating state of databases for Repository creation");
        logger.debug("Retrieving tables in model database");
        // SQL Server creates a new database as a copy of model, so a database whose tables all
        // appear in this list is treated as empty.
        List tablesInModelDatabase = this.sqlServerDao.getTablesInModelDatabase();
        logger.debug("Checking if login {} is sysadmin", user);
        // The sysadmin flag decides two things below: whether the ignite user mapping is checked,
        // and which schema must own CONPRM.
        boolean isSysAdmin = this.sqlServerDao.isSysAdmin(user);
        logger.debug("Is Sysadmin: {}", Boolean.valueOf(isSysAdmin));
        for (int i = 0; i < databases.length; i++) {
            SQLServerDatabase db = databases[i];
            logger.debug("Evaluating database {}", db.getName());
            try {
                // System databases keep the state the DAO already gave them and are not inspected
                // further.
                if (db.getState() == DatabaseState.SYSTEM_DATABASE) logger.debug("Database is system database");
                else {
                    // Cleared only when the ignite user belongs to another login. Such a database
                    // keeps that state, and its tables are never listed.
                    boolean checkTables = true;
                    if (!isSysAdmin) {
                        logger.debug("Checking if ignite user exists in database");
                        if (this.sqlServerDao.isExistingUser(db.getName(), "ignite")) {
                            logger.debug("Ignite user exists. Check mapped login");
                            String iguser = this.sqlServerDao.getLoginForDatabaseUser(db.getName(), "ignite");
                            logger.debug("Ignite user mapped to {}", iguser);
                            // A null mapped login also counts as a mismatch. A null user would
                            // throw here and end as UNKNOWN through the catch below.
                            if (!user.equals(iguser)) {
                                logger.debug("Logins do not match");
                                db.setState(DatabaseState.IGNITE_MAPPED_TO_OTHER_LOGIN);
                                checkTables = false;
                            }
                        } else {
                            logger.debug("Ignite user does not exist");
                        }
                    }
                    if (checkTables) {
                        logger.debug("Get all tables in database");
                        SQLServerTable[] dbTables = this.sqlServerDao.getDatabaseTables(db.getName());
                        boolean tablesMatch = true;
                        boolean hasConprm = false;
                        String conprmOwner = null;
                        // Single pass over the tables. tablesMatch stays true only while every
                        // table is also in the model list, which relies on SQLServerTable
                        // equality. If several schemas hold a CONPRM table, the last one seen sets
                        // conprmOwner.
                        for (int j = 0; j < dbTables.length; j++) {
                            SQLServerTable dbTable = dbTables[j];
                            if (tablesMatch)
                                if (!tablesInModelDatabase.contains(dbTable)) tablesMatch = false;
                            if (dbTable.isConPrm()) {
                                hasConprm = true;
                                conprmOwner = dbTable.getSchema();
                                logger.debug("Database has CONPRM [owner={}]", conprmOwner);
                            }
                        }
                        // Checked first, so a database whose tables, CONPRM included, all appear
                        // in model is reported EMPTY. A database with no tables also lands here,
                        // because tablesMatch starts true.
                        if (tablesMatch) {
                            db.setState(DatabaseState.EMPTY);
                            logger.debug("Database is empty");
                        } else if (hasConprm) {
                            boolean error = false;
                            // The expected owner depends on the login: dbo for a sysadmin login,
                            // ignite otherwise. A mismatch sets the error state and skips the
                            // version read.
                            if (isSysAdmin) {
                                if ("dbo".equals(conprmOwner)) {
                                    logger.debug("CONPRM owned by dbo (login is sysadmin)");
                                } else {
                                    db.setState(DatabaseState.CONPRM_NOT_OWNED_BY_DBO);
                                    error = true;
                                    logger.debug("CONPRM not owned by dbo (login is sysadmin)");
                                }
                            } else if ("ignite".equals(conprmOwner)) {
                                logger.debug("CONPRM owned by ignite (login is not sysadmin)");
                            } else {
                                db.setState(DatabaseState.CONPRM_NOT_OWNED_BY_IGNITE);
                                error = true;
                                logger.debug("CONPRM not owned by ignite (login is not sysadmin)");
                            }
                            if (!error) {
                                logger.debug("Getting Repository Version from CONPRM");
                                // Read from CONPRM in the owning schema; per the log text, 0 means
                                // no version was recorded.
                                int versionInDb = this.sqlServerDao.getRepositoryVersion(db.getName(), conprmOwner);
                                // Traced: 0 gives PARTIAL_REPOSITORY_INSTALL, exactly 101000 goes
                                // on to the creation status, 100999 gives
                                // REPOSITORY_OLDER_VERSION, and 101001 gives
                                // REPOSITORY_NEWER_VERSION. Any negative value also counts as
                                // older.
                                if (versionInDb == 0) {
                                    logger.debug("No Repository Version found in CONPRM");
                                    db.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                } else if (versionInDb == 101000) {
                                    logger.debug("Getting Creation status from CONPRM");
                                    String creationStatus = this.sqlServerDao.getRepositoryCreationStatus(db.getName(), conprmOwner);
                                    // Only a null status or STARTED counts as unfinished. Any
                                    // other non-null value marks the install as full.
                                    if (creationStatus == null) {
                                        logger.debug("Creation status is not set");
                                        db.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                    } else if (creationStatus.equals("STARTED")) {
                                        logger.debug("Creation status is set to STARTED");
                                        db.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                    } else {
                                        logger.debug("Creation status is set to {}", creationStatus);
                                        db.setState(DatabaseState.FULL_REPOSITORY_INSTALL);
                                    }
                                } else if (versionInDb < 101000) {
                                    logger.debug("Repository Version is older than current [currentVersion={}, versionInDatabase={}]", Integer.valueOf(101000), Integer.valueOf(versionInDb));

                                    db.setState(DatabaseState.REPOSITORY_OLDER_VERSION);
                                } else {
                                    logger.debug("Repository Version is newer than current [currentVersion={}, versionInDatabase={}]", Integer.valueOf(101000), Integer.valueOf(versionInDb));

                                    db.setState(DatabaseState.REPOSITORY_NEWER_VERSION);
                                }
                            }
                        } else {
                            logger.debug("Database contains non-Repository objects");
                            db.setState(DatabaseState.NO_IGNITE_OBJECTS);
                        }
                    }
                }
            } catch (Exception e) {
                logger.debug("Error checking database state for {}", db.getName(), e);
                db.setState(DatabaseState.UNKNOWN);
            }
        }
    }

    /**
     * Dry run of repository database creation. An existing target name, or an existing data or log
     * file, ends the test with a result saying which. Otherwise the method creates and drops a
     * throwaway database under a free name. Whatever the outcome, the returned result always
     * carries the original names.
     */
    @Override
    public DatabaseCreationTestResult testDatabaseCreation(String databaseName, String dataFile, String logFile) {
        logger.debug("Validating database {} for creation [dataFilePath={}, logFilePath={}]", databaseName,
                dataFile, logFile);
        logger.debug("Checking for existence of database {} in the Azure SQL Managed Instance instance", databaseName);
        // Outside any try, so a DAO failure here propagates to the caller instead of becoming a
        // failed result.
        boolean dbExists = this.sqlServerDao.databaseExists(databaseName);
        if (dbExists) {
            logger.debug("Database exists");
            return new DatabaseCreationTestResult(DatabaseCreationStatus.DATABASE_ALREADY_EXISTS, databaseName, dataFile, logFile);
        }
        try {
            logger.debug("Checking for existence of data/log files");
            boolean dfExists = this.sqlServerDao.fileExists(dataFile);
            boolean lfExists = this.sqlServerDao.fileExists(logFile);
            if (dfExists || lfExists) {
                if (dfExists) logger.debug("Data File {} already exists", dataFile);
                if (lfExists) logger.debug("Log File {} already exists", logFile);
                return new DatabaseCreationTestResult(databaseName, dataFile, logFile, dfExists, lfExists);
            }
        } catch (Exception e) {
            logger.debug("Error checking for existence of Azure SQL Managed Instance database files [dataFile={}, logFile={}]: ", new Object[]{dataFile, logFile, e});
        }

        // Declared outside the try so the failure log can show how far the attempt got. They stay
        // null if the failure came before they were set.
        String testDatabaseName = null;
        String testDataFile = null;
        String testLogFile = null;
        try {
            // For databaseName sales, this probes sales_test1, sales_test2 and so on until a name
            // is free. If sales_test1 and sales_test2 both exist, index ends at 3 and the files
            // become dataFile.test3 and logFile.test3.
            int index = 1;
            String testDb = databaseName + "_test";
            boolean exists = true;
            while (exists) {
                testDatabaseName = testDb + index;
                logger.debug("Checking for existence of test database {} in the Azure SQL Managed Instance instance", testDatabaseName);
                exists = this.sqlServerDao.databaseExists(testDatabaseName);
                if (exists) {
                    index++;
                }
            }
            testDataFile = dataFile + ".test" + index;
            testLogFile = logFile + ".test" + index;
            logger.debug("Testing database creation [databaseName={}, dataFilePath={}, logFilePath={}]", testDatabaseName, dataFile, logFile);
            // This creation is the actual test. The flag is false here and true in
            // initializeDatabaseForRepository, which makes the real database.
            this.sqlServerDao.createDatabase(testDatabaseName, testDataFile, testLogFile, false);
            // A failed drop is only logged, so the result is still SUCCEEDED.
            try {
                logger.debug("Dropping test database {}", testDatabaseName);
                this.sqlServerDao.dropDatabase(testDatabaseName);
            } catch (Exception e) {
                logger.debug("Error dropping test database {}", testDatabaseName, e);
            }
            return new DatabaseCreationTestResult(DatabaseCreationStatus.SUCCEEDED, databaseName, dataFile, logFile);
        } catch (Exception e) {
            logger.debug("Database creation failed [testDatabaseName={}, testDataFile={}, testLogFile={}]:", new Object[]{testDatabaseName, testDataFile, testLogFile, e});

            return new DatabaseCreationTestResult(databaseName, dataFile, logFile, e);
        }
    }

    /**
     * Rejects sa in any letter case and with surrounding spaces trimmed, so " SA " is refused.
     * When the monitoring connection has no separate admin user, sysadmin membership is required
     * as well; with an admin user present, no role check happens here.
     */
    @Override
    protected void validateExistingMonitoringUser(ConnectionProperties monProps, UserValidationResult result) {
        logger.debug("Validating existing monitoring user [{}] for sysadmin role", result.getUser());
        if ("sa".equalsIgnoreCase(result.getUser().trim())) {
            logger.debug("User [{}] is not allowed to be used as monitoring user", result.getUser());
            result.setStatus(UserStatus.INVALID_SA_USER);
        } else if (!monProps.hasAdminUser() && !isValidMonitoringUser(result)) {
            logger.debug("Monitoring user [{}] does not belong to sysadmin role", result.getUser());
        }
    }

    /**
     * hasPrivilegedRole asks about the login of the current connection, not about result's user.
     * Only a failure changes the status; on success it is left as the caller set it.
     */
    private boolean isValidMonitoringUser(UserValidationResult result) {
        boolean isValidRole = hasPrivilegedRole();
        if (!isValidRole) {
            result.setStatus(UserStatus.INVALID_USER_IS_NOT_SYSADMIN);
        }

        return isValidRole;
    }

    /**
     * Creates a login under a test name derived from user, with master as its default database,
     * then drops it. Returns the creation exception, or null on success. A failed drop is only
     * logged, so the result is still null.
     */
    @Override
    public Exception validateUserCreation(String user, String password) {
        DatabaseVersion dbv = getDatabaseVersion();
        final String userCreationTestUserName = getUserCreationTestUserName(user);
        logger.debug("Testing login creation [login={}]", userCreationTestUserName);
        try {
            this.sqlServerDao.createLogin(userCreationTestUserName, password, "master", dbv);
            try {
                this.sqlServerDao.dropLogin(userCreationTestUserName, dbv);
            } catch (Exception e) {
                logger.debug("Error dropping test login [{}]", userCreationTestUserName, e);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Checks for a new login run in order: an existing login gives INVALID_USER_EXISTS, a
     * backslash gives INVALID_USER_NAME, then name and password lengths, and last a real
     * create-and-drop test. An existing login goes through the sa check and then the base-class
     * validation.
     */
    @Override
    public UserValidationResult validateRepositoryUser(ConnectionProperties iasConnProps, String user, String password, boolean newUser) {
        logger.debug("Validating Repository Login {} for Azure SQL Managed Instance [isNew={}]", user, Boolean.valueOf(newUser));
        UserValidationResult result = new UserValidationResult(user, password, newUser);
        if (newUser) {
            if (isExistingLogin(user)) {
                logger.debug("Login already exists");
                result.setStatus(UserStatus.INVALID_USER_EXISTS);
            } else if (user.contains("\\")) {
                logger.debug("Login contains \\: Invalid for new SQL Login");
                result.setStatus(UserStatus.INVALID_USER_NAME);
            } else if (validateUserNamePasswordLength(result, user, password)) {
                Exception ex = validateUserCreation(user, password);
                if (ex == null) {
                    logger.debug("Login is valid");
                    result.setStatus(UserStatus.VALID);
                } else {
                    logger.debug("Login creation test failed", ex);
                    result.setUserCreationException(ex);
                }
            }
        } else {
            validateExistingRepositoryUser(result, iasConnProps, user, password);
            if (result.getStatus() == UserStatus.VALID) {
            }
        }
        return result;
    }

    /**
     * sa is refused before any base-class checks run, using the same trimmed, case-insensitive
     * test as the monitoring path.
     */
    @Override
    protected void validateExistingRepositoryUser(UserValidationResult result, ConnectionProperties iasConnProps, String user, String password) {
        if ("sa".equalsIgnoreCase(result.getUser().trim())) {
            logger.debug("User [{}] is not allowed to be used for Repository", result.getUser());
            result.setStatus(UserStatus.INVALID_SA_USER);
        } else {
            super.validateExistingRepositoryUser(result, iasConnProps, user, password);
        }
    }

    @Override
    public HealthCheckResults runHealthChecks() {
        return null;
    }

    @Override
    public boolean isExistingAuthObject(String user) {
        return isExistingLogin(user);
    }

    @Override
    public boolean isExistingAuthObject(ConnectionProperties oldMonProps, ConnectionProperties monProps,
                                        String authObject, boolean isExisting) {
        return isExistingLogin(oldMonProps, monProps, authObject, isExisting);
    }

    /**
     * Server-level login lookup through the DAO. Both isExistingAuthObject overloads end up here.
     */
    @Override
    public boolean isExistingLogin(String user) {
        return this.sqlServerDao.isExistingLogin(user);
    }

    /**
     * The old and new connection properties and the isNewUser flag are ignored. Only the login
     * name is looked up on the current connection.
     */
    @Override
    public boolean isExistingLogin(ConnectionProperties oldMonProps, ConnectionProperties monProps,
                                   String loginName, boolean isNewUser) {
        return isExistingLogin(loginName);
    }

    /**
     * Throws on every call. On this type, monitoring objects are set up through the DAO calls in
     * initializeDatabaseForMonitoring rather than through a script.
     */
    @Override
    public String loadCreateUserScript() {
        throw new UnsupportedOperationException("No createMonUser script created for Azure SQL Managed Instance.");
    }

    /**
     * Same role name that grantMonitoringUserPermissions adds new monitoring logins to.
     */
    @Override
    protected String getAdminRoleName() {
        return "sysadmin";
    }

    /**
     * Provisions the repository step by step, skipping any step whose object already exists, so a
     * repeated run creates nothing new. Each step that does work adds an in-progress action first.
     * DAO exceptions propagate, and steps already done are kept.
     */
    @Override
    public void initializeDatabaseForRepository(RepositoryCreationProperties props, WizardActionCollection results) {
        logger.debug("Initializing Azure SQL Managed Instance instance for Repository");
        DatabaseVersion dbv = getDatabaseVersion();
        String databaseName = props.getDatabaseName();

        if (!this.sqlServerDao.databaseExists(databaseName)) {
            logger.debug("Creating database for Repository [name={}, dataFile={}, logFile={}]", databaseName, props
                    .getDataFilePath(), props.getLogFilePath());
            results.addInProgressAction("Creating Repository database " + databaseName);
            // This is the real database, so the flag is true, whereas testDatabaseCreation passes
            // false for its throwaway copy.
            this.sqlServerDao.createDatabase(databaseName, props.getDataFilePath(), props.getLogFilePath(), true);
        } else {
            logger.debug("Repository database [{}] already exists", databaseName);
        }


        String loginName = props.getRepositoryUser();

        // skip login creation for Windows logins
        if (!loginName.contains("\\") && !isExistingLogin(loginName)) {
            logger.debug("Creating Login for Repository [loginName={}]", loginName);
            results.addInProgressAction("Creating Repository login " + loginName);
            // The repository login defaults to the repository database, unlike the master default
            // used for monitoring and test logins.
            this.sqlServerDao.createLogin(loginName, props.getRepositoryPassword(), databaseName, dbv);
        } else {
            logger.debug("Repository Login [{}] already exists", loginName);
        }

        if (this.sqlServerDao.isSysAdmin(loginName)) {
            // do not create ignite user since login is sysadmin
        } else {
            // The ignite user is mapped to the repository login and given ignite as its default
            // schema.
            if (!this.sqlServerDao.isExistingUser(databaseName, "ignite")) {
                logger.debug("Creating database user for Repository [databaseName={}, loginName={}, userName=ignite, schemaName=ignite]", databaseName, loginName);

                results.addInProgressAction("Creating Repository user in database");
                this.sqlServerDao.createDatabaseUser(databaseName, loginName, "ignite", "ignite",
                        "master", dbv, null);
            } else {
                logger.debug("Ignite user in database [{}] already exists", databaseName);
            }

            // Checked apart from user creation, so an ignite user that already existed without
            // db_owner still gets the role.
            if (!this.sqlServerDao.isDatabaseRoleMember(databaseName, "ignite", "db_owner", "master")) {
                logger.debug("Adding database user to db_owner role [databaseName={}, userName=ignite]", databaseName);

                results.addInProgressAction("Adding Repository user to database owner role");
                this.sqlServerDao.addDatabaseRoleMember(databaseName, "ignite", "db_owner", "master");
            } else {
                logger.debug("Database user ignite already belong to db_owner role in {} database", databaseName);
            }

            // setDatabaseStates expects CONPRM under the ignite schema for non-sysadmin logins,
            // which matches the schema created here.
            if (!this.sqlServerDao.isSchemaInDatabase(databaseName, "ignite")) {
                logger.debug("Creating Repository schema in database [databaseName={}, schemaName=ignite]", databaseName);

                results.addInProgressAction("Creating Repository schema in database");
                this.sqlServerDao.createDatabaseSchema(databaseName, "ignite", "ignite", "master");
            } else {
                logger.debug("Schema ignite already exists in {} database", databaseName);
            }
        }
    }

    /**
     * Runs only when the current login is sysadmin or the administrator user has ALTER ANY LOGIN;
     * otherwise it returns without doing anything or adding any action. The session, user and
     * login removals each turn a RuntimeException into a warning, so later steps still run.
     */
    @Override
    public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties unregProps, WizardActionCollection results) {
        if (hasPrivilegedRole() || this.sqlServerDao.hasAlterAnyLoginPermission(unregProps.getAdministratorUser(), false)) {
            DatabaseVersion version = getDatabaseVersion();

            ConnectionProperties connProperties = unregProps.getConnectionProperties();


            if (unregProps.isRemoveDBObjects() || unregProps.isRemoveIgniteUser()) {
                results.addInProgressAction("Removing database objects.");

                if (unregProps.isRemoveDBObjects()) {
                    DatabaseType dbType = version.getDatabaseType();
                    try {
                        // A failure here becomes a warning, so user and login removal below still
                        // go ahead.
                        removeExtendedEventsSessionIfApplicable(dbType, version);
                    } catch (RuntimeException runtimeException) {
                        results.addWarningAction("Unable to remove the [" + getDPADefaultSessionName() + "] extended event session.");
                    }
                }
                results.addInProgressAction("Database objects removed.");

                // The database user is dropped before the login, and a failure dropping the user
                // does not prevent the login drop.
                if (unregProps.isRemoveIgniteUser()) {
                    results.addInProgressAction("Removing monitoring user [" + connProperties.getUserName() + "] from monitored database instance.");
                     try {
                        this.removeMonUser(connProperties, version);
                     } catch (RuntimeException runtimeException) {
                         String message = "Unable to remove the monitoring user [" + connProperties.getUserName() + "]. This user might contain non-Ignite objects and will need to be removed manually.";
                         logger.debug(message, runtimeException);
                         results.addWarningAction(message);
                     }
                     try {
                         this.removeMonLogin(connProperties, version);
                     } catch (RuntimeException runtimeException) {
                         String message = "Unable to remove the monitoring user login [" + connProperties.getUserName() + "]. This login will need to be removed manually.";
                         logger.debug(message, runtimeException);
                         results.addWarningAction(message);
                     }

                    results.addInProgressAction("Monitoring user clean-up is completed.");
                }
            }
        }
    }

    /**
     * Drops the login only if it exists, so a login already removed causes no error.
     */
    private void removeMonLogin(ConnectionProperties connProps, DatabaseVersion version) {
        String userName = connProps.getUserName();
        if (isExistingLogin(userName)) {
            this.sqlServerDao.dropLogin(userName, version);
        }
    }

    /**
     * Returns without creating anything when the credentials initializer's check is true for
     * DATABASE credentials, or when the JDBC authentication property is
     * ActiveDirectoryServicePrincipal. Otherwise it ensures the login exists, the matching user
     * exists in master, and the grants are issued.
     */
    @Override
    public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties props, WizardActionCollection results) {
        logger.debug("Initializing Azure SQL Managed Instance instance for Monitoring: {}", props);

        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            return;
        }


        // Each get is null-checked before equalsIgnoreCase. The service-principal value matches in
        // any letter case.
        if (props.getJdbcDriverProperties() != null &&
                props.getJdbcDriverProperties().get("authentication") != null &&
                props.getJdbcDriverProperties().get("authentication").equalsIgnoreCase("ActiveDirectoryServicePrincipal")) {
            return;
        }


        DatabaseVersion dbv = getDatabaseVersion();

        String loginName = props.getMonitoringUser();

        // Windows logins (those with a backslash) and existing logins are never created. Only a
        // login created here is passed true and added to sysadmin.
        if (!loginName.contains("\\") && !this.sqlServerDao.isExistingLogin(loginName)) {
            logger.debug("Creating Login for Monitoring [loginName={}]", loginName);
            results.addInProgressAction("Creating login for monitoring");
            this.sqlServerDao.createLogin(loginName, props.getMonitoringPassword(), "master", dbv);

            grantMonitoringUserPermissions(props, results, true);
        } else {
            logger.debug("Monitoring login [{}] already exists in database", loginName);

            grantMonitoringUserPermissions(props, results, false);
        }


        // The database user in master takes the same name as the login.
        String dbUserName = loginName;


        if (!this.sqlServerDao.isExistingUser("master", dbUserName)) {
            logger.debug("Creating monitoring user in master [loginName={}, userName={}]", loginName, dbUserName);
            results.addInProgressAction("Creating monitoring user in master");
            // Unlike the repository's ignite user, no default schema is passed for this user.
            this.sqlServerDao.createDatabaseUser("master", loginName, dbUserName, null,
                    "master", dbv, null);
        } else {
            logger.debug("Monitoring user [{}] already exists in master", dbUserName);
        }
        logger.debug("Granting select on fn_get_sql and view SERVER STATE to monitoring user [userName={}]", dbUserName);
        results.addInProgressAction("Granting permissions to monitoring user");

        logger.debug("granting 'select to fn_get_sql' to [loginName={}]", dbUserName);
        this.sqlServerDao.grantSelectToUser("fn_get_sql", dbUserName);


        // For a Windows name that has no direct login, VIEW SERVER STATE goes to the permission
        // path of the first entry from getLoginInfo. Otherwise it goes to the name itself.
        String monitoringUser = dbUserName;
        if (monitoringUser.contains("\\")) {

            SQLServerLogins logins = this.sqlServerDao.getLoginInfo(monitoringUser);
            if (!logins.directLoginExists()) {

                monitoringUser = logins.getLogins()[0].getPermissionPath();
                logger.debug("Using permission path [{}] to grant view SERVER STATE", monitoringUser);
            }
        }
        this.sqlServerDao.grantViewServerStateToUser(monitoringUser, false);

    }

    /**
     * Asks about the login of the current connection (the no-argument DAO call).
     * setDatabaseStates, by contrast, names the login it checks.
     */
    @Override
    public boolean hasPrivilegedRole() {
        return this.sqlServerDao.isSysAdmin();
    }

    /**
     * Only a new login is added to sysadmin. For an existing login this does nothing, so its role
     * membership is left as it was found.
     */
    private void grantMonitoringUserPermissions(MonitoredDatabaseRegistrationProperties props,
                                                WizardActionCollection results,
                                                boolean isNewLogin) {
        String loginName = props.getMonitoringUser();
        if (isNewLogin) {
            logger.debug("Adding login to sysadmin role [loginName={}]", loginName);
            results.addInProgressAction("Adding login to sysadmin role");
            this.sqlServerDao.addServerRoleMember(loginName, "sysadmin", getDatabaseVersion());
        }

    }

    /**
     * No database-level permission checks are made for this type; result is left unchanged.
     */
    @Override
    public void validateRepoUserDBPermissions(ConnectionProperties connectionProperties,
                                              String user,
                                              String password,
                                              String database,
                                              boolean newUser,
                                              UserValidationResult result) {

    }

    /**
     * Status used for a user without the privileged role.
     */
    @Override
    protected DatabaseStatus getNotPrivilegedUserStatus() {
        return DatabaseStatus.NON_ADMIN_USER;
    }
}
