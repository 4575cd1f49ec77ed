/*
 * Produces a PostgreSQL text plan by prefixing the statement with an EXPLAIN command built from
 * the plan properties and running it on a connection taken straight from the data source with
 * auto-commit turned off. After execution the transaction is rolled back, and the first column of
 * each result row is joined into the plan text, one line per row. The connection's original
 * auto-commit setting is restored and the connection closed in a finally block, whether the
 * explain succeeds or throws.
 */
package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PostgreSqlExplainPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class RemotePostgreSqlExplainPlanDao extends AbstractRemoteExplainPlanDao {

// ======================================================================================
// Implementation RemoteExplainPlanDao methods
// ======================================================================================
	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.POSTGRESQL;
	}
	
// ======================================================================================
// Abstract method implementations
// ======================================================================================

	@Override
	String[] getInitializationSQL(ExplainPlanParameters parameters) {
		return new String[] {};
	}

	@Override
	String[] getResetSQL(ExplainPlanParameters parameters) {
		return new String[] {};
	}
	
// ======================================================================================
// Abstract method implementations
// ======================================================================================
	
	@Override
	public ExplainPlan getExplainPlan(ExplainPlanParameters parameters) throws SQLException {
		final String sql = parameters.getSQLText();
		// With analyze and verbose set and costs left on, this gives "EXPLAIN (analyze,verbose) "
		// followed by the statement text.
		final String explainSql = getExplainCommand(parameters.getProperties()) + sql;
		JdbcTemplate template = createJdbcTemplate(getJdbcTemplate().getDataSource());
		if (parameters.getPlanQueryTimeout() > 0) {
			template.setQueryTimeout(parameters.getPlanQueryTimeout());
		}
		
		final PostgreSqlExplainPlan plan = new PostgreSqlExplainPlan();
		
		// The connection is taken directly rather than through template callbacks so that
		// auto-commit and rollback apply to the one connection that runs the explain.
		Connection conn = template.getDataSource().getConnection();
		// The original setting is saved so the outer finally can put it back before closing.
		boolean autoCommit = conn.getAutoCommit();
		try {
			// Turning auto-commit off puts the explain in a transaction that the rollback below
			// can undo.
			conn.setAutoCommit(false);
			ResultSet resultSet;
			try {
				PreparedStatement statement = conn.prepareStatement(explainSql);
				// The statement runs outside the template, so the timeout has to be set on the
				// statement as well.
				if (parameters.getPlanQueryTimeout() > 0) {
					statement.setQueryTimeout(parameters.getPlanQueryTimeout());
				}
				resultSet = statement.executeQuery();
			} finally {
				conn.rollback(); // "EXPLAIN ANALYZE"
													// actually executes
													// the query on the DB,
													// so it needs to be
													// rolled back.
			}

			StringBuilder builder = new StringBuilder();
			// Each row holds one line of plan text in column 1; rows "A" and "B" give "A\nB\n",
			// with a trailing newline.
			while (resultSet.next()) {
				builder.append(resultSet.getString(1)).append('\n');
			}
			plan.setPlan(builder.toString());
			return plan;
		} finally {
			// Make sure we clean up when done
			conn.setAutoCommit(autoCommit);
			conn.close();
		}
	}

	/**
	 * Options are joined with commas and no spaces; with analyze set and costs on the result is
	 * "EXPLAIN (analyze) ".
	 */
	private String getExplainCommand(ExplainPlanProperties properties) {
		List<String> options = new ArrayList<String>();
		if (properties.isPostgreSqlAnalyze()) {
			options.add("analyze");
		}
		// Costs is inverted: an option is added only when costs are turned off.
		if (!properties.isPostgreSqlCosts()) {
			options.add("costs false");
		}
		if (properties.isPostgreSqlBuffers()) {
			options.add("buffers");
		}
		if (properties.isPostgreSqlVerbose()) {
			options.add("verbose");
		}
		// With no options the plain "EXPLAIN " prefix is used, avoiding an empty parenthesised
		// list.
		if (options.isEmpty()) {
			return "EXPLAIN ";
		} else {
			return "EXPLAIN (" + StringUtils.join(options, ',') + ") ";
		}
	}

}
