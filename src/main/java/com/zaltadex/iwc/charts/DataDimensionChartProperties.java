/*
 * Base for chart properties whose categories and series are each defined by a DataDimension; the
 * class also acts as a DataDimensionDataRequest. It sets the chart category to DATA_DIMENSION and
 * stores the two dimensions given at construction. Subclasses supply the chart family, the
 * concrete chart type and the custom-event and blocking-filter settings.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.charts.types.DataDimensionChart;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

public abstract class DataDimensionChartProperties extends CategoryChartProperties implements DataDimensionDataRequest
{
    
    private DataDimension categoryDimension;
    private DataDimension seriesDimension;
    
    /**
     * The repository and database go to CategoryChartProperties. The dimensions are stored as
     * given with no null check, and there are no setters, so they stay fixed for the object's
     * life.
     */
    protected DataDimensionChartProperties(final Repository repository,
                                           final MonitoredDatabase md,
                                           final DataDimension categoryDimension,
                                           final DataDimension seriesDimension)
    {
        super(repository, md);
        this.categoryDimension = categoryDimension;
        this.seriesDimension = seriesDimension;
    }
    
    public abstract DataDimensionChartFamily getChartFamily();
    
    public DataDimension getCategoryDimension()
    {
        return this.categoryDimension;
    }
    
    public DataDimension getSeriesDimension()
    {
        return this.seriesDimension;
    }
    
    /**
     * Subclasses inherit DATA_DIMENSION unless they override it, and this value selects which kind
     * of ChartAttributes fits the chart.
     */
    @Override
    public ChartCategory getChartCategory()
    {
        return ChartCategory.DATA_DIMENSION;
    }
    
    public abstract DataDimensionChart getDataDimensionChartType();
    
    public abstract void setShowCustomEvents(boolean val);
    
    public abstract boolean getShowCustomEvents();
    
    public abstract void setBlockingChartFilter(BlockingChartFilter val);
    
    public abstract BlockingChartFilter getBlockingChartFilter();
    
}
