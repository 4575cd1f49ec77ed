package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.planpoll.PlanNotesTranslator;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.ignite.common.utils.SQLInjectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractThreadLocaDataSourceDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.dao.OracleExplainPlanDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.OracleExplainPlan;
import com.zaltadex.iwc.explainplans.domain.OraclePlanRow;
import com.zaltadex.iwc.explainplans.domain.PlanNote;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/** * An data access object for plan explainer data. 
 *
 */
public class OracleExplainPlanDaoJdbc 
extends AbstractThreadLocaDataSourceDao
implements OracleExplainPlanDao {
	    
	/** The SQL for executing queries (gp routine) */
	private static final String SQL_GP_CALL_PREFIX = "{call sys.utl_con.gp('";
	
	/** OTHER XML payload translator component. */
	private PlanNotesTranslator planNotesTranslator;
	
	/**
	 * @param planNotesTranslator the planNotesTranslator to set
	 */
	public void setPlanNotesTranslator(PlanNotesTranslator planNotesTranslator) {
		this.planNotesTranslator = planNotesTranslator;
	}

	protected void checkDaoConfig() {		
	}
		
	/**
	 * Determine if the user exists.
	 * @param userName the database user name
	 * @return true if the user exists, false otherwise
	 */
	public boolean isValidUser(String userName) {
		if (StringUtils.isEmpty(userName)) {
			return false;
		}

		// Strip any leading/trailing quotation marks.
		userName = userName.trim();
		// A name wrapped in double quotes is matched exactly as written, minus the quotes. Any
		// other name is uppercased before the dba_users lookup, since Oracle stores unquoted
		// identifiers in uppercase. A bare `""` (length 2) is not treated as quoted.
		boolean hasQuotes = userName.startsWith("\"") && userName.endsWith("\"") && userName.length()>2;
		if (hasQuotes){
			userName = userName.substring(1, userName.length()-1);
		} else {
			userName = userName.toUpperCase();
		}
		
		String sql = "select count(1) from dba_users where username=?";
		Object[] objs = new Object[] {userName};
		int[] types = new int[] {Types.VARCHAR};
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, objs, types);
		// Any matching row counts as existing, so duplicates do not matter.
		return count > 0;
	}
	
	/**
	 * Return the timestamp (HH24DDMMYYYY) for generating unique sql identifiers. 
	 */
	public String getFormattedSysDate() {
		// The result is ten characters: hour (2), day (2), month (2) and year (4), taken from the
		// database server's clock.
		String formatted = getJdbcTemplate().queryForObject(
				"select to_char(sysdate, 'HH24DDMMYYYY') FROM dual", String.class);
		return formatted;
	}
    
	public void dropExplainPlanPackage(String owner, String key) {
		String sql = "drop package " + SQLInjectionUtils.checkSQLInjectionInParam(owner) + ".CONMONDBU";
		// The DROP text and the key are passed as the two quoted string arguments to the gp
		// routine, not executed directly.
		getJdbcTemplate().update(SQL_GP_CALL_PREFIX + sql + "','" + SQLInjectionUtils.checkSQLInjectionInParam(key) + "')}");            			
	}

	/** Install explain plan package. */
	public void loadExplainPlanPackage(String owner, String key) {
		// Here the owner itself is gp's first argument.
		getJdbcTemplate().update(SQL_GP_CALL_PREFIX + SQLInjectionUtils.checkSQLInjectionInParam(owner) + "','"
				+ SQLInjectionUtils.checkSQLInjectionInParam(key) + "')}");
	}
    
	/** 
	 * Checks to see if a usable dbf_plan_table exists. If it exists but does not match the expected layout, it is dropped.
	 */
	public boolean explainPlanTableExists(String owner) {
		owner = SQLInjectionUtils.checkSQLInjectionInParam(owner);
		
		try {
			// `where 1=2` returns no rows, so only the column metadata is read. A missing table
			// makes this query throw, which ends in a false return.
			SqlRowSet rs = getJdbcTemplate().queryForRowSet("select * from " + owner + ".dbf_plan_table where 1=2");
			boolean hasVarcharCols = false;
			boolean hasXml = false;
			String[] objColumns = rs.getMetaData().getColumnNames();
			for (int i=0; i<objColumns.length; i++) {
				String name = objColumns[i];
				if ("OBJECT_OWNER".equalsIgnoreCase(name) || "OBJECT_NAME".equalsIgnoreCase(name) || 
						"OBJECT_ALIAS".equalsIgnoreCase(name)) {
					// These widths must stay in step with createPlanTable: OBJECT_ALIAS is 261 and
					// OBJECT_OWNER/OBJECT_NAME are 128. The first mismatch stops the scan, and the
					// table is then dropped.
					int expectedSize = "OBJECT_ALIAS".equalsIgnoreCase(name) ? 261 : 128;
					// Metadata column indexes are 1-based, while the array index is 0-based.
					hasVarcharCols = expectedSize == rs.getMetaData().getColumnDisplaySize(i+1);
					if (!hasVarcharCols) {
						break;
					}
				} else if ("OTHER_XML".equalsIgnoreCase(name)) {
					hasXml = true;
				}
				
			}
			// The table is kept only if it has OTHER_XML and the sized columns checked so far
			// matched. A table with none of the three sized columns fails and is dropped.
			boolean isOk = hasVarcharCols && hasXml;
			if (!isOk) {
				getJdbcTemplate().execute("drop table " + owner + ".dbf_plan_table");
			}
			return isOk;
		} catch (DataAccessException e) {
			return false;
		}
	}

	public void deleteExplainPlanRows(String schema, String statementId) {
		
		// Schema names cannot be bind variables, so the checked schema is concatenated into the
		// SQL. The statement ID is bound as a parameter.
		String sql = "delete from " + SQLInjectionUtils.checkSQLInjectionInParam(schema) + ".dbf_plan_table " + "where statement_id=?";
		
		  getJdbcTemplate().update(sql, 
				  	new Object[] {statementId}, 
				  	new int[] {Types.VARCHAR});

	}
	
	/** 
	 * Create the dbf_plan_table
	 */
	public void createPlanTable(String owner) {
		StringBuffer buf = new StringBuffer();
		buf.append("CREATE TABLE ").append(SQLInjectionUtils.checkSQLInjectionInParam(owner)).append(".DBF_PLAN_TABLE (");
		buf.append("STATEMENT_ID     VARCHAR2 (30),");
		buf.append("PLAN_ID          NUMBER,");
		buf.append("TIMESTAMP        DATE,");
		buf.append("REMARKS          VARCHAR2 (4000),");
		buf.append("OPERATION        VARCHAR2 (30),");
		buf.append("OPTIONS          VARCHAR2 (255),");
		buf.append("OBJECT_NODE      VARCHAR2 (128),");
		buf.append("OBJECT_OWNER     VARCHAR2 (128),");
		buf.append("OBJECT_NAME      VARCHAR2 (128),");
		buf.append("OBJECT_ALIAS     VARCHAR2 (261),");
		buf.append("OBJECT_INSTANCE  NUMBER,");
		buf.append("OBJECT_TYPE      VARCHAR2 (30),");
		buf.append("OPTIMIZER        VARCHAR2 (255),");
		buf.append("SEARCH_COLUMNS   NUMBER,");
		buf.append("ID               NUMBER,");
		buf.append("PARENT_ID        NUMBER,");
		buf.append("DEPTH            NUMBER,");
		buf.append("POSITION         NUMBER,");
		buf.append("COST             NUMBER,");
		buf.append("CARDINALITY      NUMBER,");
		buf.append("BYTES            NUMBER,");
		buf.append("OTHER_TAG        VARCHAR2 (255),");
		buf.append("PARTITION_START  VARCHAR2 (255),");
		buf.append("PARTITION_STOP   VARCHAR2 (255),");
		buf.append("PARTITION_ID     NUMBER,");
		buf.append("OTHER            LONG,");
		buf.append("DISTRIBUTION     VARCHAR2 (30),");
		buf.append("CPU_COST          NUMERIC,");
		buf.append("IO_COST           NUMERIC,");
		buf.append("TEMP_SPACE        NUMERIC,");
		buf.append("ACCESS_PREDICATES VARCHAR2(4000),");
		buf.append("FILTER_PREDICATES VARCHAR2(4000),");
		buf.append("PROJECTION        VARCHAR2(4000),");
		buf.append("TIME              NUMERIC,");
		buf.append("QBLOCK_NAME       VARCHAR2(30),");
		buf.append("OTHER_XML         CLOB");
		buf.append(" )");
		

		getJdbcTemplate().execute(buf.toString());		
	}

	/**
	 * Grant public insert to the plan table.
	 * @param owner the id whose plan table that gets the grant
	 */
	public void grantPlanTablePermission(String owner) {
		String sql = "grant insert on " + SQLInjectionUtils.checkSQLInjectionInParam(owner) + ".dbf_plan_table to public";
		getJdbcTemplate().execute(sql);
	}
	
	/**
	 * Sets the current schema to the given user.
	 * @param schemaName The schema name to set.
	 */
	public void setCurrentSchema(String schemaName) {
		String sql = "alter session set current_schema = " + SQLInjectionUtils.checkSQLInjectionInParam(schemaName);
		getJdbcTemplate().execute(sql);
	}
    
	/**
	 * Run an explain plan against a SQL statement directly on the server.
	 * @param statementId The statement ID to use for the explain plan.
	 * @param owner The user
	 * @param sqlStatement The SQL text.
	 * @param timeout The plan generation timeout value.
	 */
	public void runExplainPlanDirect(String statementId, String owner, String sqlStatement, final int timeout) {

		String generateExplainPlanSbStatement = getExplainPlanStatement(statementId,
				owner, sqlStatement);
		
		// The timeout goes on the template from createJdbcTemplate, not on the one from
		// getJdbcTemplate(). A timeout of zero or less leaves the driver default.
		JdbcTemplate template = createJdbcTemplate(this.getJdbcTemplate().getDataSource());
		if (timeout > 0) {
			template.setQueryTimeout(timeout);
		}
		template.execute(generateExplainPlanSbStatement);

	}

	/**
	 * Runs the explain plan via the 'package'.
	 * @param key The package key.
	 * @param statementId The statement ID to use for the explain plan.
	 * @param owner The user
	 * @param sqlStatement The SQL text.
	 * @param tag The plan xml 'otherxml' tag text.
	 * @param timeout The plan generation timeout value.
	 */
	public void runExplainPlanViaPackage(String key, String statementId, String owner, String sqlStatement,
			String tag, final int timeout) {
	
		String explainPlanSbStatement = getExplainPlanStatement(statementId,
				owner, sqlStatement);

		// The arguments map positionally to in1..in3: key, explain statement, then tag.
		new ExplainPlanStoredProcedure(getDataSource(), timeout).execute(key, explainPlanSbStatement, tag);
	
	}
	
	/**
	 * Oracle SQL expression to run explain plan.
	 * @param statementId The statement ID to use for the Oracle explain plan.
	 * @param owner The schema owner.
	 * @param queryText The SQL expression for which to generate the explain plan.
	 * @return The Oracle explain plan command.
	 */
	private String getExplainPlanStatement(String statementId, String owner,
			String queryText) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("explain plan set statement_id='");
		sb.append(statementId);
		sb.append("' into ");
		sb.append(SQLInjectionUtils.checkSQLInjectionInParam(owner));
		sb.append(".dbf_plan_table for ");
		sb.append(queryText);

		return sb.toString();
	}

	/**
	 * Retrieve and parse the execution plan for the given statementId.
	 * @param planTableOwner The owner of the table.
	 * @param statementId The identifier for the statement.
	 * @return The execution plan for the given statement ID.
	 */
	public ExplainPlan retreiveExplainPlan(MonitoredDatabase database, String planTableOwner,
			String statementId, boolean runAsDBA) {

		final boolean supportsNotes = PlanUtils.supportsNotes(database, isDbVersion11NotExactCursor(database.getDatabaseVersion()));
		final OracleExplainPlan oep = new OracleExplainPlan(runAsDBA);
		final String sql = buildRetreivalSql(planTableOwner, supportsNotes);
		// The bind values must match the `?` placeholders in buildRetreivalSql in order. With
		// notes there are four: the display-map subquery, the OTHER_XML subquery, START WITH and
		// CONNECT BY. Without notes only the last two exist.
		final Object[] stmtIdx = supportsNotes ? new Object[] {statementId, statementId, statementId, statementId} : new Object[] {statementId, statementId};

		getJdbcTemplate().query(sql, stmtIdx, new RowCallbackHandler() {
			  public void processRow(ResultSet rs) throws SQLException {
					  OraclePlanRow pr = new OraclePlanRow(
			                  rs.getInt("LEVEL"), 
			                  rs.getInt("ID"), 
			                  rs.getInt("PARENT_ID"), 
			                  rs.getString("OPERATION"), 
			                  rs.getString("OTHER_TAG"), 
			                  rs.getString("OPTIONS"), 
			                  null, 
			                  rs.getString("OBJECT_NAME"), 
			                  rs.getString("OBJECT_TYPE"), 
			                  rs.getString("OPTIMIZER"), 
			                  rs.getString("COST"), 
			                  rs.getString("CARDINALITY"), 
			                  rs.getString("BYTES"), 
			                  null, 
			                  rs.getString("ACCESS_PREDICATES"), 
			                  rs.getString("FILTER_PREDICATES"),
			                  ("1".equals(rs.getString("SKIP")) ? PlanUtils.buildRemarks("skp", "1") : null) );
			  
			  List<NameValuePair> extraInfo = new ArrayList<NameValuePair>();
			  
			 
			  Clob xmlInfo = rs.getClob("OTHER_XML_INFO");

			  String xmlInfoStr = null;
			  
			  if (xmlInfo != null) {
				  // Clob positions start at 1, so this reads the whole value.
				  xmlInfoStr = xmlInfo.getSubString(1, (int) xmlInfo.length());
			  }
			  if (StringUtils.isNotEmpty(xmlInfoStr)) {
				  logger.trace("OTHER_XML_INFO: {}", xmlInfoStr);
				  // The info column can hold several sibling elements. Wrapping them gives the
				  // parser a single root element.
				  xmlInfoStr = "<other_xml>" + xmlInfoStr + "</other_xml>"; 
				  extraInfo.addAll(PlanUtils.parseOtherInfo(planNotesTranslator, xmlInfoStr));
			  }
			  
			  Clob xmlSpd = rs.getClob("OTHER_XML_SPD");
			 
			  String xmlSpdStr = null;
			  if (xmlSpd != null) {
				  xmlSpdStr = xmlSpd.getSubString(1, (int) xmlSpd.length());
			  }
			  if (StringUtils.isNotEmpty(xmlSpdStr)) {
				  logger.trace("OTHER_XML_SPD: {}", xmlSpdStr);
				  extraInfo.addAll(PlanUtils.parseOtherSpd(xmlSpdStr));
			  }
			  
			
			  // Notes from every row are collected on the plan as a whole, not on the row they
			  // came from.
			  for (NameValuePair nvp : extraInfo) {
				  PlanNote planNote =  new PlanNote(nvp.getName(), nvp.getValue());
				  oep.addPlanNote(planNote);			  
			  }
			  oep.addRow(pr);

			  }
		});
		
		return oep;
		
	}
	
	/**
	 * Check if the cursor sharing parameter has been set to EXACT.
	 * @return true if the cursor sharing parameter has been set to EXACT, false otherwise.
	 */
	private boolean isExactCursorValue() {
		String value = getJdbcTemplate().queryForObject("SELECT VALUE FROM v$parameter WHERE NAME = 'cursor_sharing'", String.class);
		// A null or unset value counts as not EXACT.
		return "EXACT".equalsIgnoreCase(value);
	}
	
	/**
	 * Determines if this is a version 11.2.0.1 installation that does not have its cursor sharing parameter set to exact.
	 * @param version the database version
	 * @return true if this is a version 11.2.0.1 installation with its cursor sharing parameter not set to exact, false otherwise. 
	 */
	private boolean isDbVersion11NotExactCursor(DatabaseVersion version) {
		return version.getVersionString().contains("11.2.0.1") && !isExactCursorValue();
	}
	
	private String buildRetreivalSql(String planTableOwner, boolean supportsNotes) {
		planTableOwner = SQLInjectionUtils.checkSQLInjectionInParam(planTableOwner);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT LEVEL,ID,PARENT_ID,OPERATION,OTHER_TAG,OPTIONS,OBJECT_NAME,OBJECT_TYPE,OPTIMIZER,COST,CARDINALITY,BYTES,REMARKS,ACCESS_PREDICATES,FILTER_PREDICATES");
		if (supportsNotes) {
			sb.append(",SKIP,OTHER_XML_INFO,OTHER_XML_SPD FROM ");
		} else {
			// The null columns keep the same labels, so processRow can read SKIP and OTHER_XML_*
			// whichever query shape was built. A null Clob simply produces no notes.
			sb.append(",null as SKIP, null as OTHER_XML_INFO, null as OTHER_XML_SPD FROM ");
		}
		sb.append(planTableOwner).append(".DBF_PLAN_TABLE ");
		
		if (supportsNotes) {
			// join the display map skip flags by plan row id
			sb.append("LEFT OUTER JOIN ");
			sb.append("(SELECT OX.OP, OX.SKIP ");
			sb.append("FROM ").append(planTableOwner).append(".dbf_plan_table, ");
			sb.append("XMLTABLE('/other_xml/display_map/row' ");
			sb.append("passing xmltype(OTHER_XML) ");
			sb.append("COLUMNS ");
			sb.append("OP VARCHAR(100) PATH '@op', ");
			sb.append("SKIP VARCHAR(100) PATH '@skp' ");
			sb.append(") as OX ");
			sb.append("WHERE statement_id = ? ");
			sb.append("AND OTHER_XML is not null ");
			// Skip flags from the display map are matched to plan rows by the `op` attribute
			// against ID. Rows with no entry get a null SKIP.
			sb.append(") OXS on ID = OXS.OP ");
			
			// join the OTHER_XML info and spd nodes in to one row.
			sb.append("LEFT OUTER JOIN ");
			sb.append("(SELECT p.id as row_id, OX.info.getClobVal() as OTHER_XML_INFO, OX.spd.getClobVal() as OTHER_XML_SPD ");
			sb.append("FROM ").append(planTableOwner).append(".dbf_plan_table p, ");
			sb.append("XMLTABLE('/other_xml' ");
			sb.append("passing xmltype(OTHER_XML) ");
			sb.append("COLUMNS ");
			sb.append("info XMLTYPE PATH 'info").append(PlanUtils.buildExcludedInfoTypeXpath(planNotesTranslator)).append("', ");
			sb.append("spd XMLTYPE PATH 'spd' ");
			sb.append(") as OX ");
			sb.append("WHERE statement_id = ? ");
			sb.append("AND OTHER_XML is not null ");
			sb.append(") OXI on ID = OXI.row_id ");
		} 
		// The tree is rooted at row ID 0 of this statement. CONNECT BY also filters on
		// STATEMENT_ID so children from other statements sharing the table are not pulled in.
		sb.append("START WITH ID=0 AND STATEMENT_ID=? ");
		sb.append("CONNECT BY PRIOR ID=PARENT_ID AND STATEMENT_ID=? ");
		// ORDER BY replaces the hierarchical ordering, so rows arrive by ID. LEVEL still carries
		// each row's depth in the tree.
		sb.append("ORDER BY ID,POSITION");
		return sb.toString();
	}
	
	/**
	 * A wrapper for the Oracle explain plan procedure.
	 */
	private class ExplainPlanStoredProcedure extends StoredProcedure {

		private final static String SPROC_NAME = "SYS.UTL_CON.ExplainPlan";
		
		public ExplainPlanStoredProcedure(DataSource dataSource, int timeout) {
			super(dataSource, SPROC_NAME);
			if (timeout > 0) {
				setQueryTimeout(timeout);
			}
			declareParameter(new SqlParameter("in1", Types.VARCHAR));
			declareParameter(new SqlParameter("in2", Types.VARCHAR));
			declareParameter(new SqlParameter("in3", Types.VARCHAR));
			// All parameters must be declared before compile(). Spring rejects declarations on a
			// compiled operation.
			compile();
		}
		
		public Map<String, Object> execute(String in1, String in2, String in3) {
			Map<String, Object> inValues = new HashMap<String, Object>();
			inValues.put("in1", in1);
			inValues.put("in2", in2);
			inValues.put("in3", in3);

			return super.execute(inValues);
		}
	}	
}
