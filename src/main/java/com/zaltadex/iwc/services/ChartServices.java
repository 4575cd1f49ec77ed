package com.zaltadex.iwc.services;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartResult;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.metrics.MetricLayerChartProperties;
import com.zaltadex.iwc.charts.metrics.MultipleMetricChartResult;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartResult;
import com.zaltadex.iwc.mail.charts.ChartMail;
import com.zaltadex.iwc.reports.MetricReport;

/**
 * <p>
 * An ignite service to create and access all of the charts associated with the application.
 * </p>
 */
public interface ChartServices extends RepositoryAccessingService {

    /**
     * <p>
     * Clears all of the chart results from the results persistence store.
     * </p>
     */
    void clearChartCache();

    /**
     * <p>
     * Enables or disables the chart caching service.
     * </p>
     *
     * @param isEnabled a flag indicating if setting the persistent
     *                  store caching to enabled or not
     */
    void setChartCachingEnabled(boolean isEnabled);

    /**
     * <p>
     * Returns <code>true</code> if chart results are being cached to disk.
     * </p>
     *
     * @return <code>true</code> if chart results are being cached to disk
     */
    boolean isChartCachingEnabled();

    /**
     * <p>
     * Returns the size of the cache in bytes.
     * </p>
     *
     * @return the size of the cache in bytes
     */
    int getChartCacheSize();

    /**
     * <p>
     * Returns the directory location of the chart cache on disk.
     * </p>
     *
     * @return the directory location of the chart cache on disk
     */
    String getChartCacheDirectory();

    /**
     * <p>
     * Creates the chart based on the passed in properties.
     * </p>
     *
     * @param chartProperties base chart properties with no data dimension
     * @return the chart result
     */
    ChartResult generateChart(ChartProperties chartProperties);

    /**
     * <p>
     * Creates the chart based on the include data dimension chart properties.
     * </p>
     *
     * @param chartProperties chart properties with data dimension
     * @return the chart result
     */
    DataDimensionChartResult generateDataDimensionChart(DataDimensionChartProperties chartProperties);

    /**
     * <p>
     * Creates the chart based on the include data dimension chart properties.
     * </p>
     *
     * @param chartProperties chart properties with data dimension
     * @return the chart result
     */
    SingleMetricChartResult generateSingleMetricChart(SingleMetricChartProperties chartProperties);

    /**
     * <p>
     * Creates the chart based on the include data dimension chart properties.
     * </p>
     *
     * @param report metric report definition for the chart to generate
     * @return the chart result
     */
    SingleMetricChartResult generateMetricReportChart(MetricReport report);

    /**
     * <p>
     * Creates the chart based on the include data dimension chart properties.
     * </p>
     *
     * @param chartProperties chart properties with data dimension
     * @return the chart result
     */
    MultipleMetricChartResult generateMetricLayerChart(MetricLayerChartProperties chartProperties);

    /**
     * <p>
     * Creates the chart based on the include data dimension chart properties.
     * </p>
     *
     * @param chartProperties chart properties with data dimension
     * @return the chart result
     */
    IOFileDetailChartResult generateIOFileDetailChart(IOFileDetailChartProperties chartProperties);

    /**
     * <p>
     * Generates a unique chart name.
     * </p>
     *
     * @param chartName the desired name
     * @return a chart name that will be unique
     */
    String getChartFileName(String chartName);

    /**
     * <p>
     * Mails an existing chart to the repository user.
     * </p>
     *
     * @param chartMail charting mail definition
     */
    void mailChart(ChartMail chartMail);
}
