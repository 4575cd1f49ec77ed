/*
 * Bundles the inputs and outputs of one IO performance trend view. The database, IO process and
 * date range are fixed by the constructor. The file list and the three chart results (latency
 * score, total wait and per-file wait) are filled in later through setters. The chart results stay
 * null until set, and the getters return whatever was last assigned.
 */
package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.domain.IOProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the IO performance trend chart results for a single database and {@link IOProcess}.
 */
public class IOPerformanceTrendCharts {

    private MonitoredDatabase database;

    private IOProcess ioProcess;

    /**
     * The constructor replaces this two-element default with the caller's array, so its length is
     * whatever was passed. The array is stored and returned as is, so changes the caller makes
     * show through getDateRange.
     */
    private long[] dateRange = new long[2];

    /**
     * Starts as an empty list rather than null, though setFileList can replace it with null.
     */
    private List<DataDimensionParameter> fileList = new ArrayList<DataDimensionParameter>();

    private DataDimensionChartResult latencyScoreChartResult;

    private DataDimensionChartResult totalWaitChartResult;

    private DataDimensionChartResult fileWaitChartResult;

    public IOPerformanceTrendCharts(MonitoredDatabase database, IOProcess ioProcess, long[] dateRange) {
        this.database = database;
        this.ioProcess = ioProcess;
        this.dateRange = dateRange;
    }

    public MonitoredDatabase getDatabase() {
        return database;
    }

    public IOProcess getIoProcess() {
        return ioProcess;
    }

    public long[] getDateRange() {
        return dateRange;
    }

    public List<DataDimensionParameter> getFileList() {
        return fileList;
    }

    public void setFileList(List<DataDimensionParameter> fileList) {
        this.fileList = fileList;
    }

    public DataDimensionChartResult getLatencyScoreChartResult() {
        return latencyScoreChartResult;
    }

    public void setLatencyScoreChartResult(DataDimensionChartResult latencyScoreChartResult) {
        this.latencyScoreChartResult = latencyScoreChartResult;
    }

    public DataDimensionChartResult getTotalWaitChartResult() {
        return totalWaitChartResult;
    }

    public void setTotalWaitChartResult(DataDimensionChartResult totalWaitChartResult) {
        this.totalWaitChartResult = totalWaitChartResult;
    }

    public DataDimensionChartResult getFileWaitChartResult() {
        return fileWaitChartResult;
    }

    public void setFileWaitChartResult(DataDimensionChartResult fileWaitChartResult) {
        this.fileWaitChartResult = fileWaitChartResult;
    }
}
