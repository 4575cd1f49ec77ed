/*
 * Turns filter comparisons on parameter properties into one TrendDataDimensionQueryParams object,
 * which the caller reads through getParams once the expression has been walked. isParamProperty
 * picks which properties count as parameters. handleParamExpression returns true only when it has
 * stored a comparison's value, and false for any operator, value type or property it does not
 * take. Each handler owns its own params object, so each request needs a new handler. The params
 * setters set a field only once, so a second Id or MaxInstances comparison returns false.
 */
package com.telletix.dpa.swis.dataprovider.trenddatadimension;

import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling request parameters as an extension to provide interpretation to request parameters
 * as flushed out from the request from the {@link TrendDataDimensionDataProvider}.
 */
public class TrendDataDimensionQueryParamHandler implements QueryParamHandler<TrendDataDimensionQueryProperty>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TrendDataDimensionQueryParamHandler.class);

    /**
     * Only these five properties are reported as parameters. Name, Wait, AverageWait and the
     * Instance* properties are output columns and are never treated as parameters.
     */
    private static final EnumSet<TrendDataDimensionQueryProperty> PARAM_PROPERTIES =
        EnumSet.of(TrendDataDimensionQueryProperty.DATABASE_ID,
            TrendDataDimensionQueryProperty.ID,
            TrendDataDimensionQueryProperty.TIME,
            TrendDataDimensionQueryProperty.TIME_UNIT,
            TrendDataDimensionQueryProperty.MAX_INSTANCES);

    private final TrendDataDimensionQueryParams params = new TrendDataDimensionQueryParams();

    /**
     * Getter
     *
     * @return Request Params
     */
    public TrendDataDimensionQueryParams getParams()
    {
        return params;
    }

    @Override
    public TrendDataDimensionQueryProperty decodeProperty(String propertyName)
    {
        return TrendDataDimensionQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(TrendDataDimensionQueryProperty param, ComparisonKind comparison,
                                         Object value)
    {
        LOGGER.trace("paramExpression: {}, {}, {}{}", param, comparison, value,
            (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));

        switch (param)
        {
            // An Integer value with Equal, or a Collection with In, is accepted. Any other
            // operator or value type falls through to return false.
            case DATABASE_ID: // sample query: WHERE DatabaseId = 1
                if (comparison == ComparisonKind.Equal && value instanceof Integer)
                {
                    final Integer databaseId = (Integer)value;
                    return params.addDatabaseId(databaseId);
                }
                if (comparison == ComparisonKind.In && value instanceof Collection)
                {
                    // WHERE DatabaseId IN (1, 2, 3)
                    return params.addDatabaseIds((Collection<Integer>)value);
                }
                break;
            case ID: // sample query: WHERE Id = 60
                if (comparison == ComparisonKind.Equal && value instanceof Integer)
                {
                    final Integer dataDimensionId = (Integer)value;
                    // setDataDimension returns false if a dimension was already set, so only the
                    // first Id comparison is kept.
                    return params.setDataDimension(NormalizedDataDimension.fromId(dataDimensionId));
                }
                break;
            case TIME: // sample query: WHERE Time >= DateTimeUtils.toDatabaseTimeString(Time...)
                // Time comparisons set an inclusive interval. Strict bounds are shifted by one
                // millisecond, so Time > 10:00:00.000 gives start 10:00:00.001. Equal and other
                // operators are not taken.
                if (value instanceof ZonedDateTime)
                {
                    final ZonedDateTime time = (ZonedDateTime)value;
                    switch (comparison)
                    {
                        case Greater:
                            return params.setStartTime(time.plus(1, ChronoUnit.MILLIS));
                        case GreaterOrEqual:
                            return params.setStartTime(time);
                        case Lower:
                            // For example, Time < 12:00:00.000 gives an inclusive end of
                            // 11:59:59.999.
                            return params.setEndTime(time.minus(1, ChronoUnit.MILLIS));
                        case LowerOrEqual:
                            return params.setEndTime(time);
                        default:
                            break;
                    }
                }
                break;
            case TIME_UNIT: // integer time unit value, e.g. WHERE TimeUnit = <value>
                if (comparison == ComparisonKind.Equal && value instanceof Integer)
                {
                    final Integer timeUnit = (Integer)value;
                    return params.setTimeUnit(TimeUnit.fromValue(timeUnit));
                }
                break;
            case MAX_INSTANCES: // sample query: WHERE MaxInstances = 5
                if (comparison == ComparisonKind.Equal && value instanceof Integer)
                {
                    final Integer maxInstances = (Integer)value;
                    // The value is stored as given. When it is absent, the data provider later
                    // fills in -1.
                    return params.setMaxInstances(maxInstances);
                }
                break;
            default:
                break;
        }

        // Returning false means the comparison was not taken as a parameter.
        return false;
    }

    @Override
    public boolean isParamProperty(TrendDataDimensionQueryProperty property)
    {
        return PARAM_PROPERTIES.contains(property);
    }

}
