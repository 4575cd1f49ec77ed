/*
 * Wraps a DataSetStatisticsLite tagged with a file id. Values are added one at a time, and
 * percentile lookups return 0 when no value has been added.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.analysis.utils.DataSetStatisticsLite;

/**
 * Collects the data values for a single file and computes percentiles over them.
 */
public class FileDataSetStatistics {

    private Long fileId;

    private DataSetStatisticsLite dataSet = new DataSetStatisticsLite();

    public FileDataSetStatistics(Long fileId) {
        this.fileId = fileId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void addDataValue(final double value) {
        dataSet.addValue(value);
    }

    public boolean getDataExists() {
        return dataSet.getNumberOfValues() > 0;
    }

    /**
     * For example, asking for the 95th percentile with no values returns 0 without querying the
     * empty data set. Otherwise it uses the Excel-style percentile.
     */
    public double getPercentileValue(int percentile) {
        if (getDataExists()) {
            return dataSet.getPercentileExcel(percentile);
        }
        return 0;
    }
}
