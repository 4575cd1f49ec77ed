/*
 * Stand-in for the maker's information-service client class of the same name (no registry serves
 * it): an information-service call answered with an HTTP error status.
 */
package com.telletix.informationservice.simpleclient;

import java.io.IOException;

public class JsonHttpCallException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public JsonHttpCallException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
