package com.zaltadex.iwc.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.dao.TrendReportingDao;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class with some common SQL building utility methods
 */
public abstract class BaseDataSQLFactory {

	// logger
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These three collaborators are injected through setters, and the helpers below dereference
     * them. All must be set before any SQL is built.
     */
    private SQLTranslationManager sqlTranslationManager;
    private RepositoryManagementService repoService;
    private TrendReportingDao trendReportingDao;
    // name of the temporary table storing a given time series request 
    private static final String TEMP_TABLE_1 = "CONDATA1_TEMP";
    /**
     * Both temp table base names are also matched by substring in isPermanentTempTable, so
     * renaming them changes which tables MySQL treats as permanent.
     */
    private static final String TEMP_TABLE_2 = "CONDATA2_TEMP";
    protected static final String SUMMARY_TABLE_DATE_COLUMN = "DATEHOUR";
    protected static final String DETAIL_TABLE_DATE_COLUMN = "D";
    public static final String ALL_OTHER_ID = "-999999";

    public void setRepositoryManagementService(RepositoryManagementService repoService) {
        this.repoService = repoService;
    }

    public void setSqlTranslationManager(SQLTranslationManager sqlTranslationManager) {
        this.sqlTranslationManager = sqlTranslationManager;
    }

    // helper for subclasses
    protected SQLTranslator getSqlTranslator() {
        return sqlTranslationManager.getTranslator();
    }

    public void setTrendReportingDao(TrendReportingDao trendReportingDao) {
        this.trendReportingDao = trendReportingDao;
    }

    // helper for subclasses
    protected TrendReportingDao getTrendReportingDao() {
        return trendReportingDao;
    }

    // helper for subclasses
    protected DatabaseType getRepositoryDatabaseType() {
        return repoService.getRepositoryDatabaseType();
    }

    // helper for subclasses to get name of table to use for time series request 1
	protected String getTempTable1() {
		// The full name is the translator's prefix, then the base name, then the translator's
		// suffix, so the final name depends on the SQL dialect.
		return getSqlTranslator().getTemporaryTablePrefix() + TEMP_TABLE_1
				+ getSqlTranslator().getTemporaryTableSuffix();
	}

    // helper for subclasses to get name of table to use for time series request 2
	protected String getTempTable2() {
		return getSqlTranslator().getTemporaryTablePrefix() + TEMP_TABLE_2
				+ getSqlTranslator().getTemporaryTableSuffix();
	}

    // helper for subclasses to get name of each of the two time series temp tables
	protected String[] getTempTable1And2() {
		// This builds the same names as getTempTable1 and getTempTable2. Index 0 is the table for
		// request 1 and index 1 is the table for request 2.
		String suffix = getSqlTranslator().getTemporaryTableSuffix();
		String tempTable1 = getSqlTranslator().getTemporaryTablePrefix() + TEMP_TABLE_1 + suffix;
		String tempTable2 = getSqlTranslator().getTemporaryTablePrefix() + TEMP_TABLE_2 + suffix;
		String[] tempTables = new String[] { tempTable1, tempTable2 };
		return tempTables;
	}
	
	/**
	 * Generic algorithm to finalize the creation of a temporary table.
	 * 
	 * @param list 
	 * @param tempTableName 
	 */
    public void addTemporaryTableSqlToList(SQLObjectList list, String tempTableName) {
        // Preparation statements go into the list's main sequence and cleanup statements into its
        // cleanup sequence.
        buildTemporaryTablePreparationSQL(list, tempTableName);
    }

    /**
	 * This procedure uses the specified SQLObjectList and adds sqlObjects for any instructions that need to happen before and after the data moves to temp table tempTable. This
	 * logic may be DB Vendor specific.
     * 
	 * The preparation statements will be added using the parameter list object and its addSqlObject method. And the clean up statements are added through the SQLObjectList addSqlCleanupObject
	 * method.
     * 
     * @param list
     * @param tempTableName
     */
    public void buildTemporaryTablePreparationSQL(SQLObjectList list, String tempTableName) {
		// Permanence is decided once and passed to both the prepare and the cleanup calls, so
		// setup and teardown treat the table the same way.
		boolean isPermanentTable = isPermanentTempTable(tempTableName);
    	SQLTranslator translator = getSqlTranslator();
    	
    	// get prep sql and add to list
		String[] preparationStatements = translator.getTempTablePrepareSQL(tempTableName, isPermanentTable);
		// The flags are indexed in step with the statements. The array must be at least as long as
		// preparationStatements or the loop throws ArrayIndexOutOfBoundsException.
		boolean[] ignorePreparationErrors = translator.ignoreTempTablePreparationErrors();
		for (int i = 0;i < preparationStatements.length; i++) {
			SQLObject o = new SQLObject(getRepositoryDatabaseType(), preparationStatements[i]);
			o.setIgnoreErrors(ignorePreparationErrors[i]);
			list.addSqlObject(o);
		}
    	
    	// get cleanup sql and add to list 
		String[] cleanupStatements = translator.getTempTableCleanupSQL(tempTableName, isPermanentTable);
		// Unlike the preparation flags, the cleanup flags depend on the table name and its
		// permanence. The same length rule applies.
		boolean[] ignoreCleanupErrors = translator.ignoreTempTableCleanupErrors(tempTableName, isPermanentTable);
		for (int i = 0;i < cleanupStatements.length; i++) {
			SQLObject o = new SQLObject(getRepositoryDatabaseType(), cleanupStatements[i]);
			o.setIgnoreErrors(ignoreCleanupErrors[i]);
			list.addSqlCleanupObject(o);
		}
    }

