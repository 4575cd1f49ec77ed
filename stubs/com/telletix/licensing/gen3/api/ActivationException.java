/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): an activation was refused.
 */
package com.telletix.licensing.gen3.api;

public class ActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActivationException(String message) {
        super(message);
    }

    public ActivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
