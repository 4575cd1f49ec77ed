/*
 * Finds index statistics that are stale relative to table modifications, across the databases of
 * an instance, and records one Boolean result per statistic. runAlert picks one of two queries
 * from the database type and version, then reads row-count, modification-ratio and age thresholds
 * from the alert parameters. For each selected database it switches the DAO's current database,
 * maps rows into StatsData through StatsDataRowMapper, and sorts them. Each sorted entry is added
 * under its object name with a description built by StatsData.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Alert that checks for ineffective statistics
 * 
 * Statistics are considered ineffective when the table has at least a minimum
 * number of rows, the ratio of rows modified since the last statistics update
 * (i.rowmodctr / i.rowcnt) reaches a threshold, and the statistics were last
 * updated at least a given number of days ago.
 * 
 * i refers to sys.sysindexes; s = sys.stats, used for the auto update status
 * (no_recompute). Where sys.dm_db_stats_properties() is available, its
 * last_updated and rows_sampled values are used as well.
 */
public class SqlServerIneffectiveStatisticsAlert extends AbstractAlertTask {
    // Query using sys.dm_db_stats_properties()
    private static String SQL_DM_DB_STATS_PROPS = "SELECT * FROM " + 
            "(SELECT object_name(i.id) tablename,i.name, stats_date(i.id,i.indid) statsdate, i.rowcnt, i.rowmodctr, s.no_recompute, sp.rows_sampled " + 
            "FROM sys.sysindexes i with (NOLOCK) LEFT OUTER JOIN sys.stats s with (NOLOCK) ON i.id = s.object_id AND i.name = s.name " + 
            "CROSS APPLY sys.dm_db_stats_properties(s.object_id, s.stats_id) AS sp " + 
            "LEFT JOIN sys.objects so on so.object_id = i.id " + 
            "WHERE i.id > 100 AND i.indid > 0 AND i.rowcnt >= ? AND cast(i.rowmodctr as decimal)/cast(i.rowcnt as decimal) >= ? " + 
            "AND s.name not like '_WA_Sys_%' AND last_updated <= GETDATE()-? AND so.is_ms_shipped = 0) a  WHERE statsdate is not null";

