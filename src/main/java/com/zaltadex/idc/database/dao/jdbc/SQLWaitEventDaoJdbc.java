/*
 * Stores sampled SQL wait events and their per-thread details in per-database repository tables,
 * and keeps the catalog of wait event types plus the map from reported event identifiers (VIDs) to
 * internal type IDs. initDao builds the SQL text, with the database ID appended to table names,
 * into instance fields that every later method reads, so it has to run before any query or insert.
 * Batch inserts bind rows through inner BatchPreparedStatementSetter classes. Most lookups are
 * memoized in named Spring caches, most of them keyed by database ID; clearCache and flushCache
 * empty them. lookupEventTypeMap can insert new type and mapping rows when a VID is unknown.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLWaitEventDao;
import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.domain.FileeType;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SQLWaitEventDaoJdbc extends AbstractDaoJdbc implements SQLWaitEventDao {

	private String insertEventSQL;

	private String insertEventThreadSQL;

	private String getExcludedEventTypeListSQL;

	private String isEventTypeExcludedByDefaultSQL;

	private String isEventTypeExcludedSQL;

	private String selectEventTypeSQL;

	private String insertEventTypeSQL;

	private String updateEventTypeSQL;

	private String insertEventTypeMapSQL;

	private String deleteEventTypeMapSQL;

	private String selectEventTypeMapSQL;

	private String selectExternalEventIDByNameSQL;

	private String selectExternalEventIDByNameLikeSQL;

	private String selectExternalEventIDByFileeSQL;

	private String selectExternalEventIDByBlockeeSQL;

	private String selectEventNameByExternalIdSQL;

	/**
	 * Key prefix passed to the key generator when a new event type ID is created.
	 */
	private static final String CONEV_TABLE_PREFIX = "CONEV";
	/**
	 * Together with the table name and WHERE_QUERY_PART this selects the plan hash from the newest
	 * row, by TIMESTAMP descending, for one SQLHASH; ROW_NUM = 1 keeps at most one row.
	 */
	private static final String SELECT_QUERY_PART = " select PLAN_HASH_VALUE from ( SELECT  ROW_NUMBER() OVER(ORDER BY TIMESTAMP desc) AS ROW_NUM "
			+ ",cps.PLAN_HASH_VALUE , cps.SQLHASH FROM ";
	private static final String WHERE_QUERY_PART = " cps WHERE cps.SQLHASH = :SQLHASH) a  where a.ROW_NUM = 1 ";

	@Override
	protected void initDao() throws Exception {

		String insertHint = "";
		String tableHint = "";

		// Oracle takes the hint right after INSERT, while other repository types take it after the
		// table name; for database ID 5 and hint H this gives "INSERT H INTO CONSW_5 (" versus
		// "INSERT INTO CONSW_5 H (". An empty hint leaves both parts empty.
		String confswInsertHint = getRepoHint(Parameter.CONSW_INSERT_HINT);
		if (StringUtils.hasText(confswInsertHint)) {
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
				insertHint = " " + confswInsertHint;
			} else {
				tableHint = " " + confswInsertHint;
			}
		}

		// @formatter:off
		StringBuilder sb = new StringBuilder();
		// Twenty columns and twenty placeholders; their order must match parameter indexes 1 to 20
		// in SQLWaitEventBatchPreparedStatementSetter.setValues.
		sb.append("INSERT").append(insertHint).append(" INTO CONSW_").append(getDatabaseId()).append(tableHint).append(" (")
				.append("XCUW, ")
				.append("IXOY, ")
				.append("PWMY, ")
				.append("IZHO, ")
				.append("KXPI, ")
				.append("IDSQ, ")
				.append("KQTZ, ")
				.append("KEEQ, ")
				.append("UDPW, ")
				.append("VDSI, ")
				.append("DBML, ")
				.append("RMAL, ")
				.append("MDCP, ")
				.append("BLEE, ")
				.append("BLER, ")
				.append("ORPH, ")
				.append("HGOB, ")
				.append("CTFL, ")
				.append("QP, ")
				.append("D) ")
				.append(" VALUES ")
				.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		insertEventSQL = sb.toString();

		sb = new StringBuilder();
		// Returns VIDs of types flagged F = 'N' outside the DERIVED group; NULL groups need the
		// explicit IS NULL test because NULL <> 'DERIVED' is not true in SQL.
		sb.append("SELECT M.VID FROM CONEV_").append(getDatabaseId()).append(" E, CONEV_MAP_").append(getDatabaseId()).append(" M ")
				.append("WHERE E.ID = M.ID AND E.F = 'N' ")
				.append("AND (E.GRP IS NULL OR E.GRP <> 'DERIVED')");

		getExcludedEventTypeListSQL = sb.toString();

		sb = new StringBuilder();
		// Reads a shared table without the database ID suffix, matched on both event name and
		// database type.
		sb.append("SELECT COUNT(EVENTNAME) FROM CONEXCLUDE_EVENTS WHERE EVENTNAME = ? AND DB_TYPE = ?");

		isEventTypeExcludedByDefaultSQL = sb.toString();

		sb = new StringBuilder();
		// MIN over no matching rows still yields one row holding NULL, so lookupEventType returns
		// null for an unknown name instead of throwing.
		sb.append("SELECT MIN(ID) FROM CONEV_").append(getDatabaseId()).append(" WHERE NAME = ?");

		selectEventTypeSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("INSERT INTO CONEV_").append(getDatabaseId()).append(" ")
				.append("(ID, NAME, P, S, T, V, GRP, BLOCKEE, FILEE, F) VALUES ")
				.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		insertEventTypeSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("INSERT INTO CONEV_MAP_").append(getDatabaseId()).append(" (VID, ID) VALUES (?, ?)");

		insertEventTypeMapSQL = sb.toString();

		sb = new StringBuilder();
		// No WHERE clause: every mapping row for this database is removed.
		sb.append("DELETE FROM CONEV_MAP_").append(getDatabaseId());

		deleteEventTypeMapSQL = sb.toString();

		sb = new StringBuilder();
		// Same MIN behaviour: an unmapped VID gives null, which lookupEventTypeMap uses to start
		// its fallbacks.
		sb.append("SELECT MIN(ID) FROM CONEV_MAP_").append(getDatabaseId()).append(" WHERE VID = ?");

		selectEventTypeMapSQL = sb.toString();

		sb = new StringBuilder();
		// Column order must match indexes 1 to 7 in
		// SQLWaitEventThreadBatchPreparedStatementSetter.setValues.
		sb.append("INSERT INTO CONSW_EC_").append(getDatabaseId()).append(" (VDSI, KEEQ, ECID, BLOCKED, WAITTIME, WAITRESOURCE, D) ")
				.append(" VALUES ").append(" (?, ?, ?, ?, ?, ?, ?)");

		insertEventThreadSQL = sb.toString();

		sb = new StringBuilder();
		// A count above zero means the type row has F = 'N', the value insertEventType writes when
		// excluded is true.
		sb.append("SELECT COUNT(ID) FROM CONEV_").append(getDatabaseId()).append(" WHERE ID = ? AND F = 'N'");

		isEventTypeExcludedSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("SELECT t2.VID FROM CONEV_").append(getDatabaseId()).append(" t1, CONEV_MAP_").append(getDatabaseId())
				.append(" t2 WHERE t1.ID = t2.ID AND t1.NAME = ?");

		selectExternalEventIDByNameSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("SELECT t2.VID FROM CONEV_").append(getDatabaseId()).append(" t1, CONEV_MAP_").append(getDatabaseId())
				.append(" t2 WHERE t1.ID = t2.ID AND t1.NAME LIKE ?");

		selectExternalEventIDByNameLikeSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("SELECT t2.VID AS VID, t1.FILEE AS FILEE FROM CONEV_").append(getDatabaseId()).append(" t1, CONEV_MAP_")
				.append(getDatabaseId()).append(" t2 WHERE t1.ID = t2.ID AND t1.FILEE <> 'N'");

		selectExternalEventIDByFileeSQL = sb.toString();

		sb = new StringBuilder();
		sb.append("SELECT t2.VID FROM CONEV_").append(getDatabaseId()).append(" t1, CONEV_MAP_").append(getDatabaseId())
				.append(" t2 WHERE t1.ID = t2.ID AND t1.BLOCKEE = ?");

		selectExternalEventIDByBlockeeSQL = sb.toString();

		sb = new StringBuilder();
		// The subquery picks the lowest type ID mapped to the VID; when none is mapped no row
		// comes back and getEventNameByExternalId returns null.
		sb.append("SELECT NAME FROM CONEV_").append(getDatabaseId())
				.append(" WHERE ID=(SELECT MIN(ID) FROM CONEV_MAP_").append(getDatabaseId()).append(" WHERE VID=?)");
		selectEventNameByExternalIdSQL = sb.toString();

		sb = new StringBuilder();
		// F changes only when it is currently 'Y'; a type already at 'N' stays excluded whatever
		// value is bound.
		sb.append("UPDATE CONEV_").append(getDatabaseId()).append(" SET P=?, S=?, T=?, V=?, GRP=?, BLOCKEE=?, FILEE=?, F=")
				.append("(CASE WHEN F='Y' THEN ? ELSE F END)").append(" WHERE ID=?");

		updateEventTypeSQL = sb.toString();
	}

	@Override
	protected void flushCache() {
		// Empties the same six caches that clearCache evicts.
		clearCache("isEventTypeExcludedCache", "isEventTypeExcludedByDefaultCache",
				"getExcludedEventTypeListCache", "getExternalEventIdsByCache",
				"lookupEventTypeMapCache", "getQuickPollQueryCache");
	}

	@Override
	public void quickPollStarting() {
		// do nothing
	}

	@Override
	public void clearQuickPollQueryCache() {
		clearCache("getQuickPollQueryCache");
	}

	@Override
	public void insertSQLWaitEventBatch(List<SQLWaitEvent> sqlWaitEvents) {
		// The batch size is the list size, so setValues is called for indexes 0 to size - 1.
		int batchSize = sqlWaitEvents.size();
		int[] stats = getJdbcTemplate().batchUpdate(insertEventSQL,
				new SQLWaitEventBatchPreparedStatementSetter(sqlWaitEvents, batchSize));

		verifyBatchInsertResults(stats, batchSize);
	}

	private class SQLWaitEventBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
		private List<SQLWaitEvent> sqlWaitEventList;

		private int batchSize;

		public SQLWaitEventBatchPreparedStatementSetter(List<SQLWaitEvent> sqlWaitEventList, int batchSize) {
			this.sqlWaitEventList = sqlWaitEventList;
			this.batchSize = batchSize;
		}

		@Override
		public int getBatchSize() {
			return batchSize;
		}

		@Override
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			// i is the 0-based batch index while JDBC parameter indexes start at 1.
			SQLWaitEvent item = sqlWaitEventList.get(i);
			setLong(ps, 1, item.getDbUsernameID());
			setLong(ps, 2, item.getOsUsernameID());
			setLong(ps, 3, item.getMachineNameID());
			setLong(ps, 4, item.getSqlHash());
			setLong(ps, 5, item.getPrimary());
			setLong(ps, 6, item.getSecondary());
			setLong(ps, 7, item.getTertiary());
			setLong(ps, 8, item.getWaitEventID());
			setLong(ps, 9, item.getProgramNameID());
			ps.setString(10, item.getSessionID());
			setLong(ps, 11, item.getModuleID());
			setLong(ps, 12, item.getActionID());
			setLong(ps, 13, item.getClientInfoID());
			setLong(ps, 14, item.getBlockee());
			setLong(ps, 15, item.getBlocker());
			setLong(ps, 16, item.getPlanHash());
			setLong(ps, 17, item.getObjectID());
			setLong(ps, 18, item.getFileID());

			setLong(ps, 19, item.getInterval());

			// D
			ps.setTimestamp(20, item.getTimestamp());

		}
	}

	@Override
	public void insertSQLWaitEventThreadBatch(List<SQLWaitEventThread> sqlWaitEventThreads) {
		int batchSize = sqlWaitEventThreads.size();
		int[] stats = getJdbcTemplate().batchUpdate(insertEventThreadSQL,
				new SQLWaitEventThreadBatchPreparedStatementSetter(sqlWaitEventThreads, batchSize));
		verifyBatchInsertResults(stats, batchSize);
	}

	private class SQLWaitEventThreadBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
		private List<SQLWaitEventThread> sqlWaitEventThreadList;

		private int batchSize;

		public SQLWaitEventThreadBatchPreparedStatementSetter(List<SQLWaitEventThread> sqlWaitEventThreadList, int batchSize) {
			this.sqlWaitEventThreadList = sqlWaitEventThreadList;
			this.batchSize = batchSize;
		}

		@Override
		public int getBatchSize() {
			return batchSize;
		}

		@Override
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			SQLWaitEventThread item = sqlWaitEventThreadList.get(i);

			// Passing an explicit SQL type with setObject lets a null field be bound as a typed
			// NULL.
			ps.setObject(1, item.getSessionID(), Types.VARCHAR);
			ps.setObject(2, item.getWaitEventID(), Types.BIGINT);
			ps.setObject(3, item.getContextID(), Types.SMALLINT);
			ps.setObject(4, item.getBlocked(), Types.SMALLINT);
			ps.setObject(5, item.getWaitTime(), Types.BIGINT);
			ps.setObject(6, item.getWaitResource(), Types.VARCHAR);
			ps.setObject(7, item.getTimestamp(), Types.TIMESTAMP);
		}
	}

	@Override
    @Cacheable(cacheNames="getQuickPollQueryCache", key="{#root.target.getDatabaseId(), #p0, #p1, #p2, #p3, #p4}")
	public String getQuickPollQuery(final String sql, final String excludedColumn, final boolean numericIds, final String tailClause,
			final String andClause) {

		// Builds the query in a fixed order: the caller's SQL, then the NOT IN exclusion, then the
		// AND clause, then the tail clause. The cached string is reused for equal arguments until
		// the cache is cleared.
		StringBuilder sb = new StringBuilder(sql);

		if (StringUtils.hasText(excludedColumn)) {
			final List<String> excludedEventTypeList = getExcludedEventTypeList();

			// With no excluded column, or an empty exclusion list, no NOT IN clause is added.
			if (excludedEventTypeList != null && !excludedEventTypeList.isEmpty()) {
				Iterator<String> i = excludedEventTypeList.iterator();
				sb.append(" AND ").append(excludedColumn).append(" NOT IN (");
				while (i.hasNext()) {
					// For excluded VIDs 7 and 9 and column C this appends " AND C NOT IN (7, 9)"
					// when numericIds is true, or " AND C NOT IN ('7', '9')" when it is false.
					if (!numericIds) {
						sb.append('\'').append(i.next()).append('\'');
					} else {
						sb.append(i.next());
					}
					if (i.hasNext()) {
						sb.append(", ");
					}
				}

				sb.append(')');
			}
		}

		String clause = andClause;
		if (StringUtils.hasText(clause)) {
			// The check is on the trimmed, upper-cased text: "x = 1" becomes " AND x = 1", while
			// "and x = 1" is appended as " and x = 1" without a second AND.
			boolean prefixand = !clause.trim().toUpperCase().startsWith("AND ");
			if (prefixand) {
				sb.append(" AND");
			}
			sb.append(' ').append(clause.trim());
		}

		clause = tailClause;
		if (StringUtils.hasText(clause)) {
			// The tail clause is appended last so it follows every filter.
			sb.append(' ').append(clause.trim());
		}

		return sb.toString();
	}

	@Override
    @Cacheable(cacheNames="getExcludedEventTypeListCache", key="{#root.methodName, #root.target.getDatabaseId()}")
	public List<String> getExcludedEventTypeList() {
		JdbcTemplate jdbcTemplate = getJdbcTemplate();
		return jdbcTemplate.queryForList(getExcludedEventTypeListSQL, String.class);
	}

	@Override
    @Cacheable(cacheNames="isEventTypeExcludedByDefaultCache", key="{#p0, #p1}")
	public boolean isEventTypeExcludedByDefault(String eventName, String dbType) {
		int result = SpringJdbcUtils.queryForInt(getJdbcTemplate(), isEventTypeExcludedByDefaultSQL, new Object[] { eventName, dbType });
		// Any matching row in the defaults table counts as excluded by default.
		return result > 0;
	}

	@Override
    @Cacheable(cacheNames="isEventTypeExcludedCache", key="{#root.target.getDatabaseId(), #p0}")
	public boolean isEventTypeExcluded(Long eventTypeId) {
		int result = SpringJdbcUtils.queryForInt(getJdbcTemplate(), isEventTypeExcludedSQL, new Object[] { eventTypeId });
		return result > 0;
	}

	@Override
	public int deleteEventTypeMap() {
		return getJdbcTemplate().update(deleteEventTypeMapSQL);
	}

	@Override
    @Cacheable(cacheNames="lookupEventTypeMapCache", key="{#root.target.getDatabaseId(), #p0, #p1}")
	public Long lookupEventTypeMap(String vid, DatabaseType type) {
		// Resolution order: the exact VID in the map, then the VID's part before its first '.',
		// then a type whose name equals the VID, and last a newly inserted type. For "abc.def" the
		// map is searched for "abc.def" and then for "abc".
		Long result = getJdbcTemplate().queryForObject(selectEventTypeMapSQL, new Object[] { vid }, Long.class);
		if (result == null) {
			int index = vid.indexOf('.');
			// index > 0 skips the prefix step when there is no '.' or the VID starts with one.
			if (index > 0) {
				String name = vid.substring(0, index);
				if (StringUtils.hasText(name)) {
					result = getJdbcTemplate().queryForObject(selectEventTypeMapSQL, new Object[] { name }, Long.class);
				}

				if (result == null) {
					logger.trace("Failed to find wait event ID using VID [{}] or VID [{}].", vid, name);
				} else {
					logger.trace("Failed to find wait event ID with VID [{}] but found wait event ID [{}] using VID [{}].", vid, result, name);
				}

			}

			// A hit on the prefix inserts no mapping for the full VID; only the cache keeps that
			// result.
			if (result == null) {
				Long id = lookupEventType(vid);
				if(id != null) {
					result = id;
				} else {
					// The new type is named after the full VID, and its blockee flag and group
					// depend on the database type.
					EventType target = new EventType(vid);
					
					switch (type) {
						case AZURESQLDB:
						case AZURESQLMI:
						case SQLSERVER:
							// Lock waits are recognised by VID prefix: "LCK_M_" on SQL Server and
							// Azure types, "Lock:" on PostgreSQL; other types stay not blockee.
							target.setBlockee(vid.startsWith("LCK_M_"));
							
							if(target.getName().startsWith("HADR_")) {
								target.setGroup("HADR");
							}
							
							break;
						case POSTGRESQL:
							target.setBlockee(vid.startsWith("Lock:"));
							break;
						default:
							break;
					}
					
					// The exclusion flag comes from the defaults table, looked up with the
					// DatabaseType name as the database type.
					result = insertEventType(target, isEventTypeExcludedByDefault(vid, type.toString()));
				}
				
				
				// The full VID is mapped whether the ID came from an existing type or a new one,
				// so the next lookup succeeds on the first query.
				insertEventTypeMap(vid, result);
				logger.trace("Inserted new unrecognized event type mapping for vid [{}] and id [{}]", vid, result);
			}
		}

		// Spring's Assert.notNull throws IllegalArgumentException if no ID was found.
		Assert.notNull(result, "wait event ID should never be null here");

		return result;
	}

	@Override
	public int insertEventTypeMap(String vid, Long id) {
		return getJdbcTemplate().update(insertEventTypeMapSQL, new Object[] { vid, id });
	}

	@Override
	public void insertEventTypeMapBatch(Map<String, Long> eventTypeMap) {
		// The setter walks the entry iterator, and the batch ends when setValuesIfAvailable
		// returns false, so no batch size is given up front.
		int[] results = getJdbcTemplate().batchUpdate(insertEventTypeMapSQL,
				new EventTypeMapBatchPreparedStatementSetter(eventTypeMap.entrySet().iterator()));
		// The expected count is the number of map entries.
		verifyBatchInsertResults(results, eventTypeMap.size());
	}

	private class EventTypeMapBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

		private Iterator<Map.Entry<String, Long>> eventTypeMapIterator;

		public EventTypeMapBatchPreparedStatementSetter(Iterator<Map.Entry<String, Long>> eventTypeMapIterator) {
			this.eventTypeMapIterator = eventTypeMapIterator;
		}

		@Override
		protected boolean setValuesIfAvailable(PreparedStatement ps, int i) throws SQLException {
			// Returning false tells Spring the batch is complete; entries are bound as VID then
			// ID.
			if (eventTypeMapIterator.hasNext()) {
				Map.Entry<String, Long> entry = eventTypeMapIterator.next();
				ps.setObject(1, entry.getKey());
				ps.setObject(2, entry.getValue());

				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public Long lookupEventType(String eventTypeName) {
		return getJdbcTemplate().queryForObject(selectEventTypeSQL, new Object[] { eventTypeName }, Long.class);
	}

	@Override
	public Long insertEventType(EventType eventType, boolean excluded) {

		// Gets a new key for the event type table and delegates to the overload that takes an
		// explicit ID.
		Long id = getKeyGeneratorDao().generateKey(CONEV_TABLE_PREFIX);

		return insertEventType(id, eventType, excluded);
	}

	@Override
	public Long insertEventType(Long id, EventType eventType, boolean excluded) {

		// Only eventType is checked here; id is bound as given.
		Assert.notNull(eventType, "Event type parameter must not be null!");

		// Values follow the column order ID, NAME, P, S, T, V, GRP, BLOCKEE, FILEE, F. Blockee
		// becomes "Y" or "N", a missing file type becomes the Not_File ID, and excluded = true
		// writes F = 'N'.
		JdbcTemplate jdbcTemplate = getJdbcTemplate();

		// @formatter:off
		jdbcTemplate.update(insertEventTypeSQL, new Object[] {
				id, 
				eventType.getName(), 
				eventType.getPrimary(), 
				eventType.getSecondary(),
				eventType.getTertiary(), 
				eventType.getV(), 
				eventType.getGroup(), 
				eventType.isBlockee()? "Y" : "N", 
				eventType.getFile() != null? eventType.getFile().getId() : FileeType.Not_File.getId(), 
				excluded? "N" : "Y"
				});
		// @formatter:on

		return id;
	}

	@Override
	public void updateEventType(Long id, EventType eventType) {
		Assert.notNull(id, "Event type id parameter must not be null!");
		Assert.notNull(eventType, "Event type parameter must not be null!");
		
		// A wait class of "idle", in any case, binds 'N' for F, which the UPDATE applies only
		// where F is currently 'Y'.
		boolean isIdleEvent = "idle".equalsIgnoreCase(eventType.getWaitClass());
		// @formatter:off
		getJdbcTemplate().update(
				updateEventTypeSQL, 
				new Object[] {
						eventType.getPrimary(), 
						eventType.getSecondary(),
						eventType.getTertiary(),
						eventType.getV(),
						eventType.getGroup(), 
						eventType.isBlockee()? "Y" : "N", 
						eventType.getFile() != null? eventType.getFile().getId() : FileeType.Not_File.getId(),
						isIdleEvent? "N" : "Y",
						id
				});
		// @formatter:on
	}

	@Override
    @Cacheable(cacheNames="getExternalEventIdsByCache", key="{#root.methodName, #root.target.getDatabaseId(), #p0}")
	public List<String> getExternalEventIdsByName(String name) {
		return getJdbcTemplate().queryForList(selectExternalEventIDByNameSQL, new Object[] { name }, String.class);
	}

	@Override
	public String getEventNameByExternalId(String externalId) {
		String result = null;
		try {
			// EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException, so
			// both no row and several rows give null.
			result = getJdbcTemplate().queryForObject(selectEventNameByExternalIdSQL, new Object[] { externalId }, String.class);
		} catch (IncorrectResultSizeDataAccessException ex) {
			// swallow
		}
		return result;
	}
	
	@Override
    @Cacheable(cacheNames="getExternalEventIdsByCache", key="{#root.methodName, #root.target.getDatabaseId(), #p0}")
	public List<String> getExternalEventIdsByNameLike(String namePattern) {
		return getJdbcTemplate().queryForList(selectExternalEventIDByNameLikeSQL, new Object[] { namePattern }, String.class);
	}

	@Override
    @Cacheable(cacheNames="getExternalEventIdsByCache", key="{#root.methodName, #root.target.getDatabaseId()}")
	public Map<String, FileeType> getExternalEventIdsByFilee() {
		return getJdbcTemplate().query(selectExternalEventIDByFileeSQL, new ResultSetExtractor<Map<String, FileeType>>() {

			@Override
			public Map<String, FileeType> extractData(ResultSet rs) throws SQLException {
				// When one VID appears in several rows, put keeps the last row read.
				Map<String, FileeType> external = new HashMap<String, FileeType>();
				while (rs.next()) {
					FileeType f = FileeType.getEnumById(rs.getString("FILEE"));
					external.put(rs.getString("VID"), f);

				}
				// Map.copyOf returns an unmodifiable map, so callers cannot alter the cached
				// result.
				return Map.copyOf(external);
			}
		});
	}

	@Override
    @Cacheable(cacheNames="getExternalEventIdsByCache", key="{#root.methodName, #root.target.getDatabaseId(), #p0}")
	public List<String> getExternalEventIdsByBlockee(boolean blockee) {
		// The flag is stored as 'Y' or 'N' text, so the boolean is turned into that form before
		// binding.
		return getJdbcTemplate().queryForList(selectExternalEventIDByBlockeeSQL, new Object[] { blockee ? "Y" : "N" }, String.class);
	}

	@Override
	@CacheEvict(cacheNames={"isEventTypeExcludedCache", "isEventTypeExcludedByDefaultCache",
			"getExcludedEventTypeListCache", "getExternalEventIdsByCache",
			"lookupEventTypeMapCache", "getQuickPollQueryCache"}, allEntries=true)
	public void clearCache() {
		// The @CacheEvict annotation does the eviction; the body only logs.
		logger.trace("Clearing cache for eventTypeExcludedCache, eventTypeExcludedByDefaultCache"
				+ ", excludedEventTypeListCache, externalEventIdsByCache, lookupEventTypeMapCache, quickPollQueryCache");
	}
	
	/**
	 * Returns the trimmed hint only when SQLStatsDaoJdbc.isValidHint accepts it for the repository
	 * type; a missing or rejected value gives "", so initDao builds the insert without a hint.
	 */
	private String getRepoHint(Parameter parameter) {
		Object value = getParameterService().getRepositoryParameterValue(parameter);
		if (value != null) {
			String hint = value.toString().trim();
			if (SQLStatsDaoJdbc.isValidHint(getRepositoryDatabaseType(), hint)) {
				return hint;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

    @Override 
	public Long getPlanHashValue(Long sqlHash,String tableName) {
		StringBuilder sb = new StringBuilder();
		// A named-parameter template over the same DataSource is made on each call to bind
		// :SQLHASH.
		NamedParameterJdbcTemplate namedjdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate().getDataSource());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SQLHASH", sqlHash);

		// The table name is joined straight to the database ID, so "T_" with database ID 5 reads
		// from T_5.
		sb.append(SELECT_QUERY_PART).append(tableName).append(getDatabaseId()).append(WHERE_QUERY_PART);
		try {
			Long planHash = namedjdbcTemplate.queryForObject(sb.toString(), params, Long.class);
			return planHash;
		} catch (EmptyResultDataAccessException ex) {
			return null;
		}
    }
}
