/*
 * Reports whether the I/O and SQL replication threads of a MySQL or MariaDB replica are running. A
 * DAO runs "show slave status" and turns the last row returned into two status objects, one per
 * thread. Each object becomes a boolean result keyed by thread name, with a message carrying the
 * thread's last error when it is not running. When there is no replica status row, nothing is
 * added and only a debug message is logged.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

public class ReplicationThreadsAvailabilityAlert extends AbstractAlertTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationThreadsAvailabilityAlert.class);

    private String noResultsReturnedMessage = "MySQL database is not a slave instance";

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    /**
     * Results are keyed per thread name, so one run yields two entries: "I/O Thread" and "SQL
     * Thread".
     */
    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return noResultsReturnedMessage;
    }

    @Override
    protected void runAlert() throws Exception {
        ReplicationThreadsStatusDTO[] secondsBehindMasterValue = new ReplicationSecondsBehindMasterDao().
                getSecondsBehindMasterValue();
        // Both slots are written together in the row handler, so checking slot 0 is enough to tell
        // whether any row was returned.
        if (secondsBehindMasterValue[0] == null) {
            LOGGER.debug(noResultsReturnedMessage);
        } else {
            // The boolean result is true when the thread is not running. The text comes from
            // toString, so it is the last error for a stopped thread and "Thread running"
            // otherwise.
            addResultValue(secondsBehindMasterValue[0].getStatusName(), new BooleanAlertResultValue(
                    secondsBehindMasterValue[0].isNotAvailable(), secondsBehindMasterValue[0].toString()));
            addResultValue(secondsBehindMasterValue[1].getStatusName(), new BooleanAlertResultValue(
                    secondsBehindMasterValue[1].isNotAvailable(), secondsBehindMasterValue[1].toString()));
        }
    }

    private class ReplicationSecondsBehindMasterDao extends AlertTaskDao {
        private ReplicationSecondsBehindMasterDao() {
            super(getDatabaseDataSource());
        }

        public ReplicationThreadsStatusDTO[] getSecondsBehindMasterValue() {
            // Slot 0 holds the I/O thread and slot 1 the SQL thread. Both stay null when the
            // statement returns no rows, and a later row overwrites an earlier one.
            final ReplicationThreadsStatusDTO[] retval = new ReplicationThreadsStatusDTO[2];
            getJdbcTemplate().query("show slave status", new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // Only a value equal to NO, ignoring case, marks a thread as not running. Any
                    // other value, including null, counts as running.
                    boolean ioNotRunning = "NO".equalsIgnoreCase(rs.getString("Slave_IO_Running"));
                    boolean sqlNotRunning = "NO".equalsIgnoreCase(rs.getString("Slave_SQL_Running"));

                    retval[0] = new ReplicationThreadsStatusDTO("I/O Thread", ioNotRunning,
                            rs.getString("Last_IO_Error_Timestamp"), rs.getString("Last_IO_Error"));
                    retval[1] = new ReplicationThreadsStatusDTO("SQL Thread", sqlNotRunning,
                            rs.getString("Last_SQL_Error_Timestamp"), rs.getString("Last_SQL_Error"));
                }
            });
            return retval;
        }
    }

    /**
     * Holds one replication thread's name, running flag and last error details for building a
     * boolean result.
     */
    private class ReplicationThreadsStatusDTO {
        private final String statusName;
        private final boolean notAvailable;
        private final String lastErrorTimestamp;
        private final String lastError;

        public ReplicationThreadsStatusDTO(String statusName, boolean notAvailable, String lastErrorTimestamp,
                                           String lastError) {
            this.statusName = statusName;
            this.notAvailable = notAvailable;
            this.lastErrorTimestamp = lastErrorTimestamp;
            this.lastError = lastError;
        }

        public boolean isNotAvailable() {
            return notAvailable;
        }

        public String getStatusName() {
            return statusName;
        }

        /**
         * The error timestamp and text are included only when the thread is not running. A null
         * column is printed as "null".
         */
        @Override
        public String toString() {
            return isNotAvailable() ? "Last error occurred " + lastErrorTimestamp + "; error was caused by: " +
                    lastError : "Thread running";
        }
    }
}
