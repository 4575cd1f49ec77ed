/*
 * Builds MySQL-dialect SQL text for the abstract SQLTranslator, mostly by wrapping a
 * caller-supplied column phrase or query string in MySQL functions and clauses. Temp table setup
 * substitutes values from a Properties map into string templates and returns statements in the
 * order drop, create and then an optional index. The error flags returned by
 * ignoreTempTablePreparationErrors and ignoreTempTableCleanupErrors line up by position with those
 * statement arrays. A static counter shared by every instance supplies the numeric suffixes used
 * in index names.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class MySqlSQLTranslator extends SQLTranslator {
	private static final String MYSQL_TO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	//DUAL is used in the middle of queries to make sure that there is a dummy table in
	//the query for proper parsing by DBs with strict requirements 
	private static final String DUAL_ClAUSE = " from dual";
	
	/**
	 * The ${isMultibyte} slot becomes "N" when double-byte characters are in use, turning NAME
	 * into an NVARCHAR column.
	 */
	private static final String TEMP_TABLE_DEFINITION = " (ID NUMERIC(38), IDSTR VARCHAR(1000), NAME ${isMultibyte}VARCHAR(1000), DATEHOUR DATETIME, VALUE NUMERIC(38,5), VALUE2 NUMERIC(38,5), VALUE3 NUMERIC(38,5))";
	
	private static final String EXTRACT = "EXTRACT(";
	private static final String FROM = " FROM ";
	private static final String CLOSE_PAREN = ")";
	private static final String INDEX_SQL = "create unique index tempIndex${indexSuffix} on ${tempTableName} (${indexColumns});";
	private static final String TEMPORARY_TABLE = "temporary ";
	private static final String CREATE_TEMP_TABLE = "create ${temporary}table ${tempTableName}${tableDefinition}";
	private static final String DROP_TEMP_TABLE = "drop table if exists ${tempTableName}";
	private static final String SERVER_NAME_SQL = "select @@HOSTNAME";
	/**
	 * Static, so every translator instance draws from one sequence; AtomicInteger keeps increments
	 * from concurrent threads distinct.
	 */
	private static final AtomicInteger tempTableId = new AtomicInteger();	
	
	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.MYSQL;
	}
	
	@Override
	public String getDatabaseOrServerNameSQL() {
		return SERVER_NAME_SQL;
	}

	@Override
	public String getTemporaryTableSuffix() {
		// Reset happens after the id is taken: 9999 gives "_9999", the next call gives "_10000"
		// and sets the counter to 0, and the call after that gives "_1".
		int id = tempTableId.incrementAndGet();
		if (id >= 10000) {// Reset if over 10000
			tempTableId.set(0);
		}
		return '_' + Integer.toString(id);
	}
	
	/**
	 * Advances the same counter as getTemporaryTableSuffix without applying its reset, so each
	 * call here also skips one suffix value.
	 */
	public static int getTemporaryTableId() {
		return tempTableId.incrementAndGet();
	}
	
	@Override
	public String[] getTempTablePrepareSQL(String tableName, boolean isPermanentTable, String ... indexColumns) {
		Properties properties = new Properties();
		properties.setProperty("tempTableName",tableName);
		// A suffix is consumed on every call, even when no index statement is produced.
		properties.setProperty("indexSuffix",getTemporaryTableSuffix());
		properties.setProperty("isMultibyte",ServerInfoUtils.isUsingDoubleByteCharacters()==true?"N":"");
		// An empty value for a permanent table yields plain "create table"; otherwise the
		// "temporary " keyword is inserted.
		properties.setProperty("temporary",isPermanentTable==true?"":TEMPORARY_TABLE);
		properties.setProperty("tableDefinition",TEMP_TABLE_DEFINITION);		
		properties.setProperty("indexColumns",StringUtils.join(indexColumns,','));
		
		// Example: table T1, temporary, columns ID and NAME gives "drop table if exists T1",
		// "create temporary table T1 (...)" and "create unique index tempIndex_5 on T1 (ID,NAME);"
		// when the suffix is "_5".
		if(indexColumns!=null && indexColumns.length > 0){
			return new String[]{StrSubstitutor.replace(DROP_TEMP_TABLE, properties),StrSubstitutor.replace(CREATE_TEMP_TABLE, properties),StrSubstitutor.replace(INDEX_SQL, properties)};	
		}
		else{
			return new String[]{StrSubstitutor.replace(DROP_TEMP_TABLE, properties),StrSubstitutor.replace(CREATE_TEMP_TABLE, properties)};
		}		
	}
	
	@Override
	public boolean[] ignoreTempTablePreparationErrors() {
		// The first flag covers the drop statement and the second the create statement, so only a
		// failing drop is ignored.
		return new boolean[]{true,false};
	}
	
	@Override
	public String[] getTempTableCleanupSQL(String tableName, boolean isPermanentTable) {
		// Temporary tables get no cleanup statements here; only a permanent table is dropped, with
		// its error ignored.
		if(isPermanentTable){
			return new String[]{"drop table if exists " + tableName};	
		}
		else{
			return  new String[]{};
		}
	}
	
	@Override
	public boolean[] ignoreTempTableCleanupErrors(String tableName, boolean isPermanentTable) {
		if(isPermanentTable){
			return new boolean[]{true};
		}
		else{
			return new boolean[]{};	
		}		
	}
	
	@Override
	public String truncateMillisecondsFromDate(String columnPhrase) {
		return columnPhrase;
	}
	
	@Override
	public String getConvertToDateClause(final long millis) {
		StringBuilder sb = new StringBuilder();
		// A new formatter per call because SimpleDateFormat is not thread-safe; it uses the JVM
		// default time zone, and the MySQL pattern in the str_to_date call describes the same
		// layout so the literal reads back as that local time.
		SimpleDateFormat sdf = new SimpleDateFormat(MYSQL_TO_DATE_FORMAT);
		sb.append("str_to_date('");
		sb.append(sdf.format(new Date(millis)));
		sb.append("','%Y-%m-%d %H:%i:%s')");
		return sb.toString();
	}
	
	@Override
	public String getMinutesFromMidnightPhrase(String columnPhrase) {
		// time_to_sec gives seconds since midnight of the time part and MySQL division yields a
		// decimal, so 01:30:30 gives 5430/60 = 90.5.
		return "time_to_sec(" + columnPhrase + ")/60";
	}
	
	@Override
	public String getSecondsFromMidnightPhrase(String columnPhrase) {
		return "time_to_sec(" + columnPhrase + ")";
	}
	
	@Override
	public String getDateDifferenceAsNumberPhrase(String firstDatePhrase, String secondDatePhrase) {
		// timestampdiff returns its third argument minus its second, so this is first minus second
		// in days with a fraction: 36 hours gives 129600/86400 = 1.5.
		return "timestampdiff(second, " + secondDatePhrase + "," + firstDatePhrase + ")/86400";
	}
	
	@Override
	public String getDateTruncationPhrase(String columnPhrase,
			DateTruncationType truncType) {
		StringBuilder sb = new StringBuilder();
		if (truncType == DateTruncationType.DAY) {
			// date() drops the time part and the cast back to datetime restores midnight.
			sb.append(" cast(date(").append(columnPhrase).append(") as datetime) ");
		} else if (truncType == DateTruncationType.TEN_SECONDS) {
			// Seconds since midnight are floored to a multiple of 10 and added to the date:
			// 13:45:27 gives 49527, then 49520, which is 13:45:20.
			sb.append("date_add(date(").append(columnPhrase).append("), interval floor(time_to_sec(").append(columnPhrase).append(")/10)*10 second)");
		} else if (truncType == DateTruncationType.SECOND) {
			// Flooring the seconds count drops any fractional seconds while keeping the time of
			// day.
			sb.append("date_add(date(").append(columnPhrase).append("), interval floor(time_to_sec(").append(columnPhrase).append(")) second)");
		} else if (truncType == DateTruncationType.MINUTE) {
			sb.append(" date_add(date_add(cast(date(" + columnPhrase + ") as datetime), interval hour(" + columnPhrase + ") hour), interval minute(" + columnPhrase + ") minute) ");
		} else if (truncType == DateTruncationType.TEN_MINUTES) {
			// Same approach as TEN_SECONDS with a 600-second step: 49527 floors to 49200, which is
			// 13:40:00.
			sb.append("date_add(date(").append(columnPhrase).append("), interval floor(time_to_sec(").append(columnPhrase).append(")/600)*600 second)");
		} else if (truncType == DateTruncationType.HOUR) {
			sb.append(" date_add(cast(date(" + columnPhrase + ") as datetime), interval hour(" + columnPhrase + ") hour) ");
		} else if (truncType == DateTruncationType.WEEK) {
			// dayofweek counts Sunday as 1, so (dayofweek+7-firstDay) mod 7 is the number of days
			// since the configured first weekday; going back that many days gives the week start.
			sb.append(" cast(date(date_sub(").append(columnPhrase).append(", interval mod(dayofweek(").append(columnPhrase).append(")+7-").append(DateTimeUtils.getFirstDayOfWeekNumber()).append(",7) day)) as datetime) ");
		} else if (truncType == DateTruncationType.MONTH) {
			// Subtracting dayofmonth-1 days gives the first day of the month. The cast to datetime
			// of that date then gives midnight.
			sb.append(" cast(date(date_sub(").append(columnPhrase).append(", interval dayofmonth(").append(columnPhrase).append(")-1 day)) as datetime) ");
		} else {
			// Also reached when truncType is null, since every comparison above fails.
			throw new IllegalArgumentException("Unknown DateTrunctionType: " + truncType);
		}
		return sb.toString();
	}
	
	@Override
	public String fetchWithOffsetAndLimit(String sqlQuery, int offset, int numRows) {
		// Appended to the end, so the caller's query must not already end with a LIMIT; offset 20
		// and numRows 10 return rows 21 to 30.
		return sqlQuery + " LIMIT " + numRows + " OFFSET " + offset;
	}
	
	@Override
	public String createTopNFilterQuery(String sqlQuery, int fetchCount) {
		return sqlQuery + " limit " + fetchCount;
	}
	
	@Override
	public String getRoundToIntFunction(String expression) {
		return "round(" + expression + ")";
	}

	@Override
	public String getDualClause() {
		return DUAL_ClAUSE;
	}
	
	@Override
	public String getTableExistenceQuery(String[] tableNames) {
		// A null array fails here with NullPointerException, an empty one with
		// IllegalArgumentException.
		int len = tableNames.length;
		
		if (len == 0) throw new IllegalArgumentException("Table names array cannot be empty");
		
		StringBuffer sb = new StringBuffer();
		// DATABASE() restricts the count to the current schema; with distinct names, a count equal
		// to the array length means all of them exist.
		sb.append("select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = DATABASE() and TABLE_NAME");
		
		if (len == 1) {
			sb.append("=");
			sb.append('\'').append(tableNames[0]).append('\'');
		} else {			
			// Example: {"A","B"} produces TABLE_NAME in ('A','B').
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
	public String getVarCharColumnDef(int maxLength) {
		return "VARCHAR(" + maxLength + ")";
	}
	
	@Override
	public String getIntColumnDef() {
		return "INT";
	}
	
	@Override
	public String getDateToHourNumberClause(String columnPhrase) {
		return EXTRACT + "HOUR FROM " + columnPhrase + CLOSE_PAREN; 
	}
	
	@Override
	public String getDateToMonthNumberClause(String columnPhrase) {
		return EXTRACT + "MONTH FROM " + columnPhrase + CLOSE_PAREN; 
	}
	
	@Override
	public String getDateToYearNumberClause(String columnPhrase) {
		return EXTRACT + "YEAR FROM " + columnPhrase + CLOSE_PAREN; 
	}
	
	@Override
	public String getDateToWeekDayNumberClause(String columnPhrase) {
		return "DAYOFWEEK(" + columnPhrase + ")";
	}
	
	@Override
	public String getConvertToVarchar(String columnPhrase, int size) {
		return "CAST(" + columnPhrase + " AS CHAR(" + size + "))";
	}
	
	@Override
	public String getConvertToNVarchar(String columnPhrase, int size) {
		return "CAST(" + columnPhrase + " AS NCHAR(" + size + "))";
	}
	
	@Override
	public String getConvertToInteger(String columnPhrase) {
		return "CAST(" + columnPhrase + " AS SIGNED)";
	}
	
	@Override
	public String getConvertToDecimal(String columnPhrase, int prec, int scale) {
		return "CAST(" + columnPhrase + " AS DECIMAL(" + prec + "," + scale + "))";
	}
	
	@Override
	public String getConcatClause(String ... columnPhrases) {
		StringBuilder builder = new StringBuilder();
		// Commas are placed only between phrases; no phrases give "CONCAT()".
		for (String columnPhrase : columnPhrases) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(columnPhrase);
		}
		return "CONCAT(" + builder + ")";
	}
	
	@Override
	public String getSubstringUpToCharExclusive(String columnPhrase, char sepchar) {
		// A count of 1 returns the text before the first separator, or the whole value when the
		// separator is absent.
		return "SUBSTRING_INDEX(" + columnPhrase + ",'" + sepchar + "',1)";
	}
	
	@Override
	public String addDay(String columnPhrase, int daysValue) {
		return "DATE_ADD(" + columnPhrase + ", INTERVAL " + daysValue + " DAY)";
	}
	
	@Override
	public String rightFrom(String sqlPhrase) {
		// The ? is a bind parameter for the search text and is used once; the +1 steps past a
		// single-character match, and when LOCATE finds nothing it returns 0, so the whole string
		// comes back.
		return "SUBSTRING(" + sqlPhrase + ", LOCATE(?, " + sqlPhrase + ") + 1)";
	}
	
	@Override
	public String getRepositoryIndexesIgnorePrimary() {
		// The PRIMARY filter sits in the join condition, so a table with no other index still
		// appears once with null index columns.
		return "select t.table_name, i.non_unique, i.index_name, i.seq_in_index column_position, i.column_name " +
				"from information_schema.tables t " +
				"left join information_schema.statistics i " +
				"on t.table_name = i.table_name AND t.table_schema = i.table_schema and (i.index_name!='PRIMARY' or i.index_name is null) " +
				"where t.table_schema=(select database()) and LOWER(t.table_type)='base table' " +
				"order by t.table_name, i.index_name, column_position";
	}
	
}
