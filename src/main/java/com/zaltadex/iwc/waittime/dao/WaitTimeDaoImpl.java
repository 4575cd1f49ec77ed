/*
 * Implements WaitTimeDao with JDBC queries through the inherited JdbcTemplate. It reads shared
 * tables (CONPRM, COND, CONDPRM) and per-database tables whose names end in the database id, such
 * as CON_SAMPLE_SUM_<id> and CONTT_<id>. SQL text for the per-day queries is built on first use
 * from the SQL translator's dialect phrases and cached in fields, with only the id appended on
 * each call. Day-bucketed queries normalize their bounds through getTimestampArgs before binding.
 * The setting and name lookups swallow failures and fall back to defaults, while the sample and
 * CONTT queries let exceptions propagate.
 */
package com.zaltadex.iwc.waittime.dao;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.zaltadex.iwc.utils.sql.SQLTranslator;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowCallbackHandler;

public class WaitTimeDaoImpl extends AbstractRepositoryDao implements WaitTimeDao {
    /**
     * Bind types for the CONDPRM query in getNumberOfHistoricalDays: the database id as NUMERIC
     * and the parameter name as VARCHAR.
     */
    private final int[] dbParamQueryTypes = { Types.NUMERIC, Types.VARCHAR };
    /**
     * Offset of 9 minutes 59 seconds added to an hour before it is matched against IEDX in CONTT
     * tables; for example, hour 10:00 is looked up as 10:09:59.
     */
    private final Duration conttShift = Duration.ofMinutes(9).plusSeconds(59);

    /**
     * Cached SQL fragments, built on first use from the SQL translator; each call appends the
     * database id to form the table name.
     */
    private String hourlyWaitTimeByDaySql;
    private String tenMinuteWaitTimeByDaySql;
    private String totalWaitTimeByDaySqlPrefix;
    private String totalWaitTimeByDaySqlSuffix;

    @Override
    public int getInstancesInInstanceTrendCharts() {
        // Any failure, including a missing or non-numeric row, yields the default of 5.
        try {
            return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select V from CONPRM where P='INSTANCE_TREND_CHARTS_INSTANCES'");
        } catch (Exception e) {
            // just in case
            return 5;
        }
    }

    @Override
    public int getInstancesInTopInstanceChart() {
        try {
            return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select V from CONPRM where P='TOP_INSTANCE_CHART_INSTANCES'");
        } catch (Exception e) {
            // just in case
            return 5;
        }
    }

    @Override
    public int getDaysInTopInstanceChart() {
        // Falls back to 14 days on any failure.
        try {
            return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select V from CONPRM where P='TOP_INSTANCE_CHART_DAYS'");
        } catch (Exception e) {
            // just in case
            return 14;
        }
    }

    @Override
    public Long getMostRecentSampleDay(List<Integer> databaseIds) {
        // An empty list returns null without querying the database.
        if (databaseIds.isEmpty()) {
            return null;
        }

        // Builds one max(DATEHOUR) subquery per database, joined by UNION ALL; for ids 3 and 7 the
        // outer query takes the max over CON_SAMPLE_SUM_3 and CON_SAMPLE_SUM_7.
        StringBuilder builder = new StringBuilder();
        builder.append("select max(MAX_DATE) from (");
        for (int i = 0; i < databaseIds.size(); i++) {
            if (i > 0) {
                builder.append(" UNION ALL ");
            }
            builder.append("select max(DATEHOUR) MAX_DATE from CON_SAMPLE_SUM_").append(databaseIds.get(i));
        }
        builder.append(") DATA");

        Timestamp timestamp = getJdbcTemplate().queryForObject(builder.toString(), Timestamp.class);
        // A null max, as when every table is empty, gives null rather than a millisecond value.
        return timestamp != null ? timestamp.getTime() : null;
    }

