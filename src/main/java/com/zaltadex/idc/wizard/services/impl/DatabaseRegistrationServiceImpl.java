/*
 * Validates a database proposed for monitoring and registers it in the repository for the setup
 * wizard. It then records per-type parameters, publishes a registration event and notifies the
 * auto-email and state services. registerMonitoredDatabase starts an activity and runs
 * registerMonitoredDatabaseImpl, either on a new thread or inline. Each pass validates the
 * properties (validateDatabaseRegistrationProperties calls validateDatabaseForMonitoring),
 * connects as the administrative user, initializes the database through the per-type
 * DatabaseService, tests the monitoring user and runs the repository scripts. Progress and
 * failures are appended to the WizardActionCollection tied to the activity ID, and callers read
 * its last action to learn the outcome. Helpers open a SingleConnectionDataSource with
 * getDataSource and close it in finally; Oracle repository lookups bind the repository data source
 * to the thread and clear it afterwards.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.util.PostgreSqlUtils;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseRegistrationException;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.idc.wizard.domain.InvalidDatabasePropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.RepositoryConnectionException;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleManualStepsTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.SysConnectionTestResult;
import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.idc.wizard.services.MariaDBService;
import com.zaltadex.idc.wizard.services.MySQLService;
import com.zaltadex.idc.wizard.services.OracleService;
import com.zaltadex.idc.wizard.services.SQLServerService;
import com.zaltadex.idc.wizard.services.springevents.MonitorRegisteredEvent;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.services.AutoEmailConfigurationService;
import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.monitor.common.validation.domain.MonitorValidationResult;
import com.telletix.dpa.monitor.common.validation.service.MonitorValidationService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.security.core.context.SecurityContextHolder;

public class DatabaseRegistrationServiceImpl extends AbstractMonDbWizardService implements
        DatabaseRegistrationService, ApplicationEventPublisherAware {
    /**
     * Driver property key that validateDatabaseForMonitoring looks for, compared without regard to
     * case; any JDBC driver property with this name makes validation stop with an
     * unsupported-authentication status before any connection is attempted.
     */
    private static final String AUTHENTICATION = "authentication";
    /**
     * Per-type DTU cost of one monitor, read once at class load from system properties and
     * defaulting to 2.0 for every listed type. checkAzureDtuLimit sums these values. For example,
     * with the defaults, three registered SQL Server monitors give a current usage of 6.0, and
     * adding one Oracle database gives a new usage of 8.0. Map.of builds an immutable map holding
     * only the eight types listed here.
     */
    private static final Map<DatabaseType, Double> DTU_CONSUMPTION = Map.of(
            DatabaseType.ORACLE, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.oracle", 2.0),
            DatabaseType.SQLSERVER, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.sqlserver", 2.0),
            DatabaseType.AZURESQLDB, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.azuresqldb", 2.0),
            DatabaseType.AZURESQLMI, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.azuresqlmi", 2.0),
            DatabaseType.DB2, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.db2", 2.0),
            DatabaseType.SYBASE, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.sybase", 2.0),
            DatabaseType.MYSQL, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.mysql", 2.0),
            DatabaseType.POSTGRESQL, SystemPropertiesUtils.getDoubleProperty("com.zaltadex.dtu.consumption.postgresql", 2.0)
    );
    /**
     * Takes the credentials flag and a property bean, and yields either null (flag off) or a
     * supplier that calls credentialsService with the bean's credentials query. The lookup is
     * deferred: it happens each time get() is called, not when the supplier is built. The result
     * is handed to the bean's connection-property factories.
     */
    private final BiFunction<Boolean, AbstractWizardPropertyBean, Supplier<Credentials>> resolveCredentialsSupplier
            = (cyberArkEnabled, bean) -> cyberArkEnabled ? (() -> credentialsService.getCredentials(bean.getCredentialsQuery())) : null;
    /**
     * Runs and checks the repository scripts that register a monitored database; execute is the
     * last step of a successful registration pass.
     */
    private RepositorySchemaRegisterDatabaseService dbRegisterService;
    private AutoEmailConfigurationService autoEmailService;
    private PerformanceSchemaService performanceSchemaService;
    /**
     * Cap on registered instances, applied by allowDatabaseRegistration only while the repository
     * is licensed by a free key alone.
     */
    private int maxInstancesInFreeware = 20;
    /**
     * Injected by Spring through setApplicationEventPublisher; publishMonitorRegisteredEvent
     * relies on it being set before any registration completes.
     */
    private ApplicationEventPublisher publisher;
    /**
     * Source of the currently running database monitors whose DTU costs checkAzureDtuLimit adds
     * up.
     */
    private DatabaseManager databaseManager;
    /**
     * Used instead of validateMonitoringUser when shouldOverrideValidation holds, i.e. for Oracle
     * registrations made neither as a privileged user nor over a SYS connection.
     */
    private MonitorValidationService oracleValidationService;

    public void setRepositorySchemaRegisterDatabaseService(
            RepositorySchemaRegisterDatabaseService dbRegisterService) {
        this.dbRegisterService = dbRegisterService;

    }

    public void setAutoEmailConfigurationService(AutoEmailConfigurationService autoEmailService) {
        this.autoEmailService = autoEmailService;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    private PerformanceSchemaService getPerformanceSchemaService() {
        return performanceSchemaService;
    }

    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService) {
        this.performanceSchemaService = performanceSchemaService;
    }

    /**
     * Replaces the default cap of 20 used by allowDatabaseRegistration.
     */
    public void setMaximumFreewareInstances(int maxInstancesInFreeware) {
        this.maxInstancesInFreeware = maxInstancesInFreeware;
    }

    public void setOracleValidationService(MonitorValidationService oracleValidationService) {
        this.oracleValidationService = oracleValidationService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScriptValidationResult validateDatabaseRegistrationScripts(DatabaseType databaseType) {
        // Delegates to the script service, which checks the registration scripts for the given
        // database type.
        return dbRegisterService.validateMonitoredDatabaseRegistrationScripts(databaseType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<OracleTablespace> getOracleTablespacesInRepository() {
        logger.debug("Retrieving Oracle tablespaces in Repository for monitored database tables");
        // Guard runs before any repository access, so non-Oracle repositories fail fast with
        // UnsupportedOperationException.
        if (getRepositoryProperties().getDatabaseType() != DatabaseType.ORACLE) {
            logger.debug("Method not supported for non-Oracle Repositories [repoDbType={}]", getRepositoryProperties().getDatabaseType());
            throw new UnsupportedOperationException(
                    "Method is only supported for Oracle Repositories");
        }

        try {
            // The repository's last-used default tablespace is passed to the Oracle delegate along
            // with the request for permanent tablespaces.
            String defaultTablespace = getRepositoryConfigurationDao().getDefaultTablespace();
            logger.debug("Last used tablespace: {}", defaultTablespace);
            // The repository data source is bound to the current thread so the Oracle delegate
            // runs its queries against the repository rather than a monitored database.
            ThreadBoundDataSource.set(getRepositoryDataSource(), DatabaseType.ORACLE);
            return ((OracleService) getServiceDelegate(DatabaseType.ORACLE))
                    .getPermanentTablespaces(defaultTablespace);
        } finally {
            // Clearing in finally keeps the binding from outliving this call, even when the
            // tablespace query throws.
            ThreadBoundDataSource.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OracleTablespaces getOracleTablespacesInMonDb(final MonitoredDatabaseRegistrationProperties registrationProperties, final MonitoredDatabaseValidationTestResult validationResult) {
        // The flag is read once and reused for whichever connection properties are built below.
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE); //check only once
        final ConnectionProperties connectionProperties;
        // A privileged registration connects with the administrator's credentials; otherwise the
        // monitoring user's credentials are used for the lookup.
        if (registrationProperties.getRegisterUsingPrivilegedUser()) {
            connectionProperties = registrationProperties.getConnectionPropertiesForAdministrator(resolveCredentialsSupplier.apply(cyberArkEnabled, registrationProperties));
        } else {
            connectionProperties = registrationProperties.getConnectionPropertiesForMonitoringUser(resolveCredentialsSupplier.apply(cyberArkEnabled, registrationProperties));
        }

        logger.debug("Retrieving Oracle tablespaces in monitored database tables");
        // The type check comes after the connection properties are built but before any connection
        // is opened, so a non-Oracle target never reaches getDataSource.
        if (connectionProperties.getDatabaseType() != DatabaseType.ORACLE) {
            logger.debug("Method not supported for non-Oracle Monitored Databases [monDbType={}]", connectionProperties.getDatabaseType());
            throw new UnsupportedOperationException(
                    "Method is only supported for Oracle Monitored Databases");
        }

        SingleConnectionDataSource monitoredDatabaseDataSource = null;
        try {
            monitoredDatabaseDataSource = getDataSource(connectionProperties);
            OracleService service = (OracleService) getServiceDelegate(DatabaseType.ORACLE);
            // A delegate parameter selects between the default tablespaces and the full tablespace
            // list; passing null to getTablespaces applies no filter argument.
            if (service.getOracleRegDbUseDefaultTablespacesParam()) {
                return service.getDefaultTablespaces();
            } else {
                return service.getTablespaces(null);
            }
        } catch (DatabaseConnectionException e) {
            String s = "Database connection failed: " +
                    e.getMessage() + "\n" +
                    "Cause: " + e.getCause() + "\n" +
                    registrationProperties;
            logger.warn(s);
            validationResult.setFailedConnection(e.getConnectionFailureReason(), e.getCause());
        } finally {
            // Runs even when getDataSource threw, in which case the data source passed here is
            // still null.
            closeDataSource(connectionProperties, monitoredDatabaseDataSource);
        }
        // Reached only after a caught connection failure; callers must check validationResult,
        // which then holds the failure reason.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TablespaceTestResult validateOracleTablespaceForMonitoring(OracleTablespace tablespace) {
        logger.debug("Validating Oracle tablespace in Repository for monitored database tables");
        if (getRepositoryProperties().getDatabaseType() != DatabaseType.ORACLE) {
            logger.debug("Method not supported for non-Oracle Repositories [repoDbType={}]", getRepositoryProperties().getDatabaseType());
            throw new UnsupportedOperationException(
                    "Method is only supported for Oracle Repositories");
        }

        try {
            // Same thread binding as in getOracleTablespacesInRepository, so validateTablespace
            // checks the tablespace inside the repository.
            ThreadBoundDataSource.set(getRepositoryDataSource(), DatabaseType.ORACLE);
            return ((OracleService) getServiceDelegate(DatabaseType.ORACLE))
                    .validateTablespace(tablespace);
        } finally {
            // Clearing in finally removes the binding on both success and exception.
            ThreadBoundDataSource.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OracleManualStepsTestResult validateOracleManualSetup(
            MonitoredDatabaseRegistrationProperties properties) {
        logger.debug("Validating Oracle manual setup for monitored database tables");
        if (properties.getDatabaseType() != DatabaseType.ORACLE) {
            logger.debug("Method not supported for non-Oracle Monitored Databases [dbType={}]", properties.getDatabaseType());
            throw new UnsupportedOperationException(
                    "Method is only supported for Oracle Monitored Databases");
        }

        // The credentials choice mirrors getOracleTablespacesInMonDb: the administrator for
        // privileged registrations, the monitoring user otherwise.
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE); //check only once
        final ConnectionProperties connProps;
        if (properties.getRegisterUsingPrivilegedUser()) {
            connProps = properties.getConnectionPropertiesForAdministrator(resolveCredentialsSupplier.apply(cyberArkEnabled, properties));
        } else {
            connProps = properties.getConnectionPropertiesForMonitoringUser(resolveCredentialsSupplier.apply(cyberArkEnabled, properties));
        }

        SingleConnectionDataSource monitoredDatabaseDataSource = null;
        DatabaseService service = getServiceDelegate(connProps.getDatabaseType());
        // If the delegate for the connection's type is not an OracleService, no connection is
        // opened and an empty OracleManualStepsTestResult is returned.
        if (service instanceof OracleService) {
            try {
                OracleService oracleService = (OracleService) service;
                // The connection stays open while validateManualSteps runs and is closed in
                // finally whether or not the check throws.
                monitoredDatabaseDataSource = getDataSource(connProps);
                return oracleService.validateManualSteps(properties);
            } finally {
                closeDataSource(connProps, monitoredDatabaseDataSource);
            }
        }

        return new OracleManualStepsTestResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SysConnectionTestResult validateOracleConnectionAsSys(MonitoredDatabaseRegistrationProperties properties) {
        logger.debug("Validating Oracle Connection as Sys to Monitored Database");
        if (properties.getDatabaseType() != DatabaseType.ORACLE) {
            logger.debug("Method not supported for non-Oracle Monitored Databases [dbType={}]", properties.getDatabaseType());
            throw new UnsupportedOperationException(
                    "Method is only supported for Oracle Monitored Databases");
        }

        SingleConnectionDataSource monitoredDatabaseDataSource = null;
        ConnectionProperties connProps = null;
        // Building the SYS connection properties sits inside the try, so failures there and
        // failures while connecting are both caught below.
        try {
            connProps = properties.getConnectionPropertiesForSYS();
            monitoredDatabaseDataSource = getDataSource(connProps);
            // Success means only that a data source could be opened as SYS; no query is run.
            return new SysConnectionTestResult();
        } catch (Exception e) {
            // Every exception becomes a failed test result carrying the exception, so this method
            // does not throw for connection problems.
            return new SysConnectionTestResult(e);
        } finally {
            // Closing is skipped when either the properties or the data source were never
            // obtained.
            if (connProps != null && monitoredDatabaseDataSource != null) {
                closeDataSource(connProps, monitoredDatabaseDataSource);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    public MonitoredDatabaseValidationTestResult validateDatabaseForMonitoring(
            MonitoredDatabaseRegistrationProperties properties) {
        DatabaseType databaseType = properties.getDatabaseType();

        MonitoredDatabaseValidationTestResult result = new MonitoredDatabaseValidationTestResult(
                databaseType);

        // set default status as VALID so field can be updated as issues
        // arise during testing
        result.setStatus(DatabaseStatus.VALID);

        // an authentication parameter in the JDBC driver properties is not supported
        Set<Entry<String, String>> set = properties.getJdbcDriverProperties().entrySet();
        // Any key equal to "authentication" in any letter case, for example "Authentication",
        // matches.
        boolean containsAuthenticationProperty = set.stream().anyMatch(
                s -> s.getKey().equalsIgnoreCase(AUTHENTICATION));

        if (containsAuthenticationProperty) {
            result.setStatus(DatabaseStatus.UNSUPPORTED_AUTH_PARAMETER_IN_JDBC_URL_PROPERTIES_BASE_ERROR);
            return result;
        }

        // When credentials come from credentialsService, they are fetched once, up front. A
        // retrieval failure ends validation with FAILED_TO_RETRIEVE_CREDENTIALS and the exception
        // attached, and on success every later use of the supplier returns the same object without
        // another lookup.
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE); //check only once
        final Optional<Supplier<Credentials>> optionalSecondarySupplier;
        if (cyberArkEnabled) {
            try {
                // fetch the credentials once and reuse them
                final Credentials credentials = credentialsService.getCredentials(properties.getCredentialsQuery());
                optionalSecondarySupplier = Optional.of(() -> credentials);
            } catch (CredentialsException e) {
                logger.debug("Failed to retrieve credentials.");
                result.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
                result.setConnectionException(e);
                return result;
            }
        } else {
            optionalSecondarySupplier = Optional.empty();
        }

        // get connection properties
        final ConnectionProperties connProps;
        // orElse(null) passes a null supplier when the flag is off, matching what
        // resolveCredentialsSupplier yields in that case.
        if (properties.getRegisterUsingPrivilegedUser()) {
            connProps = properties.getConnectionPropertiesForAdministrator(optionalSecondarySupplier.orElse(null));
        } else {
            connProps = properties.getConnectionPropertiesForMonitoringUser(optionalSecondarySupplier.orElse(null));
        }

        // With looked-up credentials the log shows the credentials query instead of a user name.
        if (optionalSecondarySupplier.isPresent()) {
            logger.debug("Validating database instance for monitoring [connProps={}, credentialsQuery={}]", connProps, properties.getCredentialsQuery());
        } else {
            logger.debug("Validating database instance for monitoring [connProps={}, user={}]", connProps, connProps.getUserName());
        }

        DatabaseService service = getServiceDelegate(databaseType);

        logger.debug("Checking that a Repository has been created");

        // A missing repository is reported first, with REPOSITORY_NOT_CREATED, before any user or
        // connection check.
        if (isRepositoryCreated()) {
            String userName = connProps.getFullUserName();
            // The user name is trimmed and compared without case, so " sys " or "Sys" entered for
            // an Oracle database is rejected with SYS_USER_NOT_SUPPORTED.
            if (databaseType == DatabaseType.ORACLE &&
                    userName.trim().equalsIgnoreCase("SYS")) {
                logger.debug("User entered SYS as Oracle database DBA user");
                result.setStatus(DatabaseStatus.SYS_USER_NOT_SUPPORTED);
                return result;
            }
        } else {
            logger.debug("Repository has not been created");
            result.setStatus(DatabaseStatus.REPOSITORY_NOT_CREATED);
            return result;
        }
        // apply the default MS JDBC driver connection properties
        JdbcConnectionUtils.setMsJdbcDefaultConnectionProps(connProps, connProps.getFullUserName());

        // Connects with the chosen credentials and updates result's status; the checks below
        // depend on the status it leaves.
        validateAdminMonitoredDatabaseConnection(service, connProps, properties, result);

        // Later checks run when the connection test left VALID, or when PostgreSqlUtils classifies
        // the result as a limited PostgreSQL instance, which lets that case continue despite a
        // non-VALID status.
        if (result.getStatus() == DatabaseStatus.VALID || PostgreSqlUtils.isLimitedPostgreSqlInstance(result)) {
            // May set DATABASE_ALREADY_REGISTERED or DATABASE_PARTIALLY_UNREGISTERED, both tested
            // on the next line.
            validateMonitoredDatabaseRegistrationStatus(result, properties);

            // For an already registered or partially unregistered database the result keeps that
            // status, the repository checks are skipped, and no registration properties are
            // attached.
            if (result.getStatus() != DatabaseStatus.DATABASE_ALREADY_REGISTERED
                    && result.getStatus() != DatabaseStatus.DATABASE_PARTIALLY_UNREGISTERED) {
                // Runs the repository-identity and repository-settings checks; the properties are
                // attached afterwards whatever status those checks leave.
                isMonitoredDatabaseRepository(result, properties, connProps);

                checkRepositoryDatabaseSettings(result);

                logger.debug("Database passed validation for monitoring");
                // set monitored database where validation was run against
                result.setMonitoredDatabaseRegistrationProperties(properties);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String registerMonitoredDatabase(MonitoredDatabaseRegistrationProperties registrationProperties) {
        // The single-argument form always runs on a separate thread and returns the activity ID
        // for status polling.
        return this.registerMonitoredDatabase(registrationProperties, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String registerMonitoredDatabase(MonitoredDatabaseRegistrationProperties registrationProperties, boolean onSeparateThread) {
        // create the action collection for the activity and retrieve the ID so
        // status checking can be performed on wizard action collection
        final String activityId = startActivity(registrationProperties);

        // retrieve the wizard action collection
        WizardActionCollection actionCollection = getActionCollection(activityId);

        // check whether the monitoring sql server driver has to be changed
        logger.debug("check and change monitoring database sql server drive {} to be changed.", registrationProperties.getJdbcDriverClassName());
        // When the jTDS flag is on, SQL Server registrations switch to the jTDS driver class
        // before any connection is made. This changes the caller's properties object.
        if (registrationProperties.getDatabaseType() == DatabaseType.SQLSERVER && JdbcConnectionUtils.USE_JTDS_SS_DRIVER) {
            registrationProperties.setJdbcDriverClassName(JdbcDriver.JTDS_SQL_SERVER.getDriverClassName());
        }

        logger.debug(
                "Start of database instance registration [onSeparateThread={}, activityId={}]", onSeparateThread, activityId);
        if (onSeparateThread) {
            // The runnable carries the caller's security context, so the registration work runs
            // with the caller's authentication on the new thread.
            Thread monRegThread = new Thread(new DelegatingSecurityContextRunnable(() -> {
                registerMonitoredDatabaseImpl(registrationProperties, activityId);
                // Runs only after registerMonitoredDatabaseImpl returns, removing the thread
                // recorded for this activity.
                unregisterActivityThread(activityId);
            }, SecurityContextHolder.getContext()),
                    "DatabaseRegistrationThread [" + activityId + "]");
            // The thread is recorded under the activity ID before it starts, so it is on record
            // for the whole of its run.
            registerActivityThread(activityId, monRegThread);
            monRegThread.start();
            return activityId;
        } else {
            // Inline mode runs in the caller's thread, so the outcome can be read straight from
            // the collection.
            registerMonitoredDatabaseImpl(registrationProperties, activityId);

            WizardAction lastAction = actionCollection.getLastAction();
            // action type 2 is a failed action
            if (lastAction.getActionType() == 2) {
                // Turns the recorded failure into a DatabaseRegistrationException, so inline
                // callers see failure as an exception rather than as a returned status.
                FailedAction failedAction = (FailedAction) lastAction;
                logger.debug("Database instance registration failed due to error: {}", failedAction.getFailureException() == null ? "null" : failedAction.getFailureException().toString());
                throw new DatabaseRegistrationException(registrationProperties, failedAction);
            }

            // Inline success returns null rather than the activity ID.
            return null;
        }
    }

    private void registerMonitoredDatabaseImpl(MonitoredDatabaseRegistrationProperties registrationProperties, String activityId) {
        // Repeats a full registration pass regCount times on the same properties and action
        // collection. With regCount 3, i takes 0, 1 and 2 before the test fails, so there are
        // three passes; zero or a negative count runs none.
        int regCount = registrationProperties.getRegCount();
        int i = 0;
        while (i++ < regCount) {
            registerMonitoredDatabaseImpl_(registrationProperties, activityId);
        }
    }

    private void registerMonitoredDatabaseImpl_(MonitoredDatabaseRegistrationProperties registrationProperties, String activityId) {
        logger.debug("Registering Database Instance : {}", registrationProperties);

        // retrieve the wizard action collection
        WizardActionCollection actionCollection = getActionCollection(activityId);

        logger.debug(
                "Validating existence of and testing connection to Repository");
        // Each stage adds an in-progress action first, so a failure recorded next explains which
        // stage stopped.
        actionCollection.addInProgressAction("Testing connection to Repository");
        if (!isRepositoryCreated()) {
            logger.debug("Repository has not been created");
            actionCollection.addFailedAction("Repository has not been created", null);
            return;
        }

        // check to make sure repository can be reached
        try {
            // A repository that cannot be reached ends the pass with a failed action that carries
            // the connection exception.
            testRepositoryConnection();
        } catch (RepositoryConnectionException rce) {
            actionCollection.addFailedAction("Connection to Repository could not be established", rce);
            return;
        }

        // validate database properties based on passed in properties (bulk
        // registration)
        if (registrationProperties.getValidationFlag() != this.hashCode()) {
            logger.debug("Validating database instance for monitoring");
            try {
                validateDatabaseRegistrationProperties(registrationProperties, actionCollection);
                registrationProperties.setValidationFlag(this.hashCode());
            } catch (InvalidDatabasePropertiesException e) {
                logger.debug("Validation of database instance registration properties failed: {}", e.toString());
                // Validation failure ends the pass with the exception attached; the exception can
                // carry the detailed validation result.
                actionCollection.addFailedAction(adjustWording("Invalid database [instance] registration properties", registrationProperties.getDatabaseType()), e);

                return;
            }
        }
        // Once false, the later connection and script stages are skipped, but the cancellation
        // check at the end still runs.
        boolean successFlag = true;
        SingleConnectionDataSource monitoredDatabaseDataSource = null;
        final DatabaseService service = getServiceDelegate(registrationProperties.getDatabaseType());
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE); //check only once

        final ConnectionProperties adminConnProps;
        if (registrationProperties.getRegisterUsingPrivilegedUser()) {
            // The supplier is lazy: credentialsService is queried only when a connection actually
            // asks for the credentials.
            Supplier<Credentials> secondarySupplier = cyberArkEnabled ? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery())) : null;
            adminConnProps = registrationProperties.getConnectionPropertiesForAdministrator(secondarySupplier);
            String systemDBCreateMonitoringUser = service.getSystemDatabaseForWizards();
            if (systemDBCreateMonitoringUser != null) { //for some databases we need to create new user on sys or master
                adminConnProps.setDatabaseName(systemDBCreateMonitoringUser);
            }
        } else {
            // Without a privileged user, the monitoring user's connection properties serve as the
            // first connection, so the same account both initializes and is tested.
            Supplier<Credentials> secondarySupplier = cyberArkEnabled ? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery())) : null;
            adminConnProps = registrationProperties.getConnectionPropertiesForMonitoringUser(secondarySupplier);
        }
        try {
            // test connection to monitored database using admin credentials
            actionCollection.addInProgressAction(
                    adjustWording("Initiating database [instance] registration", registrationProperties.getDatabaseType()));
            actionCollection.addInProgressAction(
                    adjustWording("Connecting to database [instance]", registrationProperties.getDatabaseType()));
            logger.debug(
                    "Connecting to database instance to register for monitoring");

            try {
                // A connection failure is recorded as a failed action; the pass then skips
                // straight to the final checks.
                monitoredDatabaseDataSource = getDataSource(adminConnProps);
            } catch (DatabaseConnectionException e) {
                logger.debug("Connection test to database instance as administrative user failed", e);
                actionCollection.addFailedAction(adjustWording("Connection test to database [instance] as administrative user failed", registrationProperties.getDatabaseType()), e);
                successFlag = false;
            }

            // Interruption is checked between stages so a cancelled thread stops before the next
            // step; isInterrupted does not clear the flag, so the cancellation branch below still
            // sees it.
            if (successFlag && !Thread.currentThread().isInterrupted()) {
                logger.debug(
                        "Initializing database instance for monitoring");
                // For Oracle registrations made neither as a privileged user nor over SYS,
                // per-database initialization is skipped.
                if (!shouldOverrideValidation(registrationProperties)) {
                    service.initializeDatabaseForMonitoring(registrationProperties, actionCollection);
                }
                // close the connection
                closeDataSource(adminConnProps, monitoredDatabaseDataSource);

                // test connection to monitored database using monitoring
                // user credentials
                if (!Thread.currentThread().isInterrupted()) {
                    Supplier<Credentials> secondarySupplier = cyberArkEnabled ? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery())) : null;
                    final ConnectionProperties monitoredUserConnProps = registrationProperties.getConnectionPropertiesForMonitoringUser(secondarySupplier);
                    // Adjusts the SQL Server authentication scheme from the user name's form, then
                    // copies the resulting scheme back into the registration properties.
                    setAuthenticationSchema(monitoredUserConnProps);
                    registrationProperties.setAuthenticationSchema(monitoredUserConnProps.getAuthenticationScheme());
                    try {
                        logger.debug(
                                "Testing connection to database instance as monitoring user [monitoredUserConnProps={}]", monitoredUserConnProps);
                        actionCollection.addInProgressAction(adjustWording(
                                "Testing connection to database [instance] as monitoring user",
                                registrationProperties.getDatabaseType()));
                        // Opens the monitoring user's connection. A credentials lookup failure and
                        // a connection failure are reported as separate failed actions.
                        monitoredDatabaseDataSource = tryDatasource(monitoredUserConnProps);
                        // The driver properties held by the monitoring connection properties after
                        // the test are copied back so the registration keeps them.
                        registrationProperties.setJdbcDriverProperties(monitoredUserConnProps.getJdbcDriverProperties());
                    } catch (CredentialsException e) {
                        logger.debug("Error retrieving the monitored database credentials", e);
                        actionCollection.addFailedAction("Retrieving the credentials needed for database connection failed", e);
                        successFlag = false;
                    } catch (DatabaseConnectionException e) {
                        logger.debug("Connection test to database instance as monitoring user failed", e);
                        actionCollection.addFailedAction(adjustWording("Connection test to database [instance] as monitoring user failed", registrationProperties.getDatabaseType()), e);
                        successFlag = false;
                    } finally {
                        closeDataSource(monitoredUserConnProps, monitoredDatabaseDataSource);
                    }
                }
            }

            if (successFlag && !Thread.currentThread().isInterrupted()) {
                // register database via scripts
                logger.debug(
                        "Running database registration scripts");

                // Types whose delegate names a system database register against it, and the
                // registration properties are changed to that name before the scripts run. Types
                // with no system database keep their own name.
                final String systemDatabaseForWizards = service.getSystemDatabase();
                if (systemDatabaseForWizards != null) {
                    registrationProperties.setDatabaseName(systemDatabaseForWizards);
                }

                // The scripts run against the repository connection and record their own actions;
                // a script failure shows up as a failed last action, which is tested below.
                dbRegisterService.execute(getRepositoryProperties().getConnectionProperties(),
                        registrationProperties, actionCollection);
            }

            // A cancelled pass gets a cancelled action; none of the post-registration parameter
            // updates or notifications run.
            if (Thread.currentThread().isInterrupted()) {
                logger.debug(
                        "Database instance registration was cancelled");
                actionCollection.addCancelledAction(
                        adjustWording("Database [instance] registration has been cancelled",
                                registrationProperties.getDatabaseType()));
            } else if (actionCollection.getLastAction().getActionType() != 2) {
                if (logger.isDebugEnabled()) {
                    for (WarningAction warning : actionCollection.getWarnings()) {
                        logger.debug(
                                "Database Instance Registration Warning: {}", warning.getDescription());
                    }
                }

                if (registrationProperties.getDatabaseType() == DatabaseType.DB2) {
                    // Records for this Db2 database the repository-wide single-database setting in
                    // force at registration time.
                    ParameterValue value = new ParameterValue(isDb2MonitorSingleDatabase());
                    getParameterService().updateDatabaseParameterValue(
                            registrationProperties.getDatabaseID(),
                            Parameter.DB2_MONITOR_SINGLE_DB, value);
                }

                if (registrationProperties
                        .getDatabaseType() == DatabaseType.ORACLE) {
                    updateOracleDbParameters(registrationProperties);
                }

                updateDeploymentDbProperty(registrationProperties);
                // Amazon RDS databases of any type get limited SQL statistics collection.
                if (registrationProperties.isAmazonRDS()) {
                    ParameterValue value = new ParameterValue(true);
                    getParameterService().updateDatabaseParameterValue(
                            registrationProperties.getDatabaseID(), Parameter.SQLSTATS_LIMITED, value);
                }

                // SQL Server on Amazon RDS or Google Cloud has its deadlock polling point at the
                // "system_health" session.
                if (registrationProperties.getDatabaseType() == DatabaseType.SQLSERVER &&
                        (registrationProperties.isAmazonRDS()
                                || registrationProperties.isGoogleCloud())) {
                    ParameterValue value = new ParameterValue("system_health");
                    getParameterService().updateDatabaseParameterValue(
                            registrationProperties.getDatabaseID(),
                            Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME,
                            value);
                }

                if (registrationProperties.getDatabaseType() == DatabaseType.MYSQL
                        || registrationProperties.getDatabaseType() == DatabaseType.MARIADB) {
                    // on Azure the performance schema configuration is kept as is
                    PerformanceSchemaConfigAlias chosenPSDPAConfigAlias =
                            registrationProperties.isOnAzure() ? PerformanceSchemaConfigAlias.AS_IS : registrationProperties.getPerformanceSchemaDPAConfigAlias();
                    getPerformanceSchemaService().registerPSConfigRepositoryState(registrationProperties.getDatabaseID(), chosenPSDPAConfigAlias);
                    // getPerformanceSchemaState opens its own administrative connection to read
                    // the state; the state's enum name is stored as a database parameter.
                    PerformanceSchemaState state = getPerformanceSchemaState(registrationProperties);
                    ParameterValue psStateValue = new ParameterValue(state.name());
                    getParameterService().updateDatabaseParameterValue(
                            registrationProperties.getDatabaseID(), Parameter.MYSQL_OR_MARIADB_PS_STATE, psStateValue);
                }

                // The database ID is read only now, after the scripts have run, and is used for
                // the event and the notifications below.
                int databaseID = registrationProperties.getDatabaseID();

                // The event is built per database type and published through the Spring publisher.
                publishMonitorRegisteredEvent(createMonitorRegisteredEvent(databaseID, registrationProperties));

                conlogLogger.info("Database Instance [{}] has been registered for monitoring",
                        registrationProperties.getDisplayName());
                actionCollection.addCompletedAction(
                        adjustWording("Database [instance] [" + registrationProperties.getDisplayName()
                                + "] has been registered for monitoring", registrationProperties.getDatabaseType()));

                // add contact information to AutoEmail if it does not already
                // exist and the values are populated
                if (!getParameterService()
                        .getRepositoryParameterValue(Parameter.AUTOEMAIL_HAS_CONTACT)
                        .getBoolean() && !StringUtils.isEmpty(
                        registrationProperties.getContactName())
                        && !StringUtils.isEmpty(
                        registrationProperties.getContactEmail())) {
                    autoEmailService.newContactInfoAvailable(
                            registrationProperties.getContactName(),
                            registrationProperties.getContactEmail());
                    getParameterService().updateRepositoryParameterValue(Parameter.AUTOEMAIL_HAS_CONTACT,
                            ParameterValue.TRUE_VALUE);
                }

                autoEmailService.databaseRegistered(databaseID, registrationProperties.getDisplayName());
                IDCStateProviderService.notifyDatabaseRegistered(databaseID);
            }
        } catch (Throwable e) {
            logger.debug("Unexpected error during database instance registration", e);
            actionCollection.addFailedAction(
                    adjustWording("Unexpected error during database [instance] registration", registrationProperties.getDatabaseType()), e);
        } finally {
            // close the connection
            closeDataSource(adminConnProps, monitoredDatabaseDataSource);
        }
    }

    private void setAuthenticationSchema(ConnectionProperties propsToCloneAndUse) {
        if (propsToCloneAndUse.getDatabaseType() == DatabaseType.SQLSERVER) {
            AuthenticationSchema authenticationScheme = propsToCloneAndUse.getAuthenticationScheme();
            String fullUserName = propsToCloneAndUse.getFullUserName();
            //for windows authentication a username without a domain falls back to password authentication
            if (authenticationScheme == AuthenticationSchema.WINDOWS_AUTHENTICATION && fullUserName != null && !fullUserName.contains("\\")) {
                propsToCloneAndUse.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
            }
            if (authenticationScheme == AuthenticationSchema.PASSWORD && fullUserName != null && fullUserName.contains("\\")) {
                propsToCloneAndUse.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
            }
        }
    }

    /**
     * Only the Oracle case carries details: database information, machine name, creation date, and
     * a RAC flag that is true when more than one instance is known (two instances give true). The
     * other listed types get empty detail objects, and any type not handled by the switch falls
     * through to IllegalArgumentException. The method is protected, so a subclass can change the
     * event.
     */
    protected MonitorRegisteredEvent createMonitorRegisteredEvent(int monitorId, MonitoredDatabaseRegistrationProperties databaseDetails) {
        switch (databaseDetails.getDatabaseType()) {
            case ORACLE -> {
                boolean rac = databaseDetails.getOracleInstanceCollection().getInstanceCount() > 1;
                String machineName = databaseDetails.getMachineName();
                long creationDate = databaseDetails.getOracleDatabaseCreationDate();
                DatabaseInformation dbInfo = databaseDetails.getOracleDatabaseInformation();
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.OracleDetails(dbInfo, rac, machineName, creationDate));
            }
            case MYSQL -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.MySqlDetails());
            }
            case MARIADB -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.MariaDBDetails());
            }
            case AZURESQLDB -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.AzureDbDetails());
            }
            case SQLSERVER -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.SQLServerDetails());
            }
            case AZURESQLMI -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.AzureMIDetails());
            }
            case DB2 -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.DB2Details());
            }
            case SYBASE -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.SybaseDetails());
            }
            case POSTGRESQL -> {
                return new MonitorRegisteredEvent(this, monitorId, new MonitorRegisteredEvent.PostgreSqlDetails());
            }
        }
        throw new IllegalArgumentException("Invalid database type [" + databaseDetails.getDatabaseType() + "]");
    }

    /**
     * Requires the publisher injected through setApplicationEventPublisher; it is called once per
     * successful registration pass.
     */
    protected void publishMonitorRegisteredEvent(MonitorRegisteredEvent event) {
        publisher.publishEvent(event);
    }

    /**
     * Validates the database registration properties.
     *
     * @throws InvalidDatabasePropertiesException
     */
    private void validateDatabaseRegistrationProperties(
            MonitoredDatabaseRegistrationProperties registrationProperties,
            WizardActionCollection actionCollection) throws InvalidDatabasePropertiesException {

        // Set by whichever check fails; each group of checks throws as soon as it has set a
        // message, so later groups never overwrite it.
        String errorMessage = null;
        DatabaseType dbType = registrationProperties.getDatabaseType();

        actionCollection.addInProgressAction(
                adjustWording("Validating database [instance] registration properties", dbType));

        // validate basic database properties for monitoring
        MonitoredDatabaseValidationTestResult validationResult = new MonitoredDatabaseValidationTestResult(
                dbType);
        actionCollection.addInProgressAction("Validating display name");

        // The result starts as VALID. If validateDisplayName returns false, the database check is
        // skipped and the switch below reads whatever status the display-name check left.
        validationResult.setStatus(DatabaseStatus.VALID);

        // validate the display name
        if (validateDisplayName(registrationProperties, validationResult)) {
            actionCollection.addInProgressAction(adjustWording("Validating database [instance]", dbType));
            // Replaces the result with the full database validation; its status drives the mapping
            // to error messages below.
            validationResult = validateDatabaseForMonitoring(
                    registrationProperties);
        }

        // Passed to validateMonitoringUser, so monitoring-user rules can differ when the target is
        // the repository database itself.
        boolean repositoryIsMonitoredDatabase = false;

        // Each failing status maps to a user-facing message. DATABASE_IS_REPOSITORY only sets the
        // flag and is not an error, and statuses not listed, VALID among them, leave errorMessage
        // null.
        switch (validationResult.getStatus()) {
            case CONNECTION_FAILED:
                StringBuilder errorBuffer = new StringBuilder(
                        adjustWording("Connection to the database [instance] failed: ", dbType));
                ConnectionFailureReason reason = validationResult
                        .getConnectionFailureReason();
                // The failure reason is added when known, giving text such as "Connection to the
                // database failed: <reason>:  <exception>"; otherwise the exception follows the
                // prefix directly.
                if (reason != null) {
                    errorBuffer.append(reason).append(":  ");
                }
                errorBuffer.append(validationResult.getConnectionException());
                errorMessage = errorBuffer.toString();
                break;
            case NON_ADMIN_USER:
                errorMessage = "The user " + registrationProperties
                        .getAdministratorUser() + " is not an administrative user";
                break;
            case UNSUPPORTED_VERSION:
                errorMessage = adjustWording(
                        "The database [instance] version [" + registrationProperties
                                .getDatabaseVersion().getVersionString()
                                + "] is not supported for monitoring",
                        dbType);
                break;
            case UNSUPPORTED_AMAZON_RDS_VERSION:
                errorMessage = adjustWording(
                        "The database [instance] version [" + registrationProperties
                                .getDatabaseVersion().getVersionString()
                                + "] is not supported for monitoring on Amazon RDS", dbType);
                break;
            case SYS_USER_NOT_SUPPORTED:
                errorMessage = "The SYS user cannot be used to register an Oracle database";
                break;
            case INVALID_DB2_USER:
                errorMessage = "Access failed to views required for monitoring the Db2 database";
                break;
            case DATABASE_ALREADY_REGISTERED:
                errorMessage = adjustWording("The database [instance] is already registered in the Repository",
                        dbType);
                break;
            case DATABASE_PARTIALLY_UNREGISTERED:
                errorMessage = adjustWording(
                        "The database [instance] is currently partially unregistered in Repository and, therefore, cannot be registered",
                        dbType);
                break;
            case REPOSITORY_NOT_CREATED:
                errorMessage = adjustWording(
                        "The database [instance] cannot be registered for monitoring as a valid Repository does not exist",
                        dbType);
                break;
            case DATABASE_IS_REPOSITORY:
                repositoryIsMonitoredDatabase = true;
                break;
            case COULD_NOT_RETRIEVE_INSTANCE_INFORMATION:
                errorMessage = (
                        "The database instance cannot be registered for monitoring as the instance and/or host name could not be retrieved from v$instance"
                );
                break;
            case COULD_NOT_RETRIEVE_INSTANCE_LICENSE_INFORMATION:
                // Azure SQL Database reports licensing per database, while other types report it
                // per instance.
                errorMessage = dbType == DatabaseType.AZURESQLDB
                        ? "Database licensing information could not be retrieved."
                        : "Instance licensing information could not be retrieved.";
                break;
            case COULD_NOT_RETRIEVE_SERVER_NAME:
                if (registrationProperties.getDatabaseType() == DatabaseType.SYBASE) {
                    errorMessage = ("Ignite could not query the name of the machine on which the Sybase instance resides. A row must exist in the sysservers table with a server ID (svrid) of 0 to properly identify the machine.");
                } else {
                    errorMessage = adjustWording(
                            "Ignite could not determine the name of the machine on which the database [instance] resides",
                            dbType);
                }
                break;
            case ORACLE_DATABASE_IS_MULTI_TENANT:
                errorMessage = "This Oracle instance uses the multitenant architecture. Registering multitenant instances is currently disabled. You can enable it in Advanced Options.";
                break;
            case ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBROOT:
                errorMessage = "This Oracle instance uses the multitenant architecture but this container is CDB$ROOT and not PDB.";
                break;
            case ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBSEED:
                errorMessage = "This Oracle instance uses the multitenant architecture but this container is CDB$SEED and not PDB.";
                break;
            case INVALID_DISPLAY_NAME:
                errorMessage = "The display name is not valid.  It must be a unique name between 5 and 400 alphanumeric characters with no whitespace.  " +
                        "Hyphen, underscore, colon, backslash, at sign, dot and pipe characters are allowed.";
                break;
            case DUPLICATE_DISPLAY_NAME:
                errorMessage = "The display name is not unique.  It is a duplicate of an existing monitored database.";
                break;
            default:
        }

        if (errorMessage != null) {
            InvalidDatabasePropertiesException ex = new InvalidDatabasePropertiesException(
                    registrationProperties, errorMessage);
            // The validation result is attached to the exception so callers can inspect the
            // detailed status behind the message.
            ex.setDatabaseValidationResult(validationResult);
            throw ex;
        }

        // Only Oracle repositories store monitoring data in a chosen tablespace, so this check is
        // skipped for every other repository type.
        if (getRepositoryProperties().getDatabaseType() == DatabaseType.ORACLE) {
            actionCollection.addInProgressAction("Validating tablespace in Repository");

            // validate the tablespace (permanent)
            List<OracleTablespace> tablespaces = getOracleTablespacesInRepository();
            String tablespacename;
            // An empty tablespace name is replaced by the repository's DEFAULT_TABLESPACE
            // parameter and written back into the properties for the scripts.
            if (StringUtils.isEmpty(registrationProperties
                    .getDefaultTablespaceName())) {
                tablespacename = getParameterService()
                        .getRepositoryParameterValue(Parameter.DEFAULT_TABLESPACE)
                        .getString();
                registrationProperties.setDefaultTablespaceName(tablespacename);
            } else {
                tablespacename = registrationProperties.getDefaultTablespaceName();
            }

            // The name is matched without case against the repository's permanent tablespaces; the
            // first match is used.
            OracleTablespace tablespace = tablespaces.stream()
                    .filter(t -> t.getName().equalsIgnoreCase(tablespacename))
                    .findFirst().orElse(null);

            if (tablespace == null) {
                errorMessage = adjustWording(
                        "The tablespace " + tablespacename
                                + " specified to hold the monitoring data for this database [instance] does not exist",
                        dbType);
            } else {
                TablespaceStatus permanentTablespaceStatus = validateOracleTablespaceForMonitoring(tablespace)
                        .getPermanentTablespaceStatus();

                // Only a tablespace that does not exist or lacks space for the objects produces an
                // error; any other status passes.
                switch (permanentTablespaceStatus) {
                    case DOES_NOT_EXIST:
                        errorMessage = adjustWording(
                                "The tablespace " + tablespacename
                                        + " specified to hold the monitoring data for this database [instance] does not exist",
                                dbType);
                        break;
                    case INSUFFICIENT_SPACE_FOR_OBJECTS:
                        errorMessage = (
                                "The tablespace " + tablespacename
                                        + " does not contain sufficient space to create the objects required for monitoring");
                }
            }

            if (errorMessage != null) {
                throw new InvalidDatabasePropertiesException(registrationProperties,
                        errorMessage);
            }
        }

        actionCollection.addInProgressAction("Validating monitoring user");

        String user = registrationProperties.getMonitoringUser();
        UserValidationResult monitoringUserTestResult;
        // The override path clones the connection properties and gives them a credentials
        // supplier: from credentialsService when the flag is on, otherwise built from the
        // monitoring user and password. It then runs the monitor validation service, logging each
        // missing requirement as a warning and copying it into the user result.
        if (shouldOverrideValidation(registrationProperties)) {
            ConnectionProperties clonedProps = registrationProperties.getConnectionProperties().cloneProperties();
            if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
                clonedProps.setCredentialsSupplier(() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery()));
            } else {
                clonedProps.setCredentialsSupplier(() -> new CredentialsImpl(registrationProperties.getMonitoringUser(), registrationProperties.getMonitoringPassword()));
            }
            MonitorValidationResult sdmResult = oracleValidationService.validate(clonedProps);
            monitoringUserTestResult = new UserValidationResult(sdmResult.getStatus());
            monitoringUserTestResult.setCredentialsException(sdmResult.getCredentialsException());
            sdmResult.getMissingRequirements().stream()
                    .peek(monitorRequirement -> logger.warn(monitorRequirement.getDescription()))
                    .forEach(monitoringUserTestResult::addMissingRequirement);
        } else {
            // validate the monitoring user
            monitoringUserTestResult = validateMonitoringUser(
                    registrationProperties,
                    registrationProperties.isMonitoringUserNew(),
                    repositoryIsMonitoredDatabase);
        }

        // Maps each failing user status to a message; statuses not listed pass this check and the
        // method returns normally.
        switch (monitoringUserTestResult.getStatus()) {
            case INVALID_EMPTY_USERNAME:
                errorMessage = ("The monitoring user was not specified");
                break;
            case INVALID_EMPTY_PASSWORD:
                errorMessage = ("The monitoring user password was not specified");
                break;
            case INVALID_USER_EXISTS:
                errorMessage = (
                        "The monitoring user " + user
                                + " was specified as being new, but a user/login with this name already exists");
                break;
            case INVALID_USER_NAME:
                errorMessage = ("The monitoring user/login name " + user
                        + " contains invalid characters");
                break;
            case INVALID_USER_CREATION_ERROR:
                errorMessage = (
                        "Monitoring user/login creation test failed with the following exception: "
                                + monitoringUserTestResult.getUserCreationException());
                break;
            case INVALID_USERNAME_EXCEEDS_MAX_LENGTH:
                // The limits come from the per-type delegate, so the message shows that database
                // type's maximum.
                errorMessage = ("The monitoring user/login name [" + user
                        + "] exceeds the maximum length allowed (" + getServiceDelegate(
                        registrationProperties
                                .getDatabaseType()).getMaximumUserNameLength()
                        + ")");
                break;
            case INVALID_PASSWORD_EXCEEDS_MAX_LENGTH:
                errorMessage = ("The monitoring user password exceeds the maximum length allowed ("
                        + getServiceDelegate(registrationProperties
                        .getDatabaseType()).getMaximumPasswordLength()
                        + ")");
                break;
            case INVALID_USER_IS_NOT_SYSADMIN:
                errorMessage = (
                        "The monitoring user " + user + " must be a member of the sysadmin role");
                break;
            case INVALID_EXISTING_USER_REQUIRED:
                errorMessage = (
                        "The monitoring user/login has been specified as new, but an existing user is required");
                break;
            case INVALID_USER_DOES_NOT_EXIST:
                errorMessage = (adjustWording(
                        "The monitoring user/login " + user + " was specified as existing in mass registration file, but the user does not exist in the database [instance].",
                        dbType));
                break;
            case INVALID_CONNECTION_ERROR:
                errorMessage = (
                        adjustWording(
                                "An error occurred when connecting to the database [instance] as the monitoring user: "
                                        + monitoringUserTestResult.getConnectionException(),
                                dbType
                        )
                );
                break;
            case INVALID_CREDENTIALS_NOT_FETCHED:
                // requireNonNullElse leaves out a missing exception instead of printing "null"; an
                // exception's text follows the sentence directly.
                errorMessage = "Failed to retrieve credentials." + Objects.requireNonNullElse(monitoringUserTestResult.getConnectionException(), "");
                break;
            default:
        }

        if (errorMessage != null) {
            InvalidDatabasePropertiesException ex = new InvalidDatabasePropertiesException(
                    registrationProperties, errorMessage);
            // The user validation result travels with the exception, just as the database result
            // does for the earlier checks.
            ex.setUserValidationResult(monitoringUserTestResult);
            throw ex;
        }
    }

    @Override
    public void createUserForOracleManualSteps(MonitoredDatabaseRegistrationProperties registrationProperties) {
        // Only Oracle registrations do anything; for other types the call returns without
        // connecting.
        if (registrationProperties.getDatabaseType() == DatabaseType.ORACLE) {
            SingleConnectionDataSource monitoredDatabaseDataSource = null;
            boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);
            ConnectionProperties connectionProperties = registrationProperties.getConnectionPropertiesForAdministrator(resolveCredentialsSupplier.apply(cyberArkEnabled, registrationProperties));
            try {
                monitoredDatabaseDataSource = getDataSource(connectionProperties);
                DatabaseService service = getServiceDelegate(registrationProperties.getDatabaseType());
                // The administrator connection stays open while the delegate creates the user; a
                // throwaway action collection is passed, so these steps are not recorded under any
                // activity.
                service.createUserForOracleManualSteps(registrationProperties, new WizardActionCollection("emptyCollection"));
            } finally {
                closeDataSource(connectionProperties, monitoredDatabaseDataSource);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowDatabaseRegistration() {

        boolean allow = true;

        // The cap applies only to free-key licensing. For example, with the default cap of 20, 19
        // registered databases still allow registration and 20 do not. Any other license always
        // allows it.
        if (getRepositoryDao().isLicensedByFreeKeyOnly()) {
            allow = getNumberOfRegisteredInstances() < maxInstancesInFreeware;
        }

        return allow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumberOfRegisteredInstances() {
        return getRepositoryDao().getNumberOfRegisteredDatabases();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AlertGroup> getAlertGroups(DatabaseType databaseType) {
        return getRepositoryDao().getAlertGroups(databaseType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDb2MonitorSingleDatabase() {
        return Db2Utils.isDb2MonitorSingleDatabase(getParameterService());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String loadUserCreationScript(
            MonitoredDatabaseRegistrationProperties properties) {
        DatabaseType dbType = properties.getDatabaseType();
        // Only MySQL, MariaDB and Azure SQL Database have a user-creation script here; Oracle and
        // all other types return null.
        switch (dbType) {
            case MYSQL:
                MySQLService mysqlService = (MySQLService) getServiceDelegate(dbType);
                return mysqlService.loadCreateUserScript();
            case MARIADB:
                MariaDBService mariaService = (MariaDBService) getServiceDelegate(dbType);
                return mariaService.loadCreateUserScript();
            case AZURESQLDB:
                SQLServerService sqlService = (SQLServerService) getServiceDelegate(dbType);
                return sqlService.loadCreateUserScript();
            case ORACLE:
            default:
                return null;
        }
    }

    @Override
    public PerformanceSchemaState getPerformanceSchemaState(MonitoredDatabaseRegistrationProperties registrationProperties) {
        // Types other than MySQL and MariaDB report DISABLED without opening any connection.
        if (registrationProperties.getDatabaseType() != DatabaseType.MYSQL && registrationProperties.getDatabaseType() != DatabaseType.MARIADB) {
            return PerformanceSchemaState.DISABLED;
        }
        SingleConnectionDataSource monitoredDatabaseDataSource = null;
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);
        ConnectionProperties connectionProperties = registrationProperties.getConnectionPropertiesForAdministrator(resolveCredentialsSupplier.apply(cyberArkEnabled, registrationProperties));
        try {
            // The administrator connection is held open while the performance schema service reads
            // the state for the database ID, and it is closed in finally.
            monitoredDatabaseDataSource = getDataSource(connectionProperties);
            return getPerformanceSchemaService().getPerformanceSchemaState(registrationProperties.getDatabaseID());
        } finally {
            closeDataSource(connectionProperties, monitoredDatabaseDataSource);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DtuLimitResult checkAzureDtuLimit(List<DatabaseType> databaseTypesToAdd) {
        // Only an Azure SQL repository has a DTU limit to check; any other repository type gets
        // IllegalStateException.
        if (getRepositoryProperties().getDatabaseType() != DatabaseType.AZURESQLDB) {
            throw new IllegalStateException("DTU limit can be checked only on Azure SQL repository.");
        }

        final double limit = getRepositoryDao().getCurrentDtuLimit();
        // Current usage adds one DTU_CONSUMPTION entry per running monitor, looked up by that
        // monitor's database type.
        final double currentDtuUsage = Arrays.stream(databaseManager.getDatabaseMonitors())
                .mapToDouble(dbMonitor -> DTU_CONSUMPTION.get(dbMonitor.getMonitoredDatabaseProperties().getDatabaseType()))
                .sum();
        // The new usage adds the cost of each requested type, duplicates included. For example,
        // two POSTGRESQL entries at the default add 4.0.
        final double newDtuUsage = currentDtuUsage + databaseTypesToAdd.stream()
                .mapToDouble(DTU_CONSUMPTION::get)
                .sum();
        // The result carries the limit together with both sums, so callers can compare the usage
        // before and after.
        return DtuLimitResult.checkPerformed(limit, currentDtuUsage, newDtuUsage);
    }

    /**
     * For Oracle, if both 'privileged' and 'register using SYS connection' are unchecked then we will ignore DPA validation.
     */
    private boolean shouldOverrideValidation(MonitoredDatabaseRegistrationProperties registrationProperties) {
        // True only for Oracle with both registration flags off. It causes
        // initializeDatabaseForMonitoring to be skipped and the monitoring user to be validated
        // through oracleValidationService.
        return registrationProperties.getDatabaseType() == DatabaseType.ORACLE
                && !registrationProperties.getRegisterUsingPrivilegedUser()
                && !registrationProperties.getRegisterUsingSysConnection();
    }
}
