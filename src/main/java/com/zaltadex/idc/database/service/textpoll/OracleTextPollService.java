/*
 * Fetches the full SQL text and optional SQL id of Oracle statements from the shared-pool tables,
 * keyed by SQL hash. init() picks the source table, decides whether SQL ids are collected and
 * prepares the query fragments, so it must run before any poll. getSQLText binds one hash per
 * UNION ALL branch of a query whose shape is cached by batch size, then appends the text pieces
 * row by row to the matching events. getSQLIds reuses ids already on the events and queries the
 * rest one hash at a time. The per-instance maps are cleared on init and after each text fetch.
 */
package com.zaltadex.idc.database.service.textpoll;

import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.TextPollService;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

public class OracleTextPollService extends AbstractTextPollService implements TextPollService {

	// Statements
	private static final String GET_TEXT_SQL_OLD_PREFIX = "SELECT DISTINCT h, p, st, a FROM (";
	/**
	 * Each branch matches one hash; the aliases h, p, st and a are what the row loop reads back by
	 * name. The non-"OLD" variant adds column i for the SQL id.
	 */
	private static final String GET_TEXT_SQL_OLD_SELECT = "SELECT kglnahsh h, piece p, name st, kglhdadr a FROM {0} WHERE kgloboct != 0 AND kglnahsh = ?";
	private static final String GET_TEXT_SQL_PREFIX = "SELECT DISTINCT h, p, st, a, i FROM (";
	private static final String GET_TEXT_SQL_SELECT = "SELECT kglnahsh h, piece p, name st, kglhdadr a, kglnasqlid i FROM {0} WHERE kgloboct != 0 AND kglnahsh = ?";

	/**
	 * The inner ORDER BY indx DESC with ROWNUM=1 picks a single SQL id from the piece-0 row with
	 * the highest indx when several handles share a hash.
	 */
	private static final String GET_SQL_ID_SELECT = "SELECT kglnasqlid FROM (SELECT kglnasqlid,indx FROM {0} WHERE kgloboct != 0 AND kglnahsh = ? AND PIECE=0 ORDER BY indx DESC) WHERE ROWNUM=1";

	private static final String GET_TEXT_SQL_UNION = " UNION ALL ";
	private static final String GET_TEXT_SQL_ORDERBY = ") ORDER BY h, a, p ASC";
	private static final String GET_TEXT_TABLE_NAME = "x$kglna";
	private static final String GET_TEXT_TABLE_NAME1 = "x$kglna1";

	/**
	 * Lookup from hash to the caller's event, filled while binding parameters and emptied in the
	 * finally block of every text fetch.
	 */
	private HashMap<Long, SQLWaitEvent> sqlWaitEventFetchMap = new HashMap<Long, SQLWaitEvent>();
	/**
	 * Cache of built text queries keyed by the number of hashes, since the query text depends only
	 * on that count; for example, a batch of 3 always reuses the entry under key 3.
	 */
	private HashMap<Integer, String> textPollQueryMap = new HashMap<Integer, String>();

	/**
	 * Tri-state: null means not yet evaluated, so isSqlIdSupported computes it once and reuses the
	 * result until init resets it.
	 */
	private Boolean sqlIdEnabled;
	private String sqlTextPrefix;
	private String selectTextSubquery;
	private String selectSqlIdQuery;

	@Override
	public void init() throws Exception {
		super.init();

		// Both resets must come before isSqlIdSupported is called below, otherwise a stale answer
		// or cached queries holding the previous subquery would be reused.
		sqlIdEnabled = null;
		textPollQueryMap = Utils.clearHashMap(textPollQueryMap);

		// Determine which table to use to get the SQL text. x$kglna1 is preferred
		// when accessible, otherwise x$kglna is used.
		String t = GET_TEXT_TABLE_NAME1;
		if (!isTableAccessible(t)) {
			t = GET_TEXT_TABLE_NAME;
		}
		logger.trace("Using table [{}] to get SQL text.", t);

		// Build up SQL statement for getting SQL text
		if (isSqlIdSupported()) {
			// Build up SQL statement for getting SQL text
			this.sqlTextPrefix = GET_TEXT_SQL_PREFIX;
			this.selectTextSubquery = new MessageFormat(GET_TEXT_SQL_SELECT).format(new Object[] { t });
		} else {
			// Build up SQL statement for getting SQL text
			this.sqlTextPrefix = GET_TEXT_SQL_OLD_PREFIX;
			this.selectTextSubquery = new MessageFormat(GET_TEXT_SQL_OLD_SELECT).format(new Object[] { t });
		}

		// filter only for con_id=1 for CDB databases
		if(isCdb()) {
			// The extra condition is appended to the single-branch subquery, so every UNION ALL
			// branch of a built query carries it.
			this.selectTextSubquery += " AND con_id=1";
		}

		// Build up SQL statement for getting SQL id
		this.selectSqlIdQuery = new MessageFormat(GET_SQL_ID_SELECT).format(new Object[] { t });
	}

	private boolean isCdb() {
		return getMonitoredDatabaseProperties().getParameter(Parameter.ORACLE_IS_CDB).getBoolean();
	}

