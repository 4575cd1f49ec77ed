package com.telletix.dpa.swis.dataprovider.resourcedata;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.metrics.DatabaseMetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;
import com.telletix.dpa.swis.dataprovider.resourcedefinition.ResourceDefinitionServiceAdapter;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves metric values of one monitored database as resource data, using resource definitions to
 * find which metrics to read.
 */
public class ResourceDataServiceAdapter extends BaseServiceAdapter {
    

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDataServiceAdapter.class);


    private MetricDataProviderService metricDataProviderService;
    private ResourceDefinitionServiceAdapter resourceDefinitionServiceAdapter;


    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }


    public void setResourceDefinitionServiceAdapter(ResourceDefinitionServiceAdapter resourceDefinitionServiceAdapter) {
        this.resourceDefinitionServiceAdapter = resourceDefinitionServiceAdapter;
    }


    /**
     * One result row. Setters are private and return this, so only the enclosing adapter can fill
     * a record, through chained calls.
     */
    public static class Record {

        private String categoryName;
        private String resourceName;
        private ZonedDateTime time;
        private double value;
        private TimeUnit timeUnit;

        public String getCategoryName() {
            return categoryName;
        }

        private Record setCategoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public String getResourceName() {
            return resourceName;
        }

        private Record setResourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }

        public ZonedDateTime getTime() {
            return time;
        }

        private Record setTime(ZonedDateTime time) {
            this.time = time;
            return this;
        }

        public double getValue() {
            return value;
        }

        private Record setValue(double value) {
            this.value = value;
            return this;
        }

        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        private Record setTimeUnit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }

    }


    /**
     * Period lengths accepted by queryData; any other non-null unit makes it throw
     * IllegalArgumentException.
     */
    public static final Set<TimeUnit> ALLOWED_INTERVALS = Set.of(
        TimeUnit.HOUR, TimeUnit.DAY, TimeUnit.WEEK, TimeUnit.MONTH, TimeUnit.SIX_MONTHS, TimeUnit.YEAR
    );


    /**
     * Query metric data of one monitored database, optionally restricted to a category and a
     * resource name. When both the category and the name are given, all data points inside the
     * period are returned; otherwise the last data point of each matching metric within the past
     * hour is returned.
     *
     * @param startTime the beginning of the period, or null
     * @param endTime the end of the period, or null
     * @param timeUnit the length of the period when one of its bounds is missing, or null
     * @param databaseId the id of the monitored database; required
     * @param names the resource name to filter on, or null
     * @param categoryNames the category name to filter on, or null
     * @param resolution the metric resolution or null
     * @return a list of data meeting the filter criteria; empty if the repository cannot be accessed
     * @throws IllegalArgumentException if databaseId is null or the time unit is not allowed
     */
    public List<Record> queryData(
        ZonedDateTime startTime, ZonedDateTime endTime, TimeUnit timeUnit,
        Integer databaseId, String names, String categoryNames, MetricResolution resolution
        )
    {
        LOGGER.debug(
            "queryData({}, {}, {}, {}, {}, {})", startTime, endTime, timeUnit, databaseId, names,
            categoryNames
        );

        if (databaseId == null) {
            throw new IllegalArgumentException("databaseId is null");
        }

        // Checked before defaulting, so the HOUR default itself never has to pass this test.
        if (timeUnit != null && !ALLOWED_INTERVALS.contains(timeUnit)) {
            throw new IllegalArgumentException("time-unit not allowed: " + timeUnit);
        }

        boolean startSet = startTime != null;
        boolean endSet = endTime != null;

        // default interval is 1HR if not set

        if (timeUnit == null && !(startSet && endSet)) {
            // When both bounds are given the unit stays null and is copied as null into every
            // record.
            timeUnit = TimeUnit.HOUR;
        }

        // timeUnit is still null only when startSet && endSet

        if (!startSet && !endSet) {
            endTime = ZonedDateTime.now();
            // getDuration is taken as milliseconds; with HOUR and no bounds the period is the hour
            // ending now.
            startTime = endTime.minus(timeUnit.getDuration(), ChronoUnit.MILLIS);
        }
        else if (startSet && !endSet) {
            endTime = startTime.plus(timeUnit.getDuration(), ChronoUnit.MILLIS);
        }
        else if (!startSet && endSet) {
            startTime = endTime.minus(timeUnit.getDuration(), ChronoUnit.MILLIS);
        }
        // now both startTime and endTime are non-null

        // the final list of data to be returned
        List<Record> result = new ArrayList<>();

        // The repository exceptions caught below leave the result as whatever was collected so
        // far, which is empty if the first call fails.
        try {
            // access repository with data

            MonitoredDatabase monitoredDatabase = repositoryManagementService.getRepository().getDatabaseById(databaseId);

            // In this branch startTime and endTime are not used; the window is always the last 60
            // minutes from the current clock.
            if (categoryNames == null || names == null) { // must query for metrics themselves
                long now = System.currentTimeMillis();
                // How far the query would go back in time
                long period = 60 * 60 * 1000; // 60 min

                // Null sets mean no filter on that field for the definition query.
                Set<Integer> databaseIdSet = Collections.singleton(databaseId);
                Set<String> categoryNameSet = (categoryNames != null)
                    ? Collections.singleton(categoryNames) : null;
                Set<String> nameSet = (names != null) ? Collections.singleton(names) : null;

                // This map will be used to cache already resolved metric property collections
                // for present categories
                Map<String, Map<String, MetricInstance>> metricPropertiesCollections = new HashMap<>();

                // repeat for each resourceDefinition
                for (ResourceDefinitionServiceAdapter.Record resourceDefinitionRecord
                    : resourceDefinitionServiceAdapter.queryData(
                    nameSet, categoryNameSet, databaseIdSet
                )) {
                    // skip definitions that belong to another database
                    if (!databaseId.equals(resourceDefinitionRecord.getDatabaseId())) {
                        // Guards against definitions of other databases even though the query is
                        // already restricted to this id.
                        continue;
                    }

                    String cn = resourceDefinitionRecord.getCagetoryName();
                    String n = resourceDefinitionRecord.getName();

                    // resolve the metric properties once per category

                    if (!metricPropertiesCollections.containsKey(cn)) {
                        Map<String, MetricInstance> metricPropertiesMap = new HashMap<>();
                        // The map is stored before it is filled, so a category whose property list
                        // is empty is still cached and not queried again.
                        metricPropertiesCollections.put(cn, metricPropertiesMap);

                        for (MetricInstance metricInstance
                            : metricDataProviderService.getMetricProperties(monitoredDatabase, cn, false)) {
                            metricPropertiesMap.put(metricInstance.getName(), metricInstance);
                        }
                    }

                    // Null when no metric of the category has this exact name (the lookup is
                    // case-sensitive, unlike the other branch); null is passed on to
                    // getMetricDataResult as is.
                    MetricInstance metricInstance = metricPropertiesCollections.get(cn).get(n);

                    if (metricInstance instanceof VSphereMetricInstance) {
                        LOGGER.trace("Skipping metric instance as it is a VM metric: {}", metricInstance);
                        continue;
                    }

                    // query thru the actual metric instance

                    MetricDataResult metricData = metricDataProviderService.getMetricDataResult(
                        monitoredDatabase, metricInstance, null, resolution, now - period, now, true
                    );
                    // the resolution actually used is passed on to the next queries
                    resolution = metricData.getMetricResolution();
                    Collection<List<MetricDataPoint>> details = metricData.getDataPointLists();

                    for (List<MetricDataPoint> detail : details) {
                        // An empty list yields no record rather than a zero-valued one.
                        if (detail.isEmpty()) {
                            continue;
                        }

                        // only the last reported value of each list is taken
                        MetricDataPoint dp = detail.get(detail.size() - 1);

                        Double v;
                        // DETAIL points carry a raw value; coarser resolutions carry summaries
                        // picked by the metric's summary type.
                        if (resolution == MetricResolution.DETAIL) {
                            v = dp.getValue();

                        } else {
                            v = dp.getSummaryValue(metricInstance.getSummaryTypeEnum());
                        }

                        Record record = new Record()
                            .setCategoryName(cn)
                            .setResourceName(n)
                            .setTime(DateTimeUtils.zdtFromMillis(dp.getTimestamp()))
                            .setValue(v != null ? v : 0)
                            .setTimeUnit(timeUnit);
                        result.add(record);
                    }
                }
            }

            else { // categoryNames and names are both non-null
                // search for the metric definition by name
                MetricInstance accepted = null;
                for (MetricInstance i : metricDataProviderService.getMetricProperties(monitoredDatabase, categoryNames, false)) {
                    // Match is case-insensitive and the first match wins; if none matches,
                    // accepted stays null and the result is empty.
                    if (names.equalsIgnoreCase(i.getName())) {
                        accepted = i;
                        break;
                    }
                }

                if (accepted instanceof VSphereMetricInstance) {
                    LOGGER.trace("Skipping metric instance as it is a VM metric: {}", accepted);
                    return result;
                }

                // Only database metrics are queried; any other instance type, or null, returns an
                // empty list.
                if (accepted instanceof DatabaseMetricInstance) {
                    MetricDataResult metricData = metricDataProviderService.getMetricDataResult(
                        monitoredDatabase, accepted, null, resolution,
                        DateTimeUtils.zdtToMillis(startTime), DateTimeUtils.zdtToMillis(endTime),
                        true);
                    MetricResolution mr = metricData.getMetricResolution();
                    Collection<List<MetricDataPoint>> details = metricData.getDataPointLists();

                    for (List<MetricDataPoint> detail : details) {
                        for (MetricDataPoint dp : detail) {
                            ZonedDateTime time = DateTimeUtils.zdtFromMillis(dp.getTimestamp());

                            // keep only points inside the requested period
                            if (time.isBefore(startTime) || time.isAfter(endTime)) {
                                continue;
                            }

                            Double v;
                            if (mr == MetricResolution.DETAIL) {
                                v = dp.getValue();
                            } else {
                                v = dp.getSummaryValue(accepted.getSummaryTypeEnum());
                            }

                            Record record = new Record()
                                .setCategoryName(categoryNames)
                                .setResourceName(names)
                                .setTime(time)
                                .setValue(v != null ? v : 0)
                                .setTimeUnit(timeUnit);
                            result.add(record);
                        }
                    }
                }

            }

        }
        catch (RepositoryAccessException e)  {
            // Repository failures are logged and swallowed; the caller gets the records collected
            // so far.
            LOGGER.warn("Cannot access repository: {}", e.getMessage(), e);
        }
        catch (RepositoryNotAccessibleException e) {
            LOGGER.warn("Repository not accessible: {}", e.getMessage(), e);
        }

        return result;
    }

}
