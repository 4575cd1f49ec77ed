/*
 * Evaluates every thresholded metric in the configured METRIC_CATEGORY for the monitored database,
 * its virtual machine and that VM's current host, adding one result per metric keyed by display
 * name. COMPARISON_STATISTIC selects either percentage mode ("PERC") or a statistic. The evaluated
 * window is the alert frequency ending now. Device-level host metrics are fetched per device,
 * restricted to the VM's devices of the metric's type, and summarized by the multi-device
 * overloads. If no data is found, a no-results message says whether thresholds or data were
 * missing; otherwise execution parameters and a resource-page link are added.
 */
package com.zaltadex.iwc.alerts.definitions.metrics;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Alert for a resource metric category. All resource metrics in the category that have thresholds defined are evaluated.
 *
 */
public class MetricCategoryAlert extends AbstractMetricAlertTask {

  public MetricCategoryAlert() {
  }

  @Override
  protected boolean isSingleMetricAlert() {
    // False means every result is keyed by its metric's display name.
    return false;
  }

  @Override
  public boolean containsMultipleResults() {
    return true;
  }

  @Override
  protected void runAlert() throws Exception {
    Map<String, String> parameterMap = getAlertParameterMap();
    String category = parameterMap.get("METRIC_CATEGORY");
    // A missing category is a configuration error and aborts the run.
    if (StringUtils.isEmpty(category)) {
      throw new IllegalStateException("METRIC_CATEGORY parameter not set for Alert [" + getAlertName() + "]");
    }
    // Get the statistic type or the percentage to evaluate with
    int percentageExceeded = 0;
    MetricAlertDataStatistic statisticObject = null;
    String passedStatisticCode = parameterMap.get("COMPARISON_STATISTIC");
    // Any other value, including an absent one, goes to getDataStatisticObject, which throws
    // IllegalStateException for an unknown or null code.
    if ("PERC".equals(passedStatisticCode)) {
      percentageExceeded = getComparisonPercentageParameter(parameterMap);
    } else {
      statisticObject = getDataStatisticObject(passedStatisticCode);
    }
    MonitoredDatabase database = getDatabase();
    List<MetricInstance> instances = getDatabaseMetricDataProvider().getMetricInstances(database, category);
    List<MetricInstance> vmInstances = Collections.emptyList();
    List<MetricInstance> hostInstances = Collections.emptyList();
    Long vmId = database.getVirtualMachineId();
    String vmName = database.getVirtualMachineName();
    Long hostId = database.getVirtualMachineCurrentHostId();
    String hostName = database.getVirtualMachineCurrentHostName();
    // Host metrics are fetched only when a VM ID is known, so a host without a VM is skipped.
    if (vmId != null) {
      vmInstances = getVsphereMetricDataProvider().getMetricInstances(vmId, category, VSphereEntityType.VIRTUAL_MACHINE);
      if (hostId != null) {
        hostInstances = getVsphereMetricDataProvider().getMetricInstances(hostId, category, VSphereEntityType.HOST);
      }
    }
    // Returning here adds no results, so the run reports the base class's UNKNOWN no-results
    // status along with this message.
    if (instances.isEmpty() && vmInstances.isEmpty() && hostInstances.isEmpty()) {
      setNoResultsReturnedMessage("No resource metrics in the category '" + category +
          "' are collected for this monitored instance.");
      return;
    }
    long endTime = System.currentTimeMillis();
    // For example, a 15-minute frequency evaluates the 900000 ms before endTime.
    long startTime = endTime - getAlertFrequencyInMillis();
    boolean metricDataFound = false;
    boolean thresholdsFound = false;
    for (MetricInstance instance : instances) {
      // thresholdsFound lets the final message tell "no thresholds defined" apart from "no data in
      // the window".
      if (!instance.hasThresholds()) {
        continue;
      }
      thresholdsFound = true;
      MetricDataResult result = getDatabaseMetricDataProvider().getMetricDataResult(getDatabase(), instance,
          MetricResolution.DETAIL, startTime, endTime, false);
      boolean dataFound = false;
      if (statisticObject != null) {
        dataFound = processMetricData(result, statisticObject);
      } else {
        dataFound = processMetricData(result, percentageExceeded);
      }
      // The OR keeps the flag true once any metric has yielded data.
      metricDataFound = metricDataFound || dataFound;
    }
    for (MetricInstance instance : vmInstances) {
      if (!instance.hasThresholds()) {
        continue;
      }
      thresholdsFound = true;
      MetricDataResult result = getVsphereMetricDataProvider().getMetricDataResult(vmId, vmName, instance,
          MetricResolution.DETAIL, startTime, endTime);
      boolean dataFound = false;
      if (statisticObject != null) {
        dataFound = processMetricData(result, statisticObject);
      } else {
        dataFound = processMetricData(result, percentageExceeded);
      }
      metricDataFound = metricDataFound || dataFound;
    }
    for (MetricInstance instance : hostInstances) {
      if (!instance.hasThresholds()) {
        continue;
      }
      thresholdsFound = true;
      boolean dataFound = false;
      // The cast requires every host instance from the vSphere provider to be a
      // VSphereMetricInstance; any other type throws ClassCastException.
      VSphereMetricInstance vInstance = (VSphereMetricInstance) instance;
      if (!vInstance.isDeviceLevelMetric()) {
        MetricDataResult result = getVsphereMetricDataProvider().getMetricDataResult(hostId, hostName, instance,
            MetricResolution.DETAIL, startTime, endTime);
        if (statisticObject != null) {
          dataFound = processMetricData(result, statisticObject);
        } else {
          dataFound = processMetricData(result, percentageExceeded);
        }
      } else {
        // Find the guest VM devices for the given type - we have to match them with the device metric data
        Map<VSphereDeviceType, List<VSphereDevice>> deviceMap = getVsphereInventoryService().getDevicesForEntity(vmId,
            VSphereEntityType.VIRTUAL_MACHINE);
        List<VSphereDevice> deviceList = deviceMap.get(vInstance.getDeviceType());
        Set<Long> deviceIds = new HashSet<Long>();
        if (deviceList != null) {
          for (VSphereDevice device : deviceList) {
            deviceIds.add(device.getId());
          }
        }
        Map<Long, MetricDataResult> resultMap = getVsphereMetricDataProvider().getMetricDataResultsForDevices(hostId,
            hostName, instance, MetricResolution.DETAIL, startTime, endTime);
        // This re-reads the same parameter map as the start of the method, so it yields the same
        // percentage or statistic.
        if ("PERC".equals(passedStatisticCode)) {
          // Get percentage comparison parameter
          percentageExceeded = getComparisonPercentageParameter(parameterMap);
          dataFound = processMetricData(instance, resultMap, deviceIds, percentageExceeded);
        } else {
          // Statistic
          statisticObject = getDataStatisticObject(passedStatisticCode);
          dataFound = processMetricData(instance, resultMap, deviceIds, statisticObject);
        }
      }
      metricDataFound = metricDataFound || dataFound;
    }
    if (!metricDataFound) {
      // No metric data found for any of the metrics
      if (!thresholdsFound) {
        StringBuilder builder = new StringBuilder();
        builder.append("No resource metrics in category '").append(category).
            append("' have thresholds defined for the monitored instance.");
        setNoResultsReturnedMessage(builder.toString());
      } else {
        StringBuilder builder = new StringBuilder();
        // The dates are printed with Date.toString formatting.
        builder.append("No resource metric data was found for category '").append(category).append("' from ").
            append(new Date(startTime)).append(" to ").append(new Date(endTime)).append(".");
        setNoResultsReturnedMessage(builder.toString());
      }
    } else {
      addExecutionParameter("Resource Category", category);
      addExecutionParameter("Time Frame Evaluated", getAlertFrequencyFormatted());
      String calculation = null;
      if (statisticObject != null) {
        calculation = StringUtils.capitalize(statisticObject.getDescription()) + " of all data collected in time frame";
      } else {
        // For example, percentage 75 gives "75% of all data collected in time frame meets metric
        // alarm criteria".
        calculation = percentageExceeded + "% of all data collected in time frame meets metric alarm criteria";
      }
      addExecutionParameter("Calculation", calculation);
      // The category name is used as the resource-page tab.
      addResourcePageLink(category);
    }

  }

}
