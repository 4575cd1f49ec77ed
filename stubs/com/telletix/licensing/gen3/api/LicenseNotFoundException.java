/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): no licence was found.
 */
package com.telletix.licensing.gen3.api;

public class LicenseNotFoundException extends InvalidLicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseNotFoundException(String message) {
        super(message);
    }

    public LicenseNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
