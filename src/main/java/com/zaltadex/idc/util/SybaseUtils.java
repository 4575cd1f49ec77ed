/*
 * Builds Sybase monitoring table names and normalizes dynamic SQL text. Table names get an ignite_
 * prefix when a wizard system property is true, and a master.. qualifier for cluster lookups.
 * cleanDyanmicSQL strips a matching create proc header, or replaces a bare header with a fixed
 * placeholder. hasProcedureInfo decides whether procedure details are present.
 */
package com.zaltadex.idc.util;

import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybaseUtils {
	private static final String IGNITE_PREFIX = "ignite_";
	public static final String DYNAMIC_SQL_NO_SQL_TEXT_REPORTED_BY_DATABASE = "/* DYNAMIC_SQL (No SQL text reported by database) */";
	/**
	 * The \1 backreference requires the proc name to repeat the DYNAMIC_SQL name, so DYNAMIC_SQL
	 * d1: create proc d1 as select 1 matches but a different proc name does not; matching ignores
	 * case.
	 */
	private static final String DYNAMIC_SQL_CREATE_REGEX = "\\ADYNAMIC_SQL ([\\w]+): create proc (\\1) as[\\s]+";
	private static final String DYNAMIC_SQL_EMPTY_REGEX = "\\ADYNAMIC_SQL ([\\w]+):[\\s]*\\z";
	private static final int DYNAMIC_SQL_PATTERN_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
	private static Pattern dynamicSQLCreatePattern = Pattern.compile(DYNAMIC_SQL_CREATE_REGEX, DYNAMIC_SQL_PATTERN_FLAGS);
	private static Pattern dynamicSQLEmptyPattern = Pattern.compile(DYNAMIC_SQL_EMPTY_REGEX, DYNAMIC_SQL_PATTERN_FLAGS);

	/**
	 * With the prefix on and cluster true, t1 becomes master..ignite_t1; with both off it stays
	 * t1.
	 */
	public static String getMonitoringTableName(String systemTableName, boolean cluster) {
		String tableName = systemTableName;
		if (isUseIgnitePrefix()) {
			tableName = IGNITE_PREFIX + systemTableName;
		}

		if (cluster) {
			return "master.." + tableName;
		} else {
			return tableName;
		}
	}

	public static String getMonitoringTableName(String systemTableName) {
		return getMonitoringTableName(systemTableName, true);
	}

	public static String cleanDyanmicSQL(String sqlText) {
		// If this comes back as dynamic SQL, normalize it to just the text
		// that was actually run:
		String cleanedSQLText = sqlText;
		Matcher createMatcher = dynamicSQLCreatePattern.matcher(sqlText);
		if (createMatcher.find()) {
			// Keeps only the text after the header and its trailing whitespace, so the example
			// above becomes select 1.
			cleanedSQLText = sqlText.substring(createMatcher.end());
		} else {
			Matcher emptyMatcher = dynamicSQLEmptyPattern.matcher(sqlText);
			if (emptyMatcher.find())
				cleanedSQLText = SybaseUtils.DYNAMIC_SQL_NO_SQL_TEXT_REPORTED_BY_DATABASE;
		}
		return StringUtils.trimWhitespace(cleanedSQLText);
	}

	public static boolean hasProcedureInfo(SQLWaitEvent sqlWaitEvent) {
		return hasProcedureInfo(sqlWaitEvent.getProcedureName(), sqlWaitEvent.getLineNumber());
	}

	public static boolean hasProcedureInfo(String procName, Integer lineNumber) {
		return lineNumber != null && StringUtils.hasText(procName);
	}

	private static boolean isUseIgnitePrefix() {
		boolean useIgnitePrefix = true;
		try {
			// Only the value true, in any case, enables the prefix; an unset property yields
			// false.
			useIgnitePrefix = Boolean.valueOf(System.getProperty("com.zaltadex.idc.wizard.sybase.useIgnitePrefix", "false"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return useIgnitePrefix;
	}
}
