/*
 * Rejects a statement that cannot be explained, keeping its text for callers while the message
 * stays generic and leaves it out.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public class UnsupportedSQLForExplainPlanException extends ExplainPlanException {

	private static final long serialVersionUID = -656670937285220638L;

	private String sqlText;
	
	public UnsupportedSQLForExplainPlanException(String sqlText) {
		super("Explain plans are not supported for the provided SQL Statement");
		this.sqlText = sqlText;
	}

	public String getSQLText() {
		return sqlText;
	}
	
}
