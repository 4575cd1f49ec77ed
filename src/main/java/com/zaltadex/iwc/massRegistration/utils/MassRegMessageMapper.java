/*
 * Turns the outcomes of database and monitoring-user validation into text for mass registration.
 * getConnectionStatusMessage and getUserStatusMessage switch on a status enum and mostly look up
 * keys in the idcWizard resource bundle through getMessage. Connection failures are passed on to
 * getConnectionFailureReason, which maps a failure reason the same way. For unknown errors, the
 * injected ExceptionErrorResolver is asked through handleUnknownStatus whether to show the raw
 * exception text. setRepoExceptionErrorResolver and init must both run before the mapping methods
 * are used, because the resolver and the bundle start out null.
 */
package com.zaltadex.iwc.massRegistration.utils;

import com.zaltadex.idc.wizard.action.ExceptionErrorMessage;
import com.zaltadex.idc.wizard.action.ExceptionErrorResolver;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.ValidationContext;
import com.telletix.dpa.database.validation.domain.enums.ValidationContextCategory;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state: after setup, each public method reads only its arguments, the bundle
 * and the resolver, so one instance can serve any number of lookups.
 */
public class MassRegMessageMapper {

	private static final Logger LOGGER = LoggerFactory.getLogger(MassRegMessageMapper.class);
	
    /**
     * Used only on the unknown-error paths and for INVALID_USER_CREATION_ERROR. If it is unset,
     * those paths fail with a NullPointerException and every other status still works.
     */
    private ExceptionErrorResolver repoExceptionErrorResolver;
    /**
     * Stays null until init runs, so any getMessage call made before init throws a
     * NullPointerException.
     */
    private ResourceBundle resourceBundle;

    /**
     * Setter injection. It must be called before any status that reaches handleUnknownStatus or
     * the user-creation branch is mapped.
     */
    public void setRepoExceptionErrorResolver(ExceptionErrorResolver repoExceptionErrorResolver) {
        this.repoExceptionErrorResolver = repoExceptionErrorResolver;
    }

    /**
     * Loads the bundle named idcWizard for the JVM default locale. A second call simply reloads
     * it. If the bundle cannot be found, ResourceBundle throws MissingResourceException.
     */
    public void init() {
        this.resourceBundle = ResourceBundle.getBundle("idcWizard");
    }

