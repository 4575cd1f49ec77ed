/*
 * Builds PostgreSqlDatabaseProperties either from nothing or starting from an existing instance,
 * so a copy can be made in which only the values passed to with* setters differ. build hands this
 * builder to the properties constructor, which reads the values back through getDatabaseName and
 * the base builder's getters.
 */
package com.telletix.dpa.database.postgres.properties.domain.builders;

import com.telletix.dpa.database.postgres.properties.domain.PostgreSqlDatabaseProperties;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;

/**
 * Builds {@link PostgreSqlDatabaseProperties}.
 */
public class PostgreSqlDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<PostgreSqlDatabasePropertiesBuilder, PostgreSqlDatabaseProperties> {

    private String databaseName;

    public PostgreSqlDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public PostgreSqlDatabasePropertiesBuilder(final PostgreSqlDatabaseProperties properties) {
        super(properties);
        // The database name is carried over as well, so a rebuild with no setter calls keeps the
        // same database name.
        this.databaseName = properties.getDatabaseName();
    }

    public PostgreSqlDatabasePropertiesBuilder withDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public PostgreSqlDatabaseProperties build() {
        return new PostgreSqlDatabaseProperties(this);
    }
}
