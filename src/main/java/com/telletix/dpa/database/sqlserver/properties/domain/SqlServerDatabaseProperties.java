package com.telletix.dpa.database.sqlserver.properties.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.sqlserver.properties.domain.builders.SqlServerDatabasePropertiesBuilder;

/**
 * Properties of a SQL Server instance. The host holds the address only; a named instance is kept
 * in the instance name.
 */
public class SqlServerDatabaseProperties extends DatabaseProperties {

    private final String databaseName;
    private final String serverName;
    private final String instanceName;
    private final String domain;
    private final String agListenerName;
    private final boolean gmsaAuth;

    /**
     * Values are read from the builder once; later changes to the builder do not reach this
     * object.
     */
    public SqlServerDatabaseProperties(final SqlServerDatabasePropertiesBuilder builder) {
        super(DatabaseType.SQLSERVER, builder);
        this.databaseName = builder.getDatabaseName();
        this.serverName = builder.getServerName();
        this.instanceName = builder.getInstanceName();
        this.domain = builder.getDomain();
        this.agListenerName = builder.getAgListenerName();
        this.gmsaAuth = builder.isGmsaAuth();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * A blank instance name counts as no named instance, the same as null.
     */
    public boolean isNamedInstance() {
        return instanceName != null && !instanceName.isBlank();
    }

    public String getDomain() {
        return domain;
    }

    /**
     * "domain\\user" when a domain is set, otherwise (or when the user already holds a domain)
     * the monitoring user as it is.
     */
    public String getFullUserName() {
        // Domain "CORP" and user "mon" give "CORP\mon". A user "OTHER\mon" stays as it is, and a
        // null user gives null.
        final String user = getMonitoringUser();
        if (domain == null || domain.isBlank() || user == null || user.contains("\\")) {
            return user;
        }
        return domain + "\\" + user;
    }

    public String getAgListenerName() {
        return agListenerName;
    }

    /**
     * True when the host is the listener of an availability group.
     */
    public boolean isAgListener() {
        // A blank listener name counts as no listener.
        return agListenerName != null && !agListenerName.isBlank();
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }
}
