/*
 * Contract for building a c3p0 pool from a repository's properties, reporting any failure as
 * DataSourceCreationException.
 */
package com.zaltadex.idc.repo.datasource;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.mchange.v2.c3p0.ComboPooledDataSource;

public interface RepositoryDataSourceFactory {

    ComboPooledDataSource createDataSource(RepositoryProperties repositoryProperties) throws DataSourceCreationException;

}
