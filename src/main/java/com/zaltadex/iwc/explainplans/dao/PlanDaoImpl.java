/*
 * Reads stored execution plans, SQL Server advice and plan-history samples for one monitored
 * database from repository tables whose names end in that database's id. The batch plan readers
 * share one flow: drop empty hashes, bind the rest to a PLANHASH named parameter, stream rows
 * through a callback that groups them into one plan object per hash in a map, then return an array
 * aligned with the caller's input. Single-hash readers call the batch readers and take element
 * zero. Oracle plans get a second query for notes and a child number. SQL Server plans are built
 * from XML pieces in order. Samples are joined to lookup tables chosen by engine type.
 */
package com.zaltadex.iwc.explainplans.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.AbstractExplainPlan;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.FailedExplainPlan;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLPlanRow;
import com.zaltadex.iwc.explainplans.domain.OracleExplainPlan;
import com.zaltadex.iwc.explainplans.domain.OraclePlanRow;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.domain.PlanNote;
import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;
import com.zaltadex.iwc.explainplans.domain.PostgreSqlExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PostgresPlanRow;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanAdvice;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.sampling.PlanDimension;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * This class is used to query database objects
 */
public class PlanDaoImpl extends AbstractRepositoryDao implements PlanDao {
	
	/**
	 * SimpleDateFormat pattern for the display strings in getHistoricalPlanSamples: abbreviated
	 * month, day, four-digit year, then 12-hour time with an AM/PM marker.
	 */
	private static final String PLAN_DATE_FORMAT = "MMM d, yyyy h:mm a";
	
	/**
	 * Regex that splits a STATS string into entries on a literal "||"; the pipes are escaped
	 * because a bare | means alternation in a regex.
	 */
	private static final String STAT_DELIMITER_SPLITTER = "\\|\\|";
	/**
	 * Splits one STATS entry into short name and value, so "key~~value" gives two parts; any other
	 * part count is rejected by the parser.
	 */
	private static final String STAT_VALUE_DELIMITER_SPLITTER = "~~";
	
	/**
	 * The database id is appended to form the table name, for example id 7 gives
	 * CON_HISTORICAL_PLANS_7.
	 */
	private static final String SQL_GET_HIST_PLAN_PREFIX = "select PLANHASH,ID,PARENTID,INDENTLEVEL,PLANTEXT,STATS from CON_HISTORICAL_PLANS_";
	/**
	 * MySQL plan rows come from CONMPT_ plus the id; every column read in getMySQLPlanRow must
	 * appear in this select list.
	 */
	private static final String SQL_GET_MYSQL_PLAN_PREFIX = "select PLAN_HASH_VALUE,NODE_ID,OPERATION,ACCESS_TYPE,PLAN_NODE,PARENT_NODE_ID,POSSIBLE_KEYS,DATABASE_NAME,NODE_KEY,"
															+ "USED_KEY_PARTS,NODE_REF,USING_INDEX,DATABASE_NAME,SCHEMA_NAME,TABLE_NAME,ALIAS_NAME,INDEX_NAME,"
															+ "FILTER,TIMESTAMP,COST,NO_OF_ROWS,SQLHASH,FORMAT_TYPE from CONMPT_";
	/**
	 * Oracle select without REMARKS, used below version 12, where getPlansFromOraclePlanTextTable
	 * tolerates the missing column.
	 */
	private static final String SQL_GET_ORACLE_PLAN_PREFIX = "select PLAN_HASH_VALUE,ID,PARENT_ID,DEPTH,OPERATION,OTHER_TAG,OPTIONS,OBJECT_OWNER,OBJECT_NAME,OBJECT_TYPE,OPTIMIZER,"
															+ "COST,CARDINALITY,BYTES,TIME,ACCESS_PREDICATES,FILTER_PREDICATES from CONPT_";
	/**
	 * PostgreSQL plan rows come from CONPPT_ plus the id; the columns match those read when
	 * building each PostgresPlanRow.
	 */
	private static final String SQL_GET_POSTGRES_PLAN_PREFIX = "select PLAN_HASH_VALUE,NODE_ID,OPERATION,PLAN_NODE,PARENT_NODE_ID,DATABASE_NAME,SCHEMA_NAME,TABLE_NAME,"
																+ "ALIAS_NAME,INDEX_NAME,FILTER,TIMESTAMP,COST,NO_OF_ROWS,WIDTH,SQLHASH from CONPPT_";
	
