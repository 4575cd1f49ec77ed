/*
 * Reports how much of Oracle's 'sessions' parameter is in use, as one numeric percentage result
 * with an explanatory message.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.List;

/**
 * An implementation of the session limit alert for Oracle. Reports the percentage of the 'sessions' parameter that
 * is currently in use.
 */
public class OracleSessionLimitAlert extends AbstractAlertTask {
    /**
     * Returns a single row: the v$session row count first, then the 'sessions' parameter value.
     */
    private static final String SQL =
        "select s.session_count, p.value max_sessions from v$parameter p, (select count(1) session_count from v$session) s where p.name='sessions'";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.ORACLE;
    }

    @Override
    protected void runAlert() throws Exception {
        AlertTaskDao dao = getAlertDao(getDatabaseDataSource());
        // Expects exactly two values, read by position and truncated to int.
        List<Double> values = dao.runValuesSql(SQL, 2);
        int sessions = values.get(0).intValue();
        int maxSessions = values.get(1).intValue();

        double percent = 0;
        String message = null;
        // Guards the division. For example, 150 of 600 sessions gives 25.0, while a limit of 0 or
        // below reports 0 with a message saying usage could not be determined.
        if (maxSessions > 0) {
            percent = 100.0 * sessions / maxSessions;
            message = "Currently " + sessions + " out of " + maxSessions + " sessions are used.";
        } else {
            percent = 0;
            message = "Session usage could not be determined as v$parameter 'sessions' returned 0.";
        }
        addResultValue(new NumericAlertResultValue(percent, message, 1));
    }
}
