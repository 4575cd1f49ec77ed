/*
 * Stand-in for the maker's query-language model (no registry serves it): a named query parameter
 * and its value.
 */
package com.telletix.data.swql;

public interface IParameterValueExpression {

    String getName();

    ISwqlExpression getValue();
}
