/*
 * Resolves the chart cache directory and a temp subdirectory under it in init, which must run
 * before either getter returns anything but null, and deletes cached chart files on request. If
 * the temp directory cannot be created, its path is set to null, so callers of
 * getTempChartFilePath must handle null.
 */
package com.zaltadex.iwc.charts.cache.dao;

import com.zaltadex.iwc.utils.FileCacheUtils;
import com.zaltadex.iwc.utils.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartCacheDaoImpl implements ChartCacheDao {
  private static final Logger LOGGER = LoggerFactory.getLogger(ChartCacheDaoImpl.class);

    private String chartFilePath;
    private String tempChartFilePath;

    public void init() {
        chartFilePath = FileCacheUtils.buildFileCachePath("charts");
        // The suffix is appended directly, so this is a subdirectory only when the cache path
        // already ends in a separator.
        tempChartFilePath = chartFilePath + "temp/";
        if (!FileUtils.createDirectory(tempChartFilePath)) {
            LOGGER.warn("Could not create temp chart file directory [{}]",
                tempChartFilePath);
            tempChartFilePath = null;
        }
    }

    @Override
    public String getChartFilePath() {
        return chartFilePath;
    }

    @Override
    public String getTempChartFilePath() {
        return tempChartFilePath;
    }

    @Override
    public void clearCache() {
        try {
            LOGGER.info("Removing all chart files from {}", chartFilePath);
            // The "ignite" argument is passed through unchanged; any exception is logged and
            // swallowed, so a failed clear does not reach the caller.
            FileUtils.deleteFilesFromDirectory(chartFilePath, "ignite");
        } catch (Exception e) {
            LOGGER.warn("Error clearing chart cache directory [{}]: {}", chartFilePath, e);
        }
    }
}
