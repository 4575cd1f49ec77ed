/*
 * Reports the errors and warnings that the metrics query executor logged for this database since
 * the last check. It gives RepositoryLogAlertTask a filter clause, the bind arguments and their
 * JDBC types. It then formats the matched entries into one message covering the checked interval.
 * The argument order must match the two placeholders: the database name first, then the last check
 * time.
 */
package com.zaltadex.iwc.alerts.definitions;

import java.sql.Types;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MetricCollectionErrorAlert extends RepositoryLogAlertTask {

    private static final String FILTER_CLAUSE = "where PRIORITY in ('ERROR','WARN') and "
            + "MODULE='MetricsQueryExecutorService' and CONTEXT=? and LOG_DATE>?";

    /**
     * These types are matched to getArguments by position, VARCHAR for the name and TIMESTAMP for
     * the calendar.
     */
    private static final int[] SQL_TYPES = new int[] { Types.VARCHAR, Types.TIMESTAMP };

    @Override
    protected String getFilterSql() {
        return FILTER_CLAUSE;
    }

    @Override
    protected Object[] getArguments(final long lastCheckTime) {
        // The calendar uses the JVM's default time zone and is set to the last check time in epoch
        // milliseconds.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(lastCheckTime);

        return new Object[] { getDatabaseName(), gc };
    }

    @Override
    protected int[] getSqlTypes() {
        return SQL_TYPES;
    }

    @Override
    protected String getResultMessage(final List<RepositoryLogEntry> logEntries, final long lastCheckTime,
            final long currentCheckTime) {
        StringBuilder clntErrorsBuild = new StringBuilder();
        clntErrorsBuild.append("The following resource collection issues occurred while monitoring "
                + "database instance [");
        clntErrorsBuild.append(getDatabase().getName());
        clntErrorsBuild.append("] between ");
        
        // The interval runs from the last check to the current one, both in the short date format.
        clntErrorsBuild.append(getShortDateFormat().format(new Date(lastCheckTime)));
        clntErrorsBuild.append(" and ");
        
        clntErrorsBuild.append(getShortDateFormat().format(new Date(currentCheckTime)));
        clntErrorsBuild.append(":");

        // Each entry follows a blank line, with its timestamp in the long date format on one line
        // and its message on the next.
        for (int i = 0; i < logEntries.size(); i++) {
            RepositoryLogEntry logEntry = logEntries.get(i);
            clntErrorsBuild.append("\n\n");
            // Add the timestamp.
            clntErrorsBuild.append(getLongDateFormat().format(new Date(logEntry.getTimestamp())));
            clntErrorsBuild.append("\n");
            clntErrorsBuild.append(logEntry.getMessage());
        }
        return clntErrorsBuild.toString();
    }
}
