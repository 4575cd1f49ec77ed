/*
 * Declares the catalog of metric definitions: default and user-defined metrics, their categories,
 * and lookups of metric instances for a database. User-defined metrics are added, removed and
 * updated as CustomMetric values but read back as DatabaseMetric. Instance lookups take a
 * MonitoredDatabasePropertyProvider instead of a MonitoredDatabase.
 */
package com.zaltadex.iwc.database.metrics.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.metrics.custom.CustomMetric;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;
import java.util.Map;

public interface DatabaseMetricInstanceService extends IgniteService {

    List<DatabaseMetric> getUserDefinedMetrics();
    
    List<DatabaseMetric> getDefaultMetrics();
    
    List<String> getDefaultCategories();

    DatabaseMetric getUserDefinedMetricByName(String name);
    
    DatabaseMetric getUserDefinedMetricById(String id);
    
    /**
     * Returns a file name as a String, chosen per DatabaseType.
     */
    public String getUserDefinedMetricPropertiesFile(DatabaseType databaseType);

    void addUserDefinedMetric(CustomMetric customMetric);

    void removeUserDefinedMetric(CustomMetric customMetric);

    void updateUserDefinedMetric(CustomMetric customMetric);

    /**
     * Groups every metric list by DatabaseType.
     */
    Map<DatabaseType, List<DatabaseMetric>> getAllDatabaseMetrics();

    /**
     * Looks up a category from a metric hash rather than from a name.
     */
    String getMetricCategoryForHash(Long hash);
    
    List<String> getMetricCategories();

    boolean isPercentMetric(MetricName metricName);

    /**
     * Depends on the properties given, so the list can differ between databases.
     */
    List<MetricName> getSupportedMetricNames(MonitoredDatabasePropertyProvider monitoredDatabaseProperties);

    MetricInstance getMetricInstanceByName(MonitoredDatabasePropertyProvider monitoredDatabaseProperties, MetricName metricName);

    MetricInstance getMetricInstanceByHash(MonitoredDatabasePropertyProvider monitoredDatabaseProperties, Long metricHash);
    
    MetricInstance getDefaultMetricInstanceByHash(MonitoredDatabasePropertyProvider monitoredDatabaseProperties, Long metricHash);
}
