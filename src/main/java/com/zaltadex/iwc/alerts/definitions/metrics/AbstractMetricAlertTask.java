/*
 * Turns metric data points into alarm levels and messages, which it reports through
 * addResultValue. In percentage mode it counts the points over the critical or warning thresholds
 * and compares their share with a percentage. In statistic mode it reduces the points to one value
 * through MetricAlertDataStatistic and tests that value against the thresholds. Each mode has a
 * single-result overload and a multi-device overload; the multi-device form rolls per-device
 * outcomes into one summary, and hands off to the single-result form when exactly one entity ID is
 * given. isSingleMetricAlert decides whether results are added unnamed or keyed by the metric's
 * display name.
 */
package com.zaltadex.iwc.alerts.definitions.metrics;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.AlarmLevelAlertResultValue;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.link.DpaLink;
import com.telletix.dpa.link.RawDpaLink;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class for metric data alerts. Each subclass determines the metrics to evaluate.
 *
 */
public abstract class AbstractMetricAlertTask extends AbstractAlertTask {

  /**
   * A value set by a subclass to explain an empty run. When it is null or blank, the superclass
   * message is used instead.
   */
  private String noResultsMessage;

  @Override
  public AlertResultType getResultType() {
    return AlertResultType.ALARMLEVEL;
  }
  
  @Override
  public boolean requiresMetricDataAccess() {
    return true;
  }
  
  protected void setNoResultsReturnedMessage(String message) {
    this.noResultsMessage = message;
  }

  @Override
  public String getNoResultsReturnedMessage() {
    if (StringUtils.hasText(noResultsMessage)) {
      return noResultsMessage;
    }
    return super.getNoResultsReturnedMessage();
  }
  
  @Override
  public AlertStatus getStatusForNoResultsReturned() {
    // A run with no results is reported as UNKNOWN rather than as normal.
    return AlertStatus.UNKNOWN;
  }

  protected abstract boolean isSingleMetricAlert();

  protected MetricAlertDataStatistic getDataStatisticObject(String statisticParameter) {
    try {
      return new MetricAlertDataStatistic(statisticParameter);
    } catch (IllegalArgumentException e) {
      // A null code also ends up here, because the constructor matches no code and throws.
      throw new IllegalStateException("Invalid COMPARISON_STATISTIC parameter [" + statisticParameter + "] for Alert [" +
          getAlertName() + "]");
    }
  }

  protected int getComparisonPercentageParameter(Map<String, String> parameterMap) {
    // The default of 75 is kept when COMPARISON_PERCENT is absent or non-numeric; parseInt(null)
    // throws NumberFormatException, which the handler logs.
    int percentage = 75;
    String percentageStr = parameterMap.get("COMPARISON_PERCENT");
    try {
      percentage = Integer.parseInt(percentageStr);
    } catch (Exception e) {
      logger.warn("Invalid COMPARISON_PERCENT parameter value [{}] for alert [{}]", percentageStr, getAlertName());
    }
    return percentage;
  }

  protected boolean processMetricData(MetricInstance metricInstance, Map<Long, MetricDataResult> instanceResults,
      Collection<Long> entityIds, int percentage) {
    // Returning false means nothing was evaluated and no result was added.
    if (instanceResults.isEmpty() || entityIds.isEmpty()) {
      return false;
    }
    // With one entity ID the output is the single-result percentage message rather than a device
    // count. If that ID has no entry in the map, the method returns false.
    if (entityIds.size() == 1) {
      // Simplified alert single object
      for (Long objectId : entityIds) {
        MetricDataResult result = instanceResults.get(objectId);
        if (result != null) {
          return processMetricData(result, percentage);
        }
      }
      return false;
    }
    boolean anyDataFound = false;
    int criticalObjects = 0;
    int warningObjects = 0;
    int totalObjects = 0;
    for (Map.Entry<Long, MetricDataResult> entry : instanceResults.entrySet()) {
      // Results for entities outside entityIds are ignored, and IDs with no result are simply
      // never visited.
      if (!entityIds.contains(entry.getKey())) {
        continue;
      }
      MetricDataResult result = entry.getValue();
      List<MetricDataPoint> datapoints = result.getMetricsDataPoints(0);
      if (datapoints.isEmpty()) {
        continue;
      }
      anyDataFound = true;
      totalObjects++;
      int totalDatapoints = 0;
      int criticalDatapoints = 0;
      int warningDatapoints = 0;
      for (MetricDataPoint dataPoint : datapoints) {
        // Separator points are skipped entirely and do not count toward the total.
        if (!dataPoint.isSeparator()) {
          totalDatapoints++;
          if (result.isCritical(dataPoint.getValue())) {
            // A critical point also counts as a warning, so the warning share means "warning or
            // worse".
            criticalDatapoints++;
            warningDatapoints++;
          } else if (result.isWarning(dataPoint.getValue())) {
            warningDatapoints++;
          }
        }
      }
      // Store values for each device to calculate summary level
      if (totalDatapoints > 0) {
        double criticalPercentage = 100.0 * criticalDatapoints / totalDatapoints;
        // Example with percentage 75: 8 critical points out of 10 is 80%, so the device is
        // critical. With 5 critical and 3 warning points, critical is 50% but warning is 80%, so
        // the device is a warning.
        if (criticalPercentage >= percentage) {
          criticalObjects++;
        } else {
          double warningPercentage = 100.0 * (warningDatapoints) / totalDatapoints;
          if (warningPercentage >= percentage) {
            warningObjects++;
          }
        }
      }
    }
    if (anyDataFound) {
      AlarmLevel alarmLevel = null;
      String message = null;
      // One critical device makes the whole summary critical, for example "1 of 4 devices in
      // critical state".
      if (criticalObjects > 0) {
        alarmLevel = AlarmLevel.CRITICAL;
        message = criticalObjects + " of " + totalObjects + " devices in critical state";
      } else if (warningObjects > 0) {
        alarmLevel = AlarmLevel.WARNING;
        message = warningObjects + " of " + totalObjects + " devices in warning state";
      } else {
        alarmLevel = AlarmLevel.NORMAL;
        message = "All " + totalObjects + " devices in normal state";
      }
      if (isSingleMetricAlert()) {
        addResultValue(new AlarmLevelAlertResultValue(alarmLevel, message));
      } else {
        addResultValue(metricInstance.getDisplayName(), new AlarmLevelAlertResultValue(alarmLevel, message));
      }

    }
    // Returns true once any selected device had points, even if no threshold was crossed.
    return anyDataFound;
  }

