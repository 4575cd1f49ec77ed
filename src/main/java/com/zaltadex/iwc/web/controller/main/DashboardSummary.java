/*
 * Counts alarms for the dashboard by walking the given database groups once, during construction.
 * Totals come from every database; alarm counts come only from databases whose monitor is running
 * or whose repository is in demo mode. Wait time, query, tuning, AG health and the metric
 * categories each add to a critical/warning pair of counters. Each alarm found also records a
 * per-database DbInfo entry under a "dbId|TYPE" key, which isDbCritical, isDbWarning and
 * isDbNormal look up later. The two constructors differ only in which IgniteProduct modes are
 * checked, and whether productMode is set.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.metrics.domain.DefaultMetricCategory;
import com.zaltadex.iwc.waittime.meter.MeterGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Data Structure object that contains counts for all alarm types per DashboardView on the Dashboard Page.
 */
public class DashboardSummary {

	/**
	 * Counts databases licensed for performance, whatever their monitoring status.
	 */
	private int totalDbCount;
	/**
	 * Counts databases that are running or demo mode; only these contribute alarm counts.
	 */
	private int totalMonitoringCount;
	private int totalAgCount;
	private int waitTimeWarningCount;
	private int waitTimeCriticalCount;
	/**
	 * Ends up with the value of the last monitored database processed, not an aggregate of all of
	 * them.
	 */
	private boolean isUsingAnomalyDetection;

	private int queryCriticalCount;
	private int queryWarningCount;
	private int tuningCriticalCount;
	private int tuningWarningCount;

	private int cpuCriticalCount;
	private int cpuWarningCount;
	private int memCriticalCount;
	private int memWarningCount;
	private int diskCriticalCount;
	private int diskWarningCount;
	/**
	 * These two counters are fed both by AG health status and by the AVAILABILITY_GROUPS metric
	 * category.
	 */
	private int agNotHealthyCount;
	private int agPartHealthyCount;
	private int sessCriticalCount;
	private int sessWarningCount;
	private int netCriticalCount;
	private int netWarningCount;

	// This can be null if multiple dashboard views are present
	private IgniteProduct productMode;
	/**
	 * Keys come from buildDbInfoKey, for example "42|CPU". A later put for the same key replaces
	 * the earlier entry.
	 */
	private final HashMap<String, DbInfo> dbInfoMap = new HashMap<>();

	/**
	 * Constructs a Summary of statuses rendered on the Dashboard. 
	 * 
	 * @param view Dashboard view for which the Summary is generated
	 * @param dbGroups Data used for counts are pulled from monitored databases contained in this List
	 */
	public DashboardSummary(IgniteProduct view, List<DisplayDatabaseGroup> dbGroups) {
		
		// Build a Set that contains only the current IgniteProduct mode 
		Set<IgniteProduct> productModes = new HashSet<IgniteProduct>(1);
		// A set holding just the one view, so init checks metrics only for that product.
		// PERFORMANCE-only checks run only when view is PERFORMANCE.
		productModes.add(view);
		init(productModes, dbGroups);
		
		// Set after init; the combined constructor never sets it, which leaves it null.
		this.productMode = view;
	}

	/**
	 * Constructs a Summary of statuses rendered on the DashboardCombined (Performance+Virtualization). The summary keeps 
	 * track of all ignite products.
	 * 
	 * @param dbGroups Data used for counts are pulled from monitored databases contained in this List
	 */
	public DashboardSummary(List<DisplayDatabaseGroup> dbGroups) {
		// Insertion order matters: the metric loops in init stop at the first product with an
		// alarm, so PERFORMANCE is always checked before VIRTUALIZATION.
		Set<IgniteProduct> productModes = new LinkedHashSet<IgniteProduct>(2);
		productModes.add(IgniteProduct.PERFORMANCE);
		productModes.add(IgniteProduct.VIRTUALIZATION);
		init(productModes, dbGroups);
	}
	
	public int getTotalDbCount() {
		return totalDbCount;
	}
	
	public int getTotalMonitoringCount() {
		return totalMonitoringCount;
	}
	
