/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence is not valid (no licence is valid to this stand-in).
 */
package com.telletix.licensing.gen3.api;

public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
