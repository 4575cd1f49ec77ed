/*
 * Creates plain DatabaseConnectionProperties from the values gathered by the shared builder. It
 * adds no fields of its own and only fixes the type to MYSQL.
 */
package com.telletix.dpa.database.mysql.validation.connection.domain.builder;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

/**
 * Builds the connection properties of a MySQL server.
 */
public class MySqlDatabaseConnectionPropertiesBuilder
        extends DatabaseConnectionPropertiesBuilder<MySqlDatabaseConnectionPropertiesBuilder, DatabaseConnectionProperties> {

    @Override
    public DatabaseConnectionProperties build() {
        return new DatabaseConnectionProperties(DatabaseType.MYSQL, this);
    }
}
