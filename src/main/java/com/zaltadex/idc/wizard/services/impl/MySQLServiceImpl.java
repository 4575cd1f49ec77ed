/*
 * Runs the MySQL-specific steps of the setup wizard. It validates repository and monitoring users,
 * creates the repository database and login, and creates the monitoring user or grants it
 * privileges. It also checks administrator privileges, read-only state and whether the server
 * looks like Amazon RDS. Almost all SQL goes through the injected MySQLSetupDao; methods open a
 * connection with the inherited getDataSource before DAO calls and release it with closeDataSource
 * in finally blocks. isExistingUser is the central step: it probes for a user and writes the
 * resolved MySQL user host onto the connection properties, which later create, grant and drop
 * calls use. The DAO, health check and credentials service must be set through the setters before
 * any method runs, because the fields are used without null checks.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.wizard.dao.MySQLSetupDao;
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
import com.zaltadex.idc.wizard.healthcheck.DatabaseHealthCheck;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.MySQLService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.CredentialsUtils;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class MySQLServiceImpl extends AbstractDatabaseService implements MySQLService
{
    /**
     * The basedir and datadir values are tested with startsWith against these prefixes, and an
     * instance counts as RDS only when both match.
     */
    private static final String MYSQL_GLOBALVAR_BASEDIR_STR = "basedir";
    private static final String MYSQL_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR = "/rdsdbbin";
    private static final String MYSQL_GLOBALVAR_DATADIR_STR = "datadir";
    private static final String MYSQL_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR = "/rdsdbdata";
    /**
     * isReadOnly reads both variables and treats an exact string match with "1" as true; any other
     * text, such as "ON", counts as false.
     */
    private static final String MYSQL_GLOBALVAR_READ_ONLY = "read_only";
    private static final String MYSQL_GLOBALVAR_INNODB_READ_ONLY = "innodb_read_only";
    private static final String MYSQL_GLOBALVAR_READ_ONLY_TRUE_VALUE = "1";
    /**
     * Every query, grant, create and drop in this class is delegated to this DAO, so it must be
     * injected before any method is called.
     */
    private MySQLSetupDao mysqlDao;
    private DatabaseHealthCheck mySQLHealthCheck;

    public void setMySqlSetupDao(MySQLSetupDao mysqlDao)
    {
        this.mysqlDao = mysqlDao;
    }

    public void setMySqlHealthCheck(DatabaseHealthCheck mySQLHealthCheck)
    {
        this.mySQLHealthCheck = mySQLHealthCheck;
    }

    /**
     * credentialsService is declared in the superclass; initializeDatabaseForRepository uses it
     * inside the credentials supplier it hands to the administrator connection properties.
     */
    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    @Override
    public String getUUID(ConnectionProperties properties)
    {
        // Fall back to machine name and port when the server reports no UUID.
        String uuid = mysqlDao.getUUID();

        if (StringUtils.isEmpty(uuid))
        {
            // When the DAO returns null or an empty UUID, the identifier becomes the DAO-reported
            // machine name joined to the port, for example machine "dbhost" and port "3306" give
            // "dbhost:3306".
            uuid = getMachineName() + ":" + properties.getPort();
        }

        return uuid;
    }

    @Override
    public String getSystemDatabase()
    {
        return null;
    }

    @Override
    public String getSystemDatabaseForWizards()
    {
        return null;
    }

    @Override
    public UserValidationResult validateRepositoryUser(ConnectionProperties properties, String userName, String password,
            boolean isNew)
    {
        logger.debug("Validating Repository Login {} for MySQL [isNew={}]", userName, isNew);
        // The result starts as VALID, and the branches below only downgrade it or attach an
        // exception, so a path that sets nothing leaves it valid.
        UserValidationResult result = new UserValidationResult(userName, password, isNew);
        result.setStatus(UserStatus.VALID);

        // The candidate credentials go on a clone so the administrator properties still connect as
        // the administrator; isExistingUser connects with properties and probes with
        // userProperties.
        ConnectionProperties userProperties = properties.cloneProperties();
        userProperties.setCredentialsSupplier(() -> new CredentialsImpl(userName, password));

        // Besides the boolean, this call writes the resolved MySQL user host onto userProperties;
        // that host is copied back to the caller below.
        boolean existingUser = isExistingUser(properties, userProperties, isNew);
        logger.debug("Repository user {} exists: {}", userName, existingUser);

        // Four outcomes: new and existing gives INVALID_USER_EXISTS; new and absent gives a length
        // check plus a trial create/drop; not new and existing gives a login test; not new and
        // absent gives INVALID_USER_DOES_NOT_EXIST.
        if (isNew)
        {
            if (existingUser)
            {
                logger.debug("Repository user validation failed - User specified as new");
                result.setStatus(UserStatus.INVALID_USER_EXISTS);
            }
            else if (validateUserNamePasswordLength(result, userName, password))
            {
                try
                {
                    if (validateUserCreation(userName, password))
                    {
                        result.setStatus(UserStatus.VALID);
                    }
                }
                catch (Exception e)
                {
                    logger.debug("Error during user creation test", e);
                    result.setUserCreationException(e);
                }
            }
        }
        else
        {
            if (existingUser)
            {
                validateExistingUserForRepository(result, userProperties, userName);
            }
            else
            {
                logger.debug("Repository user validation failed - User specified as existing");
                result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
            }
        }

        // For MySQL connections, the host found on the clone is copied onto the caller's
        // properties, so later create and grant steps target the same user@host pair.
        if (properties.getDatabaseType() == DatabaseType.MYSQL)
        {
            if (userProperties.getMySQLUserHost() != null)
            {
                properties.setMySQLUserHost(userProperties.getMySQLUserHost());
            }
        }

        return result;
    }

    /**
     * Logs in as the candidate user to confirm an existing repository login works, and maps each
     * failure type to a status on the result.
     */
    private void validateExistingUserForRepository(UserValidationResult result, ConnectionProperties properties, String userName)
    {
        logger.debug("Testing connection to database as Repository user {}", userName);
        SingleConnectionDataSource source = null;
        try
        {
            // A successful getDataSource call means the login worked; the DAO then reports the
            // host MySQL matched for this connection.
            source = getDataSource(properties, 120);
            logger.debug("Successfully connected as '{}'@'{}'", userName,
                    mysqlDao.getHostFromCurrentUser());
            result.setStatus(UserStatus.VALID);
        }
        catch (CredentialsException e)
        {
            // The credentials could not be fetched, so no connection was attempted; the exception
            // is kept for display.
            result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
            result.setCredentialsException(e);
        }
        catch (DatabaseConnectionException e)
        {
            logger.debug("Connection test as Repository user failed", e);
            // Only an INVALID_USER failure is turned into a status; any other connection failure
            // is stored as an exception and the status stays VALID.
            if (e.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER)
            {
                result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
            }
            else
            {
                result.setConnectionException(e);
            }
        }
        finally
        {
            // source stays null when getDataSource threw, so there is nothing to close.
            if (source != null)
            {
                closeDataSource(properties, source);
            }
        }
    }

    @Override
    public boolean isValidVersionForRepository(DatabaseVersion version)
    {
        // The repository needs MySQL 5.6.10 or later as judged by equalsOrGreater; for example
        // 5.6.9 is rejected and 5.7.0 is accepted.
        return version.equalsOrGreater(new int[]{5, 6, 10});
    }

    @Override
    public boolean isValidVersionForMonitoring(DatabaseVersion version, ConnectionProperties properties)
    {
        return true; // All versions of MySQL are valid for monitoring.
    }

    @Override
    public HealthCheckResults runHealthChecks()
    {
        logger.debug("Running database health checks on MySQL database");
        return mySQLHealthCheck.runChecks();
    }

    @Override
    public DatabaseType getSupportedDatabaseType()
    {
        return DatabaseType.MYSQL;
    }

    @Override
    public int getMaximumUserNameLength()
    {
        // validateUserCreation also uses this limit, shortening trial user names so that name plus
        // numeric suffix fits in 16 characters.
        return 16;
    }

    @Override
    public int getMaximumPasswordLength()
    {
        return 128;
    }

    @Override
    public void initializeDatabaseForRepository(RepositoryCreationProperties properties, WizardActionCollection collection)
    {
        logger.debug("Initializing MySQL instance for Repository");

        // These flags record what this call itself created, so the rollback after a failed grant
        // drops only those objects and never a database or login that already existed.
        boolean databaseCreated = false;
        boolean loginCreated = false;

        // Without an administrator, nothing is created or granted; the else branch only tries to
        // switch the existing database to UTF-8.
        if (properties.getAdminUserAvailable() == true)
        {
            DatabaseVersion databaseVersion = getDatabaseVersion();
            String databaseName = properties.getDatabaseName();

            // Create the database if it doesn't already exist.
            if (! mysqlDao.databaseExists(databaseName))
            {
                logger.debug("Creating database for Repository [name={}]", databaseName);
                collection.addInProgressAction("Creating Repository database " + databaseName);
                // Exceptions from creating the database or the user are not caught in this method
                // and reach the caller.
                mysqlDao.createDatabase(databaseName);
                databaseCreated = true;
            }
            else
            {
                logger.debug("Repository database [{}] already exists", databaseName);
            }

            String repositoryUser = properties.getRepositoryUser();
            // The administrator properties get a credentials supplier backed by credentialsService
            // only when the credentials initializer's check for REPOSITORY is true; otherwise the
            // supplier is null.
            ConnectionProperties connectionPropertiesForAdministrator = properties
                    .getConnectionPropertiesForAdministrator(credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY)
                            ? () -> credentialsService.getCredentials(properties.getCredentialsQuery())
                            : null);
            ConnectionProperties repositoryOwnerConnectionProperties = properties.getRepositoryOwnerConnectionProperties();
            // Clearing the database name on both property sets makes the connections target the
            // server itself rather than one database.
            connectionPropertiesForAdministrator.setDatabaseName(null);
            repositoryOwnerConnectionProperties.setDatabaseName(null);
            // If the user already exists, it doesn't need to be created
            if (! isExistingUser(connectionPropertiesForAdministrator, repositoryOwnerConnectionProperties, properties.isNewUser()))
            {
                logger.debug("Creating Login for Repository [loginName={}]", repositoryUser);
                collection.addInProgressAction("Creating Repository login " + repositoryUser);
                mysqlDao.createDatabaseUser(repositoryUser, properties.getmySqlUserHost(), properties.getRepositoryPassword(), databaseVersion);
                loginCreated = true;
            }
            else
            {
                logger.debug("Repository Login [{}] already exists", repositoryUser);
            }

            try
            {
                // Any exception thrown from here, including a failed grant, goes to the rollback
                // below; a failed charset change is caught inside and only logged.
                grantRepositoryUserPermissions(properties, collection);

                if (! databaseCreated)      // Only change the UTF-8 Character Set and Collation
                                            // if the database was not created here.
                {
                    try
                    {
                        logger.info("Changing Repository database to character set=UTF-8; collate=utf8_unicode_ci");
                        collection.addInProgressAction("Changing Repository database character set and collatation");
                        mysqlDao.alterDatabaseSetUTF8(databaseName);
                    }
                    catch (Exception e)
                    {
                        logger.warn("Unable to change Repository database to character set=UTF-8; collate=utf8_unicode_ci", e);
                    }
                }
            }
            catch (Exception e)
            {
                // For some reason, granting database permissions to the user failed.  Drop the user
                // and database, but only if they were created here!
                logger.error("Unable to grant database permissions to [userName={}]. "
                        + "Verify the Privileged User can 'GRANT ALL to <DATABASE>.*.", repositoryUser);
                // The rollback drops the login before the database, then records a failed action
                // carrying the original exception.
                if (loginCreated)
                {
                    logger.info("Dropping Login for Repository [loginName={}]", repositoryUser);
                    collection.addInProgressAction("Dropping Repository login " + repositoryUser);
                    mysqlDao.dropDatabaseUser(repositoryUser, properties.getmySqlUserHost(), databaseVersion);
                }
                if (databaseCreated)
                {
                    logger.info("Dropping database for Repository [name={}]", databaseName);
                    collection.addInProgressAction("Dropping Repository database " + databaseName);
                    mysqlDao.dropDatabase(databaseName);
                }
                collection.addFailedAction("Could not grant database permissions to Repository user.  "
                        + "Verify the Privileged User can 'GRANT ALL to <DATABASE>.*", e);
            }
        }
        else
        {
            // This branch has no administrator connection; a failure to change the charset is
            // logged as a warning and the method ends normally.
            try
            {
                String databaseName = properties.getDatabaseName();
                mysqlDao.alterDatabaseSetUTF8(databaseName);
            }
            catch (Exception e)
            {
                logger.warn("Unable to change Repository database to character set= UTF-8; collate=utf8_unicode_ci", e);
            }
        }
    }

    @Override
    public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties properties, WizardActionCollection collection)
    {
        logger.debug("Initializing MySQL instance for Monitoring: {}", properties);

        // The method returns at once, creating and granting nothing, when the credentials
        // initializer's check for DATABASE is true.
        if ( credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) return;

        DatabaseVersion databaseVersion = getDatabaseVersion();
        SingleConnectionDataSource source = null;
        ConnectionProperties administratorProperties = null;

        try
        {
            administratorProperties = properties.getConnectionPropertiesForAdministrator(null);
            // The administrator connection stays open while the user is checked, created and
            // granted, and the finally block closes it.
            source = getDataSource(administratorProperties);

            // A user that does not exist is created and then granted with isNewUser true; an
            // existing user is granted only when administrator credentials are available.
            if (!isExistingUser(administratorProperties, properties.getConnectionPropertiesForMonitoringUser(null),
                    properties.isMonitoringUserNew()))
            {
                logger.debug("Creating User for Monitoring [userName={}]", properties.getMonitoringUser());
                collection.addInProgressAction("Creating user for monitoring");
                mysqlDao.createDatabaseUser(properties.getMonitoringUser(), properties.getmySqlUserHost(), properties.getMonitoringPassword(), databaseVersion);
                grantMonitoringUserPermissions(properties, collection, true);
            }
            else
            {
                // The user already exists.  Only grant permissions.
                logger.debug("Monitoring login [{}] already exists in database", properties.getMonitoringUser());
                grantMonitoringUserPermissions(properties, collection, false);
            }
        }
        finally
        {
            closeDataSource(administratorProperties, source);
        }
    }

    @Override
    public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties properties, WizardActionCollection collection)
    {
        DatabaseVersion databaseVersion = getDatabaseVersion();

        // Only the isRemoveIgniteUser flag leads to any action in this method.
        if (properties.isRemoveDBObjects() || properties.isRemoveIgniteUser())
        {
            ConnectionProperties connectionProperties = properties.getConnectionProperties();

            if (properties.isRemoveIgniteUser())
            {
                collection.addInProgressAction("Looking for monitoring user [" + connectionProperties.getUserName() + "].");

                String host = "";
                try
                {
                    // The same properties are passed as both the administrator and the user, with
                    // isNew false, so no trial creation runs and the call resolves the host of the
                    // connected user.
                    if(isExistingUser(connectionProperties, connectionProperties, false))
                    {
                        host = connectionProperties.getMySQLUserHost();
                        collection.addInProgressAction("Removing monitoring user [" + connectionProperties.getUserName()
                                + "@" + host + "] from monitored database instance.");
                        // The DROP USER is aimed at the user@host pair that isExistingUser just
                        // resolved.
                        mysqlDao.dropDatabaseUser(connectionProperties.getUserName(), host, databaseVersion);
                    }

                }
                catch (RuntimeException e)
                {
                    logger.debug("Unable to remove the monitoring user [{}@{}]. This user might contain non-DPA objects"
                            + " and will need to be removed manually.", connectionProperties.getUserName(), host, e);
                    collection.addWarningAction("Unable to remove the monitoring user [" + connectionProperties.getUserName()
                            + "@" + host + "]. This user might contain non-DPA objects"
                            + " and will need to be removed manually.");
                }

                // This progress message is added whether or not the user was found or dropped.
                collection.addInProgressAction("Monitoring user clean-up is completed.");
            }
        }
    }

    @Override
    public String getMachineName()
    {
        return mysqlDao.getMachineName();
    }

    @Override
    public String getDatabaseIdentifierName()
    {
        return mysqlDao.getServerName();
    }

    @Override
    public boolean isExistingAuthObject(String s) {
        // The single-argument form reports false for every identifier.
        return false;
    }

    @Override
    public boolean isExistingAuthObject(ConnectionProperties properties,
                                        ConnectionProperties authUserProperties,
                                        String authObjectIdentifier,
                                        boolean isNewUser) {
        // The authorization object identifier is ignored; for MySQL the check is purely whether
        // the user exists.
        return isExistingUser(properties, authUserProperties, isNewUser);
    }

    @Override
    public boolean supportsRepositories()
    {
        return true;
    }

    @Override
    public boolean isValidAdminUser(ConnectionProperties properties, AbstractDatabaseValidationResult result)
    {
        boolean valid = true;

        // Get the current instance on Amazon RDS
        boolean isInstanceAmazonRDS = false;
        boolean instanceBasedirForAmazonRDS = false;
        boolean instanceDatadirForAmazonRDS = false;
        // A failed query, or a null variable value that makes startsWith throw, leaves both flags
        // false, so the instance is then treated as self-managed.
        try
        {
            logger.trace("Determining if the MySQL instance is running on Amazon RDS.");
            instanceBasedirForAmazonRDS = mysqlDao.getGlobalVariable(MYSQL_GLOBALVAR_BASEDIR_STR).startsWith(
                    MYSQL_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR);
            instanceDatadirForAmazonRDS = mysqlDao.getGlobalVariable(MYSQL_GLOBALVAR_DATADIR_STR).startsWith(
                    MYSQL_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR);
        }
        catch (Exception e)
        {
            logger.trace("Unable to determine if MySQL is running on Amazon RDS.", e);
        }

        if (instanceBasedirForAmazonRDS == true && instanceDatadirForAmazonRDS == true)
        {
            isInstanceAmazonRDS = true;
            logger.trace("The MySQL instance appears to be running on Amazon RDS.");
        }
        else
        {
            logger.trace("The MySQL instance appears to be Self-Managed.");
        }

        // Now check if the user's instance selection matches what should be allowed.
        if (properties.isAmazonRDS())
        {
            logger.trace("The MySQL instance was chosen to be used as an Amazon RDS instance.");
            if (isInstanceAmazonRDS == false)
            {
                result.setSubStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS);
            }
        }
        else
        {
            logger.trace("The MySQL instance was chosen to be used as a Self-Managed instance.");
            if (isInstanceAmazonRDS == true)
            {
                result.setSubStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS);
            }
        }

        // With an administrator user, the privilege checks depend on the task: monitoring setup
        // needs CREATE USER, PROCESS, SELECT and UPDATE, and repository creation needs CREATE
        // USER, DROP and CREATE.
        if (properties.hasAdminUser())
        {
            DatabaseVersion databaseVersion = getDatabaseVersion();
            String userName = properties.getUserName();

            boolean hasPerm1 = false, hasPerm2 = false, hasPerm3 = false, hasPerm4 = false;
            String mySqlUserHost = properties.getMySQLUserHost();

            // All privileged user credentials need the following:
            if (mysqlDao.hasCreateUserPrivileges(userName, mySqlUserHost, databaseVersion))
            {
                if (! properties.isCreateRepository())
                {
                    if (mysqlDao.hasGlobalProcessPrivileges(userName, mySqlUserHost, databaseVersion, true))
                    {
                        // Check all-database select privs (check perf_schema-specific only if global fails)
                        hasPerm1 = mysqlDao.hasGlobalSelectPrivileges(userName, mySqlUserHost, databaseVersion, true);
                        if (! hasPerm1)
                        {
                            hasPerm1 = mysqlDao.hasPSSelectPrivileges(userName, mySqlUserHost, databaseVersion, true);
                            if (! hasPerm1)
                                logger.warn("User specified as the privileged-user does not have 'select' "
                                        + "privileges on 'performance_schema.*'.");
                        }

                        // Check all-database update privs (check perf_schema-specific only if global fails)
                        hasPerm2 = mysqlDao.hasGlobalUpdatePrivileges(userName, mySqlUserHost, databaseVersion, true);
                        if (! hasPerm2)
                        {
                            hasPerm2 = mysqlDao.hasPSUpdatePrivileges(userName, mySqlUserHost, databaseVersion, true);
                            if (! hasPerm2)
                                logger.warn("Privileged user does not have 'update' privileges on 'performance_schema.*'.");
                        }
                    }
                    else
                    {
                        // Without PROCESS, hasPerm1 and hasPerm2 are never checked and stay false,
                        // so monitoring validation fails.
                        logger.warn("User specified as the privileged-user does not have 'process' privileges.");
                    }
                }
                else
                {
                    hasPerm3 = mysqlDao.hasDropPrivileges(userName, mySqlUserHost, databaseVersion);
                    if (! hasPerm3)
                        logger.warn("User specified as the privileged-user does not have 'drop' privileges.");

                    hasPerm4 = mysqlDao.hasCreatePrivileges(userName, mySqlUserHost, databaseVersion);
                    if (! hasPerm4)
                        logger.warn("User specified as the privileged-user does not have 'create' privileges.");
                }
            }
            else
            {
                logger.warn("User specified as the privileged-user does not have 'create user' privileges.");
            }

            // Only the flags for the chosen task are combined; for example, creating a repository
            // with DROP and CREATE present is valid even though hasPerm1 and hasPerm2 are false.
            if (! properties.isCreateRepository())
            {
                valid = hasPerm1 && hasPerm2 && true;
            }
            else
            {
                valid = true && hasPerm3 && hasPerm4;
            }

            if (! valid)
            {
                result.setStatus(DatabaseStatus.NON_ADMIN_USER);
            }
        }
        else if (! properties.isCreateRepository())
        {
            // Without an administrator and when not creating a repository, the supplied
            // credentials are validated as an existing monitoring user; if an administrator is
            // absent and a repository is being created, valid stays true.
            Credentials credentials = properties.getCredentials();
            UserValidationResult monitoringUserResult = new UserValidationResult(
                    ConnectionProperties.getUser(CredentialsUtils.getUsername(credentials)),
                    CredentialsUtils.getPasswordString(credentials),
                    null, false);
            // Starting at VALID means any status change made by validateExistingMonitoringUser
            // counts as a failure below.
            monitoringUserResult.setStatus(UserStatus.VALID);
            validateExistingMonitoringUser(properties, monitoringUserResult);

            if (monitoringUserResult.getStatus() != UserStatus.VALID)
            {
                result.setStatus(DatabaseStatus.NON_MONITORING_USER);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Accepts a repoint only when the detected instance kind differs from the one recorded in
     * properties, that is, a move between self-managed and RDS. Example: properties say RDS and
     * the new instance is self-managed, so the result is VALID and true; the same kind returns
     * false and leaves result untouched.
     */
    @Override
    public boolean validateRepointDirection(ConnectionProperties properties, AbstractWizardPropertyBean returnProperties, AbstractDatabaseValidationResult result)
    {
        boolean valid = false;

        // Get the current instance on Amazon RDS
        boolean isInstanceAmazonRDS = false;
        boolean instanceBasedirForAmazonRDS = false;
        boolean instanceDatadirForAmazonRDS = false;
        try
        {
            logger.trace("Determining if the MySQL instance is running on Amazon RDS.");
            instanceBasedirForAmazonRDS = mysqlDao.getGlobalVariable(MYSQL_GLOBALVAR_BASEDIR_STR).startsWith(
                    MYSQL_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR);
            instanceDatadirForAmazonRDS = mysqlDao.getGlobalVariable(MYSQL_GLOBALVAR_DATADIR_STR).startsWith(
                    MYSQL_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR);
        }
        catch (Exception e)
        {
            logger.trace("Unable to determine if MySQL is running on Amazon RDS.", e);
        }

        if (instanceBasedirForAmazonRDS == true && instanceDatadirForAmazonRDS == true)
        {
            isInstanceAmazonRDS = true;
            // The detected kind is written to returnProperties in both branches, whether or not
            // the repoint is accepted.
            returnProperties.setAmazonRDS(true);
            logger.trace("The repointed MySQL instance appears to be running on Amazon RDS.");
        }
        else
        {
            returnProperties.setAmazonRDS(false);
            logger.trace("The repointed MySQL instance appears to be Self-Managed.");
        }

        // Now check if the user's instance selection matches what should be allowed.
        if (properties.isAmazonRDS())
        {
            if (isInstanceAmazonRDS == false)
            {
                result.setStatus(DatabaseStatus.VALID);
                valid = true;
                logger.debug("MySQL repoint from Amazon RDS to Self-Managed.");
            }
        }
        else
        {
            if (isInstanceAmazonRDS == true)
            {
                result.setStatus(DatabaseStatus.VALID);
                valid = true;
                logger.debug("MySQL repoint from Self-Managed to Amazon RDS.");
            }
        }
        return valid;
    }

    @Override
    public String loadCreateUserScript()
    {
        String path = "resources/database/MySQL/createMonUser.sql";
        String createUserScript = FileUtils.getFileContents(path);
        // Windows line endings in the script are normalized to line feeds before the placeholder
        // substitution.
        createUserScript = createUserScript.replaceAll(StringUtils.getCarriageReturnLineFeed(), StringUtils.getLineFeed());

        String dpaIP = null;
        try
        {
            // A failure to find the server address is only logged, and the script is then returned
            // with its <IP> placeholder unchanged.
            dpaIP = ServerInfoUtils.getIP();
        }
        catch (Exception e)
        {
            logger.debug("IP address of DPA could not be determined.  MySQL create-user script will not have IP field replaced.");
        }

        if (dpaIP != null && dpaIP.isEmpty() == false)
        {
            // Every <IP> occurrence is replaced; an empty address is treated like a missing one
            // and leaves the placeholder in place.
            createUserScript = createUserScript.replaceAll("<IP>", dpaIP);
        }

        return createUserScript;
    }

    /* (non-Javadoc)
     * @see com.zaltadex.idc.wizard.services.DatabaseService#getDatabases(java.lang.String)
     */
    @Override
    public Map<String, DatabaseState> getDatabases(String login)
    {
        // The login is only logged; the DAO decides which databases are listed, and
        // setDatabaseStates then overwrites every state in the map.
        logger.debug("Retrieving MySQL databases for login {}", login);
        Map<String, DatabaseState> databases = mysqlDao.getEmptyDatabases();
        setDatabaseStates(databases);

        return databases;
    }

    @Override
    public DatabaseCreationTestResult testDatabaseCreation(String databaseName)
    {
        logger.debug("Validating database {} for creation", databaseName);

        // See if that database already exists in the instance.
        logger.debug("Checking for existence of database {} in the MySQLServer instance", databaseName);
        // A name that already exists is reported as DATABASE_ALREADY_EXISTS at once, without
        // testing create and drop privileges.
        if (mysqlDao.databaseExists(databaseName))

        {
            logger.debug("Database exists");
            return new DatabaseCreationTestResult(DatabaseCreationStatus.DATABASE_ALREADY_EXISTS, databaseName);
        }

        // Now try to create a test database to make sure we have privileges to create and drop
        // databases.
        String testDatabaseName = null;
        try
        {
            int i = 1;
            // Trial names are the requested name plus "_test" and a counter starting at 1; for
            // "repo", if repo_test1 exists the loop tries repo_test2, and so on until a free name
            // is found.
            String testDbNamePrefix = databaseName + "_test";
            boolean isDuplicate = true;

            // Calculate a unused test database name.
            while (isDuplicate)
            {
                testDatabaseName = testDbNamePrefix + i;
                logger.debug("Checking for existence of test database {} in the MySQL instance", testDatabaseName);
                isDuplicate = mysqlDao.databaseExists(testDatabaseName);
                if (isDuplicate)
                {
                    i++;
                }
            }

            // Great, so create it!
            logger.debug("Testing database creation [databaseName={}]", testDatabaseName);
            mysqlDao.createDatabase(testDatabaseName);

            // It created, so drop it!
            try
            {
                logger.debug("Dropping test database {}", testDatabaseName);
                // A failed drop is only logged, and the test still reports SUCCEEDED because
                // creation proved the privilege.
                mysqlDao.dropDatabase(testDatabaseName);
            }
            catch (Exception e)
            {
                logger.debug("Error dropping test database {}", testDatabaseName, e);
            }

            return new DatabaseCreationTestResult(DatabaseCreationStatus.SUCCEEDED, databaseName);
        }
        catch (Exception e)
        {
            logger.debug("Database creation failed [testDatabaseName={}]", testDatabaseName);
            // Any failure from the existence probes or the CREATE DATABASE ends up here, with the
            // exception attached to the result.
            return new DatabaseCreationTestResult(databaseName, e);
        }
    }

    @Override
    public int getMaximumDatabaseNameLength()
    {
        return 64;
    }

    @Override
    public void validateRepoUserDBPermissions(ConnectionProperties properties, String userName, String password, String host,
            boolean isNew, UserValidationResult result)
    {
        logger.debug("Validating MySQL Repository User database permissions for user '{}' [isNew={}]", userName, isNew);
        // No permission query is issued; the status is set to VALID for every input, and only the
        // user name and isNew appear in the log.
        result.setStatus(UserStatus.VALID);
    }

    /**
     * Tests an already provided monitoring user without creating any users.
     *
     * @param result The asynchronous action result that is updated.
     * @param properties Connection properties to database instance.
     */
    @Override
    protected void validateExistingMonitoringUser(ConnectionProperties properties, UserValidationResult result)
    {
        // Only do a user check if no admin credentials are given. Otherwise the user had been
        // created anyway and besides would be validated per test login.
        if (!properties.hasAdminUser())
        {
            // The base class validation runs first; the privilege check below can then only
            // downgrade the status to INVALID_MONITORING_USER_PERMISSIONS.
            super.validateExistingMonitoringUser(properties, result);

            String fullUserName = properties.getFullUserName();

            boolean hasMonitoringPrivileges;
            // The last argument to hasMonitoringPrivileges is true only when the instance is
            // neither being repointed nor read-only; repoint is checked first, so a repoint skips
            // the isReadOnly queries.
            if (properties.isRepoint())
            {
                hasMonitoringPrivileges = mysqlDao.hasMonitoringPrivileges(fullUserName, "",
                        getDatabaseVersion(), false);
            }
            else if (this.isReadOnly())
            {
                hasMonitoringPrivileges = mysqlDao.hasMonitoringPrivileges(fullUserName, "",
                        getDatabaseVersion(), false);
            }
            else
            {
                hasMonitoringPrivileges = mysqlDao.hasMonitoringPrivileges(fullUserName, "",
                        getDatabaseVersion(), true);
            }

            if (!hasMonitoringPrivileges)
            {
                result.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
            }
        }

        // Record the host of the current MySQL user
        properties.setMySQLUserHost(mysqlDao.getHostFromCurrentUser());
    }

     @Override
     protected void validateNewMonitoringUser(UserValidationResult result)
     {
         logger.debug("Validating new monitoring user [{}]", result.getUser());
         String userName = result.getUser();
         String password = result.getPassword();

         // Like the new-repository-user path: the name and password lengths are checked, then a
         // throwaway user is created and dropped, and any failure is stored on the result.
         if (validateUserNamePasswordLength(result, userName, password))
         {
             try
             {
                 if (validateUserCreation(userName, password))
                 {
                     result.setStatus(UserStatus.VALID);
                 }
             }
             catch (Exception e)
             {
                 logger.debug("User creation test failed", e);
                 result.setUserCreationException(e);
             }
         }
     }

     @Override
     protected void validateConnectionPropertiesForDatabase(ConnectionProperties properties) throws InvalidConnectionPropertyException
     {
         String port = properties.getPort();

         // A null or empty port is rejected before parsing, so parseInt never sees it.
         if (StringUtils.isEmpty(port))
         {
             throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is empty");
         }

         try
         {
             // Only whether the port parses is checked; values such as "0", "-1" or "70000" pass,
             // while "33o6" raises the non-numeric error.
             Integer.parseInt(port);
         }
         catch (NumberFormatException e)
         {
             throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
         }
     }

     @Override
     protected String getAdminRoleName()
     {
         return null;
     }

    /**
     * Grants the Repository database privileges to the Repository user.
     *
     * @param properties properties naming the Repository user, database and MySQL user host
     */
    private void grantRepositoryUserPermissions(RepositoryCreationProperties properties, WizardActionCollection collection)
    {
        String repositoryUser = properties.getRepositoryUser();

        logger.debug("Granting Repository database permissions to [userName={}]", repositoryUser);
        collection.addInProgressAction("Granting Repository database permissions to Repository user");
        // Exceptions are not caught here, so a failed grant reaches
        // initializeDatabaseForRepository, which rolls back what it created.
        mysqlDao.grantRepositoryPrivilegesToUser(repositoryUser, properties.getDatabaseName(),
                properties.getmySqlUserHost(), getDatabaseVersion());
    }

    /**
     * Grants monitoring and EXPLAIN privileges to the monitoring user.
     *
     * @param properties properties naming the monitoring user and MySQL user host
     * @param isNewUser whether the monitoring user was just created
     */
    private void grantMonitoringUserPermissions(MonitoredDatabaseRegistrationProperties properties,
            WizardActionCollection collection, boolean isNewUser)
    {
        // Only grant when a new user was created or administrator credentials are available
        if (isNewUser || properties.getAdminUserAvailable() == true)
        {
            // Grant monitoring privileges
            String monitoringUser = properties.getMonitoringUser();

            logger.debug("Granting monitoring permissions to [userName={}]", monitoringUser);
            collection.addInProgressAction("Granting monitoring permissions to monitoring user");
            // A failure of the monitoring grant propagates to the caller; only the EXPLAIN grant
            // below is downgraded to a warning.
            mysqlDao.grantMonitoringPrivilegesToUser(monitoringUser, properties.getmySqlUserHost(), getDatabaseVersion());

            // Grant EXPLAIN privileges
            logger.debug("Granting EXPLAIN permissions to [userName={}]", monitoringUser);
            collection.addInProgressAction("Granting EXPLAIN permissions to monitoring user");
            try
            {
                mysqlDao.grantExplainPrivilegesToUser(monitoringUser, properties.getmySqlUserHost(), properties,
                        getDatabaseVersion());
            }
            catch (DataAccessException e)
            {
                // Only DataAccessException is turned into a warning; any other exception from the
                // EXPLAIN grant propagates.
                collection.addWarningAction("Unable to grant EXPLAIN permissions to monitoring user");
            }
        }
    }

    /**
     * Works in two phases. First it connects with properties, reads the host, and for a new user
     * probes by trial creation. Then, if the user is thought to exist, it logs in as that user and
     * adopts or compares the host MySQL matched. The resolved host is always written to
     * userConnectionProperties. Because exists starts true and is changed only when isNew is set,
     * any call with isNew false returns true and serves only to resolve the host.
     */
    @Override
    public boolean isExistingUser(ConnectionProperties properties, ConnectionProperties userConnectionProperties, boolean isNew)
    {
        logger.debug("Checking MySQL Monitoring User existence.");
        boolean exists = true;
        // "%" is MySQL's any-host wildcard and is the last fallback when neither the DAO nor the
        // server address gives a host.
        String host = "%";
        SingleConnectionDataSource source = null;

        try
        {
            source = getDataSource(properties);
            host = mysqlDao.getHostFromUser();
            logger.debug("DPA Host: {}", host);

            if (isNew)
            {
                Credentials credentials = userConnectionProperties.getCredentials();
                // validateUserExists creates and drops the user at this host, so a probe for a new
                // user that does not exist leaves nothing behind unless the drop fails.
                exists = validateUserExists(
                        ConnectionProperties.getUser(credentials.getUsername()),
                        credentials.getStringPassword(),
                        host);
            }
        }
        catch (Exception e)
        {
            // If the first phase fails, exists keeps its last value and the host falls back to the
            // server address, or to "%" if that lookup also fails.
            logger.debug("Could not determine Privileged User Host:  Defaulting to DPA Server IP.");
            try
            {
                host = ServerInfoUtils.getIP();
            }
            catch (Exception e2)
            {
                logger.debug("Could not get DPA Server Host:  Defaulting to '%'.");
            }
        }
        finally
        {
            if (source != null)
            {
                closeDataSource(properties, source);
            }
        }

        SingleConnectionDataSource userSource = null;
        try
        {
            logger.debug("DPA Server Host is {}", host);
            userConnectionProperties.setMySQLUserHost(host);

            // If New User -- Then User wouldn't exist, so try to connect with DPA Server Host.
            // Else -- New User match is Null and there for MySQL instances when user does exist,
            // then it is connected via its current user (%, localhost, etc.).
            if (exists)
            {
                // A new user reaches this step only when the probe found it already present; for
                // example, a probed host "%" and a current-user host "localhost" make exists
                // false.
                userSource = getDataSource(userConnectionProperties);
                String hostFromCurrentUser = mysqlDao.getHostFromCurrentUser();
                logger.debug("MySQL Current User Host is {}", hostFromCurrentUser);
                if (isNew)
                {
                    exists = host.equalsIgnoreCase(hostFromCurrentUser);
                    userConnectionProperties.setMySQLUserHost(host);
                    logger.debug("New User request:  Using MySQL User host of {}", host);
                }
                else
                {
                    // For a user that is not new, the host MySQL matched on login (for example "%"
                    // or "localhost") replaces the probed host.
                    userConnectionProperties.setMySQLUserHost(hostFromCurrentUser);
                    logger.debug("User exists:  Using MySQL User host of {}", hostFromCurrentUser);
                }
            }
        }
        catch (Exception e)
        {
            // A failed user login keeps the first-phase host and leaves exists unchanged.
            userConnectionProperties.setMySQLUserHost(host);
            logger.debug("Could not login using MySQL User host of {}", host, e);
        }
        finally
        {
            if (userSource != null)
            {
                closeDataSource(userConnectionProperties, userSource);
            }
        }

        logger.debug("User [{}] exists={}", userConnectionProperties.getUserName(), exists);
        return exists;
    }

    /**
     * Proves that users can be created by creating and dropping a throwaway user at "%" named from
     * userName plus a numeric suffix. Error 1396 moves on to the next suffix, and any other error
     * is thrown, so the method returns true or throws and never returns false.
     */
    private boolean validateUserCreation(String userName, String password) throws Exception
    {
        boolean result = false;
        DatabaseVersion databaseVersion = getDatabaseVersion();
        logger.debug("Testing user creation [login={}]", userName);
        SQLException sqlEx = null;
        boolean recreateUserName = true;
        int suffix = 1;

        int maxLength = getMaximumUserNameLength();
        int userNameLength = userName.length();
        while (recreateUserName == true)
        {
            String input = String.valueOf(suffix++);
            int suffixLength = input.length();
            String newUserName;
            // Names are shortened to fit the 16-character limit: a 16-character name with suffix
            // "1" keeps its first 15 characters plus "1", and with suffix "10" its first 14 plus
            // "10"; "mon" simply becomes "mon1".
            if (userNameLength + suffixLength > maxLength)
            {
                newUserName = userName.substring(0, maxLength - suffixLength) + input;
            }
            else
            {
                newUserName = userName + input;
            }

            try
            {
                String host = "%";
                mysqlDao.createDatabaseUser(newUserName, host, password, databaseVersion);
                try
                {
                    // A failed drop is only logged, so the test user can be left on the server
                    // while the test still counts as successful.
                    mysqlDao.dropDatabaseUser(newUserName, host, databaseVersion);
                }
                catch (Exception e)
                {
                    logger.debug("Error dropping test login [{}]", newUserName, e);
                }

                recreateUserName = false;
                result = true;
            }
            catch (Exception e)
            {
                sqlEx = ExceptionUtils.getRootSQLException(e);
                if (sqlEx != null)
                {
                    // Error 1396 (operation failed for user): try the next suffix
                    if (sqlEx.getErrorCode() != 1396)
                    {
                        logger.warn("Received error while trying to create test user '{}'", newUserName, sqlEx);
                        recreateUserName = false;
                        throw sqlEx;
                    }
                }
                else
                {
                    recreateUserName = false;
                    // A failure with no SQLException at its root is rethrown unchanged, and
                    // callers store it as the user-creation exception.
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Checks whether userName@host exists by trying to create it: success means it did not exist
     * and it is dropped again; error 1396 keeps the default true; any other error, with or without
     * an SQL root, is treated as not existing.
     */
    private boolean validateUserExists(String userName, String password, String host)
    {
        logger.debug("Testing user existence [login={}]", userName);
        boolean userExists = true;

        DatabaseVersion databaseVersion = getDatabaseVersion();
        try
        {
            mysqlDao.createDatabaseUser(userName, host, password, databaseVersion);
            try
            {
                mysqlDao.dropDatabaseUser(userName, host, databaseVersion);
            }
            catch (Exception e)
            {
                logger.debug("The user did not exist.  Error dropping test login [{}]", userName, e);
            }

            // Creation succeeded, so the user did not exist.
            userExists = false;
        }
        catch (Exception e)
        {
            SQLException rootException = ExceptionUtils.getRootSQLException(e);
            if (rootException != null)
            {
                // Error 1396 (operation failed for user) means the user already exists
                if (rootException.getErrorCode() != 1396)
                {
                    logger.warn("Received error while determining if user '{}' exists: {}", userName,
                            rootException.getLocalizedMessage());
                    userExists = false;
                }
            }
            else
            {
                logger.warn("Received error while determining if user '{}' exists: {}", userName,
                        e.getLocalizedMessage());
                userExists = false;
            }
        }

        return userExists;
    }

    private void setDatabaseStates(Map<String, DatabaseState> databases)
    {
        List<String> systemDatabases = MySQLUtils.getSystemDatabases();
        logger.debug("Evaluating state of databases for Repository creation");
        // Only existing keys are replaced, never added or removed, so changing values while
        // looping over keySet is allowed.
        for (String database : databases.keySet())
        {
            // Collect any exceptions that will be converted to UNKNOWN
            try
            {
                // Set State to "SYSTEM_DATABASE" if found in System Database List
                for (String sysDatabase : systemDatabases)
                {
                    // Names are matched against the MySQLUtils system list case-insensitively, so
                    // "MySQL" matches "mysql".
                    if (sysDatabase.equalsIgnoreCase(database))
                    {
                        databases.replace(database, DatabaseState.SYSTEM_DATABASE);
                        break;
                    }
                }

                // Otherwise the database is empty
                if (databases.get(database) != DatabaseState.SYSTEM_DATABASE)
                {
                    databases.replace(database, DatabaseState.EMPTY);
                }
            }
            catch (Exception e)
            {
                logger.debug("Error checking database state for {}", database, e);
                // A failure for one database marks only that entry UNKNOWN, and the loop continues
                // with the rest.
                databases.replace(database, DatabaseState.UNKNOWN);
            }
        }
    }

    @Override
    public boolean isReadOnly()
    {
        boolean isReadOnly = false;

        try
        {
            // If either the read_only or innodb_read_only server system variable is set, DPA
            // considers the monitored MySQL database to be read-only.
            logger.trace("Determining if the MySQL instance is read only.");
            isReadOnly = MYSQL_GLOBALVAR_READ_ONLY_TRUE_VALUE.equals(mysqlDao.getGlobalVariable(MYSQL_GLOBALVAR_READ_ONLY));

            // innodb_read_only is queried only when read_only is not "1"; for example, read_only
            // "0" with innodb_read_only "1" still gives true.
            if (isReadOnly == false)
            {
                logger.trace("Determining if the MySQL instance is innodb read only.");
                isReadOnly = MYSQL_GLOBALVAR_READ_ONLY_TRUE_VALUE.equals(mysqlDao
                        .getGlobalVariable(MYSQL_GLOBALVAR_INNODB_READ_ONLY));
            }
        }
        catch (Exception e)
        {
            // A failed query is logged and the instance is then treated as writable, so callers
            // such as validateExistingMonitoringUser use the stricter privilege check.
            logger.warn("Unable to determine if the database is read only", e);
        }

        return isReadOnly;
    }
}
