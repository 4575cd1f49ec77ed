package com.zaltadex.ignite.common.utils;

import com.zaltadex.ignite.common.parameters.ParameterException;

import java.util.regex.Pattern;

public class SQLInjectionUtils {

	/**
	 * Any single match rejects the whole value, so ordinary text containing an apostrophe or a
	 * word like "select" is rejected too. COMMENTS mode ignores unescaped whitespace inside the
	 * pattern, but the pattern contains only escaped whitespace classes.
	 */
	private static final Pattern SQL_INJECTION_PARAM_PATTERN = Pattern.compile("(?i)(?:" +
		// single quote
		"(?:')|" + 
		// double dash.
		"(?:--)|" +
		// pipe characters.
		"(?:\\|)|" +
		// encoded pipe char.
		"(?:%7C)|" +
		// semi-colon.
		"(?:;)|" +
		// block comment opening char.
		"(?:/\\*)|" +
		// block comment closing char.
		"(?:\\*/)|" +
		// sql actions that should not be in a param.
		"(?:\\b(?:" +
			"ALTER|" +
			"CREATE|" +
			"DELETE|" +
			"DROP|" +
			"EXEC(?:UTE)?|" +
			"INSERT|" +
			"MERGE|" +
			"SELECT|" +
			"UPDATE|" +
			"UNION|" +
			"USE|" +
			"TRUNCATE|" +
			"REPLACE|" +
			"SHOW|" +
			"DESCRIBE|" +
			"GRANT|" +
			"REVOKE" +
		")\\b)|" +
		// block AND/OR logic to avoid WHERE ("1" = "1")
		"(?:\\b(?:AND|OR)\\b\\s+[^\\s]+\\s*=\\s*[^\\s]+)" +
	")", Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
	
	/**
	 * Null and empty values pass through unchanged; otherwise the value is returned as is or an
	 * exception is thrown.
	 */
	public static String checkSQLInjectionInParam(final String param) {
		if (param != null && !param.isEmpty() && SQL_INJECTION_PARAM_PATTERN.matcher(param).find()) {
			throw new ParameterException("This query has potential SQL Injection.");
		}
		return param;
	}
}