	// Used for fetching Oracle plans
	private static final String SQL_GET_ORACLE_12_ABOVE_PLAN_PREFIX = "select PLAN_HASH_VALUE,ID,PARENT_ID,DEPTH,OPERATION,OTHER_TAG,OPTIONS,OBJECT_OWNER," +
							"OBJECT_NAME,OBJECT_TYPE,OPTIMIZER,COST,CARDINALITY,BYTES,TIME,REMARKS,ACCESS_PREDICATES,FILTER_PREDICATES from CONPT_";
	/**
	 * addPlanNotes appends the id and joins this table to CONPT_ATTRIBUTE_NAME_MAP, which resolves
	 * ATTRIBUTE_NAME.
	 */
	private static final String SQL_GET_ORACLE_11_ABOVE_PLAN_ATTRIBUTE_PREFIX = 
			"select PLAN_HASH_VALUE,ATTRIBUTE_NAME,ATTRIBUTE_VALUE from CONPT_ATTRIBUTES_"; 
	
	// Used for fetching sql server plans
	private static final String SQL_GET_SQL_SERVER_PLAN_QUERY = "select PIECE, QUERY_PLAN_XML, TIMESTAMP, " +
			"PLAN_HANDLE, START_OFFSET, END_OFFSET from CONSPT_@DBID@ SPT, CONSPH_@DBID@ SPH " +
			"where SPT.PLAN_HASH_VALUE = ? and SPT.PLAN_HASH_VALUE=SPH.PLAN_HASH_VALUE order by PIECE";
	
	/**
	 * The database id is appended directly, and SQL_WHERE_PLAN_HASH_EQUALS follows to filter by
	 * hash.
	 */
	private static final String SQL_GET_SQL_SERVER_ADVICE_PREFIX = "select PLAN_HASH_VALUE, ID, ADVICE_TYPE, ADVICE from CONSPA_";
	/**
	 * Shared by the advice list and advice count queries; the trailing space keeps the following
	 * ORDER BY separated.
	 */
	private static final String SQL_WHERE_PLAN_HASH_EQUALS = " where PLAN_HASH_VALUE = ? ";
	
	/**
	 * Counts advice rows in the same CONSPA_ table that getSqlServerAdvice reads.
	 */
	private static final String SQL_GET_SQL_SERVER_ADVICE_COUNT = "select COUNT(1) from CONSPA_";
	/**
	 * Sorting by ID returns advice rows in stored sequence for one plan hash.
	 */
	private static final String SQL_GET_SQL_SERVER_ADVICE_ORDER_BY = "order by PLAN_HASH_VALUE, ID";

	
	/**
	 * Returns null for an empty hash without querying; otherwise returns slot zero of the batch
	 * result, which is null when no rows exist.
	 */
	@Override
	public ExplainPlan getPlanFromHistoricalPlanTable(final MonitoredDatabase database, final String planHash) {
		ExplainPlan plan = null;
		if(!StringUtils.isEmpty(planHash)) {
			plan = getPlansFromHistoricalPlanTable(database, new String[]{planHash})[0];
		}
		return plan;	
	}
	
