/*
 * Produces a MySQL explain plan by building an EXPLAIN statement, with extended or partitions
 * added when requested, running it through a new JdbcTemplate on this DAO's data source, and
 * turning each returned row into a MySQLPlanRow on a MySQLExplainPlan. If warnings are requested,
 * show warnings is run next through the same template and each row becomes a warning on the plan.
 * Both the initialization and reset lists are empty, as no explain tables or session changes are
 * involved.
 */
package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlanWarning;
import com.zaltadex.iwc.explainplans.domain.MySQLPlanRow;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class RemoteMySQLExplainPlanDao extends AbstractRemoteExplainPlanDao {

	/** This class is used to create a MySQL explain plan.  A remote connection is created to the explain
	 * plan database, and the statement is explained.
	 * 
	 * There is no need for a separate database where the explain plans are stored, because there are no tables created.
	 * 
	 */
	
// ======================================================================================
// Implementation RemoteExplainPlanDao methods
// ======================================================================================
	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.MYSQL;
	}
	
// ======================================================================================
// Abstract method implementations
// ======================================================================================

	@Override
	String[] getInitializationSQL(ExplainPlanParameters parameters) {
		// The explain runs in the default session, so no setup statements are returned.
		return new String[] {};
	}

	@Override
	public ExplainPlan getExplainPlan(final ExplainPlanParameters params) {
		// The filtered and partitions flags passed here must stay in step with the checks inside
		// processRow.
		final MySQLExplainPlan explainPlan = new MySQLExplainPlan(params.getResultContainsMySQLFilteredColumn(), params.getResultContainsMySQLPartitionsColumn());
		JdbcTemplate template = createJdbcTemplate(getJdbcTemplate().getDataSource());
		// Only a positive timeout is applied; zero or a negative value leaves the template as
		// created.
		if (params.getPlanQueryTimeout() > 0) {
			template.setQueryTimeout(params.getPlanQueryTimeout());
		}
		template.query(getExplainSql(params), new RowCallbackHandler () {

			// The counter is per handler and therefore per query, numbering rows 0, 1, 2 in the
			// order MySQL returns them.
			private int rowIndex = 0;
			
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// For id, key_len and rows, getObject is checked before getInt because getInt
				// would turn SQL NULL into 0; those values are passed as null instead.
				MySQLPlanRow row = new MySQLPlanRow (
						rowIndex++,
						explainPlan,
						rs.getObject("id") != null ? rs.getInt("id") : null,
						rs.getString("select_type"),
						rs.getString("table"),
						rs.getString("type"),
						rs.getString("possible_keys"),
						rs.getString("key"),
						rs.getObject("key_len") != null ? rs.getInt("key_len") : null,
						rs.getString("ref"),
						rs.getObject("rows") != null ? rs.getInt("rows") : null,
						rs.getString("extra")
				);
				// Optional columns are read only when the parameters report them, because asking
				// for a column the result lacks throws SQLException.
				if (params.getResultContainsMySQLFilteredColumn()) {
					row.setFiltered(rs.getObject("filtered") != null ? rs.getFloat("filtered") : null);
				}
				if (params.getResultContainsMySQLPartitionsColumn()) {
					row.setPartitions(rs.getString("partitions"));
				}
				
				explainPlan.addRow(row);
			}
			
		});
		
		// The warnings query runs after the explain query, so the warnings it returns follow the
		// explain.
		if (params.isShowWarnings()) {
			template.query(getShowWarningsSql(), new RowCallbackHandler () {
	
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					MySQLExplainPlanWarning warning = new MySQLExplainPlanWarning (
							rs.getString("level"),
							rs.getInt("code"),
							rs.getString("message")
					);
					explainPlan.addWarning(warning);
				}
				
			});
		}
		
		return explainPlan;
	}
	
	/**
	 * The extended check comes first, so it wins when both flags are set: "explain extended " plus
	 * the SQL; with neither flag the prefix is just "explain ".
	 */
	private String getExplainSql(ExplainPlanParameters parameters) {
		String explainSql = "explain ";
		if (parameters.getUseMySQLExplainExtendedClause()) {
			explainSql += "extended ";
		} else if (parameters.getUseMySQLExplainPartitionsClause()) {
			explainSql += "partitions ";
		}
		return explainSql + parameters.getSQLText();
	}
	
	private String getShowWarningsSql() {
		return "show warnings";
	}
	
	@Override
	String[] getResetSQL(ExplainPlanParameters parameters) {
		// No session state was altered, so no reset statements are needed.
		return new String[] {};
	}

}
