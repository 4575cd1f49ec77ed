/*
 * Repoints an already registered monitored database to new connection settings through a wizard
 * activity. It first validates the new connection, then validates the monitoring user, then writes
 * the changes to the Repository, credentials and parameters, notifies listeners and state
 * subscribers, and audits each changed field. repointMonitoredDatabase checks the caller's
 * security status and runs repointMonitoredDatabaseImpl either on a worker thread or inline.
 * Progress, warnings and failures are appended to a WizardActionCollection keyed by the activity
 * id, and the first error stops the run. Connection validation is routed by database type and JDBC
 * driver to the validation module, the ORACLE validator or the inherited delegate checks.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoChangedListener;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.DatabaseRepointException;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRepointProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.RepositoryConnectionException;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.exception.handler.WizardValidationResultHandler;
import com.zaltadex.idc.wizard.services.DatabaseRepointService;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.internal.vm.VmLinkController;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.security.servercert.ServerCertificatesManagementService;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.database.validation.DatabaseMonitorValidationService;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.MonitorRequirement;
import com.telletix.dpa.database.validation.domain.ValidationContext;
import com.telletix.dpa.database.validation.domain.enums.ValidationContextCategory;
import com.telletix.dpa.logging.LoggingUtils;
import com.telletix.dpa.monitor.common.validation.domain.MonitorValidationResult;
import com.telletix.dpa.monitor.common.validation.service.MonitorValidationService;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.MDC;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation for DatabaseRepointService
 */
