/*
 * Carries an exception code, severity, HTTP status and detail text up to the caller; the status
 * manager builds it from results and the exception manager from caught failures.
 */
package com.telletix.dpa.database.validation.exceptions;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.rest.HttpStatus;

/**
 * A database failed validation for monitoring or registration; the code tells why.
 */
public class DatabaseMonitorValidationException extends DpaException {

    /**
     * Fixed so that serialized instances stay readable while the class stays compatible.
     */
    private static final long serialVersionUID = 3958162716309817723L;

    public DatabaseMonitorValidationException(final ExceptionCode reason, final MessageSeverity messageSeverity,
                                              final HttpStatus httpStatus, final String additionalInfo) {
        super(reason, messageSeverity, httpStatus, additionalInfo);
    }

    /**
     * Always ERROR severity; used when wrapping a caught exception so that its cause stays
     * attached.
     */
    public DatabaseMonitorValidationException(final ExceptionCode reason, final HttpStatus httpStatus,
                                              final Exception rootCause, final String additionalInfo) {
        super(reason, MessageSeverity.ERROR, httpStatus, rootCause, additionalInfo);
    }
}
