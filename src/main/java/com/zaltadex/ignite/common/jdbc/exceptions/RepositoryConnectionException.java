/*
 * DatabaseConnectionException whose message targets the repository, reading 'A connection to the
 * Repository could not be established'. It is built either from a fresh failure or by rewrapping
 * an existing instance's reason and details.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;

public class RepositoryConnectionException extends DatabaseConnectionException
{
    private static final long serialVersionUID = 7018908226987249411L;

    public RepositoryConnectionException(ConnectionFailureReason reason, ConnectionProperties connectionProperties, Throwable e) {
        super(reason, connectionProperties, e);
    }
    
    public RepositoryConnectionException(DatabaseConnectionException e) {
        super(e);
    }

    @Override
    protected String getTargetDescription() {
        return "Repository";
    }
}