    // Query for versions without sys.dm_db_stats_properties()
    private static String SQL_SYS_STATS_ONLY = "SELECT object_name(i.id), i.name, stats_date(i.id,i.indid), i.rowcnt, i.rowmodctr, s.no_recompute " + 
            "FROM sys.sysindexes i with (NOLOCK) LEFT OUTER JOIN sys.stats s with (NOLOCK) ON i.id = s.object_id AND i.name = s.name  " + 
            "LEFT JOIN sys.objects so on so.object_id = i.id " + 
            "WHERE i.id > 100 AND i.indid > 0 AND i.rowcnt >= ? AND cast(i.rowmodctr as decimal)/cast(i.rowcnt as decimal) >= ? " + 
            "AND s.name not like '_WA_Sys_%' AND stats_date(i.id,i.indid) <= GETDATE()-? AND so.is_ms_shipped = 0";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.AZURESQLMI;
    }

    /**
     * Azure SQL Database is excluded here. For it, no database filtering or switching happens and
     * object names carry no database qualifier.
     */
    private boolean supportsMultipleDatabases() {
        return getDatabaseType() == DatabaseType.SQLSERVER || getDatabaseType() == DatabaseType.AZURESQLMI;
    }

    @Override
    protected void runAlert() throws Exception {
        boolean useAdvancedQuery;
        DatabaseVersion dbVersion = getDatabase().getDatabaseVersion();

        // A missing version aborts before any query, since query choice depends on it.
        if (dbVersion == null) {
            // If the database version could not be determined, we won't execute the task
            throw new AlertExecutionException("Database version could not be determined.");
        }

        // For SQL Server, the version decides whether dm_db_stats_properties() can be used
        if (getDatabaseType() == DatabaseType.SQLSERVER) {
            // Major versions below 9 are rejected outright.
            if (dbVersion.getMajorVersionNumber() < 9) {
                throw new AlertExecutionException("Alert does not support SQL Server instances less than 2005.");
            }
            else if (dbVersion.getMajorVersionNumber() == 9) {
                // 2005
                useAdvancedQuery = false;
            }
            else if (dbVersion.getMajorVersionNumber() == 10) {
                // Every major-10 build below 10.50.4000, including 10.0 builds, takes the basic
                // query.
                if (dbVersion.equalsOrGreater(new int[] { 10, 50, 4000 })) {
                    // 2008 R2 >= SP2
                    useAdvancedQuery = true;
                }
                else {
                    // 2008 R2 < SP2
                    useAdvancedQuery = false;
                }
            }
            else if (dbVersion.getMajorVersionNumber() == 11) {
                if (dbVersion.equalsOrGreater(new int[] { 11, 0, 3000 })) {
                    // 2012 >= SP1
                    useAdvancedQuery = true;
                }
                else {
                    // 2012 < SP1
                    useAdvancedQuery = false;
                }
            }
            else {
                // 2014+: Assume dm_db_stats_properties() is available
                useAdvancedQuery = true;
            }
        }
        else {
            // Azure SQL Database/Managed instance: Assume dm_db_stats_properties() is available.
            useAdvancedQuery = true;
        }

        // The sql query will be based on version number
        String ineffectiveStatsSql = null;

        // The same flag is passed to the row mapper so that column 7, rows_sampled, is read only
        // from the query that selects it.
        if (useAdvancedQuery) {
            ineffectiveStatsSql = SQL_DM_DB_STATS_PROPS;
        }
        else {
            ineffectiveStatsSql = SQL_SYS_STATS_ONLY;
        }

        final SimpleDateFormat dateFormat = DateFormatFactory.getShortMediumDayTimeFormat();
        final AlertTaskDao alertDao = getAlertDao(getDatabaseDataSource());
        final Map<String, String> alertParams = getAlertParameterMap();

        // The database inclusion/exclusion lists are only applicable to SQL Server and Managed Instance
        List<String> databaseInclusionList = null;
        List<String> databaseExclusionList = null;

        if (supportsMultipleDatabases()) {
            // The inclusion list takes precedence; the exclusion list is read only when no
            // inclusion list is configured.
            databaseInclusionList = getDatabaseFilterList(alertParams, true);

            if (databaseInclusionList == null) {
                databaseExclusionList = getDatabaseFilterList(alertParams, false);
            }
        }

        // Each value falls back to its default when blank, unparsable or outside the inclusive
        // bounds. For example, PERCENT_ROW_MODS "150" yields 3.
        double tmpMinDataRows = getNumericParameter(alertParams, "MIN_ROWS", 0, Integer.MAX_VALUE, 5000);
        double tmpRowModChangeThresh = getNumericParameter(alertParams, "PERCENT_ROW_MODS", 1, 100, 3);
        double tmpDaysSinceUpdateThresh = getNumericParameter(alertParams, "DAYS_SINCE_UPDATE", 1, Integer.MAX_VALUE, 1);

        // The order matches the ? placeholders of both queries: minimum rows, modification ratio,
        // then days. A percentage of 3 becomes 0.03, and a days value of "2.7" is truncated to 2.
        final Object[] queryParams = new Object[] { (int) tmpMinDataRows, (tmpRowModChangeThresh / 100), (int) tmpDaysSinceUpdateThresh };

        // Find ineffective indexes; the current database is only switched when multiple databases are supported
        for (String databaseName : alertDao.getDatabaseNames(true)) {
            // && binds tighter than ||, so setCurrentDatabase is attempted only after the filter
            // accepts the name. A database whose switch returns false is skipped. Names are
            // lower-cased before matching the lower-cased filter lists.
            if (!supportsMultipleDatabases() || (databaseInclusionList != null ? databaseInclusionList.contains(databaseName.toLowerCase()) :
                    (databaseExclusionList == null || !databaseExclusionList.contains(databaseName.toLowerCase()))) && alertDao.setCurrentDatabase(databaseName)) {
                // A mapper is created per database so that each StatsData carries that database's
                // name.
                StatsDataRowMapper mapper = new StatsDataRowMapper(databaseName, useAdvancedQuery, supportsMultipleDatabases());

                List<StatsData> statsList = alertDao.getJdbcTemplate().query(ineffectiveStatsSql, queryParams, mapper);

                if (!statsList.isEmpty()) {
                    // Sorting uses StatsData.compareTo, so results are added in case-insensitive
                    // order of object name.
                    Collections.sort(statsList);

                    for (StatsData statsData : statsList) {
                        // Populate details and add alert result
                        BooleanAlertResultValue alertResult = new BooleanAlertResultValue(true, statsData.getDescription(dateFormat));
                        addResultValue(statsData.getObjectName(), alertResult);
                    }
                }
            }
        }
    }

    /**
     * Returns the parsed value only when the parameter has text, parses as a double, and lies
     * within minValue..maxValue inclusive. Otherwise it returns defaultValue.
     */
    private double getNumericParameter(Map<String, String> alertParams, String parameterName, double minValue, double maxValue, double defaultValue) {
        String parameterValue = alertParams.get(parameterName);

        if (StringUtils.hasText(parameterValue)) {
            try {
                double tmpValue = Double.parseDouble(parameterValue);

                if (tmpValue >= minValue && tmpValue <= maxValue) {
                    return tmpValue;
                }
            }
            catch (NumberFormatException e) {
                // Do nothing, we'll return default value
            }
        }

        return defaultValue;
    }

    /**
     * Splits the parameter on commas and trims and lower-cases each entry, e.g. "Sales, HR" gives
     * [sales, hr]. Returns null when the parameter is missing or blank, which callers treat as "no
     * list".
     */
    private List<String> getDatabaseFilterList(Map<String, String> alertParams, boolean inclusion) {
        String parameterValue = alertParams.get(inclusion ? "DATABASE_INCLUSION" : "DATABASE_EXCLUSION");

        if (StringUtils.hasText(parameterValue)) {
            List<String> filterList = new ArrayList<String>();

            // The filter list will be a comma-delimited list of string values
            String[] filterArr = parameterValue.split(",");

            for (String filterDbName : filterArr) {
                filterList.add(filterDbName.trim().toLowerCase());
            }

            return filterList;
        }

        return null;
    }

    /**
     * Holds one query row. objectName serves both as the result key and as the sort key.
     */
    private static class StatsData implements Comparable<StatsData> {
        private String objectName;
        private Date statsDate;
        private long rowCount;
        private long rowsModifiedSinceLastUpdate;
        private boolean autoUpdateOption;
        private long rowsSampled;

        /**
         * For example, database Sales, table Orders and index IX_Date give "DB:Sales Table:Orders
         * Index:IX_Date" when qualified.
         */
        StatsData(String databaseName, String tableName, String indexName, boolean includeDatabaseName) {
            if (includeDatabaseName) {
                this.objectName = "DB:" + databaseName + " Table:" + tableName + " Index:" + indexName;
            }
            else {
                this.objectName = "Table:" + tableName + " Index:" + indexName;
            }
        }

        String getObjectName() {
            return this.objectName;
        }

        String getDescription(DateFormat dateFormat) {
            StringBuilder description = new StringBuilder();
            description.append("Ineffective Stats Detected - Last Stats Update: ").append(dateFormat.format(this.statsDate));
            description.append(", Row Count: ").append(this.rowCount);

            // The percentage is skipped for a zero row count to avoid dividing by zero. For
            // example, 500 modifications of 10000 rows gives 5.0 (one decimal requested).
            if (this.rowCount > 0) {
                String rowsChangedPercent = StringUtils.formatNumber(100.0 * this.rowsModifiedSinceLastUpdate / this.rowCount, 1);
                description.append(", Rows Changed: ").append(rowsChangedPercent).append("%");
            }

            String autoUpdateOptionDesc = this.autoUpdateOption ? "On" : "Off";
            description.append(", Auto Update: ").append(autoUpdateOptionDesc);

            // The sampled ratio is shown only for a positive sample no larger than the row count.
            // It is printed as a ratio, e.g. 2000 of 10000 gives 0.2.
            if (rowsSampled > 0 && rowCount > 0 && rowsSampled <= rowCount) {
                String samplePercent = StringUtils.formatNumber(1.0 * rowsSampled / rowCount, 1);
                description.append(", Stats Sampled: ").append(samplePercent);
            }

            return description.toString();
        }

        void setStatsDate(Timestamp timestamp) {
            this.statsDate = timestamp;
        }

        void setRowCount(long rowCount) {
            this.rowCount = rowCount;
        }

        void setRowsModifiedSinceLastUpdate(long rowMods) {
            this.rowsModifiedSinceLastUpdate = rowMods;
        }

        void setAutoUpdateOption(boolean autoUpdate) {
            this.autoUpdateOption = autoUpdate;
        }

        void setRowsSampled(long rows_sampled) {
            this.rowsSampled = rows_sampled;
        }

        @Override
        public int compareTo(StatsData o) {
            return this.objectName.compareToIgnoreCase(o.objectName);
        }
    }

    private static class StatsDataRowMapper implements RowMapper<StatsData> {
        private String databaseName;
        private boolean fetchRowsSampled;
        private boolean includeDatabaseQualifier;

        StatsDataRowMapper(String databaseName, boolean fetchRowsSampled, boolean includeDatabaseQualifier) {
            this.databaseName = databaseName;
            this.fetchRowsSampled = fetchRowsSampled;
            this.includeDatabaseQualifier = includeDatabaseQualifier;
        }

        @Override
        public StatsData mapRow(ResultSet rs, int i) throws SQLException {
            // Columns are read by position; both queries return table name, index name, stats
            // date, row count, modification counter and no_recompute in that order.
            StatsData statsData = new StatsData(databaseName, rs.getString(1), rs.getString(2), includeDatabaseQualifier);
            statsData.setStatsDate(rs.getTimestamp(3));
            statsData.setRowCount(rs.getLong(4));
            statsData.setRowsModifiedSinceLastUpdate(rs.getLong(5));
            // A no_recompute of 0 means automatic updates are on. A SQL NULL from the outer join
            // also reads as 0 through getInt, so it is reported as On.
            statsData.setAutoUpdateOption(rs.getInt(6) == 0);

            // When rows_sampled is not read, it stays 0, which suppresses the "Stats Sampled" part
            // of the description.
            if (fetchRowsSampled) {
                statsData.setRowsSampled(rs.getLong(7));
            }

            return statsData;
        }
    }
}
