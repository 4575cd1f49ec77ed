/*
 * Mutable builder holding the SQL Server extras of a connection on top of the generic connection
 * builder. Each with method stores its value and returns this for chaining, and build passes the
 * builder to the SqlServerDatabaseConnectionProperties constructor, which reads the values back
 * through the getters. Values never set stay null, and gmsaAuth stays false.
 */
package com.telletix.dpa.database.sqlserver.validation.connection.domain.builders;

import com.telletix.dpa.database.sqlserver.validation.connection.domain.SqlServerDatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

/**
 * Builds {@link SqlServerDatabaseConnectionProperties}.
 */
public class SqlServerDatabaseConnectionPropertiesBuilder
        extends DatabaseConnectionPropertiesBuilder<SqlServerDatabaseConnectionPropertiesBuilder, SqlServerDatabaseConnectionProperties> {

    private String instanceName;
    private String domain;
    private boolean gmsaAuth;

    public SqlServerDatabaseConnectionPropertiesBuilder withInstanceName(final String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public SqlServerDatabaseConnectionPropertiesBuilder withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public SqlServerDatabaseConnectionPropertiesBuilder withIsGmsaAuth(final boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
        return this;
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

    @Override
    public SqlServerDatabaseConnectionProperties build() {
        // Each call makes a new object from the current values; the fields of this class are
        // strings and a boolean, so changing the builder afterwards does not alter earlier results
        // in these fields.
        return new SqlServerDatabaseConnectionProperties(this);
    }
}
