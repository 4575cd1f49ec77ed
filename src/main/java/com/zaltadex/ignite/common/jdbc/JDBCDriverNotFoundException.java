/*
 * Carries the class name and database type of a JDBC driver that could not be found, and builds
 * its message from both so callers can report or inspect the failure.
 */
package com.zaltadex.ignite.common.jdbc;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Thrown when a JDBC Driver required to connect to a database could not be found.
 */
public class JDBCDriverNotFoundException extends IgniteRuntimeException {
    private static final long serialVersionUID = 6689057483509691585L;

    private String driverClassName;
    private DatabaseType databaseType;

    public JDBCDriverNotFoundException(final String driverClassName, final DatabaseType databaseType) {
        // A null databaseType throws NullPointerException here, since toString() is called on it
        // while the message is built.
        super("The " + databaseType.toString() + " JDBC Driver [" + driverClassName + "] could not be found");

        this.driverClassName = driverClassName;
        this.databaseType = databaseType;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }
}
