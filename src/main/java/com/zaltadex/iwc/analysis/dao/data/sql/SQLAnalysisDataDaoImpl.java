/*
 * Builds SQL text against per-database repository tables, whose names end in the monitored
 * database's id, and runs each query through the inherited JdbcTemplate. A row callback fills a
 * collection that is created before the query and returned afterwards. The public methods are
 * independent of each other. Most of them share getTimestampBinds for the time window and
 * getSqlTranslator for dialect-specific fragments. Every window is half-open, DATEHOUR>=start and
 * DATEHOUR<end, and the statistic queries return an empty result early when the database collects
 * no statistics or has no statistic types.
 */
package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatementWaitTime;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Only the database id, the translator fragments and the column names from DataDimension or
 * SQLStatisticType are concatenated into the SQL; hashes and times are always bound as parameters.
 */
public class SQLAnalysisDataDaoImpl extends AbstractRepositoryDao implements SQLAnalysisDataDao {
    public SQLAnalysisDataDaoImpl() {
        super();
    }

    // Rows after the target sql hash are ignored.
    @Override
    public List<SQLStatementWaitTime> getSQLWaitTimes(final MonitoredDatabase database, long startDate, long endDate,
                    final String targetHash) {

        // The translator supplies the coalesce function and the varchar conversion, so the name
        // column falls back to the hash text when no name row exists.
        SQLTranslator sqlTranslator = getSqlTranslator();

        // do sum(wait time)...where datehour >= starttime order by desc
        StringBuilder sql = new StringBuilder();
        // The inner query sums TIMESECS per SQLHASH over the window. The outer query returns the
        // hash, the name or the hash converted to a varchar of length 100, and the summed wait
        // time, which the callback reads as columns 1, 2 and 3.
        sql.append("select DATA.SQLHASH, ").append(sqlTranslator.getCoalesceFunction()).append("(NAMES.NAME,")
                        .append(sqlTranslator.getConvertToVarchar("DATA.SQLHASH", 100)).append("), DATA.WAITTIME from (")
                        .append("select SQLHASH, sum(TIMESECS) WAITTIME from CON_STATS_SUM_").append(database.getId())
                        .append(" where DATEHOUR>=? and DATEHOUR<?");
        // Excluded SQL ids are filtered inside the inner query, so they never reach the sort or
        // the result list.
        if (DataDimension.SQL.hasExcludedIds())
            sql.append(" and SQLHASH ").append(DataDimension.SQL.getExcludedIdClause());
        sql.append(" group by SQLHASH) DATA");

        // naively join on SQL name table
        if (sqlTranslator.supportsJoinKeyword()) {
            // The left outer join keeps hashes that have no row in CON_SQL_NAME; without it,
            // unnamed statements would disappear from the list.
            sql.append(" left outer join CON_SQL_NAME NAMES on DATA.SQLHASH=NAMES.HASH");
        } else {
            // Same outer join written in the (+) form, for dialects the translator reports as
            // lacking the JOIN keyword.
            sql.append(", CON_SQL_NAME NAMES where DATA.SQLHASH=NAMES.HASH(+)");
        }

        // The descending order is what makes the target cut-off work: rows are kept from the
        // largest wait time down to the target.
        sql.append(" order by WAITTIME desc");

        // These two binds use java.sql.Timestamp directly rather than the Calendar pair from
        // getTimestampBinds.
        Object[] sqlParams = new Object[] {new Timestamp(startDate), new Timestamp(endDate)};
        int[] sqlTypes = new int[] {Types.TIMESTAMP, Types.TIMESTAMP};

        final List<SQLStatementWaitTime> sqlList = new ArrayList<SQLStatementWaitTime>();
        RowCallbackHandler callback = new RowCallbackHandler() {
            // Set once the target hash has been seen; it is never cleared, so it stays set for all
            // later rows of this query.
            private boolean ignoreRemaining = false;

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String sqlHash = rs.getString(1);
                // The target row itself is added before the flag flips. For example, rows A(50),
                // B(30), T(20), C(10) with target T give [A, B, T].
                if (!ignoreRemaining) {
                    sqlList.add(new SQLStatementWaitTime(sqlHash, rs.getString(2), rs.getDouble(3)));
                }
                // With a null target, or a target absent from the result, the flag never flips and
                // every row is kept.
                if (targetHash != null && targetHash.equals(sqlHash))
                    ignoreRemaining = true;
            }
        };

        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, callback);

        return sqlList;
    }

    @Override
    public List<SQLStatisticValue> getStatisticsForSql(MonitoredDatabase database, final String sqlHash,
                    final long startTime, final long endTime) {
        // The list is created before the early returns, so callers get an empty list rather than
        // null.
        final List<SQLStatisticValue> resultList = new ArrayList<SQLStatisticValue>();

        // Don't do anything if statistics are not collected for this database type.
        if (!database.isStatisticsCollected())
            return resultList;

        SQLStatisticType[] statsTypes = SQLStatisticType.getTypes(database);
        if (statsTypes.length == 0) {
            return resultList;
        }

        // One sum column per statistic type, in the same order as statsTypes, because the callback
        // reads column i+1 as statsTypes[i]. With no GROUP BY, the query yields a single aggregate
        // row.
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < statsTypes.length; i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append("sum(").append(statsTypes[i].getColumnName()).append(")");
        }
        sql.append(" from CON_STATS_SUM_").append(database.getId());
        sql.append(" where SQLHASH=? and DATEHOUR>=? and DATEHOUR<?");

        Calendar[] timestamps = getTimestampBinds(startTime, endTime);
        Object[] sqlParams = new Object[] {sqlHash, timestamps[0], timestamps[1]};
        // The hash is held as a String but bound with the NUMERIC type, matching the other hash
        // lookups in this class.
        int[] sqlTypes = new int[] {Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};

        RowCallbackHandler callback = new SQLStatsRowCallBackHandler(resultList, statsTypes);

        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, callback);

        return resultList;
    }

    /*
     * IZHO is the SQL hash - we need to pass in the database type because the
     * various databases use different columns for the same dimensions.
     */
    @Override
    public Map<String, Map<DataDimension, Map<String, DimensionItem>>> getTopDimensionsForSqls(
                    final DataDimension[] dimensions, Integer databaseId, DatabaseType databaseType,
                    final String[] sqlHashes, long startTime, long endTime) {
        // Each dimension column is prefixed with a comma and appended after IZHO in both the
        // select list and the group by. Result column i+2 is therefore dimensions[i], which is the
        // layout SQLDimensionRowCallbackHandler reads.
        StringBuilder dimensionColumns = new StringBuilder();
        for (int i = 0; i < dimensions.length; i++) {
            dimensionColumns.append(",");
            dimensionColumns.append(dimensions[i].getDataColumn(databaseType));
        }

        // One placeholder per hash; for example, three hashes give "?,?,?".
        StringBuilder sqlHashList = new StringBuilder("?");
        for (int i = 1; i < sqlHashes.length; i++)
            sqlHashList.append(",?");


        StringBuilder sql = new StringBuilder("select distinct IZHO");
        sql.append(dimensionColumns.toString());
        // put sum last
        sql.append(",sum(QP)/100.0 WAITTIME from CONSW_").append(databaseId);
        sql.append(" where IZHO in (").append(sqlHashList.toString()).append(")");
        sql.append(" and D>=? and D<?");
        sql.append(" group by IZHO").append(dimensionColumns.toString());
        sql.append(" order by IZHO");

        final Map<String, Map<DataDimension, Map<String, DimensionItem>>> resultMap = new HashMap();

        Calendar[] timestamps = getTimestampBinds(startTime, endTime);
        // Bind order follows the placeholders: all hashes first, then start, then end. For
        // example, two hashes give a length of 4, with hashes at indices 0 and 1, start at 2 and
        // end at 3.
        Object[] sqlParams = new Object[sqlHashes.length + 2];
        int[] sqlTypes = new int[sqlHashes.length + 2];
        for (int i = 0; i < sqlHashes.length; i++) {
            sqlParams[i] = sqlHashes[i];
            sqlTypes[i] = Types.NUMERIC;
        }
        sqlParams[sqlHashes.length] = timestamps[0];
        sqlTypes[sqlHashes.length] = Types.TIMESTAMP;
        sqlParams[sqlHashes.length + 1] = timestamps[1];
        sqlTypes[sqlHashes.length + 1] = Types.TIMESTAMP;

        // For each row, the handler adds the row's wait time to one DimensionItem per dimension
        // value under that hash. An item's total is therefore the sum over every row that shares
        // its value, whatever the other dimension columns hold.
        RowCallbackHandler rch = new SQLDimensionRowCallbackHandler(resultMap, dimensions);
        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, rch);

        return resultMap;
    }

    @Override
    public Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> getStatisticsByHourForSql(
                    MonitoredDatabase database, final String sqlHash, long startTime, long endTime) {

        // Keyed by hour number; created before the early returns so callers always get a map.
        final Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> resultMap = new HashMap<Integer, Map<SQLStatisticType, SQLStatisticValue>>();

        // Don't do anything if statistics are not collected for this database type.
        if (!database.isStatisticsCollected())
            return resultMap;

        SQLStatisticType[] statsTypes = SQLStatisticType.getTypes(database);
        if (statsTypes.length == 0) {
            return resultMap;
        }

        // The hour number is read back as an int key; rows that map to the same hour are summed
        // and grouped, so each hour comes back as one row.
        String hourNumberClause = getSqlTranslator().getDateToHourNumberClause("DATEHOUR");
        // Each sum is aliased to its own column name. The callback reads by position: column 1 is
        // the hour and column i+2 is statsTypes[i].
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(hourNumberClause).append(" HOURNUMBER");
        for (int i = 0; i < statsTypes.length; i++) {
            sql.append(",sum(").append(statsTypes[i].getColumnName()).append(") ")
                            .append(statsTypes[i].getColumnName());
        }
        sql.append(" from CON_STATS_SUM_").append(database.getId());
        sql.append(" where SQLHASH=? and DATEHOUR>=? and DATEHOUR<?");
        // Grouping by the same hour expression gives one row per hour, which matters because the
        // callback's put would replace an earlier map for a repeated hour.
        sql.append(" group by ").append(hourNumberClause);

        Calendar[] timestamps = getTimestampBinds(startTime, endTime);
        Object[] sqlParams = new Object[] {sqlHash, timestamps[0], timestamps[1]};
        int[] sqlTypes = new int[] {Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};

        RowCallbackHandler callback = new SQLStatsByHourRowCallbackHandler(resultMap, statsTypes);

        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, callback);

        return resultMap;
    }

    /**
     * 
     * @param startTime
     *            starting time, in milliseconds (same as
     *            Calendar.getTimeInMillis())
     * @param endTime
     *            ending time, in milliseconds
     * 
     * @return returns an array of 2 calendar with the start and end times set
     *         from the input values
     */
    private Calendar[] getTimestampBinds(long startTime, long endTime) {
        // Both calendars are new GregorianCalendar instances in the JVM's default time zone; only
        // their instant comes from the millisecond inputs.
        Calendar[] timestamps = new Calendar[2];
        timestamps[0] = new GregorianCalendar();
        timestamps[0].setTimeInMillis(startTime);
        timestamps[1] = new GregorianCalendar();
        timestamps[1].setTimeInMillis(endTime);
        return timestamps;
    }

    @Override
    public List<SQLBlockingHour> getBlockingWaitTimeByHourForSql(MonitoredDatabase database, String sqlHash,
                                                                 long startTime, long endTime) {
        // Unlike the statistics queries, this runs without checking isStatisticsCollected. It
        // reads CON_SQL_SUM_ rather than CON_STATS_SUM_.
        String hourNumberClause = getSqlTranslator().getDateToHourNumberClause("DATEHOUR");
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(hourNumberClause);
        sql.append(", sum(TIMESECS), sum(BLEESECS) from CON_SQL_SUM_").append(database.getId());
        // Only rows whose PERIOD equals 'H' are summed.
        sql.append(" where SQLHASH=? and DATEHOUR>=? and DATEHOUR<? and PERIOD='H'");
        sql.append(" group by ").append(hourNumberClause);

        Calendar[] timestamps = getTimestampBinds(startTime, endTime);
        Object[] sqlParams = new Object[] {sqlHash, timestamps[0], timestamps[1]};
        int[] sqlTypes = new int[] {Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};

        final List<SQLBlockingHour> blockingHours = new ArrayList<SQLBlockingHour>();
        RowCallbackHandler callback = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // Column 1 is the hour number, column 2 the summed TIMESECS and column 3 the
                // summed BLEESECS. With no order by, the list follows the database's row order.
                blockingHours.add(new SQLBlockingHour(rs.getInt(1), rs.getDouble(2), rs.getDouble(3)));
            }
        };
        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, callback);

        return blockingHours;
    }

    @Override
    public List<String> getPolledPlanHashesForSql(MonitoredDatabase database, String sqlHash, long startTime,
                                                  long endTime) {
        StringBuilder sql = new StringBuilder();
        // The summed time is selected only so the rows can be sorted by it; the callback keeps
        // just the plan hash.
        sql.append("select PLANHASH,sum(TIMESECS) from CON_PLAN_SUM_").append(database.getId());
        sql.append(" where SQLHASH=? and DATEHOUR>=? and DATEHOUR<?");
        // Here the exclusion is applied whenever the clause is non-null, rather than by checking
        // hasExcludedIds as getSQLWaitTimes does.
        String excludedClause = DataDimension.PLAN.getExcludedIdClause();
        if (excludedClause != null) {
            sql.append(" and PLANHASH ").append(excludedClause);
        }
        // The first element of the list is the plan hash with the most time in the window.
        sql.append(" group by PLANHASH order by sum(TIMESECS) desc");

        Calendar[] timestamps = getTimestampBinds(startTime, endTime);
        Object[] sqlParams = new Object[] {sqlHash, timestamps[0], timestamps[1]};
        int[] sqlTypes = new int[] {Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};

        final List<String> planHashes = new ArrayList<String>();
        RowCallbackHandler callback = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                planHashes.add(rs.getString(1));
            }
        };
        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, callback);

        return planHashes;
    }

    @Override
    public Map<String, List<String>> getDigestsForSQLHash(MonitoredDatabase database, List<String> sqlHashes) {
        // Defaults to the filtered lookup, which drops digests shared by more than one of the
        // requested hashes.
        return getDigestsForSQLHash(database, sqlHashes, false);
    }

    @Override
    public Map<String, List<String>> getDigestsForSQLHash(MonitoredDatabase database, List<String> sqlHashes,
                    boolean justSQLHash) {
        // Maps each sqlHash to its digests
        final Map<String, List<String>> sqlHashDigestMap = new HashMap<String, List<String>>();
        // One placeholder per hash; an empty hash list gives an empty IN list.
        StringBuilder sqlHashesToLookup = new StringBuilder();
        String sep = "";
        for (int i = 0; i < sqlHashes.size(); i++) {
            sqlHashesToLookup.append(sep).append("?");
            sep = ",";
        }
        StringBuilder sql = new StringBuilder();

        // With justSQLHash, every mapping row for the requested hashes is returned. Otherwise, the
        // subquery keeps only DB_SQL_ID_HASH values that occur once among the requested hashes.
        // For example, if H1 and H2 both map to digest hash D, D has count 2 and is dropped for
        // both.
        if (justSQLHash) {
            sql.append("SELECT SQL_HASH, DB_SQL_ID").append(" FROM CON_SQL_MAP_").append(database.getId())
                            .append(" WHERE SQL_HASH in (").append(sqlHashesToLookup.toString()).append(")");
        } else {
            // The sub query is selecting the sqlhash_digest where there is only
            // one sqlHash per sqlhashdigest.
            sql.append("SELECT m.SQL_HASH, m.DB_SQL_ID").append(" FROM CON_SQL_MAP_").append(database.getId())
                            .append(" m").append(" JOIN (SELECT DB_SQL_ID_HASH").append(" FROM CON_SQL_MAP_")
                            .append(database.getId()).append(" WHERE SQL_HASH in (")
                            .append(sqlHashesToLookup.toString()).append(")").append(" GROUP BY DB_SQL_ID_HASH")
                            .append(" HAVING COUNT(1) = 1) goodlist").append(" ON m.DB_SQL_ID_HASH = goodlist.DB_SQL_ID_HASH")
                            .append(" WHERE m.SQL_HASH in (").append(sqlHashesToLookup.toString()).append(")");
        }

        // The placeholder list appears once or twice in the SQL, so the hashes are bound that many
        // times. For example, three hashes with justSQLHash false give six binds: h1, h2, h3, h1,
        // h2, h3.
        int hashListCount = justSQLHash ? 1 : 2;
        Object[] sqlParams = new Object[sqlHashes.size() * hashListCount];
        int[] sqlTypes = new int[sqlParams.length];
        int paramIndex = 0;
        for (int n = 0; n < hashListCount; n++) {
            for (String sqlHash : sqlHashes) {
                sqlParams[paramIndex] = sqlHash;
                sqlTypes[paramIndex] = Types.NUMERIC;
                paramIndex++;
            }
        }

        // Rows are read by column name. A hash with no matching row is absent from the map rather
        // than mapped to an empty list, and one hash can collect several DB_SQL_ID values.
        getJdbcTemplate().query(sql.toString(), sqlParams, sqlTypes, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String sqlHash = rs.getString("SQL_HASH");
                String dbSqlId = rs.getString("DB_SQL_ID");
                List<String> dbSqlIds = sqlHashDigestMap.get(sqlHash);
                if (dbSqlIds != null) {
                    dbSqlIds.add(dbSqlId);
                } else {
                    dbSqlIds = new ArrayList<String>();
                    dbSqlIds.add(dbSqlId);
                    sqlHashDigestMap.put(sqlHash, dbSqlIds);
                }
            }
        });
        return sqlHashDigestMap;
    }
}
