/*
 * Persists per-database SQL statistics through two alternating snapshot tables, CONTSS1 and
 * CONTSS2, and turns the difference between them into delta rows in CONSS. initDao builds every
 * statement once, filling in the database id, table number and repository-specific hints;
 * setDatabaseType must be called before it because the diff template depends on the monitored
 * database type. A poll cycle calls getNextSQLStatsTempTable to choose and empty the older
 * snapshot table, then insertSQLStatsBatch with that table number to fill it, then
 * insertSQLStatsDiff to write counter deltas against the other table. The REUSE STORAGE flag, the
 * per-table truncate reset times and the minute-offset counter are static, so all instances share
 * them.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLStatsDao;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;
import org.springframework.util.Assert;

public class SQLStatsDaoJdbc extends AbstractDaoJdbc implements SQLStatsDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLStatsDaoJdbc.class);

	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Inserts one snapshot row into CONTSS<n>. An Oracle hint goes right after INSERT and a SQL
     * Server table hint goes after the table name. The eight placeholders are bound by
     * SQLStatsBatchPreparedStatementSetter, with KH and H first.
     */
    @Language("SQL")
	private static final String INSERT_TEMP_TABLE_SQL =
			"INSERT${oracleHint} INTO CONTSS${tableNumber}_${dbId}${sqlServerHint} (KH, H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    @Language("SQL")
	private static final String TRUNCATE_TEMP_TABLE_SQL = "TRUNCATE TABLE CONTSS${tableNumber}_${dbId}";

    @Language("SQL")
	private static final String DELETE_TEMP_TABLE_SQL = "DELETE FROM CONTSS${tableNumber}_${dbId}";
	
	/**
	 * Selects which two leading columns the batch setter binds: CONTSS takes key hash then hash,
	 * CONSS takes hash then time slice.
	 */
	private static enum StatsTable {
		CONTSS,
		CONSS,
	}

	/**
	 * SQL types for the args array {forDate, tableNumber} used by both the IEDX update and the
	 * IEDX insert, which both list IEDX before T.
	 */
	private static final int[] TABLE_IEDX_TYPES = new int[] { Types.TIMESTAMP, Types.NUMERIC };

    /**
     * Reads the last snapshot time IEDX of each temp table, keyed by T being 1 or 2.
     */
    @Language("SQL")
	private static final String SELECT_TABLE_IEDX_SQL = "SELECT T, IEDX FROM CONTSSD_${dbId} WHERE T IN (1, 2) ORDER BY T";
	
    @Language("SQL")
	private static final String UPDATE_TABLE_IEDX_SQL = "UPDATE CONTSSD_${dbId} SET IEDX = ? WHERE T = ?";
	
    @Language("SQL")
	private static final String INSERT_TABLE_IEDX_SQL = "INSERT INTO CONTSSD_${dbId} (IEDX, T) VALUES (?, ?)";
	
	private static final int[] INSERT_STATS_DIFF_TYPES = new int[] { Types.TIMESTAMP };

    @Language("SQL")
		private static final String STATS_DIFF_SQL_INSERT =
				"INSERT${oracleHint} INTO CONSS_${dbId}${sqlServerHint} (H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, D) ";

    /**
     * Computes the per-hash delta of cumulative counters between the new and old snapshot. For
     * each counter, a missing old row with a non-negative new value gives the new value, and a
     * grown counter gives new minus old. A shrunk but non-negative counter is taken as restarted
     * and gives the new value, and anything else gives 0. Example: old 100, new 130 gives 30; old
     * 100, new 40 gives 40. HAVING drops hashes whose summed deltas are not above zero, and the
     * single ? is the D time slice.
     */
    @Language("SQL")
			private static final String STATS_DIFF_SQL_QUERY =
					"SELECT b.H, SUM(b.SORTS) SORTS, SUM(b.EXECS) EXECS, SUM(b.PARSES) PARSES, SUM(b.DREADS) DREADS, SUM(b.BGETS) BGETS, SUM(b.ROW_COUNT) ROW_COUNT, ? D FROM (SELECT new.H H, " +
					"CASE WHEN old.SORTS     IS NULL and new.SORTS     >= 0<~E_T~> THEN new.SORTS     WHEN (new.SORTS     >= old.SORTS    ) THEN (new.SORTS     - old.SORTS    ) WHEN ((new.SORTS     < old.SORTS    ) AND (new.SORTS     >= 0)) THEN new.SORTS     ELSE 0 END SORTS, " +
					"CASE WHEN old.EXECS     IS NULL and new.EXECS     >= 0<~E_T~> THEN new.EXECS     WHEN (new.EXECS     >= old.EXECS    ) THEN (new.EXECS     - old.EXECS    ) WHEN ((new.EXECS     < old.EXECS    ) AND (new.EXECS     >= 0)) THEN new.EXECS     ELSE 0 END EXECS, " +
					"CASE WHEN old.PARSES    IS NULL and new.PARSES    >= 0<~E_T~> THEN new.PARSES    WHEN (new.PARSES    >= old.PARSES   ) THEN (new.PARSES    - old.PARSES   ) WHEN ((new.PARSES    < old.PARSES   ) AND (new.PARSES    >= 0)) THEN new.PARSES    ELSE 0 END PARSES, " +
					"CASE WHEN old.DREADS    IS NULL and new.DREADS    >= 0<~E_T~> THEN new.DREADS    WHEN (new.DREADS    >= old.DREADS   ) THEN (new.DREADS    - old.DREADS   ) WHEN ((new.DREADS    < old.DREADS   ) AND (new.DREADS    >= 0)) THEN new.DREADS    ELSE 0 END DREADS, " +
					"CASE WHEN old.BGETS     IS NULL and new.BGETS     >= 0<~E_T~> THEN new.BGETS     WHEN (new.BGETS     >= old.BGETS    ) THEN (new.BGETS     - old.BGETS    ) WHEN ((new.BGETS     < old.BGETS    ) AND (new.BGETS     >= 0)) THEN new.BGETS     ELSE 0 END BGETS, " +
					"CASE WHEN old.ROW_COUNT IS NULL and new.ROW_COUNT >= 0<~E_T~> THEN new.ROW_COUNT WHEN (new.ROW_COUNT >= old.ROW_COUNT) THEN (new.ROW_COUNT - old.ROW_COUNT) WHEN ((new.ROW_COUNT < old.ROW_COUNT) AND (new.ROW_COUNT >= 0)) THEN new.ROW_COUNT ELSE 0 END ROW_COUNT " +
					"${joinClause}) b " +
					"GROUP BY b.H " +
					"HAVING (SUM(b.SORTS) + SUM(b.EXECS) + SUM(b.PARSES) + SUM(b.DREADS) + SUM(b.BGETS) + SUM(b.ROW_COUNT)) > 0${orderByNullString}";
	
	/**
	 * The single placeholder in the combined statement is the D time slice, bound with
	 * INSERT_STATS_DIFF_TYPES.
	 */
	private static final String INSERT_STATS_DIFF_SQL =
			STATS_DIFF_SQL_INSERT + STATS_DIFF_SQL_QUERY;

    /**
     * Runs the same delta query, then translates each hash through CON_SQL_MAP. Only
     * DB_SQL_ID_HASH values with exactly one mapping row are kept, and each delta takes that row's
     * SQL_HASH. Deltas landing on the same SQL_HASH and D are summed, and deltas whose hash lacks
     * a unique mapping are not inserted.
     */
    @Language("SQL")
	private static final String INSERT_STATS_DIFF_MAPPING_TABLE_SQL =
			"INSERT${oracleHint} INTO CONSS_${dbId}${sqlServerHint} (H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, D) " +
					"SELECT map.SQL_HASH H, SUM(s.SORTS) SORTS, SUM(s.EXECS) EXECS, SUM(s.PARSES) PARSES, SUM(s.DREADS) DREADS, SUM(s.BGETS) BGETS, SUM(s.ROW_COUNT) ROW_COUNT, s.D " +
					"FROM (" +
						"SELECT b.H, SUM(b.SORTS) SORTS, SUM(b.EXECS) EXECS, SUM(b.PARSES) PARSES, SUM(b.DREADS) DREADS, SUM(b.BGETS) BGETS, SUM(b.ROW_COUNT) ROW_COUNT, ? D " +
						"FROM (" +
							"SELECT new.H H, CASE WHEN old.SORTS     IS NULL and new.SORTS     >= 0<~E_T~> THEN new.SORTS     WHEN (new.SORTS     >= old.SORTS    ) THEN (new.SORTS     - old.SORTS    ) WHEN ((new.SORTS     < old.SORTS    ) AND (new.SORTS     >= 0)) THEN new.SORTS     ELSE 0 END SORTS, " +
							"CASE WHEN old.EXECS     IS NULL and new.EXECS     >= 0<~E_T~> THEN new.EXECS     WHEN (new.EXECS     >= old.EXECS    ) THEN (new.EXECS     - old.EXECS    ) WHEN ((new.EXECS     < old.EXECS    ) AND (new.EXECS     >= 0)) THEN new.EXECS     ELSE 0 END EXECS, " +
							"CASE WHEN old.PARSES    IS NULL and new.PARSES    >= 0<~E_T~> THEN new.PARSES    WHEN (new.PARSES    >= old.PARSES   ) THEN (new.PARSES    - old.PARSES   ) WHEN ((new.PARSES    < old.PARSES   ) AND (new.PARSES    >= 0)) THEN new.PARSES    ELSE 0 END PARSES, " +
							"CASE WHEN old.DREADS    IS NULL and new.DREADS    >= 0<~E_T~> THEN new.DREADS    WHEN (new.DREADS    >= old.DREADS   ) THEN (new.DREADS    - old.DREADS   ) WHEN ((new.DREADS    < old.DREADS   ) AND (new.DREADS    >= 0)) THEN new.DREADS    ELSE 0 END DREADS, " +
							"CASE WHEN old.BGETS     IS NULL and new.BGETS     >= 0<~E_T~> THEN new.BGETS     WHEN (new.BGETS     >= old.BGETS    ) THEN (new.BGETS     - old.BGETS    ) WHEN ((new.BGETS     < old.BGETS    ) AND (new.BGETS     >= 0)) THEN new.BGETS     ELSE 0 END BGETS, " +
							"CASE WHEN old.ROW_COUNT IS NULL and new.ROW_COUNT >= 0<~E_T~> THEN new.ROW_COUNT WHEN (new.ROW_COUNT >= old.ROW_COUNT) THEN (new.ROW_COUNT - old.ROW_COUNT) WHEN ((new.ROW_COUNT < old.ROW_COUNT) AND (new.ROW_COUNT >= 0)) THEN new.ROW_COUNT ELSE 0 END ROW_COUNT " +
							"${joinClause}" +
						") b " +
						"GROUP BY b.H " +
						"HAVING (SUM(b.SORTS) + SUM(b.EXECS) + SUM(b.PARSES) + SUM(b.DREADS) + SUM(b.BGETS) + SUM(b.ROW_COUNT)) > 0${orderByNullString}" +
					") s " +
					"JOIN (SELECT m.SQL_HASH, m.DB_SQL_ID_HASH FROM CON_SQL_MAP_${dbId} m JOIN (SELECT DB_SQL_ID_HASH FROM CON_SQL_MAP_${dbId} GROUP BY DB_SQL_ID_HASH HAVING COUNT(1) = 1) goodlist ON m.DB_SQL_ID_HASH = goodlist.DB_SQL_ID_HASH) map " +
					"ON map.DB_SQL_ID_HASH = s.H " +
					"GROUP BY SQL_HASH, D${orderByNullString}";

    /**
     * Direct insert into CONSS, bound by the setter in CONSS mode with H and D in the first two
     * positions.
     */
    @Language("SQL")
	private static final String INSERT_SYBASE_STATS =
			"INSERT${oracleHint} INTO CONSS_${dbId}${sqlServerHint} (H, D, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT) values (?,?,?,?,?,?,?,?)";
	
    /**
     * Uses a left outer join so hashes present only in the new snapshot still produce rows, with
     * the old columns null.
     */
    @Language("SQL")
	private static final String INSERT_STATS_DIFF_DEFAULT_JOIN_CLAUSE = "FROM ${newTableDefinition} new LEFT OUTER JOIN ${oldTableDefinition} old ON (new.KH = old.KH)";

    /**
     * The same outer join written in Oracle's (+) syntax, chosen when isOracle8Repository reports
     * true.
     */
    @Language("SQL")
	private static final String INSERT_STATS_DIFF_ORACLE8_JOIN_CLAUSE = "FROM ${newTableDefinition} new, ${oldTableDefinition} old WHERE new.KH = old.KH(+)";

    /**
     * Derived table that sums a snapshot by KH and H, so repeated rows for one key collapse before
     * the join on KH.
     */
    @Language("SQL")
	private static final String INSERT_STATS_DIFF_TEMP_TABLE_DEF = "(SELECT KH, H, SUM(SORTS) SORTS, SUM(EXECS) EXECS, SUM(PARSES) PARSES, SUM(DREADS) DREADS, SUM(BGETS) BGETS, SUM(ROW_COUNT) ROW_COUNT FROM CONTSS${tableNumber}_${dbId} GROUP BY KH, H${orderByNullString})";
	
	private String selectTableIdexSql;
	private String updateTableIedxSql;
	private String insertTableIedxSql;
	private String insertSybaseStats;
	/**
	 * Compared with new.EXECS in the diff when useNVL is set. The default is 20 * 60000 =
	 * 1,200,000, and resetDao replaces it with the database's SQLSTATS_EXEC_THRESHOLD when that
	 * parameter is present.
	 */
	private long execThreshold = 20 * 60000;
	
	/**
	 * Statements per temp table, indexed by tableNumber - 1; initDao fills them, and they are null
	 * before it runs.
	 */
	private String insertTempTableSql[] = new String [2];
	private String truncateTempTableSql[] = new String [2];
	private String insertStatsDiffSql[] = new String [2];
	/**
	 * Static, so whichever instance ran initDao last decides it for getReuseStorageSql in every
	 * instance.
	 */
	private static boolean reuseStorage;
	private static final String REUSE_STORAGE = " REUSE STORAGE";
	/**
	 * Minute offset handed out by getNextTimeSlice and guarded by that method's class lock.
	 */
	private static int timeSliceCounter = 24 * 60;	//start at end-of-day so the first offset wraps to 0
	/**
	 * Holds, per getKey key, the time at which a truncate drops REUSE STORAGE. The map is shared
	 * by all instances and database ids, which is why the key carries the database id.
	 */
	private static final Map<String, ZonedDateTime> truncateResetTimeMap = new TimeoutHashMap<>(1800000,3600000);
	/**
	 * Monitored database type, read by createInsertStatsDiffSql to pick the diff template.
	 */
	private DatabaseType monitorDatabaseType;
	
	public void setDatabaseType(DatabaseType databaseType) {
		this.monitorDatabaseType = databaseType;
	}
	
	@Override
	protected void initDao() {
		boolean oracleRepository8 = isOracle8Repository();
		boolean deleteFromTempPartitions = isDeleteFromTempTables();

		// Reset here because the static field may hold another instance's value. Deleting rows
		// instead of truncating never uses REUSE STORAGE, and only an Oracle repository reads the
		// parameter.
		reuseStorage = false;
		//if we aren't deleting from temp partitions, check for reuse storage
		if (!deleteFromTempPartitions && getRepositoryDatabaseType() == DatabaseType.ORACLE) {
			reuseStorage = getParameterService().getRepositoryParameterValue(Parameter.SQLSTATS_TRUNCATE_SUFFIX).getBoolean();
		}
		Integer databaseId = getDatabaseId();
		selectTableIdexSql = StrSubstitutor.replace(SELECT_TABLE_IEDX_SQL, Map.of("dbId", databaseId));
		updateTableIedxSql = StrSubstitutor.replace(UPDATE_TABLE_IEDX_SQL, Map.of("dbId", databaseId));
		insertTableIedxSql = StrSubstitutor.replace(INSERT_TABLE_IEDX_SQL, Map.of("dbId", databaseId));
		insertSybaseStats = createInsertSybaseStats(databaseId);
		insertTempTableSql[0] = createInsertTempTableSql(1);
		insertTempTableSql[1] = createInsertTempTableSql(2);

		// reuseStorage must already be settled at this point, because createTruncateTempTableSql
		// appends REUSE STORAGE based on it.
		if(deleteFromTempPartitions) {
			truncateTempTableSql[0] = createDeleteTempTableSql(1);
			truncateTempTableSql[1] = createDeleteTempTableSql(2);
		} else {
			truncateTempTableSql[0] = createTruncateTempTableSql(1);
			truncateTempTableSql[1] = createTruncateTempTableSql(2);
		}

		// Index 0 diffs table 1 as new against table 2 as old, and index 1 does the reverse. This
		// makes insertSQLStatsDiff's tableNumber name the freshly filled table.
		insertStatsDiffSql[0] = createInsertStatsDiffSql(1, 2, oracleRepository8);
		insertStatsDiffSql[1] = createInsertStatsDiffSql(2, 1, oracleRepository8);

		//CHECK FOR ORACLE LOGGING
		if(getRepositoryDatabaseType() == DatabaseType.ORACLE){
			checkLogging();
		}
	}

	//check Oracle database logging settings and log a warning if logging is not fully disabled
	private void checkLogging(){
		//only do this in case of a version >= Oracle 10
		if(getRepositoryDatabaseVersion().equalsOrGreater(10)){
			//Required columns
			String sql = "select " +
					"NAME, " +
					"FORCE_LOGGING, " +
					"SUPPLEMENTAL_LOG_DATA_MIN, " +
					"SUPPLEMENTAL_LOG_DATA_PK, " +
					"SUPPLEMENTAL_LOG_DATA_UI, " +
					"SUPPLEMENTAL_LOG_DATA_FK, " +
					"SUPPLEMENTAL_LOG_DATA_ALL " +
					"from v$database";

			// A failure of the query is only logged, so initialisation continues.
			try{
				getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
					String name = rs.getString("NAME");
					String forceLogging = rs.getString("FORCE_LOGGING");
					String suppLogDataMin = rs.getString("SUPPLEMENTAL_LOG_DATA_MIN");
					String suppLogDataPK = rs.getString("SUPPLEMENTAL_LOG_DATA_PK");
					String suppLogDataUI = rs.getString("SUPPLEMENTAL_LOG_DATA_UI");
					String suppLogDataFK = rs.getString("SUPPLEMENTAL_LOG_DATA_FK");
					String suppLogDataAll = rs.getString("SUPPLEMENTAL_LOG_DATA_ALL");

					//check the columns
					//all columns have to be "NO" to log no redo
					String NO = "NO";
					// Any value other than NO, including null, triggers the warning, since
					// equalsIgnoreCase on null returns false.
					if (!NO.equalsIgnoreCase(forceLogging) || !NO.equalsIgnoreCase(suppLogDataMin) || !NO.equalsIgnoreCase(suppLogDataPK) || !NO.equalsIgnoreCase(suppLogDataUI) || !NO.equalsIgnoreCase(suppLogDataFK) || !NO.equalsIgnoreCase(suppLogDataAll)) {
						String msg = "Oracle Logging is not completely disabled for '" + name + "'" +
								" - FORCE_LOGGING: [" + forceLogging + "]" +
								", SUPPLEMENTAL_LOG_DATA_MIN: [" + suppLogDataMin + "]" +
								", SUPPLEMENTAL_LOG_DATA_PK: [" + suppLogDataPK + "]" +
								", SUPPLEMENTAL_LOG_DATA_UI: [" + suppLogDataUI + "]" +
								", SUPPLEMENTAL_LOG_DATA_FK: [" + suppLogDataFK + "]" +
								", SUPPLEMENTAL_LOG_DATA_ALL: [" + suppLogDataAll;

						logger.warn(msg);
					}
				});
			}catch(Exception e){
				logger.warn("Error checking logging values: {}", e.toString());
			}
		}
	}

	/**
	 * Refreshes per-poll settings: computes the next truncate reset times from the shared map and
	 * reloads this database's exec threshold.
	 */
	@Override
	public void resetDao() {
		//advance truncate reset date time if it has passed
		ZonedDateTime currentTruncateResetDate = truncateResetTimeMap.get(getKey(getDatabaseId(), 1));
		if (currentTruncateResetDate != null) {
			if (currentTruncateResetDate.isBefore(ZonedDateTime.now())) {
				// Adds whole days until the time is later than now. For example, a reset time of
				// 02:10 two days back, with now at 03:00, becomes 02:10 tomorrow.
				do { 
					currentTruncateResetDate = currentTruncateResetDate.plusDays(1);
				} while (currentTruncateResetDate.isBefore(ZonedDateTime.now()));
			}
		}
		ZonedDateTime currentTruncateResetDate2 = truncateResetTimeMap.get(getKey(getDatabaseId(), 2));
		if (currentTruncateResetDate2 != null) {
			if (currentTruncateResetDate2.isBefore(ZonedDateTime.now())) {
				do { 
					currentTruncateResetDate2 = currentTruncateResetDate2.plusDays(1);
				} while (currentTruncateResetDate2.isBefore(ZonedDateTime.now()));
			}
		}
		//get threshold
		ParameterValue thresholdValue = this.parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.SQLSTATS_EXEC_THRESHOLD);
		// A missing parameter keeps the previous threshold, which starts at the field default.
		if (thresholdValue != null) {
			execThreshold = thresholdValue.getLong();
		}
	}
	
	/**
	 * Builds the CONTSS insert for one table number. An Oracle repository gets its hint after
	 * INSERT, with APPEND_VALUES as the default when no valid hint is configured. Other
	 * repositories get the configured hint after the table name, or no hint.
	 */
	private String createInsertTempTableSql(int tableNumber) {
		String orclHint = "";
		String sqlServerHint = "";
		String hint = getRepoHint(Parameter.CONTSS_INSERT_HINT);
		if (StringUtils.isNotEmpty(hint)) {
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
				orclHint = " " + hint;
				checkOracleHint(orclHint);
			} else {
				sqlServerHint = " " + hint;
			}
        } else if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
	        // For Oracle repositories, if no hint is specified use APPEND_VALUES as the default hint.
			orclHint = " /*+ APPEND_VALUES */";
		}

		return StrSubstitutor.replace(INSERT_TEMP_TABLE_SQL,
				Map.of("oracleHint", orclHint, "tableNumber", tableNumber, "dbId", getDatabaseId(), "sqlServerHint", sqlServerHint));
	}

	/**
	 * Only warns; the hint is still used.
	 */
	private void checkOracleHint(String hint) {
		if (hint != null && !hint.toUpperCase().contains("APPEND_VALUES")) {
			logger.warn("Oracle hint does not contain 'APPEND_VALUES', NOLOGGING may not be used for CONTSSx_[DBID] tables.");
		}
	}

	/**
	 * Builds the TRUNCATE statement for a table, appending REUSE STORAGE when it is enabled;
	 * getReuseStorageSql may strip it again on each call.
	 */
	private String createTruncateTempTableSql(int tableNumber) {
			String sql = StrSubstitutor.replace(TRUNCATE_TEMP_TABLE_SQL,
					Map.of("tableNumber", tableNumber, "dbId", getDatabaseId()));

			if (reuseStorage) {
				sql = sql + REUSE_STORAGE;
			}
		
		return sql;
	}

	/**
	 * Used instead of TRUNCATE when SQLSTATS_DELETE_FROM_TEMP_TABLES is on.
	 */
	private String createDeleteTempTableSql(int tableNumber) {
		return StrSubstitutor.replace(DELETE_TEMP_TABLE_SQL,
				Map.of("tableNumber", tableNumber, "dbId", getDatabaseId()));
	}

	/**
	 * Builds the diff insert with newTablePartition as new and oldTablePartition as old. The
	 * <~E_T~> marker and the D placeholder are left for insertSQLStatsDiff to fill.
	 */
	private String createInsertStatsDiffSql(int newTablePartition, int oldTablePartition, boolean oracleRepository8) {
		String joinClauseFormat;

		if (oracleRepository8) {
			joinClauseFormat = INSERT_STATS_DIFF_ORACLE8_JOIN_CLAUSE;
		} else {
			joinClauseFormat = INSERT_STATS_DIFF_DEFAULT_JOIN_CLAUSE;
		}

		String orderByNullString = MySQLUtils.getOrderByNullString(getRepositoryDatabaseType());

		String joinClause = StrSubstitutor.replace(joinClauseFormat,
				Map.of("newTableDefinition", createTableDefinition(newTablePartition, orderByNullString),
				"oldTableDefinition", createTableDefinition(oldTablePartition, orderByNullString)));

		String insertStatsDiffTemplate;
		// MySQL, MariaDB and PostgreSQL monitors use the CON_SQL_MAP translation; any other type,
		// including null, uses the plain template.
		if (DatabaseType.MYSQL == monitorDatabaseType || DatabaseType.MARIADB == monitorDatabaseType
				|| DatabaseType.POSTGRESQL == monitorDatabaseType) {
			insertStatsDiffTemplate = INSERT_STATS_DIFF_MAPPING_TABLE_SQL;
		} else {
			insertStatsDiffTemplate = INSERT_STATS_DIFF_SQL;
		}

		// Unlike the CONTSS insert, no default Oracle hint is supplied here.
		String orclHint = "";
		String sqlServerHint = "";
		String hint = getRepoHint(Parameter.CONSS_INSERT_HINT);
		if (StringUtils.isNotEmpty(hint)) {
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
				orclHint = " " + hint;
			} else {
				sqlServerHint = " " + hint;
			}
		}

		return StrSubstitutor.replace(insertStatsDiffTemplate,
				Map.of("oracleHint", orclHint, "dbId", getDatabaseId(),
				"sqlServerHint", sqlServerHint, "joinClause", joinClause, "orderByNullString", orderByNullString));
	}

	private String createInsertSybaseStats(Integer databaseId) {
		String oracleHint = "";
		String sqlServerHint = "";
		String hint = getRepoHint(Parameter.CONSS_INSERT_HINT);
		if (StringUtils.isNotEmpty(hint)) {
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
				oracleHint = " " + hint;
			} else {
				sqlServerHint = " " + hint;
			}
		}
		return StrSubstitutor.replace(INSERT_SYBASE_STATS,
				Map.of("oracleHint", oracleHint, "dbId", databaseId, "sqlServerHint", sqlServerHint));
	}

	private String createTableDefinition(int tableNumber, String orderByNullString) {
		return StrSubstitutor.replace(INSERT_STATS_DIFF_TEMP_TABLE_DEF,
				Map.of("dbId", getDatabaseId(), "tableNumber", tableNumber, "orderByNullString", orderByNullString));
	}



	/**
	 * Inserts already computed rows straight into CONSS, bypassing the temp tables and the diff;
	 * the batch ends when the single-use iterator runs out.
	 */
	@Override
	public void insertSQLStatsBatch(List<SQLStatsRow> rows) {
		int size = rows.size();
		int inserted = verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertSybaseStats, new SQLStatsBatchPreparedStatementSetter(rows.iterator(), StatsTable.CONSS)), size);
		logger.trace("Inserted total sql stats rows this batch: {}", inserted);
	}

	/**
	 * Fills the snapshot table chosen by getNextSQLStatsTempTable; the number must be 1 or 2 and
	 * selects insertTempTableSql[tableNumber - 1].
	 */
	@Override
	public void insertSQLStatsBatch(List<SQLStatsRow> rows, int tableNumber) {
		Assert.isTrue(tableNumber == 1 || tableNumber == 2, "table number must be 1 or 2");
		int size = rows.size();
		int inserted = verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertTempTableSql[tableNumber - 1], new SQLStatsBatchPreparedStatementSetter(rows.iterator(), StatsTable.CONTSS)), size);
		logger.trace("Inserted total sql stats rows this batch: {}", inserted);
	}

	/**
	 * Returns the temp table to fill for forDate, or -1 when the previous poll is younger than
	 * aggregateIntervalMillis.
	 */
	@Override
	public int getNextSQLStatsTempTable(final Date forDate, long aggregateIntervalMillis) {
		Assert.notNull(forDate, "forDate must not be null");
		// A table with no row or a null IEDX keeps 0, so it counts as oldest.
		final long[] times = new long[] {0, 0};
		getJdbcTemplate().query(selectTableIdexSql, new Object[0], new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				int tableNumber = rs.getInt(1);
				Assert.isTrue(tableNumber == 1 || tableNumber == 2, "table number must be 1 or 2");
				Date iedx = rs.getTimestamp(2);
				if (iedx != null)
					times[tableNumber - 1] = iedx.getTime();
			}
		});
		// Equal non-zero times would mean both tables hold the same slice, leaving no older table
		// to overwrite.
		Assert.state(times[0] != times[1] || times[0] <= 0, "tables 1 and 2 should not both contain data from the same time slice");
		int tableNumber;
		// The table with the older time is reused; a tie, such as both 0 on the first run, picks
		// table 1.
		if (times[0] <= times[1]) {
			tableNumber = 1;
		} else {
			tableNumber = 2;
		}
		//check if the most recent table is within the minimum interval
		long intervalSinceLast = forDate.getTime() - times[tableNumber % 2];
		if (intervalSinceLast < aggregateIntervalMillis) {
			logger.trace("Skipping stats poll as last poll was run only [{}] milliseconds ago.", intervalSinceLast);
			return -1;
		}
		logger.trace("Using SQL stats temp table number [{}] for stats collected on [{}]", tableNumber, forDate);
		Object[] args = new Object[] { forDate, tableNumber };
		// TODO maybe verify that update only operated on one row
		if (getJdbcTemplate().update(updateTableIedxSql, args, TABLE_IEDX_TYPES) == 0) {
			getJdbcTemplate().update(insertTableIedxSql, args, TABLE_IEDX_TYPES);
		}
		
		// Empties the chosen table after its time is recorded, so the caller's batch fills an
		// empty snapshot.
		String truncateSql = truncateTempTableSql[tableNumber - 1];
		truncateSql = getReuseStorageSql(truncateSql, tableNumber, getDatabaseId());
		getJdbcTemplate().execute(truncateSql);
		
		return tableNumber;
	}

	/**
	 * Writes deltas with tableNumber as the new snapshot and the other table as old, all stamped
	 * with stats_t, and returns the inserted row count.
	 */
	@Override
	public int insertSQLStatsDiff(Date stats_t, int tableNumber, boolean useNVL) {
		Assert.isTrue(tableNumber == 1 || tableNumber == 2, "table number must be 1 or 2");
		
		Object[] args = new Object[] { stats_t };
		
		//get template for number
		String originalSqlTemplate = insertStatsDiffSql[tableNumber - 1];
		String sqlTemplate;
		// With useNVL, a hash absent from the old snapshot counts only when its EXECS is below
		// execThreshold. Otherwise the later null comparisons are not true, and every counter of
		// that hash yields 0. For example, with threshold 1,200,000, new.EXECS 2,000,000 and no
		// old row, the counters give 0.
		if (useNVL) {
			sqlTemplate = originalSqlTemplate.replace("<~E_T~>", " and new.EXECS < " + this.execThreshold);
		} else {
			sqlTemplate = originalSqlTemplate.replace("<~E_T~>", "");
		}
		
		int count = getJdbcTemplate().update(sqlTemplate, args, INSERT_STATS_DIFF_TYPES);
		logger.trace("SQL stats diff inserted [{}] rows for base time slice [{}]", count, stats_t);
		return count;
	}

	/**
	 * Records in CON_MSSQL_DB the CONMOD rows for this database whose NAME is not in
	 * activeDatabaseNames and whose ID is not already there, and returns the inserted count.
	 */
	@Override
	public int insertDeactivatedDatabases(Integer databaseId, List<String> activeDatabaseNames) {
		//a blank name keeps the NOT IN list valid when no names are given
		if (activeDatabaseNames == null || activeDatabaseNames.isEmpty()) {
			activeDatabaseNames = Collections.singletonList(" ");
		}
		Map<String, Object> params = new HashMap<>();
		params.put("DB_NAMES", activeDatabaseNames);
		// databaseId is written into the text and names the CONMOD_ table. The names list is
		// bound, and NamedParameterJdbcTemplate expands it into one placeholder per element.
		String sql = "insert into CON_MSSQL_DB select " + databaseId + ", a.ID, a.NAME FROM CONMOD_" + databaseId
				+ " a LEFT OUTER JOIN CON_MSSQL_DB b on a.ID = b.ID where a.NAME not in (:DB_NAMES) and b.ID is null";
		int count = getNamedParameterJdbcTemplate().update(sql, params);
		logger.trace("insertDeactivatedDatabases [{}] rows at [{}]", count, new Date());
		return count;
	}

	/**
	 * Created on first use around the same JdbcTemplate, so both share its data source and
	 * settings.
	 */
	private NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
		if (namedParameterJdbcTemplate == null) {
			namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
		}
		return namedParameterJdbcTemplate;
	}
	
	/**
	 * Feeds rows from the iterator into a batch. Returning false from setValuesIfAvailable ends
	 * the batch, so the batch size follows the list size.
	 */
	private class SQLStatsBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {
		
		private Iterator<SQLStatsRow> sqlStatsIterator;
		private StatsTable table;

		public SQLStatsBatchPreparedStatementSetter(Iterator<SQLStatsRow> sqlStatsIterator, StatsTable table) {
			this.sqlStatsIterator = sqlStatsIterator;
			this.table = table;
		}

		@Override
		protected boolean setValuesIfAvailable(PreparedStatement ps, int i) throws SQLException {
			boolean hasMoreValuesToSet = this.sqlStatsIterator.hasNext();
			if (hasMoreValuesToSet) {
				SQLStatsRow row = this.sqlStatsIterator.next();
				//setters are 1-indexed
				switch(table){
					case CONTSS:
						ps.setLong(1, row.getKeyHash());
						ps.setLong(2, row.getHash());
						break;
					case CONSS:
						ps.setLong(1, row.getHash());
						ps.setTimestamp(2, new Timestamp(row.getTimeSlice().getTime()));
						break;
				}
				// Positions 3 to 8 match SORTS, EXECS, PARSES, DREADS, BGETS and ROW_COUNT in both
				// statements; DREADS is bound as a double.
				ps.setLong(3, row.getSorts());
				ps.setLong(4, row.getExecs());
				ps.setLong(5, row.getParses());
				ps.setDouble(6, row.getDreads());
				ps.setLong(7, row.getBgets());
				ps.setLong(8, row.getRowCount());
			}
			return hasMoreValuesToSet;
		}
	}

	//is delete from temp partitions option true from system settings
	private boolean isDeleteFromTempTables() {
		return this.getParameterService().getRepositoryParameterValue(Parameter.SQLSTATS_DELETE_FROM_TEMP_TABLES).getBoolean();
	}
	
	/**
	 * Returns the truncate text with REUSE STORAGE removed once this table's reset time has
	 * arrived; with reuseStorage off, the text passes through unchanged.
	 */
	private String getReuseStorageSql(String originalSql, int tableNumber, Integer databaseId) {
		if (!reuseStorage) {
			return originalSql;
		}
		String returnSql = originalSql;
		//get the next oracle truncate/resume time
		String key = getKey(databaseId, tableNumber);
		ZonedDateTime truncateReuseTime = truncateResetTimeMap.get(key);
		// The first call for a key schedules the reset for tomorrow plus a spread offset relative
		// to DateTimeUtils.getBeginningOfDay; for example, offset 30 gives 00:30 tomorrow.
		if (truncateReuseTime == null) {
			//add it to the truncate reset time map with tomorrow's date + the next time slice
			truncateReuseTime = DateTimeUtils.getBeginningOfDay().plusDays(1).plusMinutes(getNextTimeSlice());
			truncateResetTimeMap.put(key, truncateReuseTime);
		}
		//if the truncate reset time has been reached, drop REUSE STORAGE and advance truncate reset time
		if (!truncateReuseTime.isAfter(ZonedDateTime.now())) {
			// Once the reset time is now or past, this truncate runs without REUSE STORAGE; the
			// advanced time shows in the trace below.
			returnSql = returnSql.replace(REUSE_STORAGE,  "");
			truncateReuseTime = truncateReuseTime.plusDays(1);
		}
		logger.trace("SQL for database id {} ({}). The next truncate reset is {}", databaseId, returnSql, truncateReuseTime);
		return returnSql;
	}
	
	//creates a minute offset for the time slices so that not all oracle truncate/reset times stack-up and run at the same time
	private static synchronized int getNextTimeSlice() {
		// The counter starts at 1440, so the first call wraps to 0, then gives 10, 20, ... 1430,
		// then 0 again: 144 offsets ten minutes apart.
		timeSliceCounter += 10;
		//if offset has moved beyond end-of-day, reset it to 0 again;
		if (timeSliceCounter >= (24 * 60)) {
			timeSliceCounter = 0;
		}
		return timeSliceCounter;
	}

	/**
	 * Reads the repository parameter as text and returns it trimmed if isValidHint accepts it;
	 * otherwise it returns an empty string.
	 */
	private String getRepoHint(Parameter parameter) {
		String returnValue = getParameterService().getRepositoryParameterValue(parameter).toString();
		if (returnValue != null) {
			returnValue = returnValue.trim();
			if (isValidHint(getRepositoryDatabaseType(), returnValue)) {
				return returnValue;
			}
		}

		return "";
	}

	public static boolean isValidHint(DatabaseType repositoryDatabaseType, String hint) {
		boolean isValidHint = true;
		if (StringUtils.isNotEmpty(hint)) {
			StringBuilder sb = new StringBuilder(
					"Hint (" + hint + ") is not valid for " + repositoryDatabaseType + " and will be ignored.");
			switch (repositoryDatabaseType) {
				case ORACLE:
					isValidHint = hint.startsWith("/*+") && hint.endsWith("*/");
					if (!isValidHint) {
						sb.append(" Hint does not start with '/*+' and end with '*/'.");
					}
					break;
				case SQLSERVER:
				case AZURESQLDB:
				case AZURESQLMI:
					isValidHint = hint.toUpperCase().startsWith("WITH") && hint.contains("(") && hint.endsWith(")");
					if (!isValidHint) {
						sb.append(" Hint does not start with 'WITH', contain a '(', and end with ')'");
						LOGGER.info(
								"Hint for {} is not valid and will be ignored. It does not start "
										+ "with 'WITH' and end with ')'.",
								repositoryDatabaseType);
					}
					break;
				default:
					isValidHint = false;
					sb.append(" Unable to determine repository database type ").append(repositoryDatabaseType).append(".");
					break;
			}
			if (hint.contains(";")) {
				isValidHint = false;
				sb.append(" Hint cannot contain a ';'.");
			}
			if (!isValidHint) {
				LOGGER.info(sb.toString());
			}
		}
		return isValidHint;

	}

	/**
	 * Key for truncateResetTimeMap; for example, database 7 and table 2 give "7|2".
	 */
	private String getKey(long databaseId, int tableNumber) {
		return databaseId + "|" + tableNumber;
	}
}
