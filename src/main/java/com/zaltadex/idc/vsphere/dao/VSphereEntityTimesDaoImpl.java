/*
 * Reads and writes CONV_ENTITY_TIMES rows keyed by ENTITY_ID through the JdbcTemplate from
 * AbstractRepositoryDao. Each row holds the oldest and latest detail dates and the latest
 * ten-minute, hour and day dates. The three since-last queries pick entities whose detail data has
 * moved at least one full period past their last recorded period date. The updateLatest setters
 * move those period dates. getLatestDetailDate results are cached in the entityTimes cache by
 * entity id. Every method that writes LATEST_DETAIL_DATE, inserts or deletes rows evicts those
 * ids, by annotation for a single id and through the cacheManager for id collections.
 */
package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.metrics.data.ConvEntityTime;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectUpdateSemanticsDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

public class VSphereEntityTimesDaoImpl extends AbstractRepositoryDao implements VSphereEntityTimesDao {

	/**
	 * Shared by the single-id and batch updates, so its order (date first, then id) must match
	 * both the args arrays and the batch setter's parameter indexes 1 and 2.
	 */
	private static final String UPDATE_DETAIL_DATE_SQL = "update CONV_ENTITY_TIMES set LATEST_DETAIL_DATE=? where ENTITY_ID=?";
    private static final String GET_ALL_IDS_SQL = "select ENTITY_ID from CONV_ENTITY_TIMES";
    /**
     * This ? is not a bind parameter: deleteEntities replaces it with a literal comma-separated id
     * list.
     */
    private static final String DELETE_ENTITY_TIMES_SQL = "delete from CONV_ENTITY_TIMES where ENTITY_ID in (?)";
    /**
     * Gathers ids across the datacenter, cluster, host and VM tables for one server; each of the
     * four subqueries has its own placeholder, which is why the caller binds the same server id
     * four times.
     */
    private static final String GET_ALL_IDS_FOR_SERVER_ID = "select ENTITY_ID from CONV_ENTITY_TIMES where ENTITY_ID IN ( select ID from CONV_DATACENTER where SERVER_ID = ? union all " +
                           "select ID from CONV_CLUSTER where SERVER_ID = ? union all select ID from CONV_HOST  where SERVER_ID = ? union all select ID from CONV_VM  where SERVER_ID = ? )";
	private static final String GET_LATEST_DETAIL_DATE = "select LATEST_DETAIL_DATE from CONV_ENTITY_TIMES where ENTITY_ID = ?";
	
	/**
	 * Column list for every query read through ConvEntityTimeRowMapper, which looks each column up
	 * by name, so a column removed here makes mapRow throw SQLException.
	 */
	private static final String SELECT_ALL_COLUMNS = "select ENTITY_ID, OLDEST_DETAIL_DATE, LATEST_DETAIL_DATE, "
		+ "LATEST_TEN_MINUTE_DATE, LATEST_HOUR_DATE, LATEST_DAY_DATE";

	/**
	 * Used only for the manual evictions in updateLatestDetailDates and deleteEntities; when it is
	 * null those evictions are skipped.
	 */
	private CacheManager cacheManager;

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	/**
	 * Returns null instead of throwing when no row matches, logging the miss at trace level only.
	 */
	@Override
	public ConvEntityTime getConvEntityTime(Long entityId) {
		ConvEntityTime convEntityTime = null;
		try {
			Long[] args = {entityId};
			ConvEntityTimeRowMapper rowMapper = new ConvEntityTimeRowMapper();
			String sql = getConvEntityTimeSql();
			convEntityTime = getJdbcTemplate().queryForObject(sql, args, rowMapper);
		} catch (EmptyResultDataAccessException e) {
			 logger.trace("getConvEntityTime for entityId={} failed due to [{}]",
		    		entityId, e.getMessage());
		}
		return convEntityTime;
	}

	@Override
	public List<Long> getEntityTimeIds() {
		return getJdbcTemplate().queryForList(GET_ALL_IDS_SQL, Long.class);
	}

	@Override
	public List<Long> getEntityTimeIdsForServerId(Integer serverId) {
		Object[] args = {serverId, serverId, serverId, serverId};
		return getJdbcTemplate().queryForList(GET_ALL_IDS_FOR_SERVER_ID, args, Long.class);
	}

	/**
	 * Returns the JDBC update count, 0 when no row has this id; this column is not part of the
	 * cached value, so no eviction is needed.
	 */
	@Override
	public int updateOldestDetailDate(Long entityId, Timestamp date) {
		Object[] args = {date, entityId};
		String sql = getUpdateOldestDetailDateSql();
		return getJdbcTemplate().update(sql, args);
	}

