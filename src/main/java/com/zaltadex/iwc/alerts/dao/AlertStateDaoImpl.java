/*
 * Reads and writes per-alert, per-database state rows in CON_ALERT_DB_STATE, keyed by alert ID,
 * database ID, state name and index, each holding a string value and a state date. Each method
 * validates its arguments first and throws IllegalArgumentException on bad input, then runs one
 * parameterised statement through the JdbcTemplate from AbstractRepositoryDao. Database errors are
 * caught, logged as warnings and not rethrown, so writes fail quietly and getAlertStates returns
 * null. Dates are written as Calendar values and read back as zoned date-times.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alerts.AlertState;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * DAO implementation for {@link AlertStateDao}
 */
public class AlertStateDaoImpl extends AbstractRepositoryDao implements AlertStateDao {

    /**
     * Returns every state of one alert on one database, across all names and indexes.
     */
    private static final String SELECT_ALERT_STATE_BY_ALERTID_AND_DBID_SQL =
            "SELECT ALERTID, DBID, NAME, INDX, VALUE, STATE_DATE FROM CON_ALERT_DB_STATE "
                    + "WHERE ALERTID=? AND DBID=?";

    /**
     * With no column list, the six values bind by the table's own column order, which
     * insertAlertState fills as alert ID, database ID, name, index, value, state date.
     */
    private static final String INSERT_ALERT_STATE_SQL =
            "INSERT INTO CON_ALERT_DB_STATE VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Placeholders run SET columns first and then the four key columns, and updateAlertState fills
     * args in exactly that order.
     */
    private static final String UPDATE_ALERT_STATE_SQL =
            "UPDATE CON_ALERT_DB_STATE SET VALUE=?, STATE_DATE=? WHERE "
                    + "ALERTID=? AND DBID=? AND NAME=? AND INDX=?";

    private static final String DELETE_ALERT_STATE_BY_ALERTID_SQL =
            "DELETE FROM CON_ALERT_DB_STATE WHERE ALERTID=?";

    private static final String DELETE_ALERT_STATE_BY_ALERTID_AND_DBID =
            "DELETE FROM CON_ALERT_DB_STATE WHERE ALERTID=? AND DBID=?";

    private static final String DELETE_ALERT_STATE_BY_ALERTID_AND_DBID_AND_NAME_AND_INDEX_SQL =
            "DELETE FROM CON_ALERT_DB_STATE WHERE ALERTID=? AND DBID=? AND NAME=? AND INDX=?";

    @Override
    public void insertAlertState(AlertState alertState) {
        if (alertState == null) {
            throw new IllegalArgumentException("alertState is null");
        }

        // areFieldsSet must hold before binding; this check sits outside the try, so bad input
        // reaches the caller as an exception rather than a log line.
        if (!alertState.areFieldsSet()) {
            throw new IllegalArgumentException("provided alertState is not ready to be persisted: " + alertState);
        }

        Object[] args = new Object[6];
        args[0] = alertState.getAlertId();
        args[1] = alertState.getDatabaseId();
        args[2] = alertState.getName();
        args[3] = alertState.getIndex();
        args[4] = alertState.getValue();

        Calendar cal = new GregorianCalendar();
        // The state date is reduced to epoch milliseconds and wrapped in a Calendar so it binds as
        // TIMESTAMP.
        cal.setTimeInMillis(alertState.getStateDate().toInstant().toEpochMilli());
        args[5] = cal;

        int[] argTypes = { Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.TIMESTAMP };

        // A duplicate key or any other database error is only logged; the caller cannot tell that
        // the row was not written.
        try {
            getJdbcTemplate().update(INSERT_ALERT_STATE_SQL, args, argTypes);
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("insertAlertState({}) exception caught", alertState, e);
        }
    }

