package com.telletix.dpa.alert.exceptions;

/**
 * Thrown when the current user may not view or manage the alerts of a database; the REST layer
 * answers it with 403.
 */
public class AlertPermissionException extends RuntimeException {

    private static final long serialVersionUID = 4409371518263941752L;

    /**
     * Unchecked, so service methods need not declare it for the REST layer to turn it into 403.
     */
    public AlertPermissionException(String message) {
        super(message);
    }
}
