/*
 * Read-only view of the parameters for one file detail chart request. It covers the database and
 * file, the time range, the I/O direction, how top files and typical hours are calculated, the
 * data resolution, and whether average throughput is shown.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartType;
import com.zaltadex.iwc.iostats.domain.IOPerformanceDataResolution;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.TopFileCalculation;

public interface IOFileDetailDataRequest {

  IOFileDetailChartType getChartType();

  MonitoredDatabase getDatabase();

  Integer getDatabaseId();

  Long getFileId();

  long getStartTime();

  long getEndTime();

  IOProcess getIoProcess();

  TopFileCalculation getTopFileCalculation();

  BaselineCalculation getTypicalHourCalculation();

  int getTypicalHourTimeFrameInDays();

  int getTypicalHourPercentile();

  IOPerformanceDataResolution getDataResolution();

  boolean getShowAverageThroughputData();
}
