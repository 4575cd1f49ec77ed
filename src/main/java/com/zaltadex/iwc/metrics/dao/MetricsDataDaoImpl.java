/*
 * Reads and writes metric time series kept in a repository database, where every table name ends
 * with the monitored database's numeric id, using Spring's JdbcTemplate. SQL text for each table
 * family is built on first use per database id and then reused from per-query maps;
 * dialect-specific time-bucket and weekday expressions cover Oracle, the SQL Server family and
 * MySQL/MariaDB. Trend reads return stored ten-minute, hourly or daily rows and can append buckets
 * aggregated from detail rows for the span after the last stored row. Metric ids are found or
 * created from name ids under read/write locks. Baseline reads group hourly rows by hour of day
 * into average and percentile bands, and deleteMetric removes a metric from every database listed
 * in COND.
 */
package com.zaltadex.iwc.metrics.dao;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricBaselineHourCalculation;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSummaryType;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.Assert;

/**
 * Uses getJdbcTemplate and logger from AbstractRepositoryDao. The key generator must be set before
 * any metric or name id is created, and the repository properties before any dialect-dependent
 * query is built, because those paths call the getters without a null check.
 */
public class MetricsDataDaoImpl extends AbstractRepositoryDao implements MetricsDataDao {
    
    /**
     * Bucket widths in milliseconds. They are used to step from the last stored trend row to the
     * next period and, divided by 1000, as the 600 and 3600 second bucket sizes written into the
     * MySQL/MariaDB SQL.
     */
    private static final long TEN_MINUTE_MILLIS = (10 * 60 * 1000);

    private static final long ONE_HOUR_MILLIS = (60 * 60 * 1000);

    /**
     * Stored as QUERY_ID in every CON_METRICS row this class writes or looks up, and returned as
     * the name id for the reserved name checked in getMetricsNameID.
     */
    private static final Long NULL_INDICATOR = -1l;

    /**
     * Each array lists, in order, the JDBC types of the positional arguments for the queries that
     * use it. For the latest-value query the metric id appears twice, once for the outer query and
     * once for the MAX(D) subquery, followed by start and end.
     */
    private static final int[] GET_LATEST_VALUES_ARG_TYPES = {Types.BIGINT, Types.BIGINT, Types.TIMESTAMP,
            Types.TIMESTAMP,};

    private static final int[] GET_MOSTRECENT_VALUES_ARG_TYPES = {Types.BIGINT, Types.BIGINT};

    private static final int[] GET_METRICS_ID_ARG_TYPES = {Types.BIGINT, Types.BIGINT, Types.BIGINT};

    private static final int[] GET_METRICS_NAME_ID_ARG_TYPES = {Types.VARCHAR};

    /**
     * Shared by the detail, ten-minute, hourly, daily and tail-aggregation queries, which all bind
     * metric id, start timestamp and end timestamp in that order.
     */
    private static final int[] GET_METRICS_DETAIL_ARG_TYPES = {Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP};

    /**
     * Caches of built SQL keyed by database id. Each entry is created on first request by the
     * matching query-building method and reused unchanged, so a dialect choice made for an id
     * stays fixed for the life of this object.
     */
    private Map<Integer, String> metricsDetailDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsTenMinuteDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsLastTenMinuteDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsHourlyDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsLastHourDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsDailyDataQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsIDQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsInsertQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsNameIDQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> metricsNameInsertQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> latestValueQueryMap = new HashMap<Integer, String>();
    private Map<Integer, String> mostRecentValueQueryMap = new HashMap<Integer, String>();

    private KeyGeneratorDao keyGeneratorDao;
    private RepositoryProperties repositoryProperties;

    /**
     * Guards find-or-create of rows in the CON_METRICS_NAMES tables. Lookups run under the shared
     * read lock; the re-check and insert run under the exclusive write lock.
     */
    private ReadWriteLock metricsNamesIdLock = new ReentrantReadWriteLock();
    private Lock metricsNamesIdReadLock = metricsNamesIdLock.readLock();
    private Lock metricsNamesIdWriteLock = metricsNamesIdLock.writeLock();

    /**
     * Same pattern for CON_METRICS rows in getMetricsID. The name lock is only ever taken while
     * this lock's read lock is held, never the other way round.
     */
    private ReadWriteLock metricsIdLock = new ReentrantReadWriteLock();
    private Lock metricsIdReadLock = metricsIdLock.readLock();
    private Lock metricsIdWriteLock = metricsIdLock.writeLock();

