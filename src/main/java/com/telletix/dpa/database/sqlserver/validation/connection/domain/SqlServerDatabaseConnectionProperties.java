/*
 * Immutable SQL Server connection properties: the common connection fields come through the base
 * class, and the instance name, domain and gmsaAuth flag are read once from
 * SqlServerDatabaseConnectionPropertiesBuilder in the constructor.
 */
package com.telletix.dpa.database.sqlserver.validation.connection.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.sqlserver.validation.connection.domain.builders.SqlServerDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;

/**
 * Connection properties of a SQL Server instance.
 */
public class SqlServerDatabaseConnectionProperties extends DatabaseConnectionProperties {

    private final String instanceName;
    private final String domain;
    private final boolean gmsaAuth;

    public SqlServerDatabaseConnectionProperties(final SqlServerDatabaseConnectionPropertiesBuilder builder) {
        // The type is fixed to SQLSERVER here, so the builder never chooses it; values not set on
        // the builder arrive as null, or false for gmsaAuth.
        super(DatabaseType.SQLSERVER, builder);
        this.instanceName = builder.getInstanceName();
        this.domain = builder.getDomain();
        this.gmsaAuth = builder.isGmsaAuth();
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }
}
