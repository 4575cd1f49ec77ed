/*
 * Stores alert blackout schedules in two tables and answers whether an alert is blacked out right
 * now. CONBLACKOUT_SCHEDULE holds one row per part (a STOP_MOW to START_MOW range), and
 * CONBLACKOUT_SCHEDULE_DATA holds the alert, database or group rows that a schedule applies to.
 * Read methods run a schedule query through BlackoutScheduleResultSetExtractor, sort the result,
 * and then load each schedule's data with one more query per schedule. Every write calls
 * clearCache, which flags the shared AlertBlackoutMap for rebuild. isAlertInBlackoutPeriod
 * rebuilds that map lazily under mapLock and checks the alert against the current minute-of-week.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.idc.util.MowProvider;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutMap;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutSchedule;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutScheduleData;
import com.zaltadex.iwc.alerts.blackout.AlertScheduleType;
import com.zaltadex.iwc.blackout.BlackoutSchedulePart;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 *
 * @see AlertBlackoutDao
 */
public class AlertBlackoutDaoImpl extends AbstractRepositoryDao implements AlertBlackoutDao {

    /**
     * Runs once per part, so a schedule with three parts gets three rows that share SCHEDULE_ID
     * and SCHEDULE_TYPE.
     */
    private static final String SQL_INSERT_BLACKOUT_SCHEDULE
            = "insert into CONBLACKOUT_SCHEDULE (SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE) values (?,?,?,?)";
    private static final String SQL_INSERT_BLACKOUT_SCHEDULE_DATA
            = "insert into CONBLACKOUT_SCHEDULE_DATA (SCHEDULE_ID, ALERT_ID, DB_ID, ALERT_GROUP_ID) values (?,?,?,?)";
    private static final String SQL_DELETE_BLACKOUT_SCHEDULE
            = "delete from CONBLACKOUT_SCHEDULE where SCHEDULE_ID = ?";
    private static final String SQL_DELETE_BLACKOUT_SCHEDULE_DATA
            = "delete from CONBLACKOUT_SCHEDULE_DATA where SCHEDULE_ID = ?";
    /**
     * All rows returned share one SCHEDULE_ID, so the extractor folds them into at most one
     * schedule, with its parts in descending STOP_MOW order.
     */
    private static final String SQL_GET_SCHEDULE_BY_ID
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE where SCHEDULE_ID = ? ORDER BY STOP_MOW desc";
    private static final String SQL_GET_SCHEDULE_DATA_BY_ID
            = "select ALERT_ID, DB_ID, ALERT_GROUP_ID from CONBLACKOUT_SCHEDULE_DATA where SCHEDULE_ID = ?";
    /**
     * Expands a group data row into its member alerts and databases. For example, a group with 2
     * alerts and 3 databases yields 6 rows. The left outer joins keep the row when the group has
     * no alerts or no databases, and then that column comes back NULL.
     */
    private static final String SQL_GET_ALERT_GROUP_SCHEDULE_DATA_BY_ID
            = "select distinct CAGA.ALERT_ID, CAGD.DB_ID, CSD.ALERT_GROUP_ID from CONBLACKOUT_SCHEDULE CS "
            + "inner join CONBLACKOUT_SCHEDULE_DATA CSD on CS.SCHEDULE_ID = CSD.SCHEDULE_ID "
            + "left outer join CON_ALERT_GROUP_DBS CAGD on CSD.ALERT_GROUP_ID = CAGD.ALERT_GROUP_ID "
            + "left outer join CON_ALERT_GROUP_ALERTS CAGA on CSD.ALERT_GROUP_ID = CAGA.ALERT_GROUP_ID "
            + "where CS.SCHEDULE_ID = ?";
    /**
     * Sorting by SCHEDULE_ID first keeps all parts of one schedule on adjacent rows, which
     * BlackoutScheduleResultSetExtractor needs in order to group them.
     */
    private static final String SQL_GET_ALL_SCHEDULES
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE ORDER BY SCHEDULE_ID, STOP_MOW desc";
    private static final String SQL_GET_SCHEDULES_BY_ALERT_TYPE
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE where SCHEDULE_TYPE = ? "
            + "ORDER BY SCHEDULE_ID, STOP_MOW desc";
    /**
     * Matches only ALERT-type schedules with a data row naming this exact alert. Wildcard rows
     * (-1) and group membership are not considered here, unlike GET_ALL_WITH_ALERT.
     */
    private static final String SQL_GET_SCHEDULES_BY_ALERT_ID
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE "
            + "where SCHEDULE_TYPE = ? AND SCHEDULE_ID in "
            + "(select distinct(SCHEDULE_ID) from CONBLACKOUT_SCHEDULE_DATA where ALERT_ID = ?) "
            + "ORDER BY SCHEDULE_ID, STOP_MOW desc";
    private static final String SQL_GET_SCHEDULES_BY_DATABASE_ID
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE "
            + "where SCHEDULE_TYPE = ? AND SCHEDULE_ID "
            + "in (select distinct(SCHEDULE_ID) from CONBLACKOUT_SCHEDULE_DATA where DB_ID = ?) "
            + "ORDER BY SCHEDULE_ID, STOP_MOW desc";
    private static final String SQL_GET_SCHEDULE_BY_ALERT_GROUP_ID
            = "select SCHEDULE_ID, STOP_MOW, START_MOW, SCHEDULE_TYPE from CONBLACKOUT_SCHEDULE "
            + "where SCHEDULE_TYPE = ? AND SCHEDULE_ID in "
            + "(select distinct(SCHEDULE_ID) from CONBLACKOUT_SCHEDULE_DATA where ALERT_GROUP_ID = ? ) "
            + "ORDER BY SCHEDULE_ID, STOP_MOW desc";
    /**
     * Counts matches on four conditions: exact alert and database; the alert with DB_ID -1 for any
     * database; ALERT_ID -1 for any alert on that database; or a group holding both. It then
     * requires the given minute to fall inclusively between STOP_MOW and START_MOW. It has seven
     * placeholders, in the order alert, db, alert, db, alert, db, minute.
     */
    private static final String IN_BLACKOUT_SQL
            = "select count(1) from CONBLACKOUT_SCHEDULE CS "
            + "inner join CONBLACKOUT_SCHEDULE_DATA CSD on CS.SCHEDULE_ID = CSD.SCHEDULE_ID "
            + "left outer join CON_ALERT_GROUP_DBS CAGD on CSD.ALERT_GROUP_ID = CAGD.ALERT_GROUP_ID "
            + "left outer join CON_ALERT_GROUP_ALERTS CAGA on CSD.ALERT_GROUP_ID = CAGA.ALERT_GROUP_ID "
            + "where (((CSD.ALERT_ID = ? and CSD.DB_ID = ?) or (CSD.ALERT_ID = ? and CSD.DB_ID = -1) or (CSD.ALERT_ID = -1 and CSD.DB_ID = ?)) or (CAGA.ALERT_ID = ? and CAGD.DB_ID = ?)) "
            + "and ? between CS.STOP_MOW and CS.START_MOW";
    /**
     * A DATA row with ALERT_ID -1 applies to every alert. The group join also matches schedules
     * whose group contains the alert. A schedule can match on several data rows, so DISTINCT
     * removes the repeated rows.
     */
    private static final String GET_ALL_WITH_ALERT
            = "select distinct CS.SCHEDULE_ID, CS.STOP_MOW, CS.START_MOW, CS.SCHEDULE_TYPE "
            + "from CONBLACKOUT_SCHEDULE CS "
            + "inner join CONBLACKOUT_SCHEDULE_DATA CSD on CS.SCHEDULE_ID = CSD.SCHEDULE_ID "
            + "left outer join CON_ALERT_GROUP_ALERTS CAGA on CSD.ALERT_GROUP_ID = CAGA.ALERT_GROUP_ID "
            + "where (CSD.ALERT_ID = ? or CSD.ALERT_ID = -1) or (CAGA.ALERT_ID = ?) "
            + "ORDER BY CS.SCHEDULE_ID, CS.STOP_MOW desc";
    /**
     * Mirrors GET_ALL_WITH_ALERT for databases. It matches DB_ID equal to the id or -1, or any
     * group whose databases include it, and DISTINCT collapses the repeated matches.
     */
    private static final String GET_ALL_WITH_DB
            = "select distinct CS.SCHEDULE_ID, CS.STOP_MOW, CS.START_MOW, CS.SCHEDULE_TYPE "
            + "from CONBLACKOUT_SCHEDULE CS "
            + "inner join CONBLACKOUT_SCHEDULE_DATA CSD on CS.SCHEDULE_ID = CSD.SCHEDULE_ID "
            + "left outer join CON_ALERT_GROUP_DBS CAGD on CSD.ALERT_GROUP_ID = CAGD.ALERT_GROUP_ID "
            + "where (CSD.DB_ID = ? or CSD.DB_ID = -1) or (CAGD.DB_ID = ?) "
            + "ORDER BY CS.SCHEDULE_ID, CS.STOP_MOW desc";
    /**
     * These deletes remove only data rows. Schedules left with no data are removed afterwards by
     * DELETE_SCHEDULES_WITH_NO_DATA_SQL in deleteObjectsFromBlackoutSchedules.
     */
    private static final String DELETE_SCHEDULE_DATA_FOR_ALERT_DB_SQL
            = "delete from CONBLACKOUT_SCHEDULE_DATA where ALERT_ID = ? and DB_ID = ?";
    private static final String DELETE_SCHEDULE_DATA_BY_ALERT_SQL
            = "delete from CONBLACKOUT_SCHEDULE_DATA where ALERT_ID = ?";
    private static final String DELETE_SCHEDULE_DATA_BY_ALERT_GROUP_SQL
            = "delete from CONBLACKOUT_SCHEDULE_DATA where ALERT_GROUP_ID = ?";
    private static final String DELETE_SCHEDULE_BY_DATABASE_ID
            = "delete from CONBLACKOUT_SCHEDULE_DATA where DB_ID = ?";
    /**
     * Sweeps every schedule without a data row, not only those touched by the preceding delete.
     */
    private static final String DELETE_SCHEDULES_WITH_NO_DATA_SQL
            = "delete from CONBLACKOUT_SCHEDULE where SCHEDULE_ID "
            + "not in (select distinct SCHEDULE_ID from CONBLACKOUT_SCHEDULE_DATA)";
    /**
     * Supplies new SCHEDULE_ID values in addAlertBlackoutSchedule, so it must be set before any
     * schedule is added.
     */
    private KeyGeneratorDao keyGeneratorDao;
    /**
     * Gives the current minute-of-week for the blackout checks, so it must be set before
     * isAlertInBlackoutPeriod is called.
     */
    private MowProvider mowProvider;
    /**
     * Built from every schedule and replaced as a whole on reload. It is null until the first
     * check, and is read and replaced only while mapLock is held.
     */
    private AlertBlackoutMap blackoutMap;
    private final ReadWriteLock mapLock = new ReentrantReadWriteLock();
    /**
     * Set by clearCache after each write and reset by loadBlackoutScheduleMap. The next blackout
     * check rebuilds the map when this is true.
     */
    private boolean reloadCache = false;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setMowProvider(MowProvider mowProvider) {
        this.mowProvider = mowProvider;
    }

