/*
 * Exception carrying a ConnectionFailureReason together with a snapshot of the connection details
 * that failed. The snapshot holds the properties' toString text, database type, host, port and,
 * for ORACLE, the connection string and the service name or SID. getMessage is final and builds
 * its text from the reason and the cause; subclasses change only the target wording through
 * getTargetDescription. The copy constructor lets a subclass rewrap an existing instance with the
 * same details.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

public class DatabaseConnectionException extends IgniteRuntimeException
{
    private static final long serialVersionUID = 7470044309255863035L;

    private final ConnectionFailureReason reason;
    private String connectionPropertiesString;
    /**
     * Stays UNKNOWN when the exception is built with null connection properties.
     */
    private DatabaseType databaseType = DatabaseType.UNKNOWN;
    private String host;
    private String port;
    private String oracleConnectionString;
    private String oracleSidOrServiceName;

    /**
     * All values are read once, at construction. With null properties, every detail field except
     * databaseType stays null. A service name takes precedence over a SID, and with neither set
     * oracleSidOrServiceName stays null.
     */
    public DatabaseConnectionException(ConnectionFailureReason reason, ConnectionProperties connectionProperties, Throwable e) {
        super(e);
        this.reason = reason;
        if (connectionProperties != null) {
            this.connectionPropertiesString = connectionProperties.toString();
            this.databaseType = connectionProperties.getDatabaseType();
            this.host = connectionProperties.getHost();
            this.port = connectionProperties.getPort();
            if (databaseType == DatabaseType.ORACLE) {
                this.oracleConnectionString = connectionProperties.getOracleConnectionString();
                if (connectionProperties.getServiceName() != null) {
                    this.oracleSidOrServiceName = connectionProperties.getServiceName();
                }
                else if (connectionProperties.getOracleSID() != null) {
                    this.oracleSidOrServiceName = connectionProperties.getOracleSID();
                }
            }
        }
    }

    public DatabaseConnectionException(DatabaseConnectionException e) {
        // Passes the given exception's cause, not the exception itself, so the new instance's
        // cause chain skips the instance being rewrapped.
        super(e.getCause());
        this.reason = e.getConnectionFailureReason();
        this.connectionPropertiesString = e.getConnectionPropertiesString();
        this.databaseType = e.getDatabaseType();
        this.host = e.getHostName();
        this.port = e.getPort();
        this.oracleConnectionString = e.getOracleConnectionString();
        this.oracleSidOrServiceName = e.getSidOrServiceName();
    }

    @Override
    public final String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("A connection to the ").append(getTargetDescription()).append(" could not be established");
        if (reason != ConnectionFailureReason.UNKNOWN) {
            sb.append(": ").append(reason.toString());
        }
        sb.append(" [cause=").append(getCause()).append(']');
        return sb.toString();
    }

    protected String getTargetDescription() {
        return "database";
    }

    public ConnectionFailureReason getConnectionFailureReason() {
        return reason;
    }

    public String getConnectionPropertiesString() {
        return connectionPropertiesString;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getOracleConnectionString() {
        return oracleConnectionString;
    }

    public String getHostName() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getSidOrServiceName() {
        return oracleSidOrServiceName;
    }
}
