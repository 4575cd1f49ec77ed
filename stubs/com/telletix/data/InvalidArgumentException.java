/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): an
 * unchecked exception for an argument with an invalid value.
 */
package com.telletix.data;

public class InvalidArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
