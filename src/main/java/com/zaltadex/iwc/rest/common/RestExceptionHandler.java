package com.zaltadex.iwc.rest.common;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.CommonConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.CommonConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.license.exceptions.InsufficientLicenseCatgeoryAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.InvalidLicenseAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.LicenseAllocationPersistenceException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.exceptions.LicenseStateException;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.demo.exception.DemoModeException;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.telletix.dpa.alert.exceptions.AlertPermissionException;
import com.telletix.dpa.database.validation.exceptions.DatabaseMonitorValidationException;
import com.telletix.dpa.logging.PeriodicLogger;
import com.telletix.dpa.rest.HttpStatus;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.List;

import org.apache.lucene.index.IndexNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Exception handler for REST API calls. It builds a final response that will be returned to the client.
 */
public class RestExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Wraps the same logger, so throttled and unthrottled messages go to one logger.
     */
    private final PeriodicLogger periodicLogger = new PeriodicLogger(logger);

    /**
     * Default handling of thrown exceptions. It catches Exception.class as a fallback for exceptions
     * that are not handled by a more specific handler.
     */
    @ExceptionHandler(value = {RuntimeException.class, Exception.class})
    protected <T> ResponseEntity<RestResponse<T>> handleException(Exception e) {
        // Spring chooses the handler with the closest matching exception type, so every more
        // specific handler in this class takes precedence over this fallback regardless of
        // declaration order.
        return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, e);
    }

    /**
     * Special case for unsupported operation which is in next step translated to 400 Bad Request.
     */
    @ExceptionHandler(value = {UnsupportedOperationException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleUnsupportedOperationException(UnsupportedOperationException e) {
        // Mapped to 400 so the client sees it as a request it cannot make, not as a server fault.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.UNSUPPORTED_OPERATION, MessageSeverity.ERROR, e);
    }

    /**
     * Special case for illegal argument exception which is in next step translated to 400 Bad Request.
     */
    @ExceptionHandler(value = {IllegalArgumentException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleInvalidArgumentException(IllegalArgumentException e) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, e);
    }

    /**
     * Basic handling of all exceptions that are extending {@link DpaException}.
     */
    @ExceptionHandler(value = {DpaException.class})
    protected <T> ResponseEntity<RestResponse<T>> dpaException(DpaException e) {
        // Status, code and severity all come from the exception itself, so subclasses control
        // their own response.
        return buildErrorResponse(e);
    }

    /**
     * Special case handling for invalid date time range. The message is translated to 400 Bad Request.
     */
    @ExceptionHandler(value = {InvalidDateTimeRangeException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleInvalidDateTimeRangeException(InvalidDateTimeRangeException e) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.INVALID_DATE_TIME_RANGE, MessageSeverity.ERROR, e);
    }

    /**
     * Handles exceptions thrown when a database instance is not found.
     */
    @ExceptionHandler(value = {DatabaseNotFoundException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleDatabaseNotFoundException(DatabaseNotFoundException e) {
        // A database that does not exist is answered with 422, not 404, so clients can tell it
        // apart from an unknown URL.
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.DATABASE_INSTANCE_NOT_FOUND, MessageSeverity.ERROR, e);
    }

    /**
     * Handles security exceptions and insufficient repository privileges.
     */
    @ExceptionHandler(value = {IgniteSecurityException.class, InsufficientRepositoryPrivilegesException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleIgniteSecurityException(Exception e) {
        return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, MessageSeverity.ERROR, e);
    }

    /**
     * Handles monitored database connection failures and socket timeouts.
     */
    @ExceptionHandler(value = {MonitoredDatabaseConnectionException.class, SocketTimeoutException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleMonitoredDatabaseConnectionException(Exception e) {
        // A socket timeout is treated like a failed monitored-database connection and answered
        // with 422.
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.MONITORED_DATABASE_NOT_AVAILABLE, MessageSeverity.ERROR, e);
    }

    /**
     * Handles repository exceptions.
     */
    @ExceptionHandler(value = {RepositoryException.class, RepositoryAccessException.class, RepositoryNotAccessibleException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleRepositoryAccessException(Exception e) {
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.REPOSITORY_NOT_ACCESSIBLE, MessageSeverity.ERROR, e);
    }

    /**
     * Handles all Alert Permission exceptions
     */
    @ExceptionHandler(value = {AlertPermissionException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleAlertPermissionException(AlertPermissionException e) {
        return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.ALERT_PERMISSION_EXCEPTION, MessageSeverity.ERROR, e);
    }

    /**
     * Handles Spring data access exceptions. An {@link SQLException} cause is handled as SQL exception.
     */
    @ExceptionHandler(value = {DataAccessResourceFailureException.class, TransientDataAccessResourceException.class,
                                DuplicateKeyException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleSpringException(Exception e) {
        // Spring wraps JDBC failures. When the cause is an SQLException, it gets the detailed
        // connection-reason and error-code mapping instead of the generic SQL error.
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
            return handleSQLException((SQLException) cause);
        }
        // Reached for any other cause, including a null one.
        return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.SQL_QUERY_ERROR, MessageSeverity.ERROR, e);
    }

    /**
     * Handles all exceptions that are caught when parsing information from request. Malformed client requests should be handled as client errors and therefore, there is
     * HTTP Status 400 Bad Request.
     */
    @ExceptionHandler(value = {InvalidFormatException.class, NumberFormatException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleInvalidFormatException(Exception e) {
        // Parsing failures in request values are client errors and are answered with 400.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.INVALID_FORMAT, MessageSeverity.ERROR, e);
    }

    /**
     * Handle all exceptions related to argument type mismatch.
     */
    @ExceptionHandler(value = {MethodArgumentTypeMismatchException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleMethodArgumentTypeMismatchException(Exception e) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.ARGUMENT_TYPE_MISMATCH, MessageSeverity.ERROR, e);
    }

    /**
     * Handles license exceptions.
     */
    @ExceptionHandler(value = {LicenseException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleLicenseException(LicenseException e) {
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_EXCEPTION, MessageSeverity.ERROR, e);
    }

    /**
     * Handles license state exceptions.
     */
    @ExceptionHandler(value = {LicenseStateException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleLicenseStateException(LicenseStateException e) {
        // These checks are evaluated in order and the first match wins. If one of these types ever
        // extends another, the more specific check must come first.
        if (e instanceof InvalidLicenseAllocationRequestException) {
            return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_ALLOCATION_REQUEST_ERROR, MessageSeverity.ERROR, e);
        }
        if (e instanceof LicenseAllocationPersistenceException) {
            return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_PERSISTENCE_ERROR, MessageSeverity.ERROR, e);
        }
        if (e instanceof InsufficientLicenseCatgeoryAllocationRequestException) {
            return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_INSUFFICIENT_LICENSES_ERROR, MessageSeverity.ERROR, e);
        }
        // Any other license state problem gets the generic state error, still with 400.
        return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.LICENSE_STATE_ERROR, MessageSeverity.ERROR, e);
    }

    /**
     * Handles exceptions that are thrown when validating if the request can be done in demo mode.
     */
    @ExceptionHandler(value = {DemoModeException.class})
    protected ResponseEntity<RestResponse<String>> handleDemoModeException(DemoModeException e) {
        // Demo-mode refusals share the code used for authorization and license failures, so
        // clients cannot tell them apart by code.
        return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, MessageSeverity.ERROR, e);
    }

    /**
     * Handles a missing Lucene index.
     */
    @ExceptionHandler(value = {IndexNotFoundException.class})
    protected ResponseEntity<RestResponse<String>> luceneIndexNotFound(IndexNotFoundException e) {
        // A missing search index is wrapped so it carries its own code while keeping 500 as the
        // status.
        return buildErrorResponse(
                new DpaException(ExceptionCode.FIND_SQL_INDEX_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR, e));
    }

    /**
     * Handles the exceptions reported by the Spring framework and maps them to HTTP responses.
     *
     * @param e
     *            the captured exception
     * @param body
     *            the body for the response
     * @param headers
     *            the headers to be written to the response
     * @param status
     *            ignored
     * @param request
     *            the current request
     */
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception e, Object body, HttpHeaders headers, org.springframework.http.HttpStatus status,
            WebRequest request) {

        // "405 Method Not Allowed" exception
        if (e instanceof HttpRequestMethodNotSupportedException) {
            // The status Spring passes in is not used. Each exception type below chooses its own
            // status, and anything unmatched becomes 500.
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.METHOD_NOT_ALLOWED, MessageSeverity.ERROR, e);
        }
        // "415 Unsupported Media Type" exception
        else if (e instanceof HttpMediaTypeNotSupportedException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.UNSUPPORTED_MEDIA_TYPE, MessageSeverity.ERROR, e);
        }
        // "406 Not Acceptable" exception
        else if (e instanceof HttpMediaTypeNotAcceptableException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.NOT_ACCEPTABLE, MessageSeverity.ERROR, e);
        }
        // "500 Internal Server Error" exception
        else if (e instanceof MissingPathVariableException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR, MessageSeverity.ERROR, e);
        }
        // "400 Bad Request" exception
        else if (e instanceof MissingServletRequestParameterException) {
            // MissingServletRequestParameterException extends ServletRequestBindingException, so
            // it must stay above that check to be reached separately.
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        }
        // "400 Bad Request" exception
        else if (e instanceof ServletRequestBindingException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        }
        // "500 Internal Server Error" exception
        else if (e instanceof ConversionNotSupportedException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR, MessageSeverity.ERROR, e);
        }
        // "400 Bad Request" exception
        else if (e instanceof TypeMismatchException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        }
        else if (e instanceof HttpMessageNotReadableException) {
            // there are two stages of json parsing error:
            // - mapping json to java class - this error provides good error message
            // - parsing json document (bad format, missing quotes, brackets etc) - this error provides general 'Could not
            // read document' error message
            if (e.getCause() instanceof JsonMappingException) {
                // A mapping error can name the offending field, so an extended message is built
                // from it.
                JsonMappingException cause = (JsonMappingException) e.getCause();
                return buildErrorResponseWithDesc(HttpStatus.BAD_REQUEST, ExceptionCode.JSON_OBJECT_FORMAT_MISMATCH, MessageSeverity.ERROR, e,
                        JsonParsingErrorMessageUtils.toExtendedMessage(cause));
            } else if (e.getCause() instanceof JsonProcessingException) {
                // A syntax error only has the parser message. The original message is used without
                // location decoration.
                JsonProcessingException cause = (JsonProcessingException) e.getCause();
                return buildErrorResponseWithDesc(HttpStatus.BAD_REQUEST, ExceptionCode.JSON_OBJECT_FORMAT_MISMATCH, MessageSeverity.ERROR, e,
                        cause.getOriginalMessage());
            } else {
                // Reached when the body could not be read for a reason other than JSON parsing,
                // including when there is no cause.
                return buildErrorObjectResponse(ExceptionCode.ILLEGAL_ARGUMENT, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
            }
        }
        // "500 Internal Server Error" exception
        else if (e instanceof HttpMessageNotWritableException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR, MessageSeverity.ERROR, e);
        }
        else if (e instanceof MethodArgumentNotValidException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        }
        else if (e instanceof MissingServletRequestPartException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        }
        else if (e instanceof BindException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.BAD_REQUEST, MessageSeverity.ERROR, e);
        } else if (e instanceof NoHandlerFoundException) {
            return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.NOT_FOUND, MessageSeverity.ERROR, e);
        }
        // any other Spring exception that is not handled above is treated here
        return buildErrorObjectResponse(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR, MessageSeverity.ERROR, e);
    }

    /**
     * Handles default exceptions for all SQL
     */
    @ExceptionHandler(SQLException.class)
    private <T> ResponseEntity<RestResponse<T>> handleSQLException(SQLException e) {
        // The translation uses the repository connection properties, so the same SQLException can
        // map to a different reason depending on the repository configuration.
        CommonConnectionFailureReason connectionFailureReason = CommonConnectionExceptionTranslator.translate(IDCStateProviderService.getRepositoryProperties(), e)
                .getConnectionFailureReason();
        // Only the reasons listed here return early. Any other reason falls through to the vendor
        // error-code switch below, so adding a case here takes precedence over the error-code
        // mapping.
        switch (connectionFailureReason) {
            case DRIVER_NOT_FOUND:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, e);
            case NAME_RESOLUTION_ERROR:
                return buildErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, ExceptionCode.GENERAL_EXCEPTION, MessageSeverity.ERROR, e);
            case INVALID_USER:
                return buildErrorResponse(HttpStatus.UNAUTHORIZED, ExceptionCode.CONN_FAILURE_INVALID_USER, MessageSeverity.ERROR, e);
            case ACCOUNT_LOCKED:
                return buildErrorResponse(HttpStatus.LOCKED, ExceptionCode.CONN_FAILURE_ACCOUNT_LOCKED, MessageSeverity.ERROR, e);
            case INSTANCE_LOOKUP_FAILURE:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_INSTANCE_NAME, MessageSeverity.ERROR, e);
            case INVALID_CASE_SENSITIVE_USER:
                return buildErrorResponse(HttpStatus.UNAUTHORIZED, ExceptionCode.CONN_FAILURE_INVALID_CASE_SENSITIVE_USER, MessageSeverity.ERROR, e);
            case INVALID_SID:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_SID, MessageSeverity.ERROR, e);
            case INVALID_SERVICE:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_SERVICE, MessageSeverity.ERROR, e);
            case INVALID_HOST:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_HOST, MessageSeverity.ERROR, e);
            case INVALID_PORT:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_PORT, MessageSeverity.ERROR, e);
            case INVALID_HOST_OR_PORT:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_HOST_OR_PORT, MessageSeverity.ERROR, e);
            case INVALID_DATABASE:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_DATABASE, MessageSeverity.ERROR, e);
            case ORACLE_NETWORK_ERROR:
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.CONN_FAILURE_ORACLE_NETWORK_ERROR, MessageSeverity.ERROR, e);
            case LDAP_COMMUNICATION_ERROR:
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.CONN_FAILURE_LDAP_COMMUNICATION_ERROR, MessageSeverity.ERROR, e);
            case UNSUPPORTED_ORACLE_VERSION:
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.CONN_FAILURE_UNSUPPORTED_ORACLE_VERSION, MessageSeverity.ERROR, e);
            case INVALID_INSTANCE_NAME:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_INVALID_INSTANCE_NAME, MessageSeverity.ERROR, e);
            case ORACLE_V8_NOTSUPPORTED:
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.CONN_FAILURE_ORACLE_V8_NOT_SUPPORTED, MessageSeverity.ERROR, e);
            case IP_NOT_ALLOWED:
                return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.CONN_FAILURE_IP_NOT_ALLOWED, MessageSeverity.ERROR, e);
            case AZURE_DB_INVALID:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.CONN_FAILURE_AZURE_DB_INVALID, MessageSeverity.ERROR, e);
            // no default case; other reasons fall through to the error code handling below

        }
        // handle specific SQL errors by their error code
        switch (e.getErrorCode()) {
        // Database does not exist
            case 911:
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExDbDoesNotExist(e));
                // User account does not have access to database
            case 916:
                return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExForbiddenAccess(e));
            case 942:
                // Database is offline and cannot be opened or invalid connect
                // parameters
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.MONITORED_DATABASE_NOT_AVAILABLE, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExDbOffline(e));
                // Can't open database requested by login. User might not have
                // access to database or the database does not exist
            case 4060:
                return buildErrorResponse(HttpStatus.FORBIDDEN, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExCannotOpenDatabase(e));
                // Availability group error: database is read only
            case 978:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.AG_INSTANCE_FAIL_OVER, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExReadOnly(e));
                // Availability group error: database is limited to one user
            case 924:
                return buildErrorResponse(HttpStatus.BAD_REQUEST, ExceptionCode.AG_INSTANCE_FAIL_OVER, MessageSeverity.ERROR, e,
                        RestExceptionParser.parseSqlExMultipleUsers(e));
                // Duplicate entry
            case 1062:
                // Reported as 409 Conflict, unlike the other SQL errors, which map to 4xx
                // client-error statuses or to 422.
                return buildErrorResponse(HttpStatus.CONFLICT, ExceptionCode.SQL_DUPLICATE_ENTRY, MessageSeverity.ERROR, e);
            default:
                // Any unrecognised code ends up as a generic query error with 422.
                return buildErrorResponse(HttpStatus.UNPROCESSABLE_ENTITY, ExceptionCode.SQL_QUERY_ERROR, MessageSeverity.ERROR, e);
        }
    }

    /**
     * Handles database monitor validation exceptions.
     */
    @ExceptionHandler(value = {DatabaseMonitorValidationException.class})
    protected <T> ResponseEntity<RestResponse<T>> handleMonitorValidationException(DatabaseMonitorValidationException e) {
        // Uses the status carried by the validation exception, like DpaException handling.
        return buildErrorResponse(e);
    }

    /**
     * Builds {@link ResponseEntity} object with {@link RestResponse} in its body.
     *
     * @param status
     *            Http status which will be returned to caller
     * @param code
     *            Exception code which will be used for logging
     * @param severity
     *            Message severity
     * @param e
     *            Caught exception
     * @param parameters
     *            optional list of parameters
     * @return returns HTTP response
     */
    protected
    <T> ResponseEntity<RestResponse<T>> buildErrorResponse(HttpStatus status, ExceptionCode code, MessageSeverity severity, Exception e,
                                                           com.zaltadex.ignite.common.exceptions.DpaContextParameter... parameters) {
        // The varargs may be empty. The original exception becomes the cause, so root-cause
        // logging can still reach it.
        return buildErrorResponse(new DpaException(code, severity, status, e).addContextInfo(parameters));
    }

    /**
     * Builds {@link ResponseEntity} object with {@link RestResponse} in its body.
     *
     * @param status
     *            Http status which will be returned to caller
     * @param code
     *            Exception code which will be used for logging
     * @param severity
     *            Message severity
     * @param e
     *            Caught exception
     * @param parameterList
     *            list of parameters
     * @return returns HTTP response
     */
    protected
    <T> ResponseEntity<RestResponse<T>> buildErrorResponse(HttpStatus status, ExceptionCode code, MessageSeverity severity, Exception e,
                                                           List<com.zaltadex.ignite.common.exceptions.DpaContextParameter> parameterList) {
        return buildErrorResponse(new DpaException(code, severity, status, e).addContextInfo(parameterList));
    }

    /**
     * Builds {@link ResponseEntity} object with {@link RestResponse} in its body.
     *
     * @param status
     *            Http status which will be returned to caller
     * @param code
     *            Exception code which will be used for logging
     * @param severity
     *            Message severity
     * @param e
     *            Caught exception
     * @param parameters
     *            optional list of parameters
     * @param description additional description that will be appended to existing description for this specific exceptionCode
     * @return returns HTTP response
     */
    protected
    ResponseEntity<Object> buildErrorResponseWithDesc(HttpStatus status, ExceptionCode code, MessageSeverity severity, Exception e,
                                                                   String description, com.zaltadex.ignite.common.exceptions.DpaContextParameter... parameters) {
        // Same as buildErrorResponse, except that the extra description is added to the response
        // text before logging, so the logged response matches what is returned.
        DpaException dpaException = new DpaException(code, severity, status, e).addContextInfo(parameters);
        RestResponse<Object> restResponse = RestResponseUtils.buildRestResponse(dpaException, description);
        logResponse(restResponse, dpaException);
        // The project status is converted to Spring's by numeric value. Spring's valueOf throws
        // IllegalArgumentException for a code it does not know.
        return new ResponseEntity<Object>(restResponse, org.springframework.http.HttpStatus.valueOf(status.getValue()));
    }

    /**
     * Builds {@link ResponseEntity} object with {@link RestResponse} in its body, using the HTTP status
     * of the given exception.
     *
     * @param e
     *            exception which will be reported as well as another parameters
     * @return returns HTTP response
     */
    protected
    <T> ResponseEntity<RestResponse<T>> buildErrorResponse(DpaException e) {
        // The status comes from the exception, so callers that build a DpaException directly must
        // set a status Spring recognises.
        return new ResponseEntity<RestResponse<T>>(buildRestResponse(e), org.springframework.http.HttpStatus.valueOf(e.getHttpStatus().getValue()));
    }

    /**
     * Returns an Object body because the overridden framework method requires
     * ResponseEntity<Object>. Logging still happens through buildRestResponse.
     */
    private ResponseEntity<Object> buildErrorObjectResponse(ExceptionCode code, HttpStatus status, MessageSeverity severity, Exception e) {
        RestResponse<Object> restResponse = buildRestResponse(new DpaException(code, severity, status, e));
        return new ResponseEntity<Object>(restResponse, org.springframework.http.HttpStatus.valueOf(status.getValue()));
    }

    /**
     * Shared by every builder that does not add a description, so each error response is logged
     * exactly once, here.
     */
    private <T> RestResponse<T> buildRestResponse(DpaException e) {
        RestResponse<T> restResponse = RestResponseUtils.buildRestResponse(e);
        logResponse(restResponse, e);
        return restResponse;
    }

    /**
     * Picks the level from the exception's severity and either logs on every call or, when a log
     * interval is set, throttles through the periodic logger.
     */
    private <T> void logResponse(RestResponse<T> restResponse, DpaException e) {

        // Stays null unless a stack trace is wanted. SLF4J treats a trailing Throwable left over
        // after the two placeholders as the exception to print, and a null one adds nothing.
        Exception loggedException = null;
        String sourceSuffix = "";
        // A stack trace and a source suffix are mutually exclusive: the suffix only takes the
        // place of the trace when no trace is logged.
        if (e.isLogStackTrace()) {
            //in case that root cause is not provided use the DpaException instance
            loggedException = (e.getRootCause() == null) ? e : e.getRootCause();
        } else {
            //if source is provided than use it
            String source = e.getSource();
            if (source != null) {
                // Formatted like a stack frame line, so the origin still shows in the log without
                // a full trace.
                sourceSuffix = System.lineSeparator() + "\tat " + source;
            }
        }

        // A zero or negative interval means no throttling, so every occurrence is written.
        if (e.getLogInterval() <= 0) {
            //use the standard logger
            switch (e.getMessageSeverity()) {
                case ERROR:
                    logger.error("{}{}", restResponse, sourceSuffix, loggedException);
                    break;
                case WARNING:
                    logger.warn("{}{}", restResponse, sourceSuffix, loggedException);
                    break;
                case INFO:
                    logger.info("{}{}", restResponse, sourceSuffix, loggedException);
                    break;
                default:
                    // An unexpected severity is still logged at error level, so the message is
                    // never lost, and the gap is reported separately.
                    logger.error("{}{}", restResponse, sourceSuffix, loggedException);
                    logUnknownSeverity(e.getMessageSeverity());
            }
        } else {
            //use the periodic logger
            PeriodicLogger.LogEventBuilder logEventBuilder;
            switch (e.getMessageSeverity()) {
                case ERROR:
                    logEventBuilder = periodicLogger.atError();
                    break;
                case WARNING:
                    logEventBuilder = periodicLogger.atWarn();
                    break;
                case INFO:
                    logEventBuilder = periodicLogger.atInfo();
                    break;
                default:
                    logEventBuilder = periodicLogger.atError();
                    logUnknownSeverity(e.getMessageSeverity());
            }
            // The source doubles as the throttling key, so the same interval applies separately to
            // each source. The argument order must match the standard-logger calls: response,
            // suffix, then the optional throwable.
            logEventBuilder.atInterval(e.getLogInterval()).identifiedBy(e.getSource()).withArguments(restResponse, sourceSuffix, loggedException).log("{}{}");
        }
    }

    /**
     * Throttled itself, so a severity that is never mapped cannot flood the log on every request.
     */
    private void logUnknownSeverity(MessageSeverity unknownSeverity) {
        // logged at most once per hour
        periodicLogger.atWarn().atInterval(3600000L).withArguments(unknownSeverity)
                .log("Missing error handling for message severity '{}'");
    }
}
