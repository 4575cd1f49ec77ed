/*
 * Stand-in for the maker's query-language model (no registry serves it): a node of a parsed query.
 */
package com.telletix.data.swql;

public interface ISwqlExpression {
}
