package com.telletix.dpa.plugin.platformconnect.exceptions;

/**
 * The UAMS client could not be installed.
 */
public class UAMSInstallationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the access and server exceptions, so callers must handle it.
     */
    public UAMSInstallationException(String message) {
        super(message);
    }
}
