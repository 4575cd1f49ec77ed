/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): a licence has no such feature.
 */
package com.telletix.licensing.gen3.api;

public class InvalidFeatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFeatureException(String message) {
        super(message);
    }

    public InvalidFeatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
