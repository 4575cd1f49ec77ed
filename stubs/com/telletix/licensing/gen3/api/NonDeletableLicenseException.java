/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence cannot be deleted.
 */
package com.telletix.licensing.gen3.api;

public class NonDeletableLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public NonDeletableLicenseException(String message) {
        super(message);
    }

    public NonDeletableLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
