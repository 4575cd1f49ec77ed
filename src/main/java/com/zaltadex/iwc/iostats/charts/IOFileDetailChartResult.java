package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.AbstractChartResult;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.charts.cache.CachedChart;
import com.zaltadex.iwc.data.DataValueType;

/**
 * Result of rendering a file detail chart, either built from a cached image or carrying only a
 * data status when no image exists.
 */
public class IOFileDetailChartResult extends AbstractChartResult {

    /**
     * The status of the data for the chart.
     */
    private ChartDataStatus dataStatus = ChartDataStatus.DATA_EXISTS;

    /**
     * The chart title.
     */
    private ChartTitle chartTitle;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getChartHasData() {
        // Any status other than DATA_EXISTS means the chart has no data to show.
        return dataStatus == ChartDataStatus.DATA_EXISTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartDataStatus getDataStatus() {
        return dataStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataValueType getDataValueType() {
        return DataValueType.IO_PERFORMANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChartDescription() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "IOFileDetailChartResult [id=" + getId() + ", imageFile=" + getImageFilePath() + ", imageMapName=" +
                getImageMapName() + ", imageMapFile=" + getImageMapFileName() + ", height=" + getImageHeight() +
                ", width=" + getImageWidth() + "]";
    }

    /**
     * Initializes the chart result with a cached chart.
     *
     * @param id the ID for the chart result
     * @param properties the chart properties
     * @param cachedChart the cached chart
     */
    public IOFileDetailChartResult(String id, IOFileDetailChartProperties properties, CachedChart cachedChart) {
        // Image file, map and size are all copied from the cached chart, so this result points to
        // the cached files instead of drawing again.
        this.id = id;
        this.imageFilePath = cachedChart.getImageFileName();
        this.imageMapFileName = cachedChart.getImageMapFileName();
        this.imageMapName = cachedChart.getImageMapName();
        this.imageWidth = cachedChart.getImageWidth();
        this.imageHeight = cachedChart.getImageHeight();
        // The title comes from the properties, not the cache, so it reflects the current title
        // settings.
        this.chartTitle = properties.getChartAttributes().getChartTitle();
    }

    /**
     * Initialize the chart result with no image or HTML map file name and the supplied data status.
     *
     * @param properties the chart properties
     * @param dataStatus the data status for the chart
     */
    public IOFileDetailChartResult(IOFileDetailChartProperties properties, ChartDataStatus dataStatus) {
        // This result has no id or image fields, so callers should check getChartHasData before
        // using them.
        this.dataStatus = dataStatus;
        this.chartTitle = properties.getChartAttributes().getChartTitle();
    }
}
