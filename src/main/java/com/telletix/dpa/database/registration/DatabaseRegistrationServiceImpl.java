/*
 * Decides whether a database may be registered for monitoring and, when it may, registers it.
 * registerDatabase first runs the monitor validation, which returns a result and completed
 * properties, and isValidRegistrationStatus gates on that result. The registration checks then run
 * on the completed properties. Only after both pass does the executor store the database and then
 * notify listeners with the new id. The registration checks run in a fixed order and stop at the
 * first failure, each setting one status. Usage counting is separate and never throws.
 */
package com.telletix.dpa.database.registration;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;
import com.telletix.dpa.database.validation.DatabaseMonitorValidationService;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.enums.DatabaseStatus;
import com.telletix.dpa.database.validation.domain.enums.UserStatus;
import com.telletix.dpa.statistics.DpaStatisticsService;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration of databases through the monitor validation and the registration executor.
 */
public class DatabaseRegistrationServiceImpl implements DatabaseRegistrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseRegistrationServiceImpl.class);

    /**
     * First category of the registration usage statistics.
     */
    static final String STATISTICS_CATEGORY = "Database registration";

    /**
     * Database statuses that are remarks, not failures.
     */
    private static final Set<DatabaseStatus> REGISTRABLE_STATUSES =
            EnumSet.of(DatabaseStatus.VALID, DatabaseStatus.RESEMBLES_AMAZON_RDS, DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS);

    /**
     * Injected through the setters. The monitor validation and executor services must be set
     * before validation or registration, while a null parameter service only means no override.
     */
    private DatabaseMonitorValidationService databaseMonitorValidationService;
    private DatabaseRegistrationExecutorService databaseRegistrationExecutorService;
    private DpaStatisticsService dpaStatisticsService;
    private IgniteParameterService parameterService;

    public void setDatabaseMonitorValidationService(final DatabaseMonitorValidationService databaseMonitorValidationService) {
        this.databaseMonitorValidationService = databaseMonitorValidationService;
    }

    public void setDatabaseRegistrationExecutorService(final DatabaseRegistrationExecutorService databaseRegistrationExecutorService) {
        this.databaseRegistrationExecutorService = databaseRegistrationExecutorService;
    }

    public void setDpaStatisticsService(final DpaStatisticsService dpaStatisticsService) {
        this.dpaStatisticsService = dpaStatisticsService;
    }

    public void setParameterService(final IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public DatabaseValidationResult validateDatabaseForRegistration(final DatabaseRegistrationProperties registrationProperties) {
        LOGGER.trace("validateDatabaseForRegistration(registrationProperties = [{}])", registrationProperties);

        final DatabaseValidationResult result = new DatabaseValidationResult();
        final String displayName = registrationProperties.getDisplayName();
        // Set before any check, so that even a failure returned early carries the name.
        result.setDisplayName(displayName);

        // The display name is checked only when given; validation before the name is chosen
        // passes without one.
        if (displayName != null) {
            if (StringUtils.isBlank(displayName)) {
                result.setDatabaseValidationStatus(DatabaseStatus.INVALID_DISPLAY_NAME);
                return result;
            }
            // The order matters: a blank name is rejected before the executor is asked, and a
            // duplicate name is reported before a partially unregistered one with that name.
            if (!databaseRegistrationExecutorService.isDatabaseDisplayNameUnique(displayName)) {
                result.setDatabaseValidationStatus(DatabaseStatus.DUPLICATE_DISPLAY_NAME);
                return result;
            }
            if (databaseRegistrationExecutorService.isDatabasePartiallyUnregistered(displayName)) {
                result.setDatabaseValidationStatus(DatabaseStatus.DATABASE_PARTIALLY_UNREGISTERED);
                return result;
            }
        }
        // Runs whether or not a display name was given, asking the executor about the database
        // itself.
        if (databaseRegistrationExecutorService.isDatabaseRegistered(registrationProperties)) {
            result.setDatabaseValidationStatus(DatabaseStatus.DATABASE_ALREADY_REGISTERED);
            return result;
        }
        // Runs last, so it only sets its status when nothing earlier failed; the result is
        // returned either way.
        if (isDatabaseRepository(registrationProperties.getDatabaseProperties())) {
            result.setDatabaseValidationStatus(DatabaseStatus.DATABASE_IS_REPOSITORY);
        }
        return result;
    }

    /**
     * The executor knows the repository check for some database types only; the others cannot
     * hold the repository this way and are not it.
     */
    private boolean isDatabaseRepository(final DatabaseProperties databaseProperties) {
        // Only IllegalArgumentException is caught; any other exception from the executor reaches
        // the caller of validateDatabaseForRegistration.
        try {
            return databaseRegistrationExecutorService.isDatabaseRepository(databaseProperties);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("No repository check for database type [{}]", databaseProperties.getType(), e);
            return false;
        }
    }

    @Override
    public DatabaseValidationResult registerDatabase(final DatabaseRegistrationProperties registrationProperties) {
        LOGGER.trace("registerDatabase(registrationProperties = [{}])", registrationProperties);

        final Pair<DatabaseValidationResult, DatabaseProperties> monitorValidation =
                databaseMonitorValidationService.validateDatabaseForMonitoring(registrationProperties.getDatabaseProperties());
        final DatabaseValidationResult result = monitorValidation.getKey();
        // A failing monitor result is returned as it is, so nothing is checked against the
        // repository and nothing is written.
        if (!isValidRegistrationStatus(result)) {
            return result;
        }

        // Registration goes on with the properties completed by the monitor validation.
        final DatabaseRegistrationProperties validatedProperties = registrationProperties.copy()
                .withDatabaseProperties(monitorValidation.getValue())
                .build();
        // These checks see the completed properties, so the already-registered and repository
        // checks use what the monitor validation filled in.
        final DatabaseValidationResult registrationResult = validateDatabaseForRegistration(validatedProperties);
        // Unlike the monitor result, only VALID passes here; the remark statuses are not accepted.
        if (registrationResult.getDatabaseValidationStatus() != DatabaseStatus.VALID) {
            return registrationResult;
        }

        // Listeners are told only after the executor has stored the database and given it an id,
        // which they receive together with the completed properties.
        final int databaseId = databaseRegistrationExecutorService.registerDatabase(validatedProperties);
        databaseRegistrationExecutorService.notifyListeners(databaseId, validatedProperties.getDatabaseProperties());

        // The monitor validation result is returned, so remarks about optional requirements reach
        // the caller.
        result.setDbId(databaseId);
        result.setDisplayName(validatedProperties.getDisplayName());
        return result;
    }

    /**
     * Missing mandatory monitoring requirements stop registration unless the monitor validation
     * override parameter is set.
     */
    @Override
    public boolean isValidRegistrationStatus(final DatabaseValidationResult validationResult) {
        // Null gives false. For example, a RESEMBLES_AMAZON_RDS result whose monitoring user lacks
        // mandatory requirements gives false, and true once the override parameter is set. A VALID
        // result with any other user status gives true without reading the parameter.
        return validationResult != null
                && REGISTRABLE_STATUSES.contains(validationResult.getDatabaseValidationStatus())
                && (validationResult.getMonitoringUserValidationStatus() != UserStatus.MISSING_MANDATORY_MONITOR_REQUIREMENTS
                        || isValidationOverridden());
    }

    private boolean isValidationOverridden() {
        // With no parameter service there is no override, so mandatory monitoring requirements
        // stay enforced.
        return parameterService != null
                && parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
    }

    /**
     * A failure to count is logged only; it never fails the registration.
     */
    @Override
    public void saveRegistrationInfo(final RegistrationAction action, final RegistrationFlow flow) {
        LOGGER.trace("saveRegistrationInfo(action = [{}], flow = [{}])", action, flow);
        try {
            // The enum names become the subcategories under the fixed category. A null action or
            // flow fails inside the try and is logged like any other failure.
            dpaStatisticsService.incrementDpaStatistics(STATISTICS_CATEGORY, action.name(), flow.name());
        } catch (Exception e) {
            LOGGER.warn("Failed to save registration usage info [action={}, flow={}]", action, flow, e);
        }
    }
}
