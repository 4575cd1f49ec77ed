/*
 * Base for alerts that look for rows in the repository's CONLOG log table written during the last
 * alert interval. Subclasses supply the WHERE clause, its bind arguments and SQL types, and the
 * wording of the result message. runAlert computes the time window and reads matching entries
 * through a DAO on the repository data source. It reports true with a message if any entries were
 * found, and false otherwise.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowCallbackHandler;

public abstract class RepositoryLogAlertTask extends AbstractAlertTask {

    private static final String SELECT_LOG_PREFIX =
            "select PRIORITY,MESSAGE,MODULE,LOG_DATE,CONTEXT from CONLOG ";
    private static final String SELECT_LOG_SUFFIX = " order by LOG_DATE";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    /**
     * The returned text is appended directly after "from CONLOG ", so it must be a complete filter
     * clause. Its placeholders are bound positionally from getArguments.
     */
    protected abstract String getFilterSql();

    /**
     * Appended after the filter, so entries reach subclasses oldest first unless this is
     * overridden.
     */
    protected String getOrderByClause() {
        return " order by LOG_DATE";
    }

    /**
     * A new formatter is returned on each call, so callers never share one instance.
     */
    protected DateFormat getShortDateFormat() {
        return new SimpleDateFormat("MMMM d HH:mm");
    }

    protected DateFormat getLongDateFormat() {
        return new SimpleDateFormat("EEEE - MMMM dd, yyyy HH:mm:ss");
    }

    /**
     * Receives the window start in epoch milliseconds and must return one value per placeholder in
     * the filter.
     */
    protected abstract Object[] getArguments(long startTime);

    /**
     * Must have the same length and order as getArguments, since JdbcTemplate pairs each argument
     * with the type at the same index.
     */
    protected abstract int[] getSqlTypes();

    private String getLogQuery() {
        return SELECT_LOG_PREFIX + getFilterSql() + getOrderByClause();
    }

    protected abstract String getResultMessage(List<RepositoryLogEntry> logEntries, long startDate,
                                               long endDate);

    @Override
    protected void runAlert() throws Exception {
        long currentTime = System.currentTimeMillis();
        // The window reaches back one alert period from now. For example, a five-minute frequency
        // gives startTime = currentTime - 300000.
        long startTime = currentTime - getDatabaseAlert().getAlertFrequencyInMillis();
        List<RepositoryLogEntry> logEntries = new RepositoryLogDao().getLogEntries(startTime);

        if (!logEntries.isEmpty()) {
            String resultMessage = getResultMessage(logEntries, startTime, currentTime);
            addResultValue(new BooleanAlertResultValue(true, resultMessage));
        } else {
            addResultValue(new BooleanAlertResultValue(false));
        }
    }

    private class RepositoryLogDao extends AlertTaskDao {
        RepositoryLogDao() {
            // Reads from the repository data source, not the monitored database.
            super(getRepositoryDataSource());
        }

        List<RepositoryLogEntry> getLogEntries(long startTime) {
            final List<RepositoryLogEntry> logEntries = new ArrayList<RepositoryLogEntry>();
            String sql = getLogQuery();
            Object[] arguments = getArguments(startTime);
            int[] sqlTypes = getSqlTypes();
            getJdbcTemplate().query(sql, arguments, sqlTypes,
                    new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // LOG_DATE is converted to epoch milliseconds so entries can be compared with
                    // startTime and currentTime.
                    long timestamp = rs.getTimestamp("LOG_DATE").getTime();

                    RepositoryLogEntry logEntry = new RepositoryLogEntry(timestamp, rs.getString("PRIORITY"),
                            rs.getString("MESSAGE"), rs.getString("MODULE"), rs.getString("CONTEXT"));
                    logEntries.add(logEntry);
                }
            });
            return logEntries;
        }
    }

    /**
     * Immutable-by-convention record of one CONLOG row, passed to getResultMessage in query order.
     */
    class RepositoryLogEntry {
        private String priority;
        private String message;
        private String module;
        private long timestamp;
        private String context;

        RepositoryLogEntry(long timestamp, String priority, String message, String module, String context) {
            this.timestamp = timestamp;
            this.priority = priority;
            this.message = message;
            this.module = module;
            this.context = context;
        }

        String getPriority() {
            return priority;
        }

        String getMessage() {
            return message;
        }

        String getModule() {
            return module;
        }

        long getTimestamp() {
            return timestamp;
        }

        String getContext() {
            return context;
        }
    }
}