	/**
	 * Filters out events with empty (null or non-positive) sql hashes, so that
	 * they are not sent in the get sql text query.
	 */
	@Override
	protected boolean isIgnored(SQLWaitEvent se) {
		Long sqlHash = se.getSqlHash();
		return sqlHash == null || sqlHash <= 0;
	}

	/**
	 * Single event shortcut; if no row matched the hash, null is returned.
	 */
	public String getSQLText(final SQLWaitEvent sqlWaitEvent) {
		// Wraps the event in a one-element batch so the batch path does the work, then looks the
		// result up by the event's own hash.
		List<SQLWaitEvent> queryEvent = new ArrayList<>();
		queryEvent.add(sqlWaitEvent);
		Map<Long, SQLWaitEvent> sqlWaitEvent1 = getSQLText(queryEvent);
		Long hash = sqlWaitEvent.getSqlHash();
		SQLWaitEvent found = sqlWaitEvent1.get(hash);
		return found == null ? null : found.getSqlText();
	}


	@Override
	public Map<Long, SQLWaitEvent> getSQLText(final List<SQLWaitEvent> sqlWaitEvents) {
		final Map<Long, SQLWaitEvent> sqlTextMap = new HashMap<Long, SQLWaitEvent>();
		ArrayList<Long> params = new ArrayList<>();

		// Built before a connection is taken, so an empty list fails the assertion in
		// getTextPollQuery without touching the database.
		String sql = getTextPollQuery(sqlWaitEvents);
		DataSource dataSource = getMonitoredDatabaseDataSource();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int parmidx, numsqls, i;
		try {
			conn = DataSourceUtils.getConnection(dataSource);
			ps = conn.prepareStatement(sql);
			numsqls = sqlWaitEvents.size();

			for (i = 0; i < numsqls; i++) {
				SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i);
				Long sqlHash = sqlWaitEvent.getSqlHash();
				// Parameter index i+1 matches the i-th UNION ALL branch, since each branch holds
				// exactly one placeholder; a list of 2 events binds index 1 and 2.
				sqlWaitEventFetchMap.put(sqlHash, sqlWaitEvent);
				parmidx = i + 1;
				logger.trace("Setting SQL parameter index [{}] to value [{}]", parmidx, sqlHash);
				ps.setObject(parmidx, sqlHash);
				params.add(sqlHash);
			}

			HashMap<Long, Set<String>> collisions = new HashMap<>();
			// The prev* values track the last accepted row; because rows arrive ordered by hash,
			// address and piece, all pieces of one handle are consecutive.
			Long prevhash = null;
			String prevaddress = null;
			String prevSqlId = null;

			rs = ps.executeQuery();
			while (rs.next()) {
				Long sqlHash = rs.getLong("h");
				SQLWaitEvent sqlWaitEvent = sqlWaitEventFetchMap.get(sqlHash);
				if (sqlWaitEvent != null) {
					long piece = rs.getLong("p");
					String sqlText = rs.getString("st");
					String address = rs.getString("a");
					String sqlId = null;
					boolean isCollision = false;
					if (isSqlIdSupported()) {
						sqlId = rs.getString("i");
					}

					if (logger.isTraceEnabled()) {
						if (piece == 0) {
							logger.trace("Got SQL text [{}...] for SQL hash [{}] and SQL id [{}]",
									new Object[] { StringUtils.safeSubString(sqlText, 100), sqlHash, sqlId });
						}
					}

					// Same hash but a different handle address than the last accepted row means a
					// second cursor shares this hash; its rows are marked as a collision and not
					// appended.
					if (prevhash != null && prevaddress != null && prevhash.equals(sqlHash) && !prevaddress.equals(address)) {
						isCollision = true;

						// we just found a collision
						if (collisions.containsKey(sqlHash) == false) {
							// the first collision so add the previous
							Set<String> setlist = collisions.get(sqlHash);
							if (setlist == null) {
								setlist = new HashSet<String>();
								if (isSqlIdSupported()) {
									setlist.add(prevSqlId);
								} else {
									setlist.add(prevaddress);
								}
								collisions.put(sqlHash, setlist);
							}
							setlist.add(sqlId);
						}
						// a set has already been added for any collision
						Set<String> setlist = collisions.get(sqlHash);
						if (setlist != null) {
							if (isSqlIdSupported()) {
								setlist.add(sqlId);
							} else {
								setlist.add(address);
							}
						}
					}

					// Only non-colliding rows are appended, so an event receives the pieces of the
					// first address seen for its hash, in piece order.
					if (!isCollision) {
						prevhash = sqlHash;
						prevaddress = address;
						prevSqlId = sqlId;
						sqlWaitEvent.appendSqlText(sqlText);
						sqlWaitEvent.setSqlId(sqlId);
						sqlTextMap.put(sqlHash, sqlWaitEvent);
					}

				}
			}

			// Collisions are only logged; the returned map already holds the text from the first
			// address of each hash.
			if (!collisions.isEmpty()) {
				Iterator<Long> iter = collisions.keySet().iterator();
				String setname = isSqlIdSupported() ? "sqlIds" : "addresses";
				while (iter.hasNext()) {
					Long key = iter.next();
					logger.debug("Text poll found sql collision for hash sqlHash={}. Duplicate {}=({})", key, setname,
							collisions.get(key));
				}
			}
		} catch (SQLException e) {
			// Resources are released here and the locals nulled so the finally block's second
			// cleanup receives nulls instead of releasing them again.
			cleanupDatabaseResources(dataSource, conn, ps, rs);
			dataSource = null;
			conn = null;
			ps = null;
			rs = null;
			logger.debug("Failed Oracle text poll query was executed with parameters [{}] (query and exception follow below).", params);
			throw getExceptionTranslator().translate("OracleGetSQLText", sql, e);
		} finally {
			cleanupDatabaseResources(dataSource, conn, ps, rs);
			// Cleared on both success and failure so events from one batch never satisfy rows of
			// the next.
			sqlWaitEventFetchMap = Utils.clearHashMap(sqlWaitEventFetchMap);
		}

