package com.telletix.dpa.database.validation.handlers.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.validation.exceptions.DatabaseMonitorValidationException;
import com.telletix.dpa.rest.HttpStatus;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a failure met while validating or registering a database into the exception reported to
 * the caller. Every failure is thrown: product exceptions as they are, credentials and connection
 * failures with their codes, anything else as a general error.
 */
public class DatabaseMonitorValidationExceptionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorValidationExceptionManager.class);

    private static final String CONNECTION_FAILURE_CODE_PREFIX = "CONN_FAILURE_";

    /**
     * This never returns normally. Every path ends in a throw, so callers can treat the call as
     * the end of their flow.
     */
    public void handleException(final Exception exception) {
        // This check comes first, so a product exception keeps its own code and status instead of
        // being wrapped as a general error.
        if (exception instanceof DpaException) {
            throw (DpaException) exception;
        }
        if (exception instanceof CredentialsException) {
            LOGGER.warn("Failed to retrieve credentials.", exception);
            throw new DatabaseMonitorValidationException(ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR, HttpStatus.BAD_REQUEST,
                    exception, exception.getMessage());
        }
        if (exception instanceof DatabaseConnectionException) {
            final ConnectionFailureReason reason = ((DatabaseConnectionException) exception).getConnectionFailureReason();
            LOGGER.warn("Database connection failed [reason={}].", reason, exception);
            throw new DatabaseMonitorValidationException(toExceptionCode(reason), HttpStatus.BAD_REQUEST, exception,
                    reason != null ? reason.getDescription() : exception.getMessage());
        }
        // Only failures not matched above are logged at error level and reported as server errors.
        // The matched ones are client errors.
        LOGGER.error("Database validation failed.", exception);
        throw new DatabaseMonitorValidationException(ExceptionCode.GENERAL_EXCEPTION, HttpStatus.INTERNAL_SERVER_ERROR,
                exception, exception.getMessage());
    }

    /**
     * The connection failure code of the same name ("INVALID_USER" gives CONN_FAILURE_INVALID_USER),
     * CONN_FAILURE_UNKNOWN when there is none.
     */
    private static ExceptionCode toExceptionCode(final ConnectionFailureReason reason) {
        if (reason == null) {
            return ExceptionCode.CONN_FAILURE_UNKNOWN;
        }
        final String name = CONNECTION_FAILURE_CODE_PREFIX + reason.name();
        // The match is by name, so a reason with no code of that name falls back to
        // CONN_FAILURE_UNKNOWN instead of failing.
        return Arrays.stream(ExceptionCode.values())
                .filter(code -> code.name().equals(name))
                .findFirst()
                .orElse(ExceptionCode.CONN_FAILURE_UNKNOWN);
    }
}
