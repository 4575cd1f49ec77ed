/*
 * Builds the common connection properties of a server and marks them with the MARIADB type. All
 * values come from the DatabaseConnectionPropertiesBuilder base.
 */
package com.telletix.dpa.database.mariadb.validation.connection.domain.builder;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

/**
 * Builds the connection properties of a MariaDB server.
 */
public class MariaDBDatabaseConnectionPropertiesBuilder
        extends DatabaseConnectionPropertiesBuilder<MariaDBDatabaseConnectionPropertiesBuilder, DatabaseConnectionProperties> {

    @Override
    public DatabaseConnectionProperties build() {
        // The builder passes itself so the constructor reads the values collected by the base
        // class.
        return new DatabaseConnectionProperties(DatabaseType.MARIADB, this);
    }
}
