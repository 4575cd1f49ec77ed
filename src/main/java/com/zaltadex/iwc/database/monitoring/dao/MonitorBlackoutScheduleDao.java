package com.zaltadex.iwc.database.monitoring.dao;

import com.zaltadex.idc.util.MowProvider;
import com.zaltadex.iwc.blackout.BlackoutSchedulePart;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutSchedule;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

public class MonitorBlackoutScheduleDao extends AbstractRepositoryDao {

    private static final String SQL_INSERT_MONITOR_SCHEDULE = "insert into CONBLACKOUT (SCHEDULEID, STOP_MOW, START_MOW, DBID, TYPE) values (?, ?, ?, ?, ?)";

    private static final String SQL_GET_BLACKOUT_SCHEDULES_FOR_DATABASEID = "select SCHEDULEID, STOP_MOW, START_MOW from CONBLACKOUT where DBID = ? AND TYPE = ? ORDER BY SCHEDULEID, STOP_MOW desc";

    private static final String SQL_IS_EXISTING_MONITOR_SCHEDULE = "select count(1) from CONBLACKOUT where DBID = ? and STOP_MOW = ? and START_MOW = ? AND TYPE = ?";

    private static final String SQL_DELETE_MONITOR_SCHEDULE = "delete from CONBLACKOUT where SCHEDULEID = ? and DBID = ?";

    private static final String SQL_CURRENT_BLACKOUTS = "select distinct DBID, TYPE from CONBLACKOUT where ? between STOP_MOW and START_MOW order by DBID";

    private KeyGeneratorDao keyGeneratorDao;

    private MowProvider mowProvider;

    /**
     * Sets the key generator DAO for the application database.
     * 
     * @param keyGeneratorDao the key generator DAO for the application database.
     */
    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * Sets the minute of week provider.
     * 
     * @param mowProvider the minute of week provider.
     */
    public void setMowProvider(MowProvider mowProvider) {
        this.mowProvider = mowProvider;
    }

