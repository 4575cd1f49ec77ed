/*
 * Concrete SQL Server builder that adds no fields of its own. build() passes
 * DatabaseType.SQLSERVER along with the builder, because the properties class takes the database
 * type as an argument rather than fixing it.
 */
package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;

/**
 * Builds the creation properties of a SQL Server repository.
 */
public class SqlServerRepositoryCreationPropertiesBuilder
        extends BaseSqlServerRepositoryCreationPropertiesBuilder<SqlServerRepositoryCreationPropertiesBuilder> {

    @Override
    public BaseSqlServerRepositoryCreationProperties build() {
        return new BaseSqlServerRepositoryCreationProperties(DatabaseType.SQLSERVER, this);
    }
}
