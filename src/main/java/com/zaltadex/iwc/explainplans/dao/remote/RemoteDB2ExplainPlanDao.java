package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.idc.database.dao.jdbc.SQLScriptDaoJdbc;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;
import com.zaltadex.iwc.explainplans.domain.DB2ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.DB2PlanRow;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Builds Db2 plans by running EXPLAIN with a QUERYTAG equal to the statement id, then reading the
 * explain tables back by that tag and deleting the rows afterwards.
 */
public class RemoteDB2ExplainPlanDao extends AbstractRemoteExplainPlanDao {

	/** This class is used to create a Db2 explain plan.  A remote connection is created to the explain
	 * plan database, and the statement is explained.
	 * 
	 * IMPORTANT!  Db2 explain tables are created under the user schema, so it is expected that
	 * each instance will be using a different user.  This is necessary, as concurrent users' explain
	 * statements will clobber each other, otherwise.
	 *
	 */
	
// ======================================================================================
// Private variables
// ======================================================================================
	
	/**
	 * The select query clause used to find the explain plan after it has been created.
	 */
	private String remotePlanSelectTemplate;
	
	/**
	 * The cache containing information about the previous table checks.
	 */
	private PlanTableCheckCache tableCheckCache = new PlanTableCheckCache();
	
	/**
	 * Lock used to ensure we don't have multiple checks for explain plan tables taking place.
	 */
	private Lock tableCheckLock = new ReentrantLock();
	
// ======================================================================================
// Implementation RemoteExplainPlanDao methods
// ======================================================================================
	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.DB2;
	}
	
	@Override
	public void initializeDatabaseForExplainPlan(ExplainPlanParameters parameters) {
		// The explain tables must exist and match the server version before the base class runs
		// its initialization SQL, which switches the current schema.
		createExplainPlanTablesIfNecessary(parameters.getDatabase(), parameters.getExplainPlanDatabase());
		super.initializeDatabaseForExplainPlan(parameters);
	}
	
