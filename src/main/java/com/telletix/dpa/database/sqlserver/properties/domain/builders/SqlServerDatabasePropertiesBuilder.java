/*
 * Collects the SQL Server fields on top of the common properties builder and hands itself to the
 * SqlServerDatabaseProperties constructor, which reads every value back through the getters here.
 * A builder starts empty, from a JDBC driver class name, or from existing properties, in which
 * case the base copy is followed by a copy of each SQL Server field. withHost and withInstanceName
 * share instanceName: withInstanceName always overwrites it, even with null, while withHost
 * overwrites it only when the host carries an instance, so their call order decides the result.
 */
package com.telletix.dpa.database.sqlserver.properties.domain.builders;

import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;
import com.telletix.dpa.database.sqlserver.properties.SqlServerPropertiesUtils;
import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;

/**
 * Builds {@link SqlServerDatabaseProperties}. A host given as "address\instance" is split into
 * the address and the instance name.
 */
public class SqlServerDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<SqlServerDatabasePropertiesBuilder, SqlServerDatabaseProperties> {

    private String databaseName;
    private String serverName;
    private String instanceName;
    private String domain;
    private String agListenerName;
    private boolean gmsaAuth;

    public SqlServerDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public SqlServerDatabasePropertiesBuilder(final SqlServerDatabaseProperties properties) {
        // The base constructor copies only the common fields; each SQL Server field must be copied
        // below as well, or rebuilding existing properties would silently drop it.
        super(properties);
        this.databaseName = properties.getDatabaseName();
        this.serverName = properties.getServerName();
        this.instanceName = properties.getInstanceName();
        this.domain = properties.getDomain();
        this.agListenerName = properties.getAgListenerName();
        this.gmsaAuth = properties.isGmsaAuth();
    }

    /**
     * @param jdbcDriverClassName the JDBC driver to connect with
     */
    public SqlServerDatabasePropertiesBuilder(final String jdbcDriverClassName) {
        withJdbcDriverClassName(jdbcDriverClassName);
    }

    /**
     * Keeps an instance name set before when the host has none.
     */
    @Override
    public SqlServerDatabasePropertiesBuilder withHost(final String host) {
        // The split trims both parts and turns a blank instance into null: "db01\SALES" sets
        // instanceName to "SALES" and passes "db01" on, while "db01" or "db01\" leaves
        // instanceName as it was, and a null host passes null on.
        final String[] addressAndInstance = SqlServerPropertiesUtils.splitPropertiesBySeparator(host);
        if (addressAndInstance[1] != null) {
            this.instanceName = addressAndInstance[1];
        }
        // Only the address reaches the base builder, so the common host field never holds the
        // instance part.
        return super.withHost(addressAndInstance[0]);
    }

    /**
     * Sets the instance directly, replacing any value taken from an earlier withHost; passing null
     * clears it.
     */
    public SqlServerDatabasePropertiesBuilder withInstanceName(final String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public SqlServerDatabasePropertiesBuilder withDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public SqlServerDatabasePropertiesBuilder withServerName(final String serverName) {
        this.serverName = serverName;
        return this;
    }

    public SqlServerDatabasePropertiesBuilder withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public SqlServerDatabasePropertiesBuilder withAgListenerName(final String agListenerName) {
        this.agListenerName = agListenerName;
        return this;
    }

    public SqlServerDatabasePropertiesBuilder withIsGmsaAuth(final boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
        return this;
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

    public String getDomain() {
        return domain;
    }

    public String getAgListenerName() {
        return agListenerName;
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    @Override
    public SqlServerDatabaseProperties build() {
        // The constructor reads the builder through the getters above, so a new field needs a
        // getter here and a line in that constructor.
        return new SqlServerDatabaseProperties(this);
    }
}
