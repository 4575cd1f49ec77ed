/*
 * Counts Oracle redo log switches recorded in v$log_history within the last alert-frequency
 * minutes and reports the count as a single numeric result. buildSql substitutes the frequency
 * into the base query. When STARTHOUR and ENDHOUR narrow the day, it appends an hour-of-day
 * filter, which HOURUSE=OUT inverts.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

/**
 * An implementation of the redo logs switching alert for Oracle. This alert returns the number of redo log switches
 * within the alert frequency, optionally restricted to a range of hours.
 */
public class OracleRedoLogsSwitching extends AbstractAlertTask {

    /**
     * #FREQUENCY#/1440 converts minutes into a fraction of a day, so a frequency of 60 counts
     * switches whose first_time is within the last hour.
     */
    private static final String STATIC_SQL =
        "select count(1) from v$log_history where first_time >= (sysdate - (#FREQUENCY#/1440.))";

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
        String sql = buildSql();
        Object rowsCount = getAlertDao(getDatabaseDataSource()).runValueSql(sql);
        addResultValue(NumericAlertResultValue.getResultValueFromObject(rowsCount, null, 0));
    }

    private String buildSql() {
        int frequency = getDatabaseAlert().getAlertFrequency();
        StringBuilder sb = new StringBuilder(STATIC_SQL.replace("#FREQUENCY#", String.valueOf(frequency)));

        Map<String, String> parameterMap = getAlertParameterMap();

        int startHour = 0;
        int endHour = 23;
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value. If
        // either parameter fails, both fall back to the full 0–23 range, so a valid STARTHOUR
        // paired with a bad ENDHOUR is discarded too.
        try {
            startHour = Integer.parseInt(parameterMap.get("STARTHOUR"));
            endHour = Integer.parseInt(parameterMap.get("ENDHOUR"));
        } catch (NumberFormatException e) {
            startHour = 0;
            endHour = 23;
        }

        // The default range adds no filter. With STARTHOUR 8, ENDHOUR 17 and HOURUSE OUT, the SQL
        // gains "not between 8 and 17", counting switches outside 08:00–17:59, because between is
        // inclusive. Any other HOURUSE, including none, counts switches inside the range. The
        // hours are appended as ints.
        if (startHour != 0 || endHour != 23) {
            sb.append(" and to_number(to_char(first_time, 'HH24'))");
            String hourUse = parameterMap.get("HOURUSE");
            if ("OUT".equals(hourUse)) {
                sb.append(" not between ").append(startHour).append(" and ").append(endHour);
            } else {
                sb.append(" between ").append(startHour).append(" and ").append(endHour);
            }
        }
        return sb.toString();
    }

}
