/*
 * Runs monitoring validation by converting DatabaseProperties into the wizard's registration
 * properties, letting DatabaseRegistrationService check the connection and database, and mapping
 * its status onto a DatabaseValidationResult. Only a VALID status goes further: the properties are
 * rebuilt with what the wizard read, and then, unless skipped, the user check registered for the
 * database type runs on a thread-bound data source. The three setters must be called before use.
 * The returned pair holds the original properties on failure and the rebuilt ones on success.
 */
package com.telletix.dpa.database.validation;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.mariadb.properties.domain.builder.MariaDBDatabasePropertiesBuilder;
import com.telletix.dpa.database.mysql.properties.domain.MySqlDatabaseProperties;
import com.telletix.dpa.database.mysql.properties.domain.builder.MySqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.oracle.properties.domain.builders.OracleDatabasePropertiesBuilder;
import com.telletix.dpa.database.postgres.properties.domain.PostgreSqlDatabaseProperties;
import com.telletix.dpa.database.postgres.properties.domain.builders.PostgreSqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.builders.SqlServerDatabasePropertiesBuilder;
import com.telletix.dpa.database.sybase.properties.domain.SybaseDatabaseProperties;
import com.telletix.dpa.database.sybase.properties.domain.builders.SybaseDatabasePropertiesBuilder;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.enums.DatabaseStatus;
import com.telletix.dpa.database.validation.domain.enums.ValidationContextCategory;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;
import com.telletix.dpa.repository.ConnectionUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a database for monitoring in two steps: the connection and database checks of the
 * registration wizard, then the permission checks of the monitoring user validation service of
 * the database type, when there is one and the properties do not skip them.
 */
