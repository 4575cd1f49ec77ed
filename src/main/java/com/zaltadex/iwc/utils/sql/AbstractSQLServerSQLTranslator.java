/*
 * Builds SQL Server dialect fragments as plain strings for the SQLTranslator contract: date
 * conversion, date truncation, paging, temp table setup, concatenation, casts and catalog queries.
 * Each method inserts its arguments verbatim into a fixed template, so callers must pass valid SQL
 * expressions, identifiers or literals. Subclasses only report their database type. The temp table
 * statements come back as a drop-then-create pair, and the flags from
 * ignoreTempTablePreparationErrors line up with that pair by position.
 */
package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Provides translation from standard SQL to Microsoft SQL Server SQL.
 */
public abstract class AbstractSQLServerSQLTranslator extends SQLTranslator {

	@Override
	public abstract DatabaseType getDatabaseType();

	@Override
	public String getDatabaseOrServerNameSQL() {
		return "select @@SERVERNAME";
	}


	public String getConcatenationOperator() {
		return "+";
	}


	@Override
	public String getTemporaryTablePrefix() {
		return "#";
	}

	private static final String SQLSERVER_TO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String CONCATENATE_OPERATOR = "+";

	private static final String CLOSE_PAREN = ")"; 
	
	private static final String DATEPART = " datepart(";
	
	@Override
	public boolean[] ignoreTempTablePreparationErrors() {
		// One flag per statement returned by getTempTablePrepareSQL, in the same order: true for
		// the drop statement and false for the create statement.
		return new boolean[] { true, false }; 
	}

	@Override
	public String truncateMillisecondsFromDate(String date) {
		// Subtracts the value's own millisecond part from the value, so 10:15:30.457 becomes
		// 10:15:30.000. The date expression is written out twice and is therefore evaluated twice.
		return "DATEADD(MILLISECOND,-DATEPART(MILLISECOND," + date + ")," + date + ")";
	}

	@Override
	public String getConvertToDateClause(long date) {
		// The epoch value is formatted in the JVM default time zone and its milliseconds are
		// dropped. Style 121 reads this yyyy-MM-dd HH:mm:ss text. A new SimpleDateFormat is
		// created on every call because that class is not thread-safe.
		return "CONVERT(DATETIME,'" + new SimpleDateFormat(SQLSERVER_TO_DATE_FORMAT).format(new Date(date)) + "',121)";
	}

	
	@Override
	public String getMinutesFromMidnightPhrase(String columnName) {
		// Casting a datetime to float gives days, with the time of day as the fraction.
		// Subtracting the floored day leaves only that fraction, and multiplying by 1440 turns it
		// into minutes: 06:30 is 0.2708333 days, which gives 390.
		return "cast((" + columnName + "-cast(floor(cast(" + columnName + " as float)) as datetime)) as float)*24*60" ;
	}

