/*
 * Two search modes, each carrying a one-letter code.
 */
package com.telletix.dpa.findsql.domain;

import java.util.Arrays;

public enum FindSqlSearchMode {
    SIMPLE("S"),
    ADVANCED("A");

    private final String code;

    FindSqlSearchMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static FindSqlSearchMode fromCode(String code) {
        // Matching ignores case, so "s" gives SIMPLE; an unknown code or null yields null rather
        // than an exception.
        return Arrays.stream(FindSqlSearchMode.values())
                .filter(f -> f.code.equalsIgnoreCase(code))
                .findFirst()
                .orElse(null);
    }
}
