/*
 * Checks one resource metric, named by the METRIC alert parameter, over a window that ends now and
 * spans one alert frequency. runAlert parses the parameter into an entity type, a metric key and a
 * metric hash. It then resolves the metric instance, either from the database provider or from the
 * vSphere provider for the linked VM or that VM's current host. Detail-resolution data for the
 * window goes to the inherited processMetricData overloads, which decide whether an alert is
 * raised. A missing VM or host link, an uncollected metric or a metric without thresholds ends the
 * run early with a no-results message rather than an exception.
 */
package com.zaltadex.iwc.alerts.definitions.metrics;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleMetricAlert extends AbstractMetricAlertTask {
	
	@Override
	protected boolean isSingleMetricAlert() {
		return true;
	}
	
	@Override
	protected void runAlert() throws Exception {
		Map<String, String> alertParameterMap = getAlertParameterMap();
		String parameter = alertParameterMap.get("METRIC");
		if (StringUtils.isEmpty(parameter)) {
			throw new IllegalStateException("METRIC parameter not set for Alert [" + getAlertName() + "]");
		}
		// METRIC is pipe-delimited as entity key, metric key and hash, and split takes a regex, so
		// the pipe is escaped; for example "key|name|123" gives three parts. A missing or
		// non-numeric third part becomes an IllegalStateException through the catch below.
		String[] metricParams = parameter.split("\\|");
		MonitoredEntityType entityType = MonitoredEntityType.fromKey(metricParams[0]);
		if (entityType == null) {
			throw new IllegalStateException("Invalid Entity Type Key in METRIC parameter [" + parameter + "]");
		}
		String metricKey = metricParams[1];
		Long metricHash = null;
		try {
			metricHash = Long.valueOf(metricParams[2]);
		} catch (Exception e) {
			throw new IllegalStateException("Invalid Metric Hash in METRIC parameter [" + parameter + "]");
		}
		Long virtualMachineId = null;
		Long hostOrVmId = null;
		String hostOrVmName = null;
		MetricInstance metric;
		boolean isDeviceLevelMetric = false;
		// Database metrics are looked up against the monitored database itself. Every other entity
		// type goes through vSphere, using either the VM id or the id of the VM's current host.
		if (entityType == MonitoredEntityType.DATABASE) {
			metric = getDatabaseMetricDataProvider().getMetricInstanceByHash(getDatabase(), metricHash);
		} else {
			virtualMachineId = getDatabase().getVirtualMachineId();
			if (entityType == MonitoredEntityType.VSPHERE_VM) {
				hostOrVmId = virtualMachineId;
				if (hostOrVmId == null) {
					setNoResultsReturnedMessage("The monitored instance is not currently linked to a virtual machine.");
					return;
				}
				hostOrVmName = getDatabase().getVirtualMachineName();
			} else {
				hostOrVmId = getDatabase().getVirtualMachineCurrentHostId();
				if (hostOrVmId == null) {
					// Checks which link is missing, so the message says whether there is no VM at
					// all or only no known host.
					if (getDatabase().getVirtualMachineId() == null) {
						setNoResultsReturnedMessage("The monitored instance is not currently linked to a virtual machine.");
					} else {
						setNoResultsReturnedMessage("The host for the virtual machine on which the monitored instance resides is not known.");
					}
					return;
				}
				hostOrVmName = getDatabase().getVirtualMachineCurrentHostName();
			}
			metric = getVsphereMetricDataProvider().getMetricInstanceByHash(hostOrVmId, metricHash);
			// Only vSphere instances can be device-level, so the cast is made only on this branch;
			// the flag selects the per-device evaluation below.
			if (metric != null) {
				isDeviceLevelMetric = ((VSphereMetricInstance)metric).isDeviceLevelMetric();
			}
		}
		if (metric == null) {
			setNoResultsReturnedMessage("The resource metric [" + metricKey + "] is not collected for the monitored instance.");
			return;
		}
		// A metric without thresholds has nothing to compare against, so the run stops here.
		if (!metric.hasThresholds()) {
			setNoResultsReturnedMessage("The resource metric [" + metricKey + "] has no thresholds defined for the monitored instance.");
			return;
		}
		long endTime = System.currentTimeMillis();
		// The window is exactly one alert period back from now; for example, a 15-minute frequency
		// gives 900000 ms, so endTime 1000000 yields startTime 100000.
		long startTime = endTime - getAlertFrequencyInMillis();
		String compStat = alertParameterMap.get("COMPARISON_STATISTIC");
		MetricAlertDataStatistic compStatObj = null;
		int compPer = 0;
		boolean hasAlert;
		if (isDeviceLevelMetric) {
			VSphereDeviceType deviceType = ((VSphereMetricInstance)metric).getDeviceType();
			// Devices are always read from the VM, even for a host-level metric. A device type
			// with no entry yields null, which leaves the id set empty.
			List<VSphereDevice> devices = getVsphereInventoryService().getDevicesForEntity(virtualMachineId, VSphereEntityType.VIRTUAL_MACHINE).get(deviceType);
			Set<Long> deviceIds = new HashSet<>();
			if (devices != null) {
				for (VSphereDevice device : devices) {
					deviceIds.add(device.getId());
				}
			}
			Map<Long, MetricDataResult> dataResults = getVsphereMetricDataProvider().getMetricDataResultsForDevices(hostOrVmId, hostOrVmName, metric, MetricResolution.DETAIL, startTime, endTime);
			// Only the exact value "PERC" selects percentage mode; any other value, including
			// null, is passed to getDataStatisticObject. In PERC mode compStatObj stays null, and
			// the calculation text below depends on that.
			if ("PERC".equals(compStat)) {
				compPer = getComparisonPercentageParameter(alertParameterMap);
				hasAlert = processMetricData(metric, dataResults, deviceIds, compPer);
			} else {
				compStatObj = getDataStatisticObject(compStat);
				hasAlert = processMetricData(metric, dataResults, deviceIds, compStatObj);
			}
		} else {
			MetricDataResult dataResult = null;
			if (entityType == MonitoredEntityType.DATABASE) {
				dataResult = getDatabaseMetricDataProvider().getMetricDataResult(getDatabase(), metric, MetricResolution.DETAIL, startTime, endTime, false);
			} else {
				dataResult = getVsphereMetricDataProvider().getMetricDataResult(hostOrVmId, hostOrVmName, metric, MetricResolution.DETAIL, startTime, endTime);
			}
			if ("PERC".equals(compStat)) {
				compPer = getComparisonPercentageParameter(alertParameterMap);
				hasAlert = processMetricData(dataResult, compPer);
			} else {
				compStatObj = getDataStatisticObject(compStat);
				hasAlert = processMetricData(dataResult, compStatObj);
			}
		}
		if (hasAlert) {
			addExecutionParameter("Resource", metric.getDisplayName());
			addExecutionParameter("Resource Category", metric.getCategory());
			addExecutionParameter("Time Frame Evaluated", getAlertFrequencyFormatted());
			addResourcePageLink(metric.getCategory());
			// A non-null compStatObj means statistic mode ran; otherwise the percentage is
			// reported, so compPer 80 gives "80% of all data collected in time frame meets metric
			// alarm criteria".
			String calculation = compStatObj != null ?
					StringUtils.capitalize(compStatObj.getDescription()) + " of all data collected in time frame" :
						compPer + "% of all data collected in time frame meets metric alarm criteria";
			addExecutionParameter("Calculation", calculation);
		} else {
			StringBuilder noResultsMsg = new StringBuilder();
			noResultsMsg.append("No data was found for resource metric [").append(metric.getDisplayName()).append("] ");
			noResultsMsg.append("from ").append(new Date(startTime)).append(" to ").append(new Date(endTime)).append(".");
			setNoResultsReturnedMessage(noResultsMsg.toString());
		}
	}

}
