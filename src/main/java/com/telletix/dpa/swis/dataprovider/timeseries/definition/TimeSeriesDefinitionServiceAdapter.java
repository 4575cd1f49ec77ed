package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;
import com.telletix.dpa.swis.dataprovider.timeseries.data.ITimeSeriesServiceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The meat of the TimeSeries definition entity. This service adapter takes on the responsibility to execute the
 * necessary commands necessary to form a query response to the TimeSeries definition entity as requested and filtered
 * through the request itself.
 */
public class TimeSeriesDefinitionServiceAdapter extends BaseServiceAdapter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesDefinitionServiceAdapter.class);
    private MetricDataProviderService metricDataProviderService;
    private List<TimeSeries> customTimeSeries;

    /**
     * Setter
     *
     * @param metricDataProviderService The metric data provider service dependency.
     */
    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService)
    {
        this.metricDataProviderService = metricDataProviderService;
    }

    /**
     * Setter
     *
     * @param customTimeSeries List of all applicable custom TimeSeries.
     */
    public void setCustomTimeSeries(List<TimeSeries> customTimeSeries)
    {
        this.customTimeSeries = customTimeSeries;
    }

    /**
     * Responsible for handling the post Semantic Layer response of a request to the TimeSeriesDefinition
     * entity. It will determine what metrics to use in order to filter and sort a final List of
     * TimeSeries objects.
     *
     * @param metricIds The specific metric identifiers as defined from the filtered request.
     * @param categoryIds The specific category identifiers as defined from the filtered request.
     * @param databaseIds The specific database identifiers as defined from the filtered request.
     *
     * @return A final response to the TimeSeriesDefinition entity request.
     */
    public List<TimeSeries> queryData(Set<String> metricIds, Set<String> categoryIds, Set<Integer> databaseIds)
    {
        // The first list returned by getMetricsForIds is always a fresh ArrayList, so appending
        // the custom series here and sorting it later in place is safe. A null or empty
        // databaseIds selects every database for both the built-in and the custom series.
        final List<TimeSeries> timeSeries = getMetricsForIds(databaseIds, null);
        // customTimeSeries must have been injected before this runs, because
        // processCustomTimeSeries iterates it without a null check.
        timeSeries.addAll(processCustomTimeSeries(customTimeSeries, databaseIds));

        // Filter by categoryId and metricId if necessary
        final List<TimeSeries> filteredByMetricIds = filterByMetricIds(filterByCategoryIds(timeSeries, categoryIds),
            metricIds);

        // The sort is by category display name, then by metric display name. A null display name
        // on any series makes the comparator throw a NullPointerException.
        filteredByMetricIds.sort(Comparator.comparing(TimeSeries::getCategoryDisplayName)
            .thenComparing(Comparator.comparing(TimeSeries::getMetricDisplayName)));

        return filteredByMetricIds;
    }

    /**
     * Requests the metrics available for the given database IDs.
     *
     * @param databaseIds A vector of database identifiers, null or empty for all databases.
     * @param adapter Service adapter to set on the resulting TimeSeries.
     *
     * @return A list of TimeSeries objects, one per metric of each requested database.
     */
    public List<TimeSeries> getMetricsForIds(Set<Integer> databaseIds, ITimeSeriesServiceAdapter adapter)
    {
        // Reflect on received databaseIds and get all necessary databases from the repository.
        final List<MonitoredDatabase> databases = new ArrayList<>();
        final List<TimeSeries> timeSeriesList = new ArrayList<>();
        try
        {
            // A null or empty set means all databases. A non-empty set triggers one repository
            // lookup per id.
            if (databaseIds == null || databaseIds.isEmpty())
            {
                databases.addAll(Arrays.asList(repositoryManagementService.getRepository().getDatabases()));
            }
            else
            {
                for (Integer databaseId : databaseIds)
                {
                    // The result of getDatabaseById is added unchecked. Later, getMetricProperties
                    // and getId are called on every element of the list.
                    databases.add(repositoryManagementService.getRepository().getDatabaseById(databaseId));
                }
            }
        }
        catch (RepositoryAccessException e)
        {
            // A repository failure is only logged, so the databases collected so far are still
            // processed. A failure on the first call yields an empty result instead of an error.
            LOGGER.warn("Cannot access repository: {}", e.getMessage(), e);
        }
        catch (RepositoryNotAccessibleException e)
        {
            LOGGER.warn("Repository not accessible: {}", e.getMessage(), e);
        }

        // Retrieve the desired metrics from the MetricDataProviderService, and transfer those objects
        // to TimeSeries objects.
        databases.forEach(database ->
        {
            // Retrieve all metrics available for the database
            final MetricInstance[] metrics = metricDataProviderService.getMetricProperties(database, true);
            // Construct to TimeSeries objects from the metrics list.
            timeSeriesList.addAll(convertToTimeSeries(metrics, database.getId(), adapter, ChartType.GAUGE));
        });

        // Remove the Instance Wait Time TimeSeries.
        timeSeriesList.removeIf(it -> it.getCategoryId().equals("Waits") && it.getMetricId().equals("InstanceWaitTime"));
        // This is always a new mutable list, which queryData relies on for addAll and sort.
        return timeSeriesList;
    }

    /**
     * For a given List of TimeSeries objects filter and return a sublist based upon category identifiers present.
     *
     * @param timeSeries A List of TimeSeries objects.
     * @param categoryIds A set of category identifiers from the request.
     * @return Filtered list of TimeSeries objects that match respective category identifiers from request.
     */
    public List<TimeSeries> filterByCategoryIds(List<TimeSeries> timeSeries, Set<String> categoryIds)
    {
        // A null or empty filter means no filtering at all, and the same list instance is returned
        // rather than a copy.
        if (categoryIds == null || categoryIds.isEmpty())
        {
            return timeSeries;
        }

        List<TimeSeries> filteredTimeSeries = new ArrayList<>();
        // The filter runs once per requested category, so matches are grouped by category id in
        // set iteration order. The input is scanned once per id, giving a cost of categories times
        // series.
        categoryIds.forEach((categoryId) ->
            filteredTimeSeries.addAll(timeSeries.stream()
            .filter(it -> it.getCategoryId().equals(categoryId))
            .collect(Collectors.toList())));

        return filteredTimeSeries;
    }

    /**
     * For a given List of TimeSeries objects filter and return a sublist based upon metric identifiers present.
     *
     * @param timeSeries A List of TimeSeries objects.
     * @param metricIds A set of metric identifiers from the request.
     * @return Filtered list of TimeSeries objects that match respective metric identifiers from request.
     */
    public List<TimeSeries> filterByMetricIds(List<TimeSeries> timeSeries, Set<String> metricIds)
    {
        if (metricIds == null || metricIds.isEmpty())
        {
            return timeSeries;
        }

        List<TimeSeries> filteredTimeSeries = new ArrayList<>();
        // This works the same as the category filter. Because ids are distinct within the set,
        // each series is added at most once, since a series has only one metric id.
        metricIds.forEach((metricId) ->
            filteredTimeSeries.addAll(timeSeries.stream()
            .filter(it -> it.getMetricId().equals(metricId))
            .collect(Collectors.toList())));

        return filteredTimeSeries;
    }

    /**
     * Iterates over a List of TimeSeries objects and for each determines the supporting NormalizedDataDimension
     * and whether that particular TimeSeries object should be included in the result based upon a supplied "hint"
     * list of database identifiers.
     *
     * @param customTimeSeries A List of TimeSeries objects that represent custom metrics.
     * @param databaseIds A set of database identifiers OR null, implicating all.
     * @return A final List of TimeSeries objects, one per custom metric and supporting database.
     */
    public List<TimeSeries> processCustomTimeSeries(List<TimeSeries> customTimeSeries, Set<Integer> databaseIds)
    {
        // Without a database hint, the custom series are expanded against every database in the
        // repository.
        final Set<Integer> dbIds = determineDbIds(databaseIds);
        final List<TimeSeries> timeSeriesList = new ArrayList<>();
        customTimeSeries.forEach((timeSeries) ->
        {
            dbIds.forEach((databaseId) ->
            {
                try
                {
                    // This performs one repository lookup per custom series and database pair. A
                    // repository exception only skips that pair.
                    MonitoredDatabase monitoredDatabase = repositoryManagementService
                        .getRepository().getDatabaseById(databaseId);

                    NormalizedDataDimension dimension = timeSeries.getDimension();
                    // A custom series without a dimension, or whose dimension does not support
                    // this database's type, produces nothing for that database.
                    if (dimension != null
                        && dimension.supportsDatabaseType(monitoredDatabase.getDatabaseType()))
                    {
                        // The metric id is the dimension name with every non-alphanumeric
                        // character removed. For example, "Wait Time" becomes "WaitTime".
                        String metricId = dimension.getName().replaceAll("[^A-Za-z0-9]", "");

                        String metricDisplayName;
                        String subtitle;

                        // For MySQL the WAIT dimension gets fixed display texts and ignores the
                        // configured display name and subtitle.
                        if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
                            && dimension == NormalizedDataDimension.WAIT)
                        {
                            // This is a special case for specialized Wait Time Dimension
                            metricDisplayName = "Wait Time by Wait State";
                            subtitle = "Top Wait States";
                        }
                        else
                        {
                            // Otherwise we'll use the reasonable defaults
                            metricDisplayName = timeSeries.getMetricDisplayName() == null
                                ? dimension.getName() : timeSeries.getMetricDisplayName();
                            subtitle = timeSeries.getSubtitle();
                        }

                        // Return these back to SWIS
                        timeSeriesList.add(new TimeSeries(timeSeries)
                            .setDatabaseId(databaseId)
                            .setMetricId(metricId)
                            .setMetricDisplayName(metricDisplayName)
                            .setSubtitle(subtitle));
                    }
                }
                catch (RepositoryAccessException e)
                {
                    LOGGER.warn("Cannot access repository: {}", e.getMessage(), e);
                }
                catch (RepositoryNotAccessibleException e)
                {
                    LOGGER.warn("Repository not accessible: {}", e.getMessage(), e);
                }

            });
        });
        return timeSeriesList;
    }

    /**
     * Given a potential empty or null set of database identifiers, return a filled-in set of database
     * identifiers.
     *
     * @param databaseIds Vector of database identifiers, possibly null or empty.
     * @return Vector of database identifiers.
     */
    private Set<Integer> determineDbIds(Set<Integer> databaseIds)
    {
        // Check if list of db ids are given
        if (databaseIds != null && !databaseIds.isEmpty())
        {
            // The caller's set is returned as-is rather than copied.
            return databaseIds;
        }

        // Otherwise take all repository ids
        final Set<Integer> ids = new HashSet<>();
        try
        {
            // If repository access fails, the set stays empty, so no custom series are produced at
            // all.
            Stream.of(repositoryManagementService.getRepository().getDatabases()).forEach((database) ->
                    ids.add(database.getId()));
        }
        catch (RepositoryAccessException e)
        {
            LOGGER.warn("Cannot access repository: {}", e.getMessage(), e);
        }
        catch (RepositoryNotAccessibleException e)
        {
            LOGGER.warn("Repository not accessible: {}", e.getMessage(), e);
        }

        return ids;
    }

    /**
     * Define conversion from MetricInstances (array of) to a List of corresponding TimeSeries objects.
     *
     * @param metricInstances An array of metric instances as typically retrieved from the {@link
     * MetricDataProviderService}.
     * @param databaseId Desired databaseId for the returned TimeSeries.
     * @param adapter Service adapter to set for the dynamic data retrieval.
     * @param chartType Default chart type to set for the TimeSeries.
     * @return A list of TimeSeries, one per metric instance.
     */
    private List<TimeSeries> convertToTimeSeries(MetricInstance[] metricInstances,
                                                 Integer databaseId,
                                                 ITimeSeriesServiceAdapter adapter,
                                                 ChartType chartType)
    {
        // The min and max values are truncated to int by the cast, so for example 99.9 becomes 99.
        // The aggregation name is upper-cased from the summary type's short description.
        return Stream.of(metricInstances)
            .map(metric -> new TimeSeries()
                .setDatabaseId(databaseId)
                .setCategoryId(metric.getReadableCategoryId())
                .setCategoryName(metric.getCategory())
                .setCategoryDisplayName(metric.getCategory())
                .setMetricId(metric.getReadableMetricId())
                .setMetricName(metric.getName())
                .setMetricDisplayName(metric.getDisplayName())
                .setMinValue((int)metric.getMinY())
                .setMaxValue((int)metric.getMaxY())
                .setDefaultAggregation(metric.getSummaryTypeEnum().getShortDescription().toUpperCase())
                .setUnits(metric.getUnits())
                .setServiceAdapter(adapter)
                .setChartType(chartType))
           .collect(Collectors.toList());
    }
}
