/*
 * Maps a statistic code (AVG, MED, MAX or MIN) to a description and to the matching
 * DataSetStatistics getter. The constructor throws IllegalArgumentException for any other code,
 * including null. As a result, calculateStatistic on a constructed instance always returns from
 * one of its four branches.
 */
package com.zaltadex.iwc.alerts.definitions.metrics;

import com.zaltadex.iwc.analysis.utils.DataSetStatistics;

/**
 * Statistic (average, median, maximum or minimum) used to evaluate metric data.
 *
 */
public class MetricAlertDataStatistic {
  
  private String code;
  private String description;

  MetricAlertDataStatistic(String code) {
    this.code = code;
    if ("AVG".equals(code)) {
      description = "average";
    } else if ("MED".equals(code)) {
      description = "median";
    } else if ("MAX".equals(code)) {
      description = "maximum";
    } else if ("MIN".equals(code)) {
      description = "minimum";
    }
    // An unmatched or null code leaves description null, and that is the signal to reject it.
    if (description == null) {
      throw new IllegalArgumentException("Invalid Statistic Code [" + code + "]");
    }
  }

  double calculateStatistic(DataSetStatistics datasetStats) {
    if ("AVG".equals(code)) {
      return datasetStats.getAverage();
    } else if ("MED".equals(code)) {
      return datasetStats.getMedian();
    } else if ("MAX".equals(code)) {
      return datasetStats.getMaximum();
    } else if ("MIN".equals(code)) {
      return datasetStats.getMinimum();
    }
    throw new IllegalStateException();
  }
  
  String getDescription() {
    return description;
  }
  
}
