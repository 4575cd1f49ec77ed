/*
 * Reports how many deadlocks occurred on a SQL Server or Azure SQL target between runs. Each run
 * reads a cumulative performance counter, and the value is kept as alert state under
 * sql_deadlock_count. calculateAndAddResult receives the current and previous counter values and
 * turns their delta into a single numeric result with a message, and fromString parses the saved
 * state text back into a Long.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertUtils;
import com.zaltadex.iwc.alerts.tasks.AbstractStatefulAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.time.ZonedDateTime;

import org.intellij.lang.annotations.Language;

public class SQLDeadlockAlert extends AbstractStatefulAlertTask<Long> {
    private static final String ALERT_STATE_NAME = "sql_deadlock_count";

    /**
     * The cntr_value of this counter is a running total, so one reading is only meaningful as a
     * difference from an earlier reading.
     */
    @Language ("SQL")
    public static final String MSSQL_DEADLOCK_COUNT_QUERY =
        "SELECT cntr_value AS NumOfDeadLocks\n" +
        "  FROM sys.dm_os_performance_counters\n" +
        " WHERE object_name LIKE '%:Locks%'\n" +
        "   AND counter_name = 'Number of Deadlocks/sec'\n" +
        "   AND instance_name = '_Total'";

    @Override
    public boolean containsMultipleResults() {
        return false;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.SQLSERVER
            || databaseType == DatabaseType.AZURESQLDB
            || databaseType == DatabaseType.AZURESQLMI;
    }

    @Override
    public Long getCurrentRunResult() {
        // Runs against the monitored database's data source, not the repository.
        return Long.valueOf(getAlertDao(getDatabaseDataSource()).runValueSql(MSSQL_DEADLOCK_COUNT_QUERY));
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    protected String getAlertStateName() {
        return ALERT_STATE_NAME;
    }

    @Override
    protected void calculateAndAddResult
        (Long currentValue, Long previousValue, ZonedDateTime currentTime, ZonedDateTime previousTime) {

        // Total count of all new deadlocks
        long result = AlertUtils.calculateDelta(currentValue, previousValue);

        StringBuilder severityMessage = new StringBuilder();
        // A delta of 3, for example, gives the message "3 new deadlocks detected."; a delta of
        // zero gives the no-new-deadlocks text.
        if (result != 0) {
            severityMessage.append(result).append(" new deadlocks detected.\n");
        } else {
            severityMessage.append("No new deadlocks detected.\n");
        }

        addResultValue(new NumericAlertResultValue(result, severityMessage.toString(), 0));
    }

    @Override
    protected Long fromString(String pValue) {
        // Parses the saved state text; text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(pValue);
    }
}
