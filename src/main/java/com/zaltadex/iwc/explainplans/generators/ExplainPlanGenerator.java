package com.zaltadex.iwc.explainplans.generators;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanInitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Explain plan generators provide methods to determine if they support certain
 * types of databases, and then generate the query plan for connections to the
 * supported database types.
 * 
 */
public abstract class ExplainPlanGenerator {
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * This method determines whether or not this particular generator supports the
	 * given database type.
	 * 
	 * @param databaseType The type of the database
	 * @return True if this generator supports the database type.
	 */
	public abstract boolean supports(DatabaseType databaseType);

	/**
	 * This is the method that should be invoked to retrieve explain plans for a
	 * given set of parameters.
	 * 
	 * @param params The parameters to use to generate the new explain plan.
	 * @return A new explain plan object.
	 * @throws ExplainPlanException Thrown if the plan can't be generated.
	 */
	public abstract ExplainPlan generateExplainPlan(ExplainPlanParameters params)
			throws ExplainPlanException;

	/**
	 * Rewrites the SQL text in place for the target database before planning; any failure is
	 * rethrown as an initialization exception naming the database.
	 */
	final void processSQLText(ExplainPlanParameters parms)
			throws ExplainPlanInitializationException {
		try {
			switch (parms.getDatabase().getDatabaseType()) {
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				processSQLServerText(parms);
				break;
			case SYBASE:
				processSybaseText(parms);
				break;
			default:
				break;
			}
			// Runs after the per-database rewrite so collapsed spaces apply to the final text.
			stripWhiteSpace(parms);
		} catch (Exception e) {
			throw ExplainPlanInitializationException
					.getException(parms.getDatabase().getName(),
							"Error processing SQL Text for plan generation", e);
		}
	}

	/**
	 * Only texts of 4000 characters or more are touched; runs of spaces collapse to one, while
	 * tabs and newlines are kept.
	 */
	private void stripWhiteSpace(ExplainPlanParameters parms) {
		String sqlText = parms.getSQLText();
		if (sqlText != null && sqlText.length() > 3999) {
			parms.setSQLText(sqlText.replaceAll("[ ]{2,}", " "));
		}
		String secondarySQLText = parms.getSecondarySQLText();
		if (secondarySQLText != null && secondarySQLText.length() > 3999) {
			parms.setSecondarySQLText(secondarySQLText.replaceAll("[ ]{2,}",
					" "));
		}
	}

	/**
	 * Removes only a single leading block comment, and only when text follows it; a text that is
	 * nothing but a comment is returned unchanged.
	 */
	private String stripHeaderComments(String sqlText) {
		String sql = sqlText.trim();

		if (sql.startsWith("/*")) {
			int end = sql.indexOf("*/");
			if (end > -1 && end + 2 < sql.length()) {
				sql = sql.substring(end + 2).trim();
			}
		}

		return sql;
	}

	private void processSQLServerText(final ExplainPlanParameters parms) {
		String sqlText = parms.getSQLText();
		if (sqlText == null || sqlText.trim().isEmpty()) {
			return;
		}
		String sql = stripHeaderComments(sqlText.trim());

		// A leading "(@" marks a parameter declaration list; the loop walks to its matching close
		// bracket, counting nested brackets such as those in varchar(10).
		if (sql.startsWith("(@")) {
			int idx = 1;
			int brackCount = 1;
			int openBrack = (int) '(';
			int closeBrack = (int) ')';
			while (brackCount != 0 && idx < sql.length()) {
				char c = sql.charAt(idx);
				if (c == openBrack) {
					brackCount++;
				} else if (c == closeBrack) {
					brackCount--;
				}
				idx++;
			}

			// The declaration list excludes both outer brackets, e.g. "(@a int,@b varbinary(8))
			// select @a" gives "@a int,@b varbinary(8)" and the query " select @a".
			String params = sql.substring(1, idx);
			sql = sql.substring(idx);

			String[] splits = params.split(",(?![^(]*\\)(?!$))");
			// Parameters are replaced last to first, presumably so @p1 is not replaced inside @p10
			// when declared in order; each declaration needs a type after its name or s[1] fails.
			for (int i = splits.length - 1; i >= 0; i--) {
				String[] s = splits[i].trim().split("\\s+");
				if (s[1].toLowerCase().contains("binary")) {
					// Binary-typed parameters take a hex literal and all others a quoted string,
					// so the text can be planned without real values.
					sql = sql.replaceAll(Pattern.quote(s[0]), "0x00");
				} else {
					sql = sql.replaceAll(Pattern.quote(s[0]), "'DUMMY_VAL'");
				}
			}
		}
		parms.setSQLText(sql);
	}

