/*
 * Collects the parameters for one wait-data query. Conditions on database ID, primary dimension
 * and time are written into a single WaitDataQueryParams, which the data provider reads after the
 * filter has been walked. A new handler is needed per query, since params is mutable and never
 * reset.
 */
package com.telletix.dpa.swis.dataprovider.waitdata;

import com.zaltadex.iwc.data.waitdata.WaitDataQueryParams;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitDataQueryParamHandler implements QueryParamHandler<WaitDataQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitDataQueryParamHandler.class);
    /**
     * Only these three properties are treated as params, and isParamProperty is true just for
     * them.
     */
    private static final EnumSet<WaitDataQueryProperty> PARAM_PROPERTIES;

    static {
        PARAM_PROPERTIES = EnumSet.of(
                WaitDataQueryProperty.DATABASE_ID,
                WaitDataQueryProperty.PRIMARY_DIMENSION,
                WaitDataQueryProperty.TIME
        );
    }

    private final WaitDataQueryParams params = new WaitDataQueryParams();

    public WaitDataQueryParams getParams() {
        return params;
    }

    @Override
    public WaitDataQueryProperty decodeProperty(String propertyName) {
        // Returns null for a name with no matching constant.
        return WaitDataQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(WaitDataQueryProperty paramProperty, ComparisonKind operator, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", paramProperty, operator, value,
                value == null ? "" : " (" + value.getClass().getSimpleName() + ")");

        switch (paramProperty) {
            case DATABASE_ID:
                return QueryParamConditionUtils.handleIntegerCondition(value, operator,
                        (Consumer<Integer>) params::setDatabaseId);
            case PRIMARY_DIMENSION:
                return QueryParamConditionUtils.handleStringCondition(value, operator,
                        (Consumer<String>) params::setPrimaryDimension);
            case TIME:
                // Both setters are passed so the utility can set the start or end time according
                // to the comparison operator.
                return QueryParamConditionUtils.handleDateTimeCondition(value, operator,
                        (Consumer<ZonedDateTime>) params::setStartTime, (Consumer<ZonedDateTime>) params::setEndTime);
            default:
                // Any other property reports the condition as not handled.
                return false;
        }
    }

    @Override
    public boolean isParamProperty(WaitDataQueryProperty prop) {
        return PARAM_PROPERTIES.contains(prop);
    }
}
