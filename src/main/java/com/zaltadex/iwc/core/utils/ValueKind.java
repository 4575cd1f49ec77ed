package com.zaltadex.iwc.core.utils;

import java.util.Collection;
import java.util.Map;

/**
 * The shape of a value to transform, which decides how ValueResolver walks it.
 */
enum ValueKind {
    STRING,
    COLLECTION,
    MAP,
    ARRAY,
    OTHER;

    static ValueKind of(Object value) {
        // The order of the tests decides a value that passes several: something both a Collection
        // and a Map counts as COLLECTION. Primitive arrays, char[] included, are not Object[] and
        // fall to OTHER.
        if (value instanceof String) {
            return STRING;
        } else if (value instanceof Collection) {
            return COLLECTION;
        } else if (value instanceof Map) {
            return MAP;
        } else if (value instanceof Object[]) {
            return ARRAY;
        }
        return OTHER;
    }
}