    /**
     * Returns null when no row has this id. Otherwise the single schedule gets its data filled in
     * before it is returned.
     */
    @Override
    public AlertBlackoutSchedule getSchedule(Long scheduleId) {
        List<AlertBlackoutSchedule> list
                = getJdbcTemplate().query(SQL_GET_SCHEDULE_BY_ID, new Object[]{scheduleId}, new BlackoutScheduleResultSetExtractor());
        if (!list.isEmpty()) {
            getAlertBlackoutScheduleData(list);
            return list.get(0);
        }
        return null;
    }

    @Override
    public List<AlertBlackoutSchedule> getSchedulesByType(AlertScheduleType type) {
        // The type is bound as its character code, the same value written to SCHEDULE_TYPE on
        // insert.
        List<AlertBlackoutSchedule> list
                = getJdbcTemplate().query(SQL_GET_SCHEDULES_BY_ALERT_TYPE, new Object[]{type.getChar()},
                        new BlackoutScheduleResultSetExtractor());
        // Sorts by AlertBlackoutSchedule's natural ordering, replacing the SQL order across
        // schedules.
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    @Override
    public List<AlertBlackoutSchedule> getAllAlertSchedules() {
        List<AlertBlackoutSchedule> list
                = getJdbcTemplate().query(SQL_GET_ALL_SCHEDULES, new Object[0], new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    /**
     * Unlike getAlertSchedules, this returns schedules of any type that cover the alert directly,
     * through an ALERT_ID -1 wildcard, or through group membership. The id is bound twice, once
     * for each placeholder.
     */
    @Override
    public List<AlertBlackoutSchedule> getSchedulesWithAlert(Long alertId) {
        List<AlertBlackoutSchedule> list
                = getJdbcTemplate().query(GET_ALL_WITH_ALERT, new Object[]{alertId, alertId}, new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    /**
     * Database counterpart of getSchedulesWithAlert. It includes DB_ID -1 wildcards and groups
     * containing the database, and binds the id twice.
     */
    @Override
    public List<AlertBlackoutSchedule> getSchedulesWithDatabase(Integer databaseId) {
        List<AlertBlackoutSchedule> list
                = getJdbcTemplate().query(GET_ALL_WITH_DB, new Object[]{databaseId, databaseId}, new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    @Override
    public List<AlertBlackoutSchedule> getAlertSchedules(Long alertId) {
        List<AlertBlackoutSchedule> list = getJdbcTemplate().query(SQL_GET_SCHEDULES_BY_ALERT_ID,
                new Object[]{AlertScheduleType.ALERT.getChar(), alertId}, new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    @Override
    public List<AlertBlackoutSchedule> getDatabaseSchedules(Integer databaseId) {
        List<AlertBlackoutSchedule> list = getJdbcTemplate().query(SQL_GET_SCHEDULES_BY_DATABASE_ID,
                new Object[]{AlertScheduleType.DATABASE.getChar(), databaseId}, new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    @Override
    public List<AlertBlackoutSchedule> getAlertGroupSchedules(Long alertGroupId) {
        List<AlertBlackoutSchedule> list = getJdbcTemplate().query(SQL_GET_SCHEDULE_BY_ALERT_GROUP_ID,
                new Object[]{AlertScheduleType.ALERT_GROUP.getChar(), alertGroupId}, new BlackoutScheduleResultSetExtractor());
        Collections.sort(list);
        getAlertBlackoutScheduleData(list);
        return list;
    }

    /**
     * Issues one data query per schedule, so the cost grows with the list size. ALERT_GROUP
     * schedules use the join query, so their data lists hold the expanded member alert and
     * database ids rather than the raw group row.
     */
    private void getAlertBlackoutScheduleData(List<AlertBlackoutSchedule> list) {
        for (AlertBlackoutSchedule sch : list) {
            String sql = AlertScheduleType.ALERT_GROUP == sch.getType()
                    ? SQL_GET_ALERT_GROUP_SCHEDULE_DATA_BY_ID : SQL_GET_SCHEDULE_DATA_BY_ID;

            List<AlertBlackoutScheduleData> dataList = getJdbcTemplate().query(sql,
                    new Object[]{sch.getScheduleId()}, new BlackoutScheduleDataResultSetExtractor());
            // A non-empty result replaces the schedule's existing data list. An empty result also
            // replaces it, with an empty list.
            if (dataList != null) {
                sch.setScheduleData(dataList);
            }
        }
    }

    @Override
    public void addAlertBlackoutSchedule(final AlertBlackoutSchedule schedule) {
        // Always overwrites the schedule's id with a freshly generated key, even when the object
        // already had one.
        schedule.setScheduleId(keyGeneratorDao.generateKey("CONBLACKOUT_SCHEDULE", "SCHEDULE_ID"));
        for (BlackoutSchedulePart part : schedule.getParts()) {
            // Copies the loop variable into a final local so the anonymous setter can capture it.
            final BlackoutSchedulePart p = part;
            getJdbcTemplate().update(SQL_INSERT_BLACKOUT_SCHEDULE, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setLong(1, schedule.getScheduleId());
                    ps.setInt(2, p.getStop());
                    ps.setInt(3, p.getStart());
                    ps.setString(4, schedule.getType().getChar());
                }
            });
        }
        // Data rows are inserted after the part rows and reuse the schedule id generated above.
        insertAlertBlackoutScheduleData(schedule);
        clearCache();
    }

    @Override
    public void updateAlertBlackoutSchedule(AlertBlackoutSchedule schedule) {
        // The old rows are deleted first, and then addAlertBlackoutSchedule inserts the schedule
        // again under a newly generated id. After an update, the schedule object carries a
        // different SCHEDULE_ID than before.
        deleteBlackoutSchedule(schedule.getScheduleId());
        addAlertBlackoutSchedule(schedule);
        clearCache();
    }

    private void insertAlertBlackoutScheduleData(final AlertBlackoutSchedule schedule) {
        for (final AlertBlackoutScheduleData d : schedule.getScheduleData()) {
            getJdbcTemplate().update(SQL_INSERT_BLACKOUT_SCHEDULE_DATA, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setLong(1, schedule.getScheduleId());
                    // setObject binds each id from whatever object the getter returns.
                    ps.setObject(2, d.getAlertId());
                    ps.setObject(3, d.getDatabaseId());
                    ps.setObject(4, d.getAlertGroupId());
                }
            });
        }
    }

    @Override
    public void deleteBlackoutSchedule(long scheduleId) {
        // Data rows go first, then the schedule's part rows, so no data row is left pointing at a
        // removed schedule between the two statements.
        getJdbcTemplate().update(SQL_DELETE_BLACKOUT_SCHEDULE_DATA, new Object[]{scheduleId});
        getJdbcTemplate().update(SQL_DELETE_BLACKOUT_SCHEDULE, new Object[]{scheduleId});
        clearCache();
    }

    @Override
    public void deleteDatabaseFromBlackoutSchedules(Integer databaseId) {
        deleteObjectsFromBlackoutSchedules(DELETE_SCHEDULE_BY_DATABASE_ID, new Object[]{databaseId});
        clearCache();
    }

    @Override
    public void deleteAlertFromBlackoutSchedules(String alertId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric alertId before
        // anything is deleted.
        deleteObjectsFromBlackoutSchedules(DELETE_SCHEDULE_DATA_BY_ALERT_SQL, new Object[]{Long.valueOf(alertId)});
        clearCache();
    }

    @Override
    public void deleteAlertGroupFromBlackoutSchedules(String alertGroupId) {
        deleteObjectsFromBlackoutSchedules(DELETE_SCHEDULE_DATA_BY_ALERT_GROUP_SQL, new Object[]{Long.valueOf(alertGroupId)});
        clearCache();
    }

    @Override
    public void deleteAlertDatabaseFromBlackout(String alertId, Integer databaseId) {
        // Removes only data rows that name this exact alert and database pair. Wildcard rows with
        // -1 in either column are kept.
        deleteObjectsFromBlackoutSchedules(DELETE_SCHEDULE_DATA_FOR_ALERT_DB_SQL, new Object[]{Long.valueOf(alertId), databaseId});
        clearCache();
    }

    /**
     * Runs the given delete with its arguments, logs the count at debug level, and sweeps orphaned
     * schedules only when at least one data row was removed.
     */
    private void deleteObjectsFromBlackoutSchedules(String deleteQuery, Object[] args) {
        int deleted = getJdbcTemplate().update(deleteQuery, args);
        if (logger.isDebugEnabled()) {
            StringBuilder log = new StringBuilder();
            log.append("deleted ");
            log.append(deleted);
            log.append(" schedule data rows (");
            log.append(deleteQuery);
            log.append(") ");
            log.append(Arrays.asList(args));
            logger.debug(log.toString());
        }
        // Skips the orphan sweep when nothing was deleted, avoiding a full-table NOT IN query on
        // no-op calls.
        if (deleted > 0) {
            int sDeleted = getJdbcTemplate().update(DELETE_SCHEDULES_WITH_NO_DATA_SQL);
            logger.debug("deleted {} schedule rows.", sDeleted);
        }
    }

    @Override
    public boolean isAlertInBlackoutPeriod(DatabaseAlert alert) {
       return isAlertInBlackoutPeriodCache(alert);
    }
    
    /**
     * Answers from the cached AlertBlackoutMap, rebuilding it first when it is missing or flagged
     * by clearCache.
     */
    private boolean isAlertInBlackoutPeriodCache(DatabaseAlert alert) {
        mapLock.readLock().lock();
        try {
            if (blackoutMap == null || reloadCache) {
                // swap the read lock for the write lock to reload, then downgrade back
                mapLock.readLock().unlock();
                mapLock.writeLock().lock();
                try {
                    // Checks again after taking the write lock, because another thread may have
                    // rebuilt the map while this one waited.
                    if (blackoutMap == null || reloadCache) {
                        blackoutMap = loadBlackoutScheduleMap();
                    }
                } finally {
                    // Takes the read lock before releasing the write lock (a downgrade), so no
                    // other writer can replace the map before it is used below. The outer finally
                    // then releases this read lock.
                    mapLock.readLock().lock();
                    mapLock.writeLock().unlock();
                }
            }
            int now = mowProvider.getMinuteOfWeek();
            // The read lock is still held here, so blackoutMap cannot be swapped out during the
            // lookup.
            boolean result = blackoutMap.isAlertInBlackoutPeriod(alert, now);
            return result;
        } finally {
            mapLock.readLock().unlock();
        }
    }

    /**
     * Runs the same check directly against the tables with IN_BLACKOUT_SQL instead of the cached
     * map.
     */
    private boolean isAlertInBlackoutPeriodDB(DatabaseAlert alert) {
        int now = mowProvider.getMinuteOfWeek();
        // Alert and database ids alternate to match the seven placeholders. Slots 3 and 4 serve
        // the two wildcard cases, and slots 5 and 6 serve the group join. The minute is widened to
        // long to go with the NUMERIC type.
        Object params[] = {
            alert.getAlertId(), alert.getDatabaseId(),
            alert.getAlertId(), alert.getDatabaseId(),
            alert.getAlertId(), alert.getDatabaseId(),
            (long)now
        };
        int types[] = {
            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
            Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
            Types.NUMERIC
        };
        int inBlackout = SpringJdbcUtils.queryForInt(getJdbcTemplate(), IN_BLACKOUT_SQL, params, types);
        // The message is prefixed with "NOT " when the count is zero.
        logger.debug("{}IN Blackout [{} / {}]",
                new Object[]{(inBlackout > 0 ? "" : "NOT "), alert.getAlertName(), alert.getDatabaseName() });
        return inBlackout > 0;
    }

    /**
     * Loads every schedule through getAllAlertSchedules, with its data, and registers each data
     * row together with its schedule's parts. A schedule with 2 data rows and 3 parts adds 2
     * entries, each carrying all 3 parts.
     */
    private AlertBlackoutMap loadBlackoutScheduleMap() {
        AlertBlackoutMap m = new AlertBlackoutMap();
        for( AlertBlackoutSchedule schedule : getAllAlertSchedules() ) {
            BlackoutSchedulePart parts[] = schedule.getParts();
            for( AlertBlackoutScheduleData data : schedule.getScheduleData() ) {
                m.addData(data, parts);
            }
        }
        if(logger.isDebugEnabled())
            m.printMap();
        // Resets the reload flag while the caller still holds the write lock, so waiting readers
        // see a fresh map and no flag.
        reloadCache = false;
        return m;
    }

    @Override
    public void clearCache() {
        reloadCache = true;
    }

    /**
     * Groups rows into schedules by comparing each SCHEDULE_ID with the previous row's, so it
     * needs rows ordered by id. For example, rows with ids 5, 5, 7 give two schedules, the first
     * with two parts and the second with one. If rows of one id were not adjacent, the same id
     * would appear as separate schedules.
     */
    class BlackoutScheduleResultSetExtractor implements ResultSetExtractor<List<AlertBlackoutSchedule>> {

        @Override
        public List<AlertBlackoutSchedule> extractData(ResultSet rs) throws SQLException, DataAccessException {
            List<AlertBlackoutSchedule> result = new ArrayList<AlertBlackoutSchedule>();
            // The value -1 marks that no row has been read yet, so the first row always starts a
            // new schedule unless a real SCHEDULE_ID is -1.
            long scheduleId = -1;
            AlertBlackoutSchedule schedule = null;
            while (rs.next()) {
                long newId = rs.getLong("SCHEDULE_ID");
                AlertScheduleType type = AlertScheduleType.fromChar(rs.getString("SCHEDULE_TYPE"));
                if (newId != scheduleId) {
                    schedule = new AlertBlackoutSchedule(newId, type);
                    result.add(schedule);
                }
                scheduleId = newId;
                if (schedule != null) {
                    schedule.addPart(rs.getInt("STOP_MOW"), rs.getInt("START_MOW"));
                    // The type is reset from every row, so a schedule ends up with the type from
                    // its last row.
                    schedule.setType(type);
                }
            }
            return result;
        }
    }

    /**
     * Maps each data row to one AlertBlackoutScheduleData. getLong and getInt return 0 for SQL
     * NULL, so an absent id reads as 0 rather than as the -1 wildcard.
     */
    class BlackoutScheduleDataResultSetExtractor implements ResultSetExtractor<List<AlertBlackoutScheduleData>> {

        @Override
        public List<AlertBlackoutScheduleData> extractData(ResultSet rs) throws SQLException, DataAccessException {
            List<AlertBlackoutScheduleData> result = new ArrayList<AlertBlackoutScheduleData>();
            while (rs.next()) {
                long alertId = rs.getLong("ALERT_ID");
                int dbId = rs.getInt("DB_ID");
                long grpId = rs.getLong("ALERT_GROUP_ID");
                AlertBlackoutScheduleData data = new AlertBlackoutScheduleData();
                data.setAlertId(alertId);
                data.setDatabaseId(dbId);
                data.setAlertGroupId(grpId);
                result.add(data);
            }
            return result;
        }
    }
}
