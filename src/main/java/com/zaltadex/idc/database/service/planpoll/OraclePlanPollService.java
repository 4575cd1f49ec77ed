/*
 * Polls Oracle's v$sql_plan for the plans behind SQL wait events and prepares the rows for
 * storage. init builds a one-key SELECT whose shape depends on the database version and on whether
 * the notes XML can be read, and it sets numberOfParameters to that query's placeholder count.
 * getSQLPlanRows repeats the query once per key with UNION ALL, then binds the same plan hash, SQL
 * hash and child number into every placeholder group, so init must run first. Crash-type errors
 * are counted across calls, and three in a row switch predicate collection to AUTO_OFF. On the
 * insert path, rows are deduped by plan hash and ID, and child number, info and spd XML are turned
 * into plan attributes.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLPlanAttributeRow;
import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.PlanPollService;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

public class OraclePlanPollService extends AbstractPlanPollService implements PlanPollService {
	
	/**
	 * alterSession appends "true" or "false" to this statement.
	 */
	private static final String ALTER_SESSION_SQL = "ALTER SESSION SET \"_cursor_plan_unparse_enabled\" = ";
	
	private static final String GET_PLAN_SQL_PREFIX = "SELECT * FROM (";
	private static final String GET_PLAN_SQL_UNION = " UNION ALL ";
	/**
	 * Only closes the parenthesis opened by GET_PLAN_SQL_PREFIX; no ORDER BY is added.
	 */
	private static final String GET_PLAN_SQL_ORDERBY = ")";
	
	private static final String GET_PLAN_TABLE = "v$sql_plan";
	
	/**
	 * The query for a single key, built once in init; it is null until init runs.
	 */
	private String singlePlanPollQuery;
	/**
	 * Placeholders per key: 3 before 10.2, 6 on 10.2+ (outer WHERE plus the MIN subquery), and 12
	 * when notes are usable (the two notes joins add three each).
	 */
	private int numberOfParameters = 6;
	/**
	 * Static, so the duplicate-log throttle is shared by all instances in the JVM.
	 */
	private static boolean loggedDupResult;
	private static long lastLoggedDupResult;

	// to detect the Oracle defects with gathering predicates being collected, we will check for ORA-03113 errors
	// if we get > x consecutive we will turn off collection
	private int consecutivePredicateErrors = 0;
	
	@Override
	public void init() throws Exception {
		super.init();

		DatabaseVersion dbVersion = getMonitoredDatabaseProperties().getDatabaseVersion();

		// handle the case of 11.2.0.1 with cursor_sharing not set to EXACT
		boolean hasNotesBug = isDbVersion11NotExactCursor(dbVersion);
		
		// determine if Oracle will return the notes xml fragment
		boolean canUseNotes = PlanUtils.supportsNotes(getMonitoredDatabaseProperties(), hasNotesBug);
		
		// build the single query
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		
		// The column order fixes each UNION branch's output columns; every branch uses the same
		// text, so the UNION ALL column lists always line up.
		for (Iterator<String> it = getSqlPlanDao().getMonDbPlanTableColumnList().iterator(); it.hasNext(); ) {
			String column = it.next();
			sb.append(getNotesColumn(column, canUseNotes));
			if (it.hasNext())
				sb.append(", ");
		}
		
		Iterator<String> attrIt = getSqlPlanDao().getPlanAttributeTableColumnList().iterator();
		// The separating comma is written only when the attribute column list is non-empty.
		if (attrIt.hasNext()) {
			sb.append(", ");
			while (attrIt.hasNext()) {
				String column = attrIt.next();
				sb.append(getNotesColumn(column, canUseNotes));
				if (attrIt.hasNext())
					sb.append(", ");
			}
		}
		
		// UNION ALL requires all selected (output) columns are defined up front, since we need to account for NULL as OTHER_XML_INFO and
		// OTHER_XML_SPD when the notes xml fragment is not returned, we are not defining them outside of the default of
		// MonDbPlanTableColumnList and PlanAttributeTableColumnList above. All columns from v$sql_plan are selected unless otherwise noted
		// in the getNotesColumn where they are swapped for null. OTHER_XML_INFO and OTHER_XML_SPD are handled "live" below.
		
		if (dbVersion.equalsOrGreater(10,2)) {
			// With notes, the two joins sit between FROM and WHERE, so their six placeholders come
			// before the outer six. The order does not matter, because every group is bound with
			// the same three values.
			sb.append(" FROM ").append(GET_PLAN_TABLE).append( " a ").append(getOtherXmlSQL(canUseNotes)).append("WHERE a.plan_hash_value = ? AND a.hash_value = ? AND a.child_number = ?");
			// MIN(child_address) keeps rows from only one child cursor address when several share
			// the plan hash, hash value and child number.
			sb.append(" AND a.child_address = ").append("(").append("SELECT MIN(b.child_address) FROM ").append(GET_PLAN_TABLE).append(" b WHERE b.plan_hash_value = ? AND b.hash_value = ? AND b.child_number = ?").append(")");
			
			numberOfParameters = 6;
			if (canUseNotes) // we will pass 4 instances of pph, hv, cn
				numberOfParameters = 12;
		} else {
			
			// Before 10.2 there is no child-address restriction and no notes join, so only three
			// binds are needed.
			sb.append( " FROM ").append(GET_PLAN_TABLE).append( " WHERE plan_hash_value = ?");
			sb.append(" AND hash_value = ?");
			sb.append(" AND child_number = ?");
			numberOfParameters = 3;
		}
		singlePlanPollQuery = sb.toString();

	}

	private boolean isExactCursorValue() {
		String query = "SELECT VALUE FROM v$parameter WHERE NAME = 'cursor_sharing'";
		// Spring's queryForObject throws if the query returns no row or several rows; a null value
		// counts as not EXACT.
		String cursorSharingValue = getJdbcTemplate().queryForObject(query, String.class);
		boolean isExact = "EXACT".equalsIgnoreCase(cursorSharingValue);
		return isExact;
	}
	
	private boolean isDbVersion11NotExactCursor(DatabaseVersion dbVersion) {
		return dbVersion.getVersionString().contains("11.2.0.1") && !isExactCursorValue();
	}
	
	private String getNotesColumn(String column, boolean canUseNotes) {
		String c = column;
		// Without notes, the three XML-derived columns become literal nulls, so they still exist
		// in the output although no join supplies them. For example, "OTHER_XML_INFO" becomes
		// "null as OTHER_XML_INFO"; all other columns pass through unchanged.
		if (!canUseNotes) {
			switch (column) {
			case "SKIP":
				c = "null as " + c;
				break;
			case "OTHER_XML_INFO":
				c = "null as " + c;
				break;
			case "OTHER_XML_SPD":
				c = "null as " + c;
				break;
			}
		}
		return c;
	}
	
	private String getOtherXmlSQL(boolean canUseNotes) {
		/* NOTES uses OX.SKIP to determine if the op's columns should be included.
		 */
		StringBuilder sb = new StringBuilder();
		// Returns an empty string when notes are unusable, so the FROM clause runs straight into
		// WHERE.
		if (canUseNotes) {
			
			sb.append("LEFT OUTER JOIN ");
			// The first join yields one row per display_map entry, giving its op id and skp flag,
			// and is matched to the plan line by id.
			sb.append("(SELECT OX.OP, OX.SKIP ");
			sb.append("FROM v$sql_plan p, ");
			sb.append("XMLTABLE('/other_xml/display_map/row' ");
			sb.append("passing xmltype(p.OTHER_XML) ");
			sb.append("COLUMNS ");
			sb.append("OP VARCHAR(100) PATH '@op', ");
			sb.append("SKIP VARCHAR(100) PATH '@skp' ");
			sb.append(") as OX ");
			sb.append("WHERE OTHER_XML is not null ");
			sb.append("AND plan_hash_value = ? ");
			sb.append("AND hash_value = ? ");
			sb.append("AND child_number = ? ");
			sb.append(") OXS on a.id = OXS.op ");
			
			sb.append("LEFT OUTER JOIN ");
			// The second join yields one row per plan line that has other_xml, returning info
			// (filtered by the XPath predicate built from planNotesTranslator) and spd as CLOBs.
			sb.append("(SELECT p.id as row_id, OX.info.getClobVal() as OTHER_XML_INFO, OX.spd.getClobVal() as OTHER_XML_SPD ");
			sb.append("FROM v$sql_plan p, ");
			sb.append("XMLTABLE('/other_xml' ");
			sb.append("passing xmltype(p.OTHER_XML) ");
			sb.append("COLUMNS ");
			sb.append("info XMLTYPE PATH 'info").append(PlanUtils.buildExcludedInfoTypeXpath(planNotesTranslator)).append("', ");
			sb.append("spd XMLTYPE PATH 'spd' ");
			sb.append(") as OX ");
			sb.append("WHERE OTHER_XML is not null ");
			sb.append("AND plan_hash_value = ? ");
			sb.append("AND hash_value = ? ");
			sb.append("AND child_number = ? ");
			sb.append(") OXI ON a.id = OXI.row_id ");
		}
		return sb.toString();
	}
	
	@Override
	protected boolean isIgnored(SQLWaitEvent event) {
		Long planHash = event.getPlanHash();
		// A missing or non-positive plan hash marks the event as ignored.
		return planHash == null || planHash <= 0;
	}
	
	@Override
	public void updateSqlHashCache(List<SQLPlanRow> sqlPlanRows) {
		// NO-OP
	}
	
	@Override
	public boolean isPlanPollSupported() {
		// The checks run in order, and the table-access check and its warning happen only when the
		// first two checks pass.
		boolean isSupported = super.isPlanPollSupported();
		if (isSupported) { 
			// Need to check the database version
			isSupported = PlanUtils.isPlanPollSupported(getMonitoredDatabaseProperties().getDatabaseVersion());
			if (isSupported) {
				// Need to check for accessibility to the critical plan table
				isSupported = isTableAccessible(getMonitoredDatabaseDataSource(), GET_PLAN_TABLE);
				if (!isSupported) {
					logger.warn("Plan polling is currently disabled due to [could not access table " + GET_PLAN_TABLE 
							+ "]. To enable plan polling, grant SELECT privileges on this table to the monitoring user and restart the monitor.");
				}
			}
		}
		
		return isSupported;
	}
	
	@Override
	protected void customizeConnection(Connection conn) throws SQLException  {
		// Sets the session parameter to false; resetConnection sets it back to true.
		alterSession(conn, false);
	}
	
	@Override
	protected void resetConnection(Connection conn) throws SQLException  {
		alterSession(conn, true);
	}
	
	private void alterSession(Connection conn, boolean reset) throws SQLException  {
		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			stmt.execute(ALTER_SESSION_SQL + String.valueOf(reset));
		}
		finally {
			JdbcUtils.closeStatement(stmt);
		}
	}
	
	@Override
	public List<SQLPlanRow> getSQLPlanRows(List<PlanSqlWaitEvent> keyList) {
		List<SQLPlanRow> sqlPlanRows = new ArrayList<SQLPlanRow>();
		
		// A null or empty key list returns an empty list before any connection is taken.
		if (keyList == null || keyList.isEmpty())
			return sqlPlanRows;
		
		List<Object> keyObjs = new ArrayList<Object>();
		
		// Build an SQL query using UNION ALLs to handle the various combinations of plan hash, SQL hash and child number
		String sql = getPlanPollQuery(keyList);
		
		Connection conn = getConnection();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement(sql);
			
			logger.trace("Executing SQL [{}].", sql);
			
			// JDBC indexes start at 1 and i runs on across keys, so key k starts at
			// k*numberOfParameters+1. For example, with 12 parameters the second key binds indexes
			// 13 to 24.
			int i = 1;
			int numParams = keyList.size() * numberOfParameters;
			for(int idx = 0; idx < keyList.size() && i < numParams; idx++) {
				PlanSqlWaitEvent keys = keyList.get(idx);
				
				long planHash = keys.getPlanHash();
				long sqlHash = keys.getSqlHash();
				long childNumber = 0;
				try {
					// The plan handle carries the child number; a non-numeric handle binds 0.
					childNumber = Long.parseLong(keys.getPlanHandle());
				} catch (NumberFormatException nfe) {
					// not numeric; use 0
				}
				
				// Add each bind variable to JDBC call and to list
				ps.setLong(i++, planHash);
				ps.setLong(i++, sqlHash);
				ps.setLong(i++, childNumber);
				
				// Repeats the same triple once per extra placeholder group; with 3 parameters,
				// only the first triple is bound.
				if (numberOfParameters == 6) {
					ps.setLong(i++, planHash);
					ps.setLong(i++, sqlHash);
					ps.setLong(i++, childNumber);
				} else if (numberOfParameters == 12) {
					ps.setLong(i++, planHash);
					ps.setLong(i++, sqlHash);
					ps.setLong(i++, childNumber);
					
					ps.setLong(i++, planHash);
					ps.setLong(i++, sqlHash);
					ps.setLong(i++, childNumber);
					
					ps.setLong(i++, planHash);
					ps.setLong(i++, sqlHash);
					ps.setLong(i++, childNumber);
				}
				
				// Mirrors the bound values for the debug log only, but records the raw plan handle
				// rather than the parsed child number.
				keyObjs.add(keys.getPlanHash());
				keyObjs.add(keys.getSqlHash());
				keyObjs.add(keys.getPlanHandle());

				if (numberOfParameters == 6) {
					keyObjs.add(keys.getPlanHash());
					keyObjs.add(keys.getSqlHash());
					keyObjs.add(keys.getPlanHandle());
				} else if (numberOfParameters == 12) {
					keyObjs.add(keys.getPlanHash());
					keyObjs.add(keys.getSqlHash());
					keyObjs.add(keys.getPlanHandle());
					
					keyObjs.add(keys.getPlanHash());
					keyObjs.add(keys.getSqlHash());
					keyObjs.add(keys.getPlanHandle());
					
					keyObjs.add(keys.getPlanHash());
					keyObjs.add(keys.getSqlHash());
					keyObjs.add(keys.getPlanHandle());
				}
			}
			
			rs = ps.executeQuery();
			while (rs.next()) {
				sqlPlanRows.add(new SQLPlanRow(getLong(rs, "PLAN_HASH_VALUE"), toMap(rs)));
			}
			// if no exception, bug not detected
			if (!keyList.isEmpty()) {
				// Any successful query resets the count, so only unbroken runs of failures reach
				// the threshold.
				consecutivePredicateErrors = 0;
			}
		}
		catch (SQLException se) {
			
			// Predicate gathering can cause an ORA-03113 or ORA-07445. After enough consecutive
			// failures, predicate gathering is turned off entirely.
			int code = se.getErrorCode();
			String msg = se.getMessage();
			msg = msg == null ? "" : msg.toUpperCase();
			// Matches on the error code or on the upper-cased message text; a null message is
			// treated as empty.
			boolean isBug = (code == 3113 || code == 7445) || (msg.contains("ORA-03113") || msg.contains("ORA-07445"));
			
			if (isBug)  {
				consecutivePredicateErrors++;
				
				// The counter is not reset after switching off, so each further matching failure
				// attempts the update again.
				if (consecutivePredicateErrors >= 3) {
					// turn off predicate gathering
					Integer mdbId = getMonitoredDatabaseProperties().getId();
					ParameterValue pv = new ParameterValue(FeatureState.AUTO_OFF.toString());
					// REQUIRES_NEW commits the parameter change on its own; a failed update is
					// rolled back, and the original SQLException is still thrown below.
					DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
					TransactionStatus txStatus = transactionManager.getTransaction(def);
					try {
						getParameterService().updateDatabaseParameterValue(mdbId, Parameter.PLANPOLL_COLLECT_PREDICATES, pv);
						transactionManager.commit(txStatus);
						logger.warn("Oracle plan poll query failed {} consecutive times due to predicate collection errors."
								+ " Predicate collection has been turned off.", consecutivePredicateErrors);
					} catch (Exception e) {
						transactionManager.rollback(txStatus);
						logger.warn("Oracle plan poll query failed {} consecutive times due to predicate collection errors."
								+ " Unable to turn predicate collection off. ", consecutivePredicateErrors, se);
					}
				}
			}
			
			// Always clean up the statements, and result sets after processing any exception
			cleanupDatabaseResources(ps, rs);
			// Nulled so the finally block does not hand the already cleaned statement and result
			// set over a second time.
			ps = null;
			rs = null;
			
			logger.debug("Failed Oracle plan poll query was executed with parameters [{}] (query and exception follow below).", keyObjs);
			// On failure the caller gets the translated exception and no rows.
			throw getExceptionTranslator().translate("OracleGetSQLPlanRows", sql, se);
		}
		finally {
			cleanupDatabaseResources(ps, rs);
		}
		
		return sqlPlanRows;
	}

	@Override
	protected boolean supportsPlanHandles() {
		// Returns false; savePlanHandles and handleStalePlanHashes are no-ops here as well.
		return false;
	}

	@Override
	protected void savePlanHandles(Collection<PlanSqlWaitEvent> sqlWaitEvents) {
		// NO-OP
	}
	
	@Override
	protected void handleStalePlanHashes() {
		// NO-OP
	}

	@Override
	protected void insertSQLPlanBatchImpl(List<SQLPlanRow> batchList, List<Long> conflictList) {
		
		try {
			// An exception while deduping is logged at trace level, and the insert goes on with
			// the list as it was left; a list that ends up empty skips the insert.
			dedupeBatchList(batchList);
			if (batchList.isEmpty()) {
				return;
			}
		} catch (Exception e) {
			// ignore any error occurring in this code
			logger.trace("Error occurred deduping plan rows.", e);
		}
		super.insertSQLPlanBatchImpl(batchList, conflictList);
	}
	
	@Override
	protected void insertSQLPlanAttributesBatch(List<SQLPlanRow> batchList) {

		List<String> columnList  = getSqlPlanDao().getPlanAttributeTableColumnList();
		
		List<SQLPlanAttributeRow> planAttributeList = new ArrayList<SQLPlanAttributeRow>();
		
		for (SQLPlanRow planRow : batchList) {
			Map<String, Object> map = planRow.getValueMap();
			// Each plan row gets a fresh map, and a row that yields no attributes adds no
			// attribute row.
			Map<String, Object> valueMap = new HashMap<String, Object>();
			for (String colName : columnList) {
				
				Object obj = map.get(colName);
				
				if (obj != null) {
					
					List<NameValuePair> attributeList = null;
					
					switch (colName) {
						case "CHILD_NUMBER":
							attributeList = new ArrayList<NameValuePair>();
							// The child number is stored under the attribute name "child".
							attributeList.add(new NameValuePair("child", obj.toString()));
							break;
							
						case "OTHER_XML_INFO":
							// wrap the info elements with "other_xml"
							String otherXml = "<other_xml>" + obj.toString() + "</other_xml>";
							// The query returns the info element without its root, so it is
							// wrapped in other_xml before parsing.
							attributeList = PlanUtils.parseOtherInfo(planNotesTranslator, otherXml);
							break;
							
						case "OTHER_XML_SPD":
							attributeList = PlanUtils.parseOtherSpd(obj.toString());
							break;
							
						default:
							break;
					}
					
					if (attributeList != null && !attributeList.isEmpty()) {
						for (NameValuePair nvp : attributeList) {
							// Pairs with the same name overwrite earlier ones, in columnList
							// order.
							valueMap.put(nvp.getName(), nvp.getValue());
						}
					}
				}
			}
			if (!valueMap.isEmpty()) {
				planAttributeList.add(new SQLPlanAttributeRow(planRow.getPlanHash(), valueMap));
			}
		}
		super.savePlanAttributes(planAttributeList);
	}
	
	@Override
	public boolean probabilityFilterCheck(Long planHash) {
		// Always false, for every plan hash.
		return false;
	}
	
	// ---------------------------------------------------------------------
	// Private Methods 
	// ---------------------------------------------------------------------
	
	private String getPlanPollQuery(List<PlanSqlWaitEvent> sqlPlanHashList) {
		
		StringBuilder sb = new StringBuilder();
		
		// Spring's Assert.notEmpty throws IllegalArgumentException for a null or empty list.
		Assert.notEmpty(sqlPlanHashList, "SQL plan hash list must not be empty");
		
		sb.append(GET_PLAN_SQL_PREFIX);
		
		int numPlanHashes = sqlPlanHashList.size();
		// N keys give N copies joined by N-1 UNION ALLs; for example, two keys give "SELECT * FROM
		// (Q UNION ALL Q)".
		for (int i = 0; i < numPlanHashes; i++) {
			
			sb.append(singlePlanPollQuery);
			
			if (i < numPlanHashes - 1)
				sb.append(GET_PLAN_SQL_UNION);
		}
		
		sb.append(GET_PLAN_SQL_ORDERBY);
		return sb.toString();
	}
	
	private void dedupeBatchList(List<SQLPlanRow> batchList) {

		Map<String, SQLPlanRow> map = new HashMap<String, SQLPlanRow>();
		
		for (SQLPlanRow row : batchList) {
			// rows without an ID are not deduped
			if (row.getValueMap().get("ID") != null) {
				String id = row.getValueMap().get("ID").toString();
				// Keys look like "123|4". put replaces the entry, so the later row is kept and the
				// earlier one is logged as ignored.
				SQLPlanRow dupe = map.put(row.getPlanHash() + "|" + id, row);
				if (dupe != null) {
					
					// log this condition at most once every 15 mins
					if (System.currentTimeMillis() - lastLoggedDupResult > 900000) {
						loggedDupResult = false;
					}
					
					if (!loggedDupResult) {
						loggedDupResult = true;
						lastLoggedDupResult = System.currentTimeMillis();
						logger.debug("Duplicate SQLPlanRow: {} - {}", row.getPlanHash(), row.getValueMap());
						logger.debug("Ignoring SQLPlanRow : {} - {}", dupe.getPlanHash(), dupe.getValueMap());
						
						for (SQLPlanRow r : batchList) {
							logger.debug("  sqlPlanRow: {} -- {}",  r.getPlanHash(), r.getValueMap());
						}
					}
				}
			}
		}
		
		// When the list is rebuilt, only rows stored in the map remain, so rows without an ID are
		// dropped then, and the order follows HashMap iteration.
		if (batchList.size() != map.size()) {
			batchList.clear();
			batchList.addAll(map.values());
		}
	}
}