	public int getWaitTimeWarningCount() {
		return waitTimeWarningCount;
	}
	
	public int getWaitTimeCriticalCount() {
		return waitTimeCriticalCount;
	}

	public boolean isUsingAnomalyDetection() {
		return isUsingAnomalyDetection;
	}

	public int getQueryCriticalCount() {
		return queryCriticalCount;
	}

	public int getQueryWarningCount() {
		return queryWarningCount;
	}

	public int getTuningCriticalCount() {
		return tuningCriticalCount;
	}

	public int getTuningWarningCount() {
		return tuningWarningCount;
	}
	
	public int getCpuCriticalCount() {
		return cpuCriticalCount;
	}
	
	public int getCpuWarningCount() {
		return cpuWarningCount;
	}
	
	public int getMemCriticalCount() {
		return memCriticalCount;
	}
	
	public int getMemWarningCount() {
		return memWarningCount;
	}
	
	public int getDiskCriticalCount() {
		return diskCriticalCount;
	}
	
	public int getDiskWarningCount() {
		return diskWarningCount;
	}
	
	public int getSessCriticalCount() {
		return sessCriticalCount;
	}
	
	public int getSessWarningCount() {
		return sessWarningCount;
	}
	
	public int getAgCount() {
		return totalAgCount;
	}
	
	public int getAgNotHealthyCount() {
		return agNotHealthyCount;
	}
	
	public int getAgPartiallyHealthyCount() {
		return agPartHealthyCount;
	}
	
	public int getNetCriticalCount() {
		return netCriticalCount;
	}
	
	public int getNetWarningCount() {
		return netWarningCount;
	}
		
	/**
	 * Returns false when no entry exists, which covers databases that were not monitored and
	 * categories without an alarm.
	 */
	public boolean isDbCritical(Integer dbId, AlarmType type) {
		String dbKey = buildDbInfoKey(dbId, type);
		DbInfo info = dbInfoMap.get(dbKey);
		return (info != null) ? info.isCritical : false;
	}
	
	public boolean isDbWarning(Integer dbId, AlarmType type) {
		String dbKey = buildDbInfoKey(dbId, type);
		DbInfo info = dbInfoMap.get(dbKey);
		return (info != null) ? info.isWarning : false;
	}
	
	/**
	 * Only the DB_INSTANCES entry is ever created with normal set, so this is true only for
	 * (monitored database, DB_INSTANCES).
	 */
	public boolean isDbNormal(Integer dbId, AlarmType type) {
		String dbKey = buildDbInfoKey(dbId, type);
		DbInfo info = dbInfoMap.get(dbKey);
		return (info != null) ? info.isNormal : false;
	}
	
	/**
	 * @return <b>null</b> if this summary was generated for multiple dashboard views
	 */
	public IgniteProduct getProductMode() {
		return productMode;
	}
	

	@Override
	public String toString(){
		
		StringBuilder builder = new StringBuilder();
		// Produces text such as "DB Instance=3/5, Wait Time=1|2, ..." where each pair is
		// critical|warning; for availability groups it is not-healthy|partially-healthy.
		builder.append("DB Instance").append("=").append(totalMonitoringCount).append("/").append(totalDbCount).append(", ");
		builder.append(AlarmType.WAIT_TIME.getDisplayValue()).append("=").append(waitTimeCriticalCount).append("|").append(waitTimeWarningCount).append(", ");
		builder.append(AlarmType.QUERY.getDisplayValue()).append("=").append(queryCriticalCount).append("|").append(queryWarningCount).append(", ");
		builder.append(AlarmType.TUNING.getDisplayValue()).append("=").append(tuningCriticalCount).append("|").append(tuningWarningCount).append(", ");
		builder.append(AlarmType.CPU.getDisplayValue()).append("=").append(cpuCriticalCount).append("|").append(cpuWarningCount).append(", ");
		builder.append(AlarmType.MEMORY.getDisplayValue()).append("=").append(memCriticalCount).append("|").append(memWarningCount).append(", ");
		builder.append(AlarmType.DISK.getDisplayValue()).append("=").append(diskCriticalCount).append("|").append(diskWarningCount).append(", ");
		builder.append(AlarmType.SESSIONS.getDisplayValue()).append("=").append(sessCriticalCount).append("|").append(sessWarningCount).append(", ");
		builder.append("Availability Groups").append("=").append(agNotHealthyCount).append("|").append(agPartHealthyCount).append(", ");
		builder.append(AlarmType.NETWORK.getDisplayValue()).append("=").append(netCriticalCount).append("|").append(netWarningCount);
		
		return builder.toString();
	}
	
