/*
 * Reads and writes repository data about monitored SQL statements: user-given names and
 * descriptions keyed by a numeric hash, statement text stored as ordered pieces, summed
 * statistics, wait time broken down by dimension, example statements, and top-N lists of the most
 * executed and longest waiting SQL. Most queries build their table names by appending the
 * monitored database id to a prefix, so each monitored database has its own tables. Both top-N
 * queries first call getTimeRanges to split the requested window between hourly summary data and
 * ten-minute data, then build nested SQL through the SQL translator so the same logic runs on
 * several repository dialects. The multi-row text readers depend on rows arriving ordered by hash
 * and piece, which the SQLStatement holder and its callback handler join back together.
 */
package com.zaltadex.iwc.sqlstatement.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.sqlexample.SQLExample;
import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;
import com.zaltadex.idc.util.sql.SQLExampleResultSetExtractor;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SortableStringValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.sqlstatement.SQLStatistics;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.sqlstatement.SqlExecutionData;
import com.zaltadex.iwc.utils.sql.CaseStatement;
import com.zaltadex.iwc.utils.sql.SQLTranslator;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Takes its JdbcTemplate, NamedParameterJdbcTemplate, SQL translator and logger from
 * AbstractRepositoryDao; every field is final, so each method builds its own SQL and binds without
 * shared mutable state.
 */
public class SqlStatementDaoImpl extends AbstractRepositoryDao implements SqlStatementDao
{
	/**
	 * Name lookups run against the shared CON_SQL_NAME table, which has no per-database suffix,
	 * unlike most other tables used here.
	 */
	private static final String SQL_SQLNAME = "select NAME from CON_SQL_NAME where HASH=?";
	private static final String SQL_SQLNAMES = "select HASH,NAME from CON_SQL_NAME";
	private static final String SQL_SQL_ID = "select SQLID from CON_ORASQLID_@DBID where HASH=?";
	/**
	 * This is a prefix only: callers append the database id and then either the single-hash suffix
	 * or an in-list. For id 7 the single form reads CONST_7 where H=? order by P, and the P
	 * ordering is what puts text pieces back in sequence.
	 */
	private static final String SQL_SQLTEXT_PREFIX = "select H,ST,SS,SE,LN,PNAME,TRUNCATED from CONST_";
	private static final String SQL_SINGLE_SQLTEXT_SUFFIX = " where H=? order by P";
	/**
	 * With no group by, the query returns exactly one row, and every sum is null when no rows fall
	 * in the window. The reader relies on this and checks only column S.
	 */
	private static final String SQL_GET_SQLSTATS_PREFIX = "select sum(SORTS) S,sum(EXECS) E,sum(PARSES) P,sum(DREADS) D,sum(BGETS) B,sum(ROW_COUNT) R from CONSS_";
	private static final String SQL_GET_SQLSTATS_SUFFIX = " where H = ? and D between ? and ?";
	/**
	 * Counts rows that use the name under a different hash. Callers pass the name upper-cased and
	 * trimmed, so the comparison ignores case.
	 */
	private static final String SQL_SQLNAME_EXISTS = "select count(*) from CON_SQL_NAME where upper(NAME)=? and HASH<>?";
	private static final String SQL_SQLPROPS_EXISTS = "select count(*) from CON_SQL_NAME where HASH=?";
	private static final String SQL_GET_SQLPROPS = "select NAME, DESCR, FLAG from CON_SQL_NAME where HASH=?";
	private static final String SQL_DELETE_SQLPROPS = "delete from CON_SQL_NAME where HASH=?";
	private static final String SQL_INSERT_SQLPROPS = "insert into CON_SQL_NAME (NAME,DESCR,HASH) values (?,?,?)";
	private static final String SQL_UPDATE_SQLPROPS = "update CON_SQL_NAME set NAME=?,DESCR=? where HASH=?";

	/**
	 * Each row is tagged by the literal in its first column: a 'NAME' row from CON_SQL_NAME and an
	 * 'ID' row from the per-database SQL id table. The nulls pad the ID row to the same column
	 * count, so one round trip fetches both.
	 */
	private static final String SQL_GET_SQLPROPS_WITH_ID = "select 'NAME', NAME, DESCR, FLAG from CON_SQL_NAME where HASH=?  union all select 'ID', SQLID, null, null from CON_ORASQLID_@DBID where HASH=?";
	private final String GET_MATCH_TYPE = "select count(*) from CON_SQL_MAP_@DBID where SQL_HASH = ?";
	/**
	 * A one-character string holding the NUL character, used to strip a trailing terminator from
	 * joined statement text.
	 */
	private static final String NULL_TERMINATOR = new String(new byte[]{0});
	private static final String EQUAL_SIGN = "=";
	private static final String SINGLE_QUOTE = "'";
	/**
	 * Prefix for each dimension filter. The SW alias must match the alias given to the CONSW_
	 * table in the dimension queries.
	 */
	private static final String FILTER_CLAUSE = " and SW.";

	@Override
	public String getSQLName(String hash)
	{
		String sql = SQL_SQLNAME;
		Object[] bindValues = new Object[]{hash};
		int bindTypes[] = new int[]{Types.NUMERIC};
		// queryForObject requires exactly one row. IncorrectResultSizeDataAccessException covers
		// both zero rows and more than one, and either case yields null, as does a row whose NAME
		// is null.
		try {
			return getJdbcTemplate().queryForObject(sql, bindValues, bindTypes, String.class);
		} catch (IncorrectResultSizeDataAccessException e) {
			return null; // Id not in table
		}
	}

	@Override
	public String[] getSQLNames(MonitoredDatabase monDB, String[] sqlHashes, boolean useSQLIDs)
	{
		// Empty input returns at once, so no query runs.
		if (sqlHashes.length == 0) {
			return new String[0];
		}
		Map<String, String> map;
		// With SQL ids, labels are fetched only for the requested hashes of this database.
		// Otherwise every row of CON_SQL_NAME is loaded, however few hashes were asked for.
		if (useSQLIDs)
			map = getSQLNameIDByHashMap(monDB.getId(), sqlHashes);
		else {
			map  = getSQLNameByHashMap();
		}
		String[] result = new String[sqlHashes.length];
		// The result keeps the order and length of sqlHashes. For example, hashes {11, 22} where
		// only 22 has the name nightly give {11, nightly}.
		for (int i = 0; i < sqlHashes.length; i++)
		{
			String name = map.get(sqlHashes[i]);
			if (name != null) {
				result[i] = name;
			} else {
				result[i] = sqlHashes[i];		// use hash as name
			}
		}
		return result;
	}

