/*
 * Adds the PostgreSQL database name to the shared database properties and tags them with
 * DatabaseType.POSTGRESQL. At construction the name is copied from a
 * PostgreSqlDatabasePropertiesBuilder into a final field, so it is null when the builder never set
 * it.
 */
package com.telletix.dpa.database.postgres.properties.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.postgres.properties.domain.builders.PostgreSqlDatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;

/**
 * Properties of a PostgreSQL database.
 */
public class PostgreSqlDatabaseProperties extends DatabaseProperties {

    private final String databaseName;

    public PostgreSqlDatabaseProperties(final PostgreSqlDatabasePropertiesBuilder builder) {
        super(DatabaseType.POSTGRESQL, builder);
        this.databaseName = builder.getDatabaseName();
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
