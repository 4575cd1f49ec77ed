package com.telletix.dpa.alert.status;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when an alert on a database is to be (un-)acknowledged but is already in that state; it
 * names the user who put it there (null when that was done automatically).
 */
public class AlertAlreadyAcknowledgedException extends Exception {

    /**
     * Fixed, so the serialized form stays readable when the class is rebuilt.
     */
    private static final long serialVersionUID = -2873204521163617058L;

    @Nullable
    private final String user;

    public AlertAlreadyAcknowledgedException(String message, @Nullable String user) {
        super(message);
        this.user = user;
    }

    @Nullable
    public String getUser() {
        return user;
    }
}
