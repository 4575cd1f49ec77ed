/*
 * Produces Sybase query plans by turning on showplan with noexec or fmtonly, running the
 * statement, and collecting the plan text that the server reports as SQL warnings, one row per
 * non-blank message. getResetSQL undoes the initialization settings for the same mode. If the
 * first attempt fails with a data access error and secondary SQL text is set, the plan is retried
 * once with that text.
 */
package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.SybasePlanRow;
import com.zaltadex.iwc.explainplans.domain.SybaseQueryPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.SQLWarning;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.SQLWarningException;
import org.springframework.jdbc.core.JdbcTemplate;

public class RemoteSybaseExplainPlanDao extends AbstractRemoteExplainPlanDao {

	
	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.SYBASE;
	}

	@Override
	String[] getInitializationSQL(ExplainPlanParameters params) {
		// Procedure explains use fmtonly and other statements use noexec; both modes turn quoted
		// identifiers off.
		if (params.getExplainAsProcedure()) {
			return new String[] { "set showplan, fmtonly on", "set quoted_identifier off" };
		} else {
			return new String[] { "set showplan, noexec on", "set quoted_identifier off" };
		}
	}

	@Override
	String[] getResetSQL(ExplainPlanParameters params) {
		if (params.getExplainAsProcedure()) {
			return new String[] { "set showplan, fmtonly off", "set quoted_identifier on" };
		} else {
			return new String[] { "set showplan, noexec off", "set quoted_identifier on" };
		}
	}

	@Override
	public ExplainPlan getExplainPlan(ExplainPlanParameters params) {
		try {
			return getExplainPlanImpl(params);
		} catch (DataAccessException e) {
			String sqlText2 = params.getSecondarySQLText();
			if (sqlText2 != null) {
				logger.warn("Explain Plan failed for first Sybase procedure [text={},error={}]", params.getSQLText(), e.toString());
				logger.warn("Running explain plan for secondary SQL text [{}]", sqlText2);
				// The secondary text replaces the primary and is then cleared, so params no longer
				// carry a fallback; the retry runs outside the try, so its failure propagates.
				params.setSQLText(sqlText2);
				params.setSecondarySQLText(null);
				// Only the first initialization statement, the showplan setting, is re-issued on
				// the shared template before the retry.
				getJdbcTemplate().execute(getInitializationSQL(params)[0]);
				return getExplainPlanImpl(params);
			} else {
				throw e;
			}
		}
	}

	private ExplainPlan getExplainPlanImpl(ExplainPlanParameters params) {
		String sqlText = params.getSQLText();
		final String database = params.getExplainPlanDatabase();

		SybaseQueryPlan plan = new SybaseQueryPlan();
		plan.setDatabaseName(database);

		// Separate template on the same DataSource so per-plan settings stay local
		JdbcTemplate localTemplate = createJdbcTemplate(getJdbcTemplate().getDataSource());
		if (params.getPlanQueryTimeout() > 0) {
			localTemplate.setQueryTimeout(params.getPlanQueryTimeout());
		}
		
		// The plan text arrives as SQL warnings
		try {
			// With warnings not ignored, JdbcTemplate throws SQLWarningException after execution
			// whenever warnings exist; a statement that produces none leaves the plan without
			// rows.
			localTemplate.setIgnoreWarnings(false);
			localTemplate.execute(sqlText);
		} catch (SQLWarningException e) {
			SQLWarning w = e.SQLWarning();
			while (w != null) {
				String message = w.getMessage();
				// Null or whitespace-only messages are skipped while the chained warnings are
				// walked.
				if (message != null && !message.trim().isEmpty()) {
					SybasePlanRow row = new SybasePlanRow(message, database);
					plan.addRow(row);
				}
				w = w.getNextWarning();
			}
		}

		return plan;
	}

}
