/*
 * Builds connection properties for a PostgreSQL server without a properties subclass of its own.
 * build returns a plain DatabaseConnectionProperties tagged DatabaseType.POSTGRESQL, holding only
 * the values collected by the base builder.
 */
package com.telletix.dpa.database.postgres.validation.connection.domain.builders;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

/**
 * Builds the connection properties of a PostgreSQL server.
 */
public class PostgreSqlDatabaseConnectionPropertiesBuilder
        extends DatabaseConnectionPropertiesBuilder<PostgreSqlDatabaseConnectionPropertiesBuilder, DatabaseConnectionProperties> {

    @Override
    public DatabaseConnectionProperties build() {
        return new DatabaseConnectionProperties(DatabaseType.POSTGRESQL, this);
    }
}
