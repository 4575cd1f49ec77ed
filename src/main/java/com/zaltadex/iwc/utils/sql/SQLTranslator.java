package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.intellij.lang.annotations.Language;

/**
 * Each database provides its own SQL fragments. The non-abstract methods hold defaults that a
 * subclass overrides where its SQL is different.
 */
public abstract class SQLTranslator
{
   public abstract DatabaseType getDatabaseType();
   
   /**
    * Returns SQL fragment wrapping date column so that date is truncated based on input parameter
    * @param qualifiedColumnName
    * @param truncationType
    * @return date field with truncation applied.
    */
   public abstract String getDateTruncationPhrase(String qualifiedColumnName, DateTruncationType truncationType);

   /**
    * Returns SQL fragment computing the number of minutes between given date and midnight.
    * @param qualifiedColumnName
    * @return SQL Fragment for number of minutes past midnight for this date.
    */
   public abstract String getMinutesFromMidnightPhrase(String qualifiedColumnName);

   /**
    * Returns SQL fragment computing the number of seconds between given date and midnight.
    * @param qualifiedColumnName
    * @return SQL Fragment for number of seconds past midnight for this date.
    */
   public abstract String getSecondsFromMidnightPhrase(String qualifiedColumnName);

   /**
    * Returns SQL fragment to find difference in seconds between 2 dates.
    * Returned value is LHS - RHS.
    * @param lhs SQL Fragment for LHS operand
    * @param rhs SQL Fragment for RHS operand.
    * @return SQL Fragment for date difference in seconds.
    */
   public abstract String getDateDifferenceAsNumberPhrase(String lhs, String rhs);

   /**
    * Returns SQL fragment with millisecond part of date having been removed (set to zero)
    * @param qualifiedColumnName
    * @return SQL Fragment for date with millisecond part removed
    */
   public abstract String truncateMillisecondsFromDate(String qualifiedColumnName);

   /**
    * @return true if CASE statements are supported.
    */
   public boolean supportsCaseStatement()
   {
      return true;
   }

   /**
    * @return true if COALESCE statements are supported.
    */
   public boolean supportsCoalesce()
   {
      return true;
   }

   /**
    * @return the expression used by supported Coalesce statements
    */
   public String getCoalesceFunction()
   {
      return "coalesce";
   }

   /**
    * @return true if JOIN keyword is supported in the From clause.
    * NOTE: this is for the JOIN keyword only. JOINs are always supported.
    */
   public boolean supportsJoinKeyword()
   {
      return true;
   }

   /**
    * Returns the prefix string to be prepended to the temp table names in each provider
    * 
    * @return prefix string
    */
   public String getTemporaryTablePrefix()
   {
      return "";
   }
   
   /**
    * Returns the suffix string to be appended to the temp table names in each provider
    * 
    * @return suffix string
    */
   public String getTemporaryTableSuffix()
   {
      return "";
   }
   
   /**
    * Returns temp tablename based on the input SQL String
    * by appending the prefix and suffix (string) to the tablename.
    * 
    * @param Incoming SQL
    * @return tablename with prefix and suffix
    */
   public String getTemporaryTableName(String SQL)
   {
      // With the empty default prefix and suffix, this returns the input name unchanged.
      return getTemporaryTablePrefix() + SQL + getTemporaryTableSuffix();
   }
   
   /**
    * Returns SQL which gets current user database/server name. 
    * The SQL should return a single row with a single column named dbname.
    */
   public abstract String getDatabaseOrServerNameSQL();

   /**
    * Returns a fully qualified SQL fragment to wrap a date column in an aggregate statement such that
    * the date gets truncated to the unit specified by time slice.
    * @param qualifiedColumnName
    * @param ts The time slice value which determines how to truncate the date.
    * @return
    */
   public String getDateTruncationPhrase(String qualifiedColumnName, TimeSliceInterval ts)
   {
      // Maps the time slice onto a truncation unit, then hands off to the abstract overload. Any
      // slice not listed below throws.
      DateTruncationType dtType = null;
      switch (ts)
      {
      case ONE_DAY:
         dtType = DateTruncationType.DAY;
         break;
      case ONE_HOUR:
         dtType = DateTruncationType.HOUR;
         break;
      case ONE_MINUTE:
         dtType = DateTruncationType.MINUTE;
         break;
      case TEN_MINUTES:
         dtType = DateTruncationType.TEN_MINUTES;
         break;
      case ONE_SECOND:
         dtType = DateTruncationType.SECOND;
         break;
      case TEN_SECONDS:
         dtType = DateTruncationType.TEN_SECONDS;
         break;
      default:
         throw new IllegalArgumentException("No such timeslice interval supported!");
      }

      return getDateTruncationPhrase(qualifiedColumnName, dtType);
   }

