/*
 * Collects query-parameter conditions on metric, category and database id into one
 * TimeSeriesDefinitionQueryParams owned by the handler. Only those three properties count as
 * parameters. A condition on one of them is handed to QueryParamConditionUtils with a single-value
 * adder and a collection adder, and the accumulated params are read afterwards through getParams.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesDefinitionQueryParamHandler implements QueryParamHandler<TimeSeriesDefinitionQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesDefinitionQueryParamHandler.class);

    private static final EnumSet<TimeSeriesDefinitionQueryProperty> PARAM_PROPERTIES = EnumSet.of(
            TimeSeriesDefinitionQueryProperty.METRIC_ID,
            TimeSeriesDefinitionQueryProperty.CATEGORY_ID,
            TimeSeriesDefinitionQueryProperty.DATABASE_ID);

    /**
     * Conditions accumulate for the handler's lifetime; the data provider creates a new handler
     * for each request.
     */
    private final TimeSeriesDefinitionQueryParams params = new TimeSeriesDefinitionQueryParams();

    public TimeSeriesDefinitionQueryParams getParams() {
        return this.params;
    }

    @Override
    public TimeSeriesDefinitionQueryProperty decodeProperty(String propertyName) {
        // An unknown name gives null, because parse is a map lookup.
        return TimeSeriesDefinitionQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(TimeSeriesDefinitionQueryProperty property, ComparisonKind comparisonKind,
                                         Object value) {
        // Appends the value's simple class name, for example " (Integer)", or nothing when the
        // value is null.
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, comparisonKind, value,
                (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));

        // Returns whatever the utility reports; any property outside the three parameter
        // properties returns false.
        switch (property) {
            case METRIC_ID:
                return QueryParamConditionUtils.handleStringCollectionCondition(value, comparisonKind,
                        params::addMetricName, params::addMetricNames);
            case CATEGORY_ID:
                return QueryParamConditionUtils.handleStringCollectionCondition(value, comparisonKind,
                        params::addCategoryName, params::addCategoryNames);
            case DATABASE_ID:
                return QueryParamConditionUtils.handleIntegerCollectionCondition(value, comparisonKind,
                        params::addDatabaseId, params::addDatabaseIds);
            default:
                return false;
        }
    }

    @Override
    public boolean isParamProperty(TimeSeriesDefinitionQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }
}
