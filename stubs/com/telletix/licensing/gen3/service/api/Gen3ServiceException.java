/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the licence server could not be used.
 */
package com.telletix.licensing.gen3.service.api;

public class Gen3ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public Gen3ServiceException(String message) {
        super(message);
    }

    public Gen3ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
