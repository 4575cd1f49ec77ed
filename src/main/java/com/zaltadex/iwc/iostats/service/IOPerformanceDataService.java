package com.zaltadex.iwc.iostats.service;

import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartResult;
import com.zaltadex.iwc.iostats.charts.IOPerformanceTrendCharts;
import com.zaltadex.iwc.iostats.data.FileDetailTabData;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;

/**
 * Retrieves I/O Performance Statistics information for a given database.
 *
 */
public interface IOPerformanceDataService extends RepositoryAccessingService {

    /**
     * Returns the top files ordered by score in descending order.
     *
     * @param monitoredDatabase The database being monitored
     * @param ioProcess     The type of IO process
     * @param startTime         Start time of the time span for statistic collection
     * @param endTime           End time of the time span for statistic collection
     *
     * @return The top files ordered by score (desc)
     *
     * @see #getFileParameter
     */
    public List<DataDimensionParameter> getTopFilesByScore(MonitoredDatabase monitoredDatabase, IOProcess ioProcess, long startTime, long endTime);

    /**
     * Retrieves the file information as needed by the
     * {@link IOPerformanceDataService#getTopFilesByScore(MonitoredDatabase, IOProcess, long, long)} function.
     *
     * @param monitoredDatabase The database being monitored
     * @param fileId            The ID of the file
     */
    public DataDimensionParameter getFileParameter(MonitoredDatabase monitoredDatabase, Long fileId);

    /**
     * Returns the trend charts for the given database and IO process.
     *
     * @param monitoredDatabase The database being monitored
     * @param ioProcess         The type of IO process
     * @param startTime         Start time of the time span for statistic collection
     * @param endTime           End time of the time span for statistic collection
     */
    public IOPerformanceTrendCharts getIOPerformanceTrendCharts(MonitoredDatabase monitoredDatabase, IOProcess ioProcess,
                                                                long startTime, long endTime,
                                                                ChartSize chartSize, boolean showTitle);

    /**
     * Returns the trend chart properties for a given time range.
     *
     * @param monitoredDatabase The database being monitored
     * @param ioProcess         The type of IO process
     * @param startTime         Start time of the time span
     * @param endTime           End time of the time span
     */
    public List<TrendChartProperties> getIOPerformanceTrendChartProperties(MonitoredDatabase monitoredDatabase,
                                                                           IOProcess ioProcess, long startTime, long endTime);

    /**
     * Generates a drill-down chart based on file details.
     *
     * @param chartProperties The properties of the chart to generate.
     * @return The chart result for the given properties.
     */
    public IOFileDetailChartResult getFileDetailChart(IOFileDetailChartProperties chartProperties);

    /**
     * Generates the file detail chart for the wait data display.
     *
     * @param targetDatabase Database instance to query.
     * @param fileId         The ID of the file whose wait times to get.
     * @param startTime      The start timestamp (ms).
     * @param endTime        The end timestamp (ms).
     * @param chartSize      Indication of the chart size / aspect ratio to request.
     */
    public DataDimensionChartResult getFileDetailWaitTimeChart(MonitoredDatabase targetDatabase, Long fileId, long startTime, long endTime, ChartSize chartSize);

    /**
     * Returns the data for the file detail tab.
     *
     * @param targetDatabase Database instance to query
     * @param fileId         The ID of the file.
     * @param startTime      Beginning of the timeframe to query.
     * @param endTime        The end of the timeframe to query.
     */
    public FileDetailTabData getFileDetailTabData(MonitoredDatabase targetDatabase, Long fileId, long startTime, long endTime);
}
