/*
 * Decides whether a validation result marks a PostgreSQL instance as limited, and reads string
 * columns from a ResultSet without letting a SQLException escape, substituting a marker value.
 */
package com.zaltadex.idc.util;

import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for PostgreSQL monitoring.
 */
public final class PostgreSqlUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSqlUtils.class);

    /**
     * Returned on read failure so callers can tell it apart from null, which getString gives for
     * SQL NULL.
     */
    private static final String ERROR_VALUE = "<Error>";

    private PostgreSqlUtils() {
        // Utility class
    }

    /**
     * All four checks must hold: a status is set, the type is PostgreSQL, a validation result
     * exists and at least one monitor requirement is missing.
     */
    public static boolean isLimitedPostgreSqlInstance(MonitoredDatabaseValidationTestResult testResult) {
        return testResult.getStatus() != null &&
                testResult.getDatabaseType() == DatabaseType.POSTGRESQL &&
                testResult.getValidationResult() != null &&
                !testResult.getValidationResult().getMissingMonitorRequirements().isEmpty();
    }

    /**
     * Logs at error level and returns ERROR_VALUE instead of rethrowing.
     */
    public static String getStringSafe(ResultSet resultSet, String columnName) {
        try {
            return resultSet.getString(columnName);
        } catch (SQLException e) {
            LOGGER.error("Failed to read value for column {}, reason: {}", columnName, e.getMessage());

            return ERROR_VALUE;
        }
    }

    /**
     * Same as the name-based overload, using the column index, which JDBC counts from 1.
     */
    public static String getStringSafe(ResultSet resultSet, int columnIndex) {
        try {
            return resultSet.getString(columnIndex);
        } catch (SQLException e) {
            LOGGER.error("Failed to read value for column {}, reason: {}", columnIndex, e.getMessage());

            return ERROR_VALUE;
        }
    }

}
