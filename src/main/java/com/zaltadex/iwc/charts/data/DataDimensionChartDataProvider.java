/*
 * Defines the contract for turning chart properties and a data set into chart data, where each
 * implementation names the one chart family it handles.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.DataDimensionDataSet;

public interface DataDimensionChartDataProvider
{

    public DataDimensionChartFamily getSupportedChartFamily();

    public DataDimensionChartData getChartData( DataDimensionChartProperties chartProperties, DataDimensionDataSet dataSet);

}