    /**
     * Every DatabaseStatus handled here returns either bundle text, a fixed English string, or
     * text taken from the result's exception. Statuses that are not listed fall to the default and
     * read as valid.
     */
    public String getConnectionStatusMessage(AbstractDatabaseValidationResult result) {
        DatabaseStatus status = result.getStatus();

        switch (status) {
            case INVALID_DB2_USER:
                return getMessage("reg.mondb.connInfoInvalidDB2User");
            case NON_ADMIN_USER:
                return getMessage("reg.mondb.connInfoNonAdminUser");
            case NON_DB_OWNER_USER:
                return getMessage("reg.mondb.connInfoNonDbOwnerUser");
            case SSL_CONNECTION_FAILED:
            case CONNECTION_FAILED:
                // Both connection-failure statuses give up their own wording and defer entirely to
                // the failure reason and exception carried by the result.
                return getConnectionFailureReason(result.getConnectionFailureReason(), result.getConnectionException());
            case UNKNOWN: {
                final Throwable connectionException = result.getConnectionException();
                final ConnectionFailureReason connectionFailureReason = result.getConnectionFailureReason();

                // Runs, and logs, for every UNKNOWN status, even when connectionException is null.
                // Only the null check on the next line keeps the exception from being
                // dereferenced.
                final boolean exceptionNotProcessable = handleUnknownStatus(connectionException);
                if (connectionException != null && exceptionNotProcessable) {
                    // Prefers the direct cause's message over the wrapper's. For example, a
                    // wrapper whose cause says "Connection refused" yields "Connection refused",
                    // whatever the wrapper's own message is.
                    final Throwable cause = connectionException.getCause();
                    final String errorText;
                    if (cause != null) {
                        errorText = cause.getMessage();
                    } else {
                        errorText = connectionException.getMessage();
                    }
                    // A specific reason is prepended through its toString. A cause message "Read
                    // timed out" with reason CONNECTION_TIMEOUT gives "CONNECTION_TIMEOUT
                    // [error=Read timed out]". With reason UNKNOWN, only "Read timed out" is
                    // returned.
                    if (connectionFailureReason != ConnectionFailureReason.UNKNOWN) {
                        return connectionFailureReason + " [error=" + errorText + "]";
                    } else {
                        return errorText;
                    }
                }

                // Reached when there is no exception or the resolver returned no message for it.
                return "Unknown error.";
            }
            case DATABASE_ALREADY_REGISTERED:
                // Azure SQL Database gets its own wording for an already-registered target. All
                // other database types share the generic key.
                if (result.getDatabaseType() == DatabaseType.AZURESQLDB) {
                    return getMessage("reg.mondb.connInfoAlreadyRegisteredAzure");
                } else {
                    return getMessage("reg.mondb.connInfoAlreadyRegistered");
                }
            case DATABASE_PARTIALLY_UNREGISTERED:
                return getMessage("reg.mondb.connInfoPartiallyUnregistered");
            case DATABASE_IS_REPOSITORY:
                return "This is the instance holding the repository.";
            case REPOSITORY_NOT_CREATED:
                return getMessage("reg.mondb.connInfoMissingRepository");
            case UNSUPPORTED_VERSION:
                return getMessage("reg.mondb.connInfoUnsupportedVersion");
            case SYS_USER_NOT_SUPPORTED:
                return getMessage("errors.sysUserNotSupported");
            case COULD_NOT_RETRIEVE_INSTANCE_INFORMATION:
                return getMessage("error.couldNotRetrieveInstanceInformation");
            case COULD_NOT_RETRIEVE_INSTANCE_LICENSE_INFORMATION:
        	    return getMessage("error.couldNotRetrieveInstanceLicenseInformation");
            case COULD_NOT_RETRIEVE_SERVER_NAME:
                // Sybase has its own missing-machine-name text. Every other type uses the generic
                // one.
                if (result.getDatabaseType() == DatabaseType.SYBASE) {
                    return getMessage("reg.mondb.connInfo.MissingSybaseMachineName");
                } else {
                    return getMessage("reg.mondb.connInfo.MissingMachineName");
                }
            case DUPLICATE_DISPLAY_NAME:
                return getMessage("error.duplicateDisplayName");
            case NON_MONITORING_USER:
                return getMessage("reg.mondb.connInfoNonMonitoringUserNoHelp");
            case INVALID_ADMINISTRATIVE_USER:
                return getMessage("error.invalidAdministrativeUser");
            case REPOINT_BETWEEN_MSSQL_AND_AZURE_MI:
                return getMessage("repoint.mondb.repointBetweenMssqlAzureMI");
            case REPOINT_BETWEEN_AZURE_MI_AND_AZURE_DB:
                return getMessage("repoint.mondb.repointBetweenAzureMIAzureDb");
            case REPOINT_BETWEEN_AZURE_MI_AND_MSSQL:
                return getMessage("repoint.mondb.repointBetweenAzureMIMssql");
            case REPOINT_BETWEEN_MSSQL_AND_AZURE_DB:
                return getMessage("repoint.mondb.repointBetweenMssqlAzureDb");
            case REPOINT_BETWEEN_AZURE_DB_AND_AZURE_MI:
                return getMessage("repoint.mondb.repointBetweenAzureDbAzureMI");
            case REPOINT_BETWEEN_AZURE_DB_AND_MSSQL:
                return getMessage("repoint.mondb.repointBetweenAzureDbMssql");
            case ORACLE_DATABASE_IS_MULTI_TENANT:
                return getMessage("reg.mondb.oracle.is.multi.tenant");
            case ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBROOT:
                return getMessage("reg.mondb.oracle.is.multi.tenant.and.not.pdb.but.cdb");
            case ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBSEED:
                return getMessage("reg.mondb.oracle.is.multi.tenant.and.not.pdb.but.seed");
            case INSUFFICIENT_MONITORING_PRIVILEGES:
            // Both privilege shortfalls map to the same general missing-requirements message.
            case INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES:
                return getMessage("reg.mondb.missingRequirementsGeneral");
            case SSL_CERTIFICATE_NOT_TRUSTED:
                return getMessage("error.database.ssl.cert.not.trusted");
            case FAILED_TO_RETRIEVE_CREDENTIALS:
                // Only a MonitoredDatabaseValidationTestResult carries a DatabaseValidationResult
                // that can name the credentials. Other result types go straight to the
                // exception-based message below.
                if (result instanceof MonitoredDatabaseValidationTestResult) {
                    final MonitoredDatabaseValidationTestResult monitoredDatabaseValidationTestResult = (MonitoredDatabaseValidationTestResult) result;
                    // Each map step turns a null into an empty Optional, so a missing validation
                    // result, context or parameter map all end as "". Otherwise the value of the
                    // first CREDENTIALS entry found is used. Enum keys are compared by identity.
                    final String credentials = Optional.ofNullable(monitoredDatabaseValidationTestResult.getValidationResult())
                            .map(DatabaseValidationResult::getContextInfo)
                            .map(ValidationContext::getValidationContextParameters)
                            .map(Map::entrySet)
                            .stream()
                            .flatMap(Collection::stream)
                            .filter(entry -> entry.getKey() == ValidationContextCategory.CREDENTIALS)
                            .map(Map.Entry::getValue)
                            .findFirst()
                            .orElse("");
                    // A blank or absent credentials value falls through to the exception-based
                    // message rather than filling the placeholder with nothing.
                    if (StringUtils.isNotBlank(credentials)) {
                        return getMessage("error.credentials.not.retrieved", credentials);
                    }
                }
                // Fills the message's placeholder with the connection exception's message, or with
                // an empty string when there is no exception.
                return getMessage("error.credentials.not.retrieved", result.getConnectionException() != null ? result.getConnectionException().getMessage() : "");
            case SQLSERVER_SSO_MISSING_AUTHENTICATION_LIBRARY:
                return getMessage("error.sspiLibraryNotLoaded.msDriver");
            case INVALID_CONNECTION_PROPERTY:
                return getMessage("error.invalid.connection.property");
            default:
                // Also covers any status added to DatabaseStatus later without a case here, so new
                // failure statuses would show as valid until mapped.
                return "Database is valid.";
        }
    }

