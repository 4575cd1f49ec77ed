/*
 * Contract for locating the chart cache directories and clearing them.
 */
package com.zaltadex.iwc.charts.cache.dao;

public interface ChartCacheDao {

    public String getChartFilePath();

    public String getTempChartFilePath();

    public void clearCache();

}
