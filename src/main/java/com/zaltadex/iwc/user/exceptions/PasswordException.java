package com.zaltadex.iwc.user.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

/**
 * Raised when a password cannot be set or changed, e.g. when it does not match its confirmation.
 */
public class PasswordException extends Exception implements IgniteException {

    private static final long serialVersionUID = -7315926713390207946L;

    public PasswordException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, which getCause() returns.
     */
    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }

}