    /**
     * properties supplies the database type and monitoring user name for the few statuses whose
     * text depends on them. Unlisted statuses read as valid.
     */
    public String getUserStatusMessage(UserValidationResult result, MonitoredDatabaseRegistrationProperties properties) {
        UserStatus status = result.getStatus();

        switch (status) {
            case INVALID_USER_SYBASE_MISSING_MONITORING_ROLES:
                return getMessage("error.monUserSybaseMissingRoles");
            case INVALID_USER_NAME:
                return getMessage("error.invalidUser");
            case INVALID_USER_MISSING_IGNITE_OBJECTS:
                return getMessage("error.monUserMissingIgniteObjects");
            case INVALID_USER_NAME_CASE_SENSITIVE:
                return getMessage("error.invalidCSUser");
            case INVALID_EMPTY_PASSWORD:
                return "The password can not be empty";
            case INVALID_USERNAME_EXCEEDS_MAX_LENGTH:
                return getMessage("errors.userNameTooLong");
            case INVALID_PASSWORD_EXCEEDS_MAX_LENGTH:
                return getMessage("errors.userPasswordTooLong");
            case INVALID_EMPTY_USERNAME:
                return "The user name can not be empty";
            case INVALID_USER_EXISTS:
                final String key;
                // The key depends on the database type, and the monitoring user name fills its
                // first placeholder through MessageFormat.
                if (properties.getDatabaseType() == DatabaseType.AZURESQLDB) {
                    key = "create.repo.igniteUserExistAzure";
                } else {
                    key = "create.repo.igniteUserExist";
                }
                // Passes the monitoring user name as argument {0}, for example "mon_user", into
                // whichever pattern was chosen.
                return getMessage(key, properties.getMonitoringUser());
            case INVALID_USER_DOES_NOT_EXIST:
                return getMessage("create.repo.igniteUserNotExist", properties.getMonitoringUser());
            case INVALID_REPO_MON_USER_MATCH:
                return getMessage("error.monUserMatchesRepoUser");
            case INVALID_USER_IS_NOT_SYSADMIN:
                return getMessage("reg.mondb.igniteUserUserNonSysAdmin");
            case INVALID_SA_USER:
                return getMessage("error.invalidSaUser");
            case INVALID_ADMINISTRATIVE_USER:
                return getMessage("error.invalidAdministrativeUser");
            case INVALID_PASSWORD:
                return getMessage("reg.mondb.igniteUserInvalidPassword");
            case INVALID_USERNAME_PASSWORD_MATCH:
                return getMessage("reg.mondb.igniteUserEqualsPassword");
            case INVALID_USER_CREATION_ERROR:
                // Default key, used when the resolver recognises nothing in the creation
                // exception.
                String messageKey = "errors.UnableToCreateUser";
                final Throwable userCreationException = result.getUserCreationException();
                final ExceptionErrorMessage message = repoExceptionErrorResolver.processThrowableForErrorMessage(userCreationException);
                if (message != null) {
                    // The resolver's key is chosen per database type, which is given as the type's
                    // toString.
                    messageKey = message.getErrorMessageKey(properties.getDatabaseType().toString());
                }
                // Every type except Azure SQL Database gets the resolved bundle text. Azure SQL
                // Database ignores messageKey and reports the exception text instead.
                if (properties.getDatabaseType() != DatabaseType.AZURESQLDB) {
                    return getMessage(messageKey);
                } else {
                    // Looks for a SQLException one level deep at most, taking the exception itself
                    // first and then its direct cause. If neither matches, the exception's own
                    // message is used.
                    SQLException sqlException = null;
                    if (userCreationException instanceof SQLException) {
                        sqlException = (SQLException) userCreationException;
                    } else if (userCreationException.getCause() instanceof SQLException) {
                        sqlException = (SQLException) userCreationException.getCause();
                    }
                    final String exceptionMessage = sqlException != null ? sqlException.getMessage() : userCreationException.getMessage();
                    if (exceptionMessage != null) {
                        // The match ignores case. It lowercases with the default locale, so a
                        // message containing "Timed Out" also selects the timeout text.
                        if (exceptionMessage.toLowerCase().contains("timed out")) {
                            return getMessage(
                                    "errors.UserCreationTestTimeout",
                                    exceptionMessage);
                        } else {
                            return getMessage(
                                    "errors.UserCreationTestError",
                                    exceptionMessage);
                        }
                    } else {
                        // A null message still produces the generic error text, with an empty
                        // placeholder.
                        return getMessage("errors.UserCreationTestError", "");
                    }
                }
            case INVALID_MONITORING_USER_PERMISSIONS:
                // When specific requirements are missing, they are listed directly, joined with
                // HTML line breaks, instead of the generic permissions text.
                if (result.isMissingRequirements()) {
                    return result.getMissingRequirementsText("<br>");
                } else {
                    return getMessage("reg.mondb.igniteUserInvalidMonitoringPermissionsNoHelp");
                }
            case INVALID_SCHEMA_HAS_OLDER_VERSION:
                return getMessage("create.repo.igniteUserSchemaOldVersion");
            case INVALID_SCHEMA_HAS_NEWER_VERSION:
                return getMessage("create.repo.igniteUserSchemaNewVersion");
            case INVALID_SCHEMA_HAS_NONIGNITE_OBJECTS:
                return getMessage("create.repo.igniteUserSchemaNonIgnite");
            case INVALID_SCHEMA_HAS_FULL_REPOSITORY:
                return getMessage("create.repo.igniteUserSchemaFull");
            case INVALID_CREDENTIALS_NOT_FETCHED:
                // The credentials exception object is the MessageFormat argument, so its toString
                // or null form appears in the text.
                return getMessage("error.credentials.not.retrieved", result.getCredentialsException());
            case INVALID_CONNECTION_ERROR:
                return "Invalid connection";
            case VALID:
                return "Monitoring User is valid.";
            default:
                // Same text as VALID, so any status without a case here reads as a valid user.
                return "Monitoring User is valid.";
        }
    }

