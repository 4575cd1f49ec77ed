/*
 * Checked exception for license binding failures. It extends Exception directly, so handlers of
 * LicenseStateException do not catch it.
 */
package com.zaltadex.ignite.license.exceptions;

public class LicenseBindException extends Exception {

    private static final long serialVersionUID = -928583974846823443L;

    public LicenseBindException(String message) {
        super(message);
    }

    public LicenseBindException(Exception ex) {
        super(ex);
    }
    
    public LicenseBindException(String message, Exception cause) {
        super(message, cause);
    }


}
