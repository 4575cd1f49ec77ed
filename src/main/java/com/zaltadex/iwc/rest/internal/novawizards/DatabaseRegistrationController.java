package com.zaltadex.iwc.rest.internal.novawizards;

import static com.zaltadex.iwc.rest.internal.novawizards.DatabasePropertiesExtractor.isAgListener;
import static com.zaltadex.iwc.rest.internal.novawizards.DatabasePropertiesExtractor.isMultitenant;
import static com.zaltadex.iwc.rest.internal.novawizards.DatabasePropertiesExtractor.isRac;
import static com.zaltadex.iwc.rest.internal.novawizards.DatabasePropertiesExtractor.racNodes;
import static com.zaltadex.iwc.rest.internal.novawizards.DatabasePropertiesMapper.dbPropertiesMapperFromDto;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.novawizards.domain.DatabaseRegistrationDto;
import com.zaltadex.iwc.rest.internal.novawizards.domain.DatabaseValidationResponseDto;
import com.zaltadex.iwc.rest.internal.novawizards.domain.RegistrationWizardConfigurationDto;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.registration.DatabaseRegistrationService;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;
import com.telletix.dpa.database.sybase.validation.connection.domain.builders.SybaseDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.validation.DatabaseMonitorValidationService;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.handlers.exceptions.DatabaseMonitorValidationExceptionManager;
import com.telletix.dpa.database.validation.handlers.statuses.DatabaseMonitorValidationStatusManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API Controller for service operations regarding database monitoring and registration.
 */
@RestController
@RequestMapping(value = "nova/databases/register")
@Api(tags = "Database Registration Controller")
public class DatabaseRegistrationController extends DatabaseRestController {

    private final IgniteParameterService igniteParameterService;
    private final DatabaseRegistrationService databaseRegistrationService;
    private final DatabaseMonitorValidationService databaseMonitorValidationService;
    private final DatabaseMonitorValidationStatusManager databaseMonitorValidationStatusManager;
    private final DatabaseMonitorValidationExceptionManager databaseMonitorValidationExceptionManager;

    /**
     * Constructor.
     */
    @Autowired
    public DatabaseRegistrationController(@Qualifier("databaseRegService") final DatabaseRegistrationService databaseRegistrationService,
                                          @Qualifier("databaseMonitorValidationService") final DatabaseMonitorValidationService databaseMonitorValidationService,
                                          final IgniteParameterService igniteParameterService,
                                          final DatabaseMonitorValidationStatusManager databaseMonitorValidationStatusManager,
                                          final DatabaseMonitorValidationExceptionManager databaseMonitorValidationExceptionManager) {
        this.databaseRegistrationService = databaseRegistrationService;
        this.databaseMonitorValidationService = databaseMonitorValidationService;
        this.igniteParameterService = igniteParameterService;
        this.databaseMonitorValidationStatusManager = databaseMonitorValidationStatusManager;
        this.databaseMonitorValidationExceptionManager = databaseMonitorValidationExceptionManager;
    }

    /**
     * Validates the DB connection details.
     *
     * @param dto The {@link DatabaseRegistrationDto} object containing the properties provided by the user.
     * @return Response with a {@link DatabaseValidationResponseDto} result.
     */
    @PostMapping("/validate-database")
    @ApiOperation("Validates the DB connection details.")
    public ResponseEntity<RestResponse<DatabaseValidationResponseDto>> validateDatabase(@RequestBody final DatabaseRegistrationDto dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Admin rights are checked before the DTO is mapped or any connection is attempted, so a
        // caller without them never reaches the monitored database.
        validateAdminRights("Validate new database instance for monitoring");

        // Transform the DTO to DatabaseRegistrationProperties.
        final DatabaseRegistrationProperties properties = dbPropertiesMapperFromDto.apply(dto);
        // Validate the user properties.
        final Pair<DatabaseValidationResult, DatabaseProperties> pair =
                validate(properties, x -> databaseMonitorValidationService.validateDatabaseForMonitoring(properties.getDatabaseProperties()));

        // The key is the result of the database monitoring services validation and
        // the value is the database properties validated by the monitoring services.
        final DatabaseValidationResult key = pair.getKey();
        // When validate swallowed an exception and the status manager raised nothing, this is
        // still the caller's own database properties, not ones enriched by the monitoring
        // services.
        final DatabaseProperties value = pair.getValue();

        // Registration-specific validation runs only when the monitoring validation status is
        // accepted by the registration service; otherwise the response is built from the
        // monitoring result alone.
        if (databaseRegistrationService.isValidRegistrationStatus(key)) {
            // Create a copy of the properties validated by the monitoring services and provide them on the
            // registration service for a validation.
            final DatabaseRegistrationProperties properties1 = properties.copy().withDatabaseProperties(pair.getValue()).build();

            // If we have a valid registration status, proceed with registration specific validation.
            register(properties1, x -> databaseRegistrationService.validateDatabaseForRegistration(properties1));
        }

        // Fill the response object in case of success.
        return buildOkResponse(new DatabaseValidationResponseDto(key.getDisplayName(),
                                                                 isAgListener.apply(value),
                                                                 isMultitenant.apply(value),
                                                                 isRac.apply(value),
                                                                 racNodes.apply(value)));
    }

