/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the licence is already in the store.
 */
package com.telletix.licensing.gen3.api;

public class LicenseAlreadyStoredException extends InvalidLicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseAlreadyStoredException(String message) {
        super(message);
    }

    public LicenseAlreadyStoredException(String message, Throwable cause) {
        super(message, cause);
    }
}
