/*
 * Reports how many seconds a MySQL or MariaDB replica lags its source, read from the
 * Seconds_Behind_Master column of "show slave status". A fresh DAO bound to the monitored data
 * source runs the statement on each alert run. If no row comes back, nothing is added and only a
 * debug message is logged.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

public class ReplicationSecondsBehindMasterAlert extends AbstractAlertTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationSecondsBehindMasterAlert.class);

    /**
     * This text is also returned as the no-results message and logged when the server returns no
     * replica status row.
     */
    private String noResultsReturnedMessage = "MySQL database is not a slave instance";

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return noResultsReturnedMessage;
    }

    @Override
    protected void runAlert() throws Exception {
        Integer secondsBehindMasterValue = new ReplicationSecondsBehindMasterDao().getSecondsBehindMasterValue();
        // Null here means "show slave status" returned no rows, so the row handler never ran.
        if (secondsBehindMasterValue == null) {
            LOGGER.debug(noResultsReturnedMessage);
        } else {
            addResultValue(new NumericAlertResultValue(secondsBehindMasterValue.intValue(), 0));
        }
    }

    private class ReplicationSecondsBehindMasterDao extends AlertTaskDao {
        private ReplicationSecondsBehindMasterDao() {
            super(getDatabaseDataSource());
        }

        public Integer getSecondsBehindMasterValue() {
            // A one-slot array holds the value, because the anonymous handler can only capture
            // effectively final locals.
            final Integer[] retval = new Integer[1];
            getJdbcTemplate().query("show slave status", new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // When the column is SQL NULL the replication thread is stopped, which is
                    // reported as an error rather than as zero seconds behind.
                    retval[0] = rs.getInt("Seconds_Behind_Master");
                    // wasNull has to be checked right after getInt, because getInt reports SQL
                    // NULL as 0. Without this check a stopped replica would be indistinguishable
                    // from one with no lag.
                    if (rs.wasNull()) {
                        throw new SQLException("Seconds_Behind_Master is NULL; replication is not running");
                    }
                }
            });
            // If several rows are returned, each overwrites the slot, so the last row's value is
            // reported.
            return retval[0];
        }
    }
}
