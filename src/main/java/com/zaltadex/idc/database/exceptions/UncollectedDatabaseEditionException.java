/*
 * Concrete UnableToMonitorDatabaseException subtype that only forwards its message to the abstract
 * base.
 */
package com.zaltadex.idc.database.exceptions;

public class UncollectedDatabaseEditionException extends UnableToMonitorDatabaseException {
    private static final long serialVersionUID = 2038335156702998162L;

    public UncollectedDatabaseEditionException(String message) {
        super(message);
    }
}
