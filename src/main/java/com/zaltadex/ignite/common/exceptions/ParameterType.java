package com.zaltadex.ignite.common.exceptions;

/**
 * Enum to represent parameter type.
 */
public enum ParameterType {
    NUMBER,
    STRING,
    DATE,
    ARRAY,
    OBJECT,
    /**
     * UNKNOWN is the fallback when none of the other types match.
     */
    UNKNOWN
}