// ======================================================================================
// Override AbstractRemoteExplainPlanDao methods
// ======================================================================================

	/**
	 * Create explain plan tables if necessary
	 * 
	 * @param database MonitoredDatabase the database where we are creating the explain plan
	 * @param explainPlanDatabase String the database where we are retrieving the explain plan
	 */
	private void createExplainPlanTablesIfNecessary(MonitoredDatabase database, final String explainPlanDatabase) {
		DatabaseVersion version = database.getDatabaseVersion();
		// With no version there is nothing to compare the table layout against, so no check runs
		// and nothing is cached, and the next call tries again.
		if (version == null) {
			return;  // If the version is unknown, we don't know if the explain plan tables need to be created
		}
		
		// One lock for all databases, so checks, drops and creates never overlap, even for
		// different targets. The cache map is only touched while it is held.
		tableCheckLock.lock();
		try {
			if (tableCheckCache.tableCheckRequired(database, explainPlanDatabase)) {
				boolean tablesCreated = false;

				try {
					// The built-in install is tried first. Any failure only logs, and the code
					// falls back to checking the existing tables and running scripts.
					tablesCreated = Db2Utils.installExplainObjects(getJdbcTemplate(), version);
				} catch (Exception e) {
					logger.warn("Error occurred attempting to install explain tables using SYSPROC.SYSINSTALLOBJECTS: {}", e.getMessage());
					logger.warn("DPA will attempt to create the explain tables using internal scripts.");
				}

				if (!tablesCreated) {
					boolean tablesExist = true;
					boolean compatibleTables = true;
					try {
						ResultSetExtractor<Integer> extractor = new ResultSetExtractor<Integer>() {
							@Override
							public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
								ResultSetMetaData metaData = rs.getMetaData();
								int columnCount = metaData.getColumnCount();
								
								logger.trace("columnCount: {}", columnCount);
								
								int planVersion;
								switch(columnCount) {
								case 16: planVersion = 8; break;
								case 17: planVersion = 9; break;
								case 18: planVersion = 10; break;
								default: planVersion = 0; break;
								}
								return planVersion;
							}
						};
						// The predicate "1=2" returns no rows, so only the metadata is read. If
						// the table is missing, this throws the exception handled below.
						Integer currentVersion = getJdbcTemplate().query("select * from EXPLAIN_PREDICATE where 1=2", extractor);
						int[] vrmf = version.getVersionNumbers();
						// Compares the first version number with the inferred layout, for example
						// 10.5 against an 18-column table gives 10 == 10.
						compatibleTables = (vrmf[0] == currentVersion);
						logger.trace("Table Version [{}], {}", currentVersion, version);
						if (compatibleTables) {
							// From 10.5 on, EXPLAIN_OBJECT must also have a NULLKEYS column.
							// Without it the tables count as incompatible and are recreated.
							if (version.equalsOrGreater(new int[]{10,5})) { // Check for additional columns
								ResultSetExtractor<Boolean> objectExtractor = new ResultSetExtractor<Boolean>() {
									@Override
									public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
										ResultSetMetaData metaData = rs.getMetaData();
										int col = metaData.getColumnCount();
										for (; col > 0; col--) {
											String colName = metaData.getColumnName(col);
											if (colName.equalsIgnoreCase("NULLKEYS")) {
												return Boolean.TRUE;
											}
										}
										return Boolean.FALSE;
									}
								};
								compatibleTables = getJdbcTemplate().query("select * from EXPLAIN_OBJECT where 1=2", objectExtractor);
							}
						}
					} catch (DataAccessException dae) {
						// -204 with SQLSTATE 42704 means the object is undefined, so this is the
						// one case that means "tables missing". Every other error propagates,
						// leaves the cache untouched and releases the lock.
						if (isExpectedSqlException(dae, -204, "42704")) {
							tablesExist = false;
						} else {
							throw dae;
						}
					}
					
					if (!tablesExist || !compatibleTables) {
						SQLScriptDaoJdbc sqlDao = new SQLScriptDaoJdbc();
						sqlDao.setDataSource(getDataSource());
						try {
							// Drops first so that incompatible tables are replaced rather than
							// left in place.
							ExplainPlanUtils.dropDb2ExplainPlanTables(sqlDao, true);
						} catch (IOException e) {
							throw new RuntimeException("Error dropping Db2 Explain Plan Tables [instance=" + database.getName() + ", database=" + explainPlanDatabase + "]: " + e, e);
						}
						if (!tablesCreated) {
							try {
								ExplainPlanUtils.createDb2ExplainPlanTables(sqlDao, version);
							} catch (IOException e) {
								throw new RuntimeException("Error creating Db2 Explain Plan Tables [instance=" + database.getName() + ", database=" + explainPlanDatabase + "]: " + e, e);
							}
						}
					}
				}
				// Reached whether or not anything was created, so the next call for the same
				// database and major version skips the check.
				tableCheckCache.cacheCheckedDatabase(database, explainPlanDatabase);
			}
		} finally {
			tableCheckLock.unlock();
		}
	}
	
	/**
	 * This method is used to check for exceptions caused by non-existing Db2 explain objects.  In other words, if this
	 * method responds with 'true', the caller can safely assume that the Explain object in question does not exist.
	 * 
	 * @param e DataAccessException the exception to be checked
	 * 
	 * @return boolean True, if the exception is a result of a non-existing Db2 explain object, false otherwise
	 */
	private boolean isExpectedSqlException(DataAccessException e, int errorCode, String SQLState) {
		// Only looks at the direct cause. An SQLException wrapped more deeply is not recognised
		// and gets rethrown.
		if (e.getCause() != null && e.getCause() instanceof SQLException) {
			SQLException sex = (SQLException) e.getCause();
			if (sex.getErrorCode() == errorCode && SQLState.equals(sex.getSQLState())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	String[] getInitializationSQL(ExplainPlanParameters parameters) {
		// Explain tables live under the plan user's schema. Quotes are doubled so a name
		// containing ' stays a single literal.
		String sql = "set current schema " + toStringLiteral(parameters.getExplainPlanUser());
		
		return new String[] {sql};
	}

	@Override
	String[] getResetSQL(ExplainPlanParameters parameters) {
		return new String[0]; // Do nothing...
	}
	
	/**
	 * Render a value as a quoted SQL string literal, doubling any embedded single quotes.
	 * 
	 * @param value Object - the value to be quoted
	 * @return String - the quoted literal
	 */
	private static String toStringLiteral(Object value) {
		// A null value becomes the literal 'null', not SQL NULL.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/** 
	 * Get the remote plan select template.
	 * 
	 * @return String - The select query clause used to find the explain plan after it has been created.
	 */
	private String getRemotePlanSelect() {
		// Built lazily without synchronization. Concurrent first calls may each build it, but they
		// produce the same text.
		if (remotePlanSelectTemplate == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT O.Operator_ID,S2.Target_ID,S2.Target_Type,O.Operator_Type,S.object_schema,S.Object_Name,")
			.append("O.Total_Cost,O.io_Cost,O.cpu_Cost,O.first_row_cost,O.remote_Total_Cost,O.buffers,")
			.append("RTRIM(CAST(p.predicate_text AS CHAR(250))) PREDICATE,")
			.append("ROUND(p.filter_factor,2) PRED_FILTERFACTOR")
			.append(" FROM EXPLAIN_OPERATOR O")
			.append(" LEFT OUTER JOIN EXPLAIN_STREAM S2 ON O.Operator_ID=S2.Source_ID AND O.Explain_Time = S2.Explain_Time")
			.append(" LEFT OUTER JOIN EXPLAIN_STREAM S ON O.Operator_ID = S.Target_ID AND O.Explain_Time = S.Explain_Time AND S.Object_Name IS NOT NULL")
			.append(" LEFT JOIN EXPLAIN_STATEMENT ST ON O.Explain_Time = ST.Explain_Time")
			.append(" LEFT OUTER JOIN EXPLAIN_PREDICATE P ON O.explain_requester = P.explain_requester AND O.Explain_Time = P.Explain_Time AND O.operator_id = P.operator_id")
			.append(" WHERE ST.EXPLAIN_LEVEL='P' AND ST.QUERYTAG=?")
			.append(" ORDER BY O.Operator_ID ASC");
			
			remotePlanSelectTemplate = sb.toString();
		}
		
		return remotePlanSelectTemplate;
	}
	
	@Override
	public ExplainPlan getExplainPlan(final ExplainPlanParameters parameters) {
		// Uses a separate template so the timeout does not change the shared one.
		final JdbcTemplate template = createJdbcTemplate(getJdbcTemplate().getDataSource());
		if (parameters.getPlanQueryTimeout() > 0) {
			template.setQueryTimeout(parameters.getPlanQueryTimeout());
		}
		
		// Each explain plan creates entries in the explain plan tables.
		template.execute("EXPLAIN PLAN SELECTION SET QUERYTAG=" + toStringLiteral(parameters.getStatementId()) + " FOR " + parameters.getSQLText());
		
		// Reset the current schema, to make sure we're using the appropriate user
		template.execute("set current schema user");
		
		String sql = getRemotePlanSelect();

		Object[] sqlParameters = {String.valueOf(parameters.getStatementId())};
		final DB2ExplainPlan explainPlan = new DB2ExplainPlan();
		
		template.query(sql, sqlParameters, new RowCallbackHandler() {

			@Override
			public void processRow(ResultSet rs) throws SQLException {
				DB2PlanRow row = new DB2PlanRow (
						rs.getInt("operator_id"),
						rs.getInt("target_id"),
						rs.getString("operator_type"),
						rs.getString("object_schema"),
						rs.getString("object_name"),
						rs.getDouble("total_cost"),
						rs.getDouble("io_cost"),
						rs.getDouble("cpu_cost"),
						rs.getDouble("first_row_cost"),
						rs.getDouble("remote_total_cost"),
						rs.getDouble("buffers"),
						rs.getString("predicate"),
						rs.getDouble("pred_filterfactor"));
				explainPlan.addRow(row);
			}
		});

		// Clean up the explain plans in the database
		try {
			// Runs on the shared template, with no timeout, and deletes only rows owned by the
			// current user. Failures are printed and ignored, so the plan is still returned.
			getJdbcTemplate().update("delete from explain_instance where explain_requester=user and explain_time in (select distinct explain_time from explain_statement where querytag=?)", new Object[] {parameters.getStatementId()});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return explainPlan;
	}
	
	// ======================================================================================
	// Private class used with Db2 plan creation
	// ======================================================================================

	private class PlanTableCheckCache {
		
		// ======================================================================================
		// Private variables
		// ======================================================================================
		
		private Map<Integer, Map<String, Integer>> cacheMap = new HashMap<Integer, Map<String,Integer>>();
		
		// ======================================================================================
		// Cache methods
		// ======================================================================================
		
		/**
		 * Indicates if a table check of this database is required.
		 * 
		 * @param database MonitoredDatabase - the monitored database
		 * @param databaseName String - the explain plan database
		 * @return boolean - True, if the table check for this database is required
		 */
		boolean tableCheckRequired(MonitoredDatabase database, String databaseName) {
			Map<String, Integer> dbTableChecks = cacheMap.get(database.getId());
			if (dbTableChecks != null) {
				Integer planVersion = dbTableChecks.get(databaseName);
				if (planVersion != null) {
					DatabaseVersion version = database.getDatabaseVersion();
					// A cached entry counts only while the major version is unchanged. An upgrade
					// forces a fresh check.
					if (version != null && planVersion.equals(version.getMajorVersionNumber())) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Cache the database after it has been checked.
		 * 
		 * @param database MonitoredDatabase - the monitored database
		 * @param databaseName String - the explain plan database
		 */
		void cacheCheckedDatabase(MonitoredDatabase database, String databaseName) {
			DatabaseVersion version = database.getDatabaseVersion();
			if (version == null) {
				return;
			}
			
			Map<String, Integer> dbTableChecks = cacheMap.get(database.getId());
			if (dbTableChecks == null) {
				dbTableChecks = new HashMap<String, Integer>();
				cacheMap.put(database.getId(), dbTableChecks);
			}
			dbTableChecks.put(databaseName, version.getMajorVersionNumber());
		}
	}
}
