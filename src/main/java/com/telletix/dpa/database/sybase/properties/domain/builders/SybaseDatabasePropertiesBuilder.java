/*
 * Builder for Sybase properties that adds only the database name to the common builder. It starts
 * empty or from existing properties, and build passes it to the SybaseDatabaseProperties
 * constructor, which reads the name back through getDatabaseName.
 */
package com.telletix.dpa.database.sybase.properties.domain.builders;

import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;
import com.telletix.dpa.database.sybase.properties.domain.SybaseDatabaseProperties;

/**
 * Builds {@link SybaseDatabaseProperties}.
 */
public class SybaseDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<SybaseDatabasePropertiesBuilder, SybaseDatabaseProperties> {

    private String databaseName;

    public SybaseDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public SybaseDatabasePropertiesBuilder(final SybaseDatabaseProperties properties) {
        // The base copy covers only the common fields, so the database name must be copied here
        // too, or rebuilding would lose it.
        super(properties);
        this.databaseName = properties.getDatabaseName();
    }

    public SybaseDatabasePropertiesBuilder withDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Every call makes a new properties object from the current values.
     */
    @Override
    public SybaseDatabaseProperties build() {
        return new SybaseDatabaseProperties(this);
    }
}
