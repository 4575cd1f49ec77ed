/*
 * Stand-in for the maker's information-service utility interface of the same name (no registry
 * serves it): takes query conditions on parameter properties (such as an id or a time window) out
 * of a filter so a data provider can use them as query parameters.
 */
package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.expressions.ComparisonKind;

public interface QueryParamHandler<P> {

    /**
     * The handler's property for a property name, or null for a property it does not know.
     */
    P decodeProperty(String propertyName);

    /**
     * Whether conditions on the property are parameters of the query.
     */
    boolean isParamProperty(P property);

    /**
     * Takes the condition "property comparisonKind value"; returns true when it was taken, and the
     * condition is then dropped from the filter.
     */
    boolean handleParamExpression(P property, ComparisonKind comparisonKind, Object value);
}
