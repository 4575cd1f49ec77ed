/*
 * Checked exception signalling that one connection property is unusable. Alongside the message it
 * carries that property's name and a ConnectionFailureReason, both set only by the constructor and
 * never changed afterwards.
 */
package com.zaltadex.ignite.common.jdbc.connection;

public class InvalidConnectionPropertyException extends Exception {

    private static final long serialVersionUID = -8016783397658357762L;

    private String propertyName;

    private ConnectionFailureReason failureReason;

    public InvalidConnectionPropertyException(ConnectionFailureReason failureReason, String propertyName, String message) {
        super(message);

        this.propertyName = propertyName;
        this.failureReason = failureReason;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public ConnectionFailureReason getFailureReason() {
        return failureReason;
    }
}
