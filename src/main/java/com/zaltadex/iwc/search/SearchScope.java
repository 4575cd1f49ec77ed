/*
 * Fixed integer ids are attached to each scope so a scope can be stored as a number and restored
 * with fromInt.
 */
package com.zaltadex.iwc.search;

import java.util.Arrays;

/**
 * The SearchScope enumeration represents the scope of where the data being searched exists.
 *
 */
public enum SearchScope {

    DETAILED_DATA(0),
    TREND_DATA(1),
    LOOKUP(2);

    private final int id;

    SearchScope(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    public int toInt() {
        return id;
    }

    /**
     * Scans all constants in turn and throws IllegalArgumentException for any id that is not
     * defined, such as 3.
     */
    public static SearchScope fromInt(int id) {
        return Arrays.stream(SearchScope.values())
                .filter(values -> values.id == id)
                .findFirst()
                .orElseThrow(() ->
                        new IllegalArgumentException("Invalid SearchScope ID [" + id + "]"));
    }

}