	@Override
	public String getSecondsFromMidnightPhrase(String columnName) {
		// Works the same way as the minutes phrase but multiplies by 86400, so 06:30 gives 23400
		// seconds.
		return "cast((" + columnName + "-cast(floor(cast(" + columnName + " as float)) as datetime)) as float)*24*60*60" ;
	}

	
	@Override
	public String getDateDifferenceAsNumberPhrase(String dateA, String dateB) {
		// Datetime subtraction cast to float gives the gap in fractional days; two values 36 hours
		// apart give 1.5.
		return "cast((" + dateA + "-" + dateB +") as float)" ;
	}
	
	
	@Override
	public String getDateTruncationPhrase(String dateColumnName, 
			DateTruncationType truncationType) {
		
		StringBuilder result = new StringBuilder();
				
		if (truncationType == DateTruncationType.DAY) {
			// Flooring the float day count removes the time of day, leaving midnight of the same
			// date.
			result.append(" cast(floor(cast(").append(dateColumnName).append(" as float)) as datetime) ");
			
		} else if (truncationType == DateTruncationType.TEN_SECONDS) { 
			// Takes the seconds since the value's own midnight, removes the remainder modulo 10,
			// and adds the result back to that midnight. For 10:15:37 this is 36937 minus 7,
			// giving 10:15:30. Unlike the other branches, this one yields DATETIME2.
			result.append("dateadd(s,datediff(s, CAST(").append(dateColumnName).append(" AS DATE), ")
				.append(dateColumnName).append(") - datediff(s, CAST(").append(dateColumnName)
				.append(" AS DATE), ").append(dateColumnName).append(")%10, CAST(CAST(")
				.append(dateColumnName).append(" AS DATE) AS DATETIME2))");			
		} else if (truncationType == DateTruncationType.SECOND) {
			// Counts whole second boundaries crossed since 1970-01-01 and adds them back, which
			// drops any fraction of a second.
			result.append(" dateadd(second, datediff(second, '19700101', ")
				.append(dateColumnName).append("), '19700101') ");
			
		} else if (truncationType == DateTruncationType.MINUTE) {
			// Base date 0 is 1900-01-01. Adding back the whole minutes since then truncates the
			// value to the minute.
			result.append(" dateadd(mi,datediff(mi,0,")
				.append(dateColumnName).append("),0) ");
			
		} else if (truncationType == DateTruncationType.TEN_MINUTES) {
			// Removes the minute count's remainder modulo 10 before adding it back, so 10:47
			// becomes 10:40.
			result.append(" dateadd(mi,datediff(mi,0,")
				.append(dateColumnName).append(")-(datediff(mi,0,")
				.append(dateColumnName).append(")%10),0)");
		} else if (truncationType == DateTruncationType.HOUR) {
			result.append(" dateadd(hh,datediff(hh,0,")
				.append(dateColumnName).append("),0) ");
			
		} else if (truncationType == DateTruncationType.WEEK) {
			// The result is the base-date-aligned week start of the value moved back by (first day
			// of week number - 1) days, shifted by (first day of week number - 2) days.
			result.append(" DATEADD(d,(")
				.append(DateTimeUtils.getFirstDayOfWeekNumber()).append("-2),DATEADD(wk,DATEDIFF(wk,0,DATEADD(d,1-")
				.append(DateTimeUtils.getFirstDayOfWeekNumber()).append(",")
				.append(dateColumnName).append(")),0))");

			
		} else if (truncationType == DateTruncationType.MONTH) {
			// Adding back the whole months since the base date gives the first day of the month at
			// midnight.
			result.append(" dateadd(m,datediff(m,0,")
				.append(dateColumnName).append("),0) ");
			
		} else {
			// Reached for a null truncation type as well as for any constant not handled above.
			throw new IllegalArgumentException("Unknown DateTrunctionType: " + truncationType);
		}
		
		
		return result.toString();
	}


	@Override
	public String fetchWithOffsetAndLimit(String query, int resultStartOffset, int limit) {
		StringBuilder sb = new StringBuilder();
		// SQL Server accepts OFFSET/FETCH only after an ORDER BY, so the query must already end
		// with one. An offset of 20 with a limit of 10 returns rows 21 to 30.
		sb.append(query)
		  .append(" OFFSET ")
		  .append(resultStartOffset)
		  .append(" ROWS FETCH NEXT ")
		  .append(limit)
		  .append(" ROWS ONLY");
		
		return sb.toString();
	}

	@Override
	public String createTopNFilterQuery(String query, int noOfRecords){
		StringBuilder sb = new StringBuilder();
		sb.append("select ")
		  .append("top ")
		  .append(noOfRecords).append(" ")
		  .append(query.substring(7)); // when substituting select, ignore the keyword 'select'
		
		return sb.toString();
	}
	
	@Override
	public String getRoundToIntFunction(String expression) {
		// Length 0 rounds to a whole number but keeps the input's type and scale.
		return "round("+expression+",0)";
	}