	/**
	 * Evicts the cached latest detail date for the first parameter (#p0), so the next
	 * getLatestDetailDate call reads the new value from the table.
	 */
	@Override
	@CacheEvict(value="entityTimes", key="#p0")
	public int updateLatestDetailDate(Long entityId, Timestamp date) {
		Object[] args = {date, entityId};
		return getJdbcTemplate().update(UPDATE_DETAIL_DATE_SQL, args);
	}

	/**
	 * Index i pairs entityIds[i] with latestSampleTimes[i], a millisecond epoch time that the
	 * setter turns into a Timestamp. The batch size comes from entityIds, so latestSampleTimes
	 * must be at least as long. Eviction runs right after the batch and before result checking, so
	 * cached dates are dropped even when some rows were not updated.
	 */
	@Override
	public void updateLatestDetailDates(final Long[] entityIds, final Long[] latestSampleTimes) {
		LatestDetailDateBatchPreparedStatementSetter preparedStatementSetter = new LatestDetailDateBatchPreparedStatementSetter(entityIds, latestSampleTimes);
		int[] results = getJdbcTemplate().batchUpdate(UPDATE_DETAIL_DATE_SQL, preparedStatementSetter);
		cacheEvictEntityIds(entityIds);
		// A mismatch reported by the verifier is only logged, so a partial update never reaches
		// the caller as an exception.
		try {
			DaoUtils.verifyBatchInsertResults(results, entityIds.length);
		} catch (IncorrectUpdateSemanticsDataAccessException e) {
			logger.warn("Not all LATEST_DETAIL_DATES updated correctly in CONV_ENTITY_TIMES: {}", e.getMessage());
		}
	}

	/**
	 * Returns 0 when no row exists for entityId, since nothing here creates one; insertEntity is
	 * the call that adds a row.
	 */
	@Override
	public int updateLatestTenMinuteDate(Long entityId, Timestamp date) {
		Object[] args = {date, entityId};
		String sql = getUpdateLatestTenMinuteDateSql();
		return getJdbcTemplate().update(sql, args);
	}

	@Override
	public int updateLatestHourDate(Long entityId, Timestamp date) {
		Object[] args = {date, entityId};
		String sql = getUpdateLatestHourDateSql();
		return getJdbcTemplate().update(sql, args);
	}

	@Override
	public int updateLatestDayDate(Long entityId, Timestamp date) {
		Object[] args = {date, entityId};
		String sql = getUpdateLatestDayDateSql();
		return getJdbcTemplate().update(sql, args);
	}

	/**
	 * The id is concatenated into the statement text rather than bound, and only ENTITY_ID is
	 * given a value. The eviction drops any value cached for this id before the row existed.
	 */
	@Override
	@CacheEvict(value="entityTimes", key="#p0")
	public int insertEntity(Long entityId) {
		String sql = getInsertEntitySql(entityId);
		return getJdbcTemplate().update(sql);
	}
	
