/*
 * Persists one alert evaluation as a CON_ALERT_HISTORY row. When the entry carries results, it
 * also writes one CON_ALERT_HISTORY_RESULTS row per result, linked to the header by a generated
 * history key. saveAlertHistory draws that key from the injected KeyGeneratorDao, writes the
 * header row, then hands the key and results to an inner batch setter. The setter asks the
 * enclosing DAO for the repository type, so MySQL repositories get an extra hash column with its
 * matching statement.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class AlertHistoryDaoImpl extends AbstractRepositoryDao implements AlertHistoryDao {
    /**
     * Longest parameter name stored; longer names go through StringUtils.ellipsis with a limit
     * five below this, 420.
     */
    private static final int ALERT_NAME_SIZE = 425;
    /**
     * Description limit for both tables; a 2500-character description is passed to ellipsis with a
     * limit of 1995.
     */
    private static final int RESULT_DESC_SIZE = 2000;

    private static final String SQL_INSERT_HISTORY = "insert into CON_ALERT_HISTORY "
            + "(ALERTID,DB_ID,ACTIONDATE,HISTORYID,LEVELNAME,LEVELVALUE,DESCR,CONTACTEES) "
            + "values (?,?,?,?,?,?,?,?)";

    private static final String SQL_INSERT_RESULT_HISTORY = String.format("insert into CON_ALERT_HISTORY_RESULTS "
            + "(HISTORYID,PARAMETERNAME,LEVELNAME,LEVELVALUE,DESCR) "
            + "values (?,?,?,?,?)");

    /**
     * Adds PARAMETERNAME_HASH as a sixth placeholder, which the batch setter binds only on MySQL,
     * so statement choice and binding must stay in step.
     */
    private static final String SQL_INSERT_RESULT_HISTORY_MYSQL = String.format(
            "insert into CON_ALERT_HISTORY_RESULTS "
                    + "(HISTORYID,PARAMETERNAME,LEVELNAME,LEVELVALUE,DESCR,PARAMETERNAME_HASH) values (?,?,?,?,?,?)");


    /**
     * Must be set through setKeyGeneratorDao before any entry with results is saved.
     */
    private KeyGeneratorDao keyDao;

    /**
     * @param keyDao the key generator to set
     */
    public void setKeyGeneratorDao(KeyGeneratorDao keyDao) {
        this.keyDao = keyDao;
    }

    /**
     * The key is turned into a string but bound as NUMERIC in both tables, linking header and
     * result rows.
     */
    private String getNextHistoryKey() {
        return String.valueOf(keyDao.generateKey("CON_ALERT_HISTORY"));
    }

    @Override
    public void saveAlertHistory(AlertHistoryEntry history) {

        AlertResult[] results = history.getResults();
        String historyId = null;
        // A key is drawn only when there are results to link; with null or empty results HISTORYID
        // is written as null and no result rows are inserted.
        if (results != null && results.length > 0) {
            historyId = getNextHistoryKey();
        }

        Object[] args = new Object[8];
        args[0] = history.getAlertId();
        args[1] = history.getDatabaseId();
        // The entry timestamp is epoch milliseconds, wrapped in a Calendar so it binds as
        // TIMESTAMP.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(history.getTimeStamp());
        args[2] = cal;
        args[3] = historyId;
        args[4] = history.getStatus() != null ? history.getStatus().toString() : AlertStatus.NOTRUN;
        args[5] = history.getValue();
        String descr = history.getDescription();
        if (descr != null && descr.length() > RESULT_DESC_SIZE) {
            descr = StringUtils.ellipsis(descr, RESULT_DESC_SIZE - 5);
        }
        args[6] = descr;
        String contactees = history.getContactees();
        // Contactees are simply cut to their first 1000 characters, with no ellipsis.
        if (contactees != null && contactees.length() > 1000) {
            contactees = contactees.substring(0, 1000);
        }
        args[7] = contactees;
        // One SQL type per placeholder, in the same order as args and the column list.
        int[] argTypes = { Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP, Types.NUMERIC, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };

        getJdbcTemplate().update(SQL_INSERT_HISTORY, args, argTypes);

        if (historyId != null) {
            // insert results
            final ResultHistoryBatchPreparedStatementSetter alertResultStmtSetter =
                    new ResultHistoryBatchPreparedStatementSetter(historyId, results);

            // Both branches share one setter, which adds the sixth parameter itself on MySQL.
            if (getRepositoryDatabaseType() == DatabaseType.MYSQL) {
                getJdbcTemplate().batchUpdate(SQL_INSERT_RESULT_HISTORY_MYSQL, alertResultStmtSetter);
            } else {
                getJdbcTemplate().batchUpdate(SQL_INSERT_RESULT_HISTORY, alertResultStmtSetter);
            }

        }
    }

    /**
     * Non-static so setValues can ask the enclosing DAO for the repository type; every batch entry
     * shares the same historyId.
     */
    private class ResultHistoryBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private final String historyId;
        private final AlertResult[] results;

        ResultHistoryBatchPreparedStatementSetter(String historyId, AlertResult[] results) {
            this.historyId = historyId;
            this.results = results;
        }

        @Override
        public int getBatchSize() {
            return results.length;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            AlertResult result = results[i];
            ps.setObject(1, historyId, Types.NUMERIC);
            String paramName = result.getParameterName();
            if (paramName != null && paramName.length() > ALERT_NAME_SIZE) {
                paramName = StringUtils.ellipsis(paramName, ALERT_NAME_SIZE - 5);
            }
            ps.setString(2, paramName);
            ps.setString(3, result.getStatus().toString());
            ps.setString(4, result.getValue());
            String descr = result.getDescription();
            if (descr != null && descr.length() > RESULT_DESC_SIZE) {
                descr = StringUtils.ellipsis(descr, RESULT_DESC_SIZE - 5);
            }
            ps.setString(5, descr);
            if (getRepositoryDatabaseType() == DatabaseType.MYSQL) {
                // The hash is taken from the name after shortening, so it matches the stored
                // PARAMETERNAME.
                ps.setLong(6, StringUtils.hashCode64(paramName));
            }

        }

    }
}
