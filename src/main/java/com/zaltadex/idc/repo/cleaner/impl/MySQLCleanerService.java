/*
 * Supplies MySQL SQL text for the cleaning steps by overriding the query builders of
 * AbstractCleanerService, addressing per-database tables as PREFIX_databaseId. Statements cap
 * their work with LIMIT, taken either from a row limit argument or from getRowsToDelete. Cutoff
 * dates and key lists stay as ? or named :PARAM placeholders for the caller to bind. Several steps
 * come in pairs: one query selects keys (dates, hashes, ids) and another deletes by an :IDS list.
 * Orphan detection for CONST and plan tables switches between NOT IN subqueries and LEFT JOIN
 * anti-joins according to system properties read at each build.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;

public class MySQLCleanerService extends AbstractCleanerService implements MySQLCleanerServiceMBean, SqlServerCleanerServiceMBean {

    @Override
    public int getRowsToDelete() {
        // Read on every call, so a changed parameter takes effect the next time a query is built.
        return getRepositoryParameter(Parameter.SQL_SERVER_CLEAN_BATCH_AMOUNT).getInteger();
    }

    @Override
    protected String getDetailDeleteQuery(int dbID, String detailTablePrefix, String columnName, int limitCount) {
        // Deletes one half-open range, from the first ? inclusive to the second ? exclusive, at
        // most limitCount rows per run. For example, id 3, prefix X, column D and limit 500 give
        // delete from X_3 where D >= ? and D < ? LIMIT 500.
        return "delete from " + detailTablePrefix + "_" + dbID
                + " where " + columnName + " >= ? and " + columnName + " < ? LIMIT " + limitCount;
    }

    @Override
    protected String getIODeleteQuery(int databaseId, String ioDatePrefix, int rowLimit) {
        // Removes rows whose D is before the single bound cutoff, at most rowLimit per statement.
        return "delete from " + ioDatePrefix + "_" + databaseId + " where D < ? LIMIT " + rowLimit;
    }

    /*
     * CON_SQL_FINGERPRINTER_ERROR table is a global table
     */
    @Override
    protected String getConFingerprinterErrorCleanQuery(int limit) {
        // The innermost select takes the newest limit PIECE=0 timestamps, and its min is the keep
        // threshold. Any hash last seen before that threshold, or before the bound ? date, is then
        // deleted in all its rows through the ERROR_HASH join. Nesting in derived tables lets
        // MySQL read the table it is deleting from. For example, limit 100 makes the 100th newest
        // timestamp the cut.
        return "delete se " +
                "from CON_SQL_FINGERPRINTER_ERROR se join (" +
                "select ERROR_HASH " +
                "from CON_SQL_FINGERPRINTER_ERROR " +
                "where LASTSEEN is not null and LASTSEEN < " +
                "(select min(LASTSEEN) from " +
                "(select LASTSEEN from CON_SQL_FINGERPRINTER_ERROR where PIECE=0 and LASTSEEN is not null order by LASTSEEN desc LIMIT " + limit + ") ROWS_WITH_TIMESTAMPS " +
                ") or LASTSEEN < ?" +
                ") d on d.ERROR_HASH = se.ERROR_HASH";
    }

    /*
     * CONST_<DATABASE_ID>
     */

    private String getBaseConStCleanQuery(int databaseId, String selectClause) {
        final StringBuilder builder = new StringBuilder();
        // The join form is used when either the global or the per-database property is true;
        // otherwise the NOT IN form below is built.
        if (useLeftJoin("com.zaltadex.mysql.clean.const.use.left.join", databaseId)) {
            // A multi-table delete must name its target alias, so any delete clause not already
            // starting with "delete st" becomes "delete st". Select clauses pass through
            // unchanged.
            if (selectClause != null && selectClause.toLowerCase().startsWith("delete") && !selectClause.toLowerCase().startsWith("delete st")) {
                selectClause = "delete st";
            }
            // A CONST row counts as orphaned when its H is in no CON_SQL_SUM row and in no CONSW
            // row whose D is after the one bound date.
            builder.append(selectClause)
                    .append(" from CONST_").append(databaseId).append(" st ")
                    .append("left join (SELECT DISTINCT SQLHASH from CON_SQL_SUM_").append(databaseId).append(") sm on sm.SQLHASH = st.H ")
                    .append("left join (select DISTINCT IZHO from CONSW_").append(databaseId).append(" where D > ?) sw on sw.IZHO = st.H ")
                    .append("where sm.SQLHASH is null and sw.IZHO is null");
        } else {
            builder.append(selectClause)
                    .append(" from CONST_").append(databaseId)
                    .append(" where H not in (select SQLHASH from CON_SQL_SUM_").append(databaseId)
                    .append(") and H not in (select IZHO from CONSW_").append(databaseId)
                    .append(" where D > ?)");
        }
        return builder.toString();
    }

    @Override
    protected String getConStCleanQuery(int databaseId) {
        // Returns the distinct orphaned H values; the only placeholder is the CONSW date cutoff.
        return getBaseConStCleanQuery(databaseId, "select distinct H");
    }

    @Override
    protected String getConStSingleDeleteQuery(int databaseId) {
        // Deletes every orphan in one statement with no LIMIT, instead of selecting hashes first.
        return getBaseConStCleanQuery(databaseId, "delete");
    }

    /*
     * Don't confuse this method with getDetailDeleteQuery, which is used to clean CON_DETAIL data.
     */

    @Override
    protected String getDatesToCleanQuery(int databaseId, String tableName, String columnName, int rowLimit) {
        // Reports the first and last day (at midnight) of rows older than the oldest of the newest
        // rowLimit distinct days and not in the future. With rowLimit 30, the last 30 active days
        // are kept. With 30 or fewer days, nothing is older, so both values are null.
        return "select " +
                "min(cast(timestamp(date(" + columnName + ")) as datetime)) MIN_DATE, " +
                "max(cast(timestamp(date(" + columnName + ")) as datetime)) MAX_DATE " +
                "from " + tableName + "_" + databaseId + " " +
                "where " + columnName + " < " +
                "( select cast(min(ACTIVEDAY) as datetime) from " +
                "(select distinct date(" + columnName + ") ACTIVEDAY from " + tableName + "_" + databaseId + " order by ACTIVEDAY DESC limit " + rowLimit + ") a ) " +
                "AND " + columnName + " < now()";

    }

    /**
     * get query selecting the hashes of unreferenced CONSS rows
     *
     * @param databaseId id of the monitored database
     * @return query with parameters
     */
    @Override
    public String getConSsCleanQuery(int databaseId) {
        // :START and :END bound D. :HOURS sets the CONSW window in hours back from the newest
        // CON_SAMPLE_SUM DATEHOUR; for example, 24 with newest 12:00 covers D after 12:00 the day
        // before. A hash qualifies only if it is absent from CON_SQL_NAME, CON_SQL_SUM and that
        // recent CONSW.
        return "SELECT DISTINCT H FROM CONSS_" + databaseId + " WHERE D between :START and :END AND H not in (SELECT HASH FROM CON_SQL_NAME) AND H not in (SELECT SQLHASH FROM CON_SQL_SUM_" + databaseId + ") AND H not in (SELECT IZHO FROM CONSW_" + databaseId + " WHERE D > (SELECT DATE_ADD(max(DATEHOUR), INTERVAL (-1 * :HOURS) HOUR) FROM CON_SAMPLE_SUM_" + databaseId + ") )";
    }

    /**
     * get delete query with parameters for CONSS table
     *
     * @param databaseId id of the monitored database
     * @return query with parameters
     */
    @Override
    protected String getConSsDeleteQuery(int databaseId) {
        // :IDS takes a list of hashes and :ROWCOUNT caps the rows removed per statement within the
        // D range.
        return "delete from CONSS_" + databaseId + " where D between :START and :END and H in (:IDS) LIMIT :ROWCOUNT";
    }

    @Override
    protected String getConLogCleanQuery() {
        // Keeps the newest getMaxConELRows() rows by LOG_DATE and deletes strictly older ones.
        // Rows tied on the oldest kept date all survive, so a few more than the limit can remain.
        return "delete from CONLOG where LOG_DATE < " +
                "( select min(TOPLOG.LOG_DATE) from ( select  LOG_DATE from CONLOG order by LOG_DATE desc LIMIT " + getMaxConELRows() + ") TOPLOG " +
                ")";
    }


    @Override
    protected String getTrendingDeleteQuery(int databaseId, String trendingPrefix, String dateColumnName) {
        // Unlike most builders, this one takes its LIMIT from getRowsToDelete, not from an
        // argument.
        return "delete from " + trendingPrefix + "_" + databaseId + " where " + dateColumnName + " < ? LIMIT " + getRowsToDelete();
    }


    @Override
    protected String getPlanHashesToCleanQuery(int databaseId, String subquery) {
        // The plan table name depends on the monitored database type, and only Oracle also
        // restricts to pt.ID = 0.
        DatabaseType databaseType = getDatabaseType(databaseId);
        String planHashesToCleanQueryTable = getPlanHashesToCleanQueryTable(databaseType);

        // subquery is inlined as the lower DATEHOUR bound. A plan hash is kept if CON_PLAN_SUM has
        // it since then, or if CONSW has it as ORPH after the bound ? date.
        if (useLeftJoin("com.zaltadex.mysql.clean.conpt.use.left.join", databaseId)) {
            return "select PLAN_HASH_VALUE from " + planHashesToCleanQueryTable + databaseId + " pt " +
                    "left outer join (select distinct PLANHASH from CON_PLAN_SUM_" + databaseId + " where DATEHOUR >= (" + subquery + ")) ps " +
                    "on ps.PLANHASH = pt.PLAN_HASH_VALUE " +
                    "left outer join (select distinct ORPH from CONSW_" + databaseId + " where D > ? and ORPH is not null) sw " +
                    "on sw.ORPH = pt.PLAN_HASH_VALUE " +
                    "where ps.PLANHASH is null " +
                    "and sw.ORPH is null" + (DatabaseType.ORACLE.equals(databaseType) ? " and pt.ID = 0" : "");
        } else {
            return "select PLAN_HASH_VALUE from " + planHashesToCleanQueryTable + databaseId + " pt " +
                    "where PLAN_HASH_VALUE not in (select distinct PLANHASH from CON_PLAN_SUM_" + databaseId + " where DATEHOUR >= (" + subquery + ")) " +
                    "and PLAN_HASH_VALUE not in (select distinct ORPH from CONSW_" + databaseId + " where D > ? and ORPH is not null)"
                    + (DatabaseType.ORACLE.equals(databaseType) ? " and pt.ID = 0" : "");
        }
    }

    @Override
    protected String getConPtCleanQuery(int databaseId) {
        DatabaseType databaseType = getDatabaseType(databaseId);
        String cleanQueryTable = getConPtCleanQueryTable(databaseType);

        // Deletes by the list of plan hashes bound to :IDS, in the type-dependent table.
        return "delete from " + cleanQueryTable + databaseId + " where PLAN_HASH_VALUE in (:IDS)";
    }

    @Override
    protected String getConSphCleanQuery(int databaseId) {
        DatabaseType databaseType = getDatabaseType(databaseId);
        // Only SQL Server, the two Azure SQL types and MySQL get a statement; every other type
        // returns null.
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL:
                return "delete from " + "CONSPH_" + databaseId + " where PLAN_HASH_VALUE in (:IDS)";
            default:
                return null;
        }
    }

    @Override
    protected String getConPaCleanQuery(int databaseId) {
        DatabaseType databaseType = getDatabaseType(databaseId);
        // Same set of database types as the CONSPH step, with null for the rest.
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL:
                return "delete from " + "CONSPA_" + databaseId + " where PLAN_HASH_VALUE in (:IDS)";
            default:
                return null;
        }
    }

    @Override
    protected String getMinConttQuery(int databaseId) {
        // Gives the day, at midnight, of the earliest IEDX in CONTT.
        return "select cast(timestamp(date(min(IEDX))) as datetime) from CONTT_" + databaseId;
    }

    @Override
    protected String getStatsDaySumDatesToCleanSql(int databaseId, int rowLimit) {
        // Lists distinct DATEHOUR values older than the oldest of the newest rowLimit values, in
        // ascending order, so days are cleaned oldest first. For example, rowLimit 7 keeps the 7
        // latest.
        return "select DISTINCT(DATEHOUR) from CON_STATS_DAY_SUM_" + databaseId + " "
                + "where DATEHOUR < "
                + "(select min(DATEHOUR) from "
                + "(select * from (select distinct(DATEHOUR) as DATEHOUR from CON_STATS_DAY_SUM_" + databaseId + ") a "
                + "order by DATEHOUR desc LIMIT " + rowLimit + ") b) order by DATEHOUR asc";
    }

    @Override
    protected String getConSqlMapDeleteQuery(int databaseId) {
        // The cutoff is 10 days before the day of the earliest CONTT IEDX; for example, earliest
        // on the 20th gives midnight on the 10th. The inner select picks up to ? older pairs
        // ordered by DB_SQL_ID_HASH. The join on both hashes deletes those pairs, since MySQL
        // rejects LIMIT inside an IN subquery.
        return "delete A from CON_SQL_MAP_" + databaseId + " A inner join" +
                " (select DB_SQL_ID_HASH, SQL_HASH from CON_SQL_MAP_" + databaseId + " where " +
                "LAST_SEEN < (select cast(date(DATE_ADD(MIN(IEDX), INTERVAL -10 DAY)) as datetime) from CONTT_" + databaseId + ")" +
                " order by DB_SQL_ID_HASH LIMIT ?) B ON A.DB_SQL_ID_HASH = B.DB_SQL_ID_HASH and A.SQL_HASH = B.SQL_HASH";
    }

    @Override
    protected String getStatsDaySumDeleteQuery(int databaseId, int rowLimit) {
        return "delete from CON_STATS_DAY_SUM_" + databaseId + " where DATEHOUR = ? LIMIT " + rowLimit;
    }

    @Override
    protected String getConDeadlockIdsToCleanQuery(int databaseId, int rowLimit) {
        // Picks up to rowLimit deadlock IDs older than the bound date; the three statements below
        // each delete by an :IDS list of such ids.
        return "select ID from CON_DEADLOCK_" + databaseId + " where D < ? LIMIT " + rowLimit;
    }

    @Override
    protected String getConDeadlockCleanQuery(int databaseId) {
        return "delete from CON_DEADLOCK_" + databaseId + " where ID IN (:IDS)";
    }

    @Override
    protected String getConDeadlockDetailCleanQuery(int databaseId) {
        return "delete from CON_DEADLOCK_DETAIL_" + databaseId + " where DEADLOCK_ID IN (:IDS)";
    }

    @Override
    protected String getConDeadlockDimCleanQuery(int databaseId) {
        return "delete from CON_DEADLOCK_DIM_" + databaseId + " where DEADLOCK_ID IN (:IDS)";
    }

    @Override
    protected String getAnomalyPredictionDeleteQuery(int rowLimit) {
        // The table is global, so both the database id and the cutoff date are bound, with
        // rowLimit capping each run.
        return "delete from CON_ANOMALY_DETECTION where DB_ID = ? and D < ? limit " + rowLimit;
    }

    // Checks the global flag first, then the per-database flag "<property>.<databaseId>"
    private boolean useLeftJoin(String property, int databaseId) {

        // Both flags default to false, so the NOT IN form is used unless one of them is set to
        // true.
        boolean use = SystemPropertiesUtils.getBooleanProperty(property, false);
        if (!use) {
            use = SystemPropertiesUtils.getBooleanProperty(property + "." + databaseId, false);
        }

        return use;

    }

}
