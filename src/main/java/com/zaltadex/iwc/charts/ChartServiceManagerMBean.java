/*
 * Declares the cache management operations that ChartServiceManager implements and exposes under
 * the MBean naming pattern.
 */
package com.zaltadex.iwc.charts;

public interface ChartServiceManagerMBean
{
    
    void clearChartCache();
    
    boolean isChartCachingEnabled();
    
    void disableChartCaching();
    
    void enableChartCaching();
    
    int getChartCacheSize();
    
    String getChartCacheDirectory();
    
}
