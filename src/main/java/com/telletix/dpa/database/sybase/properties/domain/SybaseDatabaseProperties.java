/*
 * Immutable Sybase server properties: the common fields come through the base class from the
 * builder, and only the database name is added, read once in the constructor.
 */
package com.telletix.dpa.database.sybase.properties.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.sybase.properties.domain.builders.SybaseDatabasePropertiesBuilder;

/**
 * Properties of a Sybase server.
 */
public class SybaseDatabaseProperties extends DatabaseProperties {

    private final String databaseName;

    public SybaseDatabaseProperties(final SybaseDatabasePropertiesBuilder builder) {
        // The type is fixed to SYBASE here, so the builder never decides it.
        super(DatabaseType.SYBASE, builder);
        this.databaseName = builder.getDatabaseName();
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
