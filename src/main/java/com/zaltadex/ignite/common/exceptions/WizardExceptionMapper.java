/*
 * Turns a wizard validation result into an optional REST exception, leaving it empty when the
 * status is missing or valid. For a database result, getConnectionException chooses the severity
 * and gets its code from getExceptionCode. For the two connection-failure statuses, that method
 * asks getConnectionFailureCode to refine the code by the failure reason. For a user result,
 * getUserException chooses the code itself. Message texts always come from the injected mapper,
 * the only state, which is set once and never changed.
 */
package com.zaltadex.ignite.common.exceptions;

import com.telletix.dpa.rest.HttpStatus;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.iwc.massRegistration.utils.MassRegMessageMapper;

import java.util.Optional;

/**
 * Turns failed wizard validations (of the database connection and of the monitoring user) into
 * REST exceptions, with the wizard's own message texts. A valid result maps to nothing.
 */
public class WizardExceptionMapper {

    /**
     * Builds the message text for both kinds of result; the user message also draws on the
     * registration properties.
     */
    private final MassRegMessageMapper messageMapper;

    public WizardExceptionMapper(final MassRegMessageMapper messageMapper) {
        this.messageMapper = messageMapper;
    }

    /**
     * The exception for a database validation that did not pass; empty for a valid or missing
     * status. Only missing optional monitoring privileges are a warning; everything else is an
     * error.
     */
    public Optional<DpaException> getConnectionException(final AbstractDatabaseValidationResult result) {
        // A null status is handled like VALID. This check must come first, because
        // getExceptionCode switches on the status and a switch on a null enum throws
        // NullPointerException.
        final DatabaseStatus status = result.getStatus();
        if (status == null || status == DatabaseStatus.VALID) {
            return Optional.empty();
        }
        // Only INSUFFICIENT_MONITORING_PRIVILEGES is a warning.
        // INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES gets the same code,
        // INSUFFICIENT_MONITORING_PERMISSIONS, but with ERROR severity.
        final MessageSeverity severity = status == DatabaseStatus.INSUFFICIENT_MONITORING_PRIVILEGES
                ? MessageSeverity.WARNING : MessageSeverity.ERROR;
        // The cause is attached only when it is an Exception. An Error, another Throwable or null
        // leaves the cause null. The HTTP status is always 400.
        final Throwable connectionException = result.getConnectionException();
        return Optional.of(new DpaException(getExceptionCode(result), severity, HttpStatus.BAD_REQUEST,
                connectionException instanceof Exception ? (Exception) connectionException : null,
                messageMapper.getConnectionStatusMessage(result)));
    }

    /**
     * The exception for a monitoring user validation that did not pass; empty for a valid user.
     */
    public Optional<DpaException> getUserException(final UserValidationResult result,
            final MonitoredDatabaseRegistrationProperties properties) {
        final UserStatus status = result.getStatus();
        // The null check comes before the switch below for the same reason: switching on a null
        // enum throws.
        if (status == null || status == UserStatus.VALID) {
            return Optional.empty();
        }
        final ExceptionCode code;
        switch (status) {
            case INVALID_MONITORING_USER_PERMISSIONS:
                code = ExceptionCode.DATABASE_USER_MISSING_MONITOR_REQUIREMENTS;
                break;
            case INVALID_CREDENTIALS_NOT_FETCHED:
                code = ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR;
                break;
            case INVALID_EMPTY_PASSWORD:
                code = ExceptionCode.EMPTY_PASSWORD;
                break;
            // Every other non-valid user status, and any value added to UserStatus later, falls
            // into this generic user validation code.
            default:
                code = ExceptionCode.DATABASE_USER_VALIDATION_ERROR;
                break;
        }
        // No cause is attached to user exceptions, and the severity is always ERROR.
        return Optional.of(new DpaException(code, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                messageMapper.getUserStatusMessage(result, properties)));
    }

    /**
     * Called only after the caller has ruled out null and VALID. Any status not listed below falls
     * through to INVALID_ARGUMENT.
     */
    private static ExceptionCode getExceptionCode(final AbstractDatabaseValidationResult result) {
        switch (result.getStatus()) {
            // Both plain and SSL connection failures are refined by the failure reason. For
            // example, SSL_CONNECTION_FAILED with reason CONNECTION_TIMEOUT yields
            // CONNECTION_TIMEOUT.
            case CONNECTION_FAILED:
            case SSL_CONNECTION_FAILED:
                return getConnectionFailureCode(result.getConnectionFailureReason());
            case DATABASE_ALREADY_REGISTERED:
                return ExceptionCode.DATABASE_ALREADY_REGISTERED;
            case DATABASE_IS_REPOSITORY:
                return ExceptionCode.DATABASE_IS_REPOSITORY;
            case SSL_CERTIFICATE_NOT_TRUSTED:
                return ExceptionCode.SSL_CERTIFICATE_NOT_TRUSTED;
            case UNABLE_TO_PARSE_CERTIFICATE:
                return ExceptionCode.UNABLE_TO_PARSE_CERTIFICATE;
            // Yields the same code as the user status INVALID_CREDENTIALS_NOT_FETCHED, so both
            // validations report credential retrieval alike.
            case FAILED_TO_RETRIEVE_CREDENTIALS:
                return ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR;
            case INSUFFICIENT_MONITORING_PRIVILEGES:
            case INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES:
                return ExceptionCode.INSUFFICIENT_MONITORING_PERMISSIONS;
            case COULD_NOT_RETRIEVE_INSTANCE_INFORMATION:
                return ExceptionCode.ORA_COULD_NOT_RETRIEVE_INSTANCE_INFORMATION;
            default:
                return ExceptionCode.INVALID_ARGUMENT;
        }
    }

