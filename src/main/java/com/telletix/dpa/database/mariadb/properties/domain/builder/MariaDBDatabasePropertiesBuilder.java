/*
 * Collects the common server properties through the DatabasePropertiesBuilder base plus a
 * performance schema state. build then turns them into MySqlDatabaseProperties marked as MARIADB,
 * so MariaDB servers share the MySQL properties class.
 */
package com.telletix.dpa.database.mariadb.properties.domain.builder;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.mysql.properties.domain.MySqlDatabaseProperties;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;

/**
 * Builds the properties of a MariaDB server; MariaDB shares the MySQL properties type.
 */
public class MariaDBDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<MariaDBDatabasePropertiesBuilder, MySqlDatabaseProperties> {

    private PerformanceSchemaState performanceSchemaState;

    /**
     * The performance schema state stays null until withPerformanceSchemaState sets it.
     */
    public MariaDBDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public MariaDBDatabasePropertiesBuilder(final MySqlDatabaseProperties properties) {
        super(properties);
        // The base constructor takes the common values, and the performance schema state is copied
        // here so a rebuilt object keeps it.
        this.performanceSchemaState = properties.getPerformanceSchemaState();
    }

    public MariaDBDatabasePropertiesBuilder withPerformanceSchemaState(final PerformanceSchemaState performanceSchemaState) {
        this.performanceSchemaState = performanceSchemaState;
        return this;
    }

    @Override
    public MySqlDatabaseProperties build() {
        // The builder passes itself so the properties constructor reads the collected values. The
        // MARIADB constant is what separates these properties from MySQL ones.
        return new MySqlDatabaseProperties(DatabaseType.MARIADB, this, performanceSchemaState);
    }
}
