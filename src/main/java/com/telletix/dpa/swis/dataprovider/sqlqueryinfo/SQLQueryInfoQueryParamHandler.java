/*
 * Gathers DatabaseId and SqlHash conditions from a parsed filter into one SQLQueryInfoQueryParams
 * object, which SQLQueryInfoDataProvider then reads. The provider creates a new handler for each
 * relation request, so params are never shared between requests.
 */
package com.telletix.dpa.swis.dataprovider.sqlqueryinfo;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.QueryParamConditionUtils;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLQueryInfoQueryParamHandler implements QueryParamHandler<SQLQueryInfoQueryProperty> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLQueryInfoQueryParamHandler.class);

    /**
     * Only these two properties count as parameters; FullSqlText and SQLName are reported as
     * non-parameters.
     */
    private static final EnumSet<SQLQueryInfoQueryProperty> PARAM_PROPERTIES =
            EnumSet.of(SQLQueryInfoQueryProperty.DATABASE_ID, SQLQueryInfoQueryProperty.HASH);
    private final SQLQueryInfoQueryParams params = new SQLQueryInfoQueryParams();

    public SQLQueryInfoQueryParams getParams() {
        return params;
    }

    @Override
    public SQLQueryInfoQueryProperty decodeProperty(String name) {
        // Uses an exact SwisName match and returns null for any name outside the enum's mapping.
        return SQLQueryInfoQueryProperty.parse(name);
    }

    @Override
    public boolean isParamProperty(SQLQueryInfoQueryProperty property) {
        return PARAM_PROPERTIES.contains(property);
    }

    @Override
    public boolean handleParamExpression(SQLQueryInfoQueryProperty property, ComparisonKind op, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, op, value, value == null ? "" : " (" + value.getClass().getSimpleName() + ")");
        // For the two parameter properties, the result comes from QueryParamConditionUtils, which
        // passes accepted values to the params setters; any other property returns false.
        switch (property) {
            case DATABASE_ID:
                return QueryParamConditionUtils.handleIntegerCondition(value, op, params::setDatabaseId);
            case HASH:
                return QueryParamConditionUtils.handleStringCollectionCondition(value, op, params::addHash, params::addHashes);
            default:
                return false;
        }
    }

}
