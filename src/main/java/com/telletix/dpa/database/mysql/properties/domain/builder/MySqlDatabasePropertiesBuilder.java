/*
 * Keeps the performance schema state on top of the shared builder values and creates
 * MySqlDatabaseProperties. The build method always fixes the type to MYSQL, so a builder copied
 * from MariaDB properties builds properties typed as MySQL.
 */
package com.telletix.dpa.database.mysql.properties.domain.builder;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.mysql.properties.domain.MySqlDatabaseProperties;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;

/**
 * Builds {@link MySqlDatabaseProperties} of a MySQL server.
 */
public class MySqlDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<MySqlDatabasePropertiesBuilder, MySqlDatabaseProperties> {

    /**
     * Null unless it is set by withPerformanceSchemaState or copied from existing properties.
     */
    private PerformanceSchemaState performanceSchemaState;

    public MySqlDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public MySqlDatabasePropertiesBuilder(final MySqlDatabaseProperties properties) {
        super(properties);
        this.performanceSchemaState = properties.getPerformanceSchemaState();
    }

    /**
     * Returns this builder so that calls can be chained.
     */
    public MySqlDatabasePropertiesBuilder withPerformanceSchemaState(final PerformanceSchemaState performanceSchemaState) {
        this.performanceSchemaState = performanceSchemaState;
        return this;
    }

    @Override
    public MySqlDatabaseProperties build() {
        return new MySqlDatabaseProperties(DatabaseType.MYSQL, this, performanceSchemaState);
    }
}