	private void init(Set<IgniteProduct> productModes, List<DisplayDatabaseGroup> dbGroups) {

		for (DisplayDatabaseGroup dbGroup : dbGroups) {
			
			for (MonitoredDatabase db : dbGroup.getDatabases()) {
				if (db.getLicenseStatus().isLicensedForPerformance()) {
					totalDbCount++;
				}
				if (db.isAgCluster()) {
					totalAgCount++;
				}
			}
		
			// A second pass over the same databases: the first counted totals for every database,
			// and this one looks only at monitored databases.
			for (MonitoredDatabase db : dbGroup.getDatabases()) {
				if (db.getMonitorStatus() == MonitorStatus.RUNNING || db.getRepository().isDemoMode()) {
					totalMonitoringCount++;
					Integer dbId = db.getId();
					// Marks every monitored database as normal at the instance level, whatever its
					// other alarms.
					dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.DB_INSTANCES), new DbInfo(true, false, false));
					
					MeterGroup meterGroup = db.getActiveMeterGroup();
					if (meterGroup != null) {
						// The warning check runs first, so a meter group that reports warning is
						// counted only as a warning.
						if (meterGroup.isWarning()) {
							waitTimeWarningCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.WAIT_TIME), new DbInfo(false, true, false));
						} else if (meterGroup.isCritical()) {
							waitTimeCriticalCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.WAIT_TIME), new DbInfo(false, false, true));
						}
					}

					isUsingAnomalyDetection = db.isUsingAnomalyDetection();

					// Query, tuning and AG health alarms are read only when PERFORMANCE is among
					// the modes, and the query alarm level is always requested for PERFORMANCE.
					if (productModes.contains(IgniteProduct.PERFORMANCE)) {

						AlarmLevel problemAlarmLevel = db.getProblemAlarmLevel(IgniteProduct.PERFORMANCE);
						if (AlarmLevel.CRITICAL == problemAlarmLevel) {
							queryCriticalCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.QUERY), new DbInfo(false, false, true));
						} else if (AlarmLevel.WARNING == problemAlarmLevel) {
							queryWarningCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.QUERY), new DbInfo(false, true, false));
						}

						AlarmLevel tuningAlarmLevel = db.getTuningAlarmLevel();
						if (tuningAlarmLevel == AlarmLevel.CRITICAL) {
							tuningCriticalCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.TUNING), new DbInfo(false, false, true));
						} else if (tuningAlarmLevel == AlarmLevel.WARNING) {
							tuningWarningCount++;
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.TUNING), new DbInfo(false, true, false));
						}

						AgHealthStatus healthStatus = db.getAgHealthStatus();
						if (healthStatus != null) {
							if (healthStatus == AgHealthStatus.NOT_HEALTHY) {
								agNotHealthyCount++;
								dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.AVAILABILITY_GROUPS), new DbInfo(false, false, true));
							} else if (healthStatus == AgHealthStatus.PARTIALLY_HEALTHY) {
								agPartHealthyCount++;
								dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.AVAILABILITY_GROUPS), new DbInfo(false, true, false));
							}
						}
					}
					
					// Counts come from the first product mode with an alarm, then the loop breaks.
					// Example: in combined mode, a database whose CPU is normal under PERFORMANCE
					// but critical under VIRTUALIZATION adds 1 critical and no warning, while one
					// critical under PERFORMANCE is not checked for VIRTUALIZATION.
					for (IgniteProduct productMode : productModes) {
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.CPU.getName());
						cpuCriticalCount += counter.critical;
						cpuWarningCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.CPU), new DbInfo(counter));
							break;
						}
					}

					for (IgniteProduct productMode : productModes) {
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.MEMORY.getName());
						memCriticalCount += counter.critical;
						memWarningCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.MEMORY), new DbInfo(counter));
							break;
						}
					}

					for (IgniteProduct productMode : productModes) {
						// Disk combines the DISK and DISK_DEVICE categories into one count by
						// taking the more severe of the two levels.
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.DISK.getName(), DefaultMetricCategory.DISK_DEVICE.getName());
						diskCriticalCount += counter.critical;
						diskWarningCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.DISK), new DbInfo(counter));
							break;
						}
					}

					for (IgniteProduct productMode : productModes) {
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.SESSION.getName());
						sessCriticalCount += counter.critical;
						sessWarningCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.SESSIONS), new DbInfo(counter));
							break;
						}
					}

					for (IgniteProduct productMode : productModes) {
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.AVAILABILITY_GROUPS.getName());
						agNotHealthyCount += counter.critical;
						agPartHealthyCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.AVAILABILITY_GROUPS), new DbInfo(counter));
							break;
						}
					}

					for (IgniteProduct productMode : productModes) {
						Counter counter = getCounts(productMode, db, DefaultMetricCategory.NETWORK.getName());
						netCriticalCount += counter.critical;
						netWarningCount += counter.warning;
						if (counter.critical > 0 || counter.warning > 0) {
							dbInfoMap.put(buildDbInfoKey(dbId, AlarmType.NETWORK), new DbInfo(counter));
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns a Counter holding at most one: critical or warning for the category's alarm level in
	 * the given product; any other level leaves both zero.
	 */
	private Counter getCounts(IgniteProduct productModes, MonitoredDatabase target, String metricCategoryName) {
		Counter counter = new Counter();
		AlarmLevel categoryLevel = target.getMetricsAlarmLevel(metricCategoryName, productModes);
		incrementCounter(counter, categoryLevel);
		return counter;
	}
	
	private Counter getCounts(IgniteProduct productModes, MonitoredDatabase target, String metricCategoryName1, String metricCategoryName2) {
		Counter counter = new Counter();
		AlarmLevel categoryLevel1 = target.getMetricsAlarmLevel(metricCategoryName1, productModes);
		AlarmLevel categoryLevel2 = target.getMetricsAlarmLevel(metricCategoryName2, productModes);
		// When neither level is more severe than the other, the second level is used.
		AlarmLevel maxLevel = categoryLevel1.isMoreSevere(categoryLevel2) ? categoryLevel1 : categoryLevel2;
		incrementCounter(counter, maxLevel);
		return counter;
	}
	
	private void incrementCounter(Counter counter, AlarmLevel categoryAlarmLevel) {
		if (categoryAlarmLevel == AlarmLevel.CRITICAL) {
			counter.critical++;
		} else if (categoryAlarmLevel == AlarmLevel.WARNING) {
			counter.warning++;
		}
	}
	
	/**
	 * Holds one database's result for one category, so each field is 0 or 1 when built by
	 * getCounts.
	 */
	private static class Counter {
		int critical;
		int warning;
	}
	
	private static class DbInfo {
		private final boolean isNormal;
		private final boolean isWarning;
		private final boolean isCritical;
		
		DbInfo(boolean normal, boolean warning, boolean critical) {
			this.isNormal = normal;
			this.isWarning = warning;
			this.isCritical = critical;
		}
		
		/**
		 * The flags follow the counter's non-zero fields, and normal is always false.
		 */
		DbInfo(Counter counter) {
			this(false, counter.warning > 0, counter.critical > 0);
		}
	}
	
	/**
	 * The enum's name is used, so the key has the form "7|WAIT_TIME". A null dbId throws
	 * NullPointerException.
	 */
	private String buildDbInfoKey(Integer dbId, AlarmType alarmType) {
		return dbId.toString() + "|" + alarmType;
	}
	
}
