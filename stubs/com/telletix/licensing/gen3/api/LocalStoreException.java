/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the local licence store could not be read or written.
 */
package com.telletix.licensing.gen3.api;

public class LocalStoreException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    public LocalStoreException(String message) {
        super(message);
    }

    public LocalStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
