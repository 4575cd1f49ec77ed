/*
 * Serves time-series definitions as relation tuples. Unfiltered requests use an empty parameter
 * set. Filtered requests first pass the filter through a visitor that moves database, category and
 * metric conditions into a TimeSeriesDefinitionQueryParamHandler and leaves the rest as a residual
 * expression. generateTuples asks the definition service adapter for matching TimeSeries, copies
 * the requested properties of each into a tuple, and keeps it only when the residual expression is
 * true. The service adapter must be injected before any relation is created.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesDefinitionDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesDefinitionDataProvider.class);

    private TimeSeriesDefinitionServiceAdapter timeSeriesDefinitionServiceAdapter;

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties) {
        LOGGER.trace("createRelation");

        // A fresh handler has collected nothing and the residual expression is null, so every
        // series the adapter returns is kept.
        return generateTuples(reqProperties, entityRef, new TimeSeriesDefinitionQueryParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties, IExpression remainingFilter) {
        LOGGER.trace("createFilteredRelation: {}", remainingFilter);

        TimeSeriesDefinitionQueryParamHandler filterHandler = new TimeSeriesDefinitionQueryParamHandler();
        // The visitor feeds conditions to filterHandler, which fills its params, and returns the
        // remaining expression; the params are complete only after accept returns.
        IExpression newFilter = (IExpression) remainingFilter
                .accept(new ExtractQueryParamsVisitor(filterHandler, getQueryExpressionFactory()));

        LOGGER.debug("Params: {}", filterHandler.getParams());
        LOGGER.debug("Remaining expression: {}", newFilter);

        return generateTuples(reqProperties, entityRef, filterHandler.getParams(), newFilter);
    }

    private List<ITuple> generateTuples(
            Iterable<IProperty> reqProperties,
            IStorageEntityReference entityRef,
            TimeSeriesDefinitionQueryParams params,
            IExpression remainingExpression) {
        List<ITuple> tuples = new ArrayList<>();

        // requestedTuple is a template with one field per requested property, and each record
        // below is a copy of it. The EvaluableTuple lets the residual filter read a record through
        // the entity's properties.
        Tuple requestedTuple = createTupleForProperties(reqProperties);
        EvaluableTuple evaluableTuple = new EvaluableTuple(requestedTuple, entityRef.getProperties());

        final int fieldCount = requestedTuple.getFieldCount();
        // Index i holds the property for tuple field i, so the loop below fills fields by
        // position.
        final TimeSeriesDefinitionQueryProperty[] requestedProperties = translateProperties(
                reqProperties,
                TimeSeriesDefinitionQueryProperty.getMapping(),
                new TimeSeriesDefinitionQueryProperty[fieldCount]);

        List<TimeSeries> timeSeriesList = timeSeriesDefinitionServiceAdapter.queryData(params.getMetricNames(), params.getCategoryNames(), params.getDatabaseIds());
        for (TimeSeries timeSeries : timeSeriesList) {
            Tuple record = new Tuple(requestedTuple);

            // A property without a value, such as a null subtitle, is stored as DBNull.Value.
            for (int i = 0; i < fieldCount; i++) {
                Optional<Object> o = getPropertyValue(timeSeries, requestedProperties[i]);
                record.set(i, o.orElse(DBNull.Value));
            }

            // Only an exact Boolean.TRUE keeps the record; false, null or a non-Boolean result
            // drops it. The single evaluableTuple is repointed to each record in turn, so
            // evaluation must finish before the next iteration.
            if (remainingExpression == null
                    || Boolean.TRUE.equals(remainingExpression.evaluate(evaluableTuple.setTuple(record)))) {
                tuples.add(record);
            }
        }

        return tuples;
    }

    /**
     * The int fields and the hidden flag are boxed, a null chart type becomes the UNDEFINED name,
     * and a null value gives an empty Optional. An unlisted property throws IllegalStateException.
     */
    private Optional<Object> getPropertyValue(TimeSeries timeSeries, TimeSeriesDefinitionQueryProperty property) {
        Object value;
        switch (property) {
            case DATABASE_ID:
                value = timeSeries.getDatabaseId();
                break;
            case CATEGORY_ID:
                value = timeSeries.getCategoryId();
                break;
            case CATEGORY_DISPLAY_NAME:
                value = timeSeries.getCategoryDisplayName();
                break;
            case METRIC_ID:
                value = timeSeries.getMetricId();
                break;
            case DISPLAY_NAME:
                value = timeSeries.getMetricDisplayName();
                break;
            case SUBTITLE:
                value = timeSeries.getSubtitle();
                break;
            case MIN_VALUE:
                value = timeSeries.getMinValue();
                break;
            case MAX_VALUE:
                value = timeSeries.getMaxValue();
                break;
            case DEFAULT_AGGREGATION:
                value = timeSeries.getDefaultAggregation();
                break;
            case UNITS:
                value = timeSeries.getUnits();
                break;
            case CHART_TYPE:
                value = timeSeries.getChartType() == null ? ChartType.UNDEFINED.getName() : timeSeries.getChartType().getName();
                break;
            case IS_HIDDDEN:
                value = timeSeries.isHidden();
                break;
            default:
                throw new IllegalStateException("Unknown property type: " + property);
        }
        return Optional.ofNullable(value);
    }

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entityReference) {
        return true;
    }

    public void setTimeSeriesDefinitionServiceAdapter(TimeSeriesDefinitionServiceAdapter timeSeriesDefinitionServiceAdapter) {
        this.timeSeriesDefinitionServiceAdapter = timeSeriesDefinitionServiceAdapter;
    }
}
