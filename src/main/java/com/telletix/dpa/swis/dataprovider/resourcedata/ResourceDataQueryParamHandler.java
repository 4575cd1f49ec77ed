/*
 * Translates the comparisons of a resource-data filter into ResourceDataQueryParams for
 * ResourceDataDataProvider. Six of the seven properties are parameters; Value is not among them.
 * handleParamExpression accepts equality for the id, the names and the two units, and range
 * comparisons for Time. It returns true only when a value was stored.
 */
package com.telletix.dpa.swis.dataprovider.resourcedata;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDataQueryParamHandler implements QueryParamHandler<ResourceDataQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDataQueryParamHandler.class);
    private static final EnumSet<ResourceDataQueryProperty> PARAM_PROPERTIES =
            EnumSet.of(
                    ResourceDataQueryProperty.DATABASE_ID,
                    ResourceDataQueryProperty.CATEGORY_NAME,
                    ResourceDataQueryProperty.RESOURCE_NAME,
                    ResourceDataQueryProperty.TIME,
                    ResourceDataQueryProperty.TIME_UNIT,
                    ResourceDataQueryProperty.TIMESLICE_UNIT
            );

    /**
     * One params object per handler, and the provider creates a handler for each query.
     */
    private final ResourceDataQueryParams params = new ResourceDataQueryParams();

    public ResourceDataQueryParams getParams() {
        return params;
    }

    @Override
    public ResourceDataQueryProperty decodeProperty(String propertyName) {
        // Returns null for an unknown SWIS name.
        return ResourceDataQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(ResourceDataQueryProperty property, ComparisonKind kind, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, kind, value,
                (value == null) ? "" : " (" + value.getClass().getSimpleName() + ")");

        // VALUE has no case and falls through to return false.
        switch (property) {
            case DATABASE_ID:
                // Only Equal with an Integer is stored; a repeated term returns false, because the
                // params keep the first value.
                if (kind == ComparisonKind.Equal && value instanceof Integer) {
                    return params.setDatabaseId((Integer) value);
                }
                break;
            case CATEGORY_NAME:
                if (kind == ComparisonKind.Equal && value instanceof String) {
                    return params.setCategoryName((String) value);
                }
                break;
            case RESOURCE_NAME:
                if (kind == ComparisonKind.Equal && value instanceof String) {
                    return params.setResourceName((String) value);
                }
                break;
            case TIME:
                // Time accepts only range comparisons, and any other kind, such as Equal, ends in
                // false. Strict bounds become inclusive by shifting one millisecond: Time >
                // 10:00:00.000 gives start 10:00:00.001, and Time < 11:00:00.000 gives end
                // 10:59:59.999.
                if (value instanceof ZonedDateTime) {
                    ZonedDateTime dateTime = (ZonedDateTime) value;

                    switch (kind) {
                        case Greater:
                            // Each bound is set once, so with Time >= a AND Time > b the first
                            // term stored wins and the second returns false.
                            return params.setStartTime(dateTime.plus(1, ChronoUnit.MILLIS));
                        case GreaterOrEqual:
                            return params.setStartTime(dateTime);
                        case Lower:
                            return params.setEndTime(dateTime.minus(1, ChronoUnit.MILLIS));
                        case LowerOrEqual:
                            return params.setEndTime(dateTime);
                        default:
                            break;
                    }
                }

                break;
            case TIME_UNIT:
                if (kind == ComparisonKind.Equal && value instanceof Integer) {
                    // If TimeUnit.fromValue yields null, setTimeUnit stores nothing but still
                    // returns true.
                    return params.setTimeUnit(TimeUnit.fromValue((Integer) value));
                }
                break;
            case TIMESLICE_UNIT:
                if (kind == ComparisonKind.Equal && value instanceof Integer) {
                    // An unsupported unit is not rejected here; the provider's validateInputs
                    // rejects it when it converts the unit to a MetricResolution.
                    return params.setTimesliceUnit(TimeUnit.fromValue((Integer) value));
                }
                break;
        }

        return false;
    }

    @Override
    public boolean isParamProperty(ResourceDataQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }
}
