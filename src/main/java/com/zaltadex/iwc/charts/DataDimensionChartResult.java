/*
 * Holds the outcome of one chart that plots a category dimension against a series dimension. It
 * keeps the title, family, description and both dimensions copied from the properties, the plotted
 * data, and the image and image-map geometry taken from the cached chart. The first constructor
 * builds a result with data. The second records only a status and leaves the data null, so the id
 * and name getters fall back to empty arrays and getChartHasData reports false. The parameter
 * lists pair each id with the display name at the same index, tagged with the category or series
 * dimension.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.charts.cache.CachedChart;
import com.zaltadex.iwc.charts.data.CategoryChartData;
import com.zaltadex.iwc.charts.data.DataDimensionChartData;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.DataValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates data about a single generated chart that 
 * displays two data dimensions (i.e. top SQL by shared mem). The
 * numbers per entity (category) are in the same unit.
 */
public class DataDimensionChartResult extends AbstractChartResult {

    private ChartTitle chartTitle;
    private DataDimensionChartFamily chartFamily;
    private String chartDescription;

    private DataDimension categoryDimension;
    private DataDimension seriesDimension;

    /**
     * Null when the status-only constructor is used; each array getter below checks for that
     * before reading it.
     */
    private DataDimensionChartData chartData;
    
    // Default to data exists
    private ChartDataStatus dataStatus = ChartDataStatus.DATA_EXISTS;

    /**
     * Changed only through setHasCustomEvents; neither constructor touches it.
     */
    private boolean hasCustomEvents = false;

    /**
     * Creates a DataDimensionChartResult instance based on the passed-in properties and data.
     * 
     * @param chartId The unique ID of this chart result.
     * @param properties The chart properties used to generate this chart.
     * @param chartData The data set used to plot this chart.
     * @param chart The cached chart providing the image and image map details.
     */
    public DataDimensionChartResult(String chartId, DataDimensionChartProperties properties,
        DataDimensionChartData chartData, CachedChart chart) {
        
        // Takes the id, the display settings from properties and the image geometry from the
        // cached chart, while dataStatus keeps its DATA_EXISTS default.
        this.id = chartId;

        this.chartFamily = properties.getChartFamily();
        this.categoryDimension = properties.getCategoryDimension();
        this.seriesDimension = properties.getSeriesDimension();
        this.chartDescription = properties.getChartDescription();
        this.chartTitle = properties.getChartAttributes().getChartTitle();

        this.chartData = chartData;

        this.imageMapFileName = chart.getImageMapFileName();
        this.imageMapName = chart.getImageMapName();
        this.imageWidth = chart.getImageWidth(); 
        this.imageHeight = chart.getImageHeight(); 
        this.dataAreaX = chart.getDataAreaX();
        this.dataAreaWidth = chart.getDataAreaWidth();
    }

    /**
     * Builds a result with no data, id or image details; the caller supplies the status to report
     * instead of the default.
     */
    public DataDimensionChartResult(DataDimensionChartProperties properties, ChartDataStatus dataStatus) {

        this.chartFamily = properties.getChartFamily();
        this.categoryDimension = properties.getCategoryDimension();
        this.seriesDimension = properties.getSeriesDimension();
        this.chartDescription = properties.getChartDescription();
        this.chartTitle = properties.getChartAttributes().getChartTitle();

        this.dataStatus = dataStatus;
    }

    @Override
    public DataValueType getDataValueType() {
    	return this.chartData.getDataValueType();
    }
    
    // Override methods defined in the abstract superclass based on the class members of this instance
    @Override
    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    public DataDimensionChartFamily getChartFamily() {
        return chartFamily;
    }
    
    @Override
    public String getChartDescription() {
        return chartDescription;
    }

    public DataDimension getCategoryDimension() {
        return categoryDimension;
    }

    public DataDimension getSeriesDimension() {
        return seriesDimension;
    }

    /**
     * Exposed through the CategoryChartData type, so callers see only that view of the stored
     * data.
     */
    public CategoryChartData getChartData() {
        return chartData;
    }

    /**
     * Gives an empty array rather than null when there is no data, so callers can loop without a
     * null check; the next three getters follow the same pattern.
     */
    public String[] getCategoryIds() {
        String[] list;
        if (chartData != null) {
            list = chartData.getCategoryIds();
        } else {
            list = new String[] {};
        }
        return list;
    }

    public String[] getCategoryNames() {
        String[] list;
        if (chartData != null) {
            list = chartData.getCategories();
        } else {
            list = new String[] {};
        }
        return list;
    }

    public String[] getSeriesIds() {
        String[] list;
        if (chartData != null) {
            list = chartData.getSeriesIds();
        } else {
            list = new String[] {};
        }
        return list;
    }

    public String[] getSeriesNames() {
        String[] list;
        if (chartData != null) {
            list = chartData.getSeries();
        } else {
            list = new String[] {};
        }
        return list;
    }

    /**
     * Zips ids with names by index, e.g. ids {"a","b"} with names {"A","B"} give two parameters,
     * (category, a, A) and (category, b, B). It assumes the names array is at least as long as the
     * ids array.
     */
    public List<DataDimensionParameter> getCategoryParameters() {
        String[] catIds = getCategoryIds();
        String[] catNames = getCategoryNames();
        List<DataDimensionParameter> list = new ArrayList<DataDimensionParameter>();
        for (int i = 0; i < catIds.length; i++) {
            DataDimensionParameter p = new DataDimensionParameter(categoryDimension, catIds[i], catNames[i]);
            list.add(p);
        }
        return list;
    }

    /**
     * Same pairing as getCategoryParameters but tagged with the series dimension; with no data
     * both arrays are empty, so the list is empty.
     */
    public List<DataDimensionParameter> getSeriesParameters() {
        String[] catIds = getSeriesIds();
        String[] catNames = getSeriesNames();
        List<DataDimensionParameter> list = new ArrayList<DataDimensionParameter>();
        for (int i = 0; i < catIds.length; i++) {
            DataDimensionParameter p = new DataDimensionParameter(seriesDimension, catIds[i], catNames[i]);
            list.add(p);
        }
        return list;
    }

    @Override
    public boolean getChartHasData() {
        // Depends only on whether data was attached, not on dataStatus, which is stored
        // separately.
        return chartData != null;
    }

    @Override
    public ChartDataStatus getDataStatus() {
        return dataStatus;
    }

    public void setHasCustomEvents(boolean hasCustomEvents) {
        this.hasCustomEvents = hasCustomEvents;
    }

    public boolean getHasCustomEvents() {
        return this.hasCustomEvents;
    }
}