   /**
    * Returns a non-aggregate SQL fragment for a case statement with all the when-then clauses.
    * @param caseStmt CaseStatement containing all the case parts.
    * @return SQL fragment of case statement.
    */
   public String buildCaseStatement(CaseStatement caseStmt)
   {
      // Always writes an else branch. A null else value comes out as the text "null", and a null
      // test value gives "case null".
      StringBuilder sb = new StringBuilder();
      sb.append("case ");
      sb.append(caseStmt.getTestValue());
      for (CaseStatement.WhenThen whenthen : caseStmt.getWhenThens())
      {
         sb.append(" when ").append(whenthen.getWhen()).append(" then ").append(whenthen.getThen());
      }
      sb.append(" else ").append(caseStmt.getElseValue()).append(" end");

      return sb.toString();
   }

   /**
    * Tells whether errors while preparing temp tables may be ignored.
    * 
    * @return array whose first element is true if preparation errors may be ignored
    */
   public boolean[] ignoreTempTablePreparationErrors()
   {
      // Returns an array so there is one flag per prepare statement. The default has a single
      // false flag.
      return new boolean[] { false };
   }
   
   /**
    * @return SQL needed to prepare a table for generic use,
    * such as storing temporary results or creating params lists.
    */
   public abstract String[] getTempTablePrepareSQL(String tableName, boolean isPermanentTable,
                                                   String... indexColumns);

   /**
    * Returns SQL for cleaning up a temp table
    * 
    * @param tableName name of temp table 
    * @return SQL statements for the cleanup, none by default
    */ 
   public String[] getTempTableCleanupSQL(String tableName, boolean isPermanentTable)
   {
      // An empty array means there is nothing to run. The error flags in
      // ignoreTempTableCleanupErrors are returned empty to match.
      return new String[0];
   }
   
   /**
    * Same concept as ignoreTempTablePreparationErrors,
    * but used in cleaning up a temp table.
    * 
    * @return flags telling which cleanup errors may be ignored, none by default
    */
   public boolean[] ignoreTempTableCleanupErrors(String tableName, boolean isPermanentTable)
   {
      return new boolean[0];
   }
   
    /**
    * Returns a query which applies a rownum filter to the query passed in.
    * The query passed in should already have an order by as ordering cannot be set by this method.
    * @param baseQuery
    * @param offset The start row number of the fetch.
    * @param numRows The number of rows to return.
    * @return baseQuery with a rownum clause applied.
    */
   public abstract String fetchWithOffsetAndLimit(String baseQuery, int offset, int numRows);

   /**
    * Returns a query that returns top N rows of provided query.
    * Unlike fetchWithOffset, this function does not wrap the baseQuery as it
    * cannot depend on order by being recognized.
    */
   public abstract String createTopNFilterQuery(@Language("SQL") String baseQuery, int numRows);

   /**
    * Returns SQL fragment for the hour number of the given date.
    * @param qualifiedColumnName
    */
   public abstract String getDateToHourNumberClause(String qualifiedColumnName);

   public abstract String getDateToMonthNumberClause(String qualifiedColumnName);

   public abstract String getDateToYearNumberClause(String qualifiedColumnName);

   public abstract String getDateToWeekDayNumberClause(String qualifiedColumnName);

   public abstract String getConvertToDateClause(long epochInMilliseconds);

   /**
    * Returns SQL Fragment for returning timestamp _equivalent_ to epoch 0 but in the local timezone.
    * @return
    */
   public String getLocalEpochDateClause()
   {
      // The offset of the current instant is used, so the result depends on whether daylight
      // saving is in effect now. For example, if the local offset now is +02:00 and the epoch
      // offset is +01:00, the difference is 3600 s and the clause is built for 3,600,000 ms.
      OffsetDateTime now = OffsetDateTime.now();
      ZoneOffset localOffset = now.getOffset();
      ZonedDateTime epoch0 = DateTimeUtils.zdtFromMillis(0L);
      ZoneOffset epochOffset = epoch0.getOffset();
      long offsetDiff = localOffset.getTotalSeconds() - epochOffset.getTotalSeconds();
      return getConvertToDateClause(offsetDiff * 1000L);
   }

