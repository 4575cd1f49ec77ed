/*
 * Contract for creating the pooled data source of a monitored database and for exposing the
 * credentials supplier that the created data sources use.
 */
package com.zaltadex.idc.database.datasource;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.telletix.dpa.credentials.domain.Credentials;

import java.util.function.Supplier;

public interface MonitoredDatabaseDataSourceFactory {
    Supplier<Credentials> getCredentialsSupplier();

    ComboPooledDataSource createDataSource(MonitoredDatabaseProperties monitoredDatabaseProperties)
            throws DataSourceCreationException;
}