public class DatabaseRepointServiceImpl
        extends AbstractMonDbWizardService
        implements DatabaseRepointService
{
    /**
     * Notified after the licence data is stored, with reason REPOINT; the loop over it needs a
     * non-null list, so this setter must be called before a repoint reaches that step.
     */
    private List<DatabaseServerInfoChangedListener> databaseServerInfoChangedListeners;

    private DatabaseManager databaseManager;

    private IgniteParameterService igniteParameterService;

    private VSphereResidencyService vSphereResidencyService;

    private VsphereLinkAdjuster vSphereLinkAdjuster;

    /**
     * Used only for ORACLE in validateMonitoringUser; every other type goes through the inherited
     * overload.
     */
    private MonitorValidationService oracleValidationService;

    private ServerCertificatesManagementService serverCertificatesManagementService;

    /**
     * Used only when the type is POSTGRESQL, or SQLSERVER with the MS_SQL driver class; other
     * types use the inherited delegate check.
     */
    private DatabaseMonitorValidationService databaseMonitorValidationService;

    private WizardDomainObjectsConverter domainObjectsConverter;

    /**
     * Written only when query-based database credentials are enabled; it stores the credentials
     * query under the database id.
     */
    private CredentialsRequestService monitoredDatabaseCredentialsRequestService;

    /**
     * Receives one field-change record per audited connection setting after a repoint succeeds.
     */
    private AuditService auditService;

    /**
     * All collaborators are setter-injected, so each field stays null until its setter runs and
     * must be set before the service is used.
     */
    public void setDatabaseServerInfoChangedListeners(
            List<DatabaseServerInfoChangedListener> databaseServerInfoChangedListeners)
    {
        this.databaseServerInfoChangedListeners = databaseServerInfoChangedListeners;
    }

    public void setDatabaseMonitorValidationService(DatabaseMonitorValidationService databaseMonitorValidationService)
    {
        this.databaseMonitorValidationService = databaseMonitorValidationService;
    }

    public void setDatabaseManager(DatabaseManager databaseManager)
    {
        this.databaseManager = databaseManager;
    }

    public void setIgniteParameterService(IgniteParameterService igniteParameterService)
    {
        this.igniteParameterService = igniteParameterService;
    }

    public void setvSphereResidencyService(VSphereResidencyService vSphereResidencyService)
    {
        this.vSphereResidencyService = vSphereResidencyService;
    }

    public void setvSphereLinkAdjuster(VsphereLinkAdjuster vSphereLinkAdjuster)
    {
        this.vSphereLinkAdjuster = vSphereLinkAdjuster;
    }

    public void setOracleValidationService(MonitorValidationService oracleValidationService)
    {
        this.oracleValidationService = oracleValidationService;
    }

    public void setServerCertificatesManagementService(
            ServerCertificatesManagementService serverCertificatesManagementService)
    {
        this.serverCertificatesManagementService = serverCertificatesManagementService;
    }

    public void setDomainObjectsConverter(WizardDomainObjectsConverter domainObjectsConverter)
    {
        this.domainObjectsConverter = domainObjectsConverter;
    }

    public void setMonitoredDatabaseCredentialsRequestService(
            CredentialsRequestService monitoredDatabaseCredentialsRequestService)
    {
        this.monitoredDatabaseCredentialsRequestService = monitoredDatabaseCredentialsRequestService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    /*
     * Checks and validates the updated connection
     */
    @Override
    public MonitoredDatabaseValidationTestResult validateUpdatedConnection(
            MonitoredDatabaseRepointProperties monitoredDatabaseProperties)
    {
        // Returns VALID unless the display name check, the validation module or the delegate check
        // reports otherwise; it also rewrites the authentication schema and licence info on the
        // input as side effects.
        logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection Entering MonitoredDatabaseRepointProperties {}",
                monitoredDatabaseProperties);
        // connection properties credentials setup
        ConnectionProperties connectionProperties = monitoredDatabaseProperties.getConnectionProperties();
        // The supplier is lazy, so with the query-based mode the credentials service is asked
        // again each time a validator pulls credentials, not once here.
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            connectionProperties.setCredentialsSupplier(
                    () -> credentialsService.getCredentials(monitoredDatabaseProperties.getCredentialsQuery()));
        }
        else {
            // The password is copied into a new char array on every supplier call; a null
            // monitoring password would throw only when the supplier is invoked.
            connectionProperties.setCredentialsSupplier(
                    () -> new CredentialsImpl(monitoredDatabaseProperties.getMonitoringUser(),
                            monitoredDatabaseProperties.getMonitoringPassword().toCharArray()));
        }

        DatabaseType dbType = connectionProperties.getDatabaseType();
        // The delegate is looked up before the branch but used only by the non-module path further
        // down.
        DatabaseService serviceDelegate = getServiceDelegate(dbType);

        MonitoredDatabaseValidationTestResult validationTest
                = new MonitoredDatabaseValidationTestResult(dbType);
        // Starts as VALID and is only downgraded by the helpers, so a run that finds nothing wrong
        // returns VALID.
        validationTest.setStatus(DatabaseStatus.VALID);

        // When the display name check fails, neither connection test runs and the result is
        // returned in the state the helper left it.
        if (validateDisplayName(monitoredDatabaseProperties, validationTest))
        {
            // The stored server certificate for this database id is put on the connection
            // properties and also passed to the converter, so both validation paths see the same
            // certificate.
            String serverCertificate = serverCertificatesManagementService.getServerCertificate(monitoredDatabaseProperties.getDatabaseID());
            connectionProperties.setCertificate(serverCertificate);

            logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection dbType {} JdbcDriverClassName {}", dbType, monitoredDatabaseProperties.getJdbcDriverClassName());

            // Example: SQLSERVER with a driver class matching MS_SQL ignoring case takes the
            // module path; SQLSERVER with any other driver class falls through to the delegate
            // path.
            boolean useNewValidationService = dbType == DatabaseType.POSTGRESQL
                    ||
                    (dbType == DatabaseType.SQLSERVER && JdbcDriver.MS_SQL.getDriverClassName().equalsIgnoreCase(monitoredDatabaseProperties.getJdbcDriverClassName()));

            logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection useNewValidationService {}", useNewValidationService);
            if (useNewValidationService) //PostgreSQL and SQL Server (MS driver) validation is done by validation module
            {
                DatabaseProperties databaseProperties = null;
                try
                {
                    // SSO logins are left untouched; for the rest the schema is made to agree with
                    // the user name format before conversion.
                    if (dbType == DatabaseType.SQLSERVER &&
                             monitoredDatabaseProperties.getAuthenticationSchema() != AuthenticationSchema.SSO)
                    {
                        String fullUserName = connectionProperties.getFullUserName();
                        // Example: schema PASSWORD with user corp\mon becomes
                        // WINDOWS_AUTHENTICATION, and schema WINDOWS_AUTHENTICATION with user mon
                        // becomes PASSWORD; the change is written back onto the input and so also
                        // reaches the later repoint steps.
                        if (monitoredDatabaseProperties.getAuthenticationSchema() == AuthenticationSchema.PASSWORD &&
                                fullUserName.contains("\\"))
                        {
                            monitoredDatabaseProperties.setAuthenticationSchema(AuthenticationSchema.WINDOWS_AUTHENTICATION);
                        }
                        else if (monitoredDatabaseProperties.getAuthenticationSchema() == AuthenticationSchema.WINDOWS_AUTHENTICATION &&
                                    !fullUserName.contains("\\"))
                        {
                            monitoredDatabaseProperties.setAuthenticationSchema(AuthenticationSchema.PASSWORD);
                        }
                    }

                    // Conversion happens after the schema fix so the converted properties carry
                    // the corrected schema.
                    databaseProperties = domainObjectsConverter.toDatabaseProperties(monitoredDatabaseProperties, serverCertificate, false);
                    logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection dbProperties {}", databaseProperties);

                    Pair<DatabaseValidationResult, DatabaseProperties> dbValidationResult
                            = databaseMonitorValidationService.validateDatabaseForMonitoring(databaseProperties);

                    logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection dbValidationResult {}", dbValidationResult);
                    // The validator returns its own properties object in the pair, and that one
                    // replaces the converted copy for the edition and the handler.
                    databaseProperties = dbValidationResult.getValue();
                    logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection dbValidationResult {} dbProperties {}", dbValidationResult, databaseProperties);
                    // Only the edition is copied into the new server info, which is then stored as
                    // licence info on the input properties.
                    DatabaseServerInfo serverInfo = new DatabaseServerInfo(dbType);
                    serverInfo.setEditionString(databaseProperties.getEdition());
                    monitoredDatabaseProperties.setLicenseInfo(serverInfo);

                    // The pair's key is the raw validation result; the handler turns it and the
                    // properties into the wizard result, so the local validationTest object is not
                    // used on this path.
                    return WizardValidationResultHandler.handleValidationResult(dbValidationResult.getKey(), databaseProperties);
                }
                catch (Exception e)
                {
                    // If the failure came before or during conversion, databaseProperties is still
                    // null and the input is converted again so the handler always gets a
                    // properties object.
                    return WizardValidationResultHandler.handleValidationException(e,
                        databaseProperties != null ? databaseProperties : domainObjectsConverter.toDatabaseProperties(monitoredDatabaseProperties, serverCertificate, false));
                }
            }
            else
            {
                logger.debug("DatabaseRepointServiceImpl validateUpdatedConnection JTDS Driver used for validation {}", useNewValidationService);
                // The delegate path writes its outcome into validationTest in place, which the
                // method then returns.
                validateRepointMonitoringDatabaseConnection(serviceDelegate, connectionProperties, monitoredDatabaseProperties,
                        validationTest);
            }
        }
        return validationTest;
    }

    @Override
    public UserValidationResult validateMonitoringUser(MonitoredDatabaseRepointProperties monitoredDatabaseProperties,
            boolean isDatabaseIsRepository)
    {
        // ORACLE users are checked by the dedicated validator; every other type uses the inherited
        // overload with the stored server certificate.
        logger.debug("DatabaseRepointServiceImpl validateMonitoringUser registeringRepository {} Datatype {}", isDatabaseIsRepository, monitoredDatabaseProperties.getDatabaseType());

        if (monitoredDatabaseProperties.getDatabaseType() == DatabaseType.ORACLE)
        {
            ConnectionProperties oracleConnectionProperties =
                    monitoredDatabaseProperties.getConnectionProperties();
            if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE))
            {
                // Unlike the lazy supplier in validateUpdatedConnection, the credentials are
                // fetched once here and the supplier returns that same snapshot on each call.
                Credentials credentials = credentialsService.getCredentials(
                        monitoredDatabaseProperties.getCredentialsQuery());
                oracleConnectionProperties.setCredentialsSupplier(
                        () -> new CredentialsImpl(credentials.getUsername(), credentials.getPassword()));
            }
            else
            {
                // When the connection properties report an admin user, the administrator name and
                // password are validated instead of the monitoring ones.
                CredentialsImpl credentials = oracleConnectionProperties.hasAdminUser()
                        ? new CredentialsImpl(monitoredDatabaseProperties.getAdministratorUser(),
                        monitoredDatabaseProperties.getAdministratorPassword().toCharArray())
                        : new CredentialsImpl(monitoredDatabaseProperties.getMonitoringUser(),
                        monitoredDatabaseProperties.getMonitoringPassword().toCharArray());

                oracleConnectionProperties.setCredentialsSupplier(() -> credentials);
            }
            MonitorValidationResult oracleValidationResult =
                    oracleValidationService.validate(oracleConnectionProperties);

            // The wizard result copies the status, credentials exception and missing requirements
            // from the validator's result.
            UserValidationResult userValidationResult = new UserValidationResult(oracleValidationResult.getStatus());
            userValidationResult.setCredentialsException(oracleValidationResult.getCredentialsException());
            userValidationResult.addMissingRequirements(oracleValidationResult.getMissingRequirements());
            return userValidationResult;
        }
        else
        {
            // The certificate is looked up by database id and set on the input before the
            // inherited check runs.
            monitoredDatabaseProperties.setCertificate(serverCertificatesManagementService.getServerCertificate(monitoredDatabaseProperties.getDatabaseID()));
            return validateMonitoringUser(monitoredDatabaseProperties, false, isDatabaseIsRepository);
        }
    }


    @Override
    public String repointMonitoredDatabase(MonitoredDatabaseRepointProperties monitoredDatabaseProperties, SQLSecurityStatus status)
    {
        // The interface entry point always runs the repoint on a worker thread and returns at
        // once.
        return repointMonitoredDatabase(monitoredDatabaseProperties, status, true);
    }

    public String repointMonitoredDatabase(MonitoredDatabaseRepointProperties monitoredDatabaseProperties, SQLSecurityStatus status, boolean useSeparateThread)
    {
        // The activity id keys the action collection that the caller and the worker both append
        // to, so the caller can poll progress through it.
        String activityId = startActivity(monitoredDatabaseProperties);
        final WizardActionCollection actionCollection = getActionCollection(activityId);

        logger.debug("Start of database repoint [onSeparateThread={}, activityId={}]", useSeparateThread, activityId);

        // Check if user who is performing the repoint is authenticated
        if ((status != SQLSecurityStatus.AUTHENTICATION_DISABLED) && (status != SQLSecurityStatus.AUTHENTICATED))
        {
            // User is not authorized to perform create or repoint operations
            logger.debug("Database instance repoint failed - authorization required. Current status is [{}]", status);

            // The failure is recorded and the activity id returned before any work starts, in both
            // the threaded and inline modes.
            actionCollection.addFailedAction("You are not authorized to do this operation. The session has probably expired.", null);
            return activityId;
        }

        // Get the user's remote address
        final String remoteAddress = WebUtils.getCurrentRequestRemoteAddress();

        if (useSeparateThread)
        {
            // Run the repoint in a separate thread that carries the current security context
            Thread thread = new Thread(new DelegatingSecurityContextRunnable(() -> {
                repointMonitoredDatabaseImpl(monitoredDatabaseProperties, activityId, remoteAddress);
                unregisterActivityThread(activityId);
            }, SecurityContextHolder.getContext()), "DatabaseRepointThread [" + activityId + "]");

            // The thread is registered before it starts, so the unregister call at the end of the
            // run cannot come before the registration.
            registerActivityThread(activityId, thread);

            thread.start();
            return activityId;
        }
        else
        {
            // Run a branch of this method in the same thread
            repointMonitoredDatabaseImpl(monitoredDatabaseProperties, activityId, remoteAddress);

            // Check if anything broke (action type 2 denotes a failed action)
            WizardAction lastAction = actionCollection.getLastAction();
            // The cast to FailedAction depends on type 2 only ever being used for failed actions;
            // any other last action counts as success.
            if (lastAction.getActionType() == 2)
            {
                FailedAction failedAction = (FailedAction) lastAction;
                logger.debug("Database instance repoint failed due to error: {}", failedAction.getFailureException() == null ? "null" : failedAction.getFailureException().toString());
                // In inline mode a failure reaches the caller as an exception carrying the
                // properties and the failed action.
                throw new DatabaseRepointException(monitoredDatabaseProperties, failedAction);
            }
        }
        // Inline success returns null rather than the activity id; only the threaded and
        // unauthorised paths return the id.
        return null;
    }

    /*
     * Main repointing logic execution
     */
    public void repointMonitoredDatabaseImpl(MonitoredDatabaseRepointProperties monitoredDatabaseProperties,
            String activityId, String remoteAddress)
    {
        logger.debug("DatabaseRepointServiceImpl repointMonitoredDatabaseImpl Entering MonitoredDatabaseRepointProperties {} activityId {} remoteAddress {}", monitoredDatabaseProperties, activityId, remoteAddress);

        // The factory is an inner class because it reads the outer credentials services when it
        // builds the new snapshot.
        DatabaseConnectionDataFactory factory = new DatabaseConnectionDataFactory();

        // The stored settings are read before anything is changed, so they serve as the old
        // snapshot for the state notification and the audit.
        MonitoredDatabaseProperties currentMonitoredDatabaseProps = databaseManager.getDatabaseMonitorByID(monitoredDatabaseProperties.getDatabaseID()).getMonitoredDatabaseProperties();
        DatabaseConnectionData oldData = factory.createFromDatabaseProperties(currentMonitoredDatabaseProps);

        final WizardActionCollection actionCollection = getActionCollection(activityId);

        String errorMessage;
        DatabaseType dbType = monitoredDatabaseProperties.getDatabaseType();

        // Check if the Repository has already been created
        logger.debug("Validating existence of and testing connection to Repository");
        // This in-progress action is added before the Repository check, so it also appears when
        // the run then fails with Repository has not been created.
        actionCollection.addInProgressAction("Testing connection to Repository");

        // Only run the connection tests if the Repository has already been created
        if (isRepositoryCreated())
        {
            // Test if the Repository is fully functional
            try
            {
                // A failed Repository connection stops the run before the monitored database is
                // touched.
                testRepositoryConnection();
            }
            catch (RepositoryConnectionException e)
            {
                errorMessage = "Connection to Repository could not be established";
                actionCollection.addFailedAction(errorMessage, e);
                return;
            }

            // Update the database
            logger.debug("Validating database instance for monitoring");
            // adjustWording tailors the message to the database type before it is shown.
            String processName = adjustWording("Validating updated database [instance] connection", dbType);
            actionCollection.addInProgressAction(processName);

            MonitoredDatabaseValidationTestResult validationResult
                = validateUpdatedConnection(monitoredDatabaseProperties);
            errorMessage = null;
            final ResourceBundle bundle = ResourceBundle.getBundle("idcWizard");
            boolean isRepository = false;

            // Only VALID and DATABASE_IS_REPOSITORY set isRepository explicitly;
            // INSUFFICIENT_MONITORING_PRIVILEGES and unlisted statuses leave errorMessage null, so
            // the run continues to the user check.
            switch (validationResult.getStatus())
            {
                case VALID:
                    isRepository = false;
                    break;
                case CONNECTION_FAILED:
                case SSL_CONNECTION_FAILED:
                    // The exception is appended through string concatenation, so a null exception
                    // shows as the text null.
                    errorMessage = "Connection to the database failed: " + validationResult.getConnectionException();
                    break;
                case SYS_USER_NOT_SUPPORTED:
                    errorMessage = bundle.getString("errors.sysUserNotSupported");
                    break;
                case NON_ADMIN_USER:
                    errorMessage = bundle.getString("reg.mondb.connInfoNonAdminUser");
                    break;
                case INVALID_DB2_USER:
                    errorMessage = bundle.getString("reg.mondb.connInfoInvalidDB2User");
                    break;
                case REPOSITORY_NOT_CREATED:
                    errorMessage = bundle.getString("reg.mondb.connInfoMissingRepository");
                    break;
                case UNSUPPORTED_VERSION:
                    errorMessage = bundle.getString("reg.mondb.connInfoUnsupportedVersion");
                    break;
                case INVALID_DISPLAY_NAME:
                    errorMessage = bundle.getString("errors.invalidDisplayName");
                    break;
                case DUPLICATE_DISPLAY_NAME:
                    errorMessage = bundle.getString("error.duplicateDisplayName");
                    break;
                case INSUFFICIENT_MONITORING_PRIVILEGES:
                    // Each missing requirement becomes a failed action if mandatory or a warning
                    // otherwise, but no errorMessage is set, so the run is not stopped here even
                    // when failed actions were added.
                    validationResult.getValidationResult()
                            .getMissingMonitorRequirements()
                            .forEach(monitorRequirement ->
                            {
                                if (monitorRequirement.isMandatory())
                                {
                                    actionCollection.addFailedAction(monitorRequirement.getDescription(), null);
                                }
                                else
                                {
                                    actionCollection.addWarningAction(monitorRequirement.getDescription());
                                }
                                logger.warn(monitorRequirement.getDescription());
                            });
                    break;
                case COULD_NOT_RETRIEVE_INSTANCE_LICENSE_INFORMATION:
                    errorMessage = bundle.getString("error.couldNotRetrieveInstanceLicenseInformation");
                    break;
                case DATABASE_IS_REPOSITORY:
                    isRepository = true;
                    break;
                case SSL_CERTIFICATE_NOT_TRUSTED:
                    errorMessage = bundle.getString("error.database.ssl.cert.not.trusted");
                    break;
                case FAILED_TO_RETRIEVE_CREDENTIALS:
                    // Optional.stream yields zero or one entry set, so a missing result, context
                    // or parameter map gives an empty stream and the value falls back to the empty
                    // string.
                    String connectionError = Optional.ofNullable(validationResult.getValidationResult())
                            .map(DatabaseValidationResult::getContextInfo)
                            .map(ValidationContext::getValidationContextParameters)
                            .map(Map::entrySet)
                            .stream()
                            .flatMap(Collection::stream)
                            .filter(entry -> entry.getKey() == ValidationContextCategory.CREDENTIALS)
                            .map(Map.Entry::getValue)
                            .findFirst()
                            .orElse("");
                    // Example: a CREDENTIALS context value of vault timeout is inserted into the
                    // message; with no such value the connection exception's message is used, or
                    // an empty string when there is no exception.
                    if (StringUtils.isNotEmpty(connectionError))
                    {
                        errorMessage = MessageFormat.format(bundle.getString("error.credentials.not.retrieved"), connectionError);
                    }
                    else
                    {
                        errorMessage = MessageFormat.format(bundle.getString("error.credentials.not.retrieved"),
                                (validationResult.getConnectionException() != null ? validationResult.getConnectionException().getMessage() : ""));
                    }
                    break;
                default:
                {
                    // Unlisted statuses are only traced; they count as success and the run goes on
                    // with isRepository false.
                    logger.trace("Unhandled Connection Validation state: {}", validationResult.getStatus().getId());
                }
            }

            if (errorMessage != null)
            {
                logger.debug(errorMessage);
                // The failed action carries only the text; no exception is attached.
                actionCollection.addFailedAction(errorMessage, null);
                return;
            }

            //
            // Validate the monitoring database privileges
            //
            actionCollection.addInProgressAction("Validating updated monitoring user");

            // isRepository is true only for the DATABASE_IS_REPOSITORY status above, and it
            // changes which rules the user check applies.
            UserValidationResult userValidationResult = validateMonitoringUser(monitoredDatabaseProperties, isRepository);

            switch (userValidationResult.getStatus())
            {
                case VALID:
                    // User is valid
                    break;
                case INVALID_USER_NAME:
                case INVALID_EMPTY_PASSWORD:
                case INVALID_EMPTY_USERNAME:
                case INVALID_PASSWORD:
                case INVALID_USERNAME_EXCEEDS_MAX_LENGTH:
                case INVALID_USER_CREATION_ERROR:
                case INVALID_USERNAME_PASSWORD_MATCH:
                case INVALID_SA_USER:
                case INVALID_USER_IS_NOT_SYSADMIN:
                case INVALID_CONNECTION_ERROR:
                    errorMessage = "The monitoring user is invalid";
                    break;
                case INVALID_USER_EXISTS:
                    errorMessage = "The user exists already on this server";
                    break;
                case INVALID_USER_DOES_NOT_EXIST:
                    errorMessage = bundle.getString("reg.mondb.igniteUserLoginDoesNotExist");
                    break;
                case INVALID_USER_MISSING_IGNITE_OBJECTS:
                    errorMessage = bundle.getString("error.monUserMissingIgniteObjects");
                    break;
                case INVALID_SCHEMA_HAS_NONIGNITE_OBJECTS:
                    errorMessage = bundle.getString("create.repo.igniteUserSchemaNonIgnite");
                    break;
                case INVALID_SCHEMA_HAS_FULL_REPOSITORY:
                    errorMessage = bundle.getString("create.repo.igniteUserSchemaFull");
                    break;
                case INVALID_SCHEMA_HAS_OLDER_VERSION:
                    errorMessage = bundle.getString("create.repo.igniteUserSchemaOldVersion");
                    break;
                case INVALID_SCHEMA_HAS_NEWER_VERSION:
                    errorMessage = bundle.getString("create.repo.igniteUserSchemaNewVersion");
                    break;
                case INVALID_REPO_MON_USER_MATCH:
                    errorMessage = bundle.getString("error.monUserMatchesRepoUser");
                    break;
                case INVALID_MONITORING_USER_PERMISSIONS:
                    if (userValidationResult.isMissingRequirements())
                    {
                        // When the validation override is set, all missing requirements are only logged as warnings.
                        // Otherwise mandatory requirements are added as failed actions and optional ones as warnings;
                        // if at least one mandatory requirement is missing the whole state fails.
                        Stream<MonitorRequirement> missingRequirements = userValidationResult.getMissingRequirements()
                                .stream()
                                .sorted(Comparator.comparing(MonitorRequirement::isMandatory).reversed());
                        // The variable is true when the MONITOR_VALIDATION_OVERRIDE repository
                        // parameter is set to true, not when validation failed.
                        boolean validationFailed = igniteParameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
                        if (validationFailed)
                        {
                            // With the override on, every missing requirement, mandatory or not,
                            // is logged and added only as a warning, and the run carries on.
                            missingRequirements
                                .map(MonitorRequirement::getDescription)
                                .peek(logger::warn)
                                .forEach(actionCollection::addWarningAction);
                        }
                        else
                        {
                            missingRequirements
                                .forEach(monitorRequirement ->
                                {
                                    final String description = monitorRequirement.getDescription();
                                    if (monitorRequirement.isMandatory())
                                    {
                                        actionCollection.addFailedAction(description, null);
                                    }
                                    else
                                    {
                                        actionCollection.addWarningAction(description);
                                    }
                                    logger.warn(description);
                                });
                            // Failed actions alone do not stop the run; only a missing mandatory
                            // requirement sets errorMessage, which ends it at the check below.
                            if (userValidationResult.isMissingMandatoryRequirements())
                            {
                                errorMessage = "The monitoring user is invalid";
                            }
                        }
                    }
                    else
                    {
                        // This status with no missing requirements listed is still treated as an
                        // invalid user.
                        errorMessage = "The monitoring user is invalid";
                    }
                    break;
                default:
                    logger.trace("Unhandled Monitoring User Validation state: {}", userValidationResult.getStatus().getId());
                    break;
            }

            if (errorMessage != null)
            {
                logger.debug(errorMessage);
                actionCollection.addFailedAction(errorMessage, null);
                return;
            }

            // Update cond row
            actionCollection.addInProgressAction("Updating Connection information in the Repository");
            try
            {
                // The connection row is written first; if it fails, credentials, licence,
                // parameters and listeners are left unchanged.
                getRepositoryDao().updateDatabaseRow(monitoredDatabaseProperties);
            }
            catch (Exception e)
            {
                logger.error("Failed to update database details in COND", e);
                errorMessage = "Failed to update Connection information in the Repository. See wizard.log for more details";
                actionCollection.addFailedAction(errorMessage, null);
                return;
            }

            // The type switch is detected by comparing the original type with the new one on the
            // same input.
            if (monitoredDatabaseProperties.getOriginalDatabaseType() == DatabaseType.SQLSERVER
                    && monitoredDatabaseProperties.getDatabaseType() == DatabaseType.AZURESQLMI)
            {
                // adjust Parameters table
                repointMssqlToAsmi(monitoredDatabaseProperties);
            }

            // In query-based mode only the query is stored and any stored credentials row is
            // removed; otherwise non-SSO logins get the monitoring user and password stored, and
            // SSO stores nothing.
            if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE))
            {
                monitoredDatabaseCredentialsRequestService.setCredentialsRequest(
                        monitoredDatabaseProperties.getDatabaseID(), monitoredDatabaseProperties.getCredentialsQuery());
                getRepositoryDao().removeMonitoredDatabaseCredentials(monitoredDatabaseProperties.getDatabaseID());
            }
            else if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)
                    && monitoredDatabaseProperties.getAuthenticationSchema() != AuthenticationSchema.SSO)
            {
                // Update credentials information
                credentialsService.setCredentials(monitoredDatabaseProperties.getDatabaseID(),
                        new CredentialsImpl(monitoredDatabaseProperties.getMonitoringUser(),
                        monitoredDatabaseProperties.getMonitoringPassword().toCharArray()));
            }

            updateDeploymentDbProperty(monitoredDatabaseProperties);
            // Generate the connection info message for logging.
            StringBuilder connectionInfo = new StringBuilder();
            // The log line never includes the password. Example: a direct ORACLE connection with
            // host h1, port 1521 and SID ORCL logs host=h1, port=1521, SID=ORCL, user=mon.
            if (monitoredDatabaseProperties.isDirectConnect())
            {
                connectionInfo.append("host=").append(monitoredDatabaseProperties.getHost());
                connectionInfo.append(", port=").append(monitoredDatabaseProperties.getPort());

                if (monitoredDatabaseProperties.getDatabaseType() == DatabaseType.ORACLE)
                {
                    // When both are set, the SID is logged and the service name is skipped.
                    if (!StringUtils.isEmpty(monitoredDatabaseProperties.getOracleSID()))
                    {
                        connectionInfo.append(", SID=").append(monitoredDatabaseProperties.getOracleSID());
                    }
                    else if (!StringUtils.isEmpty(monitoredDatabaseProperties.getServiceName()))
                    {
                        connectionInfo.append(", service=").append(monitoredDatabaseProperties.getServiceName());
                    }
                }
                else if (monitoredDatabaseProperties.getDatabaseType() == DatabaseType.DB2)
                {
                    connectionInfo.append(", database=").append(monitoredDatabaseProperties.getDatabaseName());
                }
            }
            else
            {
                // Non-direct connections log the Oracle connection string whatever the database
                // type is.
                connectionInfo.append("connectionString=").append(monitoredDatabaseProperties.getOracleConnectionString());
            }

            connectionInfo.append(", user=").append(monitoredDatabaseProperties.getMonitoringUser());

            actionCollection.addInProgressAction("Updating Licensing information in the Repository");
            // Licence info is stored as JSON and the edition is stored separately, both under the
            // same database id.
            getRepositoryDao().setMonitoredDatabaseLicense(monitoredDatabaseProperties.getDatabaseID(),
                DatabaseServerInfoUtils.toJson(monitoredDatabaseProperties.getDatabaseServerInfo()));
            getRepositoryDao().setMonitoredDatabaseEdition(monitoredDatabaseProperties.getDatabaseID(),
                monitoredDatabaseProperties.getDatabaseServerInfo().getEditionString());

            // Each listener is called in list order on the thread doing the repoint; an exception
            // from one stops the run and the remaining steps.
            for (DatabaseServerInfoChangedListener listener : databaseServerInfoChangedListeners)
            {
                listener.databaseServerInfoCollected(
                    monitoredDatabaseProperties.getDatabaseID(),
                    monitoredDatabaseProperties.getDatabaseServerInfo(),
                    DatabaseServerInfoChangedListener.CollectionReason.REPOINT);
            }

            // Built after the updates; it also replaces the credentials supplier on the input's
            // connection properties.
            DatabaseConnectionData newData = factory.createFromRepointProperties(monitoredDatabaseProperties);

            conlogLogger.info("Connection information for Database Instance [{}] has been updated [{}]",
                    monitoredDatabaseProperties.getDisplayName(), connectionInfo);

            // Let the user know they updated a monitored database successfully
            String monitoredDatabaseAddedMsg = "Monitored database [instance] connection information has been updated";
            // The completed action is added before the gMSA parameter, the state notification and
            // the audit run.
            actionCollection.addCompletedAction(adjustWording(monitoredDatabaseAddedMsg, dbType));

            // upd GMSA parameter
            if (monitoredDatabaseProperties.isGmsaAuth())
            {
                // The parameter is set to TRUE when gMSA is used and removed otherwise, so there
                // is no stored FALSE value.
                igniteParameterService.updateDatabaseParameterValue(
                        monitoredDatabaseProperties.getDatabaseID(), Parameter.GMSA_AUTHENTICATION, ParameterValue.TRUE_VALUE);
                logger.info("gMSA is enabled for database [{}].", monitoredDatabaseProperties.getDatabaseID());
            }
            else
            {
                igniteParameterService.removeDatabaseParameterValue(
                        monitoredDatabaseProperties.getDatabaseID(), Parameter.GMSA_AUTHENTICATION);
                logger.info("gMSA is disabled for database [{}].", monitoredDatabaseProperties.getDatabaseID());
            }

            // Subscribers receive the snapshot read at the start and the one built from the input.
            IDCStateProviderService.notifyDatabaseRepointed(monitoredDatabaseProperties.getDatabaseID(), oldData, newData);

            // Auditing comes last, so it only records repoints that got through every earlier
            // step.
            auditChange(currentMonitoredDatabaseProps, monitoredDatabaseProperties, remoteAddress);
        }
        else
        {
            logger.debug("Repository has not been created");
            // Without a Repository nothing is validated or written.
            actionCollection.addFailedAction("Repository has not been created", null);
        }
    }

    /**
     * Converts the stored parameters after a SQLSERVER to AZURESQLMI repoint: it sets the new
     * type, drops version and AG parameters, turns off VM auto link and clears residency and map
     * entries.
     */
    private void repointMssqlToAsmi(MonitoredDatabaseRepointProperties props)
    {
        final int databaseId = props.getDatabaseID();
        final DatabaseType newDatabaseType = props.getDatabaseType();
        // The type is taken from the input, which is AZURESQLMI on the only caller's path.
        getRepositoryDao().setDatabaseType(
                databaseId,
                newDatabaseType);

        // Remove database-specific parameters
        igniteParameterService.removeDatabaseParameterValue(databaseId, Parameter.DATABASE_VERSION_DISPLAY);

        // Remove database-specific AG parameters
        for (final Parameter parameter : EnumSet.of(
                Parameter.AG_CLUSTER_NAME,
                Parameter.AG_CONNECTION,
                Parameter.AG_DETECTION_ENABLED,
                Parameter.AG_EVENT_ANNOTATIONS_ENABLED,
                Parameter.AG_INSTANCE_NAME_UPDATE_ENABLED,
                Parameter.AG_IS_DISTRIBUTED,
                Parameter.AG_LISTENER,
                Parameter.AG_NAME,
                Parameter.AG_PERSIST_DATE,
                Parameter.AG_POLL_DATE,
                Parameter.AG_POLL_INTERVAL_SECONDS,
                Parameter.AG_POLL_MIN_REFRESH_SECONDS,
                Parameter.AG_STATUS_ROLLUP_USE_PRIMARY))
        {
            // Each parameter is removed for this database id only; parameters never stored are
            // simply passed to the remove call.
            igniteParameterService.removeDatabaseParameterValue(databaseId, parameter);
        }

        // Disable VM auto link
        final String databaseName = props.getDatabaseName();
        // VM_AUTO_LINK is stored as FALSE rather than removed, unlike the parameters above.
        igniteParameterService.updateDatabaseParameterValue(
                databaseId,
                Parameter.VM_AUTO_LINK,
                ParameterValue.FALSE_VALUE);

        // Remove persistent DB map info from COND
        vSphereResidencyService.clearDatabaseResidency(databaseId, databaseName, true);

        // VM Autolink
        vSphereLinkAdjuster.removeDBFromMap(databaseId);

        // MDC.clear wipes every diagnostic key on this thread, not just name, before the name key
        // is set for the log line below.
        MDC.clear();
        MDC.put("name", databaseName);
        // The queue appender is attached only around the single info line and removed right after
        // it.
        LoggingUtils.addQueueAppenderToLogger(VmLinkController.class);
        logger.info("The database [{}] has been unlinked from its virtual machine.", databaseName);
        LoggingUtils.removeQueueAppenderFromLogger(VmLinkController.class);
    }

    /**
     * Builds DatabaseConnectionData snapshots from the incoming repoint properties or from the
     * stored properties, returning null for a null source.
     */
    public class DatabaseConnectionDataFactory
    {
        public DatabaseConnectionData createFromRepointProperties(MonitoredDatabaseRepointProperties src)
        {
            if (src == null)
            {
                return null;
            }

            ConnectionProperties cp = src.getConnectionProperties();

            // Building the snapshot also installs a credentials supplier on the source's
            // connection properties, choosing the same way as validateUpdatedConnection.
            if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE))
            {
                cp.setCredentialsSupplier(
                        () -> credentialsService.getCredentials(src.getCredentialsQuery()));
            }
            else
            {
                cp.setCredentialsSupplier(
                        () -> new CredentialsImpl(src.getMonitoringUser(), src.getMonitoringPassword().toCharArray()));
            }

            // Every null text field becomes an empty string; example: a null port and SID give
            // port and oracleSID both equal to the empty string, while the type is passed through
            // as is.
            String name = Objects.requireNonNullElse(src.getDisplayName(), "");
            String host = Objects.requireNonNullElse(src.getHost(), "");
            String port = Objects.requireNonNullElse(src.getPort(), "");
            String databaseService = Objects.requireNonNullElse(cp.getServiceName(), "");
            String oracleSID = Objects.requireNonNullElse(cp.getOracleSID(), "");
            String databaseName = Objects.requireNonNullElse(cp.getDatabaseName(), "");
            DatabaseType databaseType = src.getDatabaseType();
            return new DatabaseConnectionData(name, host, port, databaseService, oracleSID, databaseName, databaseType);
        }

        /**
         * Mirrors createFromRepointProperties but reads getName instead of getDisplayName and
         * leaves the credentials supplier alone.
         */
        public DatabaseConnectionData createFromDatabaseProperties(MonitoredDatabaseProperties src)
        {
            if (src == null)
            {
                return null;
            }

            ConnectionProperties cp = src.getConnectionProperties();

            String name = Objects.requireNonNullElse(src.getName(), "");
            String host = Objects.requireNonNullElse(src.getHost(), "");
            String port = Objects.requireNonNullElse(src.getPort(), "");
            String databaseService = Objects.requireNonNullElse(cp.getServiceName(), "");
            String oracleSID = Objects.requireNonNullElse(cp.getOracleSID(), "");
            String databaseName = Objects.requireNonNullElse(cp.getDatabaseName(), "");
            DatabaseType databaseType = src.getDatabaseType();
            return new DatabaseConnectionData(name, host, port, databaseService, oracleSID, databaseName, databaseType);
        }
    }

    /**
     * Records one DATABASE_CHANGED audit call per connection field, passing suppliers for the old
     * and new values rather than the values themselves.
     */
    private void auditChange(
            MonitoredDatabaseProperties currentProps,
            MonitoredDatabaseRepointProperties newProps,
            String remoteAddress)
    {
        // Without stored properties there is nothing to compare against, so nothing is audited.
        if (currentProps != null)
        {
            // The database id is widened to long for the audit calls.
            final long id = newProps.getDatabaseID();

            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "Host", currentProps::getHost, newProps::getHost, remoteAddress);
            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "Port", currentProps::getPort, newProps::getPort, remoteAddress);
            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "Service Name", currentProps::getServiceName, newProps::getServiceName, remoteAddress);
            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "SID", currentProps::getOracleSID, newProps::getOracleSID, remoteAddress);
            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "Database", currentProps::getDatabaseName, newProps::getDatabaseName, remoteAddress);
            auditService.auditFieldChange(AuditActivityType.DATABASE_CHANGED, id, "SSL Mode", currentProps::getSslMode, newProps::getSslMode, remoteAddress);
            // Additional properties go through the secret variant of the audit call, while JDBC
            // driver properties below use the plain one; both are serialised with JdbcUtils only
            // when the supplier is invoked.
            auditService.auditSecretFieldChange(
                    AuditActivityType.DATABASE_CHANGED,
                    id,
                    "Additional Properties",
                    () -> JdbcUtils.serializeProperties(currentProps.getAdditionalProperties()),
                    () -> JdbcUtils.serializeProperties(newProps.getAdditionalProperties()),
                    remoteAddress);
            auditService.auditFieldChange(
                    AuditActivityType.DATABASE_CHANGED,
                    id,
                    "JDBC Driver Properties",
                    () -> JdbcUtils.serializeProperties(currentProps.getJdbcDriverProperties()),
                    () -> JdbcUtils.serializeProperties(newProps.getJdbcDriverProperties()),
                    remoteAddress);
        }
    }
}