  protected boolean processMetricData(MetricDataResult result, int percentage) {
    List<MetricDataPoint> datapoints = result.getMetricsDataPoints(0);
    if (datapoints.isEmpty()) {
      return false;
    }
    int totalDatapoints = 0;
    int criticalDatapoints = 0;
    int warningDatapoints = 0;
    for (MetricDataPoint dataPoint : datapoints) {
      if (!dataPoint.isSeparator()) {
        totalDatapoints++;
        if (result.isCritical(dataPoint.getValue())) {
          criticalDatapoints++;
          warningDatapoints++;
        } else if (result.isWarning(dataPoint.getValue())) {
          warningDatapoints++;
        }
      }
    }
    // If every point is a separator, the level stays NORMAL and the message stays null.
    AlarmLevel alarmLevel = AlarmLevel.NORMAL;
    double percentageExceeded = 0;
    double warningPercentageExceeded = 0;
    if (totalDatapoints > 0) {
      percentageExceeded = 100.0 * criticalDatapoints / totalDatapoints;
      warningPercentageExceeded = 100.0 * (warningDatapoints) / totalDatapoints;
      // The comparison uses >=, so an exactly equal share triggers. For example, 3 critical points
      // out of 4 is 75%, which against 75 gives CRITICAL.
      if (percentageExceeded >= percentage) {
        alarmLevel = AlarmLevel.CRITICAL;
      } else if (warningPercentageExceeded >= percentage) {
        alarmLevel = AlarmLevel.WARNING;
      }
    }
    String message = null;
    if (alarmLevel == AlarmLevel.CRITICAL) {
      message = NumberUtils.formatNumber(percentageExceeded) + "% of data values were in critical state";
    } else if (alarmLevel == AlarmLevel.WARNING) {
      message = NumberUtils.formatNumber(warningPercentageExceeded) + "% of data values were in warning state";
    } else if (totalDatapoints > 0) {
      if (warningDatapoints == 0) {
        message = "No data values were in warning or critical state";
      } else {
        message = "Only " + NumberUtils.formatNumber(warningPercentageExceeded) +
            "% of data values were in warning or critical state";
      }
    }
    if (isSingleMetricAlert()) {
      addResultValue(new AlarmLevelAlertResultValue(alarmLevel, message));
    } else {
      addResultValue(result.getMetricInstance().getDisplayName(),
          new AlarmLevelAlertResultValue(alarmLevel, message));
    }
    // Returns true even when every point was a separator, because a result value was still added.
    return true;
  }

