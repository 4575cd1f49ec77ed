package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;

/**
 * Builder part shared by SQL Server and Azure SQL Database repositories.
 *
 * @param <B> the concrete builder
 */
public abstract class BaseSqlServerRepositoryCreationPropertiesBuilder<B extends BaseSqlServerRepositoryCreationPropertiesBuilder<B>>
        extends RepositoryCreationPropertiesBuilder<B> {

    private String databaseName;

    public B withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        // Returning B lets a chain go on with the methods of the concrete builder.
        return self();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Narrows the return type, so every SQL Server builder yields
     * BaseSqlServerRepositoryCreationProperties.
     */
    @Override
    public abstract BaseSqlServerRepositoryCreationProperties build();
}
