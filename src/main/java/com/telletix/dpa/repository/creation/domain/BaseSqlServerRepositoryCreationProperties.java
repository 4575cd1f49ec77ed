package com.telletix.dpa.repository.creation.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.builders.BaseSqlServerRepositoryCreationPropertiesBuilder;

/**
 * Repository creation properties of SQL Server and Azure SQL Database; the database type tells
 * them apart.
 */
public class BaseSqlServerRepositoryCreationProperties extends RepositoryCreationProperties {

    private final String databaseName;

    /**
     * Public so each SQL Server builder can pass its own type. The Azure SQL Database builder
     * passes AZURESQLDB; only the type differs.
     */
    public BaseSqlServerRepositoryCreationProperties(DatabaseType databaseType,
                                                     BaseSqlServerRepositoryCreationPropertiesBuilder<?> builder) {
        super(databaseType, builder);
        this.databaseName = builder.getDatabaseName();
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
