/*
 * Plain checked license exception built from a message, a cause, or both. A cause typed as
 * Exception picks the (String, Exception) overload and any other Throwable picks the (String,
 * Throwable) one; both have the same effect.
 */
package com.zaltadex.ignite.license.exceptions;

public class LicenseException extends Exception {

    private static final long serialVersionUID = -4878807026875665334L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Exception ex) {
        super(ex);
    }
    
    public LicenseException(String message, Exception cause) {
        super(message, cause);
    }
    
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}
