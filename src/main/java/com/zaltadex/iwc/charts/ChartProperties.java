package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Base interface for all chart definition classes.
 */
public interface ChartProperties
{
    
    /**
     * @return The data value type that can be used for this chart.
     */
    DataValueType getDataValueType();
    
    /**
     * @return the kind of ChartAttributes object that can be used with this chart definition.
     */
    ChartCategory getChartCategory();
    
    /**
     * @return A short description of the chart's purpose, if the user wants to provide a descriptive chart name.
     */
    String getChartDescription();
    
    /**
     * @return The object describing all chart formatting and configuration.
     */
    ChartAttributes getChartAttributes();
    
    /**
     * Repository the chart data is read from.
     */
    Repository getRepository();
    
    /**
     * Monitored database the chart describes.
     */
    MonitoredDatabase getDatabase();
    
    /**
     * @return 0 or a before time.
     */
    long getStartTime();
    
    /**
     * @return 0 or a future time.
     */
    long getEndTime();
    
    /**
     * @return true if this chart instance can be safely stored in a cache.
     */
    boolean getChartsCanBeCached();
    
    /**
     * @return true if this chart must have its value bypass the cache and be reloaded from the repository.
     */
    boolean getOverrideCache();
    
    /**
     * Hash of the chart properties, used where one properties set must be told apart from another,
     * as for a cache key.
     */
    String getPropertyHash();
    
}
