/*
 * Turns one queued collection request into metric data for a vSphere entity. queryData fetches a
 * CSV performance result from the performance manager DAO, and processMetricBase splits it into
 * one counter set per sample. For each valid sample, base metrics are computed from counter
 * values, either per entity or per device, kept individually or aggregated, and derived metrics
 * are then evaluated from those base values. The running flag gates queryData between startup and
 * shutdown. clockOffset, set by the clock-offset callback, is added to every sample time, and the
 * last sample time is written back into the request properties.
 */
package com.zaltadex.idc.vsphere.metrics.service;

import com.zaltadex.idc.domain.MonitoredEntity;
import com.zaltadex.idc.metrics.domain.MetricCollectionProperties;
import com.zaltadex.idc.metrics.domain.MetricData;
import com.zaltadex.idc.metrics.domain.MetricDataPoint;
import com.zaltadex.idc.metrics.service.QueueingMetricCollectionService;
import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetEvent;
import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetListener;
import com.zaltadex.idc.vsphere.metrics.dao.VSpherePerformanceManagerDao;
import com.zaltadex.idc.vsphere.metrics.data.PerformanceCounterDataPoint;
import com.zaltadex.idc.vsphere.metrics.data.PerformanceCounterDataResults;
import com.zaltadex.idc.vsphere.metrics.data.VSphereMetricDataResults;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricCalculationProperties;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricCollectionProperties;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricDeviceUsage;
import com.zaltadex.idc.vsphere.metrics.expressions.VSphereMetricExpressionEvaluator;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricInstanceService;
import com.telletix.dpa.logging.PeriodicLogger;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VSphereMetricCollectionService extends QueueingMetricCollectionService implements
        VSphereServerClockOffsetListener {
    /**
     * The warnings for empty query results go through this logger with an interval of 3600000 ms,
     * which is one hour.
     */
    private final PeriodicLogger periodicLogger = new PeriodicLogger(logger);

    /**
     * ZonedDateTime.parse with this formatter needs an offset or zone in each sample timestamp;
     * otherwise it throws, and processMetricBase does not catch the exception.
     */
    private static final DateTimeFormatter XML_DATE_TIME_FORMAT = DateTimeFormatter.ISO_DATE_TIME;
    /**
     * Device ID stored on data points that belong to the entity as a whole: entity-level values,
     * aggregated device values and derived metrics.
     */
    private static final Long NULL_DEVICE_ID = -1L;

    private VSpherePerformanceManagerDao perfManagerDao;
    private VSphereMetricMappingService metricMappingService;
    private VSphereDeviceLookupService deviceLookupService;
    private VSphereMetricInstanceService metricInstanceService;

    /**
     * Volatile so that a change made by startup or shutdown is seen by whichever thread calls
     * queryData.
     */
    private volatile boolean running = false;
    /**
     * Milliseconds added to every parsed sample time; it stays 0 until handleClockOffset replaces
     * it.
     */
    private volatile long clockOffset = 0;

    public void setPerformanceManagerDao(VSpherePerformanceManagerDao perfManagerDao) {
        this.perfManagerDao = perfManagerDao;
    }

    public void setMetricMappingService(VSphereMetricMappingService metricMappingService) {
        this.metricMappingService = metricMappingService;
    }

    public void setMetricInstanceService(VSphereMetricInstanceService metricInstanceService) {
        this.metricInstanceService = metricInstanceService;
    }

    public void setDeviceLookupService(VSphereDeviceLookupService deviceLookupService) {
        this.deviceLookupService = deviceLookupService;
    }

    public void startup() {
        running = true;
    }

    public void shutdown() {
        running = false;
    }

    @Override
    protected MetricData queryData(MetricCollectionProperties properties) {
        // While not running, the method returns null, the same result as a query that returned no
        // data.
        if (!running) {
            return null;
        }
        // The cast requires the vSphere subtype of the properties; any other type throws
        // ClassCastException.
        VSphereMetricCollectionProperties typedProperties = (VSphereMetricCollectionProperties) properties;
        VSphereEntity entity = typedProperties.getEntity();
        PerfQuerySpec perfQuerySpec = typedProperties.getPerfQuerySpec();

        // Attempt to retrieve metric data from server
        PerfEntityMetricBase perfEntityMetricBase = perfManagerDao.queryPerformanceMetrics(entity, perfQuerySpec);

        // A non-null result is processed into MetricData; a null result only produces a warning
        // and the method returns null.
        if (perfEntityMetricBase != null) {
            return processMetricBase(typedProperties, perfEntityMetricBase);
        } else {
            String entityDescription = entity.getEntityType() + " [" + entity.getName() + "]";
            Date startDate = null;
            // The query spec's start and end times may be null; they are converted to Date only
            // for the log message.
            if (perfQuerySpec.getStartTime() != null) {
                startDate = new Date(perfQuerySpec.getStartTime().getTimeInMillis());
            }
            Date endDate = null;
            if (perfQuerySpec.getEndTime() != null) {
                endDate = new Date(perfQuerySpec.getEndTime().getTimeInMillis());
            }
            String message = "PerformanceMetrics returned null for {} from {} to {}";
            periodicLogger.atWarn()
                          .atInterval(3600000L)
                          .withArguments(new Object[]{entityDescription, startDate, endDate})
                          .log(message);
        }
        return null;
    }

    private MetricData processMetricBase(VSphereMetricCollectionProperties properties,
            PerfEntityMetricBase perfEntityMetricBase) {
        VSphereEntity entity = properties.getEntity();
        // The cast requires the DAO to return the CSV form of the result; any other subclass
        // throws ClassCastException.
        PerfEntityMetricCSV perfEntityMetricCSV = (PerfEntityMetricCSV) perfEntityMetricBase;
        // sampleInfoCSV alternates interval and timestamp, so "20,T1,20,T2" splits into 4 parts
        // and yields 2 samples. An empty string splits to one element, so it takes this branch,
        // and lastSampleTime is left unchanged.
        String[] sampleInfo = perfEntityMetricCSV.getSampleInfoCSV().split(",");
        if (sampleInfo.length < 2) {
            String entityDescription = entity.getEntityType() + " [" + entity.getName() + "]";
            PerfQuerySpec perfQuerySpec = properties.getPerfQuerySpec();
            Date startDate = null;
            if (perfQuerySpec.getStartTime() != null) {
                startDate = new Date(perfQuerySpec.getStartTime().getTimeInMillis());
            }
            Date endDate = null;
            if (perfQuerySpec.getEndTime() != null) {
                endDate = new Date(perfQuerySpec.getEndTime().getTimeInMillis());
            }
            String message = "No data returned in sample set for {} from {} to {}";
            periodicLogger.atWarn()
                          .atInterval(3600000L)
                          .withArguments(new Object[]{entityDescription, startDate, endDate})
                          .log(message);
            return null;
        }

        // Build list of sample times
        int sampleCount = sampleInfo.length / 2;
        // sampleCount is half the number of parts, rounded down, so a trailing unpaired element is
        // ignored: 5 parts give 2 samples.
        PerformanceCounterDataResults[] sampleDataSets = new PerformanceCounterDataResults[sampleCount];
        // s indexes samples while j points at each timestamp slot, with its interval at j-1. A
        // non-numeric interval throws NumberFormatException, which is not caught here.
        for (int s = 0, j = 1; j < sampleInfo.length; s++, j += 2) {
            int sampleInterval = Integer.parseInt(sampleInfo[j - 1]);
            // The timestamp becomes epoch milliseconds and then has the current clockOffset added,
            // so all samples in one response share the same offset.
            long sampleTime = ZonedDateTime.parse(sampleInfo[j], XML_DATE_TIME_FORMAT)
                                           .toInstant()
                                           .toEpochMilli()
                    + clockOffset;
            PerformanceCounterDataResults sampleDataSet = new PerformanceCounterDataResults(entity, sampleTime,
                    sampleInterval);
            sampleDataSets[s] = sampleDataSet;
        }

        // Build list of data for individual performance counters
        PerfMetricSeriesCSV[] perfEntityMetricSeriesArray = perfEntityMetricCSV.getValue();
        // Each series is one counter and instance pair; its value CSV lists one value per sample,
        // in the same order as the sample pairs.
        for (int i = 0; i < perfEntityMetricSeriesArray.length; i++) {
            PerfMetricSeriesCSV perfEntityMetricSeries = perfEntityMetricSeriesArray[i];
            PerfMetricId perfMetricId = perfEntityMetricSeries.getId();
            String performanceCounter = metricMappingService.getPerformanceCounter(perfMetricId.getCounterId());
            // Counter IDs missing from the mapping service, which only holds collected counters,
            // are skipped.
            if (performanceCounter == null) {
                logger.debug("Could not find performance counter for ID [{}]", perfMetricId.getCounterId());
                continue; // Invalid performance counter ID
            }

            String instance = perfMetricId.getInstance();
            // A blank instance is normalised to null so that getEntityDataPoint, which checks for
            // null, treats the point as entity-level.
            if (instance != null && instance.trim().isEmpty()) {
                instance = null;
            }

            String[] perfEntityMetricsSplit = perfEntityMetricSeries.getValue().split(",");
            // The value index s matches sampleDataSets[s], so a value lands in the sample with the
            // same position. A non-numeric value is logged and that sample simply lacks this
            // counter.
            for (int s = 0; s < perfEntityMetricsSplit.length; s++) {
                try {
                    double value = Double.parseDouble(perfEntityMetricsSplit[s]);
                    PerformanceCounterDataPoint dataPoint = new PerformanceCounterDataPoint(performanceCounter,
                            instance, value);
                    sampleDataSets[s].addDataPoint(dataPoint);
                } catch (NumberFormatException e) {
                    logger.debug("Invalid value [{}] for performance counter [{}] collected from {}{} [{}]",
                            perfEntityMetricsSplit[s], performanceCounter,
                            (instance == null) ? "" : (" instance [" + instance + "] in "), entity.getEntityType(),
                            entity.getName());
                }
            }
        }

        // Organize base and derived metrics
        List<VSphereMetric> baseMetrics = new ArrayList<>();
        List<VSphereMetric> derivedMetrics = new ArrayList<>();
        // Metrics are split into base and derived once per response and reused for every sample.
        List<VSphereMetric> entityTypeMetrics = metricMappingService.getMetricsForEntityType(entity.getEntityType());
        for (int i = 0; i < entityTypeMetrics.size(); i++) {
            VSphereMetric metric = entityTypeMetrics.get(i);
            if (metric.isBaseMetric()) {
                baseMetrics.add(metric);
            } else {
                derivedMetrics.add(metric);
            }
        }

        // Create and return base/derived metric data
        MonitoredEntity monitoredEntity = new MonitoredEntity(entity.getId(), entity.getName(),
                entity.getEntityType().getMonitoredEntityType());
        // MetricData collects the data points grouped by sample time for the one monitored entity.
        MetricData data = new MetricData(monitoredEntity);
        for (int s = 0; s < sampleDataSets.length; s++) {
            PerformanceCounterDataResults dataSet = sampleDataSets[s];
            // Base results must be computed first because derived metrics read entity-level base
            // values from them. Derived points are then added into the same results object, so
            // getDataPointList returns both kinds.
            boolean validDataSet = dataSet.isValidDataSet();
            if (validDataSet) {
                VSphereMetricDataResults baseMetricResults = getBaseMetricResults(dataSet, baseMetrics);
                calculateDerivedMetricResults(baseMetricResults, dataSet, derivedMetrics);
                data.addDataPoints(dataSet.getSampleTime(), baseMetricResults.getDataPointList());
            } else {
                Date date = new Date(dataSet.getSampleTime());
                logger.debug("Excluding metrics with sample date of [{}] collected for {} [{}] due to invalid data values. This may be due to virtual machine migration.",
                        date, entity.getEntityType(), entity.getName());
            }
        }
        // The last sample is recorded whether or not it passed isValidDataSet. The length check
        // above guarantees at least one sample exists.
        Long lastSampleTimeCollected = sampleDataSets[sampleDataSets.length - 1].getSampleTime();
        properties.setLastSampleTime(lastSampleTimeCollected);
        return data;
    }

    /**
     * For each derived metric that is enabled and has an evaluator, it gathers the needed base
     * values, evaluates them and adds the result. Any failure in one metric is logged and does not
     * stop the others.
     */
    private void calculateDerivedMetricResults(VSphereMetricDataResults metricResults,
            PerformanceCounterDataResults counterResults, List<VSphereMetric> derivedMetrics) {
        int sampleInterval = counterResults.getSampleInterval();
        long sampleTime = counterResults.getSampleTime();
        VSphereEntity entity = counterResults.getEntity();

        for (int i = 0; i < derivedMetrics.size(); i++) {
            VSphereMetric metric = derivedMetrics.get(i);
            // Metrics disabled for this entity ID and metric name produce no point.
            if (metricInstanceService.isMetricDisabledForEntity(entity.getId(), metric.getMetricName())) {
                continue;
            }

            VSphereMetricCalculationProperties calcuationProperties = metric.getCalcuationProperties();
            VSphereMetricExpressionEvaluator expressionEvaluator = calcuationProperties.getExpressionEvaluator();
            if (expressionEvaluator != null) {
                List<String> baseMetricKeys = calcuationProperties.getBaseMetricKeys();
                // baseMetricValues[j] holds the value for baseMetricKeys[j], so the evaluator
                // receives the values in the same order as the keys.
                double[] baseMetricValues = new double[baseMetricKeys.size()];
                boolean skipDerivedMetric = false;
                for (int j = 0; j < baseMetricKeys.size(); j++) {
                    String baseMetricKey = baseMetricKeys.get(j);
                    MetricDataPoint baseMetricDataPoint = metricResults.getEntityLevelDataPoint(baseMetricKey);
                    // The loop keeps going after a missing key, so each missing base metric gets
                    // its own log line before the metric is skipped.
                    if (baseMetricDataPoint != null) {
                        baseMetricValues[j] = baseMetricDataPoint.getValue();
                    } else {
                        // No data present for this metric, this derived metric will not be processed.
                        skipDerivedMetric = true;
                        logger.debug("Could not find base metric [{}] required to calculate metric [{}] for {} [{}]",
                                baseMetricKeys.get(j), metric.getDisplayName(), entity.getEntityType(),
                                entity.getName());
                    }
                }
                if (skipDerivedMetric) {
                    continue; // Do not process this derived metric
                }

                try {
                    // The evaluator also receives the sample interval. A null result adds nothing,
                    // and an exception is logged at debug level.
                    Double value = expressionEvaluator.evaluate(baseMetricValues, sampleInterval);
                    if (value != null) {
                        MetricDataPoint dataPoint = new MetricDataPoint(metric.getId(), entity.getId(), NULL_DEVICE_ID,
                                sampleTime, value);
                        metricResults.addMetricDataPoint(metric.getKey(), dataPoint);
                    }
                } catch (Exception e) {
                    logger.debug("Error deriving metric value for [{}]: {}", metric.getDisplayName(), e, e);
                }
            } else {
                logger.debug("No expression evaluator found for derived metric [{}]", metric.getDisplayName());
            }
        }
    }

    /**
     * Builds the base metric points for one sample. Each enabled base metric reads the data points
     * of its configured counter and then follows its device usage: NONE keeps the entity-level
     * value, INDIVIDUAL keeps one point per resolved device, and MAXIMUM, SUMMATION or AVERAGE
     * fold all device values into one point.
     */
    private VSphereMetricDataResults getBaseMetricResults(PerformanceCounterDataResults counterResults,
            List<VSphereMetric> baseMetrics) {
        VSphereMetricDataResults metricResults = new VSphereMetricDataResults();
        VSphereEntity entity = counterResults.getEntity();
        int sampleInterval = counterResults.getSampleInterval();
        long sampleTime = counterResults.getSampleTime();

        for (int i = 0; i < baseMetrics.size(); i++) {
            VSphereMetric metric = baseMetrics.get(i);
            if (metricInstanceService.isMetricDisabledForEntity(entity.getId(), metric.getMetricName())) {
                continue;
            }
            VSphereMetricCalculationProperties calcuationProperties = metric.getCalcuationProperties();
            VSphereMetricExpressionEvaluator expressionEvaluator = calcuationProperties.getExpressionEvaluator();

            // Retrieve data points for this metric
            List<PerformanceCounterDataPoint> dataPoints = counterResults.getDataPoints(calcuationProperties.getPerformanceCounter());
            // The metric is skipped when its counter has no points in this sample.
            if (dataPoints.isEmpty()) {
                continue; // There were no datapoints for this performance counter, skip it
            }

            try {
                // For NONE, only the first point with a null instance is used. If an evaluator
                // exists, it transforms that raw value using the sample interval, and a null
                // result is dropped.
                if (calcuationProperties.getDeviceUsage() == VSphereMetricDeviceUsage.NONE) {
                    // Handle entity-level metrics
                    PerformanceCounterDataPoint entityDataPoint = getEntityDataPoint(dataPoints);
                    if (entityDataPoint != null) {
                        Double value = entityDataPoint.getValue();
                        if (expressionEvaluator != null) {
                            value = expressionEvaluator.evaluate(value, sampleInterval);
                        }
                        if (value != null) {
                            MetricDataPoint dataPoint = new MetricDataPoint(metric.getId(), entity.getId(),
                                    NULL_DEVICE_ID, sampleTime, value);
                            metricResults.addMetricDataPoint(metric.getKey(), dataPoint);
                        }
                    }
                } else {
                    // Handle device-level metrics

                    // Get only device-level data points
                    List<PerformanceCounterDataPoint> deviceDataPoints = getDeviceDataPoints(dataPoints);

                    // Process individual devices
                    boolean saveIndividualDeviceStats = (calcuationProperties.getDeviceUsage() == VSphereMetricDeviceUsage.INDIVIDUAL);

                    // Values for aggregated device stats, these will be used if we are not saving individual device
                    // stats
                    double deviceStatsSummation = 0;
                    // Max starts at 0, so when every device value is negative the MAXIMUM result
                    // is 0.
                    double deviceStatsMax = 0;
                    // A double count makes the AVERAGE division floating-point: device values 2, 5
                    // and 8 give an average of 15 / 3 = 5.
                    double deviceStatsCount = 0;

                    for (int j = 0; j < deviceDataPoints.size(); j++) {
                        PerformanceCounterDataPoint deviceDataPoint = deviceDataPoints.get(j);
                        Double value = deviceDataPoint.getValue();
                        if (expressionEvaluator != null) {
                            value = expressionEvaluator.evaluate(value, sampleInterval);
                        }

                        if (value != null) {
                            if (saveIndividualDeviceStats) {
                                String deviceInstance = deviceDataPoint.getInstance();
                                if (StringUtils.hasText(deviceInstance)) {
                                    String category = metric.getCategory();
                                    // A device whose ID cannot be resolved is dropped, and the
                                    // other devices of the same metric are still added.
                                    Long deviceId = getDeviceId(entity, deviceInstance, category);
                                    if (deviceId != null) {
                                        MetricDataPoint dataPoint = new MetricDataPoint(metric.getId(), entity.getId(),
                                                deviceId, sampleTime, value);
                                        metricResults.addMetricDataPoint(metric.getKey(), dataPoint);
                                    }
                                }
                            } else {
                                // Add to aggregate device stats
                                deviceStatsCount++;
                                deviceStatsSummation += value;
                                if (value > deviceStatsMax) {
                                    deviceStatsMax = value;
                                }
                            }
                        }
                    }

                    // Add a summary stat for all devices using the specified type of usage
                    if (!saveIndividualDeviceStats && deviceStatsCount > 0) {
                        Double value = null;
                        if (calcuationProperties.getDeviceUsage() == VSphereMetricDeviceUsage.MAXIMUM) {
                            value = deviceStatsMax;
                        } else if (calcuationProperties.getDeviceUsage() == VSphereMetricDeviceUsage.SUMMATION) {
                            value = deviceStatsSummation;
                        } else if (calcuationProperties.getDeviceUsage() == VSphereMetricDeviceUsage.AVERAGE) {
                            value = (deviceStatsSummation / deviceStatsCount);
                        } else {
                            // This continue moves to the next metric, so any other usage value
                            // produces no point.
                            continue; // Skip it - it is not a supported type
                        }
                        MetricDataPoint dataPoint = new MetricDataPoint(metric.getId(), entity.getId(), NULL_DEVICE_ID,
                                sampleTime, value);
                        metricResults.addMetricDataPoint(metric.getKey(), dataPoint);
                    }
                }
            } catch (Exception e) {
                logger.debug("Error processing metric data for [{}]", metric.getKey(), e);
            }
        }
        return metricResults;
    }

    /**
     * Returns null when the entity type and category have no device type, or when the lookup finds
     * no device for the trimmed instance. The caller then drops the point.
     */
    private Long getDeviceId(VSphereEntity entity, String instance, String category) {
        Long deviceId = null;
        VSphereDeviceType deviceType = getDeviceType(entity.getEntityType(), category);
        if (deviceType != null) {
            deviceId = deviceLookupService.getDeviceId(entity, deviceType, instance.trim());
            if (deviceId == null) {
                logger.trace("Could not locate device [entityType={}, entity={}, deviceType={}, instance={}]",
                        entity.getEntityType(), entity.getName(), deviceType, instance);
            }
        } else {
            logger.debug("Could not determine device type [entityType={},metricCategory={}]", entity.getEntityType(),
                    category);
        }
        return deviceId;
    }

    private List<PerformanceCounterDataPoint> getDeviceDataPoints(List<PerformanceCounterDataPoint> dataPoints) {
        List<PerformanceCounterDataPoint> deviceDataPoints = new ArrayList<>();
        for (int i = 0; i < dataPoints.size(); i++) {
            PerformanceCounterDataPoint dataPoint = dataPoints.get(i);
            if (StringUtils.hasText(dataPoint.getInstance())) {
                deviceDataPoints.add(dataPoint);
            }
        }
        return deviceDataPoints;
    }

    /**
     * Returns the first point with a null instance. Blank instances were already turned into null
     * while the series were parsed, so they count here as well.
     */
    private PerformanceCounterDataPoint getEntityDataPoint(List<PerformanceCounterDataPoint> dataPoints) {
        for (int i = 0; i < dataPoints.size(); i++) {
            PerformanceCounterDataPoint dataPoint = dataPoints.get(i);
            if (dataPoint.getInstance() == null) {
                return dataPoint;
            }
        }
        return null;
    }

    /**
     * Maps a category to a device type. CPU gives VCPU for a virtual machine and CPU for a host,
     * Disk or Disk Device give DISK for both, and Network gives VNIC or NIC. Any other category or
     * entity type returns null, and a null category throws NullPointerException.
     */
    private VSphereDeviceType getDeviceType(VSphereEntityType entityType, String category) {
        if (category.equals("CPU")) {
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                return VSphereDeviceType.VCPU;
            } else if (entityType == VSphereEntityType.HOST) {
                return VSphereDeviceType.CPU;
            }
        } else if (category.equals("Disk") || category.equals("Disk Device")) {
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE || entityType == VSphereEntityType.HOST) {
                return VSphereDeviceType.DISK;
            }
        } else if (category.equals("Network")) {
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                return VSphereDeviceType.VNIC;
            } else if (entityType == VSphereEntityType.HOST) {
                return VSphereDeviceType.NIC;
            }
        }
        return null;
    }

    @Override
    public void handleClockOffset(VSphereServerClockOffsetEvent offsetEvent) {
        // The new offset replaces the old one and applies to samples parsed after this call.
        clockOffset = offsetEvent.getOffset();
    }
}