    private static ExceptionCode getConnectionFailureCode(final ConnectionFailureReason reason) {
        // A missing reason must be caught before the switch, which would otherwise throw
        // NullPointerException. It gets the same code as an unmapped reason.
        if (reason == null) {
            return ExceptionCode.CONN_FAILURE_UNKNOWN;
        }
        switch (reason) {
            // Several pairs of reasons collapse to one code. Here LOGON_DENIED and INVALID_USER
            // both give CONN_FAILURE_INVALID_USER, and the two Oracle version reasons below share
            // one code as well.
            case INVALID_USER:
            case LOGON_DENIED:
                return ExceptionCode.CONN_FAILURE_INVALID_USER;
            case INVALID_SID:
                return ExceptionCode.CONN_FAILURE_INVALID_SID;
            case INVALID_SERVICE:
                return ExceptionCode.CONN_FAILURE_INVALID_SERVICE;
            case INVALID_HOST:
                return ExceptionCode.CONN_FAILURE_INVALID_HOST;
            case INVALID_PORT:
                return ExceptionCode.CONN_FAILURE_INVALID_PORT;
            case INVALID_HOST_OR_PORT:
                return ExceptionCode.CONN_FAILURE_INVALID_HOST_OR_PORT;
            case INVALID_DATABASE:
                return ExceptionCode.CONN_FAILURE_INVALID_DATABASE;
            case DRIVER_NOT_FOUND:
                return ExceptionCode.CONN_FAILURE_DRIVER_NOT_FOUND;
            case ACCOUNT_LOCKED:
                return ExceptionCode.CONN_FAILURE_ACCOUNT_LOCKED;
            case INSTANCE_LOOKUP_FAILURE:
                return ExceptionCode.CONN_FAILURE_INSTANCE_LOOKUP_FAILURE;
            case INVALID_CASE_SENSITIVE_USER:
                return ExceptionCode.CONN_FAILURE_INVALID_CASE_SENSITIVE_USER;
            case ORACLE_NETWORK_ERROR:
                return ExceptionCode.CONN_FAILURE_ORACLE_NETWORK_ERROR;
            case NAME_RESOLUTION_ERROR:
                return ExceptionCode.CONN_FAILURE_NAME_RESOLUTION_ERROR;
            case LDAP_COMMUNICATION_ERROR:
                return ExceptionCode.CONN_FAILURE_LDAP_COMMUNICATION_ERROR;
            case UNSUPPORTED_ORACLE_VERSION:
            case ORACLE_VERSION_NOT_SUPPORTED:
                return ExceptionCode.CONN_FAILURE_UNSUPPORTED_ORACLE_VERSION;
            case INVALID_INSTANCE_NAME:
                return ExceptionCode.CONN_FAILURE_INVALID_INSTANCE_NAME;
            case IP_NOT_ALLOWED:
                return ExceptionCode.CONN_FAILURE_IP_NOT_ALLOWED;
            case AZURE_DB_INVALID:
                return ExceptionCode.CONN_FAILURE_AZURE_DB_INVALID;
            // The code names the Oracle processes limit, not a general connection limit.
            case TOO_MANY_CONNECTIONS:
                return ExceptionCode.CONN_FAILURE_ORACLE_PROCESSES_LIMIT;
            case TIMEZONE_REGION_NOT_FOUND:
                return ExceptionCode.ORACLE_INCOMPATIBLE_TIMEZONE;
            case SSL_CERTIFICATE_INVALID_HOSTNAME:
                return ExceptionCode.SSL_CERTIFICATE_INVALID_HOSTNAME;
            case SSL_CERTIFICATE_VALIDATION_FAILED:
                return ExceptionCode.SSL_CERTIFICATE_VALIDATION_FAILED;
            // Not-trusted certificates reach the same code either way: as a DatabaseStatus handled
            // in getExceptionCode, or as a reason under a connection failure.
            case SSL_CERTIFICATE_NOT_TRUSTED:
                return ExceptionCode.SSL_CERTIFICATE_NOT_TRUSTED;
            case TLS_HANDSHAKE_FAILED:
                return ExceptionCode.TLS_HANDSHAKE_FAILED;
            case SSL_CERTIFICATE_EXPIRED:
                return ExceptionCode.SSL_CERTIFICATE_EXPIRED;
            case SSL_CERTIFICATE_REVOKED:
                return ExceptionCode.SSL_CERTIFICATE_REVOKED;
            case CONNECTION_REJECTED:
                return ExceptionCode.CONNECTION_REJECTED;
            case CONNECTION_TIMEOUT:
                return ExceptionCode.CONNECTION_TIMEOUT;
            case CONNECTION_READ_TIMEOUT:
                return ExceptionCode.CONNECTION_READ_TIMEOUT;
            case CONNECTION_LOST:
                return ExceptionCode.CONNECTION_LOST;
            case INVALID_CYBERARK_QUERY:
                return ExceptionCode.MISSING_CREDENTIALS_QUERY;
            // Reasons with no case of their own, including any added to ConnectionFailureReason
            // later, map to CONN_FAILURE_UNKNOWN.
            default:
                return ExceptionCode.CONN_FAILURE_UNKNOWN;
        }
    }
}
