/*
 * Flags, for MySQL and MariaDB, when the combined InnoDB redo log files hold less than one hour of
 * log writes at the rate seen since the previous run. Each run reads the current log sequence
 * number by scanning SHOW ENGINE INNODB STATUS text. calculateAndAddResult receives the prior
 * reading, parsed with fromString, along with both run times, and turns the sequence number growth
 * into an hourly demand. It compares that demand with files-in-group times file size and attaches
 * a message in megabytes. Each call to getAlertSpecificDao builds a new DAO.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertUtils;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.AbstractStatefulAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.RowCallbackHandler;

public class InnoDBLogFileSizeAlert extends AbstractStatefulAlertTask<Long> {
    private static final String ALERT_STATE_NAME = "log_sequence_number";

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.MYSQL == databaseType || DatabaseType.MARIADB == databaseType);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public Long getCurrentRunResult() {
        return getAlertSpecificDao().getCurrentLogSequenceNumber();
    }

    @Override
    protected String getAlertStateName() {
        return ALERT_STATE_NAME;
    }

    @Override
    protected void calculateAndAddResult(final Long currentRunResult, final Long previousRunResult,
            final ZonedDateTime currentRunTime, final ZonedDateTime previousRunTime) {
        LogFileSizeDao alertSpecificDao = getAlertSpecificDao();

        // The file count and file size are server variables, not status counters, so they come
        // from SHOW GLOBAL VARIABLES.
        long numberOfLogFiles = alertSpecificDao.getSingleLongFromNameValueSql("show global variables like"
                + " 'innodb_log_files_in_group'");

        long sizeOfLogFile = alertSpecificDao.getSingleLongFromNameValueSql("show global variables like"
                + " 'innodb_log_file_size'");

        // For example, 2 files of 50331648 bytes give 100663296 bytes, which the message shows as
        // 96 MB.
        long totalLogSize = numberOfLogFiles * sizeOfLogFile;

        double deltaLogSequenceNum = AlertUtils.calculateDelta(currentRunResult, previousRunResult);

        // The elapsed time is in milliseconds, and the integer division below drops the remainder,
        // so 90500 ms becomes 90 s.
        long runTime = currentRunTime.toInstant().toEpochMilli() - previousRunTime.toInstant().toEpochMilli();

        long runTimeSeconds = runTime / 1000;

        // Traced through: a sequence number growth of 36000000 over 90 s is 400000 per second.
        // Multiplied by 3600, that rounds to 1440000000 bytes per hour, about 1373 MB, which
        // exceeds a 96 MB total.
        double totalLogDemandPerSecond = deltaLogSequenceNum / runTimeSeconds;

        long logDemandPerHour = Math.round(3600 * totalLogDemandPerSecond);

        // True means the log files would fill in less than an hour at the measured rate.
        boolean logTooSmall = totalLogSize < logDemandPerHour;

        // Dividing by 1024 twice in long arithmetic truncates both figures to whole megabytes.
        String message = "Total log size: " + (totalLogSize / 1024 / 1024) + " MB\n Current one-hour log demand: "
                + (logDemandPerHour / 1024 / 1024) + " MB";

        this.addResultValue(new BooleanAlertResultValue(logTooSmall, message));
    }

    @Override
    protected Long fromString(final String value) {
        return Long.valueOf(value);
    }

    private LogFileSizeDao getAlertSpecificDao() {
        return new LogFileSizeDao();
    }

    private class LogFileSizeDao extends AlertTaskDao {
        private LogFileSizeDao() {
            super(getDatabaseDataSource());
        }

        private long getCurrentLogSequenceNumber() {
            // It's really rough, but there doesn't seem to be another way to
            // get this information in MySQL. 
            final long[] lsNum = new long[1];
            // The callback writes into a one-element array because an anonymous class can only
            // capture effectively final locals.
            getJdbcTemplate().query("show engine innodb status", new RowCallbackHandler() {
                @Override
                public void processRow(final ResultSet rs) throws SQLException {
                    String status = rs.getString("status");
                    if (StringUtils.isBlank(status)) {
                        return;
                    }
                    String[] statusLines = status.split("\n");
                    for (int i = 0; i < statusLines.length; i++) {
                        String currentString = statusLines[i];
                        if (i < 3) {
                            continue;
                        }
                        if (currentString.toUpperCase().startsWith("LOG SEQUENCE NUMBER")) {
                            // Check for the line before too - should be 
                            // dashes and LOG.
                            if (statusLines[i - 1].startsWith("---") 
                                    && statusLines[i - 2].toUpperCase().startsWith("LOG")) {                                
                                String[] lsArray = currentString.split(" ");
                                // NumberUtils.toLong yields 0 when the final token is not numeric.
                                long lsNumVal = NumberUtils.toLong(lsArray[lsArray.length - 1]);
                                lsNum[0] = lsNumVal;
                            }
                        }
                    }
                }
            });
            // The result stays 0 when the status is blank or no matching line was found.
            return lsNum[0];
        }
    }
}