  protected boolean processMetricData(MetricInstance metricInstance, Map<Long, MetricDataResult> instanceResults,
      Collection<Long> entityIds, MetricAlertDataStatistic statistic) {
    if (instanceResults.isEmpty() || entityIds.isEmpty()) {
      return false;
    }
    if (entityIds.size() == 1) {
      // Simplified alert single object
      for (Long objectId : entityIds) {
        MetricDataResult result = instanceResults.get(objectId);
        if (result != null) {
          return processMetricData(result, statistic);
        }
      }
      return false;
    }
    boolean anyDataFound = false;
    int criticalObjects = 0;
    int warningObjects = 0;
    int totalObjects = 0;
    for (Map.Entry<Long, MetricDataResult> entry : instanceResults.entrySet()) {
      if (!entityIds.contains(entry.getKey())) {
        continue;
      }
      MetricDataResult result = entry.getValue();
      List<MetricDataPoint> datapoints = result.getMetricsDataPoints(0);
      if (datapoints.isEmpty()) {
        continue;
      }
      anyDataFound = true;
      totalObjects++;
      DataSetStatistics statisticObject = new DataSetStatistics();
      for (MetricDataPoint dataPoint : datapoints) {
        if (!dataPoint.isSeparator()) {
          statisticObject.addValue(dataPoint.getValue());
        }
      }
      // The statistic is computed over one device's non-separator values and compared with that
      // device's own thresholds.
      double passedStatisticValue = statistic.calculateStatistic(statisticObject);
      if (result.isCritical(passedStatisticValue)) {
        criticalObjects++;
      } else if (result.isWarning(passedStatisticValue)) {
        warningObjects++;
      }
    }
    if (anyDataFound) {
      AlarmLevel alarmLevel = null;
      String message = null;
      if (criticalObjects > 0) {
        alarmLevel = AlarmLevel.CRITICAL;
        message = criticalObjects + " of " + totalObjects + " devices in critical state";
      } else if (warningObjects > 0) {
        alarmLevel = AlarmLevel.WARNING;
        message = warningObjects + " of " + totalObjects + " devices in warning state";
      } else {
        alarmLevel = AlarmLevel.NORMAL;
        message = "All " + totalObjects + " devices in normal state";
      }
      if (isSingleMetricAlert()) {
        addResultValue(new AlarmLevelAlertResultValue(alarmLevel, message));
      } else {
        addResultValue(metricInstance.getDisplayName(), new AlarmLevelAlertResultValue(alarmLevel, message));
      }

    }
    return anyDataFound;
  }

  protected boolean processMetricData(MetricDataResult result, MetricAlertDataStatistic statistic) {
    List<MetricDataPoint> datapoints = result.getMetricsDataPoints(0);
    if (datapoints.isEmpty()) {
      return false;
    }
    DataSetStatistics statisticObject = new DataSetStatistics();
    for (MetricDataPoint dataPoint : datapoints) {
      if (!dataPoint.isSeparator()) {
        statisticObject.addValue(dataPoint.getValue());
      }
    }
    double passedStatisticValue = statistic.calculateStatistic(statisticObject);
    AlarmLevel alarmLevel = null;
    // The critical check runs first, so a value over both thresholds is reported as CRITICAL.
    if (result.isCritical(passedStatisticValue)) {
      alarmLevel = AlarmLevel.CRITICAL;
    } else if (result.isWarning(passedStatisticValue)) {
      alarmLevel = AlarmLevel.WARNING;
    } else {
      alarmLevel = AlarmLevel.NORMAL;
    }
    MetricInstance metricInstance = result.getMetricInstance();
    StringBuilder builder = new StringBuilder();
    // The message is the formatted value, then the units if any, then the statistic description in
    // parentheses, for example the value followed by " (average)".
    builder.append(NumberUtils.formatNumber(passedStatisticValue, true));
    if (StringUtils.hasText(metricInstance.getUnits())) {
      builder.append(" ").append(metricInstance.getUnits());
    }
    builder.append(" (").append(statistic.getDescription()).append(")");
    if (isSingleMetricAlert()) {
      addResultValue(new AlarmLevelAlertResultValue(alarmLevel, builder.toString()));
    } else {
      addResultValue(metricInstance.getDisplayName(), new AlarmLevelAlertResultValue(alarmLevel, builder.toString()));
    }
    return true;
  }

  /**
   * Adds both the resource-charts notification link and the DPA raw link. It adds neither when
   * ServerInfoUtils.getUrl returns null.
   */
  protected void addResourcePageLink(String tab) {
    String serverUrl = ServerInfoUtils.getUrl();
    if (serverUrl == null) {
      return;
    }
    StringBuilder urlString = new StringBuilder(serverUrl);
    urlString.append("/ng/metrics?db_id=").append(getDatabase().getId());
    urlString.append("&tab=");
    // Only spaces are encoded, as %20; other characters pass through unchanged. For example, "Disk
    // IO" becomes "Disk%20IO". split drops trailing empty parts, so trailing spaces vanish.
    String[] parts = tab.split(" ");
    StringBuilder tabStringBuilder = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      tabStringBuilder.append(parts[i]);
      if (i != parts.length - 1) {
        tabStringBuilder.append("%20");
      }
    }
    String tabString = tabStringBuilder.toString();
    urlString.append(tabString);
    urlString.append("&pm=P");
    addNotificationLink("View Resource Charts", urlString.toString());
    // The raw link receives the same space-encoded tab string as the URL.
    addDpaRawLink(new RawDpaLink(DpaLink.RESOURCE_METRICS, getDatabase().getId(), tabString));
  }

}
