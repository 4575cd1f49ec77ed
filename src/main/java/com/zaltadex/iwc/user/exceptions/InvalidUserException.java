package com.zaltadex.iwc.user.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

/**
 * Raised when a user or group cannot be saved because a required field is missing or wrong; the
 * field is kept for callers.
 */
public class InvalidUserException extends Exception implements IgniteException {

    private static final long serialVersionUID = 2096424871622150738L;

    /**
     * The key given by the caller, e.g. "name", "role", "id" or "groupKey". It is never changed
     * after construction.
     */
    private String field;

    public InvalidUserException(String field, String message) {
        super(message);
        this.field = field;
    }

    /**
     * Returns the name of the field that is invalid, e.g. "user name".
     */
    public String getField() {
        return this.field;
    }

}
