/*
 * Reads and writes vSphere metric data held in per-entity tables, each named by a fixed prefix
 * followed by the entity id. The detail table holds raw METRIC_ID/DEVICE_ID/D/V samples, and the
 * ten-minute, hour and day tables hold V_SUM, V_AVG, V_MIN and V_MAX. CONV_METRICS maps each
 * metric key to a numeric id, which getMetrics, insertMetrics and getMetricID read or fill. The
 * summarize methods roll the detail rows of one time window into a coarser table, and the get*Data
 * and timestamp methods read back from the table that matches the requested granularity. A null
 * device id is stored and queried as NULL_DEVICE_ID, and most readers treat a missing entity table
 * as empty rather than as an error.
 */
package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.idc.util.sql.TimestampResultSetExtractor;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.SQLExceptionUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class VSphereMetricDaoImpl extends AbstractRepositoryDao implements VSphereMetricDao {

    // Value associated with DEVICE_ID, not a metric itself. This might be worth storing elsewhere
    private static final Long NULL_DEVICE_ID = -1L;

    /**
     * Used only by insertMetrics to draw one new CONV_METRICS id per metric; it is injected
     * through the setter and must be set before that call.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public VSphereMetricDaoImpl() {
        super();
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }
	
	/**
	 * Loads every CONV_METRICS row into a key-to-id map, reading column 2 (METRIC_KEY) as the key
	 * and column 1 (ID) as the value; if two rows shared a key, the row read last would win.
	 */
	@Override
    public Map<String, Long> getMetrics() {
        String sql = "select ID,METRIC_KEY from CONV_METRICS";
        final Map<String, Long> map = new HashMap<String, Long>();
        getJdbcTemplate().query(sql, (RowCallbackHandler)rs -> {
            map.put(rs.getString(2),rs.getLong(1));
        });

        return map;
    }

    /**
     * Returns the new ids in the same order as the input, so ids[i] is the CONV_METRICS id of
     * metrics[i].
     */
    @Override
    public Long[] insertMetrics(final VSphereMetric[] metrics) {

        // All keys are drawn before the batch runs, so the setter can index ids by the same batch
        // position i that it uses for metrics; an empty input gives an empty batch and an empty
        // result.
        final Long[] ids = new Long[metrics.length];
        for(int i = 0; i < metrics.length; i++) {
            ids[i] = keyGeneratorDao.generateKey("CONV_METRICS");
        }
        
        String sql = "insert into CONV_METRICS (ID,METRIC_KEY,BASE_METRIC) values (?,?,?)";
        int[] rowsInserted = getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter()
        {
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                ps.setLong(1, ids[i]);
                ps.setString(2, metrics[i].getKey());
                // BASE_METRIC is stored as the single character Y or N rather than as a boolean.
                ps.setString(3, metrics[i].isBaseMetric() ? "Y" : "N");
            }

            public int getBatchSize()
            {
                return metrics.length;
            }
        });
        
        // The per-statement counts from the batch and the expected row count are handed to
        // DaoUtils before the ids are returned.
        DaoUtils.verifyBatchInsertResults(rowsInserted, metrics.length);
        return ids;
    }

    /**
     * Finds the sample with the greatest D for one metric and device, optionally bounded by
     * startTime and/or endTime; it returns null when nothing matches or when the entity's detail
     * table does not exist.
     */
    @Override
    public MetricDataPoint getLatestValue(Long entityId, Long metricId, Long deviceId, Long startTime, Long endTime) {
        try {
            boolean mysqlDatabase = getRepositoryDatabaseType() == DatabaseType.MYSQL;
            // Both forms leave the subquery parenthesis open so the branches below can append the
            // time filter inside it; the non-MySQL form picks MAX(D), while the MySQL form relies
            // on the order by D desc limit 1 appended below to pick the latest D.
            String sql = (mysqlDatabase) ?
                    ("select METRIC_ID,DEVICE_ID,D,V from CONV_METRIC_DETAIL_" + entityId + " where METRIC_ID=? and DEVICE_ID=? and D=(select D from CONV_METRIC_DETAIL_" + entityId + " where METRIC_ID=? and DEVICE_ID=?") :
                    ("select METRIC_ID,DEVICE_ID,D,V from CONV_METRIC_DETAIL_" + entityId + " where METRIC_ID=? and DEVICE_ID=? and D=(select MAX(D) from CONV_METRIC_DETAIL_" + entityId + " where METRIC_ID=? and DEVICE_ID=?");

           
            Object[] sqlArgs = new Object[4];
            sqlArgs[0] = metricId;
            // A null device id is looked up as NULL_DEVICE_ID in both the outer query and the
            // subquery, and the four positional arguments follow the placeholder order.
            sqlArgs[1] = deviceId != null ? deviceId : NULL_DEVICE_ID;
            sqlArgs[2] = metricId;
            sqlArgs[3] = deviceId != null ? deviceId : NULL_DEVICE_ID;

            // Bounds restrict only the subquery, and each bound that is present adds one Timestamp
            // argument after the four fixed ones. For example, startTime null and endTime 5000
            // gives the arguments (metricId, device, metricId, device, Timestamp(5000)) and, on
            // MySQL, a subquery ending " and D <= ? order by D desc limit 1)".
            if (startTime != null && endTime != null) {
                sql += mysqlDatabase ? " and D between ? and ? order by D desc limit 1)" : " and D between ? and ? )";
                sqlArgs = Arrays.copyOf(sqlArgs, sqlArgs.length + 2);
                sqlArgs[sqlArgs.length - 2] = new Timestamp(startTime);
                sqlArgs[sqlArgs.length - 1] = new Timestamp(endTime);
            } else if (startTime == null && endTime != null) {
                sql += mysqlDatabase ? " and D <= ? order by D desc limit 1)" : " and D <= ?)";
                sqlArgs = Arrays.copyOf(sqlArgs, sqlArgs.length + 1);
                sqlArgs[sqlArgs.length - 1] = new Timestamp(endTime);
            } else if (startTime != null && endTime == null) {
                sql += mysqlDatabase ? " and D >= ? order by D desc limit 1)" : " and D >= ?)";
                sqlArgs = Arrays.copyOf(sqlArgs, sqlArgs.length + 1);
                sqlArgs[sqlArgs.length - 1] = new Timestamp(startTime);
            } else {
                sql += mysqlDatabase ? " order by D desc limit 1" : "";
                sqlArgs = Arrays.copyOf(sqlArgs, sqlArgs.length);
                sql += ")";
            }

            List<MetricDataPoint> results = getJdbcTemplate().query(sql,
                    sqlArgs,
                    metricsDetailDataPointRowMapper);
            // The detail table's primary key is (D, METRIC_ID, DEVICE_ID), so the outer query
            // matches at most one row for the chosen D.
            return results.isEmpty() ? null : results.get(0);
        } catch (DataAccessException dae) {
            // Only a missing-table error is turned into null; every other data access failure
            // propagates.
            if (SQLExceptionUtils.tableDoesNotExistsException(dae, getRepositoryDatabaseType())) {
                return null;
            } else {
                throw dae;
            }
        }
    }

    /**
     * Returns every detail sample of one metric between start and end, both inclusive, grouped by
     * device id. Rows are sorted by DEVICE_ID and then D, so each device's list is in ascending
     * time order. A device with no samples has no entry, and a missing table yields an empty map.
     */
    @Override
    public Map<Long, List<MetricDataPoint>> getMetricsDetailDataForDevices(Long entityId, Long metricId, long start, long end) {
        Map<Long, List<MetricDataPoint>> metrics = new HashMap<>();
        try {
            String sql = "SELECT METRIC_ID, DEVICE_ID, D, V FROM CONV_METRIC_DETAIL_" + entityId +
                    " WHERE METRIC_ID=? AND DEVICE_ID is not null AND D BETWEEN ? AND ? ORDER BY DEVICE_ID, D ASC ";

            Object[] sqlArgs = new Object[3];
            sqlArgs[0] = metricId;
            sqlArgs[1] = new Timestamp(start);
            sqlArgs[2] = new Timestamp(end);

            getJdbcTemplate().query(sql, sqlArgs, rs -> {
                MetricDataPoint dataPoint = new MetricDataPoint();
                dataPoint.setTimestamp(rs.getTimestamp("D").getTime());
                dataPoint.setValue(rs.getDouble("V"));
                // computeIfAbsent creates a device's list on its first row and appends each later
                // row to that list.
                metrics.computeIfAbsent(rs.getLong("DEVICE_ID"), deviceId -> new ArrayList<>()).add(dataPoint);
            });
        } catch (DataAccessException dae) {
            if (!SQLExceptionUtils.tableDoesNotExistsException(dae, getRepositoryDatabaseType())) {
                throw dae;
            }
        }
        return metrics;
    }


    /**
     * Delegates with a null device, so it reads the NULL_DEVICE_ID rows.
     */
    @Override
	public MetricDataPoint[] getMetricsDetailData(Long entityId, Long metricId, long start, long end) {
        return getMetricsDetailData(entityId, metricId, null, start, end);
    }

    /**
     * Returns the raw detail samples for one metric and device between start and end inclusive,
     * oldest first, with V as each point's value; a missing table yields an empty array.
     */
    @Override
    public MetricDataPoint[] getMetricsDetailData(Long entityId, Long metricId, Long deviceId, long start, long end) {
        try {
            String sql = "SELECT METRIC_ID, DEVICE_ID, D, V FROM CONV_METRIC_DETAIL_" + entityId +
                    " WHERE METRIC_ID=? AND DEVICE_ID=? AND D BETWEEN ? AND ? ORDER BY D ASC ";

            Long deviceIdToQuery = deviceId != null ? deviceId : NULL_DEVICE_ID;
            Object[] sqlArgs = new Object[4];
            sqlArgs[0] = metricId;
            sqlArgs[1] = deviceIdToQuery;
            sqlArgs[2] = new Timestamp(start);
            sqlArgs[3] = new Timestamp(end);

            // GET_METRICS_DETAIL_ARG_TYPES gives the SQL types of the four arguments in the same
            // order they are placed in sqlArgs.
            List<MetricDataPoint> results = getJdbcTemplate().query(sql,
                    sqlArgs,
                    GET_METRICS_DETAIL_ARG_TYPES,
                    metricsDetailDataPointRowMapper);
            return results.toArray(new MetricDataPoint[0]);
        } catch (DataAccessException dae) {
            if (SQLExceptionUtils.tableDoesNotExistsException(dae, getRepositoryDatabaseType())) {
                return new MetricDataPoint[0];
            } else {
                throw dae;
            }
        }
    }

	@Override
	public MetricDataPoint[] getMetricsTenMinuteData(Long entityId, Long metricId, long start, long end) {
        return getMetricsTenMinuteData(entityId, metricId, null, start, end);
    }

    /**
     * The ten-minute, hour and day readers differ only in the table prefix they pass to
     * getMetricData; their overloads without a device id pass null.
     */
    @Override
    public MetricDataPoint[] getMetricsTenMinuteData(Long entityId, Long metricId, Long deviceId, long start, long end) {
        return getMetricData("CONV_METRIC_TEN_MINUTE_", entityId, metricId, deviceId, start, end);
    }

    @Override
    public MetricDataPoint[] getMetricsHourlyData(Long entityId, Long metricId, long start, long end) {
	    return getMetricsHourlyData(entityId, metricId, null, start, end);
    }

    @Override
    public MetricDataPoint[] getMetricsHourlyData(Long entityId, Long metricId, Long deviceId, long start, long end) {
        return getMetricData("CONV_METRIC_HOUR_", entityId, metricId, deviceId, start, end);
    }

    @Override
    public MetricDataPoint[] getMetricsDailyData(Long entityId, Long metricId, long start, long end) {
	    return getMetricsDailyData(entityId, metricId, null, start, end);
    }

    @Override
    public MetricDataPoint[] getMetricsDailyData(Long entityId, Long metricId, Long deviceId, long start, long end) {
		return getMetricData("CONV_METRIC_DAY_", entityId, metricId, deviceId, start, end);
	}	
	
	@Override
	public Long getMetricID(String key) {
        return SpringJdbcUtils.queryForLong(getJdbcTemplate(),
                "select ID from CONV_METRICS where METRIC_KEY = ?",
                new Object[]{key});
    }

    /**
     * Taking MIN over the per-metric minimums gives the same value as the overall minimum D of the
     * table; the other timestamp methods follow the same shape, using MAX or another table.
     */
    @Override
    public Timestamp getMinTimestampFromMetricDetail(long entityId) {
        String sql = new StringBuilder()
                .append("select MIN(D) from (")
                .append("select METRIC_ID, MIN(D) D from CONV_METRIC_DETAIL_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    @Override
    public Timestamp getMinTimestampFromMetricTenMinute(long entityId) {
        String sql = new StringBuilder()
                .append("select MIN(D) from (")
                .append("select METRIC_ID, MIN(D) D from CONV_METRIC_TEN_MINUTE_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    @Override
    public Timestamp getMaxTimestampFromMetricTenMinute(long entityId) {
        String sql = new StringBuilder()
                .append("select MAX(D) from (")
                .append("select METRIC_ID, MAX(D) D from CONV_METRIC_TEN_MINUTE_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    @Override
    public Timestamp getMinTimestampFromMetricHour(long entityId) {
        String sql = new StringBuilder()
                .append("select MIN(D) from (")
                .append("select METRIC_ID, MIN(D) D from CONV_METRIC_HOUR_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    @Override
    public Timestamp getMaxTimestampFromMetricHour(long entityId) {
        String sql = new StringBuilder()
                .append("select MAX(D) from (")
                .append("select METRIC_ID, MAX(D) D from CONV_METRIC_HOUR_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    @Override
    public Timestamp getMaxTimestampFromMetricDay(long entityId) {
        String sql = new StringBuilder()
                .append("select MAX(D) from (")
                .append("select METRIC_ID, MAX(D) D from CONV_METRIC_DAY_").append(entityId)
                .append(" group by METRIC_ID) a")
                .toString();
        return getJdbcTemplate().query(sql, new TimestampResultSetExtractor());
    }

    /**
     * Each summarize method returns the number of rows inserted into its rollup table, which is
     * one row per METRIC_ID and DEVICE_ID pair that has detail samples in the window.
     */
    @Override
    public int summarizeSingleTenMinutes(Long entityId, Timestamp ts, Timestamp endTs) {
	    return summarizeSingleMetric("CONV_METRIC_TEN_MINUTE_", entityId, ts, endTs);
    }

    @Override
    public int summarizeSingleHour(Long entityId, Timestamp ts, Timestamp endTs) {
        return summarizeSingleMetric("CONV_METRIC_HOUR_", entityId, ts, endTs);
    }

    @Override
    public int summarizeSingleDay(Long entityId, Timestamp ts, Timestamp endTs) {
        return summarizeSingleMetric("CONV_METRIC_DAY_", entityId, ts, endTs);
    }

    /**
     * Drops the detail table and all three rollup tables for the entity; each drop runs in its own
     * try, so a failure on one table does not stop the remaining drops.
     */
    @Override
    public void deleteMetricTables(Long entityId) {
        String DROP_DETAIL = "DROP TABLE CONV_METRIC_DETAIL_" + entityId;
        String DROP_TENMINUTE = "DROP TABLE CONV_METRIC_TEN_MINUTE_" + entityId;
        String DROP_HOURS = "DROP TABLE CONV_METRIC_HOUR_" + entityId;
        String DROP_DAYS = "DROP TABLE CONV_METRIC_DAY_" + entityId;

        final String[] metricTablesDropQueries = { DROP_DETAIL, DROP_TENMINUTE, DROP_HOURS, DROP_DAYS };
        for (final String metricTableDropQuery : metricTablesDropQueries) {
            try {
                getJdbcTemplate().execute(metricTableDropQuery);
            } catch (Exception sqlex) {
                if (SQLExceptionUtils.tableDoesNotExistsException(sqlex, getRepositoryDatabaseType())) {
                    logger.error("An error occurred running query: {}", metricTableDropQuery, sqlex);
                }
            }
        }
	}

    /**
     * Aggregates the detail rows with D between ts and endTs, both inclusive, into one row per
     * METRIC_ID and DEVICE_ID, stamped with ts as its D. For example, two samples of metric 5 on
     * device -1 with V values 2 and 3 produce V_SUM 5, V_AVG 2.5, V_MIN 2 and V_MAX 3. The average
     * is rounded to 4 decimals, the scale of the DECIMAL(20,4) columns on MySQL and SQL Server.
     * The rollup primary key (D, METRIC_ID, DEVICE_ID) allows each window to be summarized only
     * once per ts.
     */
    private int summarizeSingleMetric(String tableNamePrefix, Long entityId, Timestamp ts, Timestamp endTs) {
        StringBuilder summarizeSQL = new StringBuilder()
                .append("insert into ").append(tableNamePrefix).append(entityId)
                .append(" (METRIC_ID, DEVICE_ID, D, V_SUM, V_AVG, V_MIN, V_MAX)")
                .append(" select METRIC_ID, DEVICE_ID, ?,")
                .append(" sum(V),")
                .append(" round(avg(V),4),")
                .append(" min(V),")
                .append(" max(V) ")
                .append(" from CONV_METRIC_DETAIL_").append(entityId)
                .append(" where D between ? and ? ")
                .append(" group by METRIC_ID, DEVICE_ID ");
        // ts appears twice: first as the constant D selected for the inserted rows, then as the
        // lower bound of the window, followed by endTs as the upper bound.
        return getJdbcTemplate().update(summarizeSQL.toString(), ts, ts, endTs);
    }

    /**
     * Reads the rollup rows for one metric and device between start and end inclusive, oldest
     * first; a null device reads the NULL_DEVICE_ID rows, and a missing table yields an empty
     * array.
     */
    private MetricDataPoint[] getMetricData(String tableNamePrefix, Long entityId, Long metricId, Long deviceId, long start, long end) {
        try {
            String sql = "SELECT D, V_SUM, V_AVG, V_MIN, V_MAX FROM " + tableNamePrefix + entityId +
                    " WHERE METRIC_ID=? AND DEVICE_ID=? AND D BETWEEN ? AND ? ORDER BY D ASC";

            Long deviceIdToQuery = deviceId != null ? deviceId : NULL_DEVICE_ID;
            Object[] sqlArgs = new Object[4];
            sqlArgs[0] = metricId;
            sqlArgs[1] = deviceIdToQuery;
            sqlArgs[2] = new Timestamp(start);
            sqlArgs[3] = new Timestamp(end);

            List<MetricDataPoint> results = getJdbcTemplate().query(sql,
                    sqlArgs,
                    GET_METRICS_DETAIL_ARG_TYPES,
                    metricsTrendDataPointRowMapper);
            return results.toArray(new MetricDataPoint[0]);
        } catch (DataAccessException dae) {
            if (SQLExceptionUtils.tableDoesNotExistsException(dae, getRepositoryDatabaseType())) {
                return new MetricDataPoint[0];
            } else {
                throw dae;
            }
        }
    }

	/**
	 * The order matches the metricId, device id, start and end arguments that getMetricsDetailData
	 * and getMetricData both build.
	 */
	private static final int[] GET_METRICS_DETAIL_ARG_TYPES = new int[] { Types.BIGINT, Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP };
	
	/**
	 * Maps a detail row to a point whose value is V; D is declared NOT NULL in the table DDL, so
	 * getTimestamp is not expected to return null here.
	 */
	private static RowMapper<MetricDataPoint> metricsDetailDataPointRowMapper = (rs, rowNum) -> {
		MetricDataPoint dataPoint = new MetricDataPoint();
		dataPoint.setTimestamp(rs.getTimestamp("D").getTime());
		dataPoint.setValue(rs.getDouble("V"));
		
		return dataPoint;
	};
	
	/**
	 * Maps a rollup row with V_AVG as the point's value, and with V_SUM, V_MIN and V_MAX in their
	 * own fields.
	 */
	private static RowMapper<MetricDataPoint> metricsTrendDataPointRowMapper = (rs, rowNum) -> {
		MetricDataPoint dataPoint = new MetricDataPoint();
		dataPoint.setTimestamp(rs.getTimestamp("D").getTime());
		dataPoint.setValue(rs.getDouble("V_AVG"));
		dataPoint.setSum(Double.valueOf(rs.getDouble("V_SUM")));
		dataPoint.setMin(Double.valueOf(rs.getDouble("V_MIN")));
		dataPoint.setMax(Double.valueOf(rs.getDouble("V_MAX")));

		return dataPoint;
	};
}
