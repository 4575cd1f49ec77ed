/*
 * Turns comparisons taken from a query filter into VmEventQueryParams, which hold the database-id
 * set and time window that VmEventServiceAdapter is queried with. Only DatabaseId and Time count
 * as parameter properties. Each handleParamExpression call reports through its boolean whether the
 * comparison was recorded, and getParams is read once extraction is done.
 */
package com.telletix.dpa.swis.dataprovider.vmevent;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmEventQueryParamHandler implements QueryParamHandler<VmEventQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VmEventQueryParamHandler.class);
    private static final EnumSet<VmEventQueryProperty> PARAM_PROPERTIES = EnumSet.of(VmEventQueryProperty.DATABASE_ID,
            VmEventQueryProperty.TIME);

    /**
     * There is one params object per handler, so each query builds its own handler.
     */
    private final VmEventQueryParams params = new VmEventQueryParams();

    public VmEventQueryParams getParams() {
        return params;
    }

    @Override
    public VmEventQueryProperty decodeProperty(String propertyName) {
        // Unknown names decode to null, since parse is a plain map lookup.
        return VmEventQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(VmEventQueryProperty property, ComparisonKind comparisonKind, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}",
                property, comparisonKind, value, value == null ? "" : " (" + value.getClass().getSimpleName() + ")");
        switch (property) {
            case DATABASE_ID:
                // Equal counts only with an Integer value; In needs a Collection, whose elements
                // are cast to Integer without being checked.
                if (comparisonKind == ComparisonKind.Equal && value instanceof Integer) {
                    return params.addDatabaseId((Integer) value);
                } else if (comparisonKind == ComparisonKind.In && value != null && (value instanceof Collection<?>)) {
                    return params.addDatabaseIds((Collection<Integer>) value);
                }
                return false;
            case TIME:
                if (value instanceof ZonedDateTime) {
                    ZonedDateTime dateTime = (ZonedDateTime) value;
                    switch (comparisonKind) {
                        case Greater:
                            // A strict bound becomes an inclusive one at millisecond resolution:
                            // Time > 10:00:00.000 sets the start to 10:00:00.001.
                            return params.setStartTime(dateTime.plus(1, ChronoUnit.MILLIS));
                        case GreaterOrEqual:
                            // setStartTime returns false when a start is already set, so only the
                            // first lower bound seen becomes the window start.
                            return params.setStartTime(dateTime);
                        case Lower:
                            // Likewise, Time < 10:00:00.000 sets the end to 09:59:59.999.
                            return params.setEndTime(dateTime.minus(1, ChronoUnit.MILLIS));
                        case LowerOrEqual:
                            return params.setEndTime(dateTime);
                        // Equality and the other comparisons on Time do not form a window and
                        // return false.
                        default:
                            break;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean isParamProperty(VmEventQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }

}
