/*
 * Gathers DatabaseId and EventDate conditions into one DeadlockQueryParams while
 * ExtractQueryParamsVisitor walks a query filter. handleParamExpression returns true when a
 * condition was stored, and false for conditions it cannot use. A second start or end bound raises
 * an error instead of overwriting the first. getParams returns that same params object, which
 * DeadlockDataProvider later completes with defaults and validates.
 */
package com.telletix.dpa.swis.dataprovider.deadlock;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadlockParamHandler implements QueryParamHandler<DeadlockQueryProperty> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeadlockParamHandler.class);

    /**
     * Only conditions on these two properties are candidates for extraction; all others are left
     * in the filter.
     */
    private static final EnumSet<DeadlockQueryProperty> PARAM_PROPERTIES =
            EnumSet.of(DeadlockQueryProperty.DATABASE_ID, DeadlockQueryProperty.EVENT_DATE);

    private final DeadlockQueryParams params;

    public DeadlockParamHandler() {
        this.params = new DeadlockQueryParams();
    }

    public DeadlockQueryParams getParams() {
        return params;
    }

    @Override
    public DeadlockQueryProperty decodeProperty(String propertyName) {
        // Yields null for a name that no deadlock property uses, including a name that differs
        // only in case.
        return DeadlockQueryProperty.parse(propertyName);
    }

    @Override
    public boolean isParamProperty(DeadlockQueryProperty property) {
        // The chosen properties are the query parameters
        return PARAM_PROPERTIES.contains(property);
    }

    @Override
    public boolean handleParamExpression(DeadlockQueryProperty property, ComparisonKind comparisonKind, Object operand2) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, comparisonKind, operand2, operand2 == null ? "" : " (" + operand2.getClass().getSimpleName() + ")");
        switch (property) {
            case DATABASE_ID:
                // Ids are taken only as an Integer with Equal or a Collection with In; in those
                // cases the result is whatever the params add method reports.
                if (comparisonKind == ComparisonKind.Equal && operand2 instanceof Integer) {
                    return params.addDatabaseId((Integer) operand2);
                }
                if (comparisonKind == ComparisonKind.In && operand2 instanceof Collection) {
                    return params.addDatabaseIds((Collection) operand2);
                }
                return false;
            case EVENT_DATE:
                // Any operand other than ZonedDateTime, including null, leaves the condition
                // unhandled.
                if (!(operand2 instanceof ZonedDateTime)) {
                    return false;
                }
                ZonedDateTime eventDate = (ZonedDateTime) operand2;
                switch (comparisonKind) {
                    // Falls through to GreaterOrEqual after adding 1 ms, turning a strict bound
                    // inclusive at millisecond precision. For example, > 10:00:00.000 stores a
                    // start of 10:00:00.001.
                    case Greater:
                        eventDate = eventDate.plusNanos(1000000);
                    case GreaterOrEqual:
                        if (params.hasStartTime()) {
                            throw new IllegalArgumentException("Start time was already set! Multiple Start Time conditions in the query. Please modify your query and continue. ");
                        }
                        params.setStartTime(eventDate);
                        return true;
                    // Falls through to LowerOrEqual after subtracting 1 ms, so < 10:00:00.000
                    // stores an end of 09:59:59.999.
                    case Lower:
                        eventDate = eventDate.minusNanos(1000000);
                    case LowerOrEqual:
                        if (params.hasEndTime()) {
                            throw new IllegalArgumentException("End time was already set! Multiple End Time conditions in the query. Please modify your query and continue. ");
                        }
                        params.setEndTime(eventDate);
                        return true;
                    // Sets both bounds to the same instant. Because either order sets a bound,
                    // combining Equal with any range condition on EventDate throws.
                    case Equal:
                        if (params.hasStartTime() || params.hasEndTime()) {
                            throw new IllegalArgumentException("Equal time comparision used with other (non)equal parameter is not allowed!");
                        }
                        params.setStartTime(eventDate);
                        params.setEndTime(eventDate);
                        return true;
                }
                // Any other comparison kind on EventDate stores nothing and returns false.
                break;
        }
        return false;
    }
}
