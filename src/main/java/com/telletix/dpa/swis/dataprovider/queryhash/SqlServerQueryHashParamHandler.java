/*
 * Collects the DatabaseId and Handle values of a query-hash filter into one
 * SqlServerQueryHashQueryParams instance, which the data provider reads after the filter visit.
 * isParamProperty marks only those two properties, and decodeProperty maps SWIS names to enum
 * constants. handleParamExpression stores a value only for an equality comparison of the right
 * Java type and reports whether it stored it.
 */
package com.telletix.dpa.swis.dataprovider.queryhash;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerQueryHashParamHandler implements QueryParamHandler<SqlServerQueryHashQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerQueryHashParamHandler.class);

    /**
     * One params object per handler; the provider creates a new handler for each query, so values
     * never carry over between queries.
     */
    private final SqlServerQueryHashQueryParams params = new SqlServerQueryHashQueryParams();

    /**
     * Hash is not in the set because the provider computes it from the handle.
     */
    private static final EnumSet<SqlServerQueryHashQueryProperty> paramProperties =
            EnumSet.of(
                    SqlServerQueryHashQueryProperty.DATABASE_ID,
                    SqlServerQueryHashQueryProperty.HANDLE
            );

    public SqlServerQueryHashQueryParams getParams() {
        return params;
    }

    @Override
    public SqlServerQueryHashQueryProperty decodeProperty(String propertyName) {
        // Returns null for a name that is not a SWIS name of this entity.
        return SqlServerQueryHashQueryProperty.parse(propertyName);
    }

    @Override
    public boolean handleParamExpression(SqlServerQueryHashQueryProperty property, ComparisonKind kind, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}", property, kind, value, (value == null) ? "" : " (" + value.getClass().getSimpleName() + ")");

        // Any comparison other than Equal is declined; for example, Handle > 'x' returns false.
        if (kind != ComparisonKind.Equal) {
            return false;
        }

        switch (property) {
            case DATABASE_ID:
                // Only an Integer is accepted, so a Long or String id returns false; a second
                // DatabaseId term also returns false, because the params keep the first value.
                if (value instanceof Integer) {
                    return params.setDatabaseId((Integer) value);
                }
                break;
            case HANDLE:
                // Handle length is not checked here; that happens later in the provider's
                // validateInputs.
                if (value instanceof String) {
                    return params.setHandle((String) value);
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean isParamProperty(SqlServerQueryHashQueryProperty sqlServerQueryHashQueryProperty) {
        return paramProperties.contains(sqlServerQueryHashQueryProperty);
    }
}
