/*
 * Stores and reads per-metric settings for monitored entities in two repository tables through
 * Spring's JdbcTemplate: disabled flags with a reason in CON_METRICS_DISABLED, and alarm-level
 * thresholds with optional min and max bounds in CON_METRICS_THRESHOLDS. Rows are keyed by DB_ID,
 * METRIC_NAME and BRANCH_NAME; entity type is written on insert but filtered on only by the
 * disabled-by-error query. Each insert first deletes the rows for its key, so a save replaces what
 * was stored. The bulk selects group rows into maps keyed first by the metric name's hash and then
 * by entity ID, while single lookups fall back to a default disabled object or an empty threshold
 * array.
 */
package com.zaltadex.iwc.metrics.dao;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class MetricsPropertiesDaoImpl extends AbstractRepositoryDao implements MetricsPropertiesDao {

	/**
	 * SQL types in placeholder order: the value array matches the seven insert columns from DB_ID
	 * to MAX_VALUE, and the key array matches DB_ID, METRIC_NAME and BRANCH_NAME in the select and
	 * delete filters.
	 */
	private static final int[] METRICS_THRESHOLD_VAL_ARG_TYPES = { Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT };
	private static final int[] METRICS_THRESHOLD_KEY_ARG_TYPES = { Types.BIGINT, Types.VARCHAR, Types.VARCHAR };
	/**
	 * Six types for the disabled insert, with DISABLED_FLAG as SMALLINT; the key array matches the
	 * same three-column filter used for thresholds.
	 */
	private static final int[] METRICS_DISABLED_VAL_ARG_TYPES = { Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
	private static final int[] METRICS_DISABLED_KEY_ARG_TYPES = { Types.BIGINT, Types.VARCHAR, Types.VARCHAR };
	/**
	 * Matches the DB_ID and ENTITY_TYPE placeholders of the query below.
	 */
	private static final int[] METRICS_DISABLED_BY_ERROR_ARG_TYPES = { Types.BIGINT, Types.VARCHAR };

	/**
	 * Only rows whose DISABLED_FLAG is 1 are returned; other flag values are left out.
	 */
	private static final String METRICS_DISABLED_BY_ERROR_SQL = "select METRIC_NAME,BRANCH_NAME from CON_METRICS_DISABLED where DB_ID=? and ENTITY_TYPE=? and DISABLED_FLAG=1";

	@Override
	public List<MetricName> getMetricsDisabledByError(Long dbId, MonitoredEntityType entityType) {
		// Filled row by row by the callback below, so a query with no rows returns this empty list
		// rather than null.
		final List<MetricName> metricList = new ArrayList<>();
		Object[] args = new Object[] { dbId,entityType.getKey() };
		this.getJdbcTemplate().query(METRICS_DISABLED_BY_ERROR_SQL, args, METRICS_DISABLED_BY_ERROR_ARG_TYPES, new RowCallbackHandler() {

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				MetricName metricPK = new MetricName(rs.getString(1), rs.getString(2));
				metricList.add(metricPK);
			}
		});
		return metricList;
	}

	@Override
	public Map<Long, Map<Long, MetricDisabled>> selectAllMetricsDisabled() {
		// Outer key is the metric name's hash, inner key the DB_ID; ENTITY_TYPE is not selected,
		// so two rows differing only in entity type land on the same inner key and the later row
		// overwrites the earlier.
		final Map<Long, Map<Long, MetricDisabled>> allMetrics = new HashMap<>();
		String selectAllMetricsDisabledSQL = "select DB_ID,METRIC_NAME,BRANCH_NAME,DISABLED_FLAG,DISABLED_REASON" + " from CON_METRICS_DISABLED";
		this.getJdbcTemplate().query(selectAllMetricsDisabledSQL, new RowCallbackHandler() {

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				MetricName metricPK = new MetricName(rs.getString(2), rs.getString(3));
				// DB_ID is read as a string and parsed into a Long.
				Long entityId = Long.valueOf(rs.getString(1));
				MetricDisabled val = new MetricDisabled(rs.getShort(4), rs.getString(5));
				// Creates the inner map on the first row seen for a metric, so each metric hash
				// has exactly one inner map.
				Map<Long, MetricDisabled> srcMetricsDisabled = allMetrics.get(metricPK.getHash());
				if (srcMetricsDisabled == null) {
					srcMetricsDisabled = new HashMap<>();
					allMetrics.put(metricPK.getHash(), srcMetricsDisabled);
				}
				srcMetricsDisabled.put(entityId, val);
			}
		});
		return allMetrics;
	}

	@Override
	public MetricDisabled selectMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		// The entityType argument does not take part in this lookup; only DB_ID, name and branch
		// filter the row.
		MetricDisabled metricDisabled = null;
		try {
			String selectMetricsDisabledSQL = "select DISABLED_FLAG,DISABLED_REASON" + " from CON_METRICS_DISABLED" + " where DB_ID=? and METRIC_NAME=? AND BRANCH_NAME=?";
			// queryForObject throws EmptyResultDataAccessException when no row matches, which the
			// catch turns into the default below; more than one matching row raises a different
			// exception that is not caught here.
			metricDisabled = getJdbcTemplate().queryForObject(selectMetricsDisabledSQL, new Object[] { entityId, metricName.getName(), metricName.getBranch() }, METRICS_DISABLED_KEY_ARG_TYPES,
					new RowMapper<MetricDisabled>() {
						@Override
						public MetricDisabled mapRow(ResultSet rs, int rowNum) throws SQLException {
							return new MetricDisabled(rs.getShort(1), rs.getString(2));
						}
					});
		} catch (EmptyResultDataAccessException e) {
			// no row stored for this metric
		}

		if (metricDisabled == null) {
			// default when nothing is stored
			metricDisabled = new MetricDisabled(true);
		}
		return metricDisabled;
	}

	@Override
	public void insertMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName, MetricDisabled metricDisabled) {
		// Deleting first makes this a replace: after the insert the key holds the new flag and
		// reason instead of gaining a second row.
		deleteMetricsDisabled(entityId, entityType, metricName);

		String insertMetricsDisabledSQL = "insert into CON_METRICS_DISABLED" + " (DB_ID,ENTITY_TYPE,METRIC_NAME,BRANCH_NAME,DISABLED_FLAG,DISABLED_REASON)" + " VALUES (?,?,?,?,?,?)";
		// The reason goes through StringUtils.safeSubString with 2000 as the limit before it is
		// bound as VARCHAR.
		Object[] insertArgVals = new Object[] { entityId, entityType.getKey(), metricName.getName(), metricName.getBranch(), metricDisabled.getFlag(), StringUtils.safeSubString(metricDisabled.getReason(), 2000) };
		super.getJdbcTemplate().update(insertMetricsDisabledSQL, insertArgVals, METRICS_DISABLED_VAL_ARG_TYPES);
	}

	@Override
	public void deleteMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		String deleteMetricsDisabledSQL = "delete from CON_METRICS_DISABLED" + " where DB_ID=? and METRIC_NAME=? AND BRANCH_NAME=?";
		Object[] deleteArgVals = new Object[] { entityId, metricName.getName(), metricName.getBranch() };
		super.getJdbcTemplate().update(deleteMetricsDisabledSQL, deleteArgVals, METRICS_DISABLED_KEY_ARG_TYPES);
	}

	@Override
	public void deleteMetricsDisabled(MetricName metricName) {
		// Drops the disabled rows for this name and branch across every DB_ID and entity type; no
		// type array is given, so JdbcTemplate infers the parameter types.
		String deleteMetricsDisabledSQL = "delete from CON_METRICS_DISABLED" + " where METRIC_NAME=? AND BRANCH_NAME=?";
		Object[] deleteArgVals = new Object[] { metricName.getName(), metricName.getBranch() };
		super.getJdbcTemplate().update(deleteMetricsDisabledSQL, deleteArgVals);
	}

	@Override
	public MetricThreshold[] selectMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		String selectMetricsThresholdsSQL = "select THRESHOLD_TYPE,MIN_VALUE,MAX_VALUE" + " from CON_METRICS_THRESHOLDS" + " where DB_ID=? and METRIC_NAME=? AND BRANCH_NAME=?";
		// Each row becomes one MetricThreshold, so a metric can have several thresholds, one per
		// alarm level stored.
		List<MetricThreshold> metricThresholds = getJdbcTemplate().query(selectMetricsThresholdsSQL, new Object[] { entityId, metricName.getName(), metricName.getBranch() }, METRICS_THRESHOLD_KEY_ARG_TYPES,
				new RowMapper<MetricThreshold>() {
					@Override
					public MetricThreshold mapRow(ResultSet rs, int rowNum) throws SQLException {
						AlarmLevel alarmLevel = AlarmLevel.fromString(rs.getString(1));
						Long minValue = null;
						// getLong returns 0 for SQL NULL, so wasNull keeps a missing bound as
						// null; a row with MIN_VALUE NULL and MAX_VALUE 90 yields a threshold of
						// (level, null, 90), not (level, 0, 90).
						long val = rs.getLong(2);
						if (!rs.wasNull()) {
							minValue = val ;
						}
						Long maxValue = null;
						val = rs.getLong(3);
						if (!rs.wasNull()) {
							maxValue = val ;
						}
						MetricThreshold metricThreshold = new MetricThreshold(alarmLevel, minValue, maxValue);
						return metricThreshold;
					}
				});

		MetricThreshold[] thresholds;
		// Callers always get an array, empty when nothing is stored, never null.
		if (metricThresholds == null || metricThresholds.isEmpty()) {
			thresholds = new MetricThreshold[0];
		} else {
			thresholds = metricThresholds.toArray(new MetricThreshold[metricThresholds.size()]);
		}
		return thresholds;
	}

	@Override
	public Map<Long, Map<Long, List<MetricThreshold>>> selectAllMetricsThresholds() {
		// Same two-level keying as the disabled map, but the inner values are lists, since each
		// metric and DB_ID can have several threshold rows, appended in the order the database
		// returns them.
		final Map<Long, Map<Long, List<MetricThreshold>>> allMetrics = new HashMap<>();
		String selectAllMetricsThresholds = "select DB_ID,METRIC_NAME,BRANCH_NAME,THRESHOLD_TYPE,MIN_VALUE,MAX_VALUE" + " from CON_METRICS_THRESHOLDS";
		this.getJdbcTemplate().query(selectAllMetricsThresholds, new RowCallbackHandler() {

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				MetricName metricPK = new MetricName(rs.getString(2), rs.getString(3));
				Long entityId = Long.valueOf(rs.getString(1));

				// THRESHOLD_TYPE holds the alarm level's string form, written by
				// insertMetricsThresholds through toString, so fromString must accept what
				// toString produces.
				AlarmLevel alarmLevel = AlarmLevel.fromString(rs.getString(4));
				Long minValue = null;
				long val = rs.getLong(5);
				if (!rs.wasNull()) {
					minValue = val ;
				}
				Long maxValue = null;
				val = rs.getLong(6);
				if (!rs.wasNull()) {
					maxValue = val ;
				}

				MetricThreshold metricThreshold = new MetricThreshold(alarmLevel, minValue, maxValue);
				Map<Long, List<MetricThreshold>> srcMetricsThresholds = allMetrics.get(metricPK.getHash());
				if (srcMetricsThresholds == null) {
					srcMetricsThresholds = new HashMap<>();
					allMetrics.put(metricPK.getHash(), srcMetricsThresholds);
				}
				// Creates the list on the first threshold for this DB_ID, so later rows append
				// instead of replacing.
				List<MetricThreshold> metricThresholds = srcMetricsThresholds.get(entityId);
				if (metricThresholds == null) {
					metricThresholds = new ArrayList<>();
					srcMetricsThresholds.put(entityId, metricThresholds);
				}
				metricThresholds.add(metricThreshold);
			}
		});
		return allMetrics;
	}

	@Override
	public void insertMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName, MetricThreshold[] metricThresholds) {
		// Clears every stored threshold for the key first, so the array passed in becomes the
		// complete set; an empty array leaves the key with no thresholds.
		deleteMetricsThresholds(entityId, entityType, metricName);

		String insertMetricsThresholdsSQL = "insert into CON_METRICS_THRESHOLDS" + " (DB_ID,ENTITY_TYPE,METRIC_NAME,BRANCH_NAME,THRESHOLD_TYPE,MIN_VALUE,MAX_VALUE)" + " VALUES (?,?,?,?,?,?,?)";

		// One argument array is reused: the four key columns are set once and only the last three
		// slots change for each threshold.
		Object[] insertArgVals = new Object[7];
		insertArgVals[0] = entityId;
		insertArgVals[1] = entityType.getKey();
		insertArgVals[2] = metricName.getName();
		insertArgVals[3] = metricName.getBranch();

		for (int i = 0; i < metricThresholds.length; i++) {
			insertArgVals[4] = metricThresholds[i].getAlarmLevel().toString();
			// Null min or max values are bound with the BIGINT type, so they are stored as SQL
			// NULL and read back as null by the selects.
			insertArgVals[5] = metricThresholds[i].getMinValue();
			insertArgVals[6] = metricThresholds[i].getMaxValue();

			// Each threshold is a separate update statement, one row per array element.
			super.getJdbcTemplate().update(insertMetricsThresholdsSQL, insertArgVals, METRICS_THRESHOLD_VAL_ARG_TYPES);
		}
	}

	@Override
	public void deleteMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		String deleteMetricsThresholdsSQL = "delete from CON_METRICS_THRESHOLDS" + " where DB_ID=? and METRIC_NAME=? AND BRANCH_NAME=?";
		Object[] deleteArgVals = new Object[] { entityId, metricName.getName(), metricName.getBranch() };
		super.getJdbcTemplate().update(deleteMetricsThresholdsSQL, deleteArgVals, METRICS_THRESHOLD_KEY_ARG_TYPES);
	}

	@Override
	public void deleteMetricsThresholds(MetricName metricName) {
		// Removes thresholds for this name and branch across every DB_ID and entity type, the
		// counterpart of the name-only disabled delete.
		String deleteMetricsThresholdsSQL = "delete from CON_METRICS_THRESHOLDS" + " where METRIC_NAME=? AND BRANCH_NAME=?";
		Object[] deleteArgVals = new Object[] { metricName.getName(), metricName.getBranch() };
		super.getJdbcTemplate().update(deleteMetricsThresholdsSQL, deleteArgVals);
	}

	@Override
	public List<Long> getMonitoredEntityIds(MetricSource source) {

		// Nothing to query while the data source is not set.
		if (!isDataSourceSet()) {
			// Returns an immutable empty list, so callers must not add to the result.
			return Collections.<Long>emptyList();
		}
		
		String sql = null;
		// DATABASE reads IDs from COND rows whose F column is 'Y', VSPHERE reads every ENTITY_ID
		// from CONV_ENTITY_TIMES.
		if (source == MetricSource.DATABASE) {
			sql = "select ID from COND where F = 'Y'";
		} else if (source == MetricSource.VSPHERE) {
			sql = "select ENTITY_ID from CONV_ENTITY_TIMES";
		}
		// Any other source, including null, matches neither branch and yields an empty list
		// without a query.
		if (sql == null) {
			return Collections.<Long>emptyList();
		}
		return this.getJdbcTemplate().query(sql, new RowMapper<Long>() {
			@Override
			public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
				// getLong gives 0 for a NULL column, and no wasNull check follows, so such a row
				// maps to 0.
				return Long.valueOf(rs.getLong(1));
			}
		});
	}
}
