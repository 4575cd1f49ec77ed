/*
 * Implements the setup wizard's database service for MariaDB. It checks connection settings and
 * privileged or monitoring users, creates or finds the monitoring user and grants it privileges,
 * and drops that user on unregistration. It also reports instance traits such as read-only state
 * and whether the server looks like Amazon RDS. Every SQL step goes through the injected
 * MariaDBSetupDao, and each data source opened here is closed in a finally block. Whether a user
 * exists or can be created is probed by really creating a user and dropping it again, with error
 * code 1396 read as a name clash. Repository creation is not supported for this database type.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.wizard.dao.MariaDBSetupDao;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UnsupportedDatabaseForRepositoryException;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.healthcheck.DatabaseHealthCheck;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.MariaDBService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.CredentialsUtils;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.sql.SQLException;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class MariaDBServiceImpl extends AbstractDatabaseService implements MariaDBService {

    /**
     * Server global variable names read through the DAO, and the path prefixes that the RDS checks
     * compare against. An instance counts as RDS only when basedir starts with the first prefix
     * and datadir starts with the second.
     */
    private static final String MARIADB_GLOBALVAR_BASEDIR_STR             = "basedir";
    private static final String MARIADB_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR = "/rdsdbbin";
    private static final String MARIADB_GLOBALVAR_DATADIR_STR             = "datadir";
    private static final String MARIADB_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR = "/rdsdbdata";
    private static final String MARIADB_GLOBALVAR_READ_ONLY               = "read_only";
    private static final String MARIADB_GLOBALVAR_INNODB_READ_ONLY        = "innodb_read_only";
    private static final String MARIADB_GLOBALVAR_READ_ONLY_TRUE_VALUE    = "1";

    /**
     * Runs every SQL query, grant, create and drop issued by this service; it must be injected
     * before any non-constant method is called.
     */
    private MariaDBSetupDao                                  mariadbDao;
    private DatabaseHealthCheck                              mariaDBHealthCheck;

    /**
     * Stores into the inherited credentials field.
     */
    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setMariaDBSetupDao(MariaDBSetupDao mariadbDao) {
        this.mariadbDao = mariadbDao;
    }

    public void setMariaDBHealthCheck(DatabaseHealthCheck mariaDBHealthCheck) {
        this.mariaDBHealthCheck = mariaDBHealthCheck;
    }

    /**
     * Falls back to machine name plus port when the DAO has no UUID. For example, an empty UUID on
     * machine "db01" with port "3306" gives "db01:3306".
     */
    @Override
    public String getUUID(ConnectionProperties props) {
        String uuid = mariadbDao.getUUID();
        if (StringUtils.isEmpty(uuid)) {
            uuid = getMachineName() + ":" + props.getPort();
        }
        return uuid;
    }

    @Override
    public String getSystemDatabase() {
        return null;
    }

    @Override
    public String getSystemDatabaseForWizards() {
        return null;
    }

    @Override
    public UserValidationResult validateRepositoryUser(ConnectionProperties cp, String repositoryDatabase,
            String repositoryOwner, boolean isEdnaRepository) {
        return null;
    }

    /**
     * Repository support is off throughout: no version qualifies, supportsRepositories returns
     * false and initializeDatabaseForRepository always throws.
     */
    @Override
    public boolean isValidVersionForRepository(DatabaseVersion version) {
        return false;
    }

    @Override
    public boolean isValidVersionForMonitoring(DatabaseVersion version, ConnectionProperties connectionProperties) {
        return true;
    }

    /**
     * Delegates to the injected health check and returns its results unchanged.
     */
    @Override
    public HealthCheckResults runHealthChecks() {
        logger.debug("Running database health checks on MariaDB database");
        HealthCheckResults results = mariaDBHealthCheck.runChecks();
        return results;
    }

    @Override
    public DatabaseType getSupportedDatabaseType() {
        return DatabaseType.MARIADB;
    }

    /**
     * The 16-character limit also drives how validateUserCreation truncates its numbered test
     * names.
     */
    @Override
    public int getMaximumUserNameLength() {
        return 16;
    }

    @Override
    public int getMaximumPasswordLength() {
        return 128;
    }

    @Override
    public void initializeDatabaseForRepository(RepositoryCreationProperties repositoryCreationProperties,
            WizardActionCollection wizardActions) throws InvalidRepositoryPropertiesException {
        throw new UnsupportedDatabaseForRepositoryException(repositoryCreationProperties);
    }

    /**
     * Creates the monitoring user if it is missing and then grants privileges. An existing user is
     * granted privileges only when an admin user is available, as decided in
     * grantMonitoringUserPermissions.
     */
    @Override
    public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties properties,
            WizardActionCollection wizardActions) {
        logger.debug("Initializing MariaDB instance for Monitoring: {}", properties);

        // Nothing is created or granted when the credentials initializer's check for DATABASE
        // credentials returns true.
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            return;
        }

        // The version is read once and passed to the create call; the grant helper reads it again
        // itself.
        DatabaseVersion mariadbVersion = getDatabaseVersion();
        SingleConnectionDataSource ds = null;
        ConnectionProperties adminProperties = null;
        try {
            adminProperties = properties.getConnectionPropertiesForAdministrator(null);
            // The admin data source stays open across the user check and grants, and the finally
            // block closes it even when a DAO call throws.
            ds = getDataSource(adminProperties);

            // check if the user exists and create it if it doesn't
            if (!isExistingUser(adminProperties, properties.getConnectionPropertiesForMonitoringUser(null),
                    properties.isMonitoringUserNew())) {
                // The user name is Java-escaped and any CR or LF is replaced by a space, so a
                // crafted name cannot add lines to the log.
                logger.debug(
                        "Creating User for Monitoring [userName={}]",
                        StringEscapeUtils.escapeJava(properties.getMonitoringUser()).replaceAll("[\\r\\n]",
                                " "));
                wizardActions.addInProgressAction("Creating user for monitoring");
                mariadbDao.createDatabaseUser(properties.getMonitoringUser(),
                        properties.getmySqlUserHost(),
                        properties.getMonitoringPassword(),
                        mariadbVersion);
                // Passing true makes the grant helper grant unconditionally, because a freshly
                // created user has no privileges yet.
                grantMonitoringUserPermissions(properties, wizardActions, true);
            } else {
                logger.debug(
                        "Monitoring login [{}] already exists in database",
                        StringEscapeUtils.escapeJava(properties.getMonitoringUser()).replaceAll("[\\r\\n]",
                                " "));
                grantMonitoringUserPermissions(properties, wizardActions, false);
            }

        } finally {
            closeDataSource(adminProperties, ds);
        }
    }

    /**
     * Only the user-removal flag leads to any work here. A failed drop becomes a warning action
     * rather than an exception, and the completion message is added either way.
     */
    @Override
    public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties properties,
            WizardActionCollection wizardActions) {

        DatabaseVersion mariadbVersion = getDatabaseVersion();

        // The monitoring user is taken from the connection properties' user name, so these
        // properties must describe that user.
        if (properties.isRemoveDBObjects() || properties.isRemoveIgniteUser()) {
            ConnectionProperties cp = properties.getConnectionProperties();

            // Drop Ignite Monitoring User
            if (properties.isRemoveIgniteUser()) {
                String monitoringUser = cp.getUserName();
                wizardActions.addInProgressAction("Looking for monitoring user [" + monitoringUser + "].");

                // The host stays empty if the lookup throws before it is set, so the warning then
                // shows "user@".
                String host = "";
                try {
                    // With the new-user flag false, isExistingUser always returns true, so this
                    // check mainly sets the MySQL user host on cp that the drop call reads next.
                    if (isExistingUser(cp, cp, false)) {
                        host = cp.getMySQLUserHost();
                        wizardActions.addInProgressAction("Removing monitoring user [" + cp.getUserName() + "@"
                                + host + "] from monitored database instance.");
                        mariadbDao.dropDatabaseUser(cp.getUserName(), host, mariadbVersion);
                    }
                } catch (RuntimeException e) {
                    logger.debug(
                            "Unable to remove the monitoring user [{}@{}]. This user might contain non-DPA objects and will need to be removed manually.",
                            cp.getUserName(), host, e);
                    wizardActions.addWarningAction("Unable to remove the monitoring user ["
                            + cp.getUserName() + "@" + host
                            + "]. This user might contain non-DPA objects and will need to be removed manually.");
                }
                wizardActions.addInProgressAction("Monitoring user clean-up is completed.");
            }
        }
    }

    @Override
    public String getMachineName() {
        return mariadbDao.getMachineName();
    }

    @Override
    public String getDatabaseIdentifierName() {
        return mariadbDao.getServerName();
    }

    @Override
    public boolean isExistingAuthObject(String login) {
        return false;
    }

    /**
     * The authObject argument is ignored, and the admin flag is passed as isExistingUser's
     * new-user flag.
     */
    @Override
    public boolean isExistingAuthObject(ConnectionProperties adminProperties, ConnectionProperties monitoringProperties,
            String authObject, boolean admin) {
        return isExistingUser(adminProperties, monitoringProperties, admin);
    }

    @Override
    public boolean supportsRepositories() {
        return false;
    }

    /**
     * Returns whether the connection's user holds enough privileges, setting statuses on
     * validationResult. First, the RDS choice is compared with what the server looks like; a
     * mismatch only sets a sub-status and never changes the result. With an admin user,
     * create-user privileges are checked, then either the monitoring set (process, then select and
     * update) or the repository set (drop and create). Without an admin user, the monitoring user
     * is checked instead. Without an admin user and with repository creation requested, the method
     * returns true.
     */
    @Override
    public boolean isValidAdminUser(ConnectionProperties connectionProperties,
            AbstractDatabaseValidationResult validationResult) {

        boolean validAdminUser = true;

        boolean basedirOnRds = false;
        boolean datadirOnRds = false;

        // Any failure here, including a null variable value reaching startsWith, leaves the flags
        // false, so the instance is treated as self-managed.
        try {
            logger.trace("Determining if the MariaDB instance is running on Amazon RDS.");

            basedirOnRds = mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_BASEDIR_STR).startsWith(
                    MARIADB_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR);
            datadirOnRds = mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_DATADIR_STR).startsWith(
                    MARIADB_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR);
        } catch (Exception e) {
            logger.trace("Unable to determine if MariaDB is running on Amazon RDS.", e);
        }

        boolean runningOnRds = false;
        if (basedirOnRds && datadirOnRds) {
            runningOnRds = true;
            logger.trace("The MariaDB instance appears to be running on Amazon RDS.");
        } else {
            logger.trace("The MariaDB instance appears to be Self-Managed.");
        }

        // For example, choosing RDS when basedir is "/usr" sets DOES_NOT_RESEMBLE_AMAZON_RDS.
        // Choosing self-managed when both prefixes match sets RESEMBLES_AMAZON_RDS.
        if (connectionProperties.isAmazonRDS()) {
            logger.trace("The MariaDB instance was chosen to be used as an Amazon RDS instance.");
            if (!runningOnRds) {
                validationResult.setSubStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS);
            }
        } else {
            logger.trace("The MariaDB instance was chosen to be used as a Self-Managed instance.");
            if (runningOnRds) {
                validationResult.setSubStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS);
            }
        }

        if (connectionProperties.hasAdminUser()) {

            DatabaseVersion mariadbVersion = getDatabaseVersion();

            String adminUser = connectionProperties.getUserName();

            boolean createUserPrivileges = false;
            boolean processPrivileges = false;
            boolean selectPrivileges = false;
            boolean updatePrivileges = false;
            boolean dropPrivileges = false;
            boolean createPrivileges = false;

            String adminUserHost = connectionProperties.getMySQLUserHost();

            // Every later privilege check is nested under this one, so without CREATE USER all
            // other flags stay false and the user is invalid for either purpose.
            createUserPrivileges = mariadbDao.hasCreateUserPrivileges(adminUser, adminUserHost, mariadbVersion);

            // For monitoring, select and update are only looked up when process is held, so a
            // missing process privilege alone makes the user invalid.
            if (createUserPrivileges) {

                if (!connectionProperties.isCreateRepository()) {
                    processPrivileges = mariadbDao.hasGlobalProcessPrivileges(adminUser, adminUserHost,
                            mariadbVersion, true);

                    if (processPrivileges) {

                        // A global grant is tried first, and a grant on performance_schema is
                        // accepted as a fallback; update follows the same pattern.
                        selectPrivileges = mariadbDao.hasGlobalSelectPrivileges(
                                adminUser, adminUserHost, mariadbVersion, true);

                        if (!selectPrivileges) {

                            selectPrivileges = mariadbDao.hasPSSelectPrivileges(adminUser, adminUserHost,
                                    mariadbVersion, true);

                            if (!selectPrivileges) {

                                logger.warn("User specified as the privileged-user does not have 'select' privileges on 'performance_schema.*'.");

                            }
                        }

                        updatePrivileges = mariadbDao.hasGlobalUpdatePrivileges(adminUser, adminUserHost,
                                mariadbVersion, true);

                        if (!updatePrivileges) {

                            updatePrivileges = mariadbDao.hasPSUpdatePrivileges(adminUser, adminUserHost,
                                    mariadbVersion, true);

                            if (!updatePrivileges) {

                                logger.warn("Privileged user does not have 'update' privileges on 'performance_schema.*'.");

                            }
                        }

                    } else {
                        logger.warn("User specified as the privileged-user does not have 'process' privileges.");
                    }
                }
                // MariaDB repository. Repository creation privileges are Drop
                // and Create.
                else {
                    dropPrivileges = mariadbDao.hasDropPrivileges(adminUser, adminUserHost, mariadbVersion);

                    if (!dropPrivileges) {
                        logger.warn("User specified as the privileged-user does not have 'drop' privileges.");
                    }

                    createPrivileges = mariadbDao.hasCreatePrivileges(adminUser, adminUserHost,
                            mariadbVersion);

                    if (!createPrivileges) {
                        logger.warn("User specified as the privileged-user does not have 'create' privileges.");
                    }
                }
            } else {
                logger.warn("User specified as the privileged-user does not have 'create user' privileges.");
            }

            // Only the flags for the requested purpose decide validity. For example, a monitoring
            // setup with select but no update gives false and NON_ADMIN_USER.
            if (!connectionProperties.isCreateRepository()) {
                // A non-repository user should have select and update
                // privileges on performance_schema.*.
                validAdminUser = selectPrivileges && updatePrivileges;
            } else {
                // When setting up a repository a user needs
                // create and drop privileges.
                validAdminUser = dropPrivileges && createPrivileges;
            }

            if (!validAdminUser) {
                validationResult.setStatus(DatabaseStatus.NON_ADMIN_USER);
            }
        } else {
            if (!connectionProperties.isCreateRepository()) {
                // Validate minimum privileges required for DPA monitoring
                Credentials monCredentials = connectionProperties.getCredentials();
                // A fresh result is built from the connection's credentials and preset to VALID,
                // so only a failure found by validateExistingMonitoringUser changes it.
                UserValidationResult monitoringValidationResult = new UserValidationResult(
                        ConnectionProperties.getUser(CredentialsUtils.getUsername(monCredentials)),
                        CredentialsUtils.getPasswordString(monCredentials), null, false);
                monitoringValidationResult.setStatus(UserStatus.VALID);
                validateExistingMonitoringUser(connectionProperties, monitoringValidationResult);

                // Any status other than VALID maps to NON_MONITORING_USER on the caller's result,
                // and false is returned.
                if (monitoringValidationResult.getStatus() != UserStatus.VALID) {
                    validationResult.setStatus(DatabaseStatus.NON_MONITORING_USER);
                    validAdminUser = false;
                }
            }
        }

        return validAdminUser;
    }

    /**
     * A repoint is valid only when the instance's detected kind differs from the kind recorded in
     * the connection properties. For example, properties marked RDS against a server whose basedir
     * is not under the RDS prefix gives true. The detected kind is always written into the repoint
     * bean. When the kinds match, false is returned and no status is set.
     */
    @Override
    public boolean validateRepointDirection(ConnectionProperties connectionProperties,
            AbstractWizardPropertyBean repoint,
            AbstractDatabaseValidationResult repointValidationResult) {

        boolean valid = false;

        boolean basedirOnRds = false;
        boolean datadirOnRds = false;

        // Same detection as in isValidAdminUser: both prefixes must match, and any exception
        // counts as not RDS.
        try {
            logger.trace("Determining if the MariaDB instance is running on Amazon RDS.");

            basedirOnRds = mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_BASEDIR_STR).startsWith(
                    MARIADB_GLOBALVAR_BASEDIR_AMAZONRDS_VALUE_STR);
            datadirOnRds = mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_DATADIR_STR).startsWith(
                    MARIADB_GLOBALVAR_DATADIR_AMAZONRDS_VALUE_STR);
        } catch (Exception e) {
            logger.trace("Unable to determine if MariaDB is running on Amazon RDS.", e);
        }

        boolean runningOnRds = false;
        if (basedirOnRds && datadirOnRds) {
            runningOnRds = true;
            repoint.setAmazonRDS(true);
            logger.trace("The repointed MariaDB instance appears to be running on Amazon RDS.");
        } else {
            repoint.setAmazonRDS(false);
            logger.trace("The repointed MariaDB instance appears to be Self-Managed.");
        }

        if (connectionProperties.isAmazonRDS()) {
            if (!runningOnRds) {
                repointValidationResult.setStatus(DatabaseStatus.VALID);
                valid = true;
                logger.debug("MariaDB repoint from Amazon RDS to Self-Managed.");
            }
        } else {
            if (runningOnRds) {
                repointValidationResult.setStatus(DatabaseStatus.VALID);
                valid = true;
                logger.debug("MariaDB repoint from Self-Managed to Amazon RDS.");
            }
        }
        return valid;
    }

    /**
     * Reads the bundled script, converts CRLF line ends to LF, and replaces each "<IP>"
     * placeholder with this server's IP when it can be found. Otherwise the placeholder text is
     * left in the returned script.
     */
    @Override
    public String loadCreateUserScript() {
        String filePath = "resources/database/MariaDB/createMonUser.sql";
        String script =
                FileUtils.getFileContents(filePath).replaceAll(StringUtils.getCarriageReturnLineFeed(),
                        StringUtils.getLineFeed());

        String ip = null;

        try {
            ip = ServerInfoUtils.getIP();
        } catch (Exception e) {
            logger.debug(
                    "IP address of DPA could not be determined.  MariaDB create-user script will not have IP field replaced.");
        }

        // replaceAll treats "<IP>" as a regex, which here matches the literal text because it has
        // no special characters.
        if (ip != null && !ip.isEmpty()) {
            script = script.replaceAll("<IP>", ip);
        }
        return script;
    }

    @Override
    public void validateRepoUserDBPermissions(ConnectionProperties connectionProperties,
            String databaseName, String databaseOwner, String reposOwner, boolean isForEDNARepos,
            UserValidationResult validationResult) {
    }

    /**
     * Checks an existing monitoring user only when no admin user is given: the base checks run
     * first, then the DAO's monitoring-privilege query. The final boolean is false during a
     * repoint, and otherwise the negation of isReadOnly. In every case the MySQL user host on the
     * properties is then reset to the current session's host.
     */
    @Override
    protected void validateExistingMonitoringUser(ConnectionProperties connProps,
            UserValidationResult validationResult) {
        if (!connProps.hasAdminUser()) {
            super.validateExistingMonitoringUser(connProps, validationResult);

            String userName = connProps.getFullUserName();
            boolean hasMonitoringPrivileges = false;
            if (connProps.isRepoint()) {
                hasMonitoringPrivileges = mariadbDao.hasMonitoringPrivileges(userName, "", getDatabaseVersion(),
                        false);
            } else {
                hasMonitoringPrivileges = mariadbDao.hasMonitoringPrivileges(userName, "", getDatabaseVersion(),
                        !isReadOnly());
            }

            // A privilege failure overrides whatever status the base validation left.
            if (!hasMonitoringPrivileges) {
                validationResult.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
            }
        }
        // update the host in case it's not included
        connProps.setMySQLUserHost(mariadbDao.getHostFromCurrentUser());
    }

    /**
     * The status becomes VALID only when the length check passes and a test user can be created
     * and dropped. A failure during that test is stored on the result instead of being thrown, and
     * the status is then left as it was.
     */
    @Override
    protected void validateNewMonitoringUser(UserValidationResult result) {

        logger.debug("Validating new monitoring user [{}]", result.getUser());

        // Validate the user name and password length
        String userName = result.getUser();
        String password = result.getPassword();

        if (validateUserNamePasswordLength(result, userName, password)) {
            try {
                if (validateUserCreation(userName, password)) {
                    result.setStatus(UserStatus.VALID);
                }
            } catch (Exception e) {
                logger.debug("User creation test failed", e);
                result.setUserCreationException(e);
            }
        }

    }

    /**
     * Only presence and integer form of the port are checked. For example, "" fails as empty,
     * "33o6" or " 3306" fails as non-numeric, and "3306" passes.
     */
    @Override
    protected void validateConnectionPropertiesForDatabase(ConnectionProperties connectionProperties)
            throws InvalidConnectionPropertyException {
        // Validate port number
        String port = connectionProperties.getPort();
        if (StringUtils.isEmpty(port)) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port",
                    "Port is empty");
        } else {
            try {
                Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port",
                        "Port is non-numeric");
            }
        }
    }

    @Override
    protected String getAdminRoleName() {
        return null;
    }

    /**
     * Grants run when the user was just created or an admin user is available, and are otherwise
     * skipped silently. A failed monitoring grant propagates to the caller. A failed EXPLAIN grant
     * (a DataAccessException) only becomes a warning action, so registration continues without it.
     */
    private void grantMonitoringUserPermissions(MonitoredDatabaseRegistrationProperties properties,
            WizardActionCollection wizardActions, boolean afterCreatingUser) {

        if (afterCreatingUser || properties.getAdminUserAvailable()) {
            String userName = properties.getMonitoringUser();

            logger.debug(
                    "Granting monitoring permissions to [userName={}]",
                    StringEscapeUtils.escapeJava(userName).replaceAll("[\\r\\n]", " "));
            wizardActions.addInProgressAction("Granting monitoring permissions to monitoring user");
            mariadbDao.grantMonitoringPrivilegesToUser(userName, properties.getmySqlUserHost(),
                    getDatabaseVersion());
            logger.debug(
                    "Granting EXPLAIN permissions to [userName={}]",
                    StringEscapeUtils.escapeJava(userName).replaceAll("[\\r\\n]", " "));
            wizardActions.addInProgressAction("Granting EXPLAIN permissions to monitoring user");
            try {
                mariadbDao.grantExplainPrivilegesToUser(userName, properties.getmySqlUserHost(), properties,
                        getDatabaseVersion());
            } catch (DataAccessException e) {
                wizardActions.addWarningAction("Unable to grant EXPLAIN permissions to monitoring user");
            }
        }
    }

    /**
     * Works in two phases. First, over the privileged connection, it reads the host for the user;
     * if the user is new, it probes existence by creating and dropping it. If that phase fails,
     * the host falls back to the server IP, or stays "%". Second, it stores that host on the
     * monitoring properties and, if the user may exist, logs in as it. A new user then counts as
     * existing only if its session host matches. An existing user adopts the session host. With
     * isNewUser false the result is always true.
     */
    @Override
    public boolean isExistingUser(ConnectionProperties connectionProperties,
            ConnectionProperties monConnectionProperties, boolean isNewUser) {
        logger.debug("Checking MariaDB Monitoring User existence.");
        boolean userExists = true;

        // "%" is the fallback host when neither the DAO nor the server IP lookup succeeds.
        String userHost = "%";
        SingleConnectionDataSource ds = null;
        try {
            ds = getDataSource(connectionProperties);

            userHost = mariadbDao.getHostFromUser();
            logger.debug("DPA Host: {}", userHost);

            if (isNewUser) {
                Credentials monCredentials = monConnectionProperties.getCredentials();
                // Creation succeeding means the user was absent; validateUserExists drops the
                // probe user again before returning.
                userExists = validateUserExists(ConnectionProperties.getUser(monCredentials.getUsername()),
                        monCredentials.getStringPassword(), userHost);
            }
        } catch (Exception e) {
            logger.debug("Could not determine Privileged User Host:  Defaulting to DPA Server IP.");
            // default to DPA Server IP
            try {
                // The IP is only used when getHostFromUser or the existence probe threw;
                // userExists keeps whatever value it had before the failure.
                userHost = ServerInfoUtils.getIP();
            } catch (Exception ie) {
                logger.debug("Could not get DPA Server Host:  Defaulting to '%'.");
            }
        } finally {
            if (ds != null) {
                closeDataSource(connectionProperties, ds);
            }
        }

        // Reset so the finally block below closes only a data source opened in this second phase.
        ds = null;
        try {
            logger.debug("DPA Server Host is {}", userHost);
            // Set before connecting, so the monitoring login and any error path both see the
            // chosen host.
            monConnectionProperties.setMySQLUserHost(userHost);
            if (userExists) {
                ds = getDataSource(monConnectionProperties);
                String currentUserHost = mariadbDao.getHostFromCurrentUser();
                logger.debug("MariaDB Current User Host is {}", currentUserHost);

                if (isNewUser) {
                    // check if userHost matches the current user's host:
                    userExists = userHost.equalsIgnoreCase(currentUserHost);
                    monConnectionProperties.setMySQLUserHost(userHost);
                    logger.debug("New User request:  Using MariaDB User host of {}", userHost);
                } else {
                    monConnectionProperties.setMySQLUserHost(currentUserHost);
                    logger.debug("User exists:  Using MariaDB User host of {}", currentUserHost);
                }
            }
        } catch (Exception e) {
            // A failed monitoring login leaves userExists unchanged and keeps the host chosen in
            // phase one.
            monConnectionProperties.setMySQLUserHost(userHost);
            logger.debug("Could not login using MariaDB User host of {}", userHost, e);
        } finally {
            if (ds != null) {
                closeDataSource(monConnectionProperties, ds);
            }
        }

        logger.debug("User [{}] exists={}", monConnectionProperties.getUserName(), userExists);
        return userExists;
    }

    /**
     * Proves that a user can be created by creating and at once dropping a numbered variant of the
     * name. On error 1396 the loop moves on to the next number. Any other error stops the loop and
     * is rethrown, with the root SQL exception preferred. A failed drop is only logged.
     */
    private boolean validateUserCreation(String userName, String password) throws Exception {

        boolean userCreated = false;

        DatabaseVersion mariadbVersion = getDatabaseVersion();

        logger.debug("Testing user creation [login={}]", userName);

        Exception exThrown = null;
        boolean userExists = true;

        int loopCount = 1;
        int maxUserNameLength = getMaximumUserNameLength();
        int uNLength = userName.length();

        while (userExists) {
            String count = String.valueOf(loopCount++);
            int countLength = count.length();

            String tempUserName;

            // Keeps the name within the 16-character limit by cutting it before the suffix. For
            // example, "monitoruser12345" with suffix "1" becomes "monitoruser12341", and at
            // suffix "10" it becomes "monitoruser1210". A short name such as "mon" simply becomes
            // "mon1".
            if ((uNLength + countLength) > maxUserNameLength) {
                tempUserName = userName.substring(0, maxUserNameLength - countLength) + count;
            } else {
                tempUserName = userName + count;
            }

            try {
                String userHost = "%";
                // The test user is always created with host "%", independent of any host chosen
                // for the real monitoring user.
                mariadbDao.createDatabaseUser(tempUserName, userHost, password, mariadbVersion);

                try {
                    mariadbDao.dropDatabaseUser(tempUserName, userHost, mariadbVersion);
                } catch (Exception e) {
                    logger.debug("Error dropping test login [{}]", tempUserName, e);
                }
                userExists = false;
                userCreated = true;
            } catch (Exception e) {
                SQLException sqlException = ExceptionUtils.getRootSQLException(e);
                if (sqlException != null) {
                    int errorNumber = sqlException.getErrorCode();
                    if (errorNumber == 1396) { // Already exists
                        continue;
                    } else {
                        // The root SQL exception is kept rather than the wrapper, so callers see
                        // the driver's error code and message.
                        exThrown = sqlException;

                        logger.warn("Received error while trying to create test user '{}'", tempUserName,
                                sqlException);

                        break;
                    }
                } else {
                    exThrown = e;
                    break;
                }
            }
        }

        if (exThrown != null) {
            throw exThrown;
        }

        return userCreated;
    }

    /**
     * Answers existence by trying to create the user: success means the user was absent, and the
     * probe is dropped again. Error 1396 means present. Any other failure is logged and reported
     * as absent, so errors such as missing privileges also yield false.
     */
    private boolean validateUserExists(String userName, String password, String userHost) {
        logger.debug("Testing user existence [login={}]", userName);
        boolean bExists = true;
        DatabaseVersion mariadbVersion = getDatabaseVersion();
        try {
            mariadbDao.createDatabaseUser(userName, userHost, password, mariadbVersion);
            try {
                // user created, so drop it and return false
                mariadbDao.dropDatabaseUser(userName, userHost, mariadbVersion);
            } catch (Exception e) {
                logger.debug("The user did not exist.  Error dropping test login [{}]", userName, e);
            }
            bExists = false;
        } catch (Exception e) {
            SQLException sqlException = ExceptionUtils.getRootSQLException(e);
            if (sqlException != null) {
                int errorNumber = sqlException.getErrorCode();
                if (errorNumber == 1396) { // Already exists
                    // nothing to do here, since bExists term = true
                } else {
                    logger.warn("Received error while determining if user '{}' exists: {}",
                            userName, sqlException.getLocalizedMessage());
                    bExists = false;
                }
            } else {
                logger.warn("Received error while determining if user '{}' exists: {}", userName,
                        e.getLocalizedMessage());
                bExists = false;
            }
        }
        return bExists;
    }

    /**
     * True when read_only is exactly "1". Otherwise innodb_read_only is checked the same way. Any
     * other value, or an exception during either lookup, yields false.
     */
    @Override
    public boolean isReadOnly() {

        boolean readOnly = false;

        try {
            // Check if the entire RDMBS is Read-Only:
            logger.trace("Determining if the MariaDB instance is read only.");
            readOnly = MARIADB_GLOBALVAR_READ_ONLY_TRUE_VALUE.equals(mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_READ_ONLY));
            if (!readOnly) {
                // Check if the Innodb Engine in the RDMBS is Read-Only:
                logger.trace("Determining if the MariaDB instance is innodb read only.");
                // Reached only when the whole server is not read-only; a read-only InnoDB engine
                // alone also makes the result true.
                readOnly = MARIADB_GLOBALVAR_READ_ONLY_TRUE_VALUE.equals(mariadbDao.getGlobalVariable(MARIADB_GLOBALVAR_INNODB_READ_ONLY));
            }
        } catch (Exception e) {
            logger.warn("Unable to determine if the database is read only", e);
        }

        return readOnly;
    }

}
