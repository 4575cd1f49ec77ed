/*
 * Stand-in for the maker's licensing client library class of the same name (no registry serves
 * it): the customer contact details could not be stored.
 */
package com.telletix.licensing.gen3.api;

public class CustomerContactDetailsException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomerContactDetailsException(String message) {
        super(message);
    }

    public CustomerContactDetailsException(String message, Throwable cause) {
        super(message, cause);
    }
}
