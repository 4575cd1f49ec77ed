/*
 * Holds MySQL creation properties: the base constructor takes the shared connection fields with
 * the type fixed to MYSQL, and the database name is read from the builder at construction, so
 * later builder changes do not reach this object.
 */
package com.telletix.dpa.repository.creation.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.builders.MySqlRepositoryCreationPropertiesBuilder;

/**
 * Repository creation properties of MySQL.
 */
public class MySqlRepositoryCreationProperties extends RepositoryCreationProperties {

    private final String databaseName;

    public MySqlRepositoryCreationProperties(MySqlRepositoryCreationPropertiesBuilder builder) {
        super(DatabaseType.MYSQL, builder);
        this.databaseName = builder.getDatabaseName();
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
