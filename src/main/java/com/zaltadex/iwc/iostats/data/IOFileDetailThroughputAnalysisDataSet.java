/*
 * Gathers what a throughput analysis chart needs for one file: latency, throughput and average
 * throughput series, warning and critical latency thresholds for one I/O direction, and a
 * throughput marker. The marker is computed as a side effect of setThroughputData. It stays null
 * until a call supplies at least ten points.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.utils.DataSetStatisticsLite;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.LatencyThreshold;

import java.util.List;

public class IOFileDetailThroughputAnalysisDataSet extends IOFileDetailDataSet {

  private IOFileDetailTimeseriesData latencyData;
  private IOFileDetailTimeseriesData throughputData;
  private IOFileDetailTimeseriesData averageThroughputData;

  private LatencyThreshold warningThreshold;
  private LatencyThreshold criticalThreshold;
  private Double throughputMarker;

  public IOFileDetailThroughputAnalysisDataSet(DatabaseFile file) {
    super(file);
  }

  public void setLatencyData(IOFileDetailTimeseriesData latencyData) {
    this.latencyData = latencyData;
  }

  public void setThroughputData(IOFileDetailTimeseriesData throughputData) {
    this.throughputData = throughputData;

    List<TimeSeriesDataPoint> dataPoints = throughputData.getDataPoints();
    // With fewer than ten points, no marker is computed. A later call with too few points also
    // keeps the marker from any earlier call rather than clearing it.
    if (dataPoints.size() >= 10) {
      DataSetStatisticsLite stats = new DataSetStatisticsLite();
      for (TimeSeriesDataPoint dataPoint : dataPoints) {
        stats.addValue(dataPoint.getValue());
      }
      // The marker is the 85th percentile of all throughput values, as computed by the statistics
      // helper's Excel-named percentile method.
      throughputMarker = stats.getPercentileExcel(85D);
    }
  }

  public void setAverageThroughputData(IOFileDetailTimeseriesData throughputData) {
    this.averageThroughputData = throughputData;
  }

  public void setLatencyThresholds(IOThreshold thresholds, IOProcess ioProcess) {
    // Both thresholds are looked up for the same I/O direction, so calling this again with another
    // direction replaces both.
    warningThreshold = thresholds.getThreshold(ioProcess, AlarmLevel.WARNING);
    criticalThreshold = thresholds.getThreshold(ioProcess, AlarmLevel.CRITICAL);
  }

  public IOFileDetailTimeseriesData getLatencyData() {
    return latencyData;
  }

  public IOFileDetailTimeseriesData getThroughputData() {
    return throughputData;
  }

  public IOFileDetailTimeseriesData getAverageThroughputData() {
    return averageThroughputData;
  }

  public LatencyThreshold getWarningThreshold() {
    return warningThreshold;
  }

  public LatencyThreshold getCriticalThreshold() {
    return criticalThreshold;
  }
  
  public Double getThroughputMarker() {
    // Returns null until setThroughputData has received at least ten points.
    return throughputMarker;
  }

}
