/*
 * Maps each chart family to the provider that reports supporting it, and looks providers up by
 * family. setChartDataProviders must be called before getChartDataProvider, which throws
 * IllegalStateException for a family that has no provider.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataDimensionChartDataProviderFactory
{

    private Map<DataDimensionChartFamily, DataDimensionChartDataProvider> providerMap;

    public void setChartDataProviders( List<DataDimensionChartDataProvider> chartDataProviders)
    {
        // Each call replaces the whole map rather than adding to the existing one.
        providerMap = new HashMap<DataDimensionChartFamily, DataDimensionChartDataProvider>();
        
        for ( int i = 0; i < chartDataProviders.size(); i++)
        {
            DataDimensionChartDataProvider provider = chartDataProviders.get( i);
            
            // When two providers report the same family, the later one in the list replaces the
            // earlier one.
            providerMap.put( provider.getSupportedChartFamily(), provider);
        }
    }

    public DataDimensionChartDataProvider getChartDataProvider( DataDimensionChartFamily chartFamily)
    {
        DataDimensionChartDataProvider chartDataProvider = providerMap.get( chartFamily);
        
        if ( chartDataProvider != null)
        {
            return chartDataProvider;
        }
        else
        {
            throw new IllegalStateException( "No chart data provider available for chart family: " + chartFamily.toString());
        }
    }

    
}
