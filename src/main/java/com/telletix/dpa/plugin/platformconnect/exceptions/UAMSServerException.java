package com.telletix.dpa.plugin.platformconnect.exceptions;

/**
 * The UAMS client is not configured or answered with an error.
 */
public class UAMSServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. It is thrown when the client address property is unset or an answer is
     * unsuccessful.
     */
    public UAMSServerException(String message) {
        super(message);
    }
}