    /**
     * Attempts to register the database.
     *
     * @param dto The {@link DatabaseRegistrationDto} object containing the properties provided by the user.
     * @return Response with Id the created database if the registration was successful.
     */
    @PostMapping
    @ApiOperation("Attempts to register the database.")
    public ResponseEntity<RestResponse<Integer>> register(@RequestBody final DatabaseRegistrationDto dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Register a new database instance");

        // Transform the DTO to DatabaseRegistrationProperties.
        final DatabaseRegistrationProperties properties = dbPropertiesMapperFromDto.apply(dto);
        // Any failure surfaces here as an exception from register, so the usage info below is
        // saved only for a registration that got past both managers.
        final DatabaseValidationResult result = register(properties, x -> databaseRegistrationService.registerDatabase(properties));
        // Log database registration usage info.
        databaseRegistrationService.saveRegistrationInfo(RegistrationAction.REGISTRATION_NEW, RegistrationFlow.WIZARD_NEW);
        // If the operation threw and the exception manager returned normally, this is the id of an
        // empty result object, not one from the registration service.
        return buildOkResponse(result.getDbId());
    }

    /**
     * Gets the feature configuration for the database registration wizard.
     *
     * @return {@link ResponseEntity} containing a response with the configuration.
     */
    @ApiOperation("Gets the feature configuration for the database registration wizard.")
    @GetMapping("/config")
    public ResponseEntity<RestResponse<RegistrationWizardConfigurationDto>> getConfiguration() {
        // Unlike the POST endpoints this needs no admin rights; it only keeps user managers out.
        preventUserManagerAccess("Get database registration wizard configuration.");
        // Both values are read on every call, so a change to the repository parameter or the
        // Sybase driver setting shows on the next request without a restart.
        return buildOkResponse(new RegistrationWizardConfigurationDto(igniteParameterService.getRepositoryParameterValue(Parameter.AG_INSTANCE_NAME_UPDATE_ENABLED)
                .getBoolean(), SybaseDatabaseConnectionPropertiesBuilder.useSybaseJconnectDriver()));
    }

    /**
     * Runs a registration operation with the provided {@link DatabaseRegistrationProperties} properties.
     *
     * @param databaseRegistrationProperties The {@link DatabaseRegistrationProperties} object containing the database registration properties.
     * @param databaseWizardOperation        The database wizard operation to be executed with the provided database properties.
     * @return Result holding the status of the operation.
     */
    private DatabaseValidationResult register(final DatabaseRegistrationProperties databaseRegistrationProperties,
                                              final DatabaseWizardOperation<DatabaseValidationResult, DatabaseRegistrationProperties> databaseWizardOperation) {
        // A fresh result stands in if the operation throws, so the status manager below always
        // gets a non-null result to inspect.
        DatabaseValidationResult result = new DatabaseValidationResult();
        try {
            result = databaseWizardOperation.apply(databaseRegistrationProperties);
        } catch (final Exception e) {
            // Exceptions are not rethrown here; whether the request fails is left to the exception
            // manager, and execution continues to the status check if it returns.
            databaseMonitorValidationExceptionManager.handleException(e);
        }

        // The status manager turns a failing result into an exception, so a returned result has
        // passed this check.
        databaseMonitorValidationStatusManager.handleValidationResult(result)
                .ifPresent(ExceptionUtils::processValidationException);

        return result;
    }

    /**
     * Runs a validation operation with the provided {@link DatabaseRegistrationProperties} properties.
     *
     * @param databaseRegistrationProperties The {@link DatabaseRegistrationProperties} object containing the database registration properties.
     * @param databaseWizardOperation        The database wizard operation to be executed with the provided database properties.
     * @return Result holding the status of the operation and the validated {@link DatabaseProperties} properties.
     */
    private Pair<DatabaseValidationResult, DatabaseProperties> validate(final DatabaseRegistrationProperties databaseRegistrationProperties,
                                                                        final DatabaseWizardOperation<Pair<DatabaseValidationResult, DatabaseProperties>,
                                                                                DatabaseRegistrationProperties> databaseWizardOperation) {
        // The fallback pairs an empty result with the input properties, so callers reading either
        // side after a swallowed exception never get null.
        Pair<DatabaseValidationResult, DatabaseProperties> pair = new ImmutablePair<>(new DatabaseValidationResult(),
                                                                                      databaseRegistrationProperties.getDatabaseProperties());
        try {
            pair = databaseWizardOperation.apply(databaseRegistrationProperties);
        } catch (final Exception e) {
            // As in register, the exception manager alone decides whether a failure aborts the
            // request.
            databaseMonitorValidationExceptionManager.handleException(e);
        }

        // Only the result half of the pair is checked; the properties half is passed back as the
        // operation produced it.
        databaseMonitorValidationStatusManager.handleValidationResult(pair.getKey())
                .ifPresent(ExceptionUtils::processValidationException);

        return pair;
    }

    /**
     * Represents a database wizard operation.
     *
     * @param <R> The operation result type.
     * @param <T> The operation input arg (aka the {@code DatabaseRegistrationProperties} object) type.
     * @see DatabaseRegistrationService#registerDatabase(DatabaseRegistrationProperties)
     */
    @FunctionalInterface
    private interface DatabaseWizardOperation<R, T> {
        /**
         * No checked exceptions are declared, so operations that throw checked ones must wrap
         * them; the callers catch any Exception either way.
         */
        R apply(T t);
    }
}