    /**
     * Maps each known reason to bundle text or a fixed string. throwable is read only for UNKNOWN
     * and for reasons without a case of their own.
     */
    public String getConnectionFailureReason(ConnectionFailureReason reason, Throwable throwable) {
        switch (reason) {
            case DRIVER_NOT_FOUND:
                return "The database driver could not be found.";
            case LOGON_DENIED:
                return getMessage("error.logonDenied");
            case ACCOUNT_LOCKED:
                return getMessage("error.lockedAccount");
            case UNSUPPORTED_ORACLE_VERSION:
                return getMessage("error.unsupportedOracleVersion");
            case ORACLE_V8_NOTSUPPORTED:
                return getMessage("error.oracle8Connection");
            case INVALID_DATABASE:
                return getMessage("error.invalidDatabase");
            case INVALID_HOST:
                return getMessage("error.invalidHost2");
            case INVALID_HOST_OR_PORT:
                return getMessage("error.invalidHostOrPort2");
            case IP_NOT_ALLOWED:
                return getMessage("error.ipNotAllowed");
            case ORACLE_IO_ERROR:
                return getMessage("error.noOracleProcesses");
            case ORACLE_NETWORK_ERROR:
                // Error text followed by a resolution hint.
                return getMessage("error.invalidOracleNetworkConnection") + " " + getMessage("error.invalidOracleNetworkConnectionResolution");
            case INVALID_PORT:
                return getMessage("error.invalidPort");
            case INVALID_USER:
                return getMessage("error.invalidUser");
            case INVALID_CASE_SENSITIVE_USER:
                return getMessage("error.invalidCSUser");
            case INSTANCE_LOOKUP_FAILURE:
                return getMessage("error.unknownSQLInstance");
            case INVALID_INSTANCE_NAME:
                return getMessage("error.invalidSQLInstance");
            case NAME_RESOLUTION_ERROR:
                return getMessage("reg.mondb.connInfoInvalidOracleName");
            case INVALID_SERVICE:
                return getMessage("reg.mondb.connInfoInvalidService");
            case INVALID_SID:
                return getMessage("reg.mondb.connInfoInvalidSid");
            case LDAP_COMMUNICATION_ERROR:
                return getMessage("reg.mondb.connInfoLDAPCommunicationError");
            case TIMEZONE_REGION_NOT_FOUND:
                // The placeholder receives the JVM's user.timezone system property, so the text
                // names the zone this process runs in.
                return getMessage("reg.mondb.connInfoTimezoneRegionNotFound", System.getProperty("user.timezone"));
            case SSPI_LIBRARY_NOT_LOADED:
                return getMessage("error.sspiLibraryNotLoaded");
            case AZURE_MISSING_SERVER_DOMAIN:
                return getMessage("error.invalidHost.azure.domain");
            case POSTGRES_LOGIN_NOT_PERMITTED:
                return getMessage("error.postgres.loginNotPermitted");
            case POSTGRES_AZURE_LOGIN_NOT_PERMITTED:
                return getMessage("error.postgres.azure.loginNotPermitted");
            case POSTGRES_AZURE_INCORRECT_SERVER_NAME_SUFFIX:
                return getMessage("error.postgres.azure.incorrect.servername.suffix");
            case SYBASE_JCONNECT_CONNECTION_FAILURE:
                return getMessage("error.sybase.jconnect.connection.failure");
            case SSL_CERTIFICATE_INVALID_HOSTNAME:
                return getMessage("error.database.ssl.certificate.invalid.hostname");
            case SSL_CERTIFICATE_VALIDATION_FAILED:
            	return getMessage("error.database.ssl.cert.not.valid");
            case CONNECTION_REJECTED:
                return getMessage("error.connection.rejected");
            case CONNECTION_TIMEOUT:
                return getMessage("error.connection.timeout");
            case CONNECTION_FAILURE:
                return getMessage("error.connection.failure");
            case CONNECTION_READ_TIMEOUT:
                return getMessage("error.connection.read.timeout");
            case CONNECTION_LOST:
                return getMessage("error.connection.lost");
            case SSL_CERTIFICATE_NOT_TRUSTED:
                return getMessage("error.database.ssl.cert.not.trusted");
            case TLS_HANDSHAKE_FAILED:
                return getMessage("error.database.ssl.tls.handshake.failed");
            case SSL_CERTIFICATE_EXPIRED:
                return getMessage("error.database.ssl.cert.expired");
            case SSL_CERTIFICATE_REVOKED:
                return getMessage("error.database.ssl.cert.revoked");
            case JAVA_CACERTS_FILE_CORRUPTED:
                return getMessage("error.java.cacerts.corrupted");
            case INVALID_CYBERARK_QUERY:
                return getMessage("error.invalidCyberArkQuery");
            case UNKNOWN:
            // UNKNOWN and any reason without a case share this block, which mirrors the UNKNOWN
            // branch of getConnectionStatusMessage.
            default: {
                final boolean exceptionNotProcessable = handleUnknownStatus(throwable);
                if (throwable != null && exceptionNotProcessable) {
                    final Throwable cause = throwable.getCause();
                    final String errorText;
                    if (cause != null) {
                        errorText = cause.getMessage();
                    } else {
                        errorText = throwable.getMessage();
                    }
                    // Only reasons that reached the default without their own case get this
                    // prefix. For example, a new reason NEW_REASON with cause message "x" gives
                    // "NEW_REASON [error=x]".
                    if (reason != ConnectionFailureReason.UNKNOWN) {
                        return reason + " [error=" + errorText + "]";
                    } else {
                        return errorText;
                    }
                }

                // Reached when there is no throwable or the resolver gave nothing for it.
                return "Unknown connection error.";
            }
        }
    }
    
    /**
     * Despite the name, only reports whether the resolver yields a message. It also logs the
     * throwable at info level on every call, including calls with null.
     */
    private boolean handleUnknownStatus(Throwable throwable) {
    	 ExceptionErrorMessage errorMessage = repoExceptionErrorResolver.processThrowableForErrorMessage(throwable);
    	 
    	 LOGGER.info("Unknown connection error.", throwable);
    	 // true when the resolver produced an error message for the throwable
    	 return errorMessage != null;
    }
    
    /**
     * Bundle lookup only, with no formatting, so apostrophes and braces in the text are returned
     * unchanged. A missing key makes ResourceBundle throw MissingResourceException.
     */
    public String getMessage(String key) {
        return resourceBundle.getString(key);
    }

    /**
     * Calls with only a key resolve to the one-argument overload, so only calls with arguments are
     * formatted. MessageFormat replaces {0}, {1} and so on, so a pattern "User {0} exists" with
     * "mon" gives "User mon exists". Single quotes in such patterns act as escapes.
     */
    public String getMessage(String key, Object... args) {
        return MessageFormat.format(getMessage(key), args);
    }
}
