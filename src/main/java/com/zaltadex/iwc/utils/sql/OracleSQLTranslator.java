/*
 * Builds Oracle-dialect SQL text for the abstract SQLTranslator, returning fixed strings or
 * wrapping caller-supplied column phrases and queries in Oracle functions. Date truncation reads a
 * String.format template from a static EnumMap, in which %1$s is the column phrase and %2$s the
 * configured first-day-of-week number, and a system property can swap in a different week
 * template. The translator reports no support for coalesce, CASE or the JOIN keyword, and it
 * supplies nvl and a decode-based builder for case statements. Temp table preparation only deletes
 * rows, so the table has to exist already.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class OracleSQLTranslator extends SQLTranslator {
	private static final String ORACLE_TO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Filled once in the static block; a truncation type without an entry makes
	 * getDateTruncationPhrase throw.
	 */
	private static final Map<DateTruncationType,String> truncParamMap = new EnumMap<DateTruncationType,String>(DateTruncationType.class);
	private static final String DUAL_ClAUSE = " from dual";
	private static final String SYSTIME_SQL = "select sysdate d from dual";
	private static final String SYSTIME_VALUE = "sysdate";
	private static final String DATABASE_NAME_SQL = "select name from v$database";
	
	static
	{
		// Casting a timestamp to date drops fractional seconds.
		truncParamMap.put(DateTruncationType.SECOND,"cast(%1$s as date)");
		// Seconds are floored to a multiple of 10 and added as a fraction of a day: 13:45:27 gives
		// trunc to 13:45 plus 20/86400.
		truncParamMap.put(DateTruncationType.TEN_SECONDS,"cast(trunc(%1$s,'MI')+floor(to_char(%1$s,'SS')/10)*10/(86400) AS TIMESTAMP)");
		truncParamMap.put(DateTruncationType.MINUTE,"trunc(%1$s,'MI')");
		// floor(MI/10)*10 minutes added as day fractions to the hour: minute 47 gives 40/1440.
		truncParamMap.put(DateTruncationType.TEN_MINUTES,"trunc(%1$s,'HH')+floor(to_char(%1$s,'MI')/10)*10/1440");
		truncParamMap.put(DateTruncationType.HOUR,"trunc(%1$s,'HH')");
		truncParamMap.put(DateTruncationType.DAY,"trunc(%1$s,'DDD')");
		// The day minus IW gives days since the ISO Monday; subtracting firstDay-2 and taking
		// mod 7 gives days since the configured first day. With the value 2 the week starts on Monday.
		truncParamMap.put(DateTruncationType.WEEK,"trunc(%1$s,'DDD')-mod(trunc(%1$s,'DDD')-trunc(%1$s,'IW')-(%2$s-2)+7,7)");
		truncParamMap.put(DateTruncationType.MONTH,"trunc(%1$s,'MONTH')");
	}

	@Override
	public DatabaseType getDatabaseType()
	{
		return DatabaseType.ORACLE;
	}

	@Override
	public String getDatabaseOrServerNameSQL()
	{
		return DATABASE_NAME_SQL;
	}
	
	@Override
	public String getCoalesceFunction()
	{
		return "nvl";
	}

	@Override
	public String truncateMillisecondsFromDate(String columnPhrase)
	{
		return columnPhrase;
	}

	@Override
	public boolean supportsCoalesce()
	{
		return false;
	}

	@Override
	public boolean supportsCaseStatement()
	{
		return false;
	}

	@Override
	public boolean supportsJoinKeyword()
	{
		return false;
	}

	@Override
	public String getRoundToIntFunction(String expression)
	{
		return "round(" + expression + ")";
	}

	@Override
	public String[] getTempTablePrepareSQL(String tableName, boolean isPermanentTable, String ... indexColumns)
	{
		// Clears rows instead of dropping and creating, so the table name and index columns are
		// not used to build anything.
		return new String[]{"delete from " + tableName};
	}

	@Override
	public String getMinutesFromMidnightPhrase(String columnPhrase)
	{
		// Subtracting Oracle dates gives days, so the value is the fraction of the day since
		// midnight: 06:00 gives 0.25*1440 = 360.
		return "(" + columnPhrase + "-trunc(" + columnPhrase + "))*24*60";
	}
	
	@Override
	public String getSecondsFromMidnightPhrase(String columnPhrase)
	{
		return "(" + columnPhrase + "-trunc(" + columnPhrase + "))*24*60*60";
	}
	
	@Override
	public String getDateDifferenceAsNumberPhrase(String firstDatePhrase, String secondDatePhrase)
	{
		// Oracle date subtraction already yields days with a fraction, so no conversion is needed.
		return firstDatePhrase + "-" + secondDatePhrase;
	}
	
	@Override
	public String getConvertToDateClause(long millis)
	{
		StringBuilder sb = new StringBuilder();
		// A new formatter per call because SimpleDateFormat is not thread-safe; it formats in the
		// JVM default time zone, and the Oracle mask matches the Java pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(ORACLE_TO_DATE_FORMAT);
		sb.append("to_date('");
		sb.append(sdf.format(new Date(millis)));
		sb.append("','YYYY-MM-DD HH24:MI:SS')");
		return sb.toString();
	}

	@Override
	public String getDateTruncationPhrase(String columnPhrase, DateTruncationType truncType)
	{
		String param = truncParamMap.get(truncType);
		
		if (param == null) throw new IllegalArgumentException("Truncation type not supported [truncType=" + truncType + "]");
		
		// Stays null for every type except WEEK; String.format ignores the unused argument because
		// the other templates never reference %2$s.
		String weekDayNumber = null;
		
		if (truncType == DateTruncationType.WEEK) {
			weekDayNumber = Integer.toString(DateTimeUtils.getFirstDayOfWeekNumber());
			boolean legacyCompMode = SystemPropertiesUtils.getBooleanProperty("com.zaltadex.translator.use.legacy.week.truncation",false);
			// Oracle's trunc with 'DAY' starts the week according to the session's NLS territory
			// instead of the configured first day.
			if (legacyCompMode) param = "trunc(%1$s,'DAY')";
		}

		return String.format(param, columnPhrase, weekDayNumber);
	}

	@Override
	public String fetchWithOffsetAndLimit(String sqlQuery, int offset, int numRows)
	{
		// Uses Oracle's row-limiting clause; offset 20 with numRows 10 returns rows 21 to 30.
		return sqlQuery + " OFFSET " + offset + " ROWS FETCH NEXT " + numRows + " ROWS ONLY";
	}

	@Override
	public String createTopNFilterQuery(String sqlQuery, int fetchCount)
	{
		// Wrapping the query lets rownum apply after the inner ORDER BY, because rownum is
		// assigned before ordering at the same query level.
		return "select * from (" + sqlQuery + ") where rownum <= " + fetchCount;
	}

	@Override
	public String getDualClause()
	{
		return DUAL_ClAUSE;
	}

	@Override
	public String getTableExistenceQuery(String[] tableNames)
	{
		int len = tableNames.length;
		
		if (len == 0) throw new IllegalArgumentException("Table names array cannot be empty");
		
		StringBuilder sb = new StringBuilder();
		// user_tables holds only tables owned by the current user, and the names are compared
		// exactly as given.
		sb.append("select count(*) from user_tables where table_name");

		if (len == 1) {
			sb.append("=");
			sb.append('\'').append(tableNames[0]).append('\'');
		} else {
			sb.append(" in (");
			
			sb.append('\'').append(tableNames[0]).append('\'');
			for (int i=1;i<len;i++) {
				sb.append(',').append('\'').append(tableNames[i]).append('\'');
			}
			sb.append(')');
		}
		
		return sb.toString();
	}
	
	@Override
	public String getSystemTimeValue()
	{
		return SYSTIME_VALUE;
	}
	
	@Override
	public String getSystemTimeSQL()
	{
		return SYSTIME_SQL;
	}
	
	@Override
	public String getVarCharColumnDef(int maxLength)
	{
		return "VARCHAR2(" + maxLength + ")";
	}
	
	@Override
	public String getIntColumnDef()
	{
		return "NUMBER";
	}
	
	@Override
	public String getDateToHourNumberClause(String columnPhrase)
	{
		return "to_number(to_char(" + columnPhrase + ",'HH24'))"; 
	}
	
	@Override
	public String getDateToWeekDayNumberClause(String columnPhrase)
	{
		// The 'D' format depends on the session's NLS territory, so which day counts as 1 varies
		// with it.
		return "to_number(to_char(" + columnPhrase + ",'D'))"; 
	}
	
	@Override
	public String getDateToMonthNumberClause(String columnPhrase)
	{
		return "to_number(to_char(" + columnPhrase + ",'MM'))"; 
	}
	
	@Override
	public String getDateToYearNumberClause(String columnPhrase)
	{
		return "to_number(to_char(" + columnPhrase + ",'YYYY'))"; 
	}
	
	@Override
	public String getConvertToVarchar(String columnPhrase, int size)
	{
		return "CAST(" + columnPhrase + " AS VARCHAR(" + size + "))";
	}
	
	@Override
	public String getConvertToNVarchar(String columnPhrase, int size)
	{
		return "CAST(" + columnPhrase + " AS NVARCHAR2(" + size + "))";
	}
	
	@Override
	public String getConvertToInteger(String columnPhrase)
	{
		return "CAST(" + columnPhrase + " AS INT)";
	}
	
	@Override
	public String getConvertToDecimal(String columnPhrase, int prec, int scale)
	{
		return "CAST(" + columnPhrase + " AS NUMBER(" + prec + "," + scale + "))";
	}
	
	@Override
	public String getConcatClause(String ... columnPhrases)
	{
		StringBuilder builder = new StringBuilder();
		// Phrases are joined with ||; a single phrase comes back unchanged and none gives an empty
		// string.
		for (String columnPhrase : columnPhrases) {
			if (builder.length() > 0) {
				builder.append("||");
			}
			builder.append(columnPhrase);
		}
		return builder.toString();
	}

	@Override
	public String buildCaseStatement(CaseStatement caseStatement)
	{
		// Produces decode(test, when1, then1, ..., else), which stands in for a CASE expression by
		// equality matching of the test value.
		StringBuilder sb = new StringBuilder("decode(");
		
		sb.append(caseStatement.getTestValue());
		
		for (CaseStatement.WhenThen whenThen : caseStatement.getWhenThens()) {
			sb.append(',').append(whenThen.getWhen()).append(',').append(whenThen.getThen());
		}
		sb.append(',').append(caseStatement.getElseValue()).append(')');
		
		return sb.toString();
	}
	
	@Override
	public String getSubstringUpToCharExclusive(String columnPhrase, char sepchar)
	{
		String searchPhrase = "INSTR(" + columnPhrase + ",'" + sepchar + "')";
		
		// INSTR gives 0 when the separator is missing, which selects the THEN branch; otherwise
		// SUBSTR from position 0, which Oracle treats as 1, takes INSTR-1 characters: 'ab:c' with
		// ':' gives position 3 and 'ab'.
		return "CASE WHEN " + searchPhrase + " = 0 THEN SW1.VDSI ELSE SUBSTR(" + columnPhrase + ", 0, " + searchPhrase + " - 1) END";
	}
	
	@Override
	public String addDay(String columnPhrase, int daysValue)
	{
		// Adding a number to an Oracle date adds that many days.
		return columnPhrase + " + " + daysValue;
	}
	
	@Override
	public String rightFrom(String sqlPhrase) {
		// The ? is a bind parameter for the search text; when INSTR finds nothing it returns 0, so
		// SUBSTR starts at 1 and returns the whole string.
		return "SUBSTR(" + sqlPhrase + ", INSTR(" + sqlPhrase + ", ?) + 1)";
	}

	@Override
	public String getRepositoryIndexesIgnorePrimary() {
		// decode maps UNIQUE to 0 and everything else to 1 to give a non_unique column, and the
		// left joins keep tables that have no matching index.
		return "select t.table_name, decode(i.uniqueness,'UNIQUE',0,1) as non_unique, i.index_name, c.column_position, c.column_name " + 
				"from user_tables t " +
				"left join user_indexes i on t.table_name = i.table_name and i.index_type = 'NORMAL' and i.GENERATED = 'N' " + 
				"left join user_ind_columns c on i.index_name = c.index_name and i.table_name = c.table_name " +
				"order by t.table_name, i.index_name, c.column_position";
	}
}