	protected boolean isPermanentTempTable(String tempTableName) {
		DatabaseType repositoryDatabaseType = getRepositoryDatabaseType();
		// Only MySQL reports a permanent table. The match uses contains, so any name built from
		// either base name with a prefix or suffix counts.
		switch (repositoryDatabaseType) {
			case MYSQL:
				return tempTableName.contains(TEMP_TABLE_1) || tempTableName.contains(TEMP_TABLE_2);
			default:
				return false;
		}
	}

    /**
     * Helper to return the leftover "bucket" series "All other" wording.
     * @param inputDimension 
     */
    protected String getAllOtherText(DataDimension inputDimension) {
        // WAIT gives "All other wait" and SQL gives "All other SQL". Every other dimension is
        // lowercased and pluralised with "s".
        String result = "All other ";
        switch (inputDimension) {
            case WAIT:
                result += "wait";
                break;
            case SQL:
                result += "SQL";
                break;
            default:
                result += inputDimension.toString().toLowerCase() + "s";
                break;
        }
        return result;
    }

    /**
     * Builds the date filter clause with two bind placeholders for the start and end time.
     * 
     * @param requestObject
     * @param prefix
     * @param dateColumn
     * @param hourPeriodFilter
     * @param whereClauseUsed
     * @return
     */
	protected String getDateFilter(TrendDataRequest requestObject, String prefix, String dateColumn,
			boolean hourPeriodFilter, boolean whereClauseUsed) {
		// A null prefix leaves the columns unqualified.
		String prefixColumn = prefix != null ? prefix + "." : "";
		String dateClause = prefixColumn + dateColumn;
        String periodColumn = prefixColumn + "PERIOD";

		// With whereClauseUsed true the fragment opens with " where ". With false it opens with "
		// and ", which assumes a where already precedes it. The caller must bind the start time,
		// then the end time, to the two placeholders.
		StringBuilder sb = new StringBuilder(whereClauseUsed ? " where " : " and ");
		sb.append(dateClause).append(" between ? and ?");
        
		// add the period filter if selected and hour.
		if (hourPeriodFilter && requestObject.getGranularity() == TrendDataGranularity.HOUR) {
			// For HOUR granularity the period filter is added right away, independent of any
			// hour-of-day limit.
			sb.append(" and ").append(periodColumn).append("=").append("'H'");
		}

		if (requestObject.getTemporalProperties().dataIsLimitedByWeekdays()) {
			sb.append(getWeekdayLimitClause(requestObject, dateClause));
        }
        if (requestObject.getTemporalProperties().dataIsLimitedByHours()) {
			// Hour bounds are written as literals, not bind variables, so the fragment always has
			// exactly two placeholders. "between" makes both bounds inclusive.
			sb.append(" and ");
			sb.append(getSqlTranslator().getDateToHourNumberClause(dateClause));
			sb.append(" between ").append(requestObject.getTemporalProperties().getStartHour());
			sb.append(" and ").append(requestObject.getTemporalProperties().getEndHour());
			// add the period filter if selected, not hour.
			if (hourPeriodFilter && requestObject.getGranularity() != TrendDataGranularity.HOUR) {
				sb.append(" and ").append(periodColumn).append("=").append("'H'");
			}
        }
        return sb.toString();
    }