public class DatabaseMonitorValidationServiceImpl implements DatabaseMonitorValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorValidationServiceImpl.class);

    /**
     * Keyed by DatabaseType; a type without an entry skips the user check. It is filled only
     * through setMonitoringUserValidationServices.
     */
    private final Map<DatabaseType, DatabaseMonitoringUserValidationService<? extends DatabaseProperties>> monitoringUserValidationServices =
            new EnumMap<>(DatabaseType.class);

    /**
     * Both collaborators come by setter injection and validateDatabaseForMonitoring dereferences
     * both, so they must be set before the first call.
     */
    private WizardDomainObjectsConverter wizardDomainObjectsConverter;
    private DatabaseRegistrationService databaseRegistrationService;

    public void setWizardDomainObjectsConverter(final WizardDomainObjectsConverter wizardDomainObjectsConverter) {
        this.wizardDomainObjectsConverter = wizardDomainObjectsConverter;
    }

    public void setDatabaseRegistrationService(final DatabaseRegistrationService databaseRegistrationService) {
        this.databaseRegistrationService = databaseRegistrationService;
    }

    /**
     * Each key is converted with DatabaseType.fromKey.
     */
    public void setMonitoringUserValidationServices(
            final Map<String, DatabaseMonitoringUserValidationService<? extends DatabaseProperties>> services) {
        // Adds to the map rather than replacing it; when two keys resolve to the same type, the
        // one iterated last wins.
        services.forEach((key, service) -> monitoringUserValidationServices.put(DatabaseType.fromKey(key), service));
    }

    @Override
    public Pair<DatabaseValidationResult, DatabaseProperties> validateDatabaseForMonitoring(final DatabaseProperties databaseProperties) {
        LOGGER.trace("validateDatabaseForMonitoring(databaseProperties = [{}])", databaseProperties);

        // Starts empty and gathers the status, context messages, display name and missing
        // requirements as the steps run.
        final DatabaseValidationResult result = new DatabaseValidationResult();
        // The wizard works on its own domain objects, so the properties are wrapped and converted.
        // Later steps read the wizard's findings back from this same object.
        final MonitoredDatabaseRegistrationProperties wizardProperties = wizardDomainObjectsConverter.toMonDbRegistrationProperties(
                new DatabaseRegistrationProperties.Builder().withDatabaseProperties(databaseProperties).build());
        // The monitoring user given connects: these properties carry no administrator.
        wizardProperties.setRegisterUsingPrivilegedUser(false);
        wizardProperties.setAdminUserAvailable(false);

        // Runs the connection and database checks; the wizard status is then mapped by its
        // constant name, so each wizard status needs a DatabaseStatus of the same name.
        final MonitoredDatabaseValidationTestResult testResult = databaseRegistrationService.validateDatabaseForMonitoring(wizardProperties);
        final DatabaseStatus status = DatabaseStatus.fromName(testResult.getStatus().name());
        result.setDatabaseValidationStatus(status);
        // A connection exception message is filed under CREDENTIALS when the status is
        // FAILED_TO_RETRIEVE_CREDENTIALS and under CONNECTION otherwise. An exception whose
        // message is null adds nothing, because the map step yields an empty Optional.
        Optional.ofNullable(testResult.getConnectionException())
                .map(Throwable::getMessage)
                .ifPresent(message -> result.getContextInfo().addValidationContextParameter(
                        status == DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS
                                ? ValidationContextCategory.CREDENTIALS : ValidationContextCategory.CONNECTION, message));
        // Any status other than VALID ends here with the original properties, so no permission
        // check runs against a database that failed the first step.
        if (status != DatabaseStatus.VALID) {
            LOGGER.debug("Database failed validation for monitoring [status={}]", status);
            return Pair.of(result, databaseProperties);
        }

        // The wizard checks filled in what they read from the database, including a display
        // name proposed for it.
        result.setDisplayName(wizardProperties.getDisplayName());
        // Built before the user check so that both the check and the caller get the completed
        // properties, for example the server name of a SQL Server instance.
        final DatabaseProperties validatedProperties = toValidatedProperties(databaseProperties, wizardProperties);

        // The skip flag is read from the caller's properties; a skipped check adds no missing
        // requirements, and the status stays VALID.
        if (!databaseProperties.isSkipUserPermissionsValidation()) {
            // The wizard's connection properties identify the data source to open for the
            // validation DAOs.
            validateMonitoringUser(validatedProperties, wizardProperties.getConnectionProperties(), result);
        }
        return Pair.of(result, validatedProperties);
    }

    @SuppressWarnings("unchecked")
    private void validateMonitoringUser(final DatabaseProperties databaseProperties, final ConnectionProperties connectionProperties,
                                        final DatabaseValidationResult result) {
        // The map holds wildcard-typed services, so the cast is unchecked; each service must be
        // registered under the type whose properties it accepts.
        final DatabaseMonitoringUserValidationService<DatabaseProperties> service =
                (DatabaseMonitoringUserValidationService<DatabaseProperties>) monitoringUserValidationServices.get(databaseProperties.getType());
        // With no service for the type, the result carries no missing requirements from this step.
        if (service == null) {
            LOGGER.debug("No monitoring user validation for database type [{}]", databaseProperties.getType());
            return;
        }
        // The validation DAOs use the data source bound to the thread.
        ConnectionUtils.getDataSource(connectionProperties);
        // The finally block closes the data source even when the service throws, so the one opened
        // above is released on every path.
        try {
            // Only the missing requirements of the service result are copied, added to those the
            // result already holds.
            result.addMissingMonitorRequirements(service.validateMonitoringUser(databaseProperties).getMissingMonitorRequirements());
        } finally {
            ConnectionUtils.closeDataSource(connectionProperties);
        }
    }

    /**
     * The given properties completed with the version, edition and machine read by the wizard
     * checks and the details of the database type.
     */
    private DatabaseProperties toValidatedProperties(final DatabaseProperties properties,
                                                     final MonitoredDatabaseRegistrationProperties wizardProperties) {
        // Each branch copies the properties into a type-specific builder, adds what the wizard
        // read and builds new properties. The MySQL branch also covers MariaDB, and any other type
        // is returned unchanged, without version, edition or machine name.
        if (properties instanceof OracleDatabaseProperties) {
            // A missing Oracle information object is replaced by an empty one, so the container
            // and multitenant values below can be read without null checks.
            final DatabaseInformation information = Optional.ofNullable(wizardProperties.getOracleDatabaseInformation())
                    .orElseGet(DatabaseInformation::new);
            final OracleDatabasePropertiesBuilder builder = new OracleDatabasePropertiesBuilder((OracleDatabaseProperties) properties)
                    .withInstanceName(wizardProperties.getOracleInstanceName())
                    .withInstanceNumber(wizardProperties.getOracleInstanceNumber())
                    .withDatabaseName(wizardProperties.getOracleDatabaseName())
                    .withDatabaseNumber(wizardProperties.getOracleDatabaseNumber())
                    .withCreationDate(wizardProperties.getOracleDatabaseCreationDate())
                    .withContainerId(wizardProperties.getContainerId())
                    .withContainerGuid(wizardProperties.getContainerGUID())
                    .withContainerName(information.getCdbName())
                    .withCdbDbId(information.getCdbDbId())
                    .withMultitenant(information.isMultitenant())
                    // A container id above 2 is a pluggable database (1 is the root, 2 the seed).
                    .withPdb(information.isMultitenant() && wizardProperties.getContainerId() != null
                            && wizardProperties.getContainerId() > 2)
                    .withRac(wizardProperties.isRac());
            return withServerInfo(builder, wizardProperties).build();
        }
        if (properties instanceof SqlServerDatabaseProperties) {
            // Adds the server name and availability group listener name read by the wizard; a null
            // or blank listener name leaves isAgListener false.
            final SqlServerDatabasePropertiesBuilder builder = new SqlServerDatabasePropertiesBuilder((SqlServerDatabaseProperties) properties)
                    .withServerName(wizardProperties.getServerName())
                    .withAgListenerName(wizardProperties.getAgListenerName());
            return withServerInfo(builder, wizardProperties).build();
        }
        if (properties instanceof MySqlDatabaseProperties) {
            final MySqlDatabaseProperties mySqlProperties = (MySqlDatabaseProperties) properties;
            // MySqlDatabaseProperties with type MARIADB get the MariaDB builder, so the type and
            // not the class picks the builder; either way the registration service is asked for
            // the performance schema state.
            final DatabasePropertiesBuilder<?, MySqlDatabaseProperties> builder = properties.getType() == DatabaseType.MARIADB
                    ? new MariaDBDatabasePropertiesBuilder(mySqlProperties)
                            .withPerformanceSchemaState(databaseRegistrationService.getPerformanceSchemaState(wizardProperties))
                    : new MySqlDatabasePropertiesBuilder(mySqlProperties)
                            .withPerformanceSchemaState(databaseRegistrationService.getPerformanceSchemaState(wizardProperties));
            return withServerInfo(builder, wizardProperties).build();
        }
        if (properties instanceof PostgreSqlDatabaseProperties) {
            // PostgreSQL and Sybase receive only the common server details.
            return withServerInfo(new PostgreSqlDatabasePropertiesBuilder((PostgreSqlDatabaseProperties) properties), wizardProperties).build();
        }
        if (properties instanceof SybaseDatabaseProperties) {
            return withServerInfo(new SybaseDatabasePropertiesBuilder((SybaseDatabaseProperties) properties), wizardProperties).build();
        }
        return properties;
    }

    /**
     * Generic in the builder type, so each caller gets back its own concrete builder and build
     * returns the concrete properties class.
     */
    private static <B extends DatabasePropertiesBuilder<?, ?>> B withServerInfo(final B builder,
                                                                               final MonitoredDatabaseRegistrationProperties wizardProperties) {
        final DatabaseVersion version = wizardProperties.getDatabaseVersion();
        // Each value is set only when the wizard read it; a null edition, for example, keeps the
        // edition already copied from the original properties.
        if (version != null) {
            // The version is built from the raw version string the database reported.
            builder.withVersion(new VersionImpl(version.getRawVersionString()));
        }
        if (wizardProperties.getEditionString() != null) {
            builder.withEdition(wizardProperties.getEditionString());
        }
        if (wizardProperties.getMachineName() != null) {
            builder.withMachineName(wizardProperties.getMachineName());
        }
        return builder;
    }
}
