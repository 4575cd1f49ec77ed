/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the licences could not be synchronized with the licence server.
 */
package com.telletix.licensing.gen3.api;

public class LicenseSyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseSyncException(String message) {
        super(message);
    }

    public LicenseSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
