/*
 * Fetches metric records for one database, category and metric over the query's time range and
 * turns each record into a tuple. getTuples checks the params and prepares the column layout from
 * the requested properties. It then gets the database from the repository, finds the metric among
 * the category's metric properties, and requests its data within the supported granularities.
 * Records pass through the base class's result mapping, which fills each column through
 * getPropertyValue and applies the remaining filter. Both setters here, and the base class's
 * repository service setter, must be called before use.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data.serviceadapters;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryParams;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of `ITimeSeriesServiceAdapter` which performs operations based on IWC's data services to provide SWIS integration.
 * Additionally provides SWIS specific properties - `DatabaseInstanceId`, `MetricName` and `CategoryName`.
 */
public class MetricServiceAdapter extends AbstractTimeSeriesServiceAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricServiceAdapter.class);

    /**
     * Sent with every request as the allowed granularities; ONE_MINUTE is not among them, although
     * the limit tables carry an entry for it.
     */
    private static final TimeSliceInterval[] SUPPORTED_GRANULARITIES = new TimeSliceInterval[]{
            TimeSliceInterval.ONE_SECOND,
            TimeSliceInterval.TEN_MINUTES,
            TimeSliceInterval.ONE_HOUR,
            TimeSliceInterval.ONE_DAY
    };

    private MetricDataProviderService metricDataProviderService;
    private DataServices dataServices;

    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }

    public void setDataServices(DataServices dataServices) {
        this.dataServices = dataServices;
    }

    @Override
    public List<ITuple> getTuples(Iterable<IProperty> properties, TimeSeriesQueryParams queryParams,
                                   IExpression queryExpression, IStorageEntityReference instance) {
        verifyInputParams(queryParams);

        // Must run before getResultMapping, because the mapping reads the column layout that this
        // call stores on the instance.
        initialize(properties, instance);

        var data = queryData(queryParams);

        LOGGER.trace("Retrieved {} records for interval=[startTime={}, endTime={}], databaseId={}",
                data.size(), queryParams.getStartTime(), queryParams.getEndTime(), queryParams.getDatabaseId());

        // Each record goes through a mapping built from these params and the filter expression
        // that remains.
        var result = data.toDataSet(getResultMapping(queryParams, queryExpression));

        LOGGER.trace("getTuples: returned {} results.", result.size());

        return result;
    }

    private DataResult<Record> queryData(TimeSeriesQueryParams queryParams) {
        LOGGER.debug("queryData(params=[{}])", queryParams);
        var database = getRepository().getDatabaseById(queryParams.getDatabaseId());

        MetricInstance metricInstance = null;
        // These are the resolved names set by the data provider, not the ids taken from the
        // filter; metric must not be null when the loop below calls equalsIgnoreCase on it.
        var category = queryParams.getCategoryName();
        var metric = queryParams.getMetricName();

        var dbMetricProperties = metricDataProviderService.getMetricProperties(database, category, false);
        for (var metricProperty : dbMetricProperties) {
            // Matching ignores case and stops at the first hit.
            if (metric.equalsIgnoreCase(metricProperty.getName())) {
                metricInstance = metricProperty;
                break;
            }
        }

        // When no metric matches, an empty DataResult is returned, so the query yields no rows
        // instead of an error.
        if (metricInstance != null) {
            // The interval runs from the possibly trimmed start time to the end time. It carries
            // the same granularity limit set that the provider used for the trimming.
            var request = new MetricRequest(queryParams.getDatabaseId(),
                    new ZonedInterval(queryParams.getStartTime(), queryParams.getEndTime()),
                    metricInstance,
                    DataGranularityLimit.PERFSTACK_DATA_GRANULARITY_LIMIT,
                    SUPPORTED_GRANULARITIES);

            return dataServices.getMetricData(database, request);
        } else {
            return new DataResult<>();
        }
    }

    @Override
    protected Optional<Object> getPropertyValue(Record record, TimeSeriesQueryParams params, TimeSeriesQueryProperty property) {
        switch (property) {
            case CATEGORY:
                // The category and metric columns echo the ids as given in the filter, not the
                // resolved names.
                return Optional.ofNullable(params.getCategoryId());
            case METRIC:
                return Optional.ofNullable(params.getMetricId());
            case DATABASE_ID:
                return Optional.ofNullable(params.getDatabaseId());
            case VALUE:
                return Optional.of(record.getValue()); // never null
            case WEIGHT:
                return Optional.of(record.getWeight());
            case LABEL:
                return Optional.ofNullable(record.getLabel());
            case OBSERVATION_TIMESTAMP:
                return Optional.ofNullable(record.getTime());

            // RANK has no source here. It falls through to an empty Optional, which the result
            // mapping stores as DBNull.
            case RANK:
                break;
            default:
                throw new IllegalStateException("Unknown property type: " + property);
        }

        return Optional.empty();
    }
}
