/*
 * Abstract checked base for every explain plan failure in this package, so callers can catch one
 * type. Its constructors only pass the message and cause on to Exception.
 */
package com.zaltadex.iwc.explainplans.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

public abstract class ExplainPlanException  extends Exception implements IgniteException {

    public ExplainPlanException() {
    }

    public ExplainPlanException(String message) {
        super(message);
    }

    public ExplainPlanException(Throwable cause) {
        super(cause);
    }

    public ExplainPlanException(String message, Throwable cause) {
        super(message, cause);
    }
}
