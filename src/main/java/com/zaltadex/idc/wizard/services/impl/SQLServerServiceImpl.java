/*
 * Implements the SQL Server side of a setup wizard: it checks admin, monitoring and repository
 * logins, works out whether the instance looks like Amazon RDS, Google Cloud or Azure, and
 * classifies each database as a possible repository. It also test-creates databases and logins,
 * builds the repository database, login, user and schema, and grants or removes the monitoring
 * login's rights. Almost every check or change goes through the inherited sqlServerDao over the
 * current connection, so calls that read server state depend on the connection being set up first.
 * Progress and warnings are written to a WizardActionCollection instead of failing the whole step,
 * and validation results are returned in result objects that callers pass in or get back.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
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
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.CredentialsUtils;
import com.telletix.dpa.database.sqlserver.validation.permissions.domain.SqlServerUserConstraintsRequirement;
import com.telletix.dpa.database.validation.DatabaseMonitorValidationService;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.dao.TransientDataAccessResourceException;

/**
 * SQL Server service built on AbstractBaseSqlServerService, whose members it uses: sqlServerDao,
 * logger, parameterService and credentialsInitializer. Most public methods are overrides that the
 * wizard calls for the SQL Server database type.
 */
public class SQLServerServiceImpl extends AbstractBaseSqlServerService {

    /**
     * DATABASE BACKGROUND
     * rdsa is an admin user in SQL Server on RDS. For a self-managed instance, it does not exist.
     * rdsadmin is a user database in SQL Server on RDS. This database does not exist in self-managed instances.
     */
    private static final String SQLSERVER_AMAZONRDS_ADMINUSER_STR = "rdsa";

    /**
     * DATABASE BACKGROUND
     * rdsadmin is a user database in SQL Server on RDS. This database does not exist in self-managed instances.
     */
    private static final String SQLSERVER_AMAZONRDS_SYSDATABASE_STR = "rdsadmin";

    /**
     * Checks a database for monitoring and lists the requirements that are missing. It is used
     * only by hasMissingPermissions and stays null until its setter is called.
     */
    private DatabaseMonitorValidationService databaseMonitorValidationService;

    /**
     * Turns ConnectionProperties into the database properties that the monitoring validator takes.
     * Like the validator, it is only needed once hasMissingPermissions runs.
     */
    private WizardDomainObjectsConverter domainObjectsConverter;

    /**
     * Setter injection. Both this setter and setDomainObjectsConverter must be called before any
     * monitoring-user validation that reaches hasMissingPermissions.
     */
    public void setDatabaseMonitorValidationService(DatabaseMonitorValidationService databaseMonitorValidationService) {
        this.databaseMonitorValidationService = databaseMonitorValidationService;
    }

    public void setDomainObjectsConverter(WizardDomainObjectsConverter domainObjectsConverter) {
        this.domainObjectsConverter = domainObjectsConverter;
    }

    @Override
    public DatabaseType getSupportedDatabaseType() {
        return DatabaseType.SQLSERVER;
    }

    @Override
    public boolean supportsRepositories() {
        return true;
    }

    @Override
    public String getSystemDatabase() {
        return "master";
    }

