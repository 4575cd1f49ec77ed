/*
 * Answers filtered time-series queries. The filter is first walked by an ExtractQueryParamsVisitor
 * that fills a fresh TimeSeriesQueryParams with the database, category, metric and timestamp
 * values. The provider then gathers the configured custom definitions and the stored definitions
 * for that database, narrows them by category and then by metric, and copies the chosen
 * definition's names and dimension into the params. It trims a time range that is too long and
 * hands the request to the chosen definition's own service adapter. All three setters must be
 * called before any query, because the lookup uses each injected object.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.timeseries.definition.TimeSeries;
import com.telletix.dpa.swis.dataprovider.timeseries.definition.TimeSeriesDefinitionServiceAdapter;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data provider using query param handling for deriving query input values.
 */
public class TimeSeriesDataDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesDataDataProvider.class);

    /**
     * Never called directly here; it is only passed on to getMetricsForIds when stored definitions
     * are loaded.
     */
    private ITimeSeriesServiceAdapter metricServiceAdapter;
    private TimeSeriesDefinitionServiceAdapter timeSeriesDefinitionServiceAdapter;
    private List<TimeSeries> customTimeSeries;

    public void setTimeSeriesDefinitionServiceAdapter(TimeSeriesDefinitionServiceAdapter timeSeriesDefinitionServiceAdapter) {
        this.timeSeriesDefinitionServiceAdapter = timeSeriesDefinitionServiceAdapter;
    }

    public void setMetricServiceAdapter(ITimeSeriesServiceAdapter metricServiceAdapter) {
        this.metricServiceAdapter = metricServiceAdapter;
    }

    public void setCustomTimeSeries(List<TimeSeries> customTimeSeries) {
        this.customTimeSeries = customTimeSeries;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference instance, Iterable<IProperty> properties) {
        // Unfiltered relations are not served: every call ends in this exception, so callers must
        // go through createFilteredRelation.
        throw new IllegalArgumentException("DatabaseId not set");
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference instance,
                                                    Iterable<IProperty> properties, IExpression expression) {
        LOGGER.trace("createFilteredRelation: {}", expression);
        TimeSeriesQueryParamHandler queryHandler = new TimeSeriesQueryParamHandler();

        ExtractQueryParamsVisitor extractQueryParamsVisitor = new ExtractQueryParamsVisitor(queryHandler, getQueryExpressionFactory());
        // The handler's params are filled as a side effect of this walk, so getParams must come
        // after it. The returned expression, not the original, is what the adapter later uses as
        // the row filter.
        IExpression queryExpression = (IExpression) expression.accept(extractQueryParamsVisitor);
        var queryParams = queryHandler.getParams();

        List<TimeSeries> availableTimeSeries = new ArrayList<>();
        // Only the database, category and metric are checked here.
        validateInputs(queryParams);

        var customDefinitions =
                timeSeriesDefinitionServiceAdapter.processCustomTimeSeries(customTimeSeries, Collections.singleton(queryParams.getDatabaseId()));
        availableTimeSeries.addAll(customDefinitions);

        var dbStoredTimeSeries =
                timeSeriesDefinitionServiceAdapter.getMetricsForIds(Collections.singleton(queryParams.getDatabaseId()), metricServiceAdapter);
        availableTimeSeries.addAll(dbStoredTimeSeries);

        var byCategoryName =
                timeSeriesDefinitionServiceAdapter.filterByCategoryIds(availableTimeSeries, Collections.singleton(queryParams.getCategoryId()));

        // The category match and the metric match fail with separate messages, so the error names
        // whichever id was not found.
        if (byCategoryName.isEmpty()) {
            throw new IllegalArgumentException("Unknown category name: " + queryParams.getCategoryId());
        }

        var byMetricName = timeSeriesDefinitionServiceAdapter.filterByMetricIds(byCategoryName, Collections.singleton(queryParams.getMetricId()));

        if (byMetricName.isEmpty()) {
            throw new IllegalArgumentException("Unknown metric name: " + queryParams.getMetricId());
        }

        // Duplicates are not an error: a warning is logged, and the first entry of the filtered
        // collection is used.
        if (byMetricName.size() > 1) {
            LOGGER.warn("Multiple metrics found for categoryName {} and metricName {}: {}", queryParams.getCategoryId(), queryParams.getMetricId(),
                    byMetricName);
        }
        var timeSeries = byMetricName.stream()
                .findFirst()
                // just to keep compiler happy, everything is already checked in if's
                .orElseThrow(() -> new IllegalStateException("User entered time series not found."));

        // The adapter looks data up by these resolved names. The ids the user supplied stay in
        // getCategoryId and getMetricId.
        queryParams.setCategoryName(timeSeries.getCategoryName());
        queryParams.setMetricName(timeSeries.getMetricName());
        queryParams.setDimension(timeSeries.getDimension());

        // The range limit is the largest value in this database's granularity limits and is
        // applied as milliseconds. For example, a 600-day request against a 481-day limit keeps
        // its end and moves its start to end minus 481 days. An empty limits map gives a limit of
        // 0, so any positive range shrinks to start equal to end.
        var queryDurationMillis = Duration.between(queryParams.getStartTime(), queryParams.getEndTime()).toMillis();
        var queryRangeLimit = DataGranularityLimit.PERFSTACK_DATA_GRANULARITY_LIMIT.getLimits(
                        Integer.toString(queryParams.getDatabaseId())).values().stream()
                .mapToLong(d -> d)
                .max().orElse(0L);

        if (queryDurationMillis > queryRangeLimit) {
            queryParams.setStartTime(queryParams.getEndTime().minus(queryRangeLimit, ChronoUnit.MILLIS));
        }

        // The chosen definition supplies the adapter that does the fetching, and it need not be
        // metricServiceAdapter.
        return timeSeries.getServiceAdapter().getTuples(properties, queryParams, queryExpression, instance);
    }

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entityReference) {
        return true;
    }

    private void validateInputs(TimeSeriesQueryParams params) {
        if (params.getDatabaseId() == null) {
            throw new IllegalArgumentException("DatabaseId not set");
        }
        if (StringUtils.isEmpty(params.getCategoryId())) {
            throw new IllegalArgumentException("CategoryName not set");
        }
        if (StringUtils.isEmpty(params.getMetricId())) {
            throw new IllegalArgumentException("MetricName not set");
        }
    }
}
