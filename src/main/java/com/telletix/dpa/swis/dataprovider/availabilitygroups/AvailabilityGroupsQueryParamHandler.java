/*
 * Collects conditions on DatabaseInstanceId from a filter into a BaseQueryParamsWithDatabaseIds.
 * The parameters build up over repeated handleParamExpression calls, so each query needs a new
 * handler.
 */
package com.telletix.dpa.swis.dataprovider.availabilitygroups;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;
import com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityGroupsQueryParamHandler implements QueryParamHandler<AvailabilityGroupsQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AvailabilityGroupsQueryParamHandler.class);

    /**
     * DatabaseInstanceId is the only property treated as a query parameter.
     */
    private static final EnumSet<AvailabilityGroupsQueryProperty> PARAM_PROPERTIES = EnumSet.of(AvailabilityGroupsQueryProperty.DATABASE_INSTANCE_ID);

    private final BaseQueryParamsWithDatabaseIds params = new BaseQueryParamsWithDatabaseIds();

    public BaseQueryParamsWithDatabaseIds getParams() {
        return params;
    }

    @Override
    public AvailabilityGroupsQueryProperty decodeProperty(String propertyPath) {
        // Returns null for names the enum does not define.
        return AvailabilityGroupsQueryProperty.parse(propertyPath);
    }

    @Override
    public boolean handleParamExpression(AvailabilityGroupsQueryProperty property, ComparisonKind comparisonKind, Object testValue) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, comparisonKind, testValue, testValue == null ? "" : " (" + testValue.getClass().getSimpleName() + ")");
        if (property == AvailabilityGroupsQueryProperty.DATABASE_INSTANCE_ID) {
            return QueryParamConditionUtils.handleIntegerCollectionCondition(testValue,
                    comparisonKind,
                    params::addDatabaseId,
                    params::addDatabaseIds);
        }
        return false;
    }

    @Override
    public boolean isParamProperty(AvailabilityGroupsQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }
}
