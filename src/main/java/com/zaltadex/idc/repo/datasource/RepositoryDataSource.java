/*
 * Contract for a DataSource backed by a replaceable c3p0 pool, with the pool's database type kept
 * alongside it and calls to test, read, replace and close the pool.
 */
package com.zaltadex.idc.repo.datasource;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

public interface RepositoryDataSource extends DataSource {

    ComboPooledDataSource getTargetDataSource();

    void setTargetDataSource(ComboPooledDataSource targetDataSource, final DatabaseType databaseType);

    String getTargetJdbcUrl();

    void closeDataSource() throws Exception;

    boolean isDataSourceSet();

    DatabaseType getDatabaseType();

}
