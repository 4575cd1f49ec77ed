/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence could not be returned to the licence server.
 */
package com.telletix.licensing.gen3.api;

public class ReturnLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReturnLicenseException(String message) {
        super(message);
    }

    public ReturnLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