    /**
     * Sets isValid by comparing how the user configured the instance (properties.isAmazonRDS) with
     * what the server looks like. Along the way it records a status or sub-status on result.
     */
    @Override
    public boolean isValidAdminUser(ConnectionProperties properties, AbstractDatabaseValidationResult result) {
        boolean isValid = true;
        // The SQL Server might be installed as a Self-Managed or in Amazon RDS service.
        boolean isSQLServerOnAmazonRDS = false;

        boolean rdsaExists = false;
        boolean rdsadminExists = false;
        // Determines if this instance is running on Amazon RDS.
        try {
            logger.trace("Determining if the SQL Server instance is running on Amazon RDS.");
            // The instance counts as RDS-like when the rdsa login or the rdsadmin database exists.
            // If either query throws, the exception is only traced, and any flag not yet set stays
            // false. A failed lookup therefore leans towards self-managed.
            rdsaExists = isExistingLogin(SQLSERVER_AMAZONRDS_ADMINUSER_STR);
            rdsadminExists = databaseExists(SQLSERVER_AMAZONRDS_SYSDATABASE_STR);
        } catch (Exception e) {
            logger.trace("Unable to determine if SQL Server is running on Amazon RDS.", e);
        }

        // Either marker alone is enough. For example, rdsaExists=false with rdsadminExists=true
        // still counts as Amazon RDS.
        if (!rdsadminExists && !rdsaExists) {
            logger.trace("The SQL Server instance appears to be Self-Managed.");
        } else {
            isSQLServerOnAmazonRDS = true;
            logger.trace("The SQL Server instance appears to be running on Amazon RDS.");
        }

        if (properties.isAmazonRDS()) {
            logger.trace("The SQL Server instance was chosen to be used as an Amazon RDS instance.");
            // On the RDS path the four DAO permission checks are joined by &&, so the first one
            // that fails skips the rest and isValid becomes false. This path never uses the
            // sysadmin check from the base class.
            isValid = sqlServerDao.hasViewServerStatePermission(properties.getUserName(), true)
                && sqlServerDao.hasViewAnyDefinitionPermission(properties.getUserName(), true)
                && sqlServerDao.hasViewAnyDatabasePermission(properties.getUserName(), true)
                && sqlServerDao.hasAlterAnyLoginPermission(properties.getUserName(), false);
            if (!isValid) {
                result.setStatus(DatabaseStatus.NON_MASTER_USER);
                logger.trace("The user is not an master user.");
            }
            // This sub-status is set whether or not the permission checks passed. It warns that
            // RDS was chosen but neither RDS marker was found.
            if (!isSQLServerOnAmazonRDS) {
                result.setSubStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS);
            }
        } else {
            if (isSQLServerOnAmazonRDS) {
                result.setSubStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS);
            }
            // The base-class admin check is skipped only when the server looks like RDS and a
            // repository is to be created. In that case isValid stays true. Example: an RDS-like
            // server with createRepository=false still runs the base check, while the same server
            // with createRepository=true returns true with only the RESEMBLES_AMAZON_RDS
            // sub-status.
            if (!isSQLServerOnAmazonRDS || !properties.isCreateRepository()) {
                logger.trace("The SQL Server instance was chosen to be used as a Self-Managed instance.");
                isValid = super.isValidAdminUser(properties, result);
            }
        }
        return isValid;
    }

    /**
     * Decides whether a repoint may move from the previous host to the one now connected. It
     * rejects any change of platform between RDS, Google Cloud, Azure and plain SQL Server. On
     * success it updates the bean's platform flags.
     */
    @Override
    public boolean validateRepointDirection(ConnectionProperties properties, AbstractWizardPropertyBean bean,
        AbstractDatabaseValidationResult result) {

        // The previous host is treated as Google Cloud if the stored properties say so, or if its
        // hostname resolves to a Google Cloud canonical name. The current host is checked only by
        // its name.
        boolean isPreviousGCP = properties.isGoogleCloud() || isGoogleCloud(bean.getPreviousHostname());
        boolean isCurrentGCP = isGoogleCloud(bean.getHost());
        boolean isPreviousAWS = properties.isAmazonRDS();
        // The current AWS state comes from the live connection: the rdsadmin database or the rdsa
        // login. The previous AWS state comes only from the stored properties.
        boolean isCurrentAWS = databaseExists(SQLSERVER_AMAZONRDS_SYSDATABASE_STR) ||
            isExistingLogin(SQLSERVER_AMAZONRDS_ADMINUSER_STR);
        logger.debug("validateRepointDirection isPreviousGCP {} isCurrentGCP {} isPreviousAWS {} isCurrentAWS {} ",
                     isPreviousGCP, isCurrentGCP, isPreviousAWS, isCurrentAWS);

        // The checks run in a fixed order and the first mismatch wins. Leaving AWS is checked
        // first, then leaving Google Cloud, then moving from a plain host onto either cloud, and
        // last an Azure engine edition.
        if (isPreviousAWS && !isCurrentAWS) {
            result.setStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS_DURING_REPOINT);
            return false;
        }

        if (isPreviousGCP && !isCurrentGCP) {
            result.setStatus(DatabaseStatus.DOES_NOT_RESEMBLE_GCP_DURING_REPOINT);
            return false;
        }

        // A previous host that was neither AWS nor Google Cloud may only be repointed to a host
        // that is also neither. Example: previous plain, current AWS gives
        // RESEMBLES_AMAZON_RDS_DURING_REPOINT.
        if (!isPreviousGCP && !isPreviousAWS) {
            if (isCurrentGCP) {
                result.setStatus(DatabaseStatus.RESEMBLES_GCP_DURING_REPOINT);
                return false;
            }
            if (isCurrentAWS) {
                result.setStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS_DURING_REPOINT);
                return false;
            }
        }
        SqlServerEngineEdition databaseEngineEdition = getDatabaseEngineEdition();

        // Azure SQL Database and Azure SQL Managed Instance are refused whatever the earlier flags
        // were, because these checks come after the cloud checks.
        if (databaseEngineEdition == SqlServerEngineEdition.AZURE_SQL_DATABASE) {
            result.setStatus(DatabaseStatus.REPOINT_BETWEEN_MSSQL_AND_AZURE_DB);
            return false;
        }
        if (databaseEngineEdition == SqlServerEngineEdition.AZURE_SQL_MANAGED_INSTANCE) {
            result.setStatus(DatabaseStatus.REPOINT_BETWEEN_MSSQL_AND_AZURE_MI);
            return false;
        }

        // The bean flags change only on success, and only when the current host is AWS or Google
        // Cloud. For a plain target the bean keeps whatever flags it already had. If both were
        // true, AWS takes precedence.
        if (isCurrentAWS) {
            bean.setAmazonRDS(true);
            bean.setGoogleCloud(false);
        } else if (isCurrentGCP) {
            bean.setAmazonRDS(false);
            bean.setGoogleCloud(true);
        }

        return true;
    }

    @Override
    public boolean isValidVersionForRepository(DatabaseVersion version) {
        // Only the major version is checked here, so any minor or build of major 8 or higher is
        // accepted for a repository.
        return version.getMajorVersionNumber() >= 8;
    }

    @Override
    public boolean isValidVersionForMonitoring(DatabaseVersion version, ConnectionProperties properties) {
       // Monitoring an RDS instance needs a higher minimum version, 10.5.2100, than a self-managed
       // one, 8.0.760. Both are compared through DatabaseVersion.equalsOrGreater.
       if (properties.isAmazonRDS()) {
           return version.equalsOrGreater(10, 5, 2100); // For 2008, version number is 10;
       }
       return version.equalsOrGreater(8, 0, 760);
    }

    /**
     * Loads every database from the DAO and then sets each one's state in place for the given
     * login, before wrapping the array.
     */
    @Override
    public SQLServerDatabases getDatabases(String login) {
        logger.debug("Retrieving SQL Server databases for login {}", login);
        SQLServerDatabase[] databases = sqlServerDao.getDatabases();
        setDatabaseStates(databases, login);
        return new SQLServerDatabases(databases);
    }

    /**
     * Does a DNS lookup and a reverse lookup of the hostname and checks the canonical name for the
     * Google Cloud suffix. An unresolvable name counts as not Google Cloud instead of failing.
     */
    private boolean isGoogleCloud(String hostname) {
        try {
            return InetAddress.getByName(hostname).getCanonicalHostName().contains("bc.googleusercontent.com");
        } catch (UnknownHostException e) {
            logger.debug("Unknown hostname [{}]", hostname);
            return false;
        }
    }

    /**
     * Determines if a given database exists in the SQL Server instance.
     *
     * @param dbName the name of a SQL Server database.
     *
     * @return a boolean that tells whether the database exists or not.
     */
    private boolean databaseExists(String dbName) {
        return sqlServerDao.databaseExists(dbName);
    }

    /**
     * Sets a DatabaseState on each non-system database, showing whether it can hold the
     * repository. The state depends on who owns the ignite user, whether the database has tables
     * beyond those in the model database, and what the CONPRM table records. Any exception while
     * checking a database marks that database UNKNOWN and the loop moves on to the next one.
     */
    private void setDatabaseStates(SQLServerDatabase[] databases, String login) {
        logger.debug("Evaluating state of databases for Repository creation");

        logger.debug("Retrieving tables in model database");
        // Tables found in the model database are taken as the baseline every new database starts
        // with. List.contains relies on SQLServerTable equality when the tables are compared.
        List tablesInModelDatabase = sqlServerDao.getTablesInModelDatabase();

        logger.debug("Checking if login {} is sysadmin", login);
        // Whether the login is sysadmin decides two things: whether ignite-user ownership is
        // checked at all, and which schema (dbo or ignite) CONPRM must belong to.
        boolean isSysAdmin = sqlServerDao.isSysAdmin(login);
        logger.debug("Is Sysadmin: {}", isSysAdmin);

        for (int i = 0; i < databases.length; i++) {
            SQLServerDatabase database = databases[i];
            logger.debug("Evaluating database {}", database.getName());
            try {
                // System databases keep the state the DAO gave them and are never looked at
                // further.
                if (database.getState() == DatabaseState.SYSTEM_DATABASE) {
                    logger.debug("Database is system database");
                } else {
                    boolean checkTables = true;

                    // A non-sysadmin login can only use a database whose ignite user is missing or
                    // mapped to this same login. Any other mapping sets
                    // IGNITE_MAPPED_TO_OTHER_LOGIN and skips the table scan.
                    if (!isSysAdmin) {
                        logger.debug("Checking if ignite user exists in database");
                        boolean igniteExists = sqlServerDao.isExistingUser(database.getName(), "ignite");
                        if (igniteExists) {
                            logger.debug("Ignite user exists. Check mapped login");
                            String mappedLogin = sqlServerDao.getLoginForDatabaseUser(database.getName(), "ignite");
                            logger.debug("Ignite user mapped to {}", mappedLogin);
                            // login.equals is called on the login that was passed in. A null login
                            // throws here, which the outer catch turns into UNKNOWN.
                            if (!login.equals(mappedLogin)) {
                                logger.debug("Logins do not match");
                                database.setState(DatabaseState.IGNITE_MAPPED_TO_OTHER_LOGIN);
                                checkTables = false;
                            }
                        } else {
                            logger.debug("Ignite user does not exist");
                        }
                    }

                    if (checkTables) {
                        logger.debug("Get all tables in database");
                        SQLServerTable[] tables = sqlServerDao.getDatabaseTables(database.getName());

                        // A database stays empty only if every one of its tables is also in the
                        // model database. A database with no tables at all is therefore EMPTY.
                        boolean emptyDatabase = true;
                        boolean containsConprm = false;
                        String conprmOwner = null;

                        for (int j = 0; j < tables.length; j++) {
                            SQLServerTable table = tables[j];

                            if (emptyDatabase && !tablesInModelDatabase.contains(table)) {
                                emptyDatabase = false;
                            }

                            // If more than one table answers isConPrm, the schema of the last one
                            // found is the one used as the owner.
                            if (table.isConPrm()) {
                                containsConprm = true;
                                conprmOwner = table.getSchema();
                                logger.debug("Database has CONPRM [owner={}]", conprmOwner);
                            }
                        }
                        // EMPTY wins over everything else. When CONPRM is absent from a database
                        // that is not empty, its state is NO_IGNITE_OBJECTS.
                        if (emptyDatabase) {
                            database.setState(DatabaseState.EMPTY);
                            logger.debug("Database is empty");
                        } else if (containsConprm) {
                            boolean checkConprmOwner = false;
                            if (isSysAdmin) {
                                if ("dbo".equals(conprmOwner)) {
                                    logger.debug("CONPRM owned by dbo (login is sysadmin)");
                                    checkConprmOwner = true;
                                } else {
                                    logger.debug("CONPRM not owned by dbo (login is sysadmin)");
                                    database.setState(DatabaseState.CONPRM_NOT_OWNED_BY_DBO);
                                }
                            } else {
                                if ("ignite".equals(conprmOwner)) {
                                    logger.debug("CONPRM owned by ignite (login is not sysadmin)");
                                    checkConprmOwner = true;
                                } else {
                                    logger.debug("CONPRM not owned by ignite (login is not sysadmin)");
                                    database.setState(DatabaseState.CONPRM_NOT_OWNED_BY_IGNITE);
                                }
                            }
                            if (checkConprmOwner) {
                                logger.debug("Getting Repository Version from CONPRM");
                                // The build number read from CONPRM is compared with 101000, which
                                // the log calls the current version. 0 means a partial install.
                                // 101000 also needs a creation status. A lower number is older and
                                // a higher one is newer. Example: 100500 gives
                                // REPOSITORY_OLDER_VERSION.
                                int buildNumber = sqlServerDao.getRepositoryVersion(database.getName(), conprmOwner);
                                if (buildNumber == 0) {
                                    logger.debug("No Repository Version found in CONPRM");
                                    database.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                } else if (buildNumber == 101000) {
                                    logger.debug("Getting Creation status from CONPRM");
                                    String creationStatus = sqlServerDao.getRepositoryCreationStatus(database.getName(),
                                        conprmOwner);
                                    // At the current build, a null or STARTED creation status
                                    // counts as a partial install. Any other non-null value counts
                                    // as a full install.
                                    if (creationStatus == null) {
                                        logger.debug("Creation status is not set");
                                        database.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                    } else if (creationStatus.equals("STARTED")) {
                                        logger.debug("Creation status is set to STARTED");
                                        database.setState(DatabaseState.PARTIAL_REPOSITORY_INSTALL);
                                    } else {
                                        logger.debug("Creation status is set to {}", creationStatus);
                                        database.setState(DatabaseState.FULL_REPOSITORY_INSTALL);
                                    }
                                } else if (buildNumber < 101000) {
                                    logger.debug("Repository Version is older than current [currentVersion={}, versionInDatabase={}]",
                                        101000, buildNumber);
                                    database.setState(DatabaseState.REPOSITORY_OLDER_VERSION);
                                } else {
                                    logger.debug("Repository Version is newer than current [currentVersion={}, versionInDatabase={}]",
                                        101000, buildNumber);
                                    database.setState(DatabaseState.REPOSITORY_NEWER_VERSION);
                                }
                            }
                        } else {
                            logger.debug("Database contains non-Repository objects");
                            database.setState(DatabaseState.NO_IGNITE_OBJECTS);
                        }
                    }
                }
            } catch (Exception e) {
                // This catch covers every DAO call for this database, so one unreadable database
                // does not stop the others from being classified.
                logger.debug("Error checking database state for {}", database.getName(), e);
                database.setState(DatabaseState.UNKNOWN);
            }
        }
    }

    @Override
    public DatabaseCreationTestResult testDatabaseCreation(String databaseName, String dataFilePath, String logFilePath) {
        logger.debug("Validating database {} for creation [dataFilePath={}, logFilePath={}]",
            databaseName, dataFilePath, logFilePath);


        /**
         * Check if database exists
         */
        logger.debug("Checking for existence of database {} in the SQL Server instance", databaseName);
        if (sqlServerDao.databaseExists(databaseName)) {
            logger.debug("Database exists");
            // An existing database name returns at once, and the file paths are never checked.
            return new DatabaseCreationTestResult(DatabaseCreationStatus.DATABASE_ALREADY_EXISTS, databaseName, dataFilePath, logFilePath);
        }

        /**
         * Check if files exist
         */
        try {
            logger.debug("Checking for existence of data/log files");
            boolean dataFileExists = sqlServerDao.fileExists(dataFilePath);
            boolean logFileExists = sqlServerDao.fileExists(logFilePath);
            // If either file exists, the result uses the constructor that takes both existence
            // flags, so the caller can tell which file clashed.
            if (dataFileExists || logFileExists) {
                if (dataFileExists) {
                    logger.debug("Data File {} already exists", dataFilePath);
                }
                if (logFileExists) {
                    logger.debug("Log File {} already exists", logFilePath);
                }
                return new DatabaseCreationTestResult(databaseName, dataFilePath, logFilePath, dataFileExists, logFileExists);
            }
        } catch (Exception e) {
            logger.debug("Error checking for existence of SQL Server database files [dataFile={}, logFile={}]: ", dataFilePath, logFilePath, e);
            // The exception is swallowed; the creation test below still runs.
        }
        /**
         * Try to create database with files
         */
        String testDatabaseName = null;
        String testDataFile = null;
        String testLogFile = null;
        try {
            // Finds a free test name by adding _test and a counter that starts at 1. Example: if
            // repo_test1 exists and repo_test2 does not, the test uses repo_test2 with data and
            // log paths ending in .test2. The real names are never used for the test.
            int testNumber = 1;
            String databaseNameSuffix = databaseName + "_test";
            boolean exists = true;
            while (exists) {
                testDatabaseName = databaseNameSuffix + testNumber;
                logger.debug("Checking for existence of test database {} in the SQL Server instance", testDatabaseName);
                exists = sqlServerDao.databaseExists(testDatabaseName);
                if (exists) {
                    testNumber++;
                }
            }
            testDataFile = dataFilePath + ".test" + testNumber;
            testLogFile = logFilePath + ".test" + testNumber;

            logger.debug("Testing database creation [databaseName={}, dataFilePath={}, logFilePath={}]",
                testDatabaseName, dataFilePath, logFilePath);
            // Only the create decides the outcome. If the drop fails it is only logged, and the
            // test still reports SUCCEEDED.
            sqlServerDao.createDatabase(testDatabaseName, testDataFile, testLogFile, false);
            try {
                logger.debug("Dropping test database {}", testDatabaseName);
                sqlServerDao.dropDatabase(testDatabaseName);
            } catch (Exception e) {
                logger.debug("Error dropping test database {}", testDatabaseName, e);
            }

        } catch (Exception e) {
            // Any failure while probing names or creating the database comes back in the result as
            // the exception, instead of being thrown to the caller.
            logger.debug("Database creation failed [testDatabaseName={}, testDataFile={}, testLogFile={}]:", testDatabaseName, testDataFile, testLogFile, e);
            return new DatabaseCreationTestResult(databaseName, dataFilePath, logFilePath, e);
        }
        return new DatabaseCreationTestResult(DatabaseCreationStatus.SUCCEEDED, databaseName, dataFilePath, logFilePath);
    }

    @Override
    protected void validateExistingMonitoringUser(ConnectionProperties properties, UserValidationResult result) {
        logger.debug("Validating existing monitoring user [{}] for sysadmin role", result.getUser());

        if (isSSOUser(properties)) {
            logger.debug("SSO User permissions will not be checked");
            return;
        }

        // The user name is trimmed and compared without case, so " SA " is also refused as the
        // monitoring user.
        if ("sa".equalsIgnoreCase(result.getUser().trim())) {
            logger.debug("User [{}] should not be used as monitoring user", result.getUser());
            result.addMissingRequirement(SqlServerUserConstraintsRequirement.SHOULD_NOT_BE_SA);
        } else if (!isValidMonitoringUser(properties, result)) {
            logger.debug("Monitoring user [{}] does not belong to sysadmin role", result.getUser());
        }
    }

    /**
     * Because && binds tighter than ||, the user counts as SSO either when the scheme is SSO, or
     * when the database is SQL Server and the credentials have neither a username nor a password.
     */
    private boolean isSSOUser(ConnectionProperties properties) {
        Credentials credentials = properties.getCredentials();

        return properties.getAuthenticationScheme() == AuthenticationSchema.SSO ||
               properties.getDatabaseType() == DatabaseType.SQLSERVER &&
               !CredentialsUtils.hasUsername(credentials) &&
               !CredentialsUtils.hasPassword(credentials);
    }

    /**
     * When no admin user is given, the check on both RDS and self-managed goes to the detailed
     * permission validation. With an admin user, RDS returns true with no further check, and
     * self-managed requires the connected login to be sysadmin.
     */
    private boolean isValidMonitoringUser(ConnectionProperties properties, UserValidationResult result) {
        boolean isValid = true;
        if (properties.isAmazonRDS()) {
            if (!properties.hasAdminUser()) {
                return hasMissingPermissions(properties, result);
            }
        } else {
            if (!properties.hasAdminUser()) {
                return hasMissingPermissions(properties, result);
            }
            isValid = hasPrivilegedRole();

            if (!isValid) {
                result.setStatus(UserStatus.INVALID_USER_IS_NOT_SYSADMIN);
            }
        }
        return isValid;
    }

    /**
     * Runs the monitoring validator on the converted properties, takes the key of the returned
     * pair, logs each missing requirement at warn level and copies it into result.
     */
    private boolean hasMissingPermissions(ConnectionProperties properties, UserValidationResult result) {
        (databaseMonitorValidationService.validateDatabaseForMonitoring(
                domainObjectsConverter.toDatabaseProperties(properties)).getKey())
                .getMissingMonitorRequirements().stream().peek(req -> logger.warn(req.getDescription()))
                .forEach(result::addMissingRequirement);
        if (result.isMissingRequirements()) {
            result.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
        }
        // If the MONITOR_VALIDATION_OVERRIDE repository parameter is true, the user is accepted
        // even with missing requirements. The INVALID_MONITORING_USER_PERMISSIONS status set just
        // before stays on the result.
        return parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE)
                .getBoolean() || !result.isMissingRequirements();
    }

    @Override
    public Exception validateUserCreation(String user, String password) {
        DatabaseVersion databaseVersion = getDatabaseVersion();
        String userName = getUserCreationTestUserName(user);

        logger.debug("Testing login creation [login={}]", userName);
        try {
            sqlServerDao.createLogin(userName, password, "master", databaseVersion);
            try {
                sqlServerDao.dropLogin(userName, databaseVersion);
            } catch (Exception e) {
                logger.debug("Error dropping test login [{}]", userName, e);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Override
    public UserValidationResult validateRepositoryUser(ConnectionProperties properties, String repository, String password, boolean isNew) {
        logger.debug("Validating Repository Login {} for SQL Server [isNew={}]", repository, isNew);

        UserValidationResult result = new UserValidationResult(repository, password, isNew);
        if (isNew) {
            if (isServerWindowsAuthenticationOnly()) {
                result.setStatus(UserStatus.INVALID_EXISTING_USER_REQUIRED);
            } else if (isExistingLogin(repository)) {
                logger.debug("Login already exists");
                result.setStatus(UserStatus.INVALID_USER_EXISTS);
            } else if (repository.contains("\\")) {
                logger.debug("Login contains \\: Invalid for new SQL Login");
                result.setStatus(UserStatus.INVALID_USER_NAME);
            } else if (validateUserNamePasswordLength(result, repository, password)) {
                // A failed test creation stores the exception and leaves the status as it was, so
                // callers must look at the user-creation exception as well as the status.
                Exception e = validateUserCreation(repository, password);
                if (e == null) {
                    logger.debug("Login is valid");
                    result.setStatus(UserStatus.VALID);
                } else {
                    logger.debug("Login creation test failed", e);
                    result.setUserCreationException(e);
                }
            }
        } else {
            validateExistingRepositoryUser(result, properties, repository, password);
            // The base validation can pass on a login that isExistingLogin cannot find by the
            // exact name given. That case is reported as INVALID_USER_NAME_CASE_SENSITIVE.
            if (result.getStatus() == UserStatus.VALID) {
                if (!isExistingLogin(repository)) {
                    result.setStatus(UserStatus.INVALID_USER_NAME_CASE_SENSITIVE);
                }
            }
        }
        return result;
    }

    @Override
    protected void validateExistingRepositoryUser(UserValidationResult result, ConnectionProperties properties, String repository, String password) {
        if ("sa".equalsIgnoreCase(result.getUser().trim())) {
            logger.debug("User [{}] is not allowed to be used for Repository", result.getUser());
            result.setStatus(UserStatus.INVALID_SA_USER);
            return;
        } else {
            super.validateExistingRepositoryUser(result, properties, repository, password);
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

    /**
     * The current and new connection properties and the isNewUser flag are passed on, but the
     * overload they reach ignores them and checks only the login name.
     */
    @Override
    public boolean isExistingAuthObject(ConnectionProperties currentProperties, ConnectionProperties newProperties, String user, boolean isNewUser) {
        //Currently checks for login only.
        return isExistingLogin(currentProperties, newProperties, user, isNewUser);
    }

    @Override
    public boolean isExistingLogin(String login) {
        if (login == null) {
            return true;
        }
        if (!login.contains("\\")) {
            return sqlServerDao.isExistingLogin(login);
        } else {
            SQLServerLogins logins = sqlServerDao.getLoginInfo(login);
            return logins.loginPathExists();
        }
    }

    @Override
    public boolean isExistingLogin(ConnectionProperties currentProperties, ConnectionProperties newProperties, String login, boolean isNewUser) {
        return isExistingLogin(login);
    }

    @Override
    public String loadCreateUserScript() {
        // Always throws, because SQL Server has no create-user script in this service.
        throw new UnsupportedOperationException("No createMonUser script created for Sql Server.");
    }

    @Override
    protected String getAdminRoleName() {
        return "sysadmin";
    }

    @Override
    public void initializeDatabaseForRepository(RepositoryCreationProperties repositoryProperties, WizardActionCollection actions) {
        logger.debug("Initializing SQL Server instance for Repository");
        DatabaseVersion databaseVersion = getDatabaseVersion();
        String databaseName = repositoryProperties.getDatabaseName();

        // Creating Repository database
        if (!sqlServerDao.databaseExists(databaseName)) {
            logger.debug("Creating database for Repository [name={}, dataFile={}, logFile={}]", databaseName, repositoryProperties.getDataFilePath(),
                repositoryProperties.getLogFilePath());
            actions.addInProgressAction("Creating Repository database " + databaseName);
            sqlServerDao.createDatabase(databaseName, repositoryProperties.getDataFilePath(), repositoryProperties.getLogFilePath(), true);
        } else {
            logger.debug("Repository database [{}] already exists", databaseName);
        }

        // Setting database RECOVERY model
        logger.debug("Setting database [{}] RECOVERY to SIMPLE", databaseName);
        // SIMPLE recovery is applied every time, even when the database already existed.
        sqlServerDao.setDatabaseParameter(databaseName, "RECOVERY", "SIMPLE");


        // Creating Repository login
        String loginName = repositoryProperties.getRepositoryUser();
        // A login with a backslash is never created here and is logged as already existing. It
        // must already be on the server.
        if (!loginName.contains("\\") && !isExistingLogin(loginName)) {
            logger.debug("Creating Login for Repository [loginName={}]", loginName);
            actions.addInProgressAction("Creating Repository login " + loginName);
            sqlServerDao.createLogin(loginName, repositoryProperties.getRepositoryPassword(), databaseName, databaseVersion);
        } else {
            logger.debug("Repository Login [{}] already exists", loginName);
        }

        // A sysadmin login needs no user, role or schema in the database. Those steps run only for
        // other logins, and they use the fixed user and schema name ignite.
        if (!sqlServerDao.isSysAdmin(loginName)) {
            // Creating Repository user in database
            if (!sqlServerDao.isExistingUser(databaseName, "ignite")) {
                logger.debug("Creating database user for Repository [databaseName={}, loginName={}, userName={}, schemaName={}]", databaseName, loginName,
                    "ignite", "ignite");
                actions.addInProgressAction("Creating Repository user in database");
                sqlServerDao.createDatabaseUser(databaseName, loginName, "ignite", "ignite",
                    "master", databaseVersion, null);
            } else {
                logger.debug("Ignite user in database [{}] already exists", databaseName);
            }
            // Adding Repository user to database owner role
            if (!sqlServerDao.isDatabaseRoleMember(databaseName, "ignite", "db_owner", "master")) {
                logger.debug("Adding database user to db_owner role [databaseName={}, userName={}]", databaseName, "ignite");
                actions.addInProgressAction("Adding Repository user to database owner role");
                sqlServerDao.addDatabaseRoleMember(databaseName, "ignite", "db_owner", "master");
            } else {
                logger.debug("Database user ignite already belong to db_owner role in {} database", databaseName);
            }
            // Schemas are created only when the major version is above 8. On major 8 the user and
            // role are set up without a schema.
            if (databaseVersion.getMajorVersionNumber() > 8) { // No sql server schemas prior to 2005
                // Creating Repository schema in database
                if (!sqlServerDao.isSchemaInDatabase(databaseName, "ignite")) {
                    logger.debug("Creating Repository schema in database [databaseName={}, schemaName={}]", databaseName, "ignite");
                    actions.addInProgressAction("Creating Repository schema in database");
                    sqlServerDao.createDatabaseSchema(databaseName, "ignite", "ignite", "master");
                } else {
                    logger.debug("Schema ignite already exists in {} database", databaseName);
                }
            }
        }
    }

    @Override
    public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties properties, WizardActionCollection actions){

        if (hasPrivilegedRole() || sqlServerDao.hasAlterAnyLoginPermission(properties.getAdministratorUser(), false)) {

            DatabaseVersion dbVersion = getDatabaseVersion();
            ConnectionProperties connectionProperties = properties.getConnectionProperties();

            if (properties.isRemoveDBObjects() || properties.isRemoveIgniteUser()) {

                actions.addInProgressAction("Removing database objects.");
                if (properties.isRemoveDBObjects()) {

                    DatabaseType databaseType = dbVersion.getDatabaseType();
                    try {
                        // Removing the extended events session is the only database-object removal
                        // done here. A failure only adds a warning that names the session.
                        removeExtendedEventsSessionIfApplicable(databaseType, dbVersion);
                    } catch (RuntimeException e) {
                        actions.addWarningAction("Unable to remove the [" + getDPADefaultSessionName() + "] extended event session.");
                    }

                }
                // This completion message is added whenever either flag is set, even when only the
                // user was to be removed.
                actions.addInProgressAction("Database objects removed.");

                if (properties.isRemoveIgniteUser()) {
                    actions.addInProgressAction("Removing monitoring user [" + connectionProperties.getUserName() + "] from monitored database instance.");

                    try {
                        // The user is removed before the login, and both are attempted even if the
                        // first fails.
                        removeMonUser(connectionProperties, dbVersion);
                    } catch (RuntimeException e) {
                        String msg = "Unable to remove the monitoring user [" + connectionProperties.getUserName() + "]. This user might contain non-Ignite objects and will need to be removed manually.";
                        logger.debug(msg, e);
                        actions.addWarningAction(msg);
                    }

                    try {
                        removeMonLogin(connectionProperties, dbVersion);
                    } catch (RuntimeException e) {
                        String msg = "Unable to remove the monitoring user login [" + connectionProperties.getUserName() + "]. This login will need to be removed manually.";
                        logger.debug(msg, e);
                        actions.addWarningAction(msg);
                    }

                    actions.addInProgressAction("Monitoring user clean-up is completed.");
                }
            }
        }

    }

    /**
     * The drop is attempted only if isExistingLogin finds the login, so a login that is already
     * gone is skipped quietly.
     */
    private void removeMonLogin(ConnectionProperties props, DatabaseVersion dbVersion) {

        if (isExistingLogin(props.getUserName())) {
            sqlServerDao.dropLogin(props.getUserName(), dbVersion);
        }

    }

    @Override
    public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties monitoringProperties, WizardActionCollection actions) {
        if (monitoringProperties.getAuthenticationSchema() == AuthenticationSchema.SSO) {
            logger.debug("Not initializing SQL Server instance for Monitoring using SSO user: {}", monitoringProperties);
            return;
        }
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            return;
        }
        logger.debug("Initializing SQL Server instance for Monitoring: {}", monitoringProperties);
        DatabaseVersion databaseVersion = getDatabaseVersion();
        // Creating Monitoring login
        String loginName = monitoringProperties.getMonitoringUser();
        // Only a new SQL login, one without a backslash, gets the sysadmin role. An existing login
        // or a name with a backslash still gets the RDS permission grants but no role membership.
        if (!loginName.contains("\\") && !sqlServerDao.isExistingLogin(loginName)) {
            logger.debug("Creating Login for Monitoring [loginName={}]", loginName);
            actions.addInProgressAction("Creating login for monitoring");
            sqlServerDao.createLogin(loginName, monitoringProperties.getMonitoringPassword(), "master", databaseVersion);

            grantMonitoringUserPermissions(monitoringProperties, actions, true);
        } else {
            logger.debug("Monitoring login [{}] already exists in database", loginName);

            grantMonitoringUserPermissions(monitoringProperties, actions, false);
        }

        String userName = loginName;

        // Create monitoring user on System Database
        if (!sqlServerDao.isExistingUser("master", userName)) {
            if (monitoringProperties.getAdminUserAvailable() && !monitoringProperties.isAmazonRDS()) {
                logger.debug("Creating monitoring user in master [loginName={}, userName={}]", loginName, userName);
                actions.addInProgressAction("Creating monitoring user in master");
                sqlServerDao.createDatabaseUser("master", loginName, userName, null, "master", databaseVersion, null);
            }
        } else {
            logger.debug("Monitoring user [{}] already exists in master", userName);
        }

        if (monitoringProperties.getAdminUserAvailable()) {
            // Major version 8 gets SELECT on master..sysprocesses. Later versions get SELECT on
            // fn_get_sql and VIEW SERVER STATE. On RDS both grants are skipped, but for major 8
            // the progress message is still added.
            if (databaseVersion.getMajorVersionNumber() == 8) {
                logger.debug("Granting select on master..sysprocesses to monitoring user [userName={}]", userName);
                actions.addInProgressAction("Granting permissions to monitoring user");
                if (!monitoringProperties.isAmazonRDS()) {
                    sqlServerDao.grantSelectToUser("master..sysprocesses", userName);
                }
            } else {
                if (!monitoringProperties.isAmazonRDS()) {
                    logger.debug("Granting select on fn_get_sql and view SERVER STATE to monitoring user [userName={}]", userName);
                    actions.addInProgressAction("Granting permissions to monitoring user");
                    logger.debug("granting 'select to fn_get_sql' to [loginName={}]", loginName);
                    sqlServerDao.grantSelectToUser("fn_get_sql", userName);

                    // If user does not exists as a direct SQL Server login, then
                    // use its permission path. To do this, grab first element from SQLServerLogins.
                    String toUser = userName;
                    // For a name with a backslash that has no direct login, the grant goes to the
                    // permission path of the first entry that getLoginInfo returns.
                    if (toUser.contains("\\")) {
                        SQLServerLogins logins = sqlServerDao.getLoginInfo(toUser);
                        if (!logins.directLoginExists()) {
                            toUser = logins.getLogins()[0].getPermissionPath();
                            logger.debug("Using permission path [{}] to grant view SERVER STATE", toUser);
                        }
                    }
                    sqlServerDao.grantViewServerStateToUser(toUser, false);
                }
            }
        }
    }

    @Override
    public boolean hasPrivilegedRole() {
        return sqlServerDao.isSysAdmin();
    }

    /**
     * On RDS it grants three VIEW permissions and processadmin membership whatever addToRole is.
     * Elsewhere it adds the login to sysadmin, but only when addToRole is true, which the caller
     * passes only for a login it just created.
     */
    private void grantMonitoringUserPermissions(MonitoredDatabaseRegistrationProperties monitoringProperties, WizardActionCollection actions, boolean addToRole) {
        String loginName = monitoringProperties.getMonitoringUser();
        if (monitoringProperties.isAmazonRDS()) {

            logger.debug("Granting server-level permission 'view server state' to [loginName={}]", loginName);
            actions.addInProgressAction("Granting server-level permission 'view server state' to monitoring user");
            sqlServerDao.grantViewServerStateToUser(loginName, false);

            logger.debug("Granting server-level permission 'view any definition' to [loginName={}]", loginName);
            actions.addInProgressAction("Granting server-level permission 'view any definition' to monitoring user");
            sqlServerDao.grantViewAnyDefinitionToUser(loginName, false);

            logger.debug("Granting server-level permission 'view any database' to [loginName={}]", loginName);
            actions.addInProgressAction("Granting server-level permission 'view any database' to monitoring user");
            sqlServerDao.grantViewAnyDatabaseToUser(loginName, false);

            logger.debug("Adding {} login to server-level role {}.", loginName, "processadmin");
            actions.addInProgressAction("Adding " + loginName + " login to server-level role processadmin");
            try {
                sqlServerDao.addServerRoleMember(loginName, "processadmin", getDatabaseVersion());
            } catch (TransientDataAccessResourceException rae) {
                SQLException rootSQLException = ExceptionUtils.getRootSQLException(rae);
                String rootMessage;
                if (rootSQLException == null) {
                    Throwable rootThrowable = ExceptionUtils.getRootException(rae);
                    if (rootThrowable != null) {
                        rootMessage = rootThrowable.getLocalizedMessage();
                    } else {
                        rootMessage = rae.getLocalizedMessage();
                    }
                } else {
                    rootMessage = rootSQLException.getLocalizedMessage();
                }

                String msg = "Could not add " + loginName + " login to server-level role processadmin. : " + rootMessage;
                actions.addWarningAction(msg);
                // The message is Java-escaped and any carriage return or newline is replaced with
                // a space, so it is written as a single log line.
                logger.warn("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " "));
            }
        } else {
            if (addToRole) {
                logger.debug("Adding login to sysadmin role [loginName={}]", loginName);
                actions.addInProgressAction("Adding login to sysadmin role");
                sqlServerDao.addServerRoleMember(loginName, "sysadmin", getDatabaseVersion());
            }
        }
    }

    @Override
    public void validateRepoUserDBPermissions(ConnectionProperties currentProperties, String newUser, String newPassword, String database, boolean isNew,
        UserValidationResult result) {
    }

    @Override
    protected DatabaseStatus getNotPrivilegedUserStatus() {
        // The status reported when the user is not privileged, for callers in the base class.
        return DatabaseStatus.NON_ADMIN_USER;
    }
}
