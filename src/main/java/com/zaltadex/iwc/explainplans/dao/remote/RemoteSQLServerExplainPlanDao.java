/*
 * Builds SQL Server plans in one of two modes chosen by useTruePlan: XML plans (SHOWPLAN_XML),
 * where each result row's text is appended to one plan, or estimated text plans (SHOWPLAN_ALL),
 * where each PLAN_ROW result row becomes a structured plan row. getInitializationSQL optionally
 * switches to the explain-plan user and then turns the chosen showplan mode on. getResetSQL turns
 * that same mode off. Both getExplainPlan branches run the statement through a fresh template on
 * the shared DataSource, using the optional plan timeout.
 */
package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.SQLServerExecutionPlan;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanRow;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class RemoteSQLServerExplainPlanDao extends AbstractRemoteExplainPlanDao {
	
	private static final String PLAN_ROW = "PLAN_ROW";
	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.SQLSERVER;
	}

	@Override
	String[] getInitializationSQL(ExplainPlanParameters params) {
		// Major version 10 and above uses EXECUTE AS USER; anything lower uses the older setuser
		// command, so major version 9 gives "setuser 'name'".
		boolean isSQLServerv10 = (params.getDatabase().getDatabaseVersion().getMajorVersionNumber() >= 10);
		String optSetUser = null;
		if (StringUtils.isNotEmpty(params.getExplainPlanUser())) {
			// Single quotes are doubled so the user name stays inside the string literal
			String user = params.getExplainPlanUser().replace("'", "''");
			if (isSQLServerv10) {
				optSetUser = "EXECUTE AS USER = '" + user + "'";
			} else {
				optSetUser = "setuser '" + user + "'";
			}
		}
		String setPlan = null;
		// XML plans when true plans are used, text plans otherwise
		if (useTruePlan(params)) {
			setPlan = "SET SHOWPLAN_XML ON";
		} else {
			setPlan = "SET SHOWPLAN_ALL ON";
		}

		// With no explain-plan user only the showplan statement is returned; otherwise the user
		// switch comes before it in the array.
		if (StringUtils.isEmpty(optSetUser)) {
			return new String[] { setPlan };
		} else {
			return new String[] { optSetUser, setPlan };
		}
	}
	
	@Override
	String[] getResetSQL(ExplainPlanParameters params) {
		// Reset turns off whichever showplan mode useTruePlan picked for initialization, so both
		// calls must see the same params.
		if (useTruePlan(params)) {
			return new String[] { "SET SHOWPLAN_XML OFF" };
		} else {
			return new String[] { "SET SHOWPLAN_ALL OFF" };
		}
	}

	private boolean useTruePlan(ExplainPlanParameters params) {
		// Legacy collection keeps to the estimated text plan
		if (params.isLegacy()) {
			return false;
		}
		
		// A non-legacy request gets XML plans only when the database reports support for polled
		// plan collection.
		return params.getDatabase().supportsPolledPlanCollection();
	}

	@Override
	public ExplainPlan getExplainPlan(final ExplainPlanParameters params) {
		String sqlText = params.getSQLText();
		if (useTruePlan(params)) {//Get XML Plans
			
			final SQLServerTruePlan explainPlan = new SQLServerTruePlan(null);
			// Separate template on the same DataSource so per-plan settings stay local
			JdbcTemplate localTemplate = createJdbcTemplate(getJdbcTemplate().getDataSource());
			// Only a positive timeout is applied; zero or negative leaves the template's default.
			if (params.getPlanQueryTimeout() > 0) {
				localTemplate.setQueryTimeout(params.getPlanQueryTimeout());
			}

			localTemplate.query(sqlText, new RowCallbackHandler() {
				@Override
				public void processRow(final ResultSet rowData) throws SQLException {
					// The first column of every result row is appended in order, so text returned
					// over several rows is concatenated into one plan.
					String planText = rowData.getString(1);
					explainPlan.appendPlanText(planText);	
				}
			});
			
			return explainPlan;
			
		} else {//Get Estimated Execution Plans
			
			final String database = params.getExplainPlanDatabase();
	
			final SQLServerExecutionPlan explainPlan = new SQLServerExecutionPlan();
			explainPlan.setDatabaseName(database);

			// Separate template on the same DataSource so per-plan settings stay local
			JdbcTemplate localTemplate = createJdbcTemplate(getJdbcTemplate().getDataSource());
			if (params.getPlanQueryTimeout() > 0) {
				localTemplate.setQueryTimeout(params.getPlanQueryTimeout());
			}
		
			localTemplate.query(sqlText, new RowCallbackHandler() {
				// Counts only kept rows, so the first PLAN_ROW gets index 1 even if rows of other
				// types come before it.
				private int index = 0;
				@Override
				public void processRow(final ResultSet rowData) throws SQLException {
					String type = rowData.getString("type");
					// Rows of any type other than PLAN_ROW are skipped.
					if (PLAN_ROW.equals(type)) {
						index++;
						// Copies the SHOWPLAN_ALL columns into a row, using the running index as
						// its sequence and tagging it with the explain-plan database name.
						SQLServerPlanRow row = new SQLServerPlanRow(rowData.getString("stmttext"), index, rowData.getInt("nodeid"), rowData.getInt("parent"), rowData
								.getString("type"), rowData.getFloat("estimaterows"), rowData.getFloat("estimateio"), rowData.getFloat("estimatecpu"), rowData
								.getInt("avgrowsize"), rowData.getFloat("totalsubtreecost"), Boolean.valueOf(rowData.getBoolean("parallel")), rowData.getFloat("estimateexecutions"),
								database);
						explainPlan.addRow(row);
					}
				}
			});
			
			return explainPlan;
		}
	}
}
