package com.telletix.dpa.database.validation.connection;

import com.telletix.dpa.database.domain.enums.DatabaseType;

import javax.sql.DataSource;

/**
 * Binds the data source that validation DAOs use to the current thread.
 */
public interface DatabaseDataSourceService {

    /**
     * Pair each call with closeDataSource on the same thread, which unbinds the latest binding.
     */
    void setDataSource(DataSource dataSource, DatabaseType databaseType);

    /**
     * Unbinds the data source set last on the current thread.
     */
    void closeDataSource();
}
