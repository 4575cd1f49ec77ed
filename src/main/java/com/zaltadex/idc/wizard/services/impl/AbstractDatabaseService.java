package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.dao.DatabaseServerInfoDao;
import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.CredentialsUtils;
import com.telletix.dpa.credentials.service.CredentialsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Concrete services can extend, but are not required to do so. However, it is more convenient to do so.
 */
public abstract class AbstractDatabaseService implements DatabaseService {

    /**
     * getClass() gives each subclass a logger under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private DatabaseVersionDao versionDao;
    private DatabaseServerInfoDao databaseServerInfoDao;
    protected CredentialsInitializer credentialsInitializer;
    protected CredentialsService credentialsService;

    @Override
    public boolean isExistingAccount(ConnectionProperties connectionProperties) {
        // Subclasses that support account lookup must override this; by default it always throws.
        throw new UnsupportedOperationException("isExistingLogin(ConnectionProperties) is not currently implemented for " +
                connectionProperties.getDatabaseType() + " database type");
    }

    public void setDatabaseVersionDao(DatabaseVersionDao dao) {
        this.versionDao = dao;
    }

    public void setLicenseInfoDao(DatabaseServerInfoDao dao) {
        this.databaseServerInfoDao = dao;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    protected SingleConnectionDataSource getDataSource(ConnectionProperties properties) {
        // A timeout of 0 keeps the socket timeout already in the properties.
        return this.getDataSource(properties, 0);
    }

    /**
     * Opens the connection using the given properties, and sets the datasource into the thread-bound datasource.
     */
    protected final SingleConnectionDataSource getDataSource(ConnectionProperties properties, int socketTimeout) {
        return getDataSource(properties, socketTimeout, false);
    }

    /**
     * Opens the connection using the given properties, and sets the datasource into the thread-bound datasource.
     */
    protected final SingleConnectionDataSource getDataSource(ConnectionProperties properties, int socketTimeout,
                                                             boolean monitorUser) {
        ConnectionProperties connectionProperties = properties;

        // The properties are cloned before the timeout is set, so the caller's object is never
        // changed.
        if (socketTimeout > 0) {
            connectionProperties = connectionProperties.cloneProperties();
            connectionProperties.setSocketTimeout(socketTimeout);
        }

        logger.debug("Creating datasource [{}]", connectionProperties);
        SingleConnectionDataSource dataSource = null;

        if (!monitorUser) {
            dataSource = JdbcConnectionUtils.getSingleConnectionDataSource(connectionProperties);
        } else {
            dataSource = JdbcConnectionUtils.getMontorSingleConnectionDataSource(connectionProperties);
        }
        // The database type is read from the original properties. Whatever datasource was bound to
        // this thread before is replaced.
        ThreadBoundDataSource.set(dataSource, properties.getDatabaseType());

        return dataSource;
    }

    /**
     * Closes the currently registered thread-bound datasource connection, if any.
     */
    protected void closeDataSource(ConnectionProperties connectionProperties, SingleConnectionDataSource dataSource) {
        if (connectionProperties != null) {
            logger.debug("Closing datasource [{}]", connectionProperties);
        }

        // The thread binding is cleared before the datasource is destroyed, so a failure in
        // destroy cannot leave a stale datasource bound.
        ThreadBoundDataSource.clear();

        if (dataSource != null) {
            try {
                dataSource.destroy();
            } catch (Exception ex) {
                logger.warn("Error closing datasource", ex);
            }
        }
    }

    @Override
    public DatabaseServerInfo getDatabaseServerInfo() {
        return this.databaseServerInfoDao.getDatabaseServerInfo(getSupportedDatabaseType(), getDatabaseVersion());
    }

    @Override
    public DatabaseVersion getDatabaseVersion() {
        logger.debug("Retrieving database version [dbType={}]", getSupportedDatabaseType());
        return versionDao.getDatabaseVersion(getSupportedDatabaseType());
    }


