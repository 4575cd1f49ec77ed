package com.telletix.dpa.database.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * JDBC helpers: null-aware result set reads and the text form of JDBC driver and additional
 * connection properties ("key1=value1;key2=value2").
 */
public final class JdbcUtils {

    /**
     * A value holding ';' does not come back whole from deserializeProperties.
     */
    private static final String PROPERTY_SEPARATOR = ";";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private JdbcUtils() {
    }

    /**
     * Joins the entries as "key=value" separated by ';', in map order. Null or empty maps give an
     * empty string.
     */
    public static String serializeProperties(final Map<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            return "";
        }
        return properties.entrySet().stream()
                .map(entry -> entry.getKey() + KEY_VALUE_SEPARATOR + (entry.getValue() == null ? "" : entry.getValue()))
                .collect(Collectors.joining(PROPERTY_SEPARATOR));
    }

    /**
     * Parses "key1=value1;key2=value2" into an ordered map. Keys are trimmed, values are kept as
     * written after the first '='. Parts without '=' or with a blank key are skipped, so text that
     * is not a property list (null, blank, an encrypted value) gives an empty map.
     */
    public static Map<String, String> deserializeProperties(final String properties) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (properties == null || properties.isBlank()) {
            return result;
        }
        // Empty parts, as in "a=1;;b=2", hold no '=' and are skipped.
        for (String part : properties.split(PROPERTY_SEPARATOR)) {
            final int separatorIndex = part.indexOf(KEY_VALUE_SEPARATOR);
            // An index of 0 means an empty key, as in "=x", which is skipped as well.
            if (separatorIndex <= 0) {
                continue;
            }
            // Only the key is trimmed: "k = v" gives key "k" and value " v".
            final String key = part.substring(0, separatorIndex).trim();
            if (!key.isEmpty()) {
                // A repeated key keeps its first position but takes the last value: "a=1;a=2"
                // gives {a=2}.
                result.put(key, part.substring(separatorIndex + 1));
            }
        }
        return result;
    }

    /**
     * The column as Integer, null for SQL NULL.
     */
    public static Integer getInteger(final ResultSet rs, final String columnLabel) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull tells NULL apart from a real 0.
        final int value = rs.getInt(columnLabel);
        return rs.wasNull() ? null : value;
    }

    /**
     * The column as Long, null for SQL NULL.
     */
    public static Long getLong(final ResultSet rs, final String columnLabel) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull tells NULL apart from a real 0.
        final long value = rs.getLong(columnLabel);
        return rs.wasNull() ? null : value;
    }

    /**
     * The timestamp column as LocalDateTime, null for SQL NULL.
     */
    public static LocalDateTime getLocalDateTime(final ResultSet rs, final int columnIndex) throws SQLException {
        final Timestamp timestamp = rs.getTimestamp(columnIndex);
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    /**
     * The column as String, or the default for SQL NULL.
     */
    public static String getStringOrDefault(final ResultSet rs, final String columnLabel, final String defaultValue)
            throws SQLException {
        final String value = rs.getString(columnLabel);
        return value == null ? defaultValue : value;
    }
}
