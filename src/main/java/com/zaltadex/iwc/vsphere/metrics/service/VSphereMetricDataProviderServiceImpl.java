/*
 * Serves vSphere metric data and alarm levels on top of an injected DAO, results cache, metric
 * instance service and entity-times DAO, all four of which must be set through the setters before
 * the methods that use them run. Chart data flows from the DAO at the chosen resolution into a
 * MetricDataResult series, with separators inserted wherever the gap between points exceeds the
 * result's heartbeat. Latest-value lookups go through the cache first and remember misses with a
 * shared null-object point. Alarm levels are derived by fetching the latest value of each enabled
 * metric, per device for multi-value metrics, and checking thresholds and staleness against a
 * reference time that depends on monitor status and demo mode. Metric definitions, categories and
 * hash lookups are delegated to the metric instance service.
 */
package com.zaltadex.iwc.vsphere.metrics.service;

import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereMetricDao;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.NullMetricDataPoint;
import com.zaltadex.iwc.vsphere.metrics.VSphereMetricResultsCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereMetricDataProviderServiceImpl implements
    VSphereMetricDataProviderService {

  private static final Logger LOGGER = LoggerFactory
                                         .getLogger(VSphereMetricDataProviderServiceImpl.class);

  /**
   * These metric names are what the dashboard and resources lists are built from; VM names are
   * resolved against the VM hash and host names against the host hash.
   */
  private static final MetricName VM_KEY_MEMORY_ACTIVE = new MetricName(
                                                           "vmMemoryActive");
  private static final MetricName VM_KEY_CPU_USAGE = new MetricName(
                                                         "vmCpuUsagePercent");
  private static final MetricName VM_KEY_DISK_USAGE = new MetricName(
                                                          "vmDiskUsageRate");

  private static final MetricName HOST_KEY_MEMORY_ACTIVE = new MetricName(
                                                               "hostMemoryUsage");
  private static final MetricName HOST_KEY_CPU_USAGE = new MetricName(
                                                           "hostCpuUsagePercent");

  private VSphereMetricInstanceService metricInstanceService;
  private VSphereMetricDao metricDao;
  private VSphereMetricResultsCache dataCache;
  private VSphereEntityTimesDao vSphereEntityTimesDao;
  /**
   * Shared sentinel cached when the DAO has no value, so repeat lookups for absent data are
   * answered by the cache instead of querying again; getLatestValue turns it back into null before
   * returning.
   */
  private static final NullMetricDataPoint NULL_METRIC_DATA_POINT = new NullMetricDataPoint();

  public void setResultsCache(VSphereMetricResultsCache dataCache) {
    this.dataCache = dataCache;
  }

  public void setMetricDao(VSphereMetricDao metricDao) {
    this.metricDao = metricDao;
  }

  public void setMetricInstanceService(
      VSphereMetricInstanceService metricInstanceService) {
    this.metricInstanceService = metricInstanceService;
  }

  public void setVsphereEntityTimesDao(
      VSphereEntityTimesDao vSphereEntityTimesDao) {
    this.vSphereEntityTimesDao = vSphereEntityTimesDao;
  }

  @Override
  public Map<Long, MetricDataResult> getMetricDataResultsForDevices(Long hash,
      String seriesName, MetricInstance metricInstance,
      MetricResolution metricResolution, long startTime, long endTime) {
    // Only DETAIL is accepted; any other resolution throws before the DAO is touched.
    if (metricResolution != MetricResolution.DETAIL)
      throw new UnsupportedOperationException(
          "Only MetricResolution.DETAIL supported");

    // Loads data for all possible devices for this <code>MetricInstance</code>
    // at once.
    final Map<Long, List<MetricDataPoint>> metricsDetailDataForDevices = metricDao
        .getMetricsDetailDataForDevices(hash,
            metricInstance.getMetricId(), startTime, endTime);
    final Map<Long, MetricDataResult> results = new HashMap<Long, MetricDataResult>();
    // Devices missing from the DAO map are also missing from the returned map; each present device
    // gets its own result holding one series named seriesName.
    for (Map.Entry<Long, List<MetricDataPoint>> entry : metricsDetailDataForDevices
        .entrySet()) {
      final List<MetricDataPoint> points = entry.getValue();
      final MetricDataResult result = new MetricDataResult(metricInstance,
          metricResolution, startTime, endTime);
      final int series = result.addSeries(seriesName);
      // No leading separator here, but separators are still inserted inside the series where point
      // gaps exceed the heartbeat.
      setDataPoints(result, series,
          points.toArray(new MetricDataPoint[points
              .size()]), false);
      results.put(entry.getKey(), result);
    }

    return results;
  }

  @Override
  public MetricDataResult getMetricDataResult(Long hash, String caption,
      MetricInstance metricInstance, MetricResolution metricResolution,
      long startTime, long endTime) {
    final MetricDataResult result = new MetricDataResult(metricInstance,
        metricResolution, startTime, endTime);
    // Passing true makes the single series begin with a separator before its first point.
    addMetricData(result, hash, caption, startTime, endTime, true);
    return result;
  }

  @Override
  public MetricDataResult getMetricDataResult(Long hash, String caption,
      Long deviceId, MetricInstance metricInstance,
      MetricResolution metricResolution, long startTime, long endTime) {
    final MetricDataResult result = new MetricDataResult(metricInstance,
        metricResolution, startTime, endTime);
    addMetricData(result, hash, caption, deviceId, startTime, endTime, true);
    return result;
  }

  /**
   * The result's resolution picks the DAO method; if it matches none of the four cases, points
   * stays null and the series is added but left empty, with no separator even though one was
   * requested.
   */
  @Override
  public void addMetricData(MetricDataResult result, Long hash,
      String caption, long startTime, long endTime, boolean addSeparator) {
    Long metricId = result.getMetricInstance().getMetricId();
    MetricDataPoint[] points = null;
    switch (result.getMetricResolution()) {
    case DETAIL:
      points = metricDao.getMetricsDetailData(hash, metricId,
          startTime, endTime);
      break;
    case TEN_MINUTE:
      points = metricDao.getMetricsTenMinuteData(hash, metricId,
          startTime, endTime);
      break;
    case HOURLY:
      points = metricDao.getMetricsHourlyData(hash, metricId,
          startTime, endTime);
      break;
    case DAILY:
      points = metricDao.getMetricsDailyData(hash, metricId,
          startTime, endTime);
      break;
    }

    // The series is added before its points because setDataPoints writes into the index returned
    // here.
    int series = result.addSeries(caption);
    setDataPoints(result, series, points, addSeparator);
  }

  @Override
  public void addMetricData(MetricDataResult result, Long hash,
      String caption, Long objectId, long startTime, long endTime,
      boolean addSeparator) {
    // The cast means the result must carry a VSphereMetricInstance; any other MetricInstance type
    // fails with ClassCastException.
    VSphereMetricInstance metric = (VSphereMetricInstance) result
        .getMetricInstance();
    Long metricId = metric.getMetricId();
    // Entity-level metrics ignore the caller's objectId, so the DAO is queried without a device
    // filter.
    if (!metric.isDeviceLevelMetric()) {
      objectId = null;
    }
    MetricDataPoint[] points = null;
    switch (result.getMetricResolution()) {
    case DETAIL:
      points = metricDao.getMetricsDetailData(hash, metricId,
          objectId, startTime, endTime);
      break;
    case TEN_MINUTE:
      points = metricDao.getMetricsTenMinuteData(hash, metricId,
          objectId, startTime, endTime);
      break;
    case HOURLY:
      points = metricDao.getMetricsHourlyData(hash, metricId,
          objectId, startTime, endTime);
      break;
    case DAILY:
      points = metricDao.getMetricsDailyData(hash, metricId,
          objectId, startTime, endTime);
      break;
    }

    int series = result.addSeries(caption);
    setDataPoints(result, series, points, addSeparator);
  }

  /**
   * Without endTime the cache key is hash, metric and device; with endTime the end time joins the
   * key. startTime is never part of the key, so a value cached by an earlier call with a different
   * start time is returned as is.
   */
  @Override
  public MetricDataPoint getLatestValue(Long hash,
      Long metricId, Long deviceId, Long startTime, Long endTime) {
    MetricDataPoint val = null;

    if (endTime == null) {
      val = dataCache.getValue(hash, metricId, deviceId);
    } else {
      val = dataCache.getValue(hash, metricId, deviceId, endTime);
    }

    // Only a true cache miss reaches the DAO; a cached sentinel is non-null and skips this block.
    if (val == null) {
      val = metricDao.getLatestValue(hash, metricId, deviceId,
          startTime, endTime);
      if (val != null) {
        if (endTime == null) {
          dataCache.cacheValue(hash, metricId, deviceId, val);
        } else {
          dataCache.cacheValue(hash, metricId, deviceId, endTime,
              val);
        }
      } else {
        // Storing the sentinel on a DAO miss means later calls with the same key return null
        // without querying.
        if (endTime == null) {
          dataCache.cacheValue(hash, metricId, deviceId,
              NULL_METRIC_DATA_POINT);
        } else {
          dataCache.cacheValue(hash, metricId, deviceId, endTime,
              NULL_METRIC_DATA_POINT);
        }
      }
    }

    // A sentinel from the cache becomes null for callers; on a fresh DAO miss val is already null.
    return val instanceof NullMetricDataPoint ? null : val;
  }

  @Override
  public List<String> getMetricCategories() {
    return metricInstanceService.getMetricCategories();
  }

  private List<MetricName> getSupportedMetricNames(VSphereEntityType vSphereEntityType) {
    return metricInstanceService.getSupportedMetricNames(vSphereEntityType);
  }

  /**
   * Resolves each supported metric name for the entity type against the hash, skipping names with
   * no instance; the result keeps the order of the supported names list.
   */
  @Override
  public List<MetricInstance> getMetricInstances(Long hash, VSphereEntityType vSphereEntityType) {
    List<MetricInstance> instances = new ArrayList<MetricInstance>();
    List<MetricName> names = getSupportedMetricNames(vSphereEntityType);
    for (int i = 0; i < names.size(); i++) {
      MetricInstance metric = getMetricInstanceByName(hash, names.get(i));
      if (metric != null) {
        instances.add(metric);
      }
    }
    return instances;
  }

  @Override
  public List<MetricInstance> getMetricInstances(Long hash, String category,
      VSphereEntityType vSphereEntityType) {
    List<MetricInstance> instances = new ArrayList<MetricInstance>();
    List<MetricName> names = getSupportedMetricNames(vSphereEntityType);
    for (int i = 0; i < names.size(); i++) {
      MetricInstance metric = getMetricInstanceByName(hash, names.get(i));
      // The category match ignores case, and category must be non-null whenever any metric
      // resolves, since equalsIgnoreCase is called on it.
      if (metric != null && category.equalsIgnoreCase(metric.getCategory())) {
        instances.add(metric);
      }
    }
    return instances;
  }

  /**
   * Order is VM CPU, host CPU, VM memory, host memory; a null hash or an unresolved instance is
   * skipped, so the list can be empty when neither hash is given.
   */
  public List<MetricInstance> getDashboardMetricInstances(Long vmHash, Long hostHash) {
    List<MetricInstance> metrics = new ArrayList<MetricInstance>();

    if (vmHash != null) {
      MetricInstance instance = getMetricInstanceByName(vmHash,
          VM_KEY_CPU_USAGE);
      if (instance != null)
        metrics.add(instance);
    }
    if (hostHash != null) {
      MetricInstance instance = getMetricInstanceByName(hostHash,
          HOST_KEY_CPU_USAGE);
      if (instance != null)
        metrics.add(instance);
    }
    if (vmHash != null) {
      MetricInstance instance = getMetricInstanceByName(vmHash,
          VM_KEY_MEMORY_ACTIVE);
      if (instance != null)
        metrics.add(instance);
    }
    if (hostHash != null) {
      MetricInstance instance = getMetricInstanceByName(hostHash,
          HOST_KEY_MEMORY_ACTIVE);
      if (instance != null)
        metrics.add(instance);
    }

    return metrics;
  }

  public List<MetricInstance> getResourcesMetricInstances(Long vmHash, Long hostHash) {
    List<MetricInstance> metrics = new ArrayList<MetricInstance>();

    // Only the three VM metrics are listed; lookup results are added as returned, so the list may
    // hold null entries.
    if (vmHash != null) {
      metrics.add(getMetricInstanceByName(vmHash,
          VM_KEY_MEMORY_ACTIVE));
      metrics.add(getMetricInstanceByName(vmHash, VM_KEY_CPU_USAGE));
      metrics.add(getMetricInstanceByName(vmHash, VM_KEY_DISK_USAGE));
    }

    return metrics;
  }

  public boolean isValidHash(Long hash) {
    return metricInstanceService.isValidHash(hash);
  }

  public VSphereEntityType getEntityTypeForHash(Long hash) {
    return metricInstanceService.getEntityTypeForHash(hash);
  }

  /**
   * Evaluates every supported instance for the entity with no time range, so the one-hour or demo
   * replay window below applies.
   */
  public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType) {
    List<MetricInstance> instances = getMetricInstances(hash, entityType);
    return getMetricAlarmLevel(database, hash, devicesByType, entityType, instances);
  }

  public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType,
      String category, Long startTime, Long endTime) {
    // With both times non-null the private overload treats this as a time-range query and ignores
    // staleness.
    List<MetricInstance> instances = getMetricInstances(hash, category,
        entityType);
    return getMetricAlarmLevel(database, hash, devicesByType, entityType, instances,
        startTime, endTime);
  }

  public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType,
      String category) {
    List<MetricInstance> instances = getMetricInstances(hash, category,
        entityType);
    return getMetricAlarmLevel(database, hash, devicesByType, entityType, instances);
  }

  /**
   * The hash becomes the VM or host hash by entity type; for any other type both stay null, the
   * dashboard list is empty and all instances are evaluated.
   */
  public AlarmLevel getMetricAlarmLevelExcludingDashboard(
      MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType) {
    List<MetricInstance> allInstances = getMetricInstances(hash, entityType);
    Long vmHash = null;
    Long hostHash = null;
    if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
      vmHash = hash;
    } else if (entityType == VSphereEntityType.HOST) {
      hostHash = hash;
    }
    List<MetricInstance> dashboardInstances = getDashboardMetricInstances(vmHash, hostHash);
    if (dashboardInstances.isEmpty()) {
      // Means we have no metrics on the dashboard corresponding to this
      // deviceType
      return getMetricAlarmLevel(database, hash, devicesByType, entityType, allInstances);
    } else {
      // Removal relies on MetricInstance equality and hashing, and the HashSet drops the original
      // order of allInstances, so evaluation order may differ from the supported names list.
      Set<MetricInstance> allInstancesSet = new HashSet<MetricInstance>(allInstances);
      // allInstancesSet now contains all the items in allInstances that are NOT in
      // the dashboard
      allInstancesSet.removeAll(dashboardInstances);
      return getMetricAlarmLevel(database, hash, devicesByType, entityType,
          new ArrayList<MetricInstance>(allInstancesSet));
    }
  }

  private AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType, List<MetricInstance> instances) {
    return getMetricAlarmLevel(database, hash, devicesByType, entityType, instances, null, null);
  }

  /**
   * Yields CRITICAL if any evaluated latest point is critical, else WARNING, else NORMAL when a
   * thresholded metric had a usable result, NONE when no instance is enabled, and otherwise a
   * second pass chooses NONE or NORMAL. UNKNOWN is returned only by the early exit for a stopped
   * database outside demo mode.
   */
  private AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
      Map<VSphereDeviceType, List<VSphereDevice>> devicesByType,
      VSphereEntityType entityType, List<MetricInstance> instances, Long startTime, Long endTime) {
    boolean foundWarning = false;
    boolean foundCrit = false;
    boolean foundSomethingEnabled = false;
    Long queryStartTime = startTime;
    Long queryEndTime = endTime;
    // ageTime is the reference for staleness checks; it defaults to now, but demo replay moves it
    // back to the last time slice's start so replayed data is not judged stale.
    Long ageTime = System.currentTimeMillis();
    Long startDateTime = ageTime;

    AlarmLevel metricAlarmLevel = AlarmLevel.UNKNOWN;
    final boolean hasTimeRange = startTime != null && endTime != null;

    boolean isDatabaseRunning = database.getMonitorStatus() == MonitorStatus.RUNNING;
    boolean isDemoMode = database.getRepository().isDemoMode();
    // In latest-point mode, used for a stopped demo database or an explicit time range, staleness
    // is ignored and the query has no start bound.
    boolean useLatestPoint = (isDemoMode && !isDatabaseRunning)
        || hasTimeRange;

    if (!isDatabaseRunning) {
      if (!isDemoMode) {
        return AlarmLevel.UNKNOWN;
      } else if (!hasTimeRange) {
        // For a stopped demo database without a range, the query end is capped at the last slice's
        // end when that slice ended before now.
        TimeSlice timeSlice = database.getLastTimeSlice();
        if (timeSlice != null && timeSlice.getEndTime() < startDateTime) {
          queryEndTime = timeSlice.getEndTime();
          ageTime = timeSlice.getStartTime();
        }
      }
    } else {
      // The empty-instances shortcut applies only to a running database; in demo replay an empty
      // list falls through and ends as NONE.
      if (instances == null || instances.isEmpty())
        return AlarmLevel.NONE;

    }

    if (useLatestPoint) {
      queryStartTime = null;
    } else {
      if (queryStartTime != null) {
        // we already set it
      } else {
        // Default window starts one hour before the entity's latest detail date, or one hour
        // before now if none is recorded; for example a latest detail at 10:30 gives a start of
        // 09:30.
        Calendar calendar = Calendar.getInstance();
        Date detailTime = vSphereEntityTimesDao
            .getLatestDetailDate(hash);
        if (detailTime != null) {
          calendar.setTimeInMillis(detailTime.getTime());
        }
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        queryStartTime = calendar.getTimeInMillis();
      }
    }
    // Maps each multi-value metric to the distinct ids of devices of its device type; metrics with
    // no matching devices get no entry and are later evaluated once with a null device id.
    HashMap<MetricInstance, List<Long>> deviceIdsByInstance = new HashMap<MetricInstance, List<Long>>();
    for (MetricInstance instance : instances) {
      final List<Long> deviceIds = new ArrayList<Long>();
      if (isDeviceMetric(instance)) {
        VSphereMetricInstance vmsrMetric = (VSphereMetricInstance) instance;
        VSphereDeviceType deviceType = vmsrMetric.getDeviceType();
        List<VSphereDevice> devices = devicesByType.get(deviceType);
        if (devices != null && !devices.isEmpty()) {
          for (VSphereDevice device : devices) {
            if (!deviceIds.contains(device.getId())) {
              deviceIds.add(device.getId());
            }
          }
        }
      }
      if (!deviceIds.isEmpty()) {
        deviceIdsByInstance.put(instance, deviceIds);
      }
    }

    boolean foundNothing = true;
    // The first pass stops as soon as any critical result is found; the inner loop runs once per
    // device id, or exactly once with a null device when the list is empty.
    for (int i = 0; i < instances.size() && !foundCrit; i++) {
      MetricInstance metricInstance = instances.get(i);
      List<Long> deviceIds = getDeviceIds(deviceIdsByInstance, metricInstance);
      Long deviceId = null;
      int j = 0;
      while (true) {
        if (!(deviceIds.isEmpty())) {
          deviceId = deviceIds.get(j++);
        }
        if (!metricInstance.isEnabled()) {
          // no-op
        } else {
          foundNothing = false;
          // Only enabled metrics with thresholds are fetched here, and any enabled metric clears
          // foundNothing even if it has no thresholds or no data.
          if (metricInstance.hasThresholds()) {

            MetricDataResult result = buildMetricDataResult(database, hash, deviceId,
                metricInstance, queryStartTime, queryEndTime);
            if (result != null) {

              boolean isStale = result.isStale(ageTime);
              LOGGER.trace("{} isStale(ageTime): {}", result.getName(), isStale);

              // Outside latest-point mode a stale result is ignored entirely, so it can raise no
              // alarm and does not count as NORMAL.
              if (useLatestPoint || !isStale) {
                if (result.isCritical()) {
                  foundCrit = true;
                } else if (result.isWarning()) {
                  foundWarning = true;
                } else {
                  foundSomethingEnabled = true;
                }
              }
            }
          }
        }
        // Leaves the device loop when a critical result is found or all device ids are used; with
        // an empty list j stays 0, so the loop ends after one run.
        if (!(!(foundCrit) && j < deviceIds.size())) {
          break;
        }
      }

    }

    if (foundCrit) {
      metricAlarmLevel = AlarmLevel.CRITICAL;
    } else if (foundWarning) {
      metricAlarmLevel = AlarmLevel.WARNING;
    } else if (foundSomethingEnabled) {
      metricAlarmLevel = AlarmLevel.NORMAL;
    } else if (foundNothing) {
      metricAlarmLevel = AlarmLevel.NONE;
    } else if (metricAlarmLevel == AlarmLevel.UNKNOWN
        || metricAlarmLevel == AlarmLevel.NONE) {
      // Reached when some instance is enabled but no thresholded metric gave a usable result;
      // every enabled metric, with or without thresholds, is queried again, mostly served from the
      // cache.
      boolean seemsToBeEmpty = true;
      boolean foundComponentWithStaleOrNoResults = true;
      boolean foundSomethingEnabledWithoutThresholds = false;

      // In latest-point mode staleness alone cannot force NONE below.
      if (useLatestPoint) {
        foundComponentWithStaleOrNoResults = false;
      }

      for (int i = 0; i < instances.size(); i++) {
        MetricInstance metricInstance = instances.get(i);
        if (!(metricInstance.isEnabled()))
          continue;
        List<Long> deviceIds = getDeviceIds(deviceIdsByInstance,
            metricInstance);
        Long deviceId = null;
        int j = 0;
        while (true) {
          if (!(deviceIds.isEmpty())) {
            deviceId = deviceIds.get(j++);
          }
          MetricDataResult result = buildMetricDataResult(database, hash, deviceId,
              metricInstance, queryStartTime, queryEndTime);
          if (result != null) {
            boolean foundPoint = result.getLatestMetricsDataPoint() != null;

            if (seemsToBeEmpty && foundPoint) {
              seemsToBeEmpty = false;
            }

            boolean isStale = result.isStale(ageTime);
            LOGGER.trace("{} isStale(ageTime): {}", result.getName(), isStale);

            if (foundComponentWithStaleOrNoResults && !isStale) {
              foundComponentWithStaleOrNoResults = false;
            }

            // A fresh point from an enabled metric without thresholds is the only thing that can
            // make this branch return NORMAL.
            if (!foundSomethingEnabledWithoutThresholds
                && !(metricInstance.hasThresholds()) && !isStale

                && foundPoint) {
              foundSomethingEnabledWithoutThresholds = true;
            }
          }

          // foundCrit is false whenever this branch runs, so the loop ends only when the device
          // ids are used up.
          if (!(!(foundCrit) && j < deviceIds.size())) {
            break;
          }

        }
      }

      // NONE when no result was fresh (outside latest-point mode), when no point was found, or
      // when no fresh unthresholded metric has data; for example one enabled metric without
      // thresholds and a fresh point gives NORMAL.
      if (foundComponentWithStaleOrNoResults || seemsToBeEmpty) {
        metricAlarmLevel = AlarmLevel.NONE;
      } else {
        if (!(foundSomethingEnabledWithoutThresholds))
          metricAlarmLevel = AlarmLevel.NONE;
        else if (isDatabaseRunning || isDemoMode) {
          metricAlarmLevel = AlarmLevel.NORMAL;
        }
      }
    }

    return metricAlarmLevel;
  }

  /**
   * Returns the collected device ids for a multi-value metric, or an empty list that callers treat
   * as a single device-less lookup.
   */
  private List<Long> getDeviceIds(HashMap<MetricInstance, List<Long>> deviceIdsByInstance,
      MetricInstance metricInstance) {
    List<Long> deviceIds = null;
    if (!deviceIdsByInstance.isEmpty() && isDeviceMetric(metricInstance)) {
      deviceIds = deviceIdsByInstance.get(metricInstance);
    }
    if (deviceIds == null) {
      deviceIds = Collections.emptyList();
    }
    return deviceIds;
  }

  /**
   * Checks VSphere specific multi-value metrics.
   * 
   * @param metric
   * @return
   */
  private boolean isDeviceMetric(MetricInstance metric) {
    // The multi-value flag alone decides device handling; the device type itself is read after a
    // cast to VSphereMetricInstance in the alarm code.
    return metric.isMultiValueMetric();
  }

  /**
   * Wraps the latest value, looked up through the cache, in a result with zero start and end times
   * and one series named by the hash string; returns null when there is no point, so callers skip
   * that metric.
   */
  private MetricDataResult buildMetricDataResult(MonitoredDatabase database, Long hash,
      Long deviceId, MetricInstance metricInstance, Long queryStartTime,
      Long queryEndTime) {
    MetricDataResult result = null;

    MetricDataPoint point = null;
    point = getLatestValue(hash, metricInstance.getMetricId(), deviceId,
        queryStartTime, queryEndTime);

    if (point != null) {
      result = new MetricDataResult(metricInstance, 0L, 0L);
      result.addDataPoint(result.addSeries(hash.toString()),
          point);
    }
    return result;
  }

  public MetricInstance getMetricInstanceByName(Long hash,
      MetricName metricName) {
    return metricInstanceService.getMetricInstanceByName(hash, metricName);
  }

  public MetricInstance getDefaultMetricInstanceByName(MetricName metricName) {
    return metricInstanceService.getDefaultMetricInstanceByName(metricName);
  }

  public MetricInstance getMetricInstanceByHash(Long hash,
      Long metricHash) {
    return metricInstanceService.getMetricInstanceByHash(hash, metricHash);
  }

  public MetricInstance getDefaultMetricPropertiesByHash(Long hash) {
    // Delegates to the service's default-instance lookup by hash.
    return metricInstanceService
        .getDefaultMetricInstanceByHash(hash);
  }

  private void setDataPoints(MetricDataResult result, Integer series,
      MetricDataPoint[] points, boolean addSeparator) {
    // Null points leave the result untouched, with no separator even if one was requested.
    if (points == null) {
      return;
    }

    if (addSeparator) {
      result.addSeparator(series);
    }
    // prevCounter trails counter by one and starts at -1, so the first point is never compared and
    // each later point is checked against the one before it.
    int prevCounter = -1;
    for (int counter = 0; counter < points.length; counter++, prevCounter++) {
      // For example, with a 300-second heartbeat and points at 0 and 400000 ms the gap is 400 s,
      // so a separator goes in before the second point.
      if (prevCounter > -1
          && isHeartbeatExceeded(points, counter, prevCounter,
              result.getHeartbeat())) {
        // Add a separator
        result.addSeparator(series);
      }
      result.addDataPoint(series, points[counter]);
    }
  }

  private boolean isHeartbeatExceeded(MetricDataPoint[] dataPoints,
      int counter, int prevCounter, long heartbeat) {
    return (getTimeDeltaSecs(dataPoints, counter, prevCounter) > heartbeat);
  }

  /*
   * Returns the delta in seconds.
   */
  private long getTimeDeltaSecs(MetricDataPoint[] dataPoints, int counter,
      int prevCounter) {
    // Integer division truncates to whole seconds, so with a 300-second heartbeat a gap of 300999
    // ms counts as 300 s and adds no separator.
    return (dataPoints[counter].getTimestamp() - dataPoints[prevCounter]
        .getTimestamp()) / 1000;
  }

}