    /**
     * Inserts a blackout schedule into the database for the specified blackout type.
     * 
     * @param schedule the schedule to insert.
     * @param blackoutType the blackout type.
     */
    public void addBlackoutSchedule(final MonitorBlackoutSchedule schedule, final BlackoutType blackoutType) {
        // Every part of the schedule is stored under this one new key, so the rows are read back
        // as one schedule.
        schedule.setScheduleId(keyGeneratorDao.generateKey("CONBLACKOUT", "SCHEDULEID"));
        final BlackoutSchedulePart[] parts = schedule.getParts();
        // One row per part; a schedule with no parts writes nothing, but the new id is still set
        // on the schedule.
        for (int i = 0; i < parts.length; i++) {
            final BlackoutSchedulePart part = parts[i];
            getJdbcTemplate().update(SQL_INSERT_MONITOR_SCHEDULE, new PreparedStatementSetter() {

                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setLong(1, schedule.getScheduleId());
                    ps.setInt(2, part.getStop());
                    ps.setInt(3, part.getStart());
                    ps.setInt(4, schedule.getDatabaseId());
                    ps.setString(5, blackoutType.getDatabaseValue());
                }

            });
        }
    }

    /**
     * Gets the blackout schedules for the specified database id and blackout type.
     * 
     * @param dbid the monitored database id.
     * @param blackoutType the type of blackout.
     * @return the set of blackout schedules.
     */
    public MonitorBlackoutSchedule[] getBlackoutSchedules(final int dbid, final BlackoutType blackoutType) {

        List<MonitorBlackoutSchedule> result = getJdbcTemplate().query(SQL_GET_BLACKOUT_SCHEDULES_FOR_DATABASEID,
            new Object[] { dbid, blackoutType.getDatabaseValue() }, new MonitorScheduleResultSetExtractor(dbid));

        // Sorting uses the schedule's own natural order, not the SQL ordering.
        Collections.sort(result);

        return result.toArray(new MonitorBlackoutSchedule[result.size()]);
    }

    /**
     * Gets a map of monitor (database ids) to their current blackout periods. Each monitor may have
     * 0 to many current blackout periods.
     * 
     * @return a map of monitor (database ids) to their current blackout periods.
     */
    public Map<Integer, EnumSet<BlackoutType>> getCurrentBlackouts() {
        // A database is in blackout when the current minute of week lies inclusively between
        // STOP_MOW and START_MOW. A window stored with stop greater than start, such as 9000 to
        // 100, never matches this BETWEEN.
        return getJdbcTemplate().query(SQL_CURRENT_BLACKOUTS, new Object[] { mowProvider.getMinuteOfWeek() },
            new BlackoutScheduleResultSetExtractor());
    }

    /**
     * Deletes the monitor blackout schedule with the specified schedule id and monitor id.
     * 
     * @param databaseId the monitor id.
     * @param scheduleId the schedule id.
     */
    public void deleteBlackoutSchedule(int databaseId, long scheduleId) {
        // Requiring both ids means a schedule id is never deleted for a different monitor.
        getJdbcTemplate().update(SQL_DELETE_MONITOR_SCHEDULE, new Object[] { scheduleId, databaseId });
    }

    /**
     * Gets whether or not the specified blackout schedule exists in the database or not.
     * 
     * @param schedule the schedule to search for.
     * @param blackoutType the type of blackout schedule.
     * @return true if the blackout schedule already exists in the database for the specified blackout type.
     */
    public boolean isExistingBlackoutSchedule(MonitorBlackoutSchedule schedule, BlackoutType blackoutType) {
        // Checks only the schedule's top-level stop and start values, not every part.
        return 0 < SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_IS_EXISTING_MONITOR_SCHEDULE, new Object[] { schedule.getDatabaseId(),
            schedule.getStop(), schedule.getStart(), blackoutType.getDatabaseValue() });
    }

    /**
     * Extracts monitor blackout schedules from a result set.
     */
    private class MonitorScheduleResultSetExtractor implements ResultSetExtractor<List<MonitorBlackoutSchedule>> {

        private int databaseId;

        public MonitorScheduleResultSetExtractor(int databaseId) {
            this.databaseId = databaseId;
        }

        @Override
        public List<MonitorBlackoutSchedule> extractData(ResultSet rs) throws SQLException, DataAccessException {
            List<MonitorBlackoutSchedule> result = new ArrayList<>();

            long lastScheduleId = -1;
            MonitorBlackoutSchedule activeSchedule = null;
            // Relies on rows being ordered by SCHEDULEID, so that all parts of one schedule come
            // together. For ids 7, 7, 9 this gives two schedules, with two parts and one part.
            while (rs.next()) {

                long scheduleId = rs.getLong("SCHEDULEID");

                if (scheduleId != lastScheduleId) {
                    activeSchedule = new MonitorBlackoutSchedule(scheduleId, this.databaseId);
                    result.add(activeSchedule);
                }

                // Set on the first row and never cleared afterwards, so in practice this check
                // always holds.
                if (activeSchedule != null) {
                    lastScheduleId = scheduleId;
                    activeSchedule.addPart(rs.getInt("STOP_MOW"), rs.getInt("START_MOW"));
                }
            }

            return result;
        }

    }

    /**
     * Extracts a map of monitor (database ids) to their current blackout types from a result set.
     */
    private class BlackoutScheduleResultSetExtractor implements ResultSetExtractor<Map<Integer, EnumSet<BlackoutType>>> {

        public BlackoutScheduleResultSetExtractor() {
        }

        @Override
        public Map<Integer, EnumSet<BlackoutType>> extractData(ResultSet rs) throws SQLException, DataAccessException {
            // Groups rows by DBID, which works only because the query orders by DBID. For rows (3,
            // A), (3, B), (5, A) the result is 3 → {A, B} and 5 → {A}.
            Map<Integer, EnumSet<BlackoutType>> result = new HashMap<Integer, EnumSet<BlackoutType>>();
            Integer currentDatabaseId = null;
            List<BlackoutType> currentBlackoutTypes = new ArrayList<>();
            while (rs.next()) {
                Integer databaseId = rs.getInt("DBID");
                BlackoutType blackoutType = BlackoutType.fromDatabaseValue(rs.getString("TYPE"));
                if (currentDatabaseId != null && !databaseId.equals(currentDatabaseId)) {
                    // The database id has changed, so the finished group is saved and a new group
                    // is begun with this row's type.
                    result.put(currentDatabaseId, EnumSet.copyOf(currentBlackoutTypes));
                    currentBlackoutTypes.clear();
                    currentBlackoutTypes.add(blackoutType);
                } else {
                    currentBlackoutTypes.add(blackoutType);
                }
                currentDatabaseId = databaseId;
            }
            // Saves the last group; if there were no rows, the map stays empty and nothing is put
            // under a null key.
            if (!currentBlackoutTypes.isEmpty()) {
                result.put(currentDatabaseId, EnumSet.copyOf(currentBlackoutTypes));
            }

            return result;
        }

    }

}
