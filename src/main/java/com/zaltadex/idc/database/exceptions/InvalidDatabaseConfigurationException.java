/*
 * Unchecked exception carrying only a message, for rejecting a database configuration.
 */
package com.zaltadex.idc.database.exceptions;

public class InvalidDatabaseConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 6192631743083559482L;

    public InvalidDatabaseConfigurationException(String message) {
        super(message);
    }
    
}