   /**
    * Utility method for converting a numeric expression into round int.
    * @param numericExpression
    * @return
    */
   public abstract String getRoundToIntFunction(String numericExpression);

   /**
    * Returns Oracle specific "FROM DUAL" clause. This should be used when building
    * sql needs to get contextual things like user or schema name etc.
    */
   public String getDualClause()
   {
      //Default no op implementation.
      return "";
   }

   /**
    * Given a list of names, returns SQL that returns the ones that _exist_ in tempdb. 
    */
   public abstract String getTableExistenceQuery(String[] names);

   //Default implementation.
   public String getSystemTimeSQL()
   {
      return DEFAULT_SYSTIME_SQL;
   }

   public String getSystemTimeValue()
   {
      return DEFAULT_SYSTIME_VALUE;
   }

   public String getFloorFunction()
   {
      return DEFAULT_FLOOR_FUNCTION;
   }

   public String getCeilingFunction()
   {
      return DEFAULT_CEIL_FUNCTION;
   }

   //Column creation and string casting.
   public abstract String getVarCharColumnDef(int length);

   public abstract String getIntColumnDef();

   /**
    * Returns expression that casts passed in expression as a varchar column.
    * This is used internally to generate SQL, and whenever consumers need a 
    * datatype to be converted to an explicit value, to get consistent results
    * across engines
    * @param expression Expression string
    * @param size The size of the target varchar column.
    * @return Expression that converts string to varchar
    */
   public abstract String getConvertToVarchar(String expression, int size);

   /**
    * Same as getConvertToVarchar, except supports unicode types.
    * @param expression Expression string
    * @param size The size of the target nvarchar column.
    * @return Expression that converts string to nvarchar
    */
   public abstract String getConvertToNVarchar(String expression, int size);

   /**
    * When nulls are converted, the expression is concatenated with '' and no varchar cast is
    * applied. The result is then the concat clause, and size is not used.
    */
   public String getConvertToVarchar(String expression, int size, boolean convertNullsToEmptyString)
   {
      if (!convertNullsToEmptyString)
      {
         return getConvertToVarchar(expression, size);
      }
      return getConcatClause(expression, "''");
   }

   /**
    * Returns expression that casts passed in expression as a integer column.
    * @param expression Expression string
    * @return Expression that converts string to integer
    */
   public abstract String getConvertToInteger(String expression);

   public abstract String getConvertToDecimal(String expression, int precision, int scale);

   /**
    * Returns the clause to concatenate an expression (a constant such as a string wrapped in quotes,
    * or an expression containing columns wrapped around a function, or just the column name by itself)
    * with the value of another expressions
    * @param expressionList List of expressions
    * @return Concatenation clause
    */
   public abstract String getConcatClause(String... expressionList);

   //Logic functions
   /**
    * Returns clause to get substring of expression up to chr.
    * Exclusive - means chr determines the boundary of substring,
    * but chr index wont be included in the substring.
    */
   public abstract String getSubstringUpToCharExclusive(String expression, char chr);

   /**
    * Returns a comma separated list of index names that have been created in this tool. 
    */
   public abstract String getRepositoryIndexesIgnorePrimary();

   protected abstract String addDay(String expr, int num);

   public String subtractDay(String expr, int num)
   {
      // Negating num reuses addDay. For example, subtractDay(expr, 3) calls addDay(expr, -3).
      return addDay(expr, (-1) * num);
   }

   /**
    * Complement to Coalesce functionality which tells how to get the right portion
    * of a space separated field.
    * @param expr
    * @return
    */
   public abstract String rightFrom(String expr);

   public static final String DEFAULT_FLOOR_FUNCTION = "FLOOR";
   public static final String DEFAULT_CEIL_FUNCTION = "CEIL";
   public static final String DEFAULT_SYSTIME_SQL = "select current_timestamp as d";
   public static final String DEFAULT_SYSTIME_VALUE = "current_timestamp";

   /**
    * Handles getting the std dev of the data.
    * 
    * @param expr - the expression to get the standard deviation
    * @return The standard deviation of the expression.
    */
   public String getStandardDeviation(String expr)
   {
      // A subclass overrides this where its database uses a different function name.
      return "stddev(" + expr + ")";
   }
}
