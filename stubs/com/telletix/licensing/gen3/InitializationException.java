/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the licence framework could not be initialized.
 */
package com.telletix.licensing.gen3;

public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
