/*
 * Implements the SWIP reads and writes on the repository through the JDBC templates supplied by
 * AbstractRepositoryDao. Per-database tables are named by appending the numeric id, so database 5
 * reads CONAG_5, CONO_5 or CON_STATS_DAY_SUM_5. Simple counts go through the inherited
 * executeQueryFor and come back as an Optional, which some callers turn into 0. Map-building reads
 * fill a local map from a row callback, log any failure and return what was collected. Each write
 * turns every element or entry into an Object array and sends all of them in one batchUpdate.
 */
package com.telletix.dpa.swip.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.swip.domain.AlertSwipInfo;
import com.telletix.dpa.swip.domain.AnomalyDetectionSwipInfo;
import com.telletix.dpa.swip.domain.DatabaseLoadStatistics;
import com.telletix.dpa.swip.impl.SwipCounterInfo;
import com.telletix.dpa.swip.impl.SwipDatabaseInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Database access for SWIP
 *
 */
public class SwipDaoImpl extends AbstractRepositoryDao implements SwipDao {

    @Override
    public void truncateTable(final String tableName) {
        try {
            // The name is concatenated into the statement, so it must be a table identifier. A
            // failure is only logged, and the caller gets no sign that the table still holds rows.
            getJdbcTemplate().execute("truncate table " + tableName);
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to truncate table {}", tableName, ex);
        }
    }

