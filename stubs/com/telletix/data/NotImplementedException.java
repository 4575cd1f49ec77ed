/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): an
 * unchecked exception for a case the code does not support.
 */
package com.telletix.data;

public class NotImplementedException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
