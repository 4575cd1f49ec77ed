/*
 * Stand-in for the maker's usage-telemetry client class of the same name (no registry serves it):
 * a telemetry failure.
 */
package com.telletix.swip;

public class SwipException extends Exception {

    private static final long serialVersionUID = 1L;

    public SwipException(String message) {
        super(message);
    }

    public SwipException(String message, Throwable cause) {
        super(message, cause);
    }
}