	private static final String TEMP_TABLE_PREFIX = "#";

	/**
	 * ${isMultibyte} becomes N or nothing, which makes NAME either NVARCHAR or VARCHAR.
	 */
	private static final String TEMP_TABLE_DEFINITION = "ID NUMERIC(38), IDSTR VARCHAR(1000), NAME ${isMultibyte}VARCHAR(1000), DATEHOUR DATETIME, VALUE NUMERIC(38,5), VALUE2 NUMERIC(38,5), VALUE3 NUMERIC(38,5)";

	private static final String TEMP_TABLE_INDEXES = ", PRIMARY KEY CLUSTERED (${indexColumns})";

	private static final String CREATE_TEMP_TABLE = "create table ${tempTableName} (${tableDefinition}${indexes})";

	/**
	 * OBJECT_ID is looked up in tempdb because # tables live there, and the drop runs only when
	 * the table exists.
	 */
	private static final String DROP_TEMP_TABLE = "IF OBJECT_ID('tempdb..${tempTableName}') IS NOT NULL drop table ${tempTableName};";

	private static final String CEIL_FUNCTION = "CEILING";

	private static final String SERVER_NAME_SQL = "select @@SERVERNAME";

	@Override
	public String[] getTempTablePrepareSQL(String tempTableName, boolean isPermanentTable, String...indexes) {
		// Create temp table
		Properties variableProperties = new Properties();
		variableProperties.setProperty("tempTableName", tempTableName);
		variableProperties.setProperty("tableDefinition", TEMP_TABLE_DEFINITION);
		variableProperties.setProperty("isMultibyte", ServerInfoUtils.isUsingDoubleByteCharacters() ? "N" : "");
		// With no index columns this placeholder is empty, so the primary key clause is left out
		// entirely.
		variableProperties.setProperty("indexes", indexes != null && indexes.length > 0 ? TEMP_TABLE_INDEXES : "");
		// Index columns ID and DATEHOUR give PRIMARY KEY CLUSTERED (ID,DATEHOUR).
		variableProperties.setProperty("indexColumns", StringUtils.join(indexes,','));

		// StrSubstitutor resolves variables recursively, so the expanded ${tableDefinition} has
		// its nested ${isMultibyte} replaced as well. The drop statement must run before the
		// create statement.
		return new String[] {StrSubstitutor.replace(DROP_TEMP_TABLE, variableProperties),
				StrSubstitutor.replace(CREATE_TEMP_TABLE, variableProperties)};

	}

    @Override
    public String getDualClause() {
        // SQL Server allows SELECT without FROM, so no dual table is needed.
        return "";
    }
    
	@Override
	public String getTableExistenceQuery(String[] tableNames) {
		int size = tableNames.length;
		if (size == 0) {
			throw new IllegalArgumentException("Table names array cannot be empty");
		}
		StringBuilder builder = new StringBuilder();
		// The NOLOCK hint reads the catalog without taking shared locks.
		builder.append("select count(*) from INFORMATION_SCHEMA.TABLES with (NOLOCK) where TABLE_NAME");
		if (size == 1) {
			builder.append("='").append(tableNames[0]).append('\'');
		} else {
			// Names become quoted literals: one name uses =, while several use IN, so {A,B} gives
			// TABLE_NAME in ('A','B').
			builder.append(" in ('").append(tableNames[0]).append('\'');
			for (int i=1; i<size; i++) {
				builder.append(",'").append(tableNames[i]).append('\'');
			}
			builder.append(')');
		}
		return builder.toString();
	}

	@Override
	public String getCeilingFunction() {
		return CEIL_FUNCTION;
	}

	@Override
	public String getVarCharColumnDef(int size) {
		return "VARCHAR(" + size + ")";
	}

	@Override
	public String getIntColumnDef() {
		return "INT";
	}
	