		return sqlTextMap;
	}

	@Override
	public Map<Long, String> getSQLIds(List<SQLWaitEvent> sqlWaitEvents) {
		Map<Long, String> result = new HashMap<Long, String>();

		if (isSqlIdSupported()) {
			for (SQLWaitEvent sqlWaitEvent : sqlWaitEvents) {
				Long sqlHash = sqlWaitEvent.getSqlHash();
				String sqlId = sqlWaitEvent.getSqlId();

				// An id already set on the event, for example by a prior getSQLText call, saves a
				// database round trip.
				if (StringUtils.isNotEmpty(sqlId)) {
					// Return only actual SQL ids.
					result.put(sqlHash, sqlId);
					continue;
				}

				Object[] params = { sqlHash };
				try {
					// One query per remaining hash; a hash with no piece-0 row throws
					// EmptyResultDataAccessException and is left out of the result.
					String fetchedSqlId = getJdbcTemplate().queryForObject(this.selectSqlIdQuery, params, String.class);
					if (StringUtils.isNotEmpty(fetchedSqlId)) {
						// Return only actual SQL ids.
						result.put(sqlHash, fetchedSqlId);
					}
				} catch (EmptyResultDataAccessException err) {
					// Do not set the SQL id.
					logger.trace("Couldn't find sql id for sqlHash={}, database id={}", sqlHash, getMonitoredDatabaseProperties().getId());
				}
			}
		}

		return result;
	}

	@Override
	public boolean isSqlIdSupported() {
		if (sqlIdEnabled == null) {
			sqlIdEnabled = false;

			// Below version 10.0 SQL ids are never collected, whatever the parameter says.
			if (getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] { 10, 0 })) {
				sqlIdEnabled = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_SQL_ID_COLLECTION_ENABLED)
						.getBoolean();
			}
		}

		return sqlIdEnabled;
	}

	/**
	 * Gets the SQL text poll query for the number of wait events in {@code sqlWaitEvents}
	 * @param sqlWaitEvents the list of wait events to query
	 * @return the poll query
	 */
	private String getTextPollQuery(final List<SQLWaitEvent> sqlWaitEvents) {
		Assert.notEmpty(sqlWaitEvents, "SQL hash list must not be empty");
		final int numsqls = sqlWaitEvents.size();
		final Integer resultHashKey = Integer.valueOf(numsqls);
		String ret = textPollQueryMap.get(resultHashKey);
		if (ret == null) {
			StringBuilder stmt = new StringBuilder();
			stmt.append(this.sqlTextPrefix);

			// For 3 events this yields prefix, subquery, UNION ALL, subquery, UNION ALL, subquery,
			// then ") ORDER BY h, a, p ASC", holding 3 placeholders.
			for (int i = 0; i < numsqls; i++) {
				stmt.append(this.selectTextSubquery);
				if (i < numsqls - 1) {
					stmt.append(GET_TEXT_SQL_UNION);
				}
			}

			stmt.append(GET_TEXT_SQL_ORDERBY);
			ret = stmt.toString();
			textPollQueryMap.put(resultHashKey, ret);
		}
		return ret;
	}

	/**
	 * Determine whether the specified table (view)
	 * is accessible in the monitored database.
	 * @param tableName the name of the table
	 * @return whether the table exists and is accessible
	 */
	private boolean isTableAccessible(String tableName) {
		DataSource dataSource = getMonitoredDatabaseDataSource();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DataSourceUtils.getConnection(dataSource);
			// WHERE 1 != 1 matches nothing, but COUNT still returns one row, so rs.next() is true
			// whenever the table can be queried.
			ps = conn.prepareStatement("SELECT COUNT(1) FROM " + tableName + " WHERE 1 != 1");
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			// Any SQLException, such as a missing table or lacking privilege, counts as
			// inaccessible; locals are nulled so finally does not release twice.
			cleanupDatabaseResources(dataSource, conn, ps, rs);
			dataSource = null;
			conn = null;
			ps = null;
			rs = null;
			return false;
		} finally {
			cleanupDatabaseResources(dataSource, conn, ps, rs);
		}
	}

}
