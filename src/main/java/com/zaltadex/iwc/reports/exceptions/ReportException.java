/*
 * Abstract root of the report exceptions. It extends IgniteRuntimeException, so callers are not
 * forced to catch or declare these exceptions.
 */
package com.zaltadex.iwc.reports.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public abstract class ReportException
        extends IgniteRuntimeException {

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }

}