	@Override
	public String getDateToHourNumberClause(String columnName){
		return DATEPART + "HOUR," + columnName + CLOSE_PAREN;
	}
	
	@Override
	public String getDateToWeekDayNumberClause(String columnName){
		// The WEEKDAY numbering depends on the session's DATEFIRST setting.
		return DATEPART + "WEEKDAY," + columnName + CLOSE_PAREN;
	}
	
	@Override
	public String getDateToMonthNumberClause(String columnName){
		return DATEPART + "MONTH," + columnName + CLOSE_PAREN;
	}
	
	@Override
	public String getDateToYearNumberClause(String columnName){
		return DATEPART + "YEAR," + columnName + CLOSE_PAREN;
	}
	
	

	@Override
	public String getConvertToVarchar(String function, int size) {
		return "CAST(" + function + " AS VARCHAR(" + size + "))";
	}
	
	@Override
	public String getConvertToNVarchar(String function, int size) {
		return "CAST(" + function + " AS NVARCHAR(" + size + "))";
	}

	@Override
	public String getConvertToInteger(String function) {
		return "CAST(" + function + " AS BIGINT)";
	}

	@Override
	public String getConvertToDecimal(String function, int precision, int scale) {
		return "CAST(" + function + " AS DECIMAL(" + precision + "," + scale + "))";
	}

	@Override
	public String getConcatClause(String...clauses) {
		StringBuilder result = new StringBuilder();
		for (String s : clauses) {
			// The operator goes only between parts, so (a,b,c) gives a+b+c and no parts give an
			// empty string.
			if ( result.length() > 0 ) {
				result.append(CONCATENATE_OPERATOR);
			}
			result.append(s);
		}
		return result.toString();
	}

	@Override
	public String getSubstringUpToCharExclusive(String function, char ch) {
		// CHARINDEX returns a 1-based position, or 0 when the character is absent.
		String toCheck = "CHARINDEX('" + ch + "', " + function + ")";
		// For 'abc.def' with '.', the position is 4 and LEFT takes 3 characters, giving 'abc';
		// without a '.', the whole value is returned.
		return 	"CASE WHEN " + toCheck + " = 0 THEN " + function + " ELSE LEFT(" + function + "," + toCheck + " - 1) END";
	}

	@Override
	public String addDay(String clause, int day) {
		return "DATEADD(DAY, " + day + ", " + clause + ")"; 
	}
	
	@Override
	public String getRepositoryIndexesIgnorePrimary() {
		// Lists the key columns of non-primary-key indexes on user tables, with is_unique flipped
		// into non_unique. The left joins keep tables that have no such index as rows with null
		// index columns, and included columns are filtered out.
		return "select t.name as table_name, i.name as index_name, " +
			   "case i.is_unique " +
			   "when 0 then 1 when 1 then 0 end as non_unique, " +
			   "c.key_ordinal as column_position, sc.name as column_name " +
			   "from sys.tables t " +
			   "left join sys.indexes i on t.object_id = i.object_id " +
			   "and (i.is_primary_key = 0 or i.is_primary_key is null) " +
			   "left join sys.index_columns c on i.index_id = c.index_id and i.object_id = c.object_id " +
			   "left join sys.columns sc on c.column_id=sc.column_id and c.object_id = sc.object_id " +
	           "where t.type='U' and (c.is_included_column = 0 or c.is_included_column is null) " +
			   "order by table_name, index_name, column_position"; 
	}	
	
	@Override
	public String rightFrom(String field) {
		// The single ? binds the delimiter. For 'ab:cd' with ':', the position is 3 and LEN is 5,
		// so RIGHT takes 2 characters and gives 'cd'. An absent delimiter returns the whole field.
		return "RIGHT(" + field + ", LEN(" + field + ")-CHARINDEX (?, " + field + "))";  
	}

	@Override
	public String getStandardDeviation(String column) {
		// STDEV computes the sample standard deviation.
		return "stdev(" + column + ")";
	}

}
