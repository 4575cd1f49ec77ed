/*
 * Builds the lists a quick poll uses to skip database users, SQL hashes and background sessions.
 * Stored exclusions come from CON_QP_EXCLUDE through a repository JdbcTemplate, while Oracle
 * hashes and session ids are read from the monitored database through getJdbcTemplate(). Newly
 * found hashes are written back to the repository table. Each list is cached by method name and
 * database id, and quickPollStarting evicts those three entries so each poll recomputes them. Each
 * of the three list methods logs failures at debug level and returns an empty or partial list
 * instead of throwing.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.QuickPollExclusionsDao;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class QuickPollExclusionsDaoJdbc extends AbstractDaoJdbc implements QuickPollExclusionsDao {

	/**
	 * ORIGIN is a literal in the statement, so the batch setter binds only the first three
	 * parameters.
	 */
	private static final String INSERT_EXCLUSIONS = "INSERT INTO CON_QP_EXCLUDE (DBID, TYPE, VALUE, ORIGIN) VALUES (?, ?, ?, 'S')";
	/**
	 * Rows with DBID -1 apply to every database: for database 7 this returns values stored under 7
	 * or -1, and DISTINCT drops a value present under both.
	 */
	private static final String SELECT_EXCLUSIONS = "SELECT DISTINCT VALUE FROM CON_QP_EXCLUDE WHERE (DBID = ? OR DBID = -1) AND TYPE = ?";

	/**
	 * Passed through MessageFormat, where {0} becomes the table name and each doubled single quote
	 * becomes one quote, so the SQL receives single-quoted LIKE patterns.
	 */
	private static final String ORACLE_SELECT_HASH_EXCLUSION = "SELECT d.kglnahsh h FROM {0} d WHERE " +
			"d.kgloboct != 0 AND " +
			"(d.name LIKE ''%NULL,''''XJURJDIMH'''')%'' " +
			"OR d.name LIKE ''%dbms_application_info.set_client_info(:1)%'')";

	private static final String ORACLE_SELECT_BACKGROUND_SIDS = "SELECT indx FROM x$ksuse WHERE bitand(ksuseflg,19)=17";

	private static final String ORACLE_TEXT_TABLE_NAME = "x$kglna",
			ORACLE_TEXT_TABLE_NAME1 = "x$kglna1";

	private static final String USER_EXCLUSION_TYPE = "U";
	private static final String HASH_EXCLUSION_TYPE = "H";

	private DatabaseType databaseType;

	/**
	 * Points at the repository database holding CON_QP_EXCLUDE, which is separate from the
	 * monitored database used by getJdbcTemplate().
	 */
	private JdbcTemplate repositoryJdbcTemplate;

	public void setDatabaseType(DatabaseType databaseType) {
		this.databaseType = databaseType;
	}

	public void setRepositoryDataSource(DataSource dataSource) {
		this.repositoryJdbcTemplate = createJdbcTemplate(dataSource);
	}

	private JdbcTemplate getRepositoryJdbcTemplate() {
		return this.repositoryJdbcTemplate;
	}

	/**
	 * Built on first use and reset to null by initDao, so the table choice is made again after
	 * re-initialisation.
	 */
	private String oracleSelectHashExclusionsQuery;

	@Override
	protected void initDao() {
		this.oracleSelectHashExclusionsQuery = null;
	}

	@Override
	@Caching(evict = {
		@CacheEvict(cacheNames = "quickPollExclusionsListCache", key = "{'getDbUsernameExclusionsList', #root.target.getDatabaseId()}"),
		@CacheEvict(cacheNames = "quickPollExclusionsListCache", key = "{'getSQLHashExclusionsList', #root.target.getDatabaseId()}"),
		@CacheEvict(cacheNames = "quickPollExclusionsListCache", key = "{'getBackgroundSessionIDList', #root.target.getDatabaseId()}")
	})
	public void quickPollStarting() {
		logger.trace("Flushing quickPollExclusionsListCache for database: {}", getDatabaseId());
	}

	/**
	 * Prefers x$kglna1 and falls back to x$kglna when isTableAccessible reports the first is not
	 * readable; the check runs only once per initialisation.
	 */
	private String getOracleSelectHashExclusionsQuery() {
		if (this.oracleSelectHashExclusionsQuery == null) {
			String tableName = ORACLE_TEXT_TABLE_NAME1;
			if (!isTableAccessible(tableName)) {
				tableName = ORACLE_TEXT_TABLE_NAME;
			}
			this.oracleSelectHashExclusionsQuery = new MessageFormat(ORACLE_SELECT_HASH_EXCLUSION).format(new Object[] {tableName});
		}
		return this.oracleSelectHashExclusionsQuery;
	}

	@Override
	@Cacheable(cacheNames = "quickPollExclusionsListCache", key = "{#root.methodName, #root.target.getDatabaseId()}")
	public List<String> getDbUsernameExclusionsList() {
		try {
			if (this.databaseType == DatabaseType.SQLSERVER) {
				return selectExclusions(getDatabaseId(), USER_EXCLUSION_TYPE);
			}
		} catch (Exception e) {
			this.logger.debug("Failed to get user exclusions list due to [{}]", e.getMessage(), e);
		}
		return List.of();
	}

	@Override
	@Cacheable(cacheNames = "quickPollExclusionsListCache", key = "{#root.methodName, #root.target.getDatabaseId()}")
	public List<String> getSQLHashExclusionsList() {
		// try to store exclusions in one set to avoid double insert to the repo table
		Set<String> sqlHashExclusionsListCombined = new HashSet<>();
		try {
			List<String> sqlHashExclusionsListFromRepo = selectExclusions(getDatabaseId(), HASH_EXCLUSION_TYPE);
			sqlHashExclusionsListCombined.addAll(sqlHashExclusionsListFromRepo);
			List<String> sqlHashExclusionsListDynamic;
			switch (this.databaseType) {
				case ORACLE:
					sqlHashExclusionsListDynamic = getOracleSQLHashExclusionsList();
					break;
				default:
					// Only the hash exclusions for ORACLE is handled
					sqlHashExclusionsListDynamic = Collections.emptyList();
			}
			sqlHashExclusionsListCombined.addAll(sqlHashExclusionsListDynamic);

			// remove dynamic exclusions that obtained from repo for inserting them to repo db in the batch
			sqlHashExclusionsListDynamic.removeAll(sqlHashExclusionsListFromRepo);
			if (!sqlHashExclusionsListDynamic.isEmpty()) {
				insertExclusions(getDatabaseId(), HASH_EXCLUSION_TYPE, sqlHashExclusionsListDynamic);
			}

		} catch (Exception e) {
			this.logger.debug("Failed to get SQL hash exclusions list due to [{}]", e.getMessage(), e);
		}
		// The exclusions list is the union of the repo and dynamic sources
		return toList(sqlHashExclusionsListCombined);
	}

	/** Returns the session IDs of background processes */
	@Override
	@Cacheable(cacheNames = "quickPollExclusionsListCache", key = "{#root.methodName, #root.target.getDatabaseId()}")
	public List<Long> getBackgroundSessionIDList() {
		List<Long> sessionIDList = Collections.emptyList();
		try {
			switch (this.databaseType) {
				case ORACLE:
					sessionIDList = getOracleBackgroundSessionIDList();
					break;
			}
		} catch (Exception e) {
			this.logger.debug("Failed to get background session ID list due to [{}]", e.getMessage(), e);
		}
		return sessionIDList;
	}

	/**
	 * Collecting into a set drops repeated ids before toList.
	 */
	private List<Long> getOracleBackgroundSessionIDList() {
		final Set<Long> backgroundSessionIDSet = new HashSet<>();

		getJdbcTemplate()
				.query(ORACLE_SELECT_BACKGROUND_SIDS, new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						backgroundSessionIDSet.add(rs.getLong(1));
					}
				});

		return toList(backgroundSessionIDSet);
	}

	/**
	 * Returns an empty list without querying while ORACLE_HASH_EXCLUSION_QUERY_ENABLED is false
	 * for this database.
	 */
	private List<String> getOracleSQLHashExclusionsList() {
		final Set<String> sqlHashSet = new HashSet<>();

		if (isOracleHashExclusionEnabled()) {
			try {
				getJdbcTemplate()
						.query(getOracleSelectHashExclusionsQuery(), new RowCallbackHandler() {
							@Override
							public void processRow(ResultSet rs) throws SQLException {
								sqlHashSet.add(rs.getString(1));
							}
						});
			} catch (DataAccessException dae) {
				// The message is taken from the root SQLException when there is one, and otherwise
				// from the exception's own text.
				String message = null;
				Throwable sqlException = ExceptionUtils.getRootSQLException(dae);
				if (sqlException != null) {
					message = sqlException.getMessage();
				}
				// If null or empty string, use the exception itself
				if (StringUtils.isEmpty(message)) {
					message = dae.toString();
				}
				// A read timeout is matched case-insensitively. It turns the parameter off so
				// later polls skip this query, and any hashes read before the timeout are still
				// returned. Every other error is rethrown to getSQLHashExclusionsList, which logs
				// it.
				if (message.toLowerCase().contains("read timed out")) {
					logger.warn("Error occurred getting oracle exclusion list: {}. Setting ORACLE_HASH_EXCLUSION_QUERY_ENABLED to false.", message);
					getParameterService()
							.updateDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_HASH_EXCLUSION_QUERY_ENABLED, new ParameterValue(false));
				} else {
					throw dae;
				}
			}
		}
		return toList(sqlHashSet);
	}

	private boolean isOracleHashExclusionEnabled() {
		return getParameterService().getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_HASH_EXCLUSION_QUERY_ENABLED).getBoolean();
	}

	private void insertExclusions(Integer dbId, String type, List<String> exclusionsList) {
		// batchUpdate returns one count per row; verifyBatchInsertResults receives those counts
		// with the list size, and its result is only logged.
		int numberOfStatementsProcessed = verifyBatchInsertResults(
				getRepositoryJdbcTemplate().batchUpdate(INSERT_EXCLUSIONS,
				new QuickPollExclusionsBatchPreparedStatementSetter(dbId, type, exclusionsList)),
				exclusionsList.size());

		logger.trace("Inserted total quick poll exclusions this batch: {}", numberOfStatementsProcessed);
	}

	private List<String> selectExclusions(Integer dbId, String type) {
		List<String> exclusionsList = getRepositoryJdbcTemplate().queryForList(SELECT_EXCLUSIONS, new Object[] {dbId, type}, String.class);

		return exclusionsList;
	}

	/**
	 * Binds one exclusion value per batch row. The batch size is fixed from the list size at
	 * construction, so the list must not change before the batch runs.
	 */
	private class QuickPollExclusionsBatchPreparedStatementSetter implements BatchPreparedStatementSetter {

		private List<String> exclusionsList;
		private Integer dbId;
		private String exclusionType;
		private int batchSize;

		QuickPollExclusionsBatchPreparedStatementSetter(Integer dbId, String exclusionType, List<String> exclusionsList) {
			this.dbId = dbId;
			this.exclusionType = exclusionType;
			this.exclusionsList = exclusionsList;
			this.batchSize = exclusionsList.size();
		}

		@Override
		public int getBatchSize() {
			return this.batchSize;
		}

		@Override
		public void setValues(PreparedStatement ps, int rowNum) throws SQLException {
			String value = this.exclusionsList.get(rowNum);
			ps.setInt(1, this.dbId);
			ps.setString(2, this.exclusionType);
			ps.setString(3, value);
		}
	}

	private boolean isSQLServerSelectUserExclusionsWithNoLock() {
		return getParameterService().getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.SQLSERVER_SELECT_USER_EXCLUSIONS_WITH_NOLOCK).getBoolean();
	}

	@Override
	protected void flushCache() {
		// Clears by cache name, whereas quickPollStarting evicts only the three keys for this
		// database id.
		clearCache("quickPollExclusionsListCache");
	}
}
