/*
 * Turns comparisons found in a query filter into fields of one TimeSeriesQueryParams owned by this
 * handler. Property names are decoded to TimeSeriesQueryProperty constants. Each comparison on a
 * parameter property is routed to a condition helper together with the matching setter. The
 * provider creates a new handler for every query, so the params object is not shared across
 * requests.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty.CATEGORY;
import static com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty.DATABASE_ID;
import static com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty.METRIC;
import static com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty.OBSERVATION_TIMESTAMP;
import static com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty.WEIGHT;
import static com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils.handleDateTimeCondition;
import static com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils.handleIntegerCondition;
import static com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils.handleStringCondition;

/**
 * Handler for query parameters specific to IWC time-series.
 */
public class TimeSeriesQueryParamHandler implements QueryParamHandler<TimeSeriesQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesQueryParamHandler.class);

    /**
     * WEIGHT is not a parameter, so comparisons on it are left to filter the records.
     */
    private static final EnumSet<TimeSeriesQueryProperty> PARAM_PROPERTIES =
            EnumSet.of(DATABASE_ID, OBSERVATION_TIMESTAMP, CATEGORY, METRIC);

    /**
     * Filled in place by handleParamExpression and returned unchanged by getParams, so a reader
     * sees every value set so far.
     */
    private final TimeSeriesQueryParams params = new TimeSeriesQueryParams();

    public TimeSeriesQueryParams getParams() {
        return params;
    }

    @Override
    public TimeSeriesQueryProperty decodeProperty(String propertyName) {
        // Returns null for any name that is not exactly the SWIS name of a constant.
        return TimeSeriesQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(TimeSeriesQueryProperty param, ComparisonKind comparison, Object value) {
        // The runtime class is appended to the log line so that, for example, a number can be told
        // apart from a string holding the same digits.
        LOGGER.trace("paramExpression: {}, {}, {}{}", param, comparison, value,
                value == null ? "" : " (" + value.getClass().getSimpleName() + ")");
        switch (param) {
            case DATABASE_ID:
                // Each case passes the helper a setter. The helper decides from the comparison
                // whether to store a value, and its boolean is returned unchanged.
                return handleIntegerCondition(value, comparison, params::setDatabaseId);
            case CATEGORY:
                return handleStringCondition(value, comparison, params::setCategoryId);
            case METRIC:
                return handleStringCondition(value, comparison, params::setMetricId);
            case OBSERVATION_TIMESTAMP:
                // One timestamp property feeds two setters, start and end, so both bounds of a
                // range come from comparisons on the same column.
                return handleDateTimeCondition(value, comparison, params::setStartTime, params::setEndTime);
            // WEIGHT returns false, as VALUE, RANK and LABEL do through default, which matches
            // PARAM_PROPERTIES.
            case WEIGHT:
                return false;
            default:
                return false;
        }
    }


    @Override
    public boolean isParamProperty(TimeSeriesQueryProperty property) {
        // A null property, such as one decoded from an unknown name, is not contained, so the
        // answer is false.
        return PARAM_PROPERTIES.contains(property);
    }
}
