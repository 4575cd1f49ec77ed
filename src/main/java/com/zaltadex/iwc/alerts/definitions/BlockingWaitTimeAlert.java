/*
 * Reports the total time sessions spent waiting on blocking for one monitored database over the
 * last alert-frequency window. The result is numeric, with the session count in the message.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

import org.springframework.jdbc.core.RowCallbackHandler;

public class BlockingWaitTimeAlert extends AbstractAlertTask {


    /* (non-Javadoc)
     * @see com.zaltadex.iwc.alerts.tasks.AbstractAlertTask#getResultType()
     */
    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    /* (non-Javadoc)
     * @see com.zaltadex.iwc.alerts.tasks.AbstractAlertTask#runAlert()
     */
    @Override
    protected void runAlert() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The repository dialect decides the null-to-zero function: nvl on Oracle, coalesce
        // elsewhere.
        boolean isOracle = (getRepositoryDatabaseType() == DatabaseType.ORACLE);
        // Each VDSI group with a non-null BLEE row in the window gives one row, holding its QP sum
        // divided by 100 or zero when null. The outer query counts those groups and sums their
        // wait.
        sb.append("select count(1), sum(WT) from ");
        sb.append("(select VDSI, ");
        if (isOracle) {
            sb.append("nvl");
        } else {
            sb.append("coalesce");
        }
        sb.append("(sum(QP)/100,0) WT from CONSW_").append(getDatabase().getId());
        sb.append(" where D >= ? and D < ?");
        sb.append(" and BLEE is not null group by VDSI) DATA");

        // Holds the count and total so the anonymous callback can write them out. Both stay 0 if
        // no row is processed.
        final double[] result = new double[2];
        AlertTaskDao dao = getAlertDao(getRepositoryDataSource());
        ZonedDateTime now = ZonedDateTime.now();
        // Rounds to the nearest second, then steps back 10 seconds. At 12:00:30.700 the end is
        // 12:00:21, and at 12:00:30.200 it is 12:00:20. A 5-minute frequency then starts the
        // window at 11:55:21 or 11:55:20.
        boolean after500 = now.toInstant().get(ChronoField.MILLI_OF_SECOND) > 499;
        now = now.truncatedTo(ChronoUnit.SECONDS);
        ZonedDateTime temp = after500 ? now.minusSeconds(9) : now.minusSeconds(10);
        Timestamp endDate = Timestamp.from(temp.toInstant());

        temp = temp.minusMinutes(getAlertFrequency());
        Timestamp startDate = Timestamp.from(temp.toInstant());

        Object[] params = new Object[] {
            startDate,
            endDate
        };

        dao.getJdbcTemplate().query(sb.toString(), params, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
               result[0] = rs.getInt(1);
               result[1] = rs.getDouble(2);
            }
        });

        String msg = null;
        // With zero sessions the message stays null, but the total is still reported.
        if (result[0] > 0) {
            msg = ((int)result[0]) + " sessions incurred wait time due to blocking.";
        }

        NumericAlertResultValue value = new NumericAlertResultValue(result[1], msg, 1);
        addResultValue(value);
    }
}