	/**
	 * True when at least one row has this id; a count is used rather than fetching the row.
	 */
	@Override
	public boolean getEntityRowExists(Long entityId) {
		String sql = getEntityExistsSql();
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, new Object[]{entityId});
		return (count > 0);
	}
	
	/**
	 * The cutoff is bound with an explicit TIMESTAMP type.
	 */
	@Override
	public List<ConvEntityTime> getEntityTimesSinceLastTenMinuteDate(Timestamp date) {
		String sql = getEntityTimesSinceLastTenMinuteDateSql();
		RowMapper<ConvEntityTime> rowMapper = new ConvEntityTimeRowMapper();
		Object[] args = new Object[]{date};
		int[] argTypes = new int[]{Types.TIMESTAMP};
		return getJdbcTemplate().query(sql, args, argTypes, rowMapper);
	}

	@Override
	public List<ConvEntityTime> getEntityTimesSinceLastHourDate(Timestamp date) {
		String sql = getEntityTimesSinceLastHourDateSql();
		RowMapper<ConvEntityTime> rowMapper = new ConvEntityTimeRowMapper();
		Object[] args = new Object[]{date};
		int[] argTypes = new int[]{Types.TIMESTAMP};
		return getJdbcTemplate().query(sql, args, argTypes, rowMapper);
	}

	@Override
	public List<ConvEntityTime> getEntityTimesSinceLastDayDate(Timestamp date) {
		String sql = getEntityTimesSinceLastDayDateSql();
		RowMapper<ConvEntityTime> rowMapper = new ConvEntityTimeRowMapper();
		Object[] args = new Object[]{date};
		int[] argTypes = new int[]{Types.TIMESTAMP};
		return getJdbcTemplate().query(sql, args, argTypes, rowMapper);
	}

	/**
	 * A null or empty list returns 0 without touching the database or cache, since the statement
	 * would otherwise read in (). Ids are joined as unboxed longs, for example [5, 7] gives in (5,
	 * 7), so a null element throws NullPointerException before any statement runs. Eviction
	 * happens before the delete executes.
	 */
	@Override
	public int deleteEntities(List<Long> entityIds) {
		String ids = "";
		if (entityIds == null || entityIds.isEmpty()) return 0;
		Iterator<Long> iterator = entityIds.iterator();
		StringBuffer buffer = new StringBuffer();
		while (iterator.hasNext()) {
			long id = iterator.next();
			buffer.append(id);
			if (iterator.hasNext()) {
				buffer.append(", ");
			}
		}
		ids = buffer.toString();
		// String.replace substitutes every ?, and the template holds exactly one.
		String sql = DELETE_ENTITY_TIMES_SQL.replace("?", ids);
		cacheEvictEntityIds(entityIds);
		return getJdbcTemplate().update(sql);
	}

	private String getConvEntityTimeSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SELECT_ALL_COLUMNS);
		buffer.append(" from CONV_ENTITY_TIMES");
		buffer.append(" where ENTITY_ID = ?");
		return buffer.toString();
	}
	
	/**
	 * For example, with LATEST_TEN_MINUTE_DATE at 12:00 and a cutoff of 12:30, a row qualifies
	 * once LATEST_DETAIL_DATE reaches 12:10; rows without a detail date never qualify.
	 */
	private String getEntityTimesSinceLastTenMinuteDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SELECT_ALL_COLUMNS)
			.append(" from CONV_ENTITY_TIMES ")
			.append("where LATEST_DETAIL_DATE IS NOT NULL ");
		if (DatabaseType.MYSQL == getRepositoryDatabaseType()) {
			buffer.append("and (LATEST_DETAIL_DATE >= DATE_ADD(LATEST_TEN_MINUTE_DATE, interval 10 minute) ")
			.append("or LATEST_TEN_MINUTE_DATE IS NULL) ");
		} else {
			// Here adding a number to a date adds that many days: 1.0/144 of a day is 1440/144 =
			// 10 minutes, the same step as the MySQL interval.
			buffer.append("and (LATEST_DETAIL_DATE >= LATEST_TEN_MINUTE_DATE + 1.0/144 or LATEST_TEN_MINUTE_DATE IS NULL) ");
		}
		// A row with no ten-minute date yet passes both this cutoff test and the step test above,
		// provided it has a detail date.
		buffer.append("and (LATEST_TEN_MINUTE_DATE < ? or LATEST_TEN_MINUTE_DATE IS NULL) ")
			.append("order by LATEST_TEN_MINUTE_DATE");
		return buffer.toString();
	}
	
	private String getEntityTimesSinceLastHourDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SELECT_ALL_COLUMNS)
			.append(" from CONV_ENTITY_TIMES ")
			.append("where LATEST_DETAIL_DATE IS NOT NULL ");
		if (DatabaseType.MYSQL == getRepositoryDatabaseType()) {
			buffer.append("and (LATEST_DETAIL_DATE >= DATE_ADD(LATEST_HOUR_DATE, interval 1 hour) ")
			.append("or LATEST_HOUR_DATE IS NULL) ");
		} else {
			// 1.0/24 of a day is one hour, matching the MySQL interval 1 hour.
			buffer.append("and (LATEST_DETAIL_DATE >= LATEST_HOUR_DATE + 1.0/24 or LATEST_HOUR_DATE IS NULL) ");
		}
		buffer.append("and (LATEST_HOUR_DATE < ? or LATEST_HOUR_DATE IS NULL) ")
			.append("order by LATEST_HOUR_DATE");
		return buffer.toString();
	}

	private String getEntityTimesSinceLastDayDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SELECT_ALL_COLUMNS)
			.append(" from CONV_ENTITY_TIMES ")
			.append("where LATEST_DETAIL_DATE IS NOT NULL ");
		if (DatabaseType.MYSQL == getRepositoryDatabaseType()) {
			buffer.append("and (LATEST_DETAIL_DATE >= DATE_ADD(LATEST_DAY_DATE, interval 1 day) ")
			.append("or LATEST_DAY_DATE IS NULL) ");
		} else {
			// Adding 1.0 moves the day date forward by one whole day.
			buffer.append("and (LATEST_DETAIL_DATE >= LATEST_DAY_DATE + 1.0 ")
				.append("or LATEST_DAY_DATE IS NULL) ");
			
		}
		// Rows never given a day date pass both this test and the step test, as long as
		// LATEST_DETAIL_DATE is set.
		buffer.append("and (LATEST_DAY_DATE < ? or LATEST_DAY_DATE IS NULL) ")
			.append("order by LATEST_DAY_DATE");
		return buffer.toString();
	}

	private String getInsertEntitySql(Long entityId) {
		return "insert into CONV_ENTITY_TIMES (ENTITY_ID) values (" + entityId + ")";
	}
	private String getUpdateOldestDetailDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("update CONV_ENTITY_TIMES")
			.append(" set OLDEST_DETAIL_DATE = ?")
			.append(" where ENTITY_ID = ?");
		return buffer.toString();
	}
	private String getUpdateLatestTenMinuteDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("update CONV_ENTITY_TIMES")
			.append(" set LATEST_TEN_MINUTE_DATE = ?")
			.append(" where ENTITY_ID = ?");
		return buffer.toString();
	}
	private String getUpdateLatestHourDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("update CONV_ENTITY_TIMES")
			.append(" set LATEST_HOUR_DATE = ?")
			.append(" where ENTITY_ID = ?");
		return buffer.toString();
	}	
	private String getEntityExistsSql() {
		return "select count(*) from CONV_ENTITY_TIMES where ENTITY_ID=?";
	}
	private String getUpdateLatestDayDateSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("update CONV_ENTITY_TIMES")
			.append(" set LATEST_DAY_DATE = ?")
			.append(" where ENTITY_ID = ?");
		return buffer.toString();
	}

	/**
	 * Nullable date columns come back as null Timestamps from getTimestamp, while getLong yields 0
	 * if ENTITY_ID were SQL NULL.
	 */
	private class ConvEntityTimeRowMapper implements RowMapper<ConvEntityTime> {

		@Override
		public ConvEntityTime mapRow(ResultSet resultSet, int rowNum)
				throws SQLException {
			ConvEntityTime convEntityTime = new ConvEntityTime();
			convEntityTime.setEntityId(resultSet.getLong("ENTITY_ID"));
			convEntityTime.setOldestDetailDate(resultSet.getTimestamp("OLDEST_DETAIL_DATE"));
			convEntityTime.setLatestDetailDate(resultSet.getTimestamp("LATEST_DETAIL_DATE"));
			convEntityTime.setLatestTenMinuteDate(resultSet.getTimestamp("LATEST_TEN_MINUTE_DATE"));
			convEntityTime.setLatestHourDate(resultSet.getTimestamp("LATEST_HOUR_DATE"));
			convEntityTime.setLatestDayDate(resultSet.getTimestamp("LATEST_DAY_DATE"));
			return convEntityTime;
		}
	}

	/**
	 * getBatchSize sets one statement per entity id, and setValues fills parameter 1 with the
	 * sample time and parameter 2 with the id at that index.
	 */
	private class LatestDetailDateBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
		private Long[] entityIds;
		private Long[] latestSampleTimes;

		LatestDetailDateBatchPreparedStatementSetter(final Long[] entityIds, final Long[] latestSampleTimes) {
			this.entityIds = entityIds;
			this.latestSampleTimes = latestSampleTimes;
		}

		@Override
		public int getBatchSize() {
			return entityIds.length;
		}

		@Override
		public void setValues(PreparedStatement ps, int index) throws SQLException {
			ps.setTimestamp(1, new Timestamp(latestSampleTimes[index]));
			ps.setLong(2, entityIds[index]);
		}
	}

	/**
	 * Evicts each id from entityTimes, the same cache and key that getLatestDetailDate uses; this
	 * overload serves the batch update.
	 */
	private void cacheEvictEntityIds(Long[] entityIds) {
		if (cacheManager != null) {
			Cache cache = cacheManager.getCache("entityTimes");

			for (Long entityId: entityIds) {
				cache.evict(entityId);
			}
		}
	}

	/**
	 * List form of the eviction above, used by deleteEntities after its empty-list check.
	 */
	private void cacheEvictEntityIds(List<Long> entityIds) {
		if (cacheManager != null) {
			Cache cache = cacheManager.getCache("entityTimes");
			for (Long entityId: entityIds) {
				cache.evict(entityId);
			}
		}
	}

	/**
	 * Cached in entityTimes by entityId, so repeat calls skip the query until an evicting method
	 * runs for that id. A missing row yields null rather than an exception.
	 */
	@Override
	@Cacheable(value="entityTimes", key="#p0")
	public Date getLatestDetailDate(Long entityId)
	{
		Date latestDetailDate = null;
		try {
			Object[] args = {entityId};
			latestDetailDate = getJdbcTemplate().queryForObject(GET_LATEST_DETAIL_DATE, args, Date.class);
		} catch (EmptyResultDataAccessException e) {
			logger.trace("getConvEntityTime for entityId={} failed due to [{}]", entityId, e.getMessage());
		}
		return latestDetailDate;
	}

}
