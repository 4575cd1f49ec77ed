/*
 * Abstract unchecked base exception; subclasses must supply a message through its single
 * constructor.
 */
package com.zaltadex.idc.database.exceptions;

public abstract class UnableToMonitorDatabaseException extends RuntimeException {
    private static final long serialVersionUID = -5603178375225371255L;

    public UnableToMonitorDatabaseException(String message) {
        super(message);
    }

}