    public KeyGeneratorDao getKeyGeneratorDao() {
        return keyGeneratorDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    public RepositoryProperties getRepositoryProperties() {
        return repositoryProperties;
    }

    /**
     * Maps a detail row's D and V columns; V is read as a long and becomes the point's value.
     */
    private static RowMapper<MetricDataPoint> metricsDetailDataPointRowMapper = (ResultSet rs, int rowNum) -> {
        MetricDataPoint dataPoint = new MetricDataPoint();
        dataPoint.setTimestamp(rs.getTimestamp("D").getTime());
        dataPoint.setValue(rs.getLong("V"));
        return dataPoint;
    };

    /**
     * Maps summarised rows, whether they come from stored trend tables or from the on-the-fly
     * aggregation queries. V_AVG becomes the value. Sum, minimum and maximum are read as longs
     * before conversion to Double, so no fractional part is kept. A SQL NULL in any of them reads
     * as 0 under JDBC's getLong.
     */
    private static RowMapper<MetricDataPoint> metricsTrendDataPointRowMapper = (ResultSet rs, int rowNum) -> {
        MetricDataPoint dataPoint = new MetricDataPoint();
        dataPoint.setTimestamp(rs.getTimestamp("D").getTime());
        dataPoint.setValue(rs.getLong("V_AVG"));
        dataPoint.setSum(Double.valueOf(rs.getLong("V_SUM")));
        dataPoint.setMin(Double.valueOf(rs.getLong("V_MIN")));
        dataPoint.setMax(Double.valueOf(rs.getLong("V_MAX")));
        return dataPoint;
    };

    /**
     * Returns the first column of the first row, or null when the query finds no row; null is the
     * not-found signal the find-or-create methods test for.
     */
    private static ResultSetExtractor<Long> metricsIDResultSetExtractor = (ResultSet rs) -> {
        if (rs.next()) {
            return rs.getLong(1);
        }
        return null;
    };

    /**
     * BETWEEN includes both bounds, so a point stamped exactly at startTime or endTime is
     * returned. The same holds for the ten-minute, hourly and daily queries below.
     */
    private String getMetricsDetailDataQuery(Integer databaseId) {
        String query = metricsDetailDataQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT D, V FROM CON_METRICS_DETAIL_" + databaseId
                    + " WHERE METRICS_ID = ? AND D BETWEEN ? AND ? ORDER BY D ASC";
            metricsDetailDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    private String getMetricsTenMinuteDataQuery(Integer databaseId) {
        String query = metricsTenMinuteDataQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT D, V_SUM, V_AVG, V_MIN, V_MAX FROM CON_METRICS_TEN_MINUTE_" + databaseId
                    + " WHERE METRICS_ID = ? AND D BETWEEN ? AND ? ORDER BY D ASC";
            metricsTenMinuteDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    private String getMetricsHourlyDataQuery(Integer databaseId) {
        String query = metricsHourlyDataQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT D, V_SUM, V_AVG, V_MIN, V_MAX FROM CON_METRICS_HOUR_" + databaseId
                    + " WHERE METRICS_ID = ? AND D BETWEEN ? AND ? ORDER BY D ASC";
            metricsHourlyDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * Builds a query that aggregates raw detail rows into ten-minute buckets with the same columns
     * as the stored ten-minute table, so metricsTrendDataPointRowMapper can read both. The
     * repository dialect decides the bucket expression. An unsupported type fails with
     * IllegalStateException before anything is cached.
     */
    private String getMetricsLastTenMinuteDataQuery(Integer databaseId) {
        String query = metricsLastTenMinuteDataQueryMap.get(databaseId);
        if (query == null) {
            String timeBucket = null;
            DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
            if (isOracle(databaseType)) {
                // Truncates to the hour and adds whole tens of minutes as a fraction of a day. For
                // 10:47, floor(47/10)*10 = 40, and 40/1440 of a day is 40 minutes, giving 10:40.
                timeBucket = "TRUNC(D, 'HH') + floor(to_char(D, 'mi')/10)*10/1440";

            } else if (isSqlServer(databaseType)) {
                // The inner DATEADD/DATEDIFF pair counts whole minutes from a fixed reference date
                // and adds them back, dropping seconds. The outer DATEADD then subtracts the
                // minutes past the last ten-minute mark: for 10:47:30, 47 - floor(47/10)*10 = 7,
                // so 10:47 becomes 10:40.
                timeBucket = "DATEADD(minute, -1 * (DATEPART(mi, D) - floor(DATEPART(mi, D)/10) * 10), "
                        + "DATEADD(minute,DATEDIFF(minute,'20000101',D),'20000101'))";

            } else if (isMySqlOrMariaDB(databaseType)) {
                // Uses 600 seconds per bucket. 10:47:30 is 38850 seconds into the day; 38850 DIV
                // 600 = 64, and 64*600 = 38400 seconds, which is 10:40:00 added to midnight.
                timeBucket = "ADDDATE(DATE(D), INTERVAL ((TIME_TO_SEC(D) DIV " + TEN_MINUTE_MILLIS / 1000 + ")*"
                        + TEN_MINUTE_MILLIS / 1000 + ") SECOND)";
            } else {
                throw new IllegalStateException("Unsupported repository database type [" + databaseType + "]");
            }

            // The bucket expression is repeated in GROUP BY because Oracle and SQL Server do not
            // accept a select-list alias there. AVG is rounded to zero decimals before the mapper
            // reads V_AVG with getLong.
            query = "SELECT " + timeBucket + " D, SUM(V) V_SUM, ROUND(AVG(V),0) V_AVG, MIN(V) V_MIN, MAX(V) V_MAX "
                    + "FROM CON_METRICS_DETAIL_" + databaseId
                    + " WHERE METRICS_ID = ? AND D BETWEEN ? AND ? GROUP BY " + timeBucket
                    + " ORDER BY D ASC";
            metricsLastTenMinuteDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * Hourly counterpart of getMetricsLastTenMinuteDataQuery, with the same columns and the same
     * failure for unsupported dialects.
     */
    private String getMetricsLastHourDataQuery(Integer databaseId) {
        String query = metricsLastHourDataQueryMap.get(databaseId);
        if (query == null) {
            String timeBucket = null;
            DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
            if (isOracle(databaseType)) {
                timeBucket = "TRUNC(D, 'HH24')";
            } else if (isSqlServer(databaseType)) {
                // DATEDIFF counts whole hours from base date 0, and DATEADD adds them back to it,
                // which drops minutes and seconds: 14:37:05 becomes 14:00:00.
                timeBucket = "DATEADD(hh, DATEDIFF(hh, 0, D), 0)";

            } else if (isMySqlOrMariaDB(databaseType)) {
                // Uses 3600-second buckets. 14:37:05 is 52625 seconds into the day; 52625 DIV 3600
                // = 14, giving 50400 seconds, or 14:00:00.
                timeBucket = "ADDDATE(DATE(D), INTERVAL ((TIME_TO_SEC(D) DIV " + ONE_HOUR_MILLIS / 1000 + ")*"
                        + ONE_HOUR_MILLIS / 1000 + ") SECOND)";
            } else {
                throw new IllegalStateException("Unsupported repository database type [" + databaseType + "]");
            }
            query = "SELECT " + timeBucket + " D, SUM(V) V_SUM, ROUND(AVG(V),0) V_AVG, MIN(V) V_MIN, MAX(V) V_MAX "
                    + "FROM CON_METRICS_DETAIL_" + databaseId
                    + " WHERE METRICS_ID = ? AND D BETWEEN ? AND ? GROUP BY " + timeBucket
                    + " ORDER BY D ASC";
            metricsLastHourDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    private String getMetricsDailyDataQuery(Integer databaseId) {
        String query = metricsDailyDataQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT D, V_SUM, V_AVG, V_MIN, V_MAX FROM CON_METRICS_DAY_" + databaseId + " WHERE METRICS_ID = ? "
                    + "AND D BETWEEN ? AND ? ORDER BY D ASC";
            metricsDailyDataQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * Finds a metric row by its three ids; getMetricsID always binds NULL_INDICATOR as QUERY_ID.
     */
    private String getMetricsIDQuery(Integer databaseId) {
        String query = metricsIDQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT ID FROM CON_METRICS_" + databaseId
                    + " WHERE QUERY_ID = ? AND METRIC_NAME_ID = ? AND BRANCH_NAME_ID = ?";
            metricsIDQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * The ID value is supplied by the caller from KeyGeneratorDao, not left for the table to fill.
     */
    private String getMetricsInsertQuery(Integer databaseId) {
        String query = metricsInsertQueryMap.get(databaseId);
        if (query == null) {
            query = "INSERT INTO CON_METRICS_" + databaseId
                    + " (ID, QUERY_ID, METRIC_NAME_ID, BRANCH_NAME_ID) VALUES (?, ?, ?, ?)";
            metricsInsertQueryMap.put(databaseId, query);
        }
        return query;
    }

    private String getMetricsNameIDQuery(Integer databaseId) {
        String query = metricsNameIDQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT ID FROM CON_METRICS_NAMES_" + databaseId + " WHERE NAME = ?";
            metricsNameIDQueryMap.put(databaseId, query);
        }
        return query;
    }

    private String getMetricsNameInsertQuery(Integer databaseId) {
        String query = metricsNameInsertQueryMap.get(databaseId);
        if (query == null) {
            query = "INSERT INTO CON_METRICS_NAMES_" + databaseId + " (ID, NAME) VALUES (?, ?)";
            metricsNameInsertQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * The subquery finds the newest D for the metric within start and end inclusive, and the outer
     * query returns every row stamped at that instant. Several points can come back if rows share
     * that time, and none if the range holds no rows.
     */
    private String getLatestValueQuery(Integer databaseId) {
        String query = latestValueQueryMap.get(databaseId);
        if (query == null) {
            query = "SELECT D, V FROM CON_METRICS_DETAIL_" + databaseId + " WHERE METRICS_ID=? AND D=("
                    + "SELECT MAX(D) FROM CON_METRICS_DETAIL_" + databaseId + " WHERE METRICS_ID=?"
                    + " AND D BETWEEN ? AND ?)";
            latestValueQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * Returns the query for the most recent value of a metric. On MySQL/MariaDB only values newer than
     * 30 minutes before the latest MAX(IEDX) of the database's CONTT table are considered.
     *
     * @param databaseId the database Id
     * @return the query to get most recent values
     */
    private String getMostRecentValueQuery(Integer databaseId) {
        String query = mostRecentValueQueryMap.get(databaseId);
        if (query == null) {
            // The dialect branch runs only on the first call for a database id; later calls reuse
            // the cached text.
            if (isMySqlOrMariaDB(getRepositoryProperties().getDatabaseType())) {
                query = "SELECT D, V FROM CON_METRICS_DETAIL_" + databaseId + " WHERE METRICS_ID=? AND D=("
                        + "SELECT MAX(D) FROM CON_METRICS_DETAIL_" + databaseId + " " + "WHERE METRICS_ID=? AND D > (SELECT DATE_SUB(MAX(IEDX),INTERVAL 30 MINUTE) FROM CONTT_" + databaseId + " ));";
            } else {
                query = "SELECT D, V FROM CON_METRICS_DETAIL_" + databaseId + " WHERE METRICS_ID=? AND D=("
                        + "SELECT MAX(D) FROM CON_METRICS_DETAIL_" + databaseId + " " + "WHERE METRICS_ID=?)";
            }
            mostRecentValueQueryMap.put(databaseId, query);
        }
        return query;
    }

    /**
     * Returns raw detail points for one metric in ascending time order, or an empty array when
     * none fall in the range. The database's Long id is narrowed with intValue to pick the table
     * suffix.
     */
    @Override
    public MetricDataPoint[] getMetricsDetailData(MonitoredDatabase database, Long id, long startTime, long endTime) {
        String query = getMetricsDetailDataQuery(database.getId().intValue());
        List<MetricDataPoint> list = getJdbcTemplate().query(query,
                new Object[]{id, new Timestamp(startTime), new Timestamp(endTime)}, GET_METRICS_DETAIL_ARG_TYPES,
                metricsDetailDataPointRowMapper);
        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Returns stored ten-minute rows for the range. When includeLastPeriod is set, it also appends
     * buckets aggregated live from detail rows for the time after the last stored bucket, so the
     * result can reach endTime where the ten-minute table has no rows.
     */
    @Override
    public MetricDataPoint[] getMetricsTenMinuteData(MonitoredDatabase database, Long id, long startTime, long endTime,
            boolean includeLastPeriod) {
        Integer databaseId = database.getId().intValue();
        String query = getMetricsTenMinuteDataQuery(databaseId);
        List<MetricDataPoint> list = getJdbcTemplate().query(query,
                new Object[]{id, new Timestamp(startTime), new Timestamp(endTime)}, GET_METRICS_DETAIL_ARG_TYPES,
                metricsTrendDataPointRowMapper);
        // Both lists are ascending and the live buckets start after the last stored one, so
        // appending keeps the whole array in time order.
        if (includeLastPeriod) {
            long last10StartTime = startTime;
            if (!list.isEmpty()) {
                // If the last stored bucket is stamped 10:20, aggregation starts at 10:30. With no
                // stored rows it starts at startTime, so the whole range is aggregated from detail
                // rows.
                last10StartTime = list.get(list.size() - 1).getTimestamp() + (TEN_MINUTE_MILLIS);
            }
            String query10 = getMetricsLastTenMinuteDataQuery(databaseId);
            List<MetricDataPoint> last10list = getJdbcTemplate().query(query10,
                    new Object[]{id, new Timestamp(last10StartTime), new Timestamp(endTime)},
                    GET_METRICS_DETAIL_ARG_TYPES, metricsTrendDataPointRowMapper);
            list.addAll(last10list);
        }

        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Same two-step read as getMetricsTenMinuteData, using the stored hourly table and hour-sized
     * live buckets.
     */
    @Override
    public MetricDataPoint[] getMetricsHourlyData(MonitoredDatabase database, Long id, long startTime, long endTime,
            boolean includeLastPeriod) {
        Integer databaseId = database.getId().intValue();
        String query = getMetricsHourlyDataQuery(databaseId);
        List<MetricDataPoint> list = getJdbcTemplate().query(query,
                new Object[]{id, new Timestamp(startTime), new Timestamp(endTime)}, GET_METRICS_DETAIL_ARG_TYPES,
                metricsTrendDataPointRowMapper);
        if (includeLastPeriod) {
            long lastHourStartTime = startTime;
            if (!list.isEmpty()) {
                // A last stored row at 14:00 starts the live aggregation at 15:00.
                lastHourStartTime = list.get(list.size() - 1).getTimestamp() + ONE_HOUR_MILLIS;
            }
            String query10 = getMetricsLastHourDataQuery(databaseId);
            List<MetricDataPoint> lastListList = getJdbcTemplate().query(query10,
                    new Object[]{id, new Timestamp(lastHourStartTime), new Timestamp(endTime)},
                    GET_METRICS_DETAIL_ARG_TYPES, metricsTrendDataPointRowMapper);
            list.addAll(lastListList);
        }
        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Daily rows come only from the stored table; unlike the ten-minute and hourly reads, there is
     * no live tail.
     */
    @Override
    public MetricDataPoint[] getMetricsDailyData(MonitoredDatabase database, Long id, long startTime, long endTime) {
        String query = getMetricsDailyDataQuery(database.getId().intValue());
        List<MetricDataPoint> list = getJdbcTemplate().query(query,
                new Object[]{id, new Timestamp(startTime), new Timestamp(endTime)}, GET_METRICS_DETAIL_ARG_TYPES,
                metricsTrendDataPointRowMapper);
        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Finds or creates the id of a name in the database's CON_METRICS_NAMES table. Concurrent
     * callers on this object do not insert the same name twice, because creation happens only
     * after a re-check under the write lock.
     */
    private Long getMetricsNameID(Integer databaseId, String name) {
        // The literal compared here maps straight to NULL_INDICATOR and is never looked up or
        // inserted.
        if ("IGNITE".equals(name)) {
            return NULL_INDICATOR;
        }
        String query = getMetricsNameIDQuery(databaseId);

        Long id = null;
        // The common case, an existing name, runs under the shared read lock so lookups do not
        // block one another.
        metricsNamesIdReadLock.lock();
        try {
            id = getJdbcTemplate().query(query, new Object[]{name}, GET_METRICS_NAME_ID_ARG_TYPES,
                    metricsIDResultSetExtractor);
        } finally {
            metricsNamesIdReadLock.unlock();
        }
        // The read lock must be released first, because a ReentrantReadWriteLock cannot upgrade a
        // read lock to a write lock. The query is repeated under the write lock because another
        // thread may have inserted the name in the gap.
        if (id == null) {
            metricsNamesIdWriteLock.lock();
            try {
                id = getJdbcTemplate().query(query, new Object[]{name}, GET_METRICS_NAME_ID_ARG_TYPES,
                        metricsIDResultSetExtractor);
                if (id == null) {
                    // The key name passed carries no database id, so every database's name table
                    // draws keys under the same key name.
                    id = getKeyGeneratorDao().generateKey("CON_METRICS_NAMES");
                    String mn_query = getMetricsNameInsertQuery(databaseId);
                    getJdbcTemplate().update(mn_query, id, name);
                }
            } finally {
                metricsNamesIdWriteLock.unlock();
            }
        }
        return id;
    }

    /**
     * Spring caches the result per databaseId and metricName pair, so once an id is known,
     * repeated calls through the proxy skip the body, including lookups and any insert. Otherwise
     * the name and branch are resolved to name ids first, creating them if needed. The CON_METRICS
     * row is then found or created the same way names are.
     */
    @Override
    @Cacheable(cacheNames = "getMetricsIDCache", key = "{#p0, #p1}")
    public Long getMetricsID(Integer databaseId, MetricName metricName) {
        String query = getMetricsIDQuery(databaseId);
        Long id = null;
        Long nameId;
        Long branchId;
        // Name ids are resolved while this read lock is held, so the nested name locks are always
        // acquired inside it.
        metricsIdReadLock.lock();
        try {
            nameId = getMetricsNameID(databaseId, metricName.getName());
            branchId = getMetricsNameID(databaseId, metricName.getBranch());
            id = getJdbcTemplate().query(query, new Object[]{NULL_INDICATOR, nameId, branchId}, GET_METRICS_ID_ARG_TYPES,
                    metricsIDResultSetExtractor);
        } finally {
            metricsIdReadLock.unlock();
        }
        // nameId and branchId resolved above are reused; only the metric row is re-checked and, if
        // still missing, inserted with a new CON_METRICS key.
        if (id == null) {
            metricsIdWriteLock.lock();
            try {
                id = getJdbcTemplate().query(query, new Object[]{NULL_INDICATOR, nameId, branchId},
                        GET_METRICS_ID_ARG_TYPES, metricsIDResultSetExtractor);
                if (id == null) {
                    id = getKeyGeneratorDao().generateKey("CON_METRICS");
                    String mn_query = getMetricsInsertQuery(databaseId);
                    getJdbcTemplate().update(mn_query, id, NULL_INDICATOR, nameId, branchId);
                }
            } finally {
                metricsIdWriteLock.unlock();
            }
        }
        return id;
    }

    /**
     * Returns the point or points at the newest time within startTime and endTime inclusive for
     * the metric, or an empty array if the range has none.
     */
    @Override
    public MetricDataPoint[] getLatestValue(Integer databaseId, Long id, long startTime, long endTime) {
        String query = getLatestValueQuery(databaseId);
        List<MetricDataPoint> list = getJdbcTemplate().query(query,
                new Object[]{id, id, new Timestamp(startTime), new Timestamp(endTime)}, GET_LATEST_VALUES_ARG_TYPES,
                metricsDetailDataPointRowMapper);
        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Same shape without a caller-given time window; the dialect-specific window on
     * getMostRecentValueQuery applies. targetId is bound twice, once per METRICS_ID placeholder.
     */
    @Override
    public MetricDataPoint[] getLatestValue(Integer databaseId, Long targetId) {
        String query = getMostRecentValueQuery(databaseId);
        List<MetricDataPoint> list = getJdbcTemplate().query(query, new Object[]{targetId, targetId},
                GET_MOSTRECENT_VALUES_ARG_TYPES, metricsDetailDataPointRowMapper);
        return list.toArray(new MetricDataPoint[0]);
    }

    /**
     * Removes the metric's CON_METRICS row and its name row from the tables of every database id
     * in COND. With errorNotFatal set, failures are logged at debug level and the remaining
     * databases are still processed; otherwise the first failure is rethrown.
     */
    @Override
    public void deleteMetric(MetricName metricName, boolean errorNotFatal) {
        try {
            // Get the ids for all databases
            Map<Integer, String> databaseNames = new HashMap<>();
            // Collects each database id with its name; the name is used only in log messages. The
            // cast selects the RowCallbackHandler overload of query.
            getJdbcTemplate().query("select ID,NAME from COND", (RowCallbackHandler) (set) -> {
                databaseNames.put(set.getInt(1), set.getString(2));
            });
            // This delete runs before the name delete because its subqueries find the name ids
            // through CON_METRICS_NAMES. Removing the name first would leave the subqueries with
            // no match and the metric row in place. Arguments bind branch first, then name.
            String deleteBranchTemplate = "delete from CON_METRICS_~DBID~ where BRANCH_NAME_ID = "
                    + "(select ID from CON_METRICS_NAMES_~DBID~ where NAME = ?"
                    + ") and METRIC_NAME_ID = " + "(select ID from CON_METRICS_NAMES_~DBID~ where NAME = ?"
                    + ")";
            String deleteNameTemplate = "delete from CON_METRICS_NAMES_~DBID~ where NAME=?";

            for (Entry<Integer, String> next : databaseNames.entrySet()) {
                try {
                    String dbId = next.getKey().toString();
                    // replaceAll treats its first argument as a regex, but the tilde-delimited
                    // placeholder has no special characters, so every occurrence is replaced
                    // literally.
                    String deleteNameSql = deleteNameTemplate.replaceAll("~DBID~", dbId);
                    String deleteBranchSql = deleteBranchTemplate.replaceAll("~DBID~", dbId);
                    getJdbcTemplate().update(deleteBranchSql, metricName.getBranch(), metricName.getName());
                    // Only the metric name row is deleted here; the branch name row stays.
                    getJdbcTemplate().update(deleteNameSql, metricName.getName());
                } catch (DataAccessException e) {
                    logger.debug("Error deleting metric [{}] for database [{}]", metricName, next.getValue(), e);
                    if (!errorNotFatal) {
                        throw e;
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.debug("Error deleting metric [{}] from Repository", metricName, e);
            if (!errorNotFatal) {
                throw e;
            }
        }

    }

    /**
     * Returns the query to retrieve baseline multiple hour data
     *
     * @param database    the monitored database
     * @param type        the metric summary type
     * @param calculation the hour calculation type, all week, weekdays or same day of the week
     * @param displayResolution the time series display resolution
     * @return the metrics baseline data query for multiple hours
     */
    private String getMetricsBaselineMultipleHoursDataQuery(MonitoredDatabase database, MetricSummaryType type,
                                                            MetricBaselineHourCalculation calculation, MetricResolution displayResolution) {
        // Named-parameter variant of the baseline query, used when neither one nor 24 hours are
        // requested. NamedParameterJdbcTemplate expands its :HOURS list into an IN list.
        StringBuilder sb = new StringBuilder(256);
        DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
        // Throws for an unsupported dialect, so each three-way dialect chain below always appends
        // its fragment.
        isSupportedDatabaseType(databaseType);

        if (isSqlServer(databaseType)) {
            // Makes Monday weekday 1 for this batch, so DATEPART(weekday, D) runs 1 to 7 from
            // Monday, matching the Oracle and MySQL/MariaDB expressions below. The comparison < 6
            // then keeps Monday to Friday.
            sb.append("SET DATEFIRST 1; ");
        }
        sb.append("select ");
        // Default for any summary type the switch does not match, which reads the hourly average.
        String selectColumn = "V_AVG V_VALUE";
        switch (type) {
            case AVERAGE:
                selectColumn = "V_AVG V_VALUE";
                break;
            case SUM:
                /*
                The detail resolution uses the hourly average. Other resolutions use the hourly sum,
                which is scaled down to the display resolution in getMetricsBaselineHourlyData.
                 */
                if (MetricResolution.DETAIL == displayResolution) {
                    selectColumn = "V_AVG V_VALUE";
                } else {
                    selectColumn = "V_SUM V_VALUE";
                }
                break;
            case MAXIMUM:
                selectColumn = "V_MAX V_VALUE";
                break;
            case MINIMUM:
                selectColumn = "V_MIN V_VALUE";
                break;
            default:
                break;
        }
        sb.append(selectColumn);

        if (isOracle(databaseType)) {
            sb.append(", to_number(to_char(D,'HH24')) HOUR_OF_DAY");
        } else if (isSqlServer(databaseType)) {
            sb.append(", DATEPART(hour, D) HOUR_OF_DAY");
        } else if (isMySqlOrMariaDB(databaseType)) {
            sb.append(", hour(D) HOUR_OF_DAY");
        }
        sb.append(" FROM CON_METRICS_HOUR_").append(database.getId()).append(" where METRICS_ID = ");
        sb.append(":METRIC_ID");
        if (isOracle(databaseType)) {
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                // TRUNC(D, 'IW') is the Monday of D's ISO week, so 1 plus the day difference runs
                // from 1 on Monday to 7 on Sunday, the numbering the DAY parameter uses in every
                // dialect.
                sb.append(" and (1 + TRUNC(D) - TRUNC(D, 'IW')) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and (1 + TRUNC(D) - TRUNC(D, 'IW')) = :DAY");
            }
        } else if (isSqlServer(databaseType)) {
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                sb.append(" and DATEPART(weekday, D) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and DATEPART(weekday, D) = :DAY");
            }
        } else if (isMySqlOrMariaDB(databaseType)) {
            // SQL SERVER has day 1 as a week start day but MySQL/MariaDB has Day -0 as week start day
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                sb.append(" and (WEEKDAY(D)+1) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and (WEEKDAY(D)+1) = :DAY");
            }
        }
        if (isOracle(databaseType)) {
            sb.append(" and to_number(to_char( D,'HH24')) in (:HOURS)");
        } else if (isSqlServer(databaseType)) {
            sb.append(" and DATEPART(hour, D) in (:HOURS)");
        } else if (isMySqlOrMariaDB(databaseType)) {
            sb.append(" and hour(D) in (:HOURS)");
        }
        // Both bounds are exclusive, unlike the BETWEEN used by the trend queries.
        sb.append(" and D > :START_TIME AND D < :END_TIME");

        if (isOracle(databaseType)) {
            // Ordering by hour is required, because baselineResultSetExtractor groups consecutive
            // rows with equal HOUR_OF_DAY.
            sb.append(" order by to_number(to_char(D,'HH24'))");
        } else if (isSqlServer(databaseType)) {
            sb.append(" order by DATEPART(hour, D)");
        } else if (isMySqlOrMariaDB(databaseType)) {
            sb.append(" order by hour(D)");
        }
        return sb.toString();
    }

    /**
     * Returns the query to retrieve baseline hourly data
     *
     * @param database   the monitored database
     * @param type       the metric summary type
     * @param calculation the hour calculation, all week, weekdays or same day of the week
     * @param allHours   true to fetch all hours of the day with one query, false to fetch a single hour
     * @return the metrics baseline hourly data query
     */
    private String getMetricsBaselineHourlyDataQuery(MonitoredDatabase database, MetricSummaryType type,
            MetricBaselineHourCalculation calculation, boolean allHours) {
        // Positional variant. Placeholders appear in the order metric id, day of week
        // (SAME_DAY_OF_WEEK only), hour (single-hour only), start, end, which is the order
        // getMetricsBaselineHourlyData builds its args arrays in.
        StringBuilder sb = new StringBuilder(256);
        DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
        isSupportedDatabaseType(databaseType);

        if (isSqlServer(databaseType)) {
            sb.append("SET DATEFIRST 1; ");
        }
        sb.append("select ");
        String selectColumn = "V_AVG V_VALUE";
        switch (type) {
            case AVERAGE:
                selectColumn = "V_AVG V_VALUE";
                break;
            case SUM:
                // For a single hour, SUM reads the hourly average and the caller does no scaling.
                // For all hours it reads the hourly sum, which the caller divides down to the
                // display resolution unless it already swapped SUM for AVERAGE at the detail
                // resolution.
                if (allHours) {
                    selectColumn = "V_SUM V_VALUE";
                } else {
                    selectColumn = "V_AVG V_VALUE";
                }
                break;
            case MAXIMUM:
                selectColumn = "V_MAX V_VALUE";
                break;
            case MINIMUM:
                selectColumn = "V_MIN V_VALUE";
                break;
            default:
                break;
        }
        sb.append(selectColumn);

        // HOUR_OF_DAY is selected only in the all-hours form, where baselineResultSetExtractor
        // reads it; the single-hour form returns only V_VALUE for queryForList.
        if (allHours) {
            if (isOracle(databaseType)) {
                sb.append(", to_number(to_char(D,'HH24')) HOUR_OF_DAY");
            } else if (isSqlServer(databaseType)) {
                sb.append(", DATEPART(hour, D) HOUR_OF_DAY");
            } else if (isMySqlOrMariaDB(databaseType)) {
                sb.append(", hour(D) HOUR_OF_DAY");
            }
        }

        sb.append(" FROM CON_METRICS_HOUR_").append(database.getId()).append(" where METRICS_ID = ");
        sb.append("?");
        if (isOracle(databaseType)) {
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                sb.append(" and (1 + TRUNC(D) - TRUNC(D, 'IW')) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and (1 + TRUNC(D) - TRUNC(D, 'IW')) = ?");
            }
        } else if (isSqlServer(databaseType)) {
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                sb.append(" and DATEPART(weekday, D) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and DATEPART(weekday, D) = ?");
            }
        } else if (isMySqlOrMariaDB(databaseType)) {
            // SQL SERVER has day 1 as a week start day but MySQL/MariaDB has Day -0 as week start day
            if (calculation == MetricBaselineHourCalculation.WEEK_DAYS_ONLY) {
                sb.append(" and (WEEKDAY(D)+1) < 6");
            } else if (calculation == MetricBaselineHourCalculation.SAME_DAY_OF_WEEK) {
                sb.append(" and (WEEKDAY(D)+1) = ?");
            }

        }

        // The single-hour form filters to one hour instead of ordering by hour.
        if (!allHours) {
            if (isOracle(databaseType)) {
                sb.append(" and to_number(to_char( D,'HH24')) = ?");
            } else if (isSqlServer(databaseType)) {
                sb.append(" and DATEPART(hour, D) = ?");
            } else if (isMySqlOrMariaDB(databaseType)) {
                sb.append(" and hour(D) = ?");
            }
        }

        sb.append(" and D > ? AND  D < ?");

        if (allHours) {
            if (isOracle(databaseType)) {
                sb.append(" order by to_number(to_char(D,'HH24'))");
            } else if (isSqlServer(databaseType)) {
                sb.append(" order by DATEPART(hour, D)");
            } else if (isMySqlOrMariaDB(databaseType)) {
                sb.append(" order by hour(D)");
            }
        }
        return sb.toString();
    }

    /**
     * Builds a baseline band per hour of day for one metric. Hourly rows strictly between start
     * and end, optionally limited to weekdays or to one weekday, are reduced to an average and
     * lower and upper percentiles. One hour uses the positional single-hour query, a list of 24
     * the positional all-hours query, and any other count the named-parameter query. Hours with no
     * rows get no entry.
     */
    @Override
    public MetricBaselineDataSet getMetricsBaselineHourlyData(MonitoredDatabase database, MetricInstance metricInstance,
            MetricResolution metricResolution, final MetricBaselineHourCalculation baselineHourCalculation,
            int baselinePercentile, final int dayOfTheWeek, final List<Integer> hours, final long baselineStartTime,
            final long baselineEndTime) {
        Assert.notNull(database, "The database should not be null.");
        Assert.notNull(metricInstance, "The metricInstance should not be null.");
        Assert.notNull(baselineHourCalculation, "The baselineHourCalculation  should not be null.");
        Assert.notNull(hours, "The list of hours should not be null.");

        Long metricId = metricInstance.getMetricId();
        MetricSummaryType summaryType = metricInstance.getSummaryTypeEnum();
        Assert.notNull(metricId, "The metricId should not be null.");
        Assert.notNull(summaryType, "The summaryType should not be null.");

        int[] lowerAndUpperPercentile = getBaselineLowerAndUpperPercentile(baselinePercentile);
        Assert.isTrue(lowerAndUpperPercentile.length == 2, "The baseline precentile for lower and upper values is not valid.");
        int lowerPercentile = lowerAndUpperPercentile[0];
        int upperPercentile = lowerAndUpperPercentile[1];

        if (logger.isDebugEnabled()) {
            String baselineStartTimeAsString = DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(baselineStartTime));
            String baselineEndTimeAsString = DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(baselineEndTime));
            logger.debug("baseline starttime: {}", baselineStartTimeAsString);
            logger.debug("baseline endtime: {}", baselineEndTimeAsString);
            logger.debug("Lower Percentile: {} Upper Percentile: {}", lowerPercentile, upperPercentile);
        }

        MetricBaselineDataSet baselineDataSet = new MetricBaselineDataSet(lowerPercentile, upperPercentile);

        // On this path SUM reads V_AVG and is not scaled, whatever the resolution.
        if (hours.size() == 1) {
            String query = getMetricsBaselineHourlyDataQuery(database, summaryType, baselineHourCalculation, false);
            if (logger.isDebugEnabled()) {
                logger.debug("Database Id: {} metric id: {} summary type: {} Hour Calculation: {}{} -- for hour {}",
                        database.getId(), metricId, summaryType, baselineHourCalculation,
                        (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation
                                ? (" day of week: " + dayOfTheWeek)
                                : ""),
                        hours);
                logger.debug("MetricsBaselineHourlyDataQuery: {}", query);
            }
            Object[] args;
            int[] argTypes;
            // Argument order follows the placeholder order of the single-hour query: metric id,
            // optional day, hour, start, end.
            if (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation) {
                args = new Object[]{metricId, dayOfTheWeek, hours.get(0), new Timestamp(baselineStartTime), new Timestamp(baselineEndTime)};
                argTypes = new int[]{Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP};
            } else {
                args = new Object[]{metricId, hours.get(0), new Timestamp(baselineStartTime), new Timestamp(baselineEndTime)};
                argTypes = new int[]{Types.BIGINT, Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP};
            }

            List<Double> baselineDataPoints = getJdbcTemplate().queryForList(query, args, argTypes, Double.class);
            DataSetStatistics dataSetStatistics = new DataSetStatistics();
            for (Double point : baselineDataPoints) {
                logger.trace("baseline data point: {}", point);
                dataSetStatistics.addValue(point);
            }

            // Statistics come from DataSetStatistics' average and getPercentileExcel; an hour with
            // no rows adds nothing to the data set.
            if (!baselineDataPoints.isEmpty()) {
                double average = dataSetStatistics.getAverage();
                double lowerValue = dataSetStatistics.getPercentileExcel(lowerPercentile);
                double upperValue = dataSetStatistics.getPercentileExcel(upperPercentile);
                baselineDataSet.addBaselineData(hours.get(0), average, lowerValue, upperValue);
                logger.debug("----------- Baseline for hour: {} avg: {} lower: {} upper: {}", hours.get(0), average,
                        lowerValue, upperValue);
            } else {
                logger.debug("No data points found");
            }

        } else {
            Map<Integer, List<Double>> hourlyBaselineData;
            // With a list of 24 hours, the query applies no hour filter, so the list's contents
            // are not used. Every hour in range is returned, and the extractor splits the rows by
            // HOUR_OF_DAY.
            if (hours.size() == 24) {
                // At the detail resolution SUM is not scaled below, so the hourly average is selected
                // as in the other paths.
                MetricSummaryType querySummaryType = (summaryType == MetricSummaryType.SUM
                        && metricResolution == MetricResolution.DETAIL) ? MetricSummaryType.AVERAGE : summaryType;
                String query = getMetricsBaselineHourlyDataQuery(database, querySummaryType, baselineHourCalculation, true);
                if (logger.isDebugEnabled()) {
                    logger.debug("Database Id: {} metric id: {} summary type: {} baseline Hour Calculation: {}{} -- "
                            + "for day chart, so all hours ", database.getId(), metricId, summaryType,
                            baselineHourCalculation, (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation
                            ? (" day of week: " + dayOfTheWeek)
                            : ""));
                    logger.debug("MetricsBaselineHourlyDataQuery: {}", query);
                }

                Object[] args;
                int[] argTypes;
                if (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation) {
                    args = new Object[]{metricId, dayOfTheWeek, new Timestamp(baselineStartTime), new Timestamp(baselineEndTime)};
                    argTypes = new int[]{Types.BIGINT, Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP};
                } else {
                    args = new Object[]{metricId, new Timestamp(baselineStartTime), new Timestamp(baselineEndTime)};
                    argTypes = new int[]{Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP};
                }
                hourlyBaselineData = getJdbcTemplate().query(query, args, argTypes, baselineResultSetExtractor);
            } else {
                // Wraps the existing JdbcTemplate so named parameters, including the list-valued
                // HOURS, run on the same data source.
                NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(getJdbcTemplate());
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("METRIC_ID", metricId);
                paramMap.put("HOURS", hours);
                paramMap.put("START_TIME", new Timestamp(baselineStartTime));
                paramMap.put("END_TIME", new Timestamp(baselineEndTime));
                // DAY is bound only for SAME_DAY_OF_WEEK, the only case in which the built query
                // references :DAY.
                if (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation) {
                    paramMap.put("DAY", dayOfTheWeek);
                }

                String query = getMetricsBaselineMultipleHoursDataQuery(database, summaryType, baselineHourCalculation,
                        metricResolution);

                if (logger.isDebugEnabled()) {
                    logger.debug("Database Id: {} metric id: {} summary type: {} Hour Calculation: {}{} -- "
                            + "for multiple hours {}", database.getId(), metricId, summaryType, baselineHourCalculation,
                            (MetricBaselineHourCalculation.SAME_DAY_OF_WEEK == baselineHourCalculation
                                    ? " day of week: " + dayOfTheWeek
                                    : ""),
                            hours);
                    logger.debug("MetricsBaselineHourlyDataQuery: {}", query);
                }

                hourlyBaselineData = template.query(query, paramMap, baselineResultSetExtractor);
            }

            // Each hour's list is reduced as on the single-hour path, with SUM additionally scaled
            // at non-detail resolutions.
            for (Entry<Integer, List<Double>> entry : hourlyBaselineData.entrySet()) {
                Integer hourOfDay = entry.getKey();
                List<Double> baselineDataPoints = entry.getValue();
                DataSetStatistics dataSetStatistics = new DataSetStatistics();
                for (Double point : baselineDataPoints) {
                    logger.trace("baseline data point: {}", point);
                    dataSetStatistics.addValue(point);
                }
                if (!baselineDataPoints.isEmpty()) {
                    double average = dataSetStatistics.getAverage();
                    double lowerValue = dataSetStatistics.getPercentileExcel(lowerPercentile);
                    double upperValue = dataSetStatistics.getPercentileExcel(upperPercentile);
                    // Hourly sums are divided by the number of display intervals per hour. At a
                    // 60-second resolution the factor is 3600 / 60 = 60, so an hourly sum of 1200
                    // becomes 20; at 600 seconds the factor is 6. The factor uses integer
                    // division, so it is rounded down when the resolution does not divide 3600.
                    if (summaryType == MetricSummaryType.SUM && metricResolution != MetricResolution.DETAIL) {
                        /*
                        The values are hourly sums; divide them by the number of resolution
                        intervals per hour to get sums for the display resolution.
                         */
                        double lowerValueOriginal = lowerValue;
                        double averageOriginal = average;
                        double upperValueOriginal = upperValue;
                        // Fails with Spring's Assert exception, naming the resolution, when the
                        // resolution has no length in seconds.
                        Assert.notNull(metricResolution.getResolutionTimeInSeconds(), "Baseline feature doesn't "
                                + "support the display resolution [" + metricResolution.getDisplayString() + "]");
                        int multiplicationFactor = 3600 / metricResolution.getResolutionTimeInSeconds().intValue();
                        average = average / multiplicationFactor;
                        lowerValue = lowerValue / multiplicationFactor;
                        upperValue = upperValue / multiplicationFactor;
                        if (logger.isDebugEnabled()) {
                            logger.debug("Baseline values before adjustment for sum summary type - hour: {} "
                                    + "avg: {} lower: {} upper: {}", hourOfDay, averageOriginal, lowerValueOriginal, upperValueOriginal);
                            logger.debug("metric resolution is: {} time(sec) = {}", metricResolution.getString(),
                                    metricResolution.getResolutionTimeInSeconds());
                            logger.debug("metric resolution division factor = (3600/{}) = {}",
                                    metricResolution.getResolutionTimeInSeconds(), multiplicationFactor);
                            logger.debug("----------- Baseline for hour: {}", hourOfDay);
                            logger.debug("                                avg = ({} / {}) = {}", averageOriginal, multiplicationFactor, average);
                            logger.debug("                                lower = ({} / {}) = {}", lowerValueOriginal, multiplicationFactor, lowerValue);
                            logger.debug("                                upper = ({} / {}) = {}", upperValueOriginal, multiplicationFactor, upperValue);
                        }
                    } else {
                        logger.debug("----------- Baseline for hour: {} avg: {} lower: {} upper: {}", hourOfDay, average,
                                lowerValue, upperValue);
                    }
                    baselineDataSet.addBaselineData(hourOfDay, average, lowerValue, upperValue);
                } else {
                    logger.debug("----------- No data points found");
                }
            }
        }
        return baselineDataSet;
    }

    /**
     * Groups rows into per-hour lists, starting a new list whenever HOUR_OF_DAY changes; this
     * depends on the queries' ORDER BY hour.
     */
    private static ResultSetExtractor<Map<Integer, List<Double>>> baselineResultSetExtractor =
            (resultSet) -> {
                Map<Integer, List<Double>> hourMap = new HashMap<>();
                // -1 marks that no group has started yet, since real hours run from 0 to 23.
                int currentHourOfDay = -1;
                List<Double> hourlyDataPoints = new ArrayList<>();
                while (resultSet.next()) {
                    double dataPoint = resultSet.getDouble("V_VALUE");
                    int hourOfDay = resultSet.getInt("HOUR_OF_DAY");
                    if (currentHourOfDay != hourOfDay) {
                        if (currentHourOfDay != -1) {
                            hourMap.put(currentHourOfDay, hourlyDataPoints);
                            hourlyDataPoints = new ArrayList<>();
                        }
                        currentHourOfDay = hourOfDay;
                    }
                    hourlyDataPoints.add(dataPoint);
                }
                // Stores the final group, which no later hour change flushes inside the loop; an
                // empty result leaves the map empty.
                if (!hourlyDataPoints.isEmpty()) {
                    hourMap.put(currentHourOfDay, hourlyDataPoints);
                }
                return hourMap;
            };

    /**
     * Splits the band symmetrically with integer division. 90 gives 5 and 95; 95 gives 2 and 98,
     * because (100 - 95) / 2 truncates to 2; 100 gives 0 and 100.
     */
    private static int[] getBaselineLowerAndUpperPercentile(int percentile) {
        int diffPercentage = (100 - percentile) / 2;
        int lowerBoundPercentile = diffPercentage;
        int upperBoundPerdentile = 100 - diffPercentage;
        return new int[]{lowerBoundPercentile, upperBoundPerdentile};
    }

    private boolean isOracle(DatabaseType databaseType) {
        return (databaseType == DatabaseType.ORACLE);
    }

    /**
     * The two Azure SQL types are treated as SQL Server and get the same T-SQL.
     */
    private boolean isSqlServer(DatabaseType databaseType) {
        return (databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLDB)
                || (databaseType == DatabaseType.AZURESQLMI);
    }

    private boolean isMySqlOrMariaDB(DatabaseType databaseType) {
        return (databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB);
    }

    /**
     * Throws IllegalStateException for any type outside the three families and returns normally
     * otherwise; callers use it only for that effect.
     */
    private void isSupportedDatabaseType(DatabaseType databaseType) {
        if (isOracle(databaseType)) {
            return;
        }
        if (isSqlServer(databaseType)) {
            return;
        }
        if (isMySqlOrMariaDB(databaseType)) {
            return;
        }
        throw new IllegalStateException("Unsupported repository database type [" + databaseType + "]");
    }
}
