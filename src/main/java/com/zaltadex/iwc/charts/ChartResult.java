package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.data.DataValueType;

/**
 * Result of rendering one chart: image geometry, file location, image map and data status.
 */
public interface ChartResult
{
    
    String getId();
    
    int getImageWidth();
    
    int getImageHeight();
    
    /**
     * @return the x-offset where image data values are actually drawn
     */
    double getDataAreaX();
    
    /**
     * @return the width of where image data values are actually drawn
     */
    double getDataAreaWidth();
    
    /**
     * @return path to local disk copy of chart image
     */
    String getImageFilePath();
    
    /**
     * Image map markup for the rendered image; getImageMapName gives the name it is referenced by.
     */
    String getImageMap();
    
    String getImageMapName();
    
    /**
     * Answers the same question as getDataStatus, which also gives the reason when there is no
     * data.
     */
    boolean getChartHasData();
    
    /**
     * Returns a ChartDataStatus value telling why the chart doesn't have data, or telling that it does have data.
     * 
     * @return ChartDataStatus instance
     */
    ChartDataStatus getDataStatus();
    
    /**
     * @return the data value type of the chart
     */
    DataValueType getDataValueType();
    
    /**
     * @return Chart Title.
     */
    ChartTitle getChartTitle();
    
    /**
     * @return Chart Description.
     */
    String getChartDescription();
    
}
