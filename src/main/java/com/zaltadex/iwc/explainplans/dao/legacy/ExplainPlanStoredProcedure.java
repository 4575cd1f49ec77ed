/*
 * Wraps a named stored procedure around a JdbcTemplate, declaring each supplied parameter in array
 * order and then compiling it, so the object is ready to execute.
 */
package com.zaltadex.iwc.explainplans.dao.legacy;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

/**
 * Spring stored procedure wrapper for Oracle explain plan procedure.
 */
public class ExplainPlanStoredProcedure extends StoredProcedure {
	public ExplainPlanStoredProcedure(final String sql, 
			                          final JdbcTemplate template,
			                          final SqlParameter[] params) {
		super(template, sql);
		for (int i = 0; i < params.length; i++) {
			declareParameter(params[i]);
		}
		// Declarations must all come before compile(), because Spring rejects parameters declared
		// after compilation.
		compile();

	}

}