	@Override
	public Map<String, String> getSQLNameByHashMap()
	{
		// Keys are the database's string form of the numeric hash. A caller's hash text only
		// matches if it is written the same way, so 0011 would not find 11.
		final Map<String,String> map = new HashMap<String,String>();
		getJdbcTemplate().query(SQL_SQLNAMES, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				map.put(rs.getString("hash"), rs.getString("name"));
			}
		});
		return(map);
	}

	@Override
	public Map<String, String> getSQLNameIDByHashMap(Integer monitoredDbId, String[] sqlHashes) {
		List<Long> sqlHashesList = new ArrayList<>();
		for (String hash:sqlHashes) {
			try {
				// Hashes that do not parse as a long are dropped without notice. They never reach
				// the query, so getSQLNames falls back to the raw hash for them.
				sqlHashesList.add(Long.parseLong(hash));
			} catch (Exception e) {
			}
		}
		StringBuilder stmt = new StringBuilder();
		// Both halves of the union share the single :HASHES parameter, which
		// NamedParameterJdbcTemplate expands into one placeholder per list element.
		stmt.append("select 1 SQL_RANK, HASH, NAME from CON_SQL_NAME where HASH in (:HASHES)").append(" union all ");
		stmt.append("select 2 SQL_RANK, HASH, SQLID NAME from CON_ORASQLID_").append(monitoredDbId)
				.append(" where HASH in (:HASHES)").append(" order by HASH,SQL_RANK");
		final Map<String, String> nameIDMap = new HashMap<>();
		Map parameters = new HashMap<String, String>();
		// Hashes are sent in slices of at most 950, which keeps each expanded IN list under 1000
		// elements. For example, 2000 hashes run as slices 0-950, 950-1900 and 1900-2000.
		int chunkSize = 950;
		int fromIndex = 0;
		int toIndex = Math.min(sqlHashesList.size(), chunkSize);
		do {
			// The same parameters map is reused, and each pass overwrites HASHES with the next
			// slice.
			parameters.put("HASHES", sqlHashesList.subList(fromIndex, Math.min(sqlHashesList.size(), toIndex)));
			getNamedParameterJdbcTemplate().query(stmt.toString(), parameters, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					int sqlRank = rs.getInt(1);
					String hash = rs.getString(2);
					// Rank 1 (user name) always overwrites. Rank 2 (SQL id) is stored only when
					// nothing is stored yet for that hash, so a name wins whatever the row order.
					if (sqlRank == 1) {
						nameIDMap.put(hash, rs.getString(3));
					}
					else if (!nameIDMap.containsKey(hash)) {
						nameIDMap.put(hash, rs.getString(3));
					}
				}
			});
			// fromIndex takes the old end and toIndex grows by one chunk, both clamped to the list
			// size. This lets the last slice be short and ends the loop once fromIndex reaches the
			// size.
			fromIndex = Math.min(sqlHashesList.size(), toIndex);
			toIndex = Math.min(sqlHashesList.size(), toIndex + chunkSize);
		} while (fromIndex < sqlHashesList.size());
		return nameIDMap;
	}

	@Override
	public Map<String, SQLText> getSQLText(MonitoredDatabase monDB, List<String> sqlHashes)
	{
		// Every requested hash gets an entry, null when no text was found, so callers can tell a
		// hash that was asked for but is missing from one that was never asked for.
		Map<String, SQLText> sqlTexts = new HashMap<>();
		if (sqlHashes.isEmpty())
		{
			return sqlTexts;
		}
		// A single hash reuses the one-hash query, which returns null unless the hasText rule
		// holds. The multi-hash path builds an SQLText for every hash that returned any row.
		if (sqlHashes.size() == 1) {
			String sqlHash = sqlHashes.get(0);
			sqlTexts.put(sqlHash, getSQLText(monDB, sqlHash));
		}
		else {
			Integer monDBId = monDB.getId();
			Map<String, SQLStatement> statementsMap = new HashMap<>();
			// One handler is shared across all chunks and fills statementsMap. Results are ordered
			// by H then P, so each hash's pieces arrive together and are appended in piece order.
			SQLStatementCallbackHandler sqlStatementCallbackHandler = new SQLStatementCallbackHandler(statementsMap::put);
			// This is ceiling division. For example, 450 hashes in chunks of 200 give 2 full
			// chunks plus 1 partial, so 3 iterations cover 0-200, 200-400 and 400-450.
			int chunkSize = 200;
			int iterations = sqlHashes.size() / chunkSize;
			if (sqlHashes.size() % chunkSize > 0)
				iterations++;
			int start = 0;
			for (int i = 0; i < iterations; i++) {
				StringBuffer stmt = new StringBuffer();
				List<Object> bindValues = new ArrayList<>();
				int end = Math.min(start + chunkSize, sqlHashes.size());
				for (int j = start; j < end; j++) {
					String sqlHash = sqlHashes.get(j);
					sqlTexts.put(sqlHash, null);
					// Builds a comma-separated run of ? placeholders, one for each bind value,
					// such as ?,?,? for three hashes.
					if (j > start)
						stmt.append(",");
					stmt.append("?");
					bindValues.add(sqlHash);
				}
				start = end;
				int[] bindTypes = new int[bindValues.size()];
				Arrays.fill(bindTypes, Types.NUMERIC);
				// The numeric database id is written into the table name; the hashes travel only
				// as NUMERIC bind values.
				final String SQL_SQLTEXT = SQL_SQLTEXT_PREFIX + monDBId + " where H in (" + stmt.toString() + ") order by H,P";
				getJdbcTemplate().query(SQL_SQLTEXT, bindValues.toArray(), bindTypes, sqlStatementCallbackHandler);
			}
			// Runs after all chunks, so each SQLText is built from fully assembled pieces and
			// replaces its null placeholder.
			loadSqlTextMap(monDB, statementsMap, sqlTexts);
		}
		return sqlTexts;
	}

	@Override
	public SQLText getSQLText(MonitoredDatabase monDB, String sqlHash)
	{
		final Integer monDBId = monDB.getId();
		final SQLStatement sqlStmt = new SQLStatement();

		final String SQL_SQLTEXT = SQL_SQLTEXT_PREFIX + monDBId + SQL_SINGLE_SQLTEXT_SUFFIX;

		Object[] bindValues = new Object[]{sqlHash};
		int bindTypes[] = new int[]{Types.NUMERIC};

		getJdbcTemplate().query(SQL_SQLTEXT, bindValues, bindTypes, new RowCallbackHandler() {
			// Only the first row sets the attributes. Later rows for the same hash add just their
			// ST piece, in P order.
			private boolean getAttributes = true;
			public void processRow(ResultSet rs) throws SQLException {
				if (getAttributes) {
					sqlStmt.setAttributes(rs.getInt("SS"), rs.getInt("SE"), rs.getInt("LN"), rs.getString("PNAME"), rs.getString("TRUNCATED"));
					getAttributes = false;
				}
				sqlStmt.appendText(rs.getString("ST"));
			}
		});
		// A statement counts as found when any piece had non-empty text or the first row had a
		// non-empty PNAME. Otherwise null is returned.
		if (sqlStmt.hasText())
		{
			return new SQLText(sqlHash, sqlStmt.getText(), monDBId, monDB.getDatabaseType(),
					sqlStmt.getStatementStart(), sqlStmt.getStatementEnd(), sqlStmt.getLineNumber(), sqlStmt.getPName(),
					sqlStmt.isTruncated());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Replaces the null placeholders in sqlTexts for each hash that returned rows. Hashes with no
	 * rows keep their null entry.
	 */
	private void loadSqlTextMap(MonitoredDatabase monDB, Map<String, SQLStatement> statementsMap, Map<String, SQLText> sqlTexts) {
		for (String sqlHash : statementsMap.keySet()) {
			SQLStatement sqlStmt = statementsMap.get(sqlHash);
			if (sqlStmt != null) {
				sqlTexts.put(sqlHash, new SQLText(sqlHash, sqlStmt.getText(), monDB.getId(), monDB.getDatabaseType(),
						sqlStmt.getStatementStart(), sqlStmt.getStatementEnd(), sqlStmt.getLineNumber(), sqlStmt.getPName(),
						sqlStmt.isTruncated()));
			}
		}
	}


	/**
	 * Groups consecutive rows by hash into SQLStatement objects. Each new statement goes to the
	 * consumer on its first row, and later pieces are appended to it. Grouping relies on rows
	 * sorted by H: if a hash reappeared after another, a fresh statement would replace the earlier
	 * one in the consumer's map.
	 */
	private static class SQLStatementCallbackHandler implements RowCallbackHandler{
		/**
		 * Starts as an empty string, so the first row's hash never equals it and a new statement
		 * is started.
		 */
		private String currSqlHash = "";
		private SQLStatement currSqlStatement;
		private final BiConsumer<String, SQLStatement> accept;
		SQLStatementCallbackHandler(BiConsumer<String, SQLStatement> accept) {
			super();
			this.accept = accept;
		}

		@Override
		public void processRow(ResultSet rs) throws SQLException {
			String sqlHash = rs.getString("H");
			if (!currSqlHash.equals(sqlHash)) {
				currSqlHash = sqlHash;
				this.currSqlStatement = new SQLStatement();
				// The consumer gets the object before its attributes and text are filled in. Later
				// changes are visible through the stored reference.
				accept.accept(sqlHash, currSqlStatement);
				currSqlStatement.setAttributes(rs.getInt("SS"), rs.getInt("SE"), rs.getInt("LN"), rs.getString("PNAME"), rs.getString("TRUNCATED"));
			}
			currSqlStatement.appendText(rs.getString("ST"));
		}

	}

	@Override
	public String getSQLId(MonitoredDatabase monDB, String sqlHash)
	{
		String sqlID = null;
		// Only ORACLE databases are queried; every other type gets null without a round trip.
		if (monDB.getDatabaseType() == DatabaseType.ORACLE)
		{
			final String SQL_SQL_ID2 = SQL_SQL_ID.replace("@DBID", monDB.getId().toString());
			ResultSetExtractor<String> sqlIDSet = new ResultSetExtractor<String>() {
				// Keeps the last row's value, so zero rows yield null rather than the exception
				// queryForObject would throw.
				public String extractData(ResultSet rs) throws SQLException, DataAccessException {
					String sqlid = null;
					while(rs.next()) {
						sqlid = rs.getString(1);
					}
					return sqlid;
				} };
			sqlID = getJdbcTemplate().query(SQL_SQL_ID2, new Object[] { sqlHash }, sqlIDSet);
		}
		return sqlID;
	}

	@Override
	public SQLStatistics getSQLStatistics(MonitoredDatabase monDB, String sqlHash, long from, long to) {
		final String SQL_GET_SQLSTATS = SQL_GET_SQLSTATS_PREFIX + monDB.getId() + SQL_GET_SQLSTATS_SUFFIX;
		boolean adjustedTime = false;
		long ldTimeFrom = from;
		long ldTimeTo = to;
		// Each bound moves to the edge of the ten-minute slice containing it. The end uses the
		// slice of to - 1, treating to as exclusive. adjustedTime records whether either bound
		// moved and is passed on to SQLStatistics along with the moved bounds.
		long ldTimeFromTenMin = TimeSliceInterval.TEN_MINUTES.getTimeSliceStart(from);
		long ldTimeToTenMin = TimeSliceInterval.TEN_MINUTES.getTimeSliceEnd(to - 1);
		if (ldTimeFromTenMin != from) {
			adjustedTime = true;
			ldTimeFrom = ldTimeFromTenMin;
		}
		if (ldTimeToTenMin != to) {
			adjustedTime = true;
			ldTimeTo = ldTimeToTenMin;
		}
		Calendar dateFrom = new GregorianCalendar();
		dateFrom.setTimeInMillis(ldTimeFrom);
		Calendar dateTo = new GregorianCalendar();
		dateTo.setTimeInMillis(ldTimeTo);
		Object[] bindValues = new Object[]{sqlHash, dateFrom, dateTo};
		int bindTypes[] = new int[]{Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};

		// Created before the query so the callback can fill it. When the window has no rows, it is
		// returned with no statistic values set.
		final SQLStatistics stats = new SQLStatistics(monDB, sqlHash, ldTimeFrom, ldTimeTo, adjustedTime);

		getJdbcTemplate().query(SQL_GET_SQLSTATS, bindValues, bindTypes, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException
			{
				// An empty window makes every sum null together, so checking S alone skips filling
				// in anything.
				if (rs.getObject("s") != null) {
					stats.setStatisticValue(SQLStatisticType.SORTS, rs.getLong("s"));
					stats.setStatisticValue(SQLStatisticType.EXECUTIONS, rs.getLong("e"));
					stats.setStatisticValue(SQLStatisticType.PARSES, rs.getLong("p"));
					stats.setStatisticValue(SQLStatisticType.DISK_READS, rs.getLong("d"));
					stats.setStatisticValue(SQLStatisticType.BUFFER_GETS, rs.getLong("b"));
					stats.setStatisticValue(SQLStatisticType.ROWS_PROCESSED, rs.getLong("r"));
					// For SYBASE databases without a rows-affected statistic, -1 replaces the
					// summed row count so it is distinct from a real zero.
					if (monDB.getDatabaseType() == DatabaseType.SYBASE && !SybaseStatsHelper.rowsAffectedExists(monDB.getId())) {
						stats.setStatisticValue(SQLStatisticType.ROWS_PROCESSED, -1L);
					}
				}
			}
		});
		return stats;
	}

	@Override
	public List<String> getDeactivatedDatabaseNames(Integer monitoredDatabaseId)
	{
		String sql = "SELECT NAME FROM CON_MSSQL_DB WHERE COND_ID = :COND_ID";
		Map<String, Integer> parameters = new HashMap<>();
		parameters.put("COND_ID", monitoredDatabaseId);

		// queryForList returns an empty list, not null, when the database has no rows.
		List<String> result = getNamedParameterJdbcTemplate().queryForList(sql, parameters, String.class);
		logger.trace("hadOfflineDatabases for monDbId={} returned {}", monitoredDatabaseId, result);
		return result;
	}

	/**
	 * Writes one ' and SW.<column>=?' for each filter whose dimension has a column for this
	 * database type and whose value is non-empty. addDimensionFilterBindings walks the same map
	 * with the same tests, and iterating one unchanged map twice gives the same key order, so
	 * placeholders and bind values stay in step.
	 */
	private String getDimensionFilterClause(Map<DataDimension, String> filterValues, DatabaseType dbType) {
		StringBuffer filterClause = new StringBuffer();
		if (filterValues != null && !filterValues.isEmpty()) {
			for (DataDimension filterDim:filterValues.keySet()) {
				String filterDimColumn = filterDim.getDataColumn(dbType);
				if (filterDimColumn != null) {
					String filterValue = filterValues.get(filterDim);
					if (filterValue != null && !filterValue.isEmpty()) {
						filterClause.append(FILTER_CLAUSE).append(filterDimColumn).append(EQUAL_SIGN).append("?");
					}
				}
			}
		}
		return filterClause.toString();
	}

	/**
	 * Appends a value for each placeholder getDimensionFilterClause wrote: VARCHAR for string
	 * dimensions, NUMERIC otherwise. Any change to the skip rules must be made in both methods.
	 */
	private void addDimensionFilterBindings(Map<DataDimension, String> filterValues, DatabaseType dbType, List<Object> bindValues, List<Integer> bindTypes) {
		if (filterValues != null && !filterValues.isEmpty()) {
			for (DataDimension filterDim:filterValues.keySet()) {
				if (filterDim.getDataColumn(dbType) != null) {
					String filterValue = filterValues.get(filterDim);
					if (filterValue != null && !filterValue.isEmpty()) {
						bindValues.add(filterValue);
						bindTypes.add(filterDim.isStringData() ? Types.VARCHAR : Types.NUMERIC);
					}
				}
			}
		}
	}

	/**
	 * Lists the lookup names of one dimension's values that had wait in the window, ordered by
	 * summed wait descending or by name.
	 */
	@Override
	public List<String> getDimensionListForSql(MonitoredDatabase monDB, DataDimension dataDim, String sqlHash, Map<DataDimension, String> filterValues, long from, long to, boolean sortByWaitTime)
	{
		DatabaseType dbType = monDB.getDatabaseType();
		String filterClause = getDimensionFilterClause(filterValues, dbType);
		String lookupTable = dataDim.getLookupTable(monDB.getId().toString(), dbType);
		String lookupIdColumn = dataDim.getLookupIdColumn();
		String dataColumn = dataDim.getDataColumn(dbType);
		StringBuilder sqlBuilder = new StringBuilder();
		// For dimension column C the statement reads: select LOOKUP.NAME, DATA.WAIT_TIME from
		// <lookup> LOOKUP, (select C ID, sum(QP) WAIT_TIME from CONSW_<id> SW where SW.D between ?
		// and ? <filters> group by C) DATA where LOOKUP.<idcol>=DATA.ID, followed by the chosen
		// order.
		sqlBuilder.append("select LOOKUP.NAME," + "DATA.WAIT_TIME from ");
		sqlBuilder.append(lookupTable).append(" LOOKUP,");
		sqlBuilder.append("(select ").append(dataColumn).append(" ID,").append("sum(QP) WAIT_TIME ");
		sqlBuilder.append("from CONSW_").append(monDB.getId()).append(" SW");
		sqlBuilder.append(" where SW.D between ? and ? ").append(filterClause);
		sqlBuilder.append(" group by ").append(dataColumn).append(") DATA");
		sqlBuilder.append(" where LOOKUP.").append(lookupIdColumn).append("=DATA.ID");
		sqlBuilder.append(" order by ");
		if (sortByWaitTime) {
			sqlBuilder.append("DATA.WAIT_TIME desc");
		}
		else
			sqlBuilder.append("LOOKUP.NAME");

		Calendar dateFrom = new GregorianCalendar();
		dateFrom.setTimeInMillis(from);
		Calendar dateTo = new GregorianCalendar();
		dateTo.setTimeInMillis(to);
		// The two timestamps bind first because the between clause comes before the filter
		// placeholders in the text.
		List<Object> bindValueList = new ArrayList<>(Arrays.asList(dateFrom, dateTo));
		List<Integer> bindTypeList = new ArrayList<>(Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
		addDimensionFilterBindings(filterValues, dbType, bindValueList, bindTypeList);
		Object[] bindValues = bindValueList.toArray();
		int bindTypes[] = bindTypeList.stream().mapToInt(Integer::intValue).toArray();
		List<String> dimensionList = getJdbcTemplate().query(sqlBuilder.toString(), bindValues, bindTypes, new RowMapper<String>() {
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("NAME");
			}
		});
		return dimensionList;
	}

	/**
	 * Builds a two-level map from each first-dimension name to the second-dimension names that had
	 * wait with it in the window. One grouped query sums over both columns and joins both lookup
	 * tables. The LinkedHashMap keeps insertion order, which carries the chosen ordering to the
	 * caller.
	 */
	@Override
	public Map<String, List<String>> getDimensionMapForSql(MonitoredDatabase monDB, DataDimension levelOneDim, DataDimension levelTwoDim,
			String sqlHash, Map<DataDimension, String> filterValues, long from, long to, boolean sortByWaitTime) {
		DatabaseType dbType = monDB.getDatabaseType();
		String filterClause = getDimensionFilterClause(filterValues, dbType);
		String lookupTable1 = levelOneDim.getLookupTable(monDB.getId().toString(), dbType);
		String lookupIdColumn1 = levelOneDim.getLookupIdColumn();
		String dataColumn1 = levelOneDim.getDataColumn(dbType);
		String lookupTable2 = levelTwoDim.getLookupTable(monDB.getId().toString(), dbType);
		String lookupIdColumn2 = levelTwoDim.getLookupIdColumn();
		String dataColumn2 = levelTwoDim.getDataColumn(dbType);

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select LOOKUP1.NAME NAME1, LOOKUP2.NAME NAME2, " + "DATA.WAIT_TIME from ");
		sqlBuilder.append(lookupTable1).append(" LOOKUP1,");
		sqlBuilder.append(lookupTable2).append(" LOOKUP2,");
		sqlBuilder.append("(select ").append(dataColumn1).append(" ID1,");
		sqlBuilder.append(dataColumn2).append(" ID2, sum(QP) WAIT_TIME");
		sqlBuilder.append(" from CONSW_").append(monDB.getId()).append(" SW");
		sqlBuilder.append(" where SW.D between ? and ? ").append(filterClause);
		sqlBuilder.append(" group by ").append(dataColumn1).append(",").append(dataColumn2).append(") DATA");
		sqlBuilder.append(" where LOOKUP1.").append(lookupIdColumn1).append("=DATA.ID1");
		sqlBuilder.append(" and LOOKUP2.").append(lookupIdColumn2).append("=DATA.ID2");
		// When sorting by wait, no ORDER BY is added, because ordering is done in Java after the
		// per-level totals are summed.
		if (!sortByWaitTime) {
			sqlBuilder.append(" order by LOOKUP1.NAME,LOOKUP2.NAME");
		}
		

		Calendar dateFrom = new GregorianCalendar();
		dateFrom.setTimeInMillis(from);
		Calendar dateTo = new GregorianCalendar();
		dateTo.setTimeInMillis(to);
		List<Object> bindValueList = new ArrayList<>(Arrays.asList(dateFrom, dateTo));
		List<Integer> bindTypeList = new ArrayList<>(Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
		addDimensionFilterBindings(filterValues, dbType, bindValueList, bindTypeList);
		Object[] bindValues = bindValueList.toArray();
		int bindTypes[] = bindTypeList.stream().mapToInt(Integer::intValue).toArray();

		final Map<String, List<String>> dimensionMap = new LinkedHashMap<String, List<String>>();
		// Wait is totalled per first-level name across all its rows, and per pair within it; both
		// lists are then sorted by SortableStringValuePair's own comparison. For example, rows
		// (A,x,3), (A,y,5) and (B,x,4) give A 8 and B 4, and within A, y 5 and x 3.
		if (sortByWaitTime) {
			final Map<String, SortableStringValuePair> levelOneDimWait = new HashMap<String, SortableStringValuePair>();
			final Map<String, Map<String, SortableStringValuePair>> levelTwoDimWait = new HashMap<String, Map<String, SortableStringValuePair>>();
			getJdbcTemplate().query(sqlBuilder.toString(), bindValues, bindTypes, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					String levelOneName = rs.getString(1);
					String levelTwoName = rs.getString(2);
					double totalWait = rs.getDouble(3);
	
					SortableStringValuePair levelOneWait = levelOneDimWait.get(levelOneName);
					if (levelOneWait == null) {
						levelOneWait = new SortableStringValuePair(levelOneName, false, true);
						levelOneDimWait.put(levelOneName, levelOneWait);
					}
					levelOneWait.addToValue(totalWait);
					Map<String, SortableStringValuePair> levelTwoMap = levelTwoDimWait.get(levelOneName);
					if (levelTwoMap == null) {
						levelTwoMap = new HashMap<String, SortableStringValuePair>();
						levelTwoDimWait.put(levelOneName, levelTwoMap);
					}
					SortableStringValuePair levelTwoWait = levelTwoMap.get(levelTwoName);
					if (levelTwoWait == null) {
						levelTwoWait = new SortableStringValuePair(levelTwoName, false, true);
						levelTwoMap.put(levelTwoName, levelTwoWait);
					}
					levelTwoWait.addToValue(totalWait);
				}
			});
			List<SortableStringValuePair> levelOneList = new ArrayList<SortableStringValuePair>(levelOneDimWait.values());
			Collections.sort(levelOneList);
			for (SortableStringValuePair levelOneName : levelOneList) {
				// Every first-level name gets its second-level map from the same row, so this
				// lookup cannot miss.
				Map<String, SortableStringValuePair> levelTwoMap = levelTwoDimWait.get(levelOneName.getObject());
				List<SortableStringValuePair> levelTwoList = new ArrayList<SortableStringValuePair>(levelTwoMap.values());
				Collections.sort(levelTwoList);
				List<String> levelTwoListValue = new ArrayList<String>();
				for (SortableStringValuePair levelTwoName : levelTwoList)
					levelTwoListValue.add(levelTwoName.getObject());
				dimensionMap.put(levelOneName.getObject(), levelTwoListValue);
			}
		}
		else {
			// Rows arrive ordered by both names, so appending keeps the first-level keys and their
			// lists in name order.
			getJdbcTemplate().query(sqlBuilder.toString(), bindValues, bindTypes, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					String levelOneName = rs.getString(1);
					String levelTwoName = rs.getString(2);
					List<String> levelTwoList = dimensionMap.get(levelOneName);
					if (levelTwoList == null) {
						levelTwoList = new ArrayList<String>();
						dimensionMap.put(levelOneName, levelTwoList);
					}
					levelTwoList.add(levelTwoName);
				}
			});
		}
		return dimensionMap;
	}

	@Override
	public SQLProperties getSQLProperties(MonitoredDatabase monitoredDatabase, String sqlHash)
	{
		final Map<String, String> propertyMap = new HashMap<>();
		// The SQL id is fetched with the name only for ORACLE databases whose major version is 10
		// or above, or whose version is unknown (null).
		boolean useIdAsName = false;
		if (monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE) {
			DatabaseVersion version = monitoredDatabase.getDatabaseVersion();
			if (version == null || version.getMajorVersionNumber() >= 10) {
				useIdAsName = true;
			} 
		}
		// use id as name ?
		if (useIdAsName) {
			Object[] bindValues = new Object[]{sqlHash, sqlHash};
			int bindTypes[] = new int[]{Types.NUMERIC,Types.NUMERIC};
			final String SQL_SQLPROPS_WITH_ID = SQL_GET_SQLPROPS_WITH_ID.replace("@DBID", monitoredDatabase.getId().toString());
			// Rows are told apart by the tag in column 1. A missing row just leaves its keys
			// absent, so id, name, descr or flag come back null.
			getJdbcTemplate().query(SQL_SQLPROPS_WITH_ID, bindValues, bindTypes, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException
				{
					String type = rs.getString(1);
					if ("ID".equals(type)) {
						propertyMap.put("id", rs.getString(2));
					}
					else if ("NAME".equals(type)) {
						propertyMap.put("name", rs.getString(2));
						propertyMap.put("descr", rs.getString(3));
						propertyMap.put("flag", rs.getString(4));
					}
				}
			});
		}
		else {
			Object[] bindValues = new Object[]{sqlHash};
			int bindTypes[] = new int[]{Types.NUMERIC};

			getJdbcTemplate().query(SQL_GET_SQLPROPS, bindValues, bindTypes, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException
				{
					propertyMap.put("name", rs.getString("name"));
					propertyMap.put("descr", rs.getString("descr"));
					propertyMap.put("flag", rs.getString("flag"));
				}
			});
		}

		// Any flag other than Y, in any case, counts as identical; a missing row gives a null flag
		// and so also counts.
		boolean isIdentical = !"Y".equalsIgnoreCase(propertyMap.get("flag"));
		// The match check runs only for POSTGRESQL, so other types skip that query.
		boolean isPostgreSqlHashMatched = monitoredDatabase.getDatabaseType() == DatabaseType.POSTGRESQL ?
				isPostgreSqlHashMatched(sqlHash, monitoredDatabase.getId()) : false;
		return new SQLProperties(monitoredDatabase.getId(), sqlHash, propertyMap.get("id"), propertyMap.get("name"), propertyMap.get("descr"), isIdentical, isPostgreSqlHashMatched);
	}

	@Override
	public boolean isSQLNameInUse(String sqlName, String sqlHash)
	{
		// The candidate is upper-cased and trimmed to compare against upper(NAME). The statement's
		// own hash is excluded, so keeping a statement's current name is not reported as in use. A
		// null sqlName throws NullPointerException here.
		Object[] bindValues = new Object[]{sqlName.toUpperCase().trim(), sqlHash};
		int bindTypes[] = new int[]{Types.VARCHAR, Types.NUMERIC};
		return(SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_SQLNAME_EXISTS, bindValues, bindTypes) > 0);
	}

	@Override
	public void setSQLProperties(String sqlHash, String sqlName, String sqlDescription)
	{
		String descr = sqlDescription;
		// A name that StringUtils.isEmpty rejects deletes the row, which discards the description
		// too.
		if (StringUtils.isEmpty(sqlName))
		{
			Object[] bindValues = new Object[]{sqlHash};
			int bindTypes[] = new int[]{Types.NUMERIC};
			getJdbcTemplate().update(SQL_DELETE_SQLPROPS, bindValues, bindTypes);
		}
		else
		{
			// The existence check and the write are two separate statements. Update or insert is
			// chosen by whether the row existed at check time.
			boolean existed = sqlPropertiesExist(sqlHash);
			String sql = existed ? SQL_UPDATE_SQLPROPS : SQL_INSERT_SQLPROPS;
			// Descriptions over 1000 characters are cut to their first 1000 and a warning is
			// logged. For example, a 1200-character description stores 1000.
			if (descr != null && descr.length() > 1000)
			{
				logger.warn("Truncating SQL Description for SQL Hash [{}] to 1000 characters [was {} characters]", sqlHash, descr.length());
				descr = descr.substring(0, 1000);
			}
			// The bind order NAME, DESCR, HASH fits both the insert's column list and the update's
			// set-then-where order, so one array serves either statement.
			Object[] bindValues = new Object[]{sqlName, descr, sqlHash};
			int bindTypes[] = new int[]{Types.VARCHAR,Types.VARCHAR,Types.NUMERIC};
			getJdbcTemplate().update(sql, bindValues, bindTypes);
		}
	}

	private boolean sqlPropertiesExist(String sqlHash)
	{
		Object[] bindValues = new Object[]{sqlHash};
		int bindTypes[] = new int[]{Types.NUMERIC};
		return(SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_SQLPROPS_EXISTS, bindValues, bindTypes) > 0);
	}


	@Override
	public boolean isSqlTrended(Integer monitoredDatabaseId, String sqlHash) {
		// Asks whether any CON_STATS_SUM_<id> row has this hash. The translator's dual clause
		// supplies a FROM where the dialect needs one, and the exists test yields one row or none.
		StringBuffer sql = new StringBuffer("select 1 ");
		sql.append(getSqlTranslator().getDualClause());
		sql.append(" where exists (select * from ");
		sql.append("CON_STATS_SUM_").append(monitoredDatabaseId).append(" where ").append("SQLHASH");
		sql.append(" = ?)");
		Object[] bindValues = new Object[]{sqlHash};
		int bindTypes[] = new int[]{Types.NUMERIC};
		try {
			getJdbcTemplate().queryForObject(sql.toString(), bindValues, bindTypes, Integer.class);
			return true;
		}
		catch (EmptyResultDataAccessException e) {
			return false;
		}
	}

	@Override
	public SqlExecutionData[] getMostExecutedSQL(MonitoredDatabase monitoredDatabase, long from, long to, int numSQL,
			int minExecutions)
	{
		// SQL building is left to getMostExecutedSQLObject. Each row maps to hash, display name
		// and execution count, in the query's order: executions descending, then hash.
		SQLObject sqlObject = getMostExecutedSQLObject(monitoredDatabase, numSQL, from, to, minExecutions);
		RowMapper<SqlExecutionData> rowMapper = new RowMapper<SqlExecutionData>() {
			public SqlExecutionData mapRow(ResultSet rs, int rowNum) throws SQLException {
				SqlExecutionData data = new SqlExecutionData(rs.getString("HASH"), rs.getString("NAME"),
						rs.getLong("EXECS"));
				return data;
			}
		};
		List<SqlExecutionData> list = getJdbcTemplate().query(sqlObject.getSQLStatement(), sqlObject.getBindParameterValues(), sqlObject.getBindParameterTypes(), rowMapper);
		return list.toArray(new SqlExecutionData[list.size()]);
	}

	@Override
	public SqlExecutionData[] getLongestRunningSQL(MonitoredDatabase monitoredDatabase, long from, long to, int numSQL,
			double minAvgWaitTime)
	{
		// Same pattern for wait time. Rows keep the query's order of average wait descending, then
		// hash, and carry total wait, average wait and executions.
		SQLObject sqlObject = getLongestRunningSQLObject(monitoredDatabase, numSQL, from, to, minAvgWaitTime);
		RowMapper<SqlExecutionData> rowMapper = new RowMapper<SqlExecutionData>() {
			public SqlExecutionData mapRow(ResultSet rs, int rowNum) throws SQLException {
				SqlExecutionData data = new SqlExecutionData(rs.getString("HASH"), rs.getString("NAME"),
						rs.getDouble("TOTALWAITTIME"), rs.getDouble("AVGWAITTIME"),
						rs.getLong("EXECS"));
				return data;
			}
		};
		List<SqlExecutionData> list = getJdbcTemplate().query(sqlObject.getSQLStatement(), sqlObject.getBindParameterValues(), sqlObject.getBindParameterTypes(), rowMapper);
		return list.toArray(new SqlExecutionData[list.size()]);
	}

	private SQLObject getMostExecutedSQLObject(MonitoredDatabase monitoredDatabase, int numSQL, long from, long to, int minExecutions)
	{
		Integer monitoredDatabaseId = monitoredDatabase.getId();
		SQLTranslator translator = getSqlTranslator();
		// timeRanges holds three windows as start/end pairs: [0,1] ten-minute data before the
		// summary window, [2,3] the hourly summary window, [4,5] ten-minute data after it. A start
		// of 0 means that window is absent.
		long[] timeRanges = getTimeRanges(monitoredDatabaseId, from, to);
		// Have to account for combinations of data in summ and conss tables
		boolean hasSummRange = timeRanges[2] > 0;
		boolean hasConssRange = timeRanges[0] > 0 || timeRanges[4] > 0;
		boolean hasConssRanges = (timeRanges[0] > 0 && timeRanges[4] > 0);
		List<Long> bindValues = new ArrayList<Long>();
		StringBuffer innerQuery = new StringBuffer();
		// There are three shapes: both sources unioned and re-summed per hash, summary only, or
		// ten-minute only. Each inner query is ordered by executions descending for the top-N
		// filter.
		if (hasSummRange) {
			if (hasConssRange) {
				// merge both summ and conss data points
				innerQuery.append("select HASH,sum(EXECS) EXECS from (");
				innerQuery.append("select H HASH, sum(");
				innerQuery.append("EXECS) EXECS from ");
				innerQuery.append("CONSS_").append(monitoredDatabaseId).append(" where");
				// With ten-minute data on both sides of the summary window, the two ranges are
				// ORed so one CONSS scan covers them. Binds are added in the order their
				// placeholders appear.
				if (hasConssRanges) {
					innerQuery.append(" ((D between ? and ?) or (D between ? and ?))");
					bindValues.add(timeRanges[0]);
					bindValues.add(timeRanges[1]);
					bindValues.add(timeRanges[4]);
					bindValues.add(timeRanges[5]);
				}
				else {
					innerQuery.append(" D between ? and ?");
					if (timeRanges[0] > 0) {
						bindValues.add(timeRanges[0]);
						bindValues.add(timeRanges[1]);
					}
					else {
						bindValues.add(timeRanges[4]);
						bindValues.add(timeRanges[5]);
					}
				}
				// Ten-minute rows dated after the largest IEDX among CONTT_<id> rows with PUB='Y'
				// are left out.
				innerQuery.append(" and D <= (select max(IEDX) from CONTT_").append(monitoredDatabaseId).append(" where ")
				.append("PUB='Y')");
				innerQuery.append(" and H > 0 group by H ");
				innerQuery.append("union all ");
				innerQuery.append("select SQLHASH HASH, ");
				innerQuery.append("sum(EXECS) EXECS from ");
				// The summary range is half-open (>= start, < end), while the ten-minute ranges
				// use between, which includes both ends.
				innerQuery.append("CON_STATS_SUM_").append(monitoredDatabaseId).append(" where DATEHOUR >= ? and DATEHOUR < ?");
				bindValues.add(timeRanges[2]);
				bindValues.add(timeRanges[3]);
				innerQuery.append(" and SQLHASH > 0 group by SQLHASH");
				innerQuery.append(") INNERDATA group by HASH ");
				innerQuery.append("order by EXECS desc");
			}
			else {
				innerQuery.append("select SQLHASH HASH, ");
				innerQuery.append("sum(EXECS) EXECS from ");
				innerQuery.append("CON_STATS_SUM_").append(monitoredDatabaseId).append(" where DATEHOUR >= ? and DATEHOUR < ?");
				bindValues.add(timeRanges[2]);
				bindValues.add(timeRanges[3]);
				innerQuery.append(" and SQLHASH > 0 group by SQLHASH");
				innerQuery.append(" order by EXECS desc");
			}
		}
		else {
			// Without a summary window, the whole request comes from ten-minute data, binding the
			// [0,1] pair that getTimeRanges fills in that case.
			innerQuery.append("select H HASH, ");
			innerQuery.append("sum(EXECS) EXECS from ");
			innerQuery.append("CONSS_").append(monitoredDatabaseId).append(" where D between ? and ?");
			innerQuery.append(" and H > 0 group by H");
			innerQuery.append(" order by EXECS desc");
			bindValues.add(timeRanges[0]);
			bindValues.add(timeRanges[1]);
		}

		// createTopNFilterQuery limits the inner view to numSQL*5 rows, such as 50 for numSQL 10.
		// The minimum-executions condition is applied after that limit.
		String innerSql = translator.createTopNFilterQuery(innerQuery.toString(), numSQL*5);

		StringBuffer sqlBuffer = new StringBuffer();
		boolean sqlIDs = monitoredDatabase.getDisplaySqlId();
		String coalesce = translator.getCoalesceFunction();
		// With SQL ids shown, the display name is the user name, else the SQL id, else the hash as
		// text, built through two nested views. Without them, it is the user name, else the hash
		// text.
		if (sqlIDs) {
			sqlBuffer.append("select DATA2.HASH,");
			sqlBuffer.append(coalesce).append("(SN.NAME,");
			sqlBuffer.append("DATA2.NAME) NAME, EXECS from (");
			sqlBuffer.append("select DATA.HASH,");
			sqlBuffer.append(coalesce).append("(IDS.SQLID,");
			sqlBuffer.append(translator.getConvertToVarchar("DATA.HASH", 30)).append(") NAME, EXECS from (");
		}
		else {
			sqlBuffer.append("select DATA.HASH,");
			sqlBuffer.append(coalesce).append("(SN.NAME,");
			sqlBuffer.append(translator.getConvertToVarchar("DATA.HASH", 30)).append(") NAME, EXECS from (");
		}
		// use limited in-line view here - this way we can easily limit # of rows selected
		sqlBuffer.append(innerSql);
		sqlBuffer.append(") DATA");
		if (sqlIDs) {
			// Dialects with the JOIN keyword get ANSI left outer joins; others get the (+) form.
			// That is why the tail ends in where or and, so the EXECS condition can follow either
			// way.
			if (translator.supportsJoinKeyword()) {
				sqlBuffer.append(" left outer join CON_ORASQLID_").append(monitoredDatabaseId).append(" IDS on DATA.HASH=IDS.HASH) DATA2");
				sqlBuffer.append(" left outer join CON_SQL_NAME SN on DATA2.HASH=SN.HASH where");
			}
			else {
				sqlBuffer.append(", CON_ORASQLID_").append(monitoredDatabaseId).append(" IDS where DATA.HASH=IDS.HASH(+)) DATA2");
				sqlBuffer.append(", CON_SQL_NAME SN where DATA2.HASH=SN.HASH(+) and");
			}
		}
		else {
			if (translator.supportsJoinKeyword()) {
				sqlBuffer.append(" left outer join CON_SQL_NAME SN on DATA.HASH=SN.HASH where");
			}
			else {
				sqlBuffer.append(", CON_SQL_NAME SN where DATA.HASH=SN.HASH(+) and");
			}
		}
		// minExecutions is written into the text, not bound, so every bind parameter of this
		// statement is a time value.
		sqlBuffer.append(" EXECS>=").append(minExecutions);
		sqlBuffer.append(" order by EXECS desc,DATA").append(sqlIDs ? "2" : "").append(".HASH");

		// Every collected value is bound as a timestamp in collection order, which must match the
		// placeholder order in the text.
		SQLObject sqlObj = new SQLObject(translator.getDatabaseType(), sqlBuffer.toString(), bindValues.size());
		for (int i = 0; i < bindValues.size(); i++)
			sqlObj.addTimeStampParameter(i, bindValues.get(i));
		return sqlObj;
	}

	private SQLObject getLongestRunningSQLObject(MonitoredDatabase monitoredDatabase, int numSQL, long from, long to, double minAvgWaitTime)
	{
		Integer monitoredDatabaseId = monitoredDatabase.getId();
		SQLTranslator translator = getSqlTranslator();
		String coalesce = translator.getCoalesceFunction();
		long[] timeRanges = getTimeRanges(monitoredDatabaseId, from, to);
		// Have to account for combinations of data in summ and conss tables
		boolean hasSummRange = timeRanges[2] > 0;
		boolean hasConssRange = timeRanges[0] > 0 || timeRanges[4] > 0;
		boolean hasConssRanges = (timeRanges[0] > 0 && timeRanges[4] > 0);
		List<Long> bindValues = new ArrayList<Long>();

		String innerSqlConss = "";
		if (hasConssRange) {
			StringBuffer sqlBuffer = new StringBuffer();
			String timeClause;
			// timeClause appears twice, once for CONSW and once for CONSS, so each pair of bounds
			// is bound twice in that order. A single range adds from, to, from, to.
			if (hasConssRanges) {
				timeClause = " ((D>=? and D<?) or ("
						+ "D>=? and D<?))";
				bindValues.add(timeRanges[0]);
				bindValues.add(timeRanges[1]);
				bindValues.add(timeRanges[4]);
				bindValues.add(timeRanges[5]);
				bindValues.add(timeRanges[0]);
				bindValues.add(timeRanges[1]);
				bindValues.add(timeRanges[4]);
				bindValues.add(timeRanges[5]);
			}
			else {
				timeClause = "D>=? and D<?";
				bindValues.add(timeRanges[0]);
				bindValues.add(timeRanges[1]);
				bindValues.add(timeRanges[0]);
				bindValues.add(timeRanges[1]);
			}
			// wait time per SQL hash, excluding hash 0, combined with the executions per SQL hash
			sqlBuffer.append("select SW.HASH, ");
			sqlBuffer.append("SW.WAITTIME,");
			sqlBuffer.append(coalesce).append("(");
			sqlBuffer.append("SS.EXECS,0) ");
			sqlBuffer.append("EXECS ");
			sqlBuffer.append("from (select IZHO HASH, ");
			// QP is summed and divided by 100.0; the decimal literal keeps the division from being
			// integer division.
			sqlBuffer.append("sum(QP)/100.0 WAITTIME ");
			sqlBuffer.append("from CONSW_").append(monitoredDatabaseId);
			sqlBuffer.append(" where ").append(timeClause);
			sqlBuffer.append(" and D <= (select max(");
			sqlBuffer.append("IEDX) from CONTT_").append(monitoredDatabaseId);
			sqlBuffer.append(" where PUB='Y')");
			sqlBuffer.append(" and IZHO > 0");
			sqlBuffer.append(" group by IZHO) SW");
			// There can be situations where data for certain SQL is available in SQLWait table but not in
			// SQLStatistics table. Perform outer join to count these executions too
			if (translator.supportsJoinKeyword()) {
				// An inner join drops hashes that have wait but no statistics rows. The outer join
				// in other dialects keeps them, with EXECS 0 through the coalesce.
				if (DatabaseType.MYSQL == monitoredDatabase.getDatabaseType()) {
					// MySQL uses an inner join
					sqlBuffer.append(" join ");
				}
				else
					sqlBuffer.append(" left outer join ");
			}
			else
				sqlBuffer.append(", ");
			sqlBuffer.append("(select H HASH, ");
			sqlBuffer.append("sum(EXECS) EXECS from ");
			sqlBuffer.append("CONSS_").append(monitoredDatabaseId);
			sqlBuffer.append(" where ").append(timeClause);
			sqlBuffer.append(" and D <= (select max(");
			sqlBuffer.append("IEDX) from CONTT_").append(monitoredDatabaseId);
			sqlBuffer.append(" where PUB='Y')");
			sqlBuffer.append(" and H > 0");
			sqlBuffer.append(" group by H) SS"); // SS for SQLStatistics
			if (translator.supportsJoinKeyword()) {
				sqlBuffer.append(" on SW.HASH");
				sqlBuffer.append("=SS.HASH");
			}
			else {
				if (DatabaseType.MYSQL == monitoredDatabase.getDatabaseType()) {
					// MySQL uses an inner join
					sqlBuffer.append(" where ");
					sqlBuffer.append("SW.HASH");
					sqlBuffer.append("=SS.HASH");
				}
				else {
					sqlBuffer.append(" where ");
					sqlBuffer.append("SW.HASH");
					sqlBuffer.append("=SS.HASH(+)");
				}
			}
			innerSqlConss = sqlBuffer.toString();
		}

		String innerSqlTenMin = "";
		if (hasSummRange) {
			// Summary rows already hold wait as TIMESECS, which is summed per hash over the
			// half-open hourly window.
			innerSqlTenMin = "select SQLHASH HASH, " + 
							"sum(TIMESECS) WAITTIME, " + 
							"sum(EXECS) EXECS from " +
							"CON_STATS_SUM_" + monitoredDatabaseId + " where " + 
							"DATEHOUR >= ? and DATEHOUR < ?" +
							" and SQLHASH > 0 group by SQLHASH";
			if (DatabaseType.MYSQL == monitoredDatabase.getDatabaseType()) {
				// MySQL: skip SQL without executions
				innerSqlTenMin  = innerSqlTenMin + " having SUM(EXECS) > 0";
			}
			// Summary binds come after the ten-minute ones, matching the union below, where the
			// CONSS part comes first.
			bindValues.add(timeRanges[2]);
			bindValues.add(timeRanges[3]);
		}

		StringBuffer sql = new StringBuffer();
		String expressionToExecs = "TOTALWAITTIME/EXECS";
		// AVGWAITTIME is TOTALWAITTIME/EXECS, except when EXECS is 0, where it is the total
		// itself, which avoids division by zero. For example, 12 over 4 gives 3, and 5 over 0
		// gives 5.
		CaseStatement cs = new CaseStatement("EXECS", expressionToExecs);
		cs.addWhenThen("0", "TOTALWAITTIME");
		String caseStmt = translator.buildCaseStatement(cs);
		sql.append("select HASH,TOTALWAITTIME,EXECS,").append(caseStmt);
		sql.append(" AVGWAITTIME");
		sql.append(" from (");
		sql.append("select HASH, ");
		sql.append("sum(WAITTIME) TOTALWAITTIME, sum(");
		sql.append("EXECS) EXECS from (");
		// build conss inner SQL
		if (hasConssRange) {
			sql.append(innerSqlConss);
			if (hasSummRange)
				sql.append(" union all ");
		}
		// build summ union 
		if (hasSummRange) {
			sql.append(innerSqlTenMin);
		}
		sql.append(") INNERDATA");
		sql.append(" group by HASH");
		sql.append(")");
		sql.append(" OUTERDATA");
		sql.append(" order by AVGWAITTIME DESC");

		// As with executions, only numSQL*5 rows ordered by average wait pass into the naming
		// views, before the minimum-average condition is applied.
		String sqlFilter = translator.createTopNFilterQuery(sql.toString(), numSQL*5);

		sql = new StringBuffer();
		boolean sqlIDs = monitoredDatabase.getDisplaySqlId();
		if (sqlIDs) {
			sql.append("select DATA2.HASH,");
			sql.append(coalesce).append("(");
			sql.append("SN.NAME,");
			sql.append("DATA2.NAME) NAME");
			sql.append(", DATA2.TOTALWAITTIME");
			sql.append(", DATA2.AVGWAITTIME");
			sql.append(", DATA2.EXECS");
			sql.append(" from (");
			sql.append("select DATA.HASH,");
			sql.append(coalesce).append("(");
			sql.append("IDS.SQLID,");
			sql.append(translator.getConvertToVarchar("DATA.HASH", 30)).append(") NAME");
			sql.append(", DATA.TOTALWAITTIME");
			sql.append(", DATA.AVGWAITTIME");
			sql.append(", DATA.EXECS");
			sql.append(" from (");
		}
		else {
			sql.append("select DATA.HASH, ");
			sql.append(coalesce).append("(");
			sql.append("SN.NAME,");
			sql.append(translator.getConvertToVarchar("DATA.HASH", 30)).append(") NAME");
			sql.append(", DATA.TOTALWAITTIME");
			sql.append(", DATA.AVGWAITTIME");
			sql.append(", DATA.EXECS");
			sql.append(" from (");
		}
		// use limited in-line view here - this way we can easily limit # of rows selected
		sql.append(sqlFilter);
		sql.append(") DATA");
		if (sqlIDs) {
			if (translator.supportsJoinKeyword()) {
				sql.append(" left outer join CON_ORASQLID_").append(monitoredDatabaseId).append(" IDS on DATA.HASH=IDS.HASH) DATA2");
				sql.append(" left outer join CON_SQL_NAME SN on DATA2.HASH=SN.HASH where");
			}
			else {
				sql.append(", CON_ORASQLID_").append(monitoredDatabaseId).append(" IDS where DATA.HASH=IDS.HASH(+)) DATA2");
				sql.append(", CON_SQL_NAME SN where DATA2.HASH=SN.HASH(+) and");
			}
		}
		else {
			if (translator.supportsJoinKeyword()) {
				sql.append(" left outer join CON_SQL_NAME SN on DATA.HASH=SN.HASH where ");
			}
			else {
				sql.append(", CON_SQL_NAME SN where DATA.HASH=SN.HASH(+) and ");
			}
		}
		// minAvgWaitTime is written into the text as the double's string form rather than bound.
		sql.append(" AVGWAITTIME >= ").append(minAvgWaitTime);
		sql.append(" order by AVGWAITTIME desc,DATA").append(sqlIDs ? "2" : "").append(".");
		sql.append("HASH");

		SQLObject sqlObj = new SQLObject(translator.getDatabaseType(), sql.toString(), bindValues.size());
		for (int i = 0; i < bindValues.size(); i++)
			sqlObj.addTimeStampParameter(i, bindValues.get(i));
		return sqlObj;
	}

	/**
	 * Returns the hour after the latest DATEHOUR in CON_SAMPLE_SUM_<id>, which is the exclusive
	 * end of trended data. For example, a latest hour of 09:00 gives 10:00. An empty table makes
	 * max return null, and 0 is returned.
	 */
	private long getLastTrendedTime(Integer monitoredDatabaseId) {
		String sql = "select max(DATEHOUR) from CON_SAMPLE_SUM_" + monitoredDatabaseId;
		Timestamp lastTrendedTs = getJdbcTemplate().queryForObject(sql, Timestamp.class);
		if (lastTrendedTs != null)
			return lastTrendedTs.getTime() + 3600000L;
		return 0;
	}

	/**
	 * Splits the request into an hourly summary window and up to two ten-minute windows around it.
	 * The summary window starts on the first whole hour at or after the ten-minute-cut start. It
	 * ends at the earlier of the trending cutoff and the hour mark of the ten-minute-cut end.
	 */
	private long[] getTimeRanges(Integer monitoredDatabaseId, long from, long to) {
		boolean hasSummRange = false;
		long conssTenMinFromTime = 0;
		long conssTenMinToTime = 0;
		long summFromTime = 0;
		long summToTime = 0;
		long conssHourFromTime = 0;
		long conssHourToTime = 0;
		long to10miSec = DateTimeUtils.truncateToTenMinuteBoundary(to);
		long from10miSec = DateTimeUtils.truncateToTenMinuteBoundary(from);
		long to1hSec = DateTimeUtils.truncateToTopOfHour(to10miSec);
		long from1hSec = DateTimeUtils.truncateToTopOfHour(from10miSec);
		// A start that is not on the hour moves up to the next hour. For example, cut ends of
		// 09:20 and 13:40 with hour marks 09:00 and 13:00 and a cutoff of 12:00 give summary
		// 10:00-12:00, head 09:20-10:00 and tail 12:00-13:40.
		if (from1hSec != from10miSec)
			from1hSec += 3600000L;
		// A summary window needs at least one whole hour between the moved-up start and the end
		// hour mark, plus trended data past that start. Otherwise the whole range comes from
		// ten-minute data.
		if (to1hSec > from1hSec) {
			long trendingCutoff = getLastTrendedTime(monitoredDatabaseId);
			// The summary window ends at the last trended hour plus one hour, or at the top of the
			// end hour if earlier, so the tail of the range comes from ten-minute data.
			if (trendingCutoff > from1hSec) {
				hasSummRange = true;
				summFromTime = from1hSec;
				summToTime = Math.min(trendingCutoff, to1hSec);
			}
		}
		// The head and tail are set only when non-empty. Otherwise they stay 0, which both SQL
		// builders read as absent.
		if (hasSummRange) {
			if (from10miSec < summFromTime) {
				conssTenMinFromTime = from10miSec;
				conssTenMinToTime = summFromTime;
			}
			if (summToTime < to10miSec) {
				conssHourFromTime = summToTime;
				conssHourToTime = to10miSec;
			}
		}
		else {
			conssTenMinFromTime = from10miSec;
			conssTenMinToTime = to10miSec;
		}
		// The order is fixed as head start/end, summary start/end, tail start/end, because callers
		// index into the array by position.
		long[] timeRanges = new long[] { conssTenMinFromTime, conssTenMinToTime, summFromTime, summToTime,
				conssHourFromTime, conssHourToTime };
		return timeRanges;
	}

	/**
	 * Mutable holder that rebuilds one statement from its ordered text pieces, with attributes
	 * taken from its first row. Both text readers use it.
	 */
	private static class SQLStatement
	{
		/**
		 * Becomes true only when a non-empty piece is appended, so getText returns empty text for
		 * a statement with no real pieces.
		 */
		private boolean hasText = false;
		private StringBuffer textBuf = new StringBuffer();
		private int statementStart, statementEnd, lineNumber;
		private String pName;
		private boolean truncated;

		SQLStatement() {
			super();
		}

		void setAttributes(int statementStart, int statementEnd, int lineNumber, String pName, String truncated) {
			this.statementStart = statementStart;
			this.statementEnd = statementEnd;
			this.lineNumber = lineNumber;
			this.pName = pName;
			// Only an exact Y marks truncation; null, lower-case y or any other value means not
			// truncated.
			this.truncated = (truncated != null && truncated.equals("Y"));
		}

		int getStatementStart() {
			return statementStart;
		}

		int getStatementEnd() {
			return statementEnd;
		}

		int getLineNumber() {
			return lineNumber;
		}

		String getPName() {
			return pName;
		}

		boolean isTruncated() {
			return truncated;
		}

		void appendText(String sqlTxt) {
			if (!StringUtils.isEmpty(sqlTxt))
			{
				this.textBuf.append(sqlTxt);
				this.hasText = true;
			}
		}

		boolean hasText() {
			// A statement with no text but a non-empty PNAME still counts as having text, so the
			// one-hash reader returns an SQLText with empty text for it.
			return hasText || !StringUtils.isEmpty(pName);
		}

		// Strip a trailing null terminator
		String  getText() {
			String returnText = "";
			if (hasText) {
				returnText = textBuf.toString();
				// Only one trailing NUL is removed, and only from the joined text, not from each
				// piece. For example, select 1 followed by NUL becomes select 1.
				if (returnText.endsWith(NULL_TERMINATOR)) {
					returnText = returnText.substring(0, returnText.length() - 1);
				}
			}
			return returnText;
		}
	}

	@Override
	public List<SQLExample> getSQLExamples(Integer monDBId, Long sqlHash)
	{
		// Rows are ordered by rank, example hash and piece, so each example's pieces are adjacent
		// and in sequence for SQLExampleResultSetExtractor.
		String sqlQuery = "select SQLHASH, EXAMPLE_SQLHASH, PIECE, EXAMPLE_RANK, EXAMPLE_SQL, TRUNCATED, D from CONST_EXAMPLE_"
				+ monDBId + " where SQLHASH=? order by EXAMPLE_RANK, EXAMPLE_SQLHASH, PIECE ASC";
		Object[] bindValues = new Object[] { sqlHash };
		return getJdbcTemplate().query(sqlQuery, bindValues, new SQLExampleResultSetExtractor());
	}

	@Override
	public SQLExample getSQLExample(Integer monDBId, Long sqlHash, Long exampleSqlHash)
	{
		String sqlQuery = "select SQLHASH, EXAMPLE_SQLHASH, PIECE, EXAMPLE_RANK, EXAMPLE_SQL, TRUNCATED, D from CONST_EXAMPLE_"
				+ monDBId + " where SQLHASH=? and EXAMPLE_SQLHASH=? order by PIECE ASC";
		Object[] bindValues = new Object[] { sqlHash, exampleSqlHash };
		List<SQLExample> list = getJdbcTemplate().query(sqlQuery, bindValues, new SQLExampleResultSetExtractor());
		// No rows gives null; otherwise the first extracted example is returned.
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Reports whether CON_SQL_MAP_<id> has any row for the hash. A hash that does not parse as a
	 * long returns false without a query; otherwise the parsed number is bound.
	 */
	public boolean isPostgreSqlHashMatched(String hash, Integer monitoredDatabaseId) {
		final String SQL_GET_POSTGRESQL_MATCH_TYPE = GET_MATCH_TYPE.replace("@DBID", monitoredDatabaseId.toString());
		try {
			hash = Long.parseLong(hash) + "";
		} catch (NumberFormatException e) {
			return false;
		}
		Object[] bindValues = new Object[] {Long.parseLong(hash)};
		Integer matchType = getJdbcTemplate().queryForObject(SQL_GET_POSTGRESQL_MATCH_TYPE, Integer.class, bindValues);
		// count(*) always returns one row, so matchType is never null here.
		return matchType > 0 ? true : false;
	}
}
