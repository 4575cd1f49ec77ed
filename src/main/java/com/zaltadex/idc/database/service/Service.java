/*
 * Contract for a database service, which holds the monitored database's properties and data
 * source, the repository's properties and data source, and a factory for monitored database data
 * sources, and has init hooks. ServiceFactoryBean sets all of these on a new instance.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.zaltadex.idc.repo.RepositoryProperties;

import javax.sql.DataSource;

public interface Service {

    void init() throws Exception;

    boolean isInited(boolean reset);

    /**
     * ServiceFactoryBean calls this last, after every property, resource bean and listener has
     * been set.
     */
    void initService() throws Exception;

    MonitoredDatabaseProperties getMonitoredDatabaseProperties();

    void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties);

    RepositoryProperties getRepositoryProperties();

    void setRepositoryProperties(RepositoryProperties repositoryProperties);

    DataSource getMonitoredDatabaseDataSource();

    void setMonitoredDatabaseDataSource(DataSource monitoredDatabaseDataSource);

    DataSource getRepositoryDataSource();

    void setRepositoryDataSource(DataSource repositoryDataSource);

    void setMonitoredDatabaseDataSourceFactory(MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory);

    MonitoredDatabaseDataSourceFactory getMonitoredDatabaseDataSourceFactory();
}