    @Override
    public Set<SwipDatabaseInfo> getMonitoredDatabases() {
        try {
            final Set<SwipDatabaseInfo> setOfDatabases = new HashSet<>();
            final String sql = "select ID, DB_TYPE, MONDBVERSION, EDITION, JDBC_DRIVER from COND";
            // The RowCallbackHandler cast selects the query overload that visits each row and
            // returns nothing, so rows accumulate in the local set.
            getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> setOfDatabases.add(createInstance(rs)));
            return setOfDatabases;
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to collect database info for SWIP.", ex);
            throw ex;
        }
    }

    /**
     * Reads one COND row. A missing JDBC_DRIVER is replaced by "UNKNOWN", the same fallback
     * getRepositoryDriver returns.
     */
    private SwipDatabaseInfo createInstance(final ResultSet rs) throws SQLException {
        return new SwipDatabaseInfo(rs.getInt("ID"), DatabaseType.fromString(rs.getString("DB_TYPE")),
                rs.getString("MONDBVERSION"), rs.getString("EDITION"), JdbcUtils.getStringOrDefault(rs, "JDBC_DRIVER", "UNKNOWN"));
    }

    @Override
    public Map<Integer, Character> getAgConnection() {
        final Map<Integer, Character> result = new HashMap<>();
        try {
            getJdbcTemplate().query("select ID, V from CONDPRM where P = '" + Parameter.AG_CONNECTION + "'",
                    (RowCallbackHandler) rs -> {
                        final int id = rs.getInt(1);
                        final String value = rs.getString(2);
                        result.put(id, value.charAt(0));
                    });
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to collect AG connection details.", ex);
        }
        return result;
    }

    @Override
    public int getAgCount(final int databaseId) {
        // Counts the rows of CONAG_<id>; an empty Optional from executeQueryFor becomes 0.
        return executeQueryFor(Integer.class, "select COUNT(1) from CONAG_" + databaseId).orElse(0);
    }

    @Override
    public Map<Integer, Integer> getAgDatabaseCount() {
        final Map<Integer, Integer> result = new HashMap<>();
        try {
            getJdbcTemplate()
                    .query("select DB_ID, COUNT(distinct DB_NAME) from CON_AG_DATABASE group by DB_ID",
                            (RowCallbackHandler) rs -> {
                                final int id = rs.getInt(1);
                                final int size = rs.getInt(2);
                                result.put(id, size);
                            });
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to collect AG database count.", ex);
        }
        return result;
    }

    @Override
    public Map<Integer, AnomalyDetectionSwipInfo> getAnomalyDetectionInfo(final Set<Integer> databaseIds,
            final Double warningLimit,
            final Double criticalLimit, final ZonedInterval interval) {

        // The interval is applied as start inclusive and end exclusive (D >= from and D < to).
        final Timestamp fromDate = DateTimeUtils.zdtToTimestamp(interval.getStartTime());
        final Timestamp toDate = DateTimeUtils.zdtToTimestamp(interval.getEndTime());

        // The limits multiply STD_DEV. With PRED_VAL 100, STD_DEV 10, warning 2 and critical 3, an
        // ACTUAL_WT of 125 counts as a warning only and 135 counts in both sums. The spread of
        // STD_DEV comes from the SQL translator rather than being written inline.
        String summarizeSql = "select DB_ID, "
                + " sum(case when ACTUAL_WT > PRED_VAL + " + warningLimit + "*STD_DEV  "
                + " then 1 else 0 end) as WARNING_SUM, "
                + " sum(case when ACTUAL_WT > PRED_VAL + " + criticalLimit + "*STD_DEV "
                + " then 1 else 0 end) as CRITICAL_SUM, "
                + " min(STD_DEV)  as MIN_STD,  "
                + " max(STD_DEV)  as MAX_STD,  "
                + " avg(STD_DEV)  as AVG_STD,"
                + " " + getSqlTranslator().getStandardDeviation("STD_DEV") + " as STD_STD "
                + "from CON_ANOMALY_DETECTION"
                + " where DB_ID in (:DB_IDS) "
                + " and D>=:FROM_DATE and D<:TO_DATE group by DB_ID";

        // Map.of rejects null values, so databaseIds and both timestamps must be non-null. The
        // named template expands the set into the IN list.
        final Map<String, Object> paramMap = Map.of(
                "DB_IDS", databaseIds,
                "FROM_DATE", fromDate, "TO_DATE", toDate);

        final Map<Integer, AnomalyDetectionSwipInfo> result = new HashMap<>(databaseIds.size());
        getNamedParameterJdbcTemplate().query(summarizeSql, paramMap, (RowCallbackHandler) rs -> {
            final int sumWarning = rs.getInt("WARNING_SUM");
            final int sumCritical = rs.getInt("CRITICAL_SUM");
            final int dbId = rs.getInt("DB_ID");
            final double minStd = rs.getDouble("MIN_STD");
            final double maxStd = rs.getDouble("MAX_STD");
            final double avgStd = rs.getDouble("AVG_STD");
            final double stdStd = rs.getDouble("STD_STD");
            // A row above the critical limit also passes the lower warning test, so subtracting
            // leaves warnings that are not critical. Rows at 125 and 135 from the example give
            // WARNING_SUM 2 and CRITICAL_SUM 1, stored as 1 warning and 1 critical.
            final AnomalyDetectionSwipInfo data = new AnomalyDetectionSwipInfo(
                    sumWarning - sumCritical, sumCritical, minStd, maxStd, avgStd, stdStd);
            result.put(dbId, data);
        });
        return result;
    }

    @Override
    public int getTotalDatabaseCount(final int databaseId, final DatabaseType databaseType) {
        // ORACLE and AZURESQLDB count as a single database. DB2 counts CONMOD_<id> rows, and the
        // other listed types count CONO_<id> rows; the ID >= 0 filter leaves out negative ids. Any
        // other type gives 0.
        switch (databaseType) {
            case ORACLE:
            case AZURESQLDB:
                return 1;
            case DB2:
                return executeQueryFor(Integer.class, "select COUNT(1) from CONMOD_" + databaseId + " where ID >= 0").orElse(0);
            case MYSQL:
            case SQLSERVER:
            case AZURESQLMI:
            case SYBASE:
            case POSTGRESQL:
                return executeQueryFor(Integer.class, "select COUNT(1) from CONO_" + databaseId + " where ID >= 0").orElse(0);
            default:
                return 0;
        }
    }

    @Override
    public Optional<String> getUserName(final int databaseId) {
        return executeQueryFor(String.class, "SELECT USERNAME FROM COND WHERE ID=?", databaseId);
    }

    @Override
    public Optional<String> getAuthenticationSchema(final int databaseId) {
        return executeQueryFor(String.class, "SELECT AUTH_SCHEMA FROM COND WHERE ID=?", databaseId);
    }

    @Override
    public void setSwipDatabaseInfo(final Set<SwipDatabaseInfo> swipInfo) {
        if (swipInfo == null) {
            throw new IllegalArgumentException("SWIP database data cannot be null.");
        }
        if (swipInfo.isEmpty()) {
            return;
        }
        try {
            final String insertTemplate = "insert into CON_SWIP_DATABASE_INFO ("
                    + "DATABASE_ID, "
                    + "DATABASE_TYPE, "
                    + "DATABASE_VERSION, "
                    + "DATABASE_EDITION, "
                    + "DATABASE_IS_AMAZON_RDS, "
                    + "AG_CONNECTION, "
                    + "AG_COUNT, "
                    + "AG_DATABASE_COUNT, "
                    + "TOTAL_DATABASE_COUNT, "
                    + "AD_ENABLED, "
                    + "AD_WARNING_COUNT, "
                    + "AD_CRITICAL_COUNT, "
                    + "AD_WARNING_THRESHOLD, "
                    + "AD_CRITICAL_THRESHOLD, "
                    + "AD_STD_MIN, "
                    + "AD_STD_MAX, "
                    + "AD_STD_AVG, "
                    + "AD_STD_STD, "
                    + "AUTHENTICATION_TYPE, "
                    + "DATABASE_IS_AZURE, "
                    + "PG_TRACK_ACTIVITIES_ENABLED, "
                    + "PG_TRACK_ACTIVITY_QUERY_SIZE, "
                    + "PG_ORACLE_SYNTAX, "
                    + "PG_EXTENSION_LIST, "
                    + "FIND_SQL_INDEX_SIZE, "
                    + "DATABASE_DRIVER, "
                    + "DEPLOYMENT)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            // Array positions follow the column list one to one, so a new column needs a
            // placeholder and a value at the same position. The edition is cut to 200 characters.
            // The Amazon flag is stored as "true"/"false", while the Azure flag goes through
            // booleanToCharString, and each column keeps its own encoding. A null query size is
            // stored as 0.
            final List<Object[]> updateValues = swipInfo.stream()
                    .map(info -> new Object[] {
                            info.getId(),
                            info.getType().getString(),
                            info.getVersion(),
                            StringUtils.safeSubString(info.getEdition(), 200),
                            Boolean.toString(info.getDeployment() == DeploymentLocationType.AMAZON),
                            String.valueOf(info.getAgConnection()),
                            info.getAgCount(),
                            info.getAgDatabaseCount(),
                            info.getTotalDatabaseCount(),
                            Boolean.toString(info.isAdEnabled()),
                            info.getAdWarningCount(),
                            info.getAdCriticalCount(),
                            info.getAdWarningThreshold(),
                            info.getAdCriticalThreshold(),
                            info.getAdStdMin(),
                            info.getAdStdMax(),
                            info.getAdStdAvg(),
                            info.getAdStdStd(),
                            info.getAuthenticationType(),
                            StringUtils.booleanToCharString(info.getDeployment() == DeploymentLocationType.AZURE),
                            info.isPgTrackActivitiesEnabled(),
                            Objects.requireNonNullElse(info.getPgTrackActivityQuerySize(), 0),
                            info.isPgOracleSyntax(),
                            info.getPgExtensions(),
                            info.getFindSqlIndexSize(),
                            info.getDriver(),
                            info.getDeployment().toString()})
                    .collect(Collectors.toList());

            // All rows go to the repository in a single batch.
            getJdbcTemplate().batchUpdate(insertTemplate, updateValues);

        }
        catch (final RuntimeException ex) {
            logger.error("Failed to store SWIP database info.", ex);
        }
    }

    @Override
    public String getRepositoryDriver() {
        if (isDataSourceSet()) {
            try (final Connection connection = getDataSource().getConnection()) {
                final String url = connection.getMetaData().getURL();
                return DriverManager.getDriver(url).getClass().getCanonicalName();
            }
            catch (final SQLException ex) {
                logger.error("Failed to retrieve driver class.", ex);
            }
        }
        return "UNKNOWN";
    }

    @Override
    public boolean isRepositoryOnAmazonRDS(final DatabaseType databaseType) {
        // Only a MySQL repository is probed; every other type returns false without a query.
        switch (databaseType) {
            case MYSQL:
                return isMySQLAmazonRDS();
            case ORACLE:
            case AZURESQLDB:
            case AZURESQLMI:
            case SQLSERVER:
            case POSTGRESQL:
            case DB2:
            case SYBASE:
            default:
                return false;
        }
    }

    /**
     * Both conditions must hold: basedir starts with /rdsdbbin and datadir starts with /rdsdbdata.
     * The datadir query runs only after basedir matched. Any runtime failure is logged at debug
     * level and reported as false.
     */
    private boolean isMySQLAmazonRDS() {
        try {
            final boolean baseDir = isMySqlRdsFolderPresent("select @@GLOBAL.basedir", "/rdsdbbin");
            final boolean dataDir =
                    baseDir && isMySqlRdsFolderPresent("select @@GLOBAL.datadir", "/rdsdbdata");
            return baseDir && dataDir;
        }
        catch (final RuntimeException ex) {
            logger.debug("Unable to determine if MySQL Repository is running on Amazon RDS.", ex);
        }
        return false;
    }

    private boolean isMySqlRdsFolderPresent(@Language("SQL") final String sql, final String folderName) {
        // A null variable value counts as no match.
        final String result = getJdbcTemplate().queryForObject(sql, String.class);
        return result != null && result.startsWith(folderName);
    }

    @Override
    public Optional<Integer> getMonitoredInstanceCount(final boolean activeOnly) {
        return executeQueryFor(Integer.class, "select COUNT(*) from COND" + (activeOnly ? " where STATUS = 'STARTED'" : ""));
    }

    @Override
    public Optional<Integer> getSubscriptionHighestInstanceCount(final ZonedDateTime since) {
        // COALESCE turns "no CONMETER row on or after since" into 0 instead of a null result.
        return executeQueryFor(Integer.class,
                "select COALESCE(MAX(QUANTITY), 0) as QUANTITY from CONMETER where USAGE_DATE >= ?",
                DateTimeUtils.zdtToTimestamp(since));
    }

    @Override
    public Optional<Integer> getAgFailovers(final ZonedDateTime since) {
        // Only events of type AGRC or AGLF at or after since are counted.
        return executeQueryFor(Integer.class,
                "select COUNT(1) from CON_ALERTABLE_EVENT where (EVENT_TYPE = 'AGRC' or EVENT_TYPE = 'AGLF') and EVENT_TIME >= ?",
                DateTimeUtils.zdtToTimestamp(since));
    }

    @Override
    public Optional<Integer> getAgHealthChanges(final ZonedDateTime since) {
        return executeQueryFor(Integer.class,
                "select COUNT(1) from CON_ALERTABLE_EVENT where EVENT_TYPE = 'AGSC' and EVENT_TIME >= ?",
                DateTimeUtils.zdtToTimestamp(since));
    }

    @Override
    public Optional<Integer> getDpaimIntegrationCount() {
        return executeQueryFor(Integer.class, "select COUNT(*) from CON_ORION_INTEGRATION");
    }

    @Override
    public Optional<Integer> getChartAnnotationCount() {
        return executeQueryFor(Integer.class, "select COUNT(*) from CON_EVENTS");
    }

    @Override
    public Optional<Integer> getFingerprinterErrorCount(final boolean distinct) {
        // For two rows sharing one ERROR_HASH with COUNTER 3 and 4, the distinct count is 1 and
        // the total is 7. COALESCE makes the total 0 for an empty table.
        if (distinct) {
            return executeQueryFor(Integer.class, "select COUNT(distinct ERROR_HASH) from CON_SQL_FINGERPRINTER_ERROR");
        }
        return executeQueryFor(Integer.class, "select COALESCE(SUM(COUNTER), 0) from CON_SQL_FINGERPRINTER_ERROR");
    }

    @Override
    public Optional<ZonedDateTime> getFingerprinterLastError() {
        try {
            // MAX over an empty table returns null, which becomes an empty Optional. A found
            // timestamp is placed in the JVM's default zone.
            final Timestamp timestamp =
                    getJdbcTemplate().queryForObject("select MAX(LASTSEEN) from CON_SQL_FINGERPRINTER_ERROR", Timestamp.class);
            return timestamp != null ?
                    Optional.of(timestamp.toInstant().atZone(ZoneId.systemDefault())) : Optional.empty();
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to collect last fingerprinter error date.", ex);
        }
        return Optional.empty();
    }

    @Override
    public Optional<Integer> getEmailTemplateCount() {
        return executeQueryFor(Integer.class, "select COUNT(ID) from CON_EMAIL_TEMPLATE");
    }

    @Override
    public Optional<Integer> getCustomPropertyCount() {
        return executeQueryFor(Integer.class, "select COUNT(ID) from COND_CPROPS_KEYS");
    }

    @Override
    public Optional<String> getHostname(final int databaseId) {
        return executeQueryFor(String.class, "select CONN_HOST from COND where ID = ?", databaseId);
    }

    @Override
    public void setSwipProductInfo(final Map<String, String> info) {

        if (info == null) {
            throw new IllegalArgumentException("SWIP product data cannot be null.");
        }
        try {
            final String insertTemplate = "insert into CON_SWIP_PRODUCT_INFO (" +
                    "PROPERTY, " +
                    "VALUE)" +
                    " values (?,?)";

            final List<Object[]> updateValues = info.entrySet().stream()
                    .map(entry -> new Object[] { entry.getKey(), entry.getValue() })
                    .collect(Collectors.toList());

            getJdbcTemplate().batchUpdate(insertTemplate, updateValues);

        }
        catch (final RuntimeException ex) {
            logger.error("Failed to store SWIP product info.", ex);
        }

    }

    @Override
    public Optional<Map<Integer, AlertSwipInfo>> getAlertCounters(final Timestamp startDate) {
        try {
            final Map<Integer, AlertSwipInfo> alertCounters = new HashMap<>();
            // get all counts of alerts
            getNamedParameterJdbcTemplate().query(
                    "select A.TEMPLATEID, count( distinct A.ID ) as DEFINED, " +
                            "count( D.DBID ) as ASSIGNED from CON_ALERT A " +
                            "left join CON_ALERT_DB D on D.ALERTID = A.ID " +
                            "group by A.TEMPLATEID",
                    (RowCallbackHandler) rs -> alertCounters.put(rs.getInt("TEMPLATEID"),
                            new AlertSwipInfo(rs.getInt("DEFINED"), rs.getInt("ASSIGNED"))));
            // get abnormal alerts (we don't care about detailed statuses):
            final MapSqlParameterSource params = new MapSqlParameterSource()
                    .addValue("startDate", startDate);

            // The date and level filters sit in the join condition rather than in a where clause,
            // so templates with no matching history still return a row with ABNORMAL 0.
            getNamedParameterJdbcTemplate().query("select A.TEMPLATEID, count(H.LEVELNAME) as ABNORMAL " +
                            "from CON_ALERT A " +
                            "left join CON_ALERT_HISTORY H on H.ALERTID = A.ID and H.ACTIONDATE > :startDate " +
                            "and H.LEVELNAME <> 'NORMAL' and H.LEVELNAME <> 'UNKNOWN' and H.LEVELNAME <> 'BROKEN' " +
                            "group by A.TEMPLATEID",
                    params,
                    (RowCallbackHandler) rs -> {
                        final int abnormal = rs.getInt("ABNORMAL");
                        // Only templates already found by the first query are updated; any other
                        // TEMPLATEID is ignored.
                        Optional.ofNullable(alertCounters.get(rs.getInt("TEMPLATEID")))
                                .ifPresent(alertSwipInfo -> alertSwipInfo.setAbnormal(abnormal));
                    });
            // The map is created locally and is never null, so on success the Optional is present
            // even when the map is empty.
            return Optional.ofNullable(alertCounters);
        }
        catch (final RuntimeException ex) {
            logger.error("Failed to execute alert counter query.", ex);
        }
        return Optional.empty();
    }

    @Override
    public void setSwipCounterInfo(final Set<SwipCounterInfo> counters) {

        if (counters == null) {
            throw new IllegalArgumentException("SWIP counter data cannot be null.");
        }

        final String insertTemplate = "insert into CON_SWIP_COUNTERS (" +
                "DB_ID, " +
                "CATEGORY1, " +
                "CATEGORY2, " +
                "CATEGORY3, " +
                "CATEGORY4, " +
                "CATEGORY5, " +
                "CATEGORY6, " +
                "COUNTER_VALUE)" +
                "values (?,?,?,?,?,?,?,?)";

        final List<Object[]> batchValues = counters.stream().map(
                counter -> new Object[] {
                        counter.getDatabaseId(),
                        counter.getCategory1(),
                        counter.getCategory2(),
                        counter.getCategory3(),
                        counter.getCategory4(),
                        counter.getCategory5(),
                        counter.getCategory6(),
                        counter.getValue() })
                .collect(Collectors.toList());
        getJdbcTemplate().batchUpdate(insertTemplate, batchValues);
    }

    @Override
    public DatabaseLoadStatistics getDatabaseWeeklyStatistics(final int databaseId) {
        // The window starts seven days before the start of the current day.
        final Timestamp lastWeek = DateTimeUtils.zdtToTimestamp(DateTimeUtils.getBeginningOfDay().minusDays(7));
        final String sql = "select sum(TIMESECS) as WAITTIME, sum(EXECS) as EXECS from CON_STATS_DAY_SUM_" + databaseId + " where DATEHOUR >= ?";
        try {
            // Sums over a missing range come back as SQL null, which getLong reads as 0. The
            // method returns null when the result has no row or the query throws, so callers must
            // handle null.
            return getJdbcTemplate().query(sql, new Object[] { lastWeek }, new int[] { Types.TIMESTAMP }, rs -> {
                if (rs.next()) {
                    return new DatabaseLoadStatistics(rs.getLong("WAITTIME"), rs.getLong("EXECS"));
                }
                return null;
            });
        }
        catch (final Exception ex) {
            return null;
        }
    }

}