	private void processSybaseText(final ExplainPlanParameters parms) {
		String origSQLText = parms.getSQLText();
		if (origSQLText == null || origSQLText.trim().isEmpty()) {
			return;
		}

		String sqlText = origSQLText.trim();
		// Lowercased, single-line copy used only for keyword searches; its indexes match sqlText
		// because both replacements keep the length.
		String normalizedSQLText = sqlText.replaceAll("\n", " ").toLowerCase();

		// determine if this is a stored procedure, and if so...
		int sIdx = normalizedSQLText.indexOf("create proc");
		if (sIdx > -1) {
			// ... strip everything up to the start of proc statement logic
			sIdx = normalizedSQLText.indexOf(" as ", sIdx);
			if (sIdx > -1) {
				// Skips past " as " (4 characters) so only the procedure body is planned.
				sqlText = sqlText.substring(sIdx + 4).trim();
				normalizedSQLText = sqlText.replaceAll("\n", " ").toLowerCase();
			}
		}

		// Substitute the parameter placeholders with null values
		boolean isDML = false;
		if (normalizedSQLText.startsWith("insert")) {
			// "insert" must be followed by "into" to count as DML; in DML the placeholder becomes
			// 0x0 instead of null.
			isDML = normalizedSQLText.substring(6).trim().startsWith("into");
		} else {
			isDML = normalizedSQLText.startsWith("update");
		}

		String nullPlaceholder = isDML ? "0x0" : "null";
		String tempSQLText = sqlText.replaceAll("\\?", nullPlaceholder);

		// Splits on both "@P" and "@p" so either case of Sybase positional parameter is found.
		String[] tokens = tempSQLText.split("@P");

		List<String> tlist = new ArrayList<String>();
		for (String p : tokens) {
			Collections.addAll(tlist, p.split("@p"));
		}
		tokens = tlist.toArray(new String[tlist.size()]);

		StringBuilder sb = new StringBuilder(tempSQLText.length());

		sb.append(tokens[0]);
		char[] ch = new char[1];
		for (int i = 1; i < tokens.length; i++) {
			String t = tokens[i];

			// scan to first non digit character after the start of the
			// parameter name
			int idx = 0;
			// An empty token, from adjacent markers like "@P@P", would make this throw, which
			// processSQLText turns into an initialization exception.
			ch[0] = t.charAt(idx);
			// Counts leading digits, the range '0'..'9'; a token with digits was a numbered
			// parameter such as @P3 and gets the null literal.
			while (ch[0] > '/' && ch[0] < ':') {
				idx++;
				if (idx >= t.length()) {
					break;
				}
				ch[0] = t.charAt(idx);
			}

			if (idx > 0) {
				// replace the parameter placeholder with a null literal
				sb.append(nullPlaceholder);
			} else {
				// append the placeholder here without appending a null
				// literal and change the parameter placeholder character
				sb.append("@P");
			}

			// append the remaining characters in the parameter name/token
			if (idx < t.length()) {
				sb.append(t.substring(idx));
			}
		}

		// split drops trailing empty tokens, so a marker at the very end is appended back here.
		if (tempSQLText.endsWith("@p")) {
			sb.append("@p");
		} else if (tempSQLText.endsWith("@P")) {
			sb.append("@P");
		}

		String afterSubstitution = sb.toString();
		parms.setSQLText(afterSubstitution);

		String procName = null;
		try {
			String execStmt = null;
			String nullExecStmt = null;
			int idx = afterSubstitution.indexOf("/* Waiting on ");
			if (idx > -1) {
				String stmts = afterSubstitution.substring(idx);
				int end = stmts.indexOf("*/");
				String extraInfo = stmts.substring(3, end);
				idx = extraInfo.indexOf("of");
				if (idx > -1) {
					procName = extraInfo.substring(idx + 2).trim();
				}

				if (procName != null && !procName.isEmpty()) {
					// Fallback call passing sixteen nulls, used when no real exec arguments can be
					// recovered.
					nullExecStmt = "exec " + procName
							+ " null,null,null,null,null,null,null,null,null,"
							+ "null,null,null,null,null,null,null";

					try {
						String foo = stmts.substring(end + 2);
						idx = foo.indexOf(procName);
						if (idx > -1) {
							foo = foo.substring(idx);
							execStmt = "exec " + foo;
						}
					} catch (Exception e) {
						execStmt = null;
						MonitoredDatabase db = parms.getDatabase();
						logger.warn(
								"Error attempting to locate procedure name in SQL Text [repo={}, db={}, text={}]: {}",
								db.getRepository().getName(), db.getName(),
								parms.getSQLText(), e);
					}
				}
			} else {
				// Text of the form "RPC name:" is a remote procedure call; only the all-null call
				// can be built.
				if (afterSubstitution.startsWith("RPC ")
						&& afterSubstitution.endsWith(":")) {
					procName = afterSubstitution.substring(4,
							afterSubstitution.length() - 1);
					nullExecStmt = "exec "
							+ procName
							+ " null,null,null,null,null,null,null,null,null,"
							+ "null,null,null,null,null,null,null";
				}
			}

			if (procName != null) {
				parms.setExplainAsProcedure(true);

				// With recovered arguments the real call is primary and the all-null call is
				// secondary.
				if (execStmt != null) {
					parms.setSQLText(execStmt);
					parms.setSecondarySQLText(nullExecStmt);
				} else {
					parms.setSQLText(nullExecStmt);
				}
			}
		} catch (Exception e) {
			MonitoredDatabase db = parms.getDatabase();
			logger.warn(
					"Error parsing Sybase procedure name [repo={}, db={}, text={}]: {}",
					db.getRepository().getName(), db.getName(),
					parms.getSQLText(), e);
			// On parse failure the substituted text is planned as plain SQL.
			parms.setExplainAsProcedure(false);
			parms.setSQLText(afterSubstitution);
		}
	}
}