    @Override
    public List<AlertState> getAlertStates(int alertId, int databaseId) {
        // Both IDs must be positive; zero and negatives are rejected before any query runs.
        if (alertId <= 0) {
            throw new IllegalArgumentException("Alert ID is less than or equal to 0");
        }

        if (databaseId <= 0) {
            throw new IllegalArgumentException("Database ID is less or equal to than 0");
        }

        Object[] args = new Object[2];
        args[0] = alertId;
        args[1] = databaseId;

        int[] argTypes = { Types.NUMERIC, Types.NUMERIC };

        try {
            List<AlertState> alertStates =
                    getJdbcTemplate()
                            .query(SELECT_ALERT_STATE_BY_ALERTID_AND_DBID_SQL, args, argTypes, new RowMapper<AlertState>() {

                                @Override
                                public AlertState mapRow(ResultSet rs, int rowNum) throws SQLException {
                                    // Each row becomes a fresh AlertState through chained setters,
                                    // with STATE_DATE converted back by DateTimeUtils.zdtFromDate.
                                    AlertState as =
                                            new AlertState()
                                                    .setAlertId(rs.getInt("ALERTID"))
                                                    .setDatabaseId(rs.getInt("DBID"))
                                                    .setName(rs.getString("NAME"))
                                                    .setIndex(rs.getInt("INDX"))
                                                    .setValue(rs.getString("VALUE"))
                                                    .setStateDate(DateTimeUtils.zdtFromDate(rs.getTimestamp("STATE_DATE")));

                                    return as;
                                }
                            });

            return alertStates;
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("getAlertStates({}, {}) exception caught", alertId, databaseId, e);
            // Null means the query failed, while no matching rows gives an empty list, so callers
            // must handle both.
            return null;
        }
    }

    @Override
    public void updateAlertState(AlertState alertState) {
        if (alertState == null) {
            throw new IllegalArgumentException("alertState is null");
        }

        // Same readiness check as insert, since every key part is needed to find the row.
        if (!alertState.areFieldsSet()) {
            throw new IllegalArgumentException("provided alertState is not ready to be persisted: " + alertState);
        }

        Object[] args = new Object[6];
        args[0] = alertState.getValue();

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(alertState.getStateDate().toInstant().toEpochMilli());
        args[1] = cal;

        args[2] = alertState.getAlertId();
        args[3] = alertState.getDatabaseId();
        args[4] = alertState.getName();
        args[5] = alertState.getIndex();

        int[] argTypes = { Types.VARCHAR, Types.TIMESTAMP, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC };

        try {
            // If no row matches the key nothing changes and no warning is logged, because the
            // returned row count is not checked.
            getJdbcTemplate().update(UPDATE_ALERT_STATE_SQL, args, argTypes);
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("updateAlertState({})", alertState, e);
        }
    }

    /**
     * Removes the alert's states on all databases at once.
     */
    @Override
    public void deleteAlertStates(int alertId) {
        if (alertId <= 0) {
            throw new IllegalArgumentException("Alert ID is less than or equal to 0");
        }

        Object[] args = new Object[1];
        args[0] = alertId;

        int[] argTypes = { Types.NUMERIC };

        try {
            getJdbcTemplate().update(DELETE_ALERT_STATE_BY_ALERTID_SQL, args, argTypes);
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("deleteAlertState({}) exception caught", alertId, e);
        }
    }

    /**
     * Removes every name and index of the alert's state on one database.
     */
    @Override
    public void deleteAlertState(int alertId, int databaseId) {
        if (alertId <= 0) {
            throw new IllegalArgumentException("Alert ID is less than or equal to 0");
        }

        if (databaseId <= 0) {
            throw new IllegalArgumentException("Database ID is less or equal to than 0");
        }

        Object[] args = new Object[2];
        args[0] = alertId;
        args[1] = databaseId;

        int[] argTypes = { Types.NUMERIC, Types.NUMERIC };

        try {
            getJdbcTemplate().update(DELETE_ALERT_STATE_BY_ALERTID_AND_DBID, args, argTypes);
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("deleteAlertState({}, {}) exception caught", alertId, databaseId, e);
        }
    }

    @Override
    public void deleteAlertState(int alertId, int databaseId, String name, int index) {
        if (alertId <= 0) {
            throw new IllegalArgumentException("Alert ID is less than or equal to 0");
        }

        if (databaseId <= 0) {
            throw new IllegalArgumentException("Database ID is less or equal to than 0");
        }

        // The commons-lang3 isBlank rejects null, empty and whitespace-only names.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("State name is empty");
        }

        // Index zero is valid; only negatives are rejected, unlike the IDs, which must be
        // positive.
        if (index < 0) {
            throw new IllegalArgumentException("Index is less than 0");
        }

        Object[] args = new Object[4];
        args[0] = alertId;
        args[1] = databaseId;
        args[2] = name;
        args[3] = index;

        int[] argTypes = { Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.NUMERIC };

        try {
            // Deletes only rows matching all four key columns, leaving the alert's other states
            // untouched.
            getJdbcTemplate().update(DELETE_ALERT_STATE_BY_ALERTID_AND_DBID_AND_NAME_AND_INDEX_SQL, args, argTypes);
        } catch (Exception e) {
            // in the face of error, just ignore but notify with a warning
            this.logger.warn("deleteAlertState({}, {}, {}, {}) exception caught", alertId, databaseId, name, index, e);
        }
    }
}
