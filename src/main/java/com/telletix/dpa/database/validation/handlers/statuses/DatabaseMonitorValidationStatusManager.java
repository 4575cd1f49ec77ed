/*
 * Maps a DatabaseValidationResult to at most one DatabaseMonitorValidationException. The database
 * status is checked first and decides alone when it is not VALID; only a VALID database lets the
 * monitoring user status and the missing requirement texts produce an exception. The optional
 * parameter service is read only to decide whether missing mandatory requirements are reported as
 * a warning instead of an error, and it must be set before handleValidationResult for that
 * override to take effect.
 */
package com.telletix.dpa.database.validation.handlers.statuses;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.MonitorRequirement;
import com.telletix.dpa.database.validation.domain.enums.DatabaseStatus;
import com.telletix.dpa.database.validation.domain.enums.UserStatus;
import com.telletix.dpa.database.validation.domain.enums.ValidationContextCategory;
import com.telletix.dpa.database.validation.exceptions.DatabaseMonitorValidationException;
import com.telletix.dpa.rest.HttpStatus;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a validation result into the exception to report, if any: a failed database status and
 * missing mandatory monitoring requirements are errors, missing optional requirements and the
 * cloud sub-statuses are warnings.
 */
public class DatabaseMonitorValidationStatusManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorValidationStatusManager.class);

    /**
     * Null until setParameterService is called; while it is null, the override counts as off.
     */
    private IgniteParameterService parameterService;

    public void setParameterService(final IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Empty when the result is valid without remarks.
     */
    public Optional<DpaException> handleValidationResult(final DatabaseValidationResult result) {
        LOGGER.trace("handleValidationResult(result = [{}])", result);

        // A non-VALID status returns at once, so missing monitor requirements recorded on the same
        // result produce no exception of their own.
        final DatabaseStatus status = result.getDatabaseValidationStatus();
        if (status != DatabaseStatus.VALID) {
            return Optional.of(fromDatabaseStatus(status, result));
        }

        // Mandatory texts come first: comparing booleans puts false before true, and reversed
        // flips that order, while the stable sort keeps insertion order within each group.
        // Optional "a" then mandatory "b" gives "b a"; an empty set gives an empty string.
        final String missingRequirements = result.getMissingMonitorRequirements().stream()
                .sorted(Comparator.comparing(MonitorRequirement::isMandatory).reversed())
                .map(MonitorRequirement::getDescription)
                .collect(Collectors.joining(" "));
        if (result.getMonitoringUserValidationStatus() == UserStatus.MISSING_MANDATORY_MONITOR_REQUIREMENTS) {
            // The override lets registration go on with a warning.
            final MessageSeverity severity = isValidationOverridden() ? MessageSeverity.WARNING : MessageSeverity.ERROR;
            return Optional.of(new DatabaseMonitorValidationException(ExceptionCode.DATABASE_USER_MISSING_MONITOR_REQUIREMENTS,
                    severity, HttpStatus.BAD_REQUEST, missingRequirements));
        }
        if (result.getMonitoringUserValidationStatus() == UserStatus.MISSING_OPTIONAL_MONITOR_REQUIREMENTS) {
            // HTTP OK with WARNING severity, so the status signals success while the message
            // warns.
            return Optional.of(new DatabaseMonitorValidationException(ExceptionCode.INSUFFICIENT_MONITORING_PERMISSIONS,
                    MessageSeverity.WARNING, HttpStatus.OK, missingRequirements));
        }
        // Reached when the user status is VALID or any other value not tested above.
        return Optional.empty();
    }

    private boolean isValidationOverridden() {
        // A null service and a false parameter both mean no override.
        return parameterService != null
                && parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
    }

    private static DpaException fromDatabaseStatus(final DatabaseStatus status, final DatabaseValidationResult result) {
        // Values come in EnumMap order and are joined with spaces; CREDENTIALS "x" and CONNECTION
        // "y" give "x y".
        final String context = String.join(" ", result.getContextInfo().getValidationContextParameters().values());
        // A blank join, as with no context, gives just the status name; otherwise
        // CONNECTION_FAILED with context "timeout" gives "CONNECTION_FAILED: timeout".
        final String additionalInfo = context.isBlank() ? status.name() : status.name() + ": " + context;
        switch (status) {
            case RESEMBLES_AMAZON_RDS:
            case DOES_NOT_RESEMBLE_AMAZON_RDS:
                // A warning with HTTP OK rather than an error, like the optional-privileges case
                // below.
                return new DatabaseMonitorValidationException(ExceptionCode.WARNING_ONLY, MessageSeverity.WARNING,
                        HttpStatus.OK, additionalInfo);
            case DATABASE_ALREADY_REGISTERED:
            case DATABASE_PARTIALLY_UNREGISTERED:
                return error(ExceptionCode.DATABASE_ALREADY_REGISTERED, HttpStatus.CONFLICT, additionalInfo);
            case DATABASE_IS_REPOSITORY:
                return error(ExceptionCode.DATABASE_IS_REPOSITORY, HttpStatus.CONFLICT, additionalInfo);
            case DUPLICATE_DISPLAY_NAME:
                return error(ExceptionCode.OBJECT_NAME_ALREADY_EXIST, HttpStatus.CONFLICT, additionalInfo);
            case INVALID_DISPLAY_NAME:
            case INVALID_MULTI_BYTE_DISPLAY_NAME:
            case INVALID_CONNECTION_PROPERTY:
            case UNSUPPORTED_AUTH_PARAMETER_IN_JDBC_URL_PROPERTIES_BASE_ERROR:
                return error(ExceptionCode.INVALID_ARGUMENT, HttpStatus.BAD_REQUEST, additionalInfo);
            case FAILED_TO_RETRIEVE_CREDENTIALS:
                // Prefers the credentials text alone, without the status name; the combined text
                // is used only when there is no CREDENTIALS entry.
                return error(ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR, HttpStatus.BAD_REQUEST,
                        result.getContextInfo().getValidationContextParameters()
                                .getOrDefault(ValidationContextCategory.CREDENTIALS, additionalInfo));
            case COULD_NOT_RETRIEVE_INSTANCE_INFORMATION:
                return error(ExceptionCode.ORA_COULD_NOT_RETRIEVE_INSTANCE_INFORMATION, HttpStatus.BAD_REQUEST, additionalInfo);
            case INSUFFICIENT_MONITORING_PRIVILEGES:
                return new DatabaseMonitorValidationException(ExceptionCode.INSUFFICIENT_MONITORING_PERMISSIONS,
                        MessageSeverity.WARNING, HttpStatus.OK, additionalInfo);
            case INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES:
                // Always ERROR here: the override parameter is consulted only on the user-status
                // path.
                return error(ExceptionCode.DATABASE_USER_MISSING_MONITOR_REQUIREMENTS, HttpStatus.BAD_REQUEST, additionalInfo);
            case UNABLE_TO_PARSE_CERTIFICATE:
                return error(ExceptionCode.UNABLE_TO_PARSE_CERTIFICATE, HttpStatus.BAD_REQUEST, additionalInfo);
            case SSL_CERTIFICATE_NOT_TRUSTED:
                return error(ExceptionCode.SSL_CERTIFICATE_NOT_TRUSTED, HttpStatus.BAD_REQUEST, additionalInfo);
            case SSL_CONNECTION_FAILED:
                return error(ExceptionCode.SSL_CONNECTION_FAILED, HttpStatus.BAD_REQUEST, additionalInfo);
            case CONNECTION_FAILED:
            case COULD_NOT_CONNECT_TO_SQLSERVER_INSTANCE:
            case SQLSERVER_SSO_MISSING_AUTHENTICATION_LIBRARY:
                // Three distinct statuses share one code, so only the detail text tells them
                // apart.
                return error(ExceptionCode.CONN_FAILURE_UNKNOWN, HttpStatus.BAD_REQUEST, additionalInfo);
            case UNSUPPORTED_VERSION:
            case UNSUPPORTED_AMAZON_RDS_VERSION:
                return error(ExceptionCode.UNSUPPORTED_OPERATION, HttpStatus.BAD_REQUEST, additionalInfo);
            case REPOSITORY_NOT_CREATED:
                // The only status mapped to SERVICE_UNAVAILABLE.
                return error(ExceptionCode.REPOSITORY_NOT_ACCESSIBLE, HttpStatus.SERVICE_UNAVAILABLE, additionalInfo);
            default:
                // Any status value not listed above lands here as a BAD_REQUEST error.
                return error(ExceptionCode.DATABASE_USER_VALIDATION_ERROR, HttpStatus.BAD_REQUEST, additionalInfo);
        }
    }

    /**
     * Shorthand for ERROR severity, leaving the code and HTTP status to the caller.
     */
    private static DpaException error(final ExceptionCode code, final HttpStatus httpStatus, final String additionalInfo) {
        return new DatabaseMonitorValidationException(code, MessageSeverity.ERROR, httpStatus, additionalInfo);
    }
}
