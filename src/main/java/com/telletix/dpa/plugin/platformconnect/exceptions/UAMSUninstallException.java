package com.telletix.dpa.plugin.platformconnect.exceptions;

/**
 * The UAMS client could not be uninstalled.
 */
public class UAMSUninstallException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must declare or handle it.
     */
    public UAMSUninstallException(String message) {
        super(message);
    }
}
