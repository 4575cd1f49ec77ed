/*
 * Collects query parameters for problem-summary queries from single comparisons in a filter. A
 * comparison on DatabaseId, StartTime or EndTime that has a supported shape is written into this
 * handler's ProblemSummaryQueryParams and answered true. Every other comparison is answered false.
 * The params accumulate across calls, and the data provider reads them through getParams.
 */
package com.telletix.dpa.swis.dataprovider.problemsummary;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSummaryParamHandler implements QueryParamHandler<ProblemSummaryQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProblemSummaryParamHandler.class);

    /**
     * Only these three properties are reported as parameters by isParamProperty.
     */
    private static final EnumSet<ProblemSummaryQueryProperty> PARAM_PROPERTIES = EnumSet.of(
            ProblemSummaryQueryProperty.DATABASE_ID, ProblemSummaryQueryProperty.START_TIME, ProblemSummaryQueryProperty.END_TIME
    );

    private final ProblemSummaryQueryParams params = new ProblemSummaryQueryParams();

    public ProblemSummaryQueryParams getParams() {
        return params;
    }

    @Override
    public ProblemSummaryQueryProperty decodeProperty(String propertyName) {
        // An unknown name decodes to null, because parse looks it up in the enum's exact-match
        // map.
        return ProblemSummaryQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(ProblemSummaryQueryProperty property, ComparisonKind kind, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, kind, value, value == null ? "" : " (" + value.getClass().getSimpleName() + ")");
        switch (property) {
            case DATABASE_ID: {
                // Only Equal with an Integer, or In with a Collection, is taken; the collection's
                // elements are cast unchecked to Integer, and the add methods' own result is
                // returned.
                if (kind == ComparisonKind.Equal && value instanceof Integer) {
                    return params.addDatabaseId((Integer) value);
                } else if (kind == ComparisonKind.In && value instanceof Collection) {
                    //noinspection unchecked
                    return params.addDatabaseIds((Collection<Integer>) value);
                } else {
                    return false;
                }
            }
            case START_TIME: {
                if (value instanceof ZonedDateTime) {
                    ZonedDateTime valueTime = ((ZonedDateTime) value);
                    switch (kind) {
                        case Greater:
                            // Greater is made inclusive by adding one millisecond, so StartTime >
                            // 10:00:00.000 becomes a start of 10:00:00.001.
                            valueTime = valueTime.plus(1, ChronoUnit.MILLIS);
                            break;
                        case GreaterOrEqual:
                            break;
                        // Equal, Lower and any other kind are not turned into a start bound.
                        default:
                            return false;
                    }
                    // Only the first start bound is kept; a second one returns false and the
                    // stored value stays.
                    if (!params.hasStartTime()) {
                        params.setStartTime(valueTime);
                        return true;
                    }
                }
                return false;
            }
            case END_TIME: {
                if (value instanceof ZonedDateTime) {
                    ZonedDateTime valueTime = ((ZonedDateTime) value);
                    switch (kind) {
                        case Lower:
                            // Lower is made inclusive by subtracting one millisecond, so EndTime <
                            // 12:00:00.000 becomes an end of 11:59:59.999.
                            valueTime = valueTime.minus(1, ChronoUnit.MILLIS);
                            break;
                        case LowerOrEqual:
                            break;
                        default:
                            return false;
                    }
                    // As with the start, only the first end bound is stored.
                    if (!params.hasEndTime()) {
                        params.setEndTime(valueTime);
                        return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean isParamProperty(ProblemSummaryQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }
}
