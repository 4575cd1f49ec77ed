/*
 * Adds the performance schema state to the shared database properties. The type is a parameter, so
 * one class serves both MySQL and MariaDB.
 */
package com.telletix.dpa.database.mysql.properties.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;

/**
 * Properties of a MySQL or MariaDB server.
 */
public class MySqlDatabaseProperties extends DatabaseProperties {

    private final PerformanceSchemaState performanceSchemaState;

    /**
     * @param type MYSQL or MARIADB
     */
    public MySqlDatabaseProperties(final DatabaseType type, final DatabasePropertiesBuilder<?, ?> builder,
                                   final PerformanceSchemaState performanceSchemaState) {
        // The superclass takes the shared values from the builder before the state is stored.
        super(type, builder);
        this.performanceSchemaState = performanceSchemaState;
    }

    /**
     * Null until the server has been validated.
     */
    public PerformanceSchemaState getPerformanceSchemaState() {
        return performanceSchemaState;
    }
}
