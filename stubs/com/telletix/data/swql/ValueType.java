/*
 * Stand-in for the maker's query-language model (no registry serves it): the kind of a literal.
 */
package com.telletix.data.swql;

public enum ValueType {
    NULL,
    BOOLEAN,
    NUMBER,
    STRING,
    DATETIME
}
