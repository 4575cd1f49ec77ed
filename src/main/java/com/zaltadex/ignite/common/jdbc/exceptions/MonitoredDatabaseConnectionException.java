/*
 * DatabaseConnectionException whose message names a monitored database, e.g. 'A connection to the
 * monitored database [sales] could not be established'. Both constructors read the name from
 * MonitoredDatabase.getName(). One wraps a fresh failure; the other rewraps an existing
 * DatabaseConnectionException together with its details.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class MonitoredDatabaseConnectionException extends DatabaseConnectionException
{
    private static final long serialVersionUID = -8479630960979237648L;

    private final String databaseName;

    public MonitoredDatabaseConnectionException(MonitoredDatabase db, DatabaseConnectionException e) {
        super(e);
        this.databaseName = db.getName();
    }
    
    public MonitoredDatabaseConnectionException(MonitoredDatabase db, ConnectionFailureReason reason, ConnectionProperties connectionProperties, Throwable e) {
        super(reason, connectionProperties, e);
        this.databaseName = db.getName();
    }

    @Override
    protected String getTargetDescription() {
        return "monitored database [" + databaseName + "]";
    }
}