    /**
     * Validates the connection properties and throws an exception if invalid
     */
    @Override
    public void validateConnectionProperties(ConnectionProperties connectionProperties, String cyberArkQueryName,
                                             CredentialsType credentialsType) throws InvalidConnectionPropertyException {

        Credentials credentials = connectionProperties.getCredentials();
        boolean isUserNameEmpty = !CredentialsUtils.hasUsername(credentials);
        boolean isPasswordEmpty = !CredentialsUtils.hasPassword(credentials);
        boolean isCyberArkQueryNameEmpty = StringUtils.isEmpty(cyberArkQueryName);
        // The username and CyberArk checks below all depend on whether CyberArk is enabled for
        // this credentials type.
        boolean isCyberArkEnabledForCredentialType = credentialsInitializer.isCyberArkEnabled(credentialsType);

        // a user name is required unless CyberArk or SQL Server SSO is used
        if (isUserNameEmpty && !isCyberArkEnabledForCredentialType &&
                !((connectionProperties.getDatabaseType() == DatabaseType.SQLSERVER)
                        && (connectionProperties.getAuthenticationScheme() == AuthenticationSchema.SSO))) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_USER, "username",
                    "User name is empty");
        } else if (isCyberArkQueryNameEmpty && isCyberArkEnabledForCredentialType) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_CYBERARK_QUERY, "username",
                    "CyberArk Query is empty");
        } else if (isPasswordEmpty && isCyberArkQueryNameEmpty &&
                ((connectionProperties.getDatabaseType() == DatabaseType.ORACLE)
                        || (connectionProperties.getDatabaseType() == DatabaseType.DB2))) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_USER, "password",
                    "Password is empty");
        }

        String host = connectionProperties.getHost();
        boolean isHostEmpty = StringUtils.isEmpty(host);
        // Oracle may leave the host empty; every other type requires it.
        if (isHostEmpty && connectionProperties.getDatabaseType() != DatabaseType.ORACLE) {
            throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST, "host", "Host name is empty");
        } else if (!isHostEmpty) {
            // An Azure host without a dot, such as "myserver", is rejected;
            // "myserver.database.windows.net" passes this check.
            if (connectionProperties.getDatabaseType() == DatabaseType.AZURESQLDB && !host.contains(".")) {
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.AZURE_MISSING_SERVER_DOMAIN, "host",
                        "The server name has to include the domain.");
            }
            // String.split drops trailing empty parts, so "host\inst" (2 parts) passes and "a\b\c"
            // (3) fails, while "host\" gives 1 part and also passes.
            String[] splitByBackslash = host.split("\\\\");
            if (splitByBackslash.length > 2) {
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST, "host",
                        "Host name cannot contain multiple back slashes (\\)");
            }
            String[] splitByForwardSlash = host.split("/");
            if (splitByForwardSlash.length > 2) {
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST, "host",
                        "Host name cannot contain multiple forward slashes (/)");
            }
        }

        // allow child classes to validate any additional properties
        validateConnectionPropertiesForDatabase(connectionProperties);
    }

    /**
     * Child classes perform database-specific validation of connection properties. Not all database types require
     * this.
     *
     * @param connectionProperties The connection properties to validate.
     * @throws InvalidConnectionPropertyException If a property is invalid.
     */
    protected abstract void validateConnectionPropertiesForDatabase(ConnectionProperties connectionProperties) throws
            InvalidConnectionPropertyException;

    @Override
    public UserValidationResult validateMonitoringUser(ConnectionProperties connectionProperties,
                                                       Credentials monitoringCredentials, String[] tablespaces, boolean isCreateOrIncludeMonUser, boolean isValidateOnly) {
        logger.debug("AbstractDatabaseService validateMonitoringUser newUser {} existingUser {}",
                isCreateOrIncludeMonUser, isValidateOnly);

        // SSO carries no username or password. GSSAPI keeps the username but no password.
        boolean isSqlServerSso = connectionProperties.getDatabaseType() == DatabaseType.SQLSERVER &&
                connectionProperties.getAuthenticationScheme() == AuthenticationSchema.SSO;
        boolean isPostgresGssapi = connectionProperties.getDatabaseType() == DatabaseType.POSTGRESQL &&
                connectionProperties.getAuthenticationScheme() == AuthenticationSchema.GSSAPI;
        String monitoringUser;
        String monitoringPassword;
        logger.debug("AbstractDatabaseService validateMonitoringUser isSqlServerSso {} isPostgresGssapi {}",
                isSqlServerSso, isPostgresGssapi);
        if (isSqlServerSso) {
            // SSO / Kerberos Authentication
            monitoringUser = null;
            monitoringPassword = null;
        } else if (isPostgresGssapi) {
            // PostgreSql GSSAPI Kerberos Authentication
            monitoringUser = monitoringCredentials.getUsername();
            monitoringPassword = null;
        } else {
            monitoringUser = monitoringCredentials.getUsername();
            // String.valueOf on a char array copies its characters; on a null array it would
            // throw.
            monitoringPassword = String.valueOf(monitoringCredentials.getPassword());
        }
        logger.debug("AbstractDatabaseService validateMonitoringUser monitoringUser {}", monitoringUser);
        UserValidationResult result = new UserValidationResult(monitoringUser, monitoringPassword, tablespaces,
                isCreateOrIncludeMonUser);
        // The status starts as VALID and the branches below only overwrite it on failure or in the
        // nested checks.
        result.setStatus(UserStatus.VALID);

        // Clone the connection properties where the credential supplier
        // references the monitoring user.
        ConnectionProperties monitoringUserConnectionProperties = connectionProperties.cloneProperties();
        monitoringUserConnectionProperties.setCredentialsSupplier(
                () -> new CredentialsImpl(monitoringUser, monitoringPassword));

        // The authentication scheme is corrected from the shape of the user name: a backslash
        // means a domain user, and its absence means a SQL login. This happens before the
        // existence check, which uses these properties.
        if (monitoringUserConnectionProperties.getDatabaseType() == DatabaseType.SQLSERVER
                && monitoringUser != null) {
            if (monitoringUserConnectionProperties.getAuthenticationScheme() == AuthenticationSchema.PASSWORD
                    && monitoringUser.contains("\\")) {
                // When using SQL Server authentication, we need to check the authentication
                // scheme with respect to the user supplied.  If the user is using something
                // that looks like a domain user, but the authentication scheme specifies
                // otherwise, we will override it here.
                monitoringUserConnectionProperties.setAuthenticationScheme(
                        AuthenticationSchema.WINDOWS_AUTHENTICATION);
            } else if (monitoringUserConnectionProperties.getAuthenticationScheme() ==
                    AuthenticationSchema.WINDOWS_AUTHENTICATION && !monitoringUser.contains("\\")) {
                // When using Windows authentication, we need to check the authentication
                // scheme with respect to the user supplied.  If the user is using something
                // that looks like a local user, but the authentication scheme specifies
                // otherwise, we will override it here.
                monitoringUserConnectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
            }
        }

        // Unless only validating, a missing admin user makes the monitoring user count as missing,
        // because no lookup can be done. isExistingAuthObject is then not called.
        if (!isValidateOnly && (!connectionProperties.hasAdminUser() || !isExistingAuthObject(connectionProperties,
                monitoringUserConnectionProperties, monitoringUser, isCreateOrIncludeMonUser))) {
            // The monitoring user is treated as missing: there is no admin user to look it up with,
            // or it does not exist with the specified authentication scheme.
            logger.debug("Monitoring user {} does not exist", monitoringUser);
            if (isCreateOrIncludeMonUser) {
                validateNewMonitoringUser(result);
            } else {
                logger.debug("Monitoring user validation failed - User specified as existing");
                result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
            }
        } else {
            // The monitoring user exists - ensure the user did not specify that a new user should be created
            logger.debug("Monitoring user {} exists", monitoringUser);
            if (isCreateOrIncludeMonUser) {
                logger.debug("Monitoring user validation failed - User specified as new");
                result.setStatus(UserStatus.INVALID_USER_EXISTS);
            } else {
                // Test connection to the database using the monitoring user
                logger.debug("Testing connection to database as monitoring user {}", monitoringUser);
                // Passing true connects through the monitor-user datasource factory.
                validateExistingMonitoringUser(monitoringUserConnectionProperties, connectionProperties, result, true);
            }
        }

        // For MySQL and MariaDB, the user host found during validation is copied back onto the
        // caller's properties.
        if ((connectionProperties.getDatabaseType() == DatabaseType.MYSQL || connectionProperties.getDatabaseType() ==
                DatabaseType.MARIADB) && monitoringUserConnectionProperties.getMySQLUserHost() != null) {
            connectionProperties.setMySQLUserHost(monitoringUserConnectionProperties.getMySQLUserHost());
        }
        return result;
    }

    @Override
    public UserValidationResult validateMonitoringUserMassRegistration(ConnectionProperties connectionProperties,
                                                                       AbstractWizardPropertyBean wizardPropertyBean, boolean isCreateOrIncludeMonUser) {
        // Handle the user status
        Credentials monitoringCredentials = connectionProperties.getCredentialsSupplier().get();
        UserValidationResult result = new UserValidationResult(monitoringCredentials.getUsername(),
                monitoringCredentials.getStringPassword(), null, false);
        result.setStatus(UserStatus.VALID);

        // Here the flag means the user should already exist, the reverse of its meaning in
        // validateMonitoringUser.
        if (isCreateOrIncludeMonUser) {
            if (isExistingAuthObject(monitoringCredentials.getUsername())) {
                logger.debug("Monitoring user {} exists", monitoringCredentials.getUsername());
            } else if (!isExistingAccount(connectionProperties)) {
                logger.debug("Monitoring user validation failed - User specified as existing");
                result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
                return result;
            } else {
                // only the login exists, so this is not a contained user
                logger.debug("Monitoring login {} exists", monitoringCredentials.getUsername());
                wizardPropertyBean.setContainedUser(false);
            }

            // Test connection to the database using the monitoring user
            validateExistingMonitoringUser(connectionProperties, connectionProperties, result);
        } else {
            if (isExistingAuthObject(monitoringCredentials.getUsername())) {
                logger.debug("Monitoring user validation failed - User specified as new");
                result.setStatus(UserStatus.INVALID_USER_EXISTS);
                return result;
            } else {
                validateNewMonitoringUser(result);
            }
        }

        return result;
    }

    private void validateExistingMonitoringUser(ConnectionProperties connectionProperties, ConnectionProperties
            adminConnectionProperties, UserValidationResult result, boolean isValidateOnly) {
        SingleConnectionDataSource dataSource = null;
        try {
            // isValidateOnly chooses the datasource factory: true uses the monitor-user one. Both
            // use a 120 second timeout.
            if (!isValidateOnly) {
                dataSource = getDataSource(connectionProperties, 120);
            } else {
                dataSource = getDataSource(connectionProperties, 120, true);
            }

            // The subclass check runs while this connection is bound to the thread.
            validateExistingMonitoringUser(adminConnectionProperties, result);
        } catch (CredentialsException ex) {
            result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
            result.setCredentialsException(ex);
        } catch (DatabaseConnectionException ex) {
            logger.debug("Connection test as monitoring user failed", ex);
            if (ex.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER) {
                result.setStatus(UserStatus.INVALID_USER_NAME);
            } else {
                result.setConnectionException(ex);
            }
        } finally {
            // Unlike the SQL Server login check, nothing is cleared when the connection was never
            // opened.
            if (dataSource != null) {
                closeDataSource(connectionProperties, dataSource);
            }
        }
    }

    private void validateExistingMonitoringUser(ConnectionProperties connectionProperties, ConnectionProperties
            adminConnectionProperties, UserValidationResult result) {
        validateExistingMonitoringUser(connectionProperties, adminConnectionProperties, result, false);
    }

    /**
     * The base version accepts every new user; subclasses add their own checks.
     */
    protected void validateNewMonitoringUser(UserValidationResult result) {
        result.setStatus(UserStatus.VALID);
    }

    /**
     * Child classes can override, if needed, to validate existing monitoring users.
     *
     * @param connectionProperties The monitoring user connection properties.
     * @param result               The user validation result.
     */
    protected void validateExistingMonitoringUser(ConnectionProperties connectionProperties,
                                                  UserValidationResult result) {
        // Default does nothing
    }

    /**
     * Finds a user name available for creating a test user by appending a number that does not conflict with an
     * existing user.
     *
     * @param userName The user name to base the test user name from.
     * @return The user name to use when creating a test user.
     */
    String getUserCreationTestUserName(String userName) {
        // Numbers start at 1 and count up until a free name is found, so this loops for as long as
        // every candidate exists.
        String testUserName = null;
        int i = 1;
        boolean exists = true;

        // Append a non-conflicting number to the user name
        int maxUserNameLength = getMaximumUserNameLength();
        int userNameLength = userName.length();
        while (exists) {
            String num = String.valueOf(i++);
            int numLength = num.length();
            // The base name is cut so name plus number fits exactly. Example: with a max of 128
            // and a 128-character name, suffix "1" gives the first 127 characters plus "1", and
            // "10" gives the first 126 plus "10".
            if (userNameLength + numLength > maxUserNameLength) {
                // Max length of user name is exceeded.  Shorten the user name to be able to add the additional number.
                testUserName = userName.substring(0, maxUserNameLength - numLength) + num;
            } else {
                testUserName = userName + num;
            }
            exists = isExistingAuthObject(testUserName);
        }
        return testUserName;
    }

    /**
     * Validates that the user name and password do not exceed the maximum database lengths.
     */
    boolean validateUserNamePasswordLength(UserValidationResult result, String userName, String password) {
        // The username length is measured after trimming, but the password length counts
        // surrounding spaces. Either value being null throws.
        if (userName.trim().length() > getMaximumUserNameLength()) {
            logger.debug("Username exceeds maximum length [userName={}, maxLength={}]", userName, getMaximumUserNameLength
                    ());
            result.setStatus(UserStatus.INVALID_USERNAME_EXCEEDS_MAX_LENGTH);
            return false;
        } else if (password.length() > getMaximumPasswordLength()) {
            logger.debug("Password exceeds maximum length [pwdLength={}, maxLength={}]", password.length(),
                    getMaximumPasswordLength());
            result.setStatus(UserStatus.INVALID_PASSWORD_EXCEEDS_MAX_LENGTH);
            return false;
        }
        return true;
    }


    protected abstract String getAdminRoleName();

    /**
     * Does nothing by default.
     */
    @Override
    public void createUserForOracleManualSteps(MonitoredDatabaseRegistrationProperties databaseRegistrationProperties,
                                               WizardActionCollection actionCollection) {

    }

    /**
     * Check for replication and log shipping for source instance in repoint case.
     * This default implementation will do nothing.  Subclasses will override the required one.
     *
     * @return boolean: True if no replication or log shipping exists
     */
    @Override
    public boolean validateRepointDirection(ConnectionProperties connectionProperties,
                                            AbstractWizardPropertyBean wizardPropertyBean,
                                            AbstractDatabaseValidationResult validationResult) {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