	@Override
	public ExplainPlan[] getPlansFromHistoricalPlanTable(final MonitoredDatabase database, final String[] planHashes) {
		// A null array is rejected, while an empty array yields an empty result without touching
		// the database.
		if(planHashes == null) {
			throw new IllegalArgumentException("PlanHashes argument cannot be null");
		}
		if(planHashes.length == 0) {
			return new ExplainPlan[0];
		}
		//build SQL
		StringBuilder sql = new StringBuilder();
		// The table name is built by concatenating the id; the hash values themselves are bound as
		// parameters.
		sql.append(SQL_GET_HIST_PLAN_PREFIX).append(database.getId()).append(" where PLANHASH");
		int totalHashes = 0;
		List<String> planHashList = new ArrayList<String>();
		// Null or empty hashes are skipped, so the bound list can be shorter than the input while
		// the result array keeps the input length.
		for(int i = 0; i < planHashes.length; i++) {
			String planHash = planHashes[i];
			if(StringUtils.isEmpty(planHash)) {
				continue;
			}
			totalHashes++;
			planHashList.add(planHash);
		}
		// If every input hash was empty, a zero-length array comes back even though the input had
		// elements.
		if(totalHashes == 0) {
			return new ExplainPlan[0];
		}
		// One hash uses equality and several use an IN list; the named-parameter template expands
		// the list into one placeholder per element.
		if(totalHashes == 1) {
			sql.append("=:PLANHASH");
		} else {
			sql.append(" in (:PLANHASH)");
		}
		// Ordering by ID makes addRow receive each plan's rows in node order.
		sql.append(" order by PLANHASH,ID");
		//execute query
		final Map<String,AbstractExplainPlan> planMap = new HashMap<String,AbstractExplainPlan>();
		Map<String, List<String>> planHashParam = new HashMap<String, List<String>>();
		planHashParam.put("PLANHASH", planHashList);
		getNamedParameterJdbcTemplate().query(sql.toString(), planHashParam, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String planHash = rs.getString("PLANHASH");
				String statsString = rs.getString("STATS");
				// A STATS value beginning with "ERROR" marks the row as part of an error message
				// rather than a plan node.
				boolean isFailedPlan = (null != statsString && statsString.startsWith("ERROR"));
				
				AbstractExplainPlan plan = planMap.get(planHash);
				// The concrete plan class is chosen from the first row seen for a hash and reused
				// for the rest of that hash's rows.
				if(plan == null) {
					if(isFailedPlan) {
						plan = new FailedExplainPlan();
					} else {	
						// Successful plans get the engine-specific subclass from the factory,
						// keyed on the database type.
						plan = AbstractExplainPlan.getExplainPlanInstance(database.getDatabaseType());
					}
					plan.setPlanHash(planHash);
					planMap.put(planHash, plan);
				}
				// Error text can span several rows, and the pieces are appended in ID order.
				if(isFailedPlan) {
					// It's a failed plan.
					((FailedExplainPlan) plan).addErrorMessagePiece(rs.getString("PLANTEXT"));
				} else {
					// Parse STATS string
					Map<PlanRowStatistic, String> stats = new HashMap<PlanRowStatistic, String>();
					// An empty or null STATS still produces a row, with an empty statistics map.
					if (!StringUtils.isEmpty(statsString)) {
						PlanRowStatistic stat;
						String key, value;
						try {
							// For example, "k1~~10||k2~~20" splits into "k1~~10" and "k2~~20",
							// then into key/value pairs; each key is resolved for this database
							// type.
							String[] statEntries = statsString.split(STAT_DELIMITER_SPLITTER);
							for (int i = 0; i < statEntries.length; i++) {
								String[] keyValuePair = statEntries[i].split(STAT_VALUE_DELIMITER_SPLITTER);
								if (keyValuePair.length == 2) {
									key = keyValuePair[0];
									value = keyValuePair[1];
									stat = PlanRowStatistic.getPlanStatisticFromShortName(database.getDatabaseType(), key);
									// Unknown short names are logged and dropped, and the
									// remaining entries are still kept.
									if (null != stat) {
										stats.put(stat, value);
									} else {
										logger
												.warn(
														"Invalid statistic entry for historical plan [database={}, planHash={}, invalidStatisticEntry={}, statisticsString={}]",
														new Object[] { database.getName(), planHash, statEntries[i], statsString });
									}
								} else {
									// Entries without exactly two parts, such as "k1" or
									// "k1~~1~~2", are logged and skipped.
									logger
											.warn(
													"Invalid statistic entry for historical plan [database={}, planHash={}, invalidStatisticEntry={}, statisticsString={}]",
													new Object[] { database.getName(), planHash, statEntries[i], statsString });
								}
							}
						} catch (Exception e) {
							logger.warn("Error parsing statistics for historical plan [database={}, planHash={}, statisticsString={}]",
									new Object[] { database.getName(), planHash, statsString });
							// Any unexpected exception discards every statistic parsed so far for
							// this row; the row is still added below with an empty map.
							stats.clear();
						}
					}

					plan.addRow(rs.getInt("ID"), rs.getInt("PARENTID"), rs.getInt("INDENTLEVEL"), rs.getString("PLANTEXT"), stats);
				}
			}
		});
		//build final collection
		ExplainPlan[] plans = new ExplainPlan[planHashes.length];
		// Results are placed by input position, so a duplicated hash gets the same plan object in
		// both slots. Empty or unmatched hashes leave null.
		for(int i = 0; i < planHashes.length; i++) {
			AbstractExplainPlan plan = planMap.get(planHashes[i]);
			if(plan != null) {
				plans[i] = plan;
			}
		}
		return plans;
	}
	
	/**
	 * Returns null for an empty hash; otherwise it returns the first slot of the batch call, which
	 * is null when the hash has no rows.
	 */
	@Override
	public ExplainPlan getPlanFromPostgresPlanTextTable(MonitoredDatabase database, String planHash)  {
		ExplainPlan plan = null;
		if(!StringUtils.isEmpty(planHash)) {
			plan = getPlansFromPostgresPlanTextTable(database, new String[] {planHash})[0];
		}
		return plan;
	}
	
	@Override
	public ExplainPlan[] getPlansFromPostgresPlanTextTable(MonitoredDatabase database, String[] planHashes) {
		if(planHashes == null) {
			throw new IllegalArgumentException("PlanHashes argument cannot be null");
		}
		if(planHashes.length == 0) {
			return new ExplainPlan[0];
		}
		StringBuilder sql = new StringBuilder();
		sql.append(SQL_GET_POSTGRES_PLAN_PREFIX).append(database.getId()).append(" where PLAN_HASH_VALUE");
		int totalHashes = 0;
		List<String> planHashList = new ArrayList<String>();
		for(int i = 0; i < planHashes.length; i++) {
			String planHash = planHashes[i];
			if(StringUtils.isEmpty(planHash)) {
				continue;
			}
			totalHashes++;
			planHashList.add(planHash);
		}
		if(totalHashes == 0) {
			return new ExplainPlan[0];
		}
		if(totalHashes == 1) {
			sql.append("=:PLANHASH");
		} else {
			sql.append(" in (:PLANHASH)");
		}
		// Only the hash is ordered, so the order of rows within a plan is whatever the database
		// returns.
		sql.append(" order by PLAN_HASH_VALUE");
		//execute query
		final Map<String,PostgreSqlExplainPlan> planMap = new HashMap<String,PostgreSqlExplainPlan>();
		Map<String, List<String>> planHashParam = new HashMap<String, List<String>>();
		planHashParam.put("PLANHASH", planHashList);
		getNamedParameterJdbcTemplate().query(sql.toString(), planHashParam, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String planHash = rs.getString("PLAN_HASH_VALUE");
				PostgreSqlExplainPlan plan = planMap.get(planHash);
				if(plan == null) {
					// Every hash becomes a PostgreSqlExplainPlan, whatever the database type
					// reports.
					plan = new PostgreSqlExplainPlan();
					plan.setPlanHash(planHash);
					planMap.put(planHash, plan);
				}
				// Only NODE_ID and PARENT_NODE_ID are read as ints; cost, rows, width and
				// timestamp are passed on as strings.
				PostgresPlanRow row = new PostgresPlanRow(rs.getString("PLAN_HASH_VALUE"), rs.getInt("NODE_ID"), 
							rs.getString("OPERATION"), rs.getString("PLAN_NODE"), rs.getInt("PARENT_NODE_ID"), 
							rs.getString("DATABASE_NAME"), rs.getString("SCHEMA_NAME"), rs.getString("TABLE_NAME"), rs.getString("ALIAS_NAME"), 
							rs.getString("INDEX_NAME"),rs.getString("FILTER"),rs.getString("TIMESTAMP"), rs.getString("COST"), 
							rs.getString("NO_OF_ROWS"), rs.getString("WIDTH"), rs.getString("SQLHASH"));
				plan.addRow(row);
			}
		});
		//build final collection
		ExplainPlan[] plans = new ExplainPlan[planHashes.length];
		for(int i = 0; i < planHashes.length; i++) {
			PostgreSqlExplainPlan plan = planMap.get(planHashes[i]);
			if(plan != null) {
				plans[i] = plan;
			}
		}
		return plans;
	}
	
	/**
	 * An empty hash short-circuits to null; otherwise slot zero of the batch result is returned,
	 * null if nothing was found.
	 */
	@Override
	public ExplainPlan getPlanFromMySqlPlanTextTable(MonitoredDatabase database, String planHash) {
		if(StringUtils.isEmpty(planHash)) {
			return null;
		}
		return getPlansFromMySqlPlanTextTable(database, new String[]{planHash})[0];	
	}
	
	@Override
	public ExplainPlan[] getPlansFromMySqlPlanTextTable(MonitoredDatabase database, String[] planHashes) {

		if (planHashes == null) {
			throw new IllegalArgumentException("PlanHashes argument cannot be null");
		}

		if (planHashes.length == 0) {
			return new ExplainPlan[0];
		}

		StringBuilder sql = new StringBuilder();
		sql.append(SQL_GET_MYSQL_PLAN_PREFIX).append(database.getId()).append(" where PLAN_HASH_VALUE");

		int totalHashes = 0;
		List<String> planHashesList = new ArrayList<String>();

		for (String planHash : planHashes) {
			if(StringUtils.isEmpty(planHash)) {
				continue;
			}
			totalHashes++;
			planHashesList.add(planHash);
		}
		
		if (totalHashes == 0) {
			return new ExplainPlan[0];
		}

		// Use a named parameter for the IN list
		sql.append(" in (:PLANHASHES) ");
		// Unlike the other readers, an IN list is used even for a single hash, and rows are
		// ordered only by hash.
		sql.append(" order by PLAN_HASH_VALUE");

		//execute query
		final Map<String,MySQLExplainPlan> planMap = new HashMap<String,MySQLExplainPlan>();
		Map<String, List<String>>  planHashParam = new HashMap<String, List<String>>();
		planHashParam.put("PLANHASHES", planHashesList);

		getNamedParameterJdbcTemplate().query(sql.toString(), planHashParam, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String planHash = rs.getString("PLAN_HASH_VALUE");
				MySQLExplainPlan plan = planMap.get(planHash);
				if(plan == null) {
					plan = new MySQLExplainPlan();
					plan.setPlanHash(planHash);
					planMap.put(planHash, plan);
				}
				// Row mapping is delegated to getMySQLPlanRow, which reads the current row without
				// moving the cursor.
				MySQLPlanRow row = getMySQLPlanRow(rs);
				plan.addRow(row);
			}
		});
		
		//build final collection
		ExplainPlan[] plans = new ExplainPlan[planHashes.length];
		
		for(int i = 0; i < planHashes.length; i++) {
			MySQLExplainPlan plan = planMap.get(planHashes[i]);
			if(plan != null) {
				plans[i] = plan;
			}
		}
		
		return plans;
	}

	/**
	 * Arguments are positional, so their order must follow the MySQLPlanRow constructor rather
	 * than the select list; for example USING_INDEX precedes NODE_REF here.
	 */
	private MySQLPlanRow getMySQLPlanRow(ResultSet rs) throws SQLException {
		return new MySQLPlanRow(
				rs.getString("PLAN_HASH_VALUE"),                   
				rs.getInt("NODE_ID"),                   
				rs.getString("OPERATION"),                 
				rs.getString("PLAN_NODE"),                 
				rs.getInt("PARENT_NODE_ID"),                
				rs.getString("POSSIBLE_KEYS"),             
				rs.getString("DATABASE_NAME"),                
				rs.getString("USING_INDEX"),               
				rs.getString("NODE_REF"),                  
				rs.getString("USED_KEY_PARTS"),                   
				rs.getString("NODE_KEY"),                  
				rs.getString("ACCESS_TYPE"),                
				rs.getString("SCHEMA_NAME"),                
				rs.getString("TABLE_NAME"),                 
				rs.getString("ALIAS_NAME"),                  
				rs.getString("INDEX_NAME"),               
				rs.getString("FILTER"),                       
				rs.getString("TIMESTAMP"),               
				rs.getString("COST"),                         
				rs.getString("NO_OF_ROWS"),             
				rs.getString("SQLHASH"),             
				rs.getString("FORMAT_TYPE")
				);
	}
	
	/**
	 * Empty hashes give null; otherwise slot zero of the batch lookup is returned.
	 */
	@Override
	public ExplainPlan getPlanFromOraclePlanTextTable(MonitoredDatabase database, String planHash) {
		ExplainPlan plan = null;
		if(!StringUtils.isEmpty(planHash)) {
			plan = getPlansFromOraclePlanTextTable(database, new String[]{planHash})[0];
		}
		return plan;
	}
	
	@Override
	public ExplainPlan[] getPlansFromOraclePlanTextTable(MonitoredDatabase database,
			String[] planHashes) {
		if(planHashes == null) {
			throw new IllegalArgumentException("PlanHashes argument cannot be null");
		}
		if(planHashes.length == 0) {
			return new ExplainPlan[0];
		}
		StringBuilder sql = new StringBuilder();
		// The REMARKS column is only fetched for Oracle 12 or above.
		String sqlStart = null;
		// Version 12 or above selects the REMARKS column, which is used to detect adaptive plans.
		if (database.getDatabaseVersion().equalsOrGreater(new int[]{12})) {
			sqlStart = SQL_GET_ORACLE_12_ABOVE_PLAN_PREFIX;
		} else {
			sqlStart = SQL_GET_ORACLE_PLAN_PREFIX;
		}
		sql.append(sqlStart).append(database.getId()).append(" where PLAN_HASH_VALUE");
		int totalHashes = 0;
		List<String> planHashList = new ArrayList<String>();
		for(int i = 0; i < planHashes.length; i++) {
			String planHash = planHashes[i];
			if(StringUtils.isEmpty(planHash)) {
				continue;
			}
			totalHashes++;
			planHashList.add(planHash);
		}
		if(totalHashes == 0) {
			return new ExplainPlan[0];
		}
		final Map<String, OracleExplainPlan> planMap = new HashMap<String, OracleExplainPlan>();
		Map<String, Object> planHashParam = new HashMap<String, Object>();

		// Equality for one hash and an IN list for several, bound through the same PLANHASH list.
		if(totalHashes == 1) {
			sql.append(" =:PLANHASH");
		} else {
			sql.append(" in (:PLANHASH)");
		}
		sql.append(" order by PLAN_HASH_VALUE,ID");
		
		planHashParam.put("PLANHASH", planHashList);
		
		getNamedParameterJdbcTemplate().query(sql.toString(),planHashParam, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String planHash = rs.getString("PLAN_HASH_VALUE");
				OracleExplainPlan plan = planMap.get(planHash);
				if(plan == null) {
					plan = new OracleExplainPlan();
					plan.setPlanHash(planHash);
					planMap.put(planHash, plan);
				}
				// Below Oracle 12 REMARKS is not selected, so reading it may fail
				String remarks = "";
				try {
					remarks = rs.getString("REMARKS");
					// One row marked ADAPTIVE is enough to flag the whole plan, and later rows
					// never clear the flag.
					if ("ADAPTIVE".equals(remarks)) {
						plan.setAdaptive(true);
					}
				} catch (Exception ignored) {
					
				}
				// The stored DEPTH is passed on one higher, so a DEPTH of 0 becomes level 1 in the
				// row.
				OraclePlanRow row = new OraclePlanRow(rs.getInt("DEPTH")+1, rs.getInt("ID"), rs.getInt("PARENT_ID"), 
											rs.getString("OPERATION"), rs.getString("OTHER_TAG"), rs.getString("OPTIONS"), 
											rs.getString("OBJECT_OWNER"), rs.getString("OBJECT_NAME"), rs.getString("OBJECT_TYPE"), 
											rs.getString("OPTIMIZER"), rs.getString("COST"),rs.getString("CARDINALITY"), 
											rs.getString("BYTES"), rs.getString("TIME"), rs.getString("ACCESS_PREDICATES"), 
											rs.getString("FILTER_PREDICATES"), remarks);
				plan.addRow(row);
			}
		});
		
		// Notes are attached after all rows are loaded, so only plans already in the map can
		// receive them.
		addPlanNotes(database, planHashes, planMap);
		
		//build final collection
		ExplainPlan[] plans = new ExplainPlan[planHashes.length];
		for(int i = 0; i < planHashes.length; i++) {
			OracleExplainPlan plan = planMap.get(planHashes[i]);
			if(plan != null) {
				plans[i] = plan;
			}
		}
		return plans;
	}

	/**
	 * Runs only for Oracle 11 or above and filters the raw hash array itself, dropping null and
	 * whitespace-only hashes. Attribute rows are read in ATTRIBUTE_ID order, so notes are added in
	 * that order.
	 */
	private void addPlanNotes(MonitoredDatabase database, String[] planHashes, final Map<String, OracleExplainPlan> planMap) {
		if (database.getDatabaseVersion().equalsOrGreater(new int[]{11})) {
			List<String> planHashList = Arrays.stream(planHashes).filter(planHash -> planHash != null && !planHash.trim().isEmpty()).collect(Collectors.toList());
			if (!planHashList.isEmpty()) {
				StringBuilder sql = new StringBuilder(50);
				sql.append(SQL_GET_ORACLE_11_ABOVE_PLAN_ATTRIBUTE_PREFIX).append(database.getId())
					.append(" A join CONPT_ATTRIBUTE_NAME_MAP M on A.ATTRIBUTE_ID = M.ATTRIBUTE_ID").append(" where PLAN_HASH_VALUE");
				// More than one hash needs an IN list; a single hash uses equality with the same
				// list parameter.
				if(planHashList.size() > 1) {
					sql.append(" in (:PLANHASH)");
				} else {
					sql.append("=:PLANHASH");
				}
				sql.append(" order by PLAN_HASH_VALUE,A.ATTRIBUTE_ID");
				
				getNamedParameterJdbcTemplate().query(sql.toString(), Collections.singletonMap("PLANHASH", planHashList), (RowCallbackHandler) rs -> {
						OracleExplainPlan plan = planMap.get(rs.getString("PLAN_HASH_VALUE"));
						// Attribute rows for hashes that produced no plan rows are ignored.
						if(plan != null) {
							final String attrName = rs.getString("ATTRIBUTE_NAME");
							// The CHILD attribute, matched case-insensitively, sets the child
							// cursor number instead of becoming a note.
							if ("CHILD".equalsIgnoreCase(attrName)) {
								// to get Child number(cursor no) from this table.
								plan.setChildNumber(rs.getString("ATTRIBUTE_VALUE"));
							}else {
								final PlanNote note = new PlanNote(attrName, rs.getString("ATTRIBUTE_VALUE"));
								plan.addPlanNote(note);
							}
						}
				});
			}
		}
		
	}
	
	/**
	 * Reads the plan text of one SQL Server plan, joining text pieces to the header row by hash
	 * and returning a SQLServerTruePlan.
	 */
	@Override
	public ExplainPlan getPlanFromSQLServerPlanTextTable(MonitoredDatabase database, String planHash) {
		if (StringUtils.isEmpty(planHash)) {
			return null;
		}
		// @DBID@ appears in both table names, so both are replaced, for example CONSPT_7 and
		// CONSPH_7 for id 7.
		String sql = SQL_GET_SQL_SERVER_PLAN_QUERY.replaceAll("@DBID@", database.getId().toString());
		final SQLServerTruePlan explainPlan = new SQLServerTruePlan(planHash);
		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Reading through Number accepts whatever numeric type the driver returns for
				// PIECE.
				Integer piece = ((Number) rs.getObject("PIECE")).intValue();
				// Timestamp, handle and offsets are taken only from piece 0; every piece adds its
				// XML.
				if(piece == 0) {
					Timestamp ts = rs.getTimestamp("TIMESTAMP");
					explainPlan.setTimestamp(ts);
					
					String planHandle = rs.getString("PLAN_HANDLE");
					if(planHandle != null) {
						explainPlan.setPlanHandle(planHandle);
					}
					
					Long startOffset = rs.getLong("START_OFFSET");
					if(startOffset != null) {
						explainPlan.setStartOffset(startOffset);
					}
					
					Long endOffset = rs.getLong("END_OFFSET");
					if(endOffset != null) {
						explainPlan.setEndOffset(endOffset);
					}
				}
				// Because rows are ordered by PIECE, appending concatenates the XML fragments in
				// sequence.
				String xml = rs.getString("QUERY_PLAN_XML");
				if(xml != null) {
					explainPlan.appendPlanText(xml);
				}
			}
		};
		String[] args = new String[] { planHash };
		getJdbcTemplate().query(sql, args, handler);
		// Only a plan whose handle is non-null after the query is returned; otherwise the caller
		// gets null, as for an empty hash.
		if(explainPlan.getPlanHandle() == null) {
			return null;
		} else {
			return explainPlan;
		}
	}
	
	@Override
	public List<PlanAdvice> getSqlServerAdvice(MonitoredDatabase database, String planHash) {
		// An empty hash returns an immutable empty list without querying.
		if (StringUtils.isEmpty(planHash)) {
			return Collections.emptyList();
		}
		String sql = SQL_GET_SQL_SERVER_ADVICE_PREFIX + database.getId()
				+ SQL_WHERE_PLAN_HASH_EQUALS
				+ SQL_GET_SQL_SERVER_ADVICE_ORDER_BY;
		final List<PlanAdvice> adviceList = new ArrayList<PlanAdvice>();
		RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				long planHashValue = rs.getLong("PLAN_HASH_VALUE");
				int adviceId = rs.getInt("ID");
				// ADVICE_TYPE holds an abbreviation, and it is converted to the enum here.
				PlanAdvice.AdviceType adviceType = PlanAdvice.AdviceType.fromAbbreviation(rs.getString("ADVICE_TYPE"));
				String adviceText = rs.getString("ADVICE");				
				SQLServerPlanAdvice advice = new SQLServerPlanAdvice(planHashValue, adviceId, adviceText, adviceType);
				adviceList.add(advice);
			}
		};
		String[] args = new String[] { planHash };
		getJdbcTemplate().query(sql, args, handler);
		// The list follows the query order of PLAN_HASH_VALUE, then ID.
		return adviceList;
	}
	
	@Override
	public int getSqlServerAdviceCount(MonitoredDatabase database, String planHash) {
		// An empty hash counts as zero advice without a query.
		if (StringUtils.isEmpty(planHash)) {
			return 0;
		}
		String[] args = new String[] { planHash };
		String query = SQL_GET_SQL_SERVER_ADVICE_COUNT + database.getId()
				+ SQL_WHERE_PLAN_HASH_EQUALS;
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), query, args);
	}

	@Override
	public HistoricalPlanSample[] getHistoricalPlanSamples(final MonitoredDatabase database, final String sqlHash) {
		// An empty SQL hash yields an empty array without querying.
		if (StringUtils.isEmpty(sqlHash)) {
			return new HistoricalPlanSample[0];
		}
		DatabaseType dbType = database.getDatabaseType();
		DataDimension planDimension;
		// SYBASE, SQLSERVER, AZURESQLDB and AZURESQLMI key plan samples by database; all other
		// types key them by database user.
		switch (dbType) {
			case SYBASE:
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				planDimension = DataDimension.DATABASE;
				break;
			default:
				planDimension = DataDimension.DBUSER;				
		}
		String dbidStr = database.getId().toString();
		// The database lookup table serves the optional DB2DB_ID join, and the plan lookup table
		// resolves SCHEMA_ID.
		String dbLookUpTable = DataDimension.DATABASE.getLookupTable(dbidStr, dbType);
		String planLookUpTable = planDimension.getLookupTable(dbidStr, dbType);
		StringBuilder sql = new StringBuilder();
		sql.append("select P.PLANHASH,P.STARTDATE,P.ENDDATE,P.SCHEMA_ID,P.DB2DB_ID,P.IS_ERROR,N1.NAME SCHEMA_NAME,N2.NAME DB2DB_NAME").append(" from CON_PLAN_SAMPLES_")
				.append(database.getId())
				.append(" P");
		
		// Do not use Oracle proprietary join syntax because it won't port to any other database
		if(getSqlTranslator().supportsJoinKeyword()) {
			// The inner join drops samples whose SCHEMA_ID has no lookup entry, while the left
			// outer join keeps samples without a database match.
			sql.append(" inner join ").append(planLookUpTable).append(" N1 on P.SCHEMA_ID=N1.ID")
			.append(" left outer join ").append(dbLookUpTable).append(" N2 on P.DB2DB_ID=N2.ID")
			.append(" where P.SQLHASH=?");
		} else {
			// The (+) marker gives the same outer join on N2 in the comma-join form.
			sql.append(", ").append(planLookUpTable).append(" N1")
			.append(", ").append(dbLookUpTable).append(" N2")
			.append(" where P.SCHEMA_ID=N1.ID and P.DB2DB_ID=N2.ID(+)")
			.append(" and P.SQLHASH=?");
		}
		
		// Newest samples come first.
		sql.append(" order by ENDDATE desc");
		// SimpleDateFormat is not thread-safe, so a new one is made per call and used only inside
		// this query.
		final SimpleDateFormat sdf = new SimpleDateFormat(PLAN_DATE_FORMAT);
		List<HistoricalPlanSample> samples = getJdbcTemplate().query(sql.toString(), new Object[] { sqlHash }, new RowMapper<HistoricalPlanSample>(){
			@Override
			public HistoricalPlanSample mapRow(ResultSet rs, int rowNum) throws SQLException {
				HistoricalPlanSample sample = new HistoricalPlanSample(database, sqlHash);
				sample.setPlanHash(rs.getString("PLANHASH"));
				// SCHEMA_ID holds the id in whichever dimension was chosen above, so it is stored
				// as either the plan database or the plan schema.
				PlanDimension dimension = new PlanDimension(planDimension, rs.getString("SCHEMA_ID"), rs.getString("SCHEMA_NAME"));
				if(planDimension == DataDimension.DATABASE) {
					sample.setPlanDatabase(dimension);
				} else {
					sample.setPlanSchema(dimension);
				}
				
				// For DB2 the database comes from the DB2DB columns; if either is null, the
				// default database is used with id "0", and nothing is set when there is no
				// default.
				if (database.getDatabaseType() == DatabaseType.DB2) {
					String db2DbId = rs.getString("DB2DB_ID");
					String db2DbName = rs.getString("DB2DB_NAME");
					if (db2DbId != null && db2DbName != null) {
						sample.setPlanDatabase(new PlanDimension(DataDimension.DATABASE, db2DbId, db2DbName));
					} else {
						if (null != database.getDefaultDatabase()) {
							sample.setPlanDatabase(new PlanDimension(DataDimension.DATABASE, "0", database.getDefaultDatabase()));
						}
					}
				}
				
				// Each bound is stored both as epoch milliseconds and as a formatted display
				// string.
				long timeInMillis = rs.getTimestamp("STARTDATE").getTime();
				sample.setStartTime(timeInMillis, sdf.format(new Date(timeInMillis)));
				timeInMillis = rs.getTimestamp("ENDDATE").getTime();
				sample.setEndTime(timeInMillis, sdf.format(new Date(timeInMillis)));
				// Only "Y" marks an error; any other value, including null, counts as success.
				sample.setError("Y".equals(rs.getString("IS_ERROR")));
				return sample;
			}});		
		return samples.toArray(new HistoricalPlanSample[samples.size()]);
	}

	@Override
	public Boolean hasHistoricalPlanSamples(Integer databaseId) {
		// MIN over an empty table still returns one row holding null, so a non-null value means at
		// least one sample exists.
		String sql = "select MIN(ID) from CON_PLAN_SAMPLES_" + databaseId;
		ResultSetExtractor<Boolean> handler = new ResultSetExtractor<Boolean>() {
			@Override
			public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
				// The no-row branch guards the extractor in case the query returns nothing, and
				// answers false.
				if (rs.next()) {
					return (((Number) rs.getObject(1)) != null);
				} else {
					return Boolean.FALSE;
				}
			}
		};
		return getJdbcTemplate().query(sql, handler);
	}

}
