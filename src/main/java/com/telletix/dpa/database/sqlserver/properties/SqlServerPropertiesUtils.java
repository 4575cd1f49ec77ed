package com.telletix.dpa.database.sqlserver.properties;

/**
 * Helpers for SQL Server connection properties.
 */
public final class SqlServerPropertiesUtils {

    private static final char INSTANCE_SEPARATOR = '\\';

    private SqlServerPropertiesUtils() {
    }

    /**
     * Splits "address\instance" at the first backslash into the address and the instance name.
     * The result always has two elements; the instance is null when none is given, so
     * "db01\SALES" gives ["db01", "SALES"] and "db01" gives ["db01", null].
     */
    public static String[] splitPropertiesBySeparator(final String value) {
        if (value == null) {
            return new String[]{null, null};
        }
        // Only the first backslash splits: "a\b\c" gives ["a", "b\c"].
        final int separatorIndex = value.indexOf(INSTANCE_SEPARATOR);
        if (separatorIndex < 0) {
            return new String[]{value.trim(), null};
        }
        // A trailing backslash counts as no instance: "db01\" gives ["db01", null]. Both parts are
        // trimmed.
        final String instance = value.substring(separatorIndex + 1).trim();
        return new String[]{value.substring(0, separatorIndex).trim(), instance.isEmpty() ? null : instance};
    }
}
