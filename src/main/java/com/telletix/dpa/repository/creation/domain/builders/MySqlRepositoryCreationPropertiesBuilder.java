/*
 * Builds MySQL creation properties: the shared setters return this builder type through the type
 * parameter, and build hands the builder itself to the properties constructor, which reads its
 * getters.
 */
package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.repository.creation.domain.MySqlRepositoryCreationProperties;

/**
 * Builds the creation properties of a MySQL repository.
 */
public class MySqlRepositoryCreationPropertiesBuilder
        extends RepositoryCreationPropertiesBuilder<MySqlRepositoryCreationPropertiesBuilder> {

    private String databaseName;

    public MySqlRepositoryCreationPropertiesBuilder withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public MySqlRepositoryCreationProperties build() {
        // Each call creates a new object from the builder's current values, so one builder can
        // build several times and later calls pick up later changes.
        return new MySqlRepositoryCreationProperties(this);
    }
}
