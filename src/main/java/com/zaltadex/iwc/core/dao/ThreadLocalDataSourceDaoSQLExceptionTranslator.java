package com.zaltadex.iwc.core.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;

/**
 * Detects {@link DatabaseType} based on the thread-local database connection.
 */
public class ThreadLocalDataSourceDaoSQLExceptionTranslator extends MultiDatabaseTypeSQLExceptionTranslator {

    /**
     * The database type is read per call from the connection bound to the current thread, so
     * translation depends on which thread runs it.
     */
    @Override
    public DatabaseType getDatabaseType() {
        return ThreadBoundDataSource.getDatabaseType();
    }

}
