package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.SQLException;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * This alert checks to see if the database is configured to run in ARCHIVELOG mode and if it is, whether any online
 * redo log files have been archived. A connection failure with ORA-00257 is also reported as an alert.
 */
public class OracleArchiverAlert extends AbstractAlertTask {

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    /**
     * Runs only while monitoring is running or starting, and not in any monitor or alert blackout.
     * Other alerts' default checks are not used here.
     */
    @Override
    protected boolean isAllowedToRunDefault() {
        MonitorStatus monitorStatus = getDatabase().getMonitorStatus();
        if (monitorStatus != MonitorStatus.RUNNING && monitorStatus != MonitorStatus.START_PENDING) {
            return false;
        }
        if (getDatabase().getMonitorInBlackoutPeriod()) {
            return false;
        }
        return alertIsNotInBlackoutPeriod();
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.ORACLE;
    }

    @Override
    protected void runAlert() throws Exception {
        MonitoredDatabaseSingleConnectionDataSource databaseDataSource = null;
        try {
            // Getting the data source opens the connection. ORA-00257 is raised there, so the
            // connection step is handled on its own.
            databaseDataSource = getDatabaseDataSource();
        } catch (MonitoredDatabaseConnectionException e) {
            Throwable t = e.getCause();
            if (t != null && t instanceof SQLException) {
                SQLException sqlException = (SQLException)t;
                // The error is matched by vendor code or by the ORA-00257 text in the message, so
                // either form of the driver's report counts.
                if (sqlException.getErrorCode() == 257
                    || (sqlException.getMessage() != null && sqlException.getMessage().contains("ORA-00257"))) {
                    logger.error("Alert execution failed.", sqlException);
                    // This is the state that we want to be alerting about. The "connection" to the database instance
                    // didn't succeed as expected because an error occurred establishing the connection to the instance,
                    // (and therefore a successful connection object was not returned).
                    addResultValue(new BooleanAlertResultValue(true));
                    return;
                }
            }
            // Any other connection failure is still an error of the alert run, not an alert
            // result.
            throw e;
        }
        if (databaseDataSource != null) {
            BooleanAlertResultValue value = null;
            AlertTaskDao dao = getAlertDao(databaseDataSource);
            boolean isArchiveLogMode = false;
            try {
                String res =
                    dao.getJdbcTemplate().queryForObject("select log_mode from v$database", String.class);
                if ("ARCHIVELOG".equals(res)) {
                    isArchiveLogMode = true;
                }
            } catch (EmptyResultDataAccessException e) {
                // A missing row in v$database is treated as an execution error, not as a false
                // result.
                throw new AlertExecutionException(
                    "Could not determine database log mode. SELECT LOG_MODE FROM V$DATABASE returned no results.");
            }
            if (isArchiveLogMode) {
                int archivedCount =
                    SpringJdbcUtils.queryForInt(dao.getJdbcTemplate(),
                        "select count(1) from v$log where archived='YES'");
                // In ARCHIVELOG mode, having no archived online log triggers the alert. Example:
                // three logs, none archived, fires it.
                if (archivedCount == 0) {
                    value = new BooleanAlertResultValue(true, "No online redo log files archived");
                }
            }
            if (value == null) {
                if (isArchiveLogMode) {
                    value = new BooleanAlertResultValue(false);
                } else {
                    // NOARCHIVELOG never fires the alert. The message records the reason.
                    value = new BooleanAlertResultValue(false, "Log mode for database is NOARCHIVELOG");
                }
            }
            addResultValue(value);
        }
    }
}
