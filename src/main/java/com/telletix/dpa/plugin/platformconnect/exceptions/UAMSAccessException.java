package com.telletix.dpa.plugin.platformconnect.exceptions;

/**
 * The UAMS client or the Platform Connect service could not be reached.
 */
public class UAMSAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. The install, uninstall, status and delete calls of UAMSServiceImpl catch it.
     */
    public UAMSAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
