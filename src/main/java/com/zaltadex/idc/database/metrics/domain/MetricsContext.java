/*
 * Carries what a metrics query needs at run time: the repository and monitored data sources, the
 * monitored database's properties, the metric instance service, a logger and a free-form property
 * map. getDataSource picks a data source by MetricsQueryTarget; getDbNameDataSource does the same
 * per Db2 database, filling db2DataSourceMap on demand through addDb2MultiDataSource, which clones
 * the properties for each database name and asks the data source factory for a pooled source.
 * Database type and version are parsed from the properties on first read and then cached.
 */
package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricInstanceService;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class MetricsContext extends ServiceSupport {
    
    private DataSource repositoryDataSource;   // respository
    private DataSource monitoredDatabaseDataSource;  // monitored database
    private MonitoredDatabaseProperties monitoredDatabaseProperties;
    private DatabaseMetricInstanceService metricInstanceService;
    private MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory;
    private Logger logger;
    private DatabaseType databaseType;
    private DatabaseVersion databaseVersion;
    private HashMap<String, Object> contextProperties = new HashMap<>();
    /** Database specific data sources for DB2 queries across multiple databases:
     *  Key is database name, with value being the datasource;
     *  Needed to run metrics query scoped to a Db2 database 
     */
    private Map<String, ComboPooledDataSource> db2DataSourceMap = new HashMap<>();
    
    /**
     * @return the db2DataSourceMap
     */
    public Map<String, ComboPooledDataSource> getDb2DataSourceMap() {
        // Returns the live map, so callers see, and can change, the pooled sources held here.
        return db2DataSourceMap;
    }
    
    public MetricsContext(DataSource repositoryDataSource, DataSource monitoredDatabaseDataSource,
            MonitoredDatabaseProperties monitoredDatabaseProperties, DatabaseMetricInstanceService metricsInstanceService,
            Logger logger,MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory) {
        this.repositoryDataSource = repositoryDataSource;
        this.monitoredDatabaseDataSource = monitoredDatabaseDataSource;
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
        this.monitoredDatabaseDataSourceFactory=monitoredDatabaseDataSourceFactory;
        this.metricInstanceService = metricsInstanceService;
        this.logger = logger;
    }

    /**
     * Create list of databases to scheduler DB2 queries
     */
    private List<String> createDatabeList() {
        List<String> clonedList = null;
        // If set to true, single db query for db2
        if (Db2Utils.isDb2MonitorSingleDatabase(getParameterService(), getMonitoredDatabaseProperties().getId())) {
            clonedList = Collections.singletonList(getMonitoredDatabaseProperties().getDatabaseName());
        } else {
            // Retrieve all active databases
            clonedList = Db2Utils.getActiveDatabases(monitoredDatabaseDataSource, Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM,
                    getMonitoredDatabaseProperties().getDatabaseVersion());
            
        }
        logger.trace("Retrieving stats for databases: {}", clonedList);
        return clonedList;
    }
    
    /**Add data sources for DB2 Db2 versions 10.5+ and
     * if DB2_MONITOR_SINGLE_DB parameter is set to false
     * @param db2DataSourceKey - db2 specific databasename. 
     */
    public void addDb2MultiDataSource(String db2DataSourceKey) {
        // Does nothing unless the monitored type is DB2, Db2Utils.isTenFiveOrHigher accepts its
        // version and single-database monitoring is off; in the other cases the map stays as it
        // is.
        if (!getMonitoredDatabaseProperties().getDatabaseType().name().equalsIgnoreCase(DatabaseType.DB2.name())
                || !Db2Utils.isTenFiveOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion())
                || Db2Utils.isDb2MonitorSingleDatabase(getParameterService(), getMonitoredDatabaseProperties().getId())) {
            logger.trace("No Need of Dbname scheduler as DB2 version is lower {}.{}",
                    getMonitoredDatabaseProperties().getDatabaseVersion().getMajorVersionNumber(),
                    getMonitoredDatabaseProperties().getDatabaseVersion().getMinorVersionNumber());
            return;
        }
        List<String> clonedList = new ArrayList<>();
        // A given key is used alone only once the map already holds something; the first call, or
        // a null or empty key, builds sources for the whole list from createDatabeList. Example: a
        // first call with "SAMPLE" and an empty map fills every listed database; a later call with
        // "ARCH" adds only "ARCH".
        if (db2DataSourceKey != null && !db2DataSourceKey.isEmpty() && !db2DataSourceMap.isEmpty()) {
            clonedList.add(db2DataSourceKey);
        } else {
            clonedList = createDatabeList();
        }
        
        ComboPooledDataSource dbNameDataSource = null;
        
        for (String dbName : clonedList) {
            MonitoredDatabaseProperties databaseProperties = null;
            try {
                // Each database works on its own copy of the properties, so setting the database
                // name does not change the shared monitoredDatabaseProperties.
                databaseProperties = (MonitoredDatabaseProperties) getMonitoredDatabaseProperties().clone();
            } catch (CloneNotSupportedException e1) {
                logger.error("init() CloneNotSupportedException  {}", e1);
            }
            //set database name to be connect to  
            databaseProperties.setDatabaseName(dbName);
            try {
                dbNameDataSource = monitoredDatabaseDataSourceFactory.createDataSource(databaseProperties);
                // putIfAbsent keeps any source already stored under that name.
                db2DataSourceMap.putIfAbsent(dbName, dbNameDataSource);
            } catch (DataSourceCreationException e) {
                // A creation failure stops the loop; entries added before it stay in the map.
                throw new RuntimeException(e);
            }         
        }
    }
    
    /** Get the data source for the specified query target */
    public DataSource getDataSource(MetricsQueryTarget queryTarget) {
        // MULTI_MONITORED_DATABASE shares the single monitored data source here; only REPOSITORY
        // gets the repository source.
        if (queryTarget == MetricsQueryTarget.MONITORED_DATABASE || queryTarget == MetricsQueryTarget.MULTI_MONITORED_DATABASE) {
            return monitoredDatabaseDataSource;
        }
        return repositoryDataSource;
    }
    
    public DataSource getDbNameDataSource(MetricsQueryTarget queryTarget, String dbName) {
        if (queryTarget == MetricsQueryTarget.MONITORED_DATABASE || queryTarget == MetricsQueryTarget.MULTI_MONITORED_DATABASE) {
            // A miss triggers addDb2MultiDataSource for this name; the result is still null when
            // that method returns early, as for a non-DB2 database, or the name was not created.
            if (db2DataSourceMap.get(dbName) == null) {
                addDb2MultiDataSource(dbName);
            }
            logger.trace("databaseName {} db2DataSourceMap {} ", dbName, db2DataSourceMap.get(dbName));
            return db2DataSourceMap.get(dbName);
        }
        // dbName is ignored for the repository target.
        return repositoryDataSource;
    }

    @Override
    public MonitoredDatabaseProperties getMonitoredDatabaseProperties() {
        return monitoredDatabaseProperties;
    }
    
    public DatabaseType getDatabaseType() {
        // Parsed once; a later change to the properties' type string is not seen.
        if (databaseType == null) {
            databaseType = DatabaseType.fromString(monitoredDatabaseProperties.getDatabaseTypeString()); 
        }
        return databaseType;
    }
    
    public DatabaseVersion getDatabaseVersion() {
        if (databaseVersion == null) {
            // Depends on getDatabaseType, and is cached the same way from the current version
            // string.
            databaseVersion = new DatabaseVersion(getDatabaseType(), monitoredDatabaseProperties.getCurrentVersionString());   
        }
        return databaseVersion;
    }
    
    public DatabaseMetricInstanceService getMetricsInstanceService() {
        return metricInstanceService;
    }
    
    public Logger getLogger() {
        return logger;
    }
    
    public MetricInstance getMetricInstance(MetricName metricName) {
        return getMetricsInstanceService().getMetricInstanceByName(monitoredDatabaseProperties, metricName);
    }
    
    public boolean isMetricsPercent(MetricName metricName) {
        return getMetricsInstanceService().isPercentMetric(metricName);
    }
    
    public boolean isMetricsEnabled(MetricName metricName) {
        boolean result = false;
        MetricInstance metricsInstance = getMetricInstance(metricName);
        // A name with no metric instance counts as disabled.
        if (metricsInstance != null) {
            result = metricsInstance.isEnabled();
        }
        return result;
    }
    
    public boolean isMetricsEnabled(MetricName[] metricNames) {
        // True as soon as one name is enabled; a null or empty array gives false.
        if (metricNames != null) {
            for (int i = 0; i < metricNames.length; i++) {
                logger.trace("metricsNames[{i} = {}]", i, metricNames);
                if (isMetricsEnabled(metricNames[i]))
                    return true;
            }
        }
        return false;
    }
    
    public void setContextProperty(String propertyName, Object propertyValue) {
        // A repeated name replaces the earlier value, and getContextProperty returns null for
        // unset names.
        contextProperties.put(propertyName, propertyValue);
    }
    
    public Object getContextProperty(String propertyName) {
        return contextProperties.get(propertyName);
    }

}
