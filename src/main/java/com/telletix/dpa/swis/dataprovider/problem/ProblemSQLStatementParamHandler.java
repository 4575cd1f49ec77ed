/*
 * Records the query parameters found in a filter expression into one
 * ProblemSQLStatementQueryParams, which getParams exposes once the expression has been walked. It
 * decodes SWIS names to ProblemSQLStatementQueryProperty, marks DatabaseId and ProblemId as
 * parameter properties, and accepts a value only when its Java type matches.
 */
package com.telletix.dpa.swis.dataprovider.problem;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSQLStatementParamHandler implements QueryParamHandler<ProblemSQLStatementQueryProperty> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProblemSQLStatementParamHandler.class);

    /**
     * Each handler owns one params object, so each query must use its own handler to avoid
     * carrying values over.
     */
    private final ProblemSQLStatementQueryParams params = new ProblemSQLStatementQueryParams();

    public ProblemSQLStatementQueryParams getParams() {
        return params;
    }

    @Override
    public ProblemSQLStatementQueryProperty decodeProperty(String swisPropertyName) {
        return ProblemSQLStatementQueryProperty.parse(swisPropertyName);
    }

    @Override
    public boolean handleParamExpression(ProblemSQLStatementQueryProperty property, ComparisonKind kind, Object value) {
        LOGGER.trace("paramExpression: {}, {}, {}{}",
                property,
                kind,
                value,
                (value == null) ? "" : " (" + value.getClass().getSimpleName() + ")");

        switch (property) {
            case PROBLEM_ID:
                if (value instanceof String) {
                    return params.setProblemId((String) value);
                }
                return false;
            case DATABASE_ID:
                if (value instanceof Integer) {
                    return params.setDatabaseId((Integer) value);
                }
                return false;
        }

        // Properties other than the two parameters are never recorded.
        return false;
    }

    /**
     * Only DatabaseId and ProblemId count as parameter properties.
     */
    private final static EnumSet<ProblemSQLStatementQueryProperty> paramProperties =
            EnumSet.of(ProblemSQLStatementQueryProperty.DATABASE_ID, ProblemSQLStatementQueryProperty.PROBLEM_ID);

    @Override
    public boolean isParamProperty(ProblemSQLStatementQueryProperty property) {
        return paramProperties.contains(property);
    }
}
