/*
 * Supplies DataSources for real-time queries against a monitored database. When the database's
 * monitor is healthy, running and not stopping, the monitor's own connection setup is reused.
 * Otherwise a source is built through the managed repository and kept in a static map keyed by
 * user and database, shared by every subclass and instance. That map drops entries after a
 * timeout, so idle sources are rebuilt later. Both overloads return null when the repository
 * cannot be reached or creation fails, so callers must handle null.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.utils.DatasourceTimeoutHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDatabaseRealTimeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDatabaseRealTimeService.class);

    /**
     * Timeout comes in milliseconds from a system property; the default 5 * 60 * 1000 = 300000 ms
     * is five minutes.
     */
    private static final DatasourceTimeoutHashMap<String, DataSource> DATASOURCE_MAP =
            new DatasourceTimeoutHashMap<>(SystemPropertiesUtils.getIntProperty("com.zaltadex.iwc.realtime.service.datasource.map.timeout", 5 * 60 * 1000), true);
    @Autowired
    private DatabaseManager databaseManager;

    @Autowired
    private RepositoryManager repositoryManager;

    protected DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Returns the monitor's GUI source when the monitor is usable, otherwise a cached or newly
     * created source; null if the repository is not accessible.
     */
    public DataSource getMonitoredDbDataSource(String userName, MonitoredDatabase database) {

        Integer monDbId = database.getId();
        Repository repository = database.getRepository();
        DatabaseMonitor databaseMonitor = databaseManager.getDatabaseMonitorByID(database.getId());
        DataSource dataSource = null;
        // A missing, unhealthy, stopped or stopping monitor all fall through to the cached path.
        if (databaseMonitor != null && databaseMonitor.isHealthy() && databaseMonitor.isRunning() && !databaseMonitor.isStopping()) {
            dataSource = databaseMonitor.getMonitoredDatabaseGuiDataSource();
        } else {
            // Example key: user "admin" and database id 7 give "admin_7", so each user gets a
            // separate cached source per database.
            String mapKey = userName + "_" + monDbId;
            dataSource = DATASOURCE_MAP.get(mapKey, true);
            if (dataSource == null) {
                LOGGER.info("Creating new connection for database real time service.");
                try {
                    dataSource = repositoryManager.getManagedRepository().getDatabaseDatasource(repository, monDbId, null, null);
                    // Stored only after a successful creation; after an exception nothing is
                    // cached and the next call tries again.
                    DATASOURCE_MAP.put(mapKey, dataSource);
                } catch (RepositoryNotAccessibleException e) {
                    LOGGER.error("Repository is not currently accessible", e);
                }
            }
        }
        return dataSource;
    }

    /**
     * Same as the two-argument form, but targets a named database inside the monitored instance.
     */
    public DataSource getMonitoredDbDataSource(String userName, MonitoredDatabase database, String databaseName) {

        Integer monDbId = database.getId();
        Repository repository = database.getRepository();
        DatabaseMonitor databaseMonitor = databaseManager.getDatabaseMonitorByID(monDbId);
        DataSource dataSource = null;
        // On the healthy path a new source is built on every call and never put in the cache.
        if (databaseMonitor != null && databaseMonitor.isHealthy() && databaseMonitor.isRunning() && !databaseMonitor.isStopping()) {
            try {
                // Changes the database name on a copy of the monitor's properties, so the monitor
                // and other callers keep theirs, and builds a source from the copy.
                MonitoredDatabaseProperties properties = (MonitoredDatabaseProperties) databaseMonitor.getMonitoredDatabaseProperties().clone();
                properties.setDatabaseName(databaseName);
                dataSource = databaseMonitor.getMonitoredDatabaseDataSourceFactory().createDataSource(properties);
            } catch (DataSourceCreationException | CloneNotSupportedException e) {
                // A clone failure and a creation failure are both only logged, leaving dataSource
                // null.
                LOGGER.error("DataSourceCreationException databaseName {} ", databaseName, e);
            }
        } else {
            // The database name joins the key, e.g. "admin_7_sales", so sources for different
            // databases on one instance stay separate.
            String mapKey = userName + "_" + monDbId + "_" + databaseName;
            dataSource = DATASOURCE_MAP.get(mapKey, true);
            if (dataSource == null) {
                LOGGER.info("Creating new connection for database real time service.");
                try {
                    dataSource = repositoryManager.getManagedRepository().getDatabaseDatasource(repository, monDbId, databaseName);
                    DATASOURCE_MAP.put(mapKey, dataSource);
                } catch (RepositoryNotAccessibleException e) {
                    LOGGER.error("Repository is not currently accessible", e);
                }
            }
        }

        return dataSource;
    }
}