    @Override
    public String getDatabaseName(Integer databaseId) {
        String sql = "select NAME from COND where ID=?";
        try {
            // Returns null on any failure, including no matching row.
            return getJdbcTemplate().queryForObject(sql, new Object[] { databaseId }, String.class);
        } catch (Exception e) {
            return null; // Return null only when we can't read the name
        }
    }

    @Override
    public Map<Integer, String> getEnabledDatabaseMap() {
        final Map<Integer, String> dbMap = new HashMap<>();
        // Only databases flagged F='Y' are included; a repeated ID keeps the last name read.
        getJdbcTemplate().query("select ID,NAME from COND where F='Y'", new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Integer id = rs.getInt(1);
                String name = rs.getString(2);
                dbMap.put(id, name);
            }
        });
        return dbMap;
    }

    @Override
    public TreeMap<Long, Double> getTotalWaitTimeByDayMap(Integer databaseId, long startMillis, long endMillis) {
        String sql = getTotalWaitTimeByDaySql(databaseId);
        // Both bounds are truncated by getTimestampArgs and bound to DATEHOUR>=? and DATEHOUR<?,
        // so the range is half-open.
        Object[] timestampArgs = getTimestampArgs(startMillis, endMillis);
        // A TreeMap keeps the days sorted in ascending order by millis.
        final TreeMap<Long, Double> totalWaitTimeByDayMap = new TreeMap<>();
        getJdbcTemplate().query(sql, timestampArgs, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long dayMillis = rs.getTimestamp(1).getTime();
                Double total = rs.getDouble(2);
                totalWaitTimeByDayMap.put(dayMillis, total);
            }
        });
        return totalWaitTimeByDayMap;
    }

    @Override
    public Map<ZonedDateTime, Double> getConttWaitTime(Integer databaseId, List<ZonedDateTime> hours) {
        String sqlTemplate = "select IEDX as DATEHOUR, (CNT*QP)/100.0 as WAIT_TIME   from CONTT_%d where (%s)";
        // Builds one IEDX = ? term per hour, joined by OR; for three hours this gives IEDX = ? OR
        // IEDX = ? OR IEDX = ?, bound in list order to the shifted timestamps.
        String sql = String.format(sqlTemplate, databaseId, StringUtils.repeat("IEDX = ?", " OR ", hours.size()));
        Timestamp[] timestamps = hours.stream().map(zdt -> DateTimeUtils.zdtToTimestamp(zdt.plus(conttShift))).toArray(Timestamp[]::new);
        Map<ZonedDateTime, Double> map = new HashMap<>(hours.size());

        getJdbcTemplate().query(sql, timestamps, (RowCallbackHandler) rs -> {
            // Stored timestamps include the shift, so they are rounded with roundTime to a
            // ten-minute boundary to form the key; hours with no row are absent from the map.
            ZonedDateTime key = DateTimeUtils.roundTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")),
                    TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false);
            map.put(key, rs.getDouble("WAIT_TIME"));
        });
        return map;
    }

    @Override
    public boolean conttValueUpdated(Integer databaseId, ZonedDateTime hour) {
        // Counts rows strictly after the hour plus the shift, and returns true if there is at
        // least one.
        ZonedDateTime shiftedHour = hour.plus(conttShift);
        String sql = "select count(1) from CONTT_" + databaseId + " where IEDX > ?";
        return getJdbcTemplate().queryForObject(sql, Integer.class, DateTimeUtils.zdtToTimestamp(shiftedHour)) > 0;
    }

    @Override
    public Map<ZonedDateTime, Double> getConttWaitTime(Integer databaseId, ZonedInterval interval) {
        String sqlTemplate = "select IEDX as DATEHOUR, (CNT*QP)/100.0 as WAIT_TIME   from CONTT_%d where IEDX >= ? and IEDX < ?";
        String sql = String.format(sqlTemplate, databaseId);
        // The range is half-open, with the start inclusive and the end exclusive, and no shift is
        // applied.
        Object[] args = { DateTimeUtils.zdtToTimestamp(interval.getStartTime()), DateTimeUtils.zdtToTimestamp(interval.getEndTime()) };

        Map<ZonedDateTime, Double> map = new HashMap<>();
        getJdbcTemplate().query(sql, args, (RowCallbackHandler) rs -> {
            ZonedDateTime key = DateTimeUtils.roundTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")),
                    TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false);
            map.put(key, rs.getDouble("WAIT_TIME"));
        });
        return map;
    }

    /**
     * Truncates the start, and the end when it is nonzero, with DateTimeUtils.truncateTime and
     * returns them as Calendar bind values. An endMillis of 0 yields a single argument, which
     * matches the one placeholder in the hourly and ten-minute SQL.
     */
    private Object[] getTimestampArgs(long startMillis, long endMillis) {
        Calendar startCal = new GregorianCalendar();
        startCal.setTimeInMillis(startMillis);
        DateTimeUtils.truncateTime(startCal);
        if (endMillis == 0) {
            return new Object[] { startCal };
        }
        Calendar endCal = new GregorianCalendar();
        endCal.setTimeInMillis(endMillis);
        DateTimeUtils.truncateTime(endCal);
        return new Object[] { startCal, endCal };
    }

    @Override
    public Map<Long, Double[]> getHourlyWaitTimeByDayMap(final Integer databaseId, final long dayMillis) {
        String sql = getHourlyWaitTimeByDaySql(databaseId);
        Object[] timestampArgs = getTimestampArgs(dayMillis, 0);
        final Map<Long, Double[]> hourlyWaitTimeByDayMap = new HashMap<>();
        getJdbcTemplate().query(sql, timestampArgs, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long rowDayMillis = rs.getTimestamp(1).getTime();
                // Rows are grouped by truncated day, and each day gets a 24-slot array indexed by
                // the hour number from column 2; hours without a row stay null.
                Double[] values = hourlyWaitTimeByDayMap.computeIfAbsent(rowDayMillis, l -> new Double[24]);
                values[rs.getInt(2)] = rs.getDouble(3);
            }
        });
        return hourlyWaitTimeByDayMap;
    }

    @Override
    public Map<Long, Double[]> getTenMinuteWaitTimeByDayMap(Integer databaseId, final long dayMillis) {
        String sql = getTenMinuteWaitTimeByDaySql(databaseId);
        Object[] timestampArgs = getTimestampArgs(dayMillis, 0);
        final Map<Long, Double[]> tenMinuteWaitTimeByDayMap = new HashMap<>();
        getJdbcTemplate().query(sql, timestampArgs, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long rowDayMillis = rs.getTimestamp(1).getTime();
                Double[] values = tenMinuteWaitTimeByDayMap.computeIfAbsent(rowDayMillis, l -> new Double[144]);
                // Column 2 is minutes from midnight; it is rounded and then divided by 10 to pick
                // one of 144 slots. For example, 615 minutes (10:15) lands in slot 61.
                values[(int)Math.rint(rs.getDouble(2)) / 10] = rs.getDouble(3);
            }
        });
        return tenMinuteWaitTimeByDayMap;
    }

    @Override
    public int getNumberOfHistoricalDays(final Integer databaseId) {
        // Zero marks "not found", so parse errors, missing rows and a stored 0 all fall through to
        // the next lookup.
        int days = 0;
        try {
            Object[] args = new Object[] {databaseId, Parameter.HISTORICAL_DAYS_FOR_BASELINE.getName()};
            String query = "select V from CONDPRM where ID=? and P=?";
            try {
                days = Integer.parseInt(getJdbcTemplate().queryForObject(query, args, dbParamQueryTypes, String.class));
            } catch (Exception e1) {
                // Do nothing
            }
            if (days == 0) {
                try {
                    // Keeps the bound id and swaps only the parameter name for the fallback
                    // lookup.
                    args[1] = Parameter.CLEAN_DAYS_OF_DETAIL.getName();
                    days = Integer.parseInt(getJdbcTemplate().queryForObject(query, args, dbParamQueryTypes, String.class));
                } catch (Exception e2) {
                    // Do nothing
                }
            }

            // Just in case, clamp to a sane value
            if (days <= 0 || days > 90) {
                // For example, a stored 120 or -1 becomes 30, while values from 1 to 90 pass
                // unchanged.
                days = 30;
            }
        } catch (Exception e) {
            logger.warn("Error determining number of past days of data to cache for database [{}]", databaseId, e);
            days = 30;
        }
        return days;
    }

    private String getTotalWaitTimeByDaySql(Integer databaseId) {
        // Prefix and suffix are built together on first use; both use the dialect's day-truncation
        // phrase, so the select list and the group by match.
        if (totalWaitTimeByDaySqlPrefix == null || totalWaitTimeByDaySqlSuffix == null) {
            String  dateTrunc = getSqlTranslator().getDateTruncationPhrase("DATEHOUR", DateTruncationType.DAY);
            totalWaitTimeByDaySqlPrefix = "select " + dateTrunc + ", sum(TIMESECS) from CON_SAMPLE_SUM_";
            totalWaitTimeByDaySqlSuffix = " where DATEHOUR>=? and DATEHOUR<? group by " + dateTrunc;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(totalWaitTimeByDaySqlPrefix).append(databaseId).append(totalWaitTimeByDaySqlSuffix);
        return builder.toString();
    }

    private String getHourlyWaitTimeByDaySql(Integer databaseId) {
        if (hourlyWaitTimeByDaySql == null) {
            SQLTranslator sqlTranslator = getSqlTranslator();
            // The columns are the truncated day, the hour number and TIMESECS, in the order
            // getHourlyWaitTimeByDayMap reads them.
            hourlyWaitTimeByDaySql = "select " + sqlTranslator.getDateTruncationPhrase("DATEHOUR", DateTruncationType.DAY) + ","
                    + sqlTranslator.getDateToHourNumberClause("DATEHOUR") + ",TIMESECS from CON_SAMPLE_SUM_";
        }

        StringBuilder builder = new StringBuilder();
        // Selects only hourly rows (PERIOD='H') from the start day onward, oldest first, with no
        // upper bound.
        builder.append(hourlyWaitTimeByDaySql).append(databaseId).append(" where DATEHOUR>=? and PERIOD='H' ORDER BY DATEHOUR ASC");
        return builder.toString();
    }

    private String getTenMinuteWaitTimeByDaySql(Integer databaseId) {
        if (tenMinuteWaitTimeByDaySql == null) {
            SQLTranslator sqlTranslator = getSqlTranslator();
            tenMinuteWaitTimeByDaySql = "select " + sqlTranslator.getDateTruncationPhrase("DATEHOUR", DateTruncationType.DAY) + ", "
                    + sqlTranslator.getMinutesFromMidnightPhrase("DATEHOUR") + ", TIMESECS from CON_SAMPLE_TEN_MIN_EXT_";
        }

        StringBuilder builder = new StringBuilder();
        // Reads the ten-minute table for the same id, taking only PERIOD='T' rows from the start
        // day onward.
        builder.append(tenMinuteWaitTimeByDaySql).append(databaseId).append(" where DATEHOUR>=? and PERIOD='T' ORDER BY DATEHOUR ASC");
        return builder.toString();
    }

    @Override
    public Double getFromConttForHour(Integer databaseId, ZonedDateTime hour) {
        // Sums over the hour with both ends exclusive and no shift; when no rows match, the SQL
        // sum is NULL, so null is returned.
        String sql = "select sum(CNT*QP)/100.0 from CONTT_" + databaseId + " where IEDX > ? and IEDX < ?";
        return getJdbcTemplate().queryForObject(sql, Double.class, DateTimeUtils.zdtToTimestamp(hour), DateTimeUtils.zdtToTimestamp(hour.plusHours(1)));
    }
}
