/*
 * Concrete builder for Azure SQL Database. It inherits all setters, including the database name,
 * from the shared SQL Server builder, and build passes AZURESQLDB so the resulting properties
 * differ from SQL Server ones by type alone.
 */
package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;

/**
 * Builds the creation properties of an Azure SQL Database repository.
 */
public class AzureSqlDbRepositoryRepositoryCreationPropertiesBuilder
        extends BaseSqlServerRepositoryCreationPropertiesBuilder<AzureSqlDbRepositoryRepositoryCreationPropertiesBuilder> {

    @Override
    public BaseSqlServerRepositoryCreationProperties build() {
        return new BaseSqlServerRepositoryCreationProperties(DatabaseType.AZURESQLDB, this);
    }
}
