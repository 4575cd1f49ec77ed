package com.telletix.dpa.database.oracle.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reading of values from Oracle network configuration files (key = value, lists in parentheses).
 */
final class OracleNetFileProperties {

    private OracleNetFileProperties() {
    }

    /**
     * Entry names of the files are not case-sensitive.
     */
    static String getProperty(final Properties properties, final String key) {
        // The exact key is tried first, and the case-insensitive scan runs only when it misses.
        // Values are always trimmed.
        final String value = properties.getProperty(key);
        if (value != null) {
            return value.trim();
        }
        // When several names differ only in case, whichever the set yields first wins, and that
        // order is not defined.
        for (String name : properties.stringPropertyNames()) {
            if (name.trim().equalsIgnoreCase(key)) {
                return properties.getProperty(name).trim();
            }
        }
        return null;
    }

    /**
     * "(a, b, c)" or "a, b" gives [a, b, c]; null or blank gives an empty list.
     */
    static List<String> getListValue(final String value) {
        final List<String> items = new ArrayList<>();
        if (value == null) {
            return items;
        }
        // Every parenthesis is dropped, so nested lists flatten: "(a, (b, c))" gives [a, b, c].
        final String list = value.replace("(", "").replace(")", "");
        for (String item : list.split(",")) {
            final String trimmed = unquote(item.trim());
            if (trimmed != null && !trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    static String unquote(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        // The length check keeps a lone '"' as it is, since cutting it would fail.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }
}
