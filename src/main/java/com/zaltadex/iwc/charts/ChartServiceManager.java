/*
 * Exposes chart cache controls through a management bean interface by forwarding each call to an
 * injected ChartServices. Enabling and disabling both call setChartCachingEnabled with a fixed
 * flag.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.services.ChartServices;

public class ChartServiceManager implements ChartServiceManagerMBean
{
    
    /**
     * This is the only field, and every operation reads through it. The cache size, directory and
     * enabled flag are not kept here; they come from the service on each call.
     */
    private ChartServices chartService;
    
    /**
     * Must be called before any management operation. Each method dereferences chartService
     * without a null check, so calling one first throws NullPointerException.
     */
    public void setChartService(ChartServices chartService)
    {
        this.chartService = chartService;
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#clearChartCache()
     */
    public void clearChartCache()
    {
        this.chartService.clearChartCache();
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#isChartCachingEnabled()
     */
    public boolean isChartCachingEnabled()
    {
        return this.chartService.isChartCachingEnabled();
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#disableChartCaching()
     */
    public void disableChartCaching()
    {
        this.chartService.setChartCachingEnabled(false);
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#enableChartCaching()
     */
    public void enableChartCaching()
    {
        this.chartService.setChartCachingEnabled(true);
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#getChartCacheSize()
     */
    public int getChartCacheSize()
    {
        return this.chartService.getChartCacheSize();
    }
    
    /* (non-Javadoc)
     * @see com.zaltadex.iwc.charts.ChartServiceManagerMBean#getChartCacheDirectory()
     */
    public String getChartCacheDirectory()
    {
        return this.chartService.getChartCacheDirectory();
    }
}