    /**
     * This helper returns the weekday clause for the request, or an empty string if weekdays are not limited.
     * 
     * @param requestObject
     * @param dateColumn used in where clause
     * @return
     */
	protected String getWeekdayLimitClause(TrendDataRequest requestObject, String dateColumn) {
		// This returns "" when weekdays are not limited, and also when the weekday array is null
		// or empty.
		if (!requestObject.getTemporalProperties().dataIsLimitedByWeekdays())
			return "";

        StringBuilder sb = new StringBuilder();
        int[] weekdays = requestObject.getTemporalProperties().getWeekdaysToReport();
        // let the empty array slide by gracefully
		if (weekdays != null && weekdays.length > 0) {
			// For example, weekdays {2,3,4} give " and <weekday expression> in (2,3,4)". The
			// fragment starts with "and", so it needs an existing where clause.
			sb.append(" and ").append(getSqlTranslator().getDateToWeekDayNumberClause(dateColumn));
            sb.append(" in (").append(weekdays[0]);
            for (int i = 1; i < weekdays.length; i++) {
                sb.append(",").append(weekdays[i]);
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * This utility method appends the left outer join clause needed to perform "oddball" exclusions
     * for a given table's ID column and DBID column and in conjunction with the same data returned
     * by getDimensionExclusionFilterExpression().
     * 
     * @param dbid string dbid
     * @param table corresponds to getTableName in the DataDimension
     * @param column corresponds to getDimensionIdColumn
     * @param dataDimension
     * @param dbType
     * @return
     */
    protected String getJoinWithExclusionTableClauseUsingLeftJoin(String dbid, String table, String column, DataDimension dataDimension, DatabaseType dbType) {
        StringBuilder sb = new StringBuilder();
        String tablename;
        String exclusionColumn;
        // if this db has a global exclusion table for this dimension, then get the exclusion filter sql fragment
        if (dataDimension.hasGlobalExclusionTable(dbType)) {
            tablename = dataDimension.getGlobalExclusionTableName(dbType);
            exclusionColumn = dataDimension.getGlobalExclusionTableIDColumn(dbType);
            // Rows with no match in the exclusion table get a null exclusion column, which the "is
            // null" filter from getDimensionExclusionFilterExpression keeps. This returns "" when
            // the dimension has no exclusion table for dbType.
            sb.append(" left outer join ").append(tablename);
            sb.append(" on ").append(tablename).append(".DBID=").append(dbid);
            sb.append(" and ").append(table).append(".").append(column);
            sb.append("=").append(tablename).append(".").append(exclusionColumn);
        }
        return sb.toString();
    }


    /**
     * This method is a variation of the one above that uses outer join markers in a where clause
     * instead of the join keyword.
     * 
     * This utility method appends the full where clause needed to perform "oddball" exclusions
     * for a given table's ID column.
     * 
     * @param dbid string dbid
     * @param table string table name
     * @param column string column name (from point of view of the table)
     * @param dataDimension the object of the data dimension that contains this bad guy of exclusion we are dealing with.
     * @param dbType
     * @return
     */
    protected String getJoinWithExclusionTableClauseUsingWhere(String dbid, String table, String column, DataDimension dataDimension, DatabaseType dbType) {
        StringBuilder sb = new StringBuilder();
        String tablename;
        String exclusionColumn;
        // if this db has a global exclusion table for this dimension, then get the exclusion filter sql fragment
        if (dataDimension.hasGlobalExclusionTable(dbType)) {
            tablename = dataDimension.getGlobalExclusionTableName(dbType);
            exclusionColumn = dataDimension.getGlobalExclusionTableIDColumn(dbType);
            // This is the comma-join form with (+) outer markers. It opens its own " where", so
            // any date filter appended after it must start with " and ".
            sb.append(",").append(tablename);
            sb.append(" where ").append(table).append(".").append(column);
            sb.append("=").append(tablename).append(".").append(exclusionColumn).append("(+)");
            sb.append(" and ").append(dbid).append("=").append(tablename).append(".DBID(+)");
        }
        return sb.toString();
    }


    /**
     * This utility method appends whatever filters are needed on top of the basic collected conditions to prevent data from the exclusion table from 
     * coming back or going into the series that should not be there.
     * 
     * @param dataDimension
     * @param operator should be a SQL operator such as 'and' or 'where' as the first thing in the returned fragment.
     * @param dbType
     * @return
     */
    protected String getDimensionExclusionFilterExpression(DataDimension dataDimension, String operator, DatabaseType dbType) {
        StringBuilder sb = new StringBuilder();
        String tablename;
        String ignoreColumn;

        // if this db has a global exclusion table for this dimension, then get the exclusion filter sql fragment
        if (dataDimension.hasGlobalExclusionTable(dbType)) {
            tablename = dataDimension.getGlobalExclusionTableName(dbType);
            ignoreColumn = dataDimension.getGlobalExclusionTableIDColumn(dbType);
            // The result is operator + " <table>.<column> is null". It is empty when there is no
            // exclusion table, so callers can append it unconditionally.
            sb.append(" ").append(operator).append(" ");
            sb.append(tablename).append(".").append(ignoreColumn).append(" is null");
        }

        return sb.toString();
    }

    /**
     * Utility method that utilizes the sql translator to wrap the dateColumn to truncate to the date level of the granularity. It handles all vendors and granularities.
     * 
     * @param granularity
     * @param dateColumn
     * @return
     */
    protected String getDateTruncationColumn(TrendDataGranularity granularity, String dateColumn) {
        String resultColumn = dateColumn;
        // HOUR granularity returns the column untouched. Every other granularity is wrapped in the
        // translator's truncation phrase.
        if (granularity != TrendDataGranularity.HOUR) {
			resultColumn = getSqlTranslator().getDateTruncationPhrase(dateColumn,
					granularity.getTruncationType());
        } 
        return resultColumn;
    }
}
