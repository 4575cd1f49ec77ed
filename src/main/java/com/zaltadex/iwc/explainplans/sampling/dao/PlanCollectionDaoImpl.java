/*
 * Persists and queries explain-plan sampling data for monitored databases through Spring JDBC. It
 * works against per-database repository tables whose names end with the database ID. A
 * per-database schedule row holds frequency, base hour, SQL count and last/next run times;
 * getPlanCollectionSchedule creates it with defaults when absent, and the run-time setters only
 * update an existing row. getTopSQL rebuilds the CON_PLAN_COLLECTION_SQLS_ table from wait
 * statistics, and getDimensionsByHash and removeSQL then work against that table, so it has to be
 * filled first. Each collected plan is stored once per plan hash as text rows, plus one sample row
 * per collection whose end date can later be moved by updatePlanCollectionRow.
 */
package com.zaltadex.iwc.explainplans.sampling.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.SortableObjectValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanRow;
import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionResult;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionSchedule;
import com.zaltadex.iwc.explainplans.sampling.PlanDimension;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * @see PlanCollectionDao
 */
public class PlanCollectionDaoImpl extends AbstractRepositoryDao implements PlanCollectionDao {
    /**
     * Queries ending in "DATABASEID=" get the numeric database ID appended directly to the text,
     * while the others bind it as a parameter.
     */
    private static final String SQL_PLAN_SCHEDULE_EXISTS = "select count(1) from CON_PLAN_COLLECTION_SCHEDULE where DATABASEID=";
    private static final String SQL_INSERT_PLAN_SCHEDULE = "insert into CON_PLAN_COLLECTION_SCHEDULE (DATABASEID,FREQUENCY,BASEHOUR,NUMSQLS) values (?,?,?,?)";
    private static final String SQL_UPDATE_PLAN_SCHEDULE = "update CON_PLAN_COLLECTION_SCHEDULE set FREQUENCY=?,BASEHOUR=?,NUMSQLS=? where DATABASEID=?";
    private static final String SQL_GET_PLAN_SCHEDULE = "select FREQUENCY,BASEHOUR,NUMSQLS,LASTRUN,NEXTRUN from CON_PLAN_COLLECTION_SCHEDULE where DATABASEID=";
    private static final String SQL_UPDATE_LAST_RUN = "update CON_PLAN_COLLECTION_SCHEDULE set LASTRUN=? where DATABASEID=?";
    private static final String SQL_UPDATE_NEXT_RUN = "update CON_PLAN_COLLECTION_SCHEDULE set NEXTRUN=? where DATABASEID=?";
    /**
     * Each prefix/suffix pair sandwiches the monitored database ID to address that database's own
     * table; ID 7 gives "select count(*) from CON_HISTORICAL_PLANS_7 where PLANHASH=?".
     */
    private static final String SQL_TEXT_EXISTS_PREFIX = "select count(*) from CON_HISTORICAL_PLANS_";
    private static final String SQL_TEXT_EXISTS_SUFFIX = " where PLANHASH=?";
    private static final String SQL_INSERT_PLAN_PREFIX = "insert into CON_HISTORICAL_PLANS_";
    private static final String SQL_INSERT_PLAN_SUFFIX = " (PLANHASH,ID,PARENTID,INDENTLEVEL,PLANTEXT,STATS) values (?,?,?,?,?,?)";
    private static final String SQL_SAMPLED_PLAN_INSERT_PREFIX = "insert into CON_PLAN_SAMPLES_";
    private static final String SQL_SAMPLED_PLAN_INSERT_SUFFIX = " (ID,SQLHASH,PLANHASH,STARTDATE,ENDDATE,SCHEMA_ID,DB2DB_ID,IS_ERROR) values (?,?,?,?,?,?,?,?)";
    private static final String SQL_UPDATE_PLAN_END_DATE_PREFIX = "update CON_PLAN_SAMPLES_";
    private static final String SQL_UPDATE_PLAN_END_DATE_SUFFIX = " set ENDDATE=? where ID=?";
    /**
     * Rows stored with DATABASEID -1 apply to every database, so the result merges global
     * exclusions with those of the given database, and distinct drops a hash listed in both.
     */
    private static final String SQL_GET_EXCLUDED_HASHES = "select distinct SQLHASH from CON_PLAN_EXCLUDED_SQLS where DATABASEID=-1 or DATABASEID=?";

    /**
     * Supplies IDs for new sample rows; it must be injected before insertPlanCollectionRow runs.
     */
    private KeyGeneratorDao keyGeneratorDao;
    /**
     * Read only through getMaxPlanTextLength, so both batch setters depend on it being injected.
     */
    private IgniteParameterService parameterService;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public PlanCollectionSchedule getPlanCollectionSchedule(MonitoredDatabase monitoredDatabase) {
        // Makes sure a schedule row exists, so later setLastRunTime and setNextRunTime updates
        // have a row to change; the inserted values are whatever a freshly constructed schedule
        // holds.
        if (!planScheduleExists(monitoredDatabase.getId())) {
            insertPlanCollectionSchedule(new PlanCollectionSchedule(monitoredDatabase));
        }
        // A second fresh object is filled from the stored row; if the query returns no row, it is
        // returned with its constructor defaults.
        final PlanCollectionSchedule schedule = new PlanCollectionSchedule(monitoredDatabase);
        // The calendar makes getTimestamp interpret stored values in the JVM default time zone,
        // matching the GregorianCalendar values used when timestamps are written here.
        final GregorianCalendar repoCal = new GregorianCalendar();
        String sql = SQL_GET_PLAN_SCHEDULE + monitoredDatabase.getId();
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                schedule.setFrequency(rs.getInt("FREQUENCY"));
                schedule.setBaseHour(rs.getInt("BASEHOUR"));
                schedule.setNumberOfSQLs(rs.getInt("NUMSQLS"));
                Timestamp st = rs.getTimestamp("LASTRUN", repoCal);
                // A null LASTRUN or NEXTRUN, as on a newly inserted row, leaves that time on the
                // schedule at its constructor value.
                if (st != null) {
                    schedule.setLastCollectionTime(st.getTime());
                }
                st = rs.getTimestamp("NEXTRUN", repoCal);
                if (st != null) {
                    schedule.setNextCollectionTime(st.getTime());
                }
            }
        });
        return schedule;
    }

    @Override
    public void savePlanCollectionSchedule(PlanCollectionSchedule schedule) {
        // Acts as an upsert keyed on DATABASEID; neither branch writes LASTRUN or NEXTRUN, so
        // saving a schedule keeps the recorded run times.
        if (planScheduleExists(schedule.getDatabase().getId())) {
            updatePlanCollectionSchedule(schedule);
        } else {
            insertPlanCollectionSchedule(schedule);
        }
    }

    private void insertPlanCollectionSchedule(PlanCollectionSchedule schedule) {
        Object[] args = new Object[] { schedule.getDatabase().getId(), schedule.getFrequency(), schedule.getBaseHour(),
            schedule.getNumberOfSQLs() };
        int[] argTypes = new int[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC };
        getJdbcTemplate().update(SQL_INSERT_PLAN_SCHEDULE, args, argTypes);
    }

    private void updatePlanCollectionSchedule(PlanCollectionSchedule schedule) {
        Object[] args = new Object[] { schedule.getFrequency(), schedule.getBaseHour(), schedule.getNumberOfSQLs(),
            schedule.getDatabase().getId() };
        // Argument order follows the placeholders of SQL_UPDATE_PLAN_SCHEDULE, which put
        // DATABASEID last, unlike the insert, where it comes first.
        int[] argTypes = new int[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC };
        getJdbcTemplate().update(SQL_UPDATE_PLAN_SCHEDULE, args, argTypes);
    }

    private boolean planScheduleExists(Integer databaseId) {
        String sql = SQL_PLAN_SCHEDULE_EXISTS + databaseId;
        // Any count above zero counts as present, so several rows for one database still report
        // true.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
    }

    @Override
    public void removeSQL(Integer databaseId, List<String> sqlHashes) {
        // Returning early avoids building an "in ()" clause with no placeholders.
        if (sqlHashes == null || sqlHashes.isEmpty()) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("delete from CON_PLAN_COLLECTION_SQLS_").append(databaseId).append(" where SQLHASH in (");
        // One placeholder per hash: three hashes give "where SQLHASH in (?,?,?)".
        query.append("?");
        for (int i = 1; i < sqlHashes.size(); i++) {
            query.append(",?");
        }
        query.append(")");
        Object[] args = sqlHashes.toArray();
        int[] argTypes = new int[args.length];
        // Each hash string is sent with the NUMERIC target type, the same as hash columns
        // elsewhere in this class.
        for (int i = 0; i < argTypes.length; i++) {
            argTypes[i] = Types.NUMERIC;
        }
        getJdbcTemplate().update(query.toString(), args, argTypes);
    }

    @Override
    public PlanCollectionResult getLastPlan(final MonitoredDatabase database, final String sqlHash) {
        final DatabaseType dbType = database.getDatabaseType();
        // Samples for SQL Server, Sybase and Azure SQL MI are keyed by database, and samples for
        // every other type by database user. This choice selects the lookup table joined as N and
        // which setter receives the resulting dimension.
        final DataDimension planDimension = (dbType == DatabaseType.SYBASE || dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) ? DataDimension.DATABASE : DataDimension.DBUSER;
        Integer databaseId = database.getId();
        String schemaLookupTable = planDimension.getLookupTable(databaseId.toString(), dbType);
        StringBuilder query = new StringBuilder();
        // Non-DB2 types use an inner join with the schema lookup, so samples whose SCHEMA_ID has
        // no lookup row are not returned.
        if (dbType != DatabaseType.DB2) {
            query.append("select P.ID,P.PLANHASH,P.ENDDATE,P.SCHEMA_ID,P.IS_ERROR,N.NAME SCHEMA_NAME")
                .append(" from CON_PLAN_SAMPLES_").append(databaseId).append(" P").append(", ")
                .append(schemaLookupTable).append(" N")
                .append(" where P.SCHEMA_ID=N.ID and P.SQLHASH=?")
                .append(" order by P.ENDDATE desc");
        } else {
            // DB2 samples also carry a DB2 database ID, resolved through the DATABASE dimension
            // lookup table.
            String db2LookupTable = DataDimension.DATABASE.getLookupTable(databaseId.toString(), dbType);
            query.append("select P.ID,P.PLANHASH,P.ENDDATE,P.SCHEMA_ID,P.DB2DB_ID,P.IS_ERROR,N1.NAME SCHEMA_NAME, N2.NAME DB2DB_NAME")
                .append(" from CON_PLAN_SAMPLES_").append(databaseId).append(" P");
            // Both branches build the same query: an inner join to the schema lookup and an outer
            // join to the DB2 database lookup, so a sample with no DB2DB_ID still returns, with a
            // null DB2DB_NAME. The second branch writes the outer join in "(+)" notation for
            // translators without JOIN support.
            if (getSqlTranslator().supportsJoinKeyword()) {
                query.append(" inner join ")
                    .append(schemaLookupTable).append(" N1")
                    .append(" on P.SCHEMA_ID=N1.ID")
                    .append(" left outer join ")
                    .append(db2LookupTable).append(" N2")
                    .append(" on P.DB2DB_ID=N2.ID")
                    .append(" where P.SQLHASH=? order by P.ENDDATE desc");
            } else {
                query.append(", ").append(schemaLookupTable).append(" N1, ").append(db2LookupTable).append(" N2")
                    .append(" where P.SCHEMA_ID=N1.ID and P.DB2DB_ID=N2.ID(+) and P.SQLHASH=? order by P.ENDDATE desc");
            }
        }
        final GregorianCalendar repoCal = new GregorianCalendar();
        Object[] args = new Object[] { sqlHash };
        int[] argTypes = new int[] { Types.NUMERIC };
        // Rows arrive newest first because of the ENDDATE descending order.
        List<PlanCollectionResult> result = getJdbcTemplate().query(query.toString(), args, argTypes, new RowMapper<PlanCollectionResult>() {
            // Only the first row is mapped and later rows map to null, so index 0 of the list
            // holds the newest sample.
            private boolean firstRow = true;

            @Override
            public PlanCollectionResult mapRow(ResultSet rs, int rowNum) throws SQLException {
                if (firstRow) {
                    PlanCollectionResult planResult = new PlanCollectionResult(rs.getString("ID"),
                        databaseId, dbType, sqlHash);
                    planResult.setPlanHash(rs.getString("PLANHASH"));
                    Timestamp st = rs.getTimestamp("ENDDATE", repoCal);
                    planResult.setLastCollectionTime((st.getTime()));
                    // The flag is true only for exactly "Y", the value insertPlanCollectionRow
                    // writes for error results.
                    planResult.setPlanResultIsError(rs.getString("IS_ERROR").equals("Y"));

                    PlanDimension planSchema = new PlanDimension(planDimension, rs.getString("SCHEMA_ID")
                        , rs.getString("SCHEMA_NAME"));
                    // For the DATABASE dimension, the schema lookup result is stored as the plan
                    // database instead of the plan schema.
                    if (planDimension == DataDimension.DATABASE) {
                        planResult.setPlanDatabase(planSchema);
                    } else {
                        planResult.setPlanSchema(planSchema);
                    }
                    if (dbType == DatabaseType.DB2) {
                        String db2DbId = rs.getString("DB2DB_ID");
                        String db2DbName = rs.getString("DB2DB_NAME");
                        // Both values are needed; a DB2 sample without a matching database row
                        // yields nulls here and leaves the plan database unset.
                        if (db2DbId != null && db2DbName != null) {
                            PlanDimension planDatabase = new PlanDimension(DataDimension.DATABASE, db2DbId, db2DbName);
                            planResult.setPlanDatabase(planDatabase);
                        }
                    }
                    return planResult;
                } else {
                    return null;
                }
            }
        });
        // Null means no sample exists yet for this hash.
        return result == null || result.isEmpty() ? null : result.get(0);
    }

    @Override
    public void updatePlanCollectionRow(PlanCollectionResult result, final long endTime) {
        // Only ENDDATE of the sample with the result's ID changes; STARTDATE keeps the time
        // written at insert.
        String sql = SQL_UPDATE_PLAN_END_DATE_PREFIX + result.getMonitoredDatabaseId() + SQL_UPDATE_PLAN_END_DATE_SUFFIX;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(endTime);
        Object[] args = new Object[] { cal, result.getId() };
        int[] argTypes = new int[] { Types.TIMESTAMP, Types.NUMERIC };
        getJdbcTemplate().update(sql, args, argTypes);
    }

    @Override
    public void insertPlanCollectionRow(PlanCollectionResult result) {
        Integer databaseId = result.getMonitoredDatabaseId();
        String planHash = result.getPlanHash();
        // First look to see if the plan text already exists
        String existsSQL = SQL_TEXT_EXISTS_PREFIX + databaseId + SQL_TEXT_EXISTS_SUFFIX;
        // Plan text is keyed by hash and written once per table, so a later sample with the same
        // hash reuses the stored text rows.
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), existsSQL, new Object[] { planHash }) == 0) {
            // Insert text
            BatchPreparedStatementSetter pss;
            // Error results store the chunked error message in the same columns in place of plan
            // rows.
            if (result.getPlanResultIsError()) {
                pss = new PlanErrorBatchPreparedStatementSetter(planHash, result.getPlanErrorMessage());
            } else {
                pss = new PlanTextBatchPreparedStatementSetter(planHash, result.getExplainPlan());
            }
            String sql = SQL_INSERT_PLAN_PREFIX + databaseId + SQL_INSERT_PLAN_SUFFIX;
            getJdbcTemplate().batchUpdate(sql, pss);
        }
        // Insert the plan sample row
        String sql = SQL_SAMPLED_PLAN_INSERT_PREFIX + databaseId + SQL_SAMPLED_PLAN_INSERT_SUFFIX;
        // The ID comes from the key generator under the name CON_PLAN_SAMPLES for this database.
        String id = getNextPlanId(databaseId);
        String isError = result.getPlanResultIsError() ? "Y" : "N";
        String schemaId;
        String db2DbId = null;
        DatabaseType dbType = result.getDatabaseType();
        // For these types the plan database goes into SCHEMA_ID. For other types the schema goes
        // there, DB2 also stores its database in DB2DB_ID, and all non-DB2 types leave DB2DB_ID
        // null.
        if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.SYBASE || dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI) {
            schemaId = result.getPlanDatabaseId();
        } else {
            schemaId = result.getPlanSchemaId();
            if (dbType == DatabaseType.DB2) {
                db2DbId = result.getPlanDatabaseId();
            }
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(result.getLastCollectionTime());
        // STARTDATE and ENDDATE both start at the collection time; updatePlanCollectionRow can
        // later move ENDDATE.
        Object[] args = new Object[] { id, result.getSqlHash(), planHash, cal, cal, schemaId, db2DbId, isError };
        int[] argTypes = new int[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP,
            Types.TIMESTAMP, Types.NUMERIC, Types.NUMERIC, Types.CHAR };
        getJdbcTemplate().update(sql, args, argTypes);
    }

    /**
     * Delete all sqls out of PLAN_COLLECTION_SQLS table and insert the top waiting sqls for the past day and for the past
     * week. So the sql for which plan collections will be created are a combination of top sql for the last day and for
     * the last week.
     *
     * @param databaseId
     * @param count
     *            the number of sql to collect
     */
    private void generateTopSQL(Integer databaseId, int count) {
        // Totals wait time per SQL hash since the bound cutoff, largest first.
        String sumTableTopSQLSQL = "select SQLHASH,sum(TIMESECS) TOTALWAIT from CON_STATS_SUM_"
            + databaseId + " where DATEHOUR>? group by SQLHASH order by TOTALWAIT desc";
        // createTopNFilterQuery limits that ranking to count rows in the translator's SQL dialect.
        String topSQLSQL = "select t1.SQLHASH from (" + getSqlTranslator().createTopNFilterQuery(sumTableTopSQLSQL, count) + ") t1";
        // The same top-N query appears twice, joined by union, so its two placeholders take the
        // one-day and seven-day cutoffs in that order. Because union removes duplicates, a count
        // of 10 gives at most 20 distinct hashes, and fewer when the two rankings overlap.
        String insertTopSQLSQL = "insert into CON_PLAN_COLLECTION_SQLS_" + databaseId + " (SQLHASH) " + topSQLSQL + " union " + topSQLSQL;
        GregorianCalendar cal = new GregorianCalendar();
        // The cutoffs are relative to the current time, one day and seven days back.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        GregorianCalendar cal2 = new GregorianCalendar();
        cal2.add(Calendar.DAY_OF_YEAR, -7);
        Object[] sumTableTopWaitParams = new Object[] { cal, cal2 };
        int[] sumTableTopWaitTypes = new int[] { Types.TIMESTAMP, Types.TIMESTAMP };
        // Delete the existing rows
        getJdbcTemplate().update("delete from CON_PLAN_COLLECTION_SQLS_" + databaseId);
        // Insert the top sqls
        getJdbcTemplate().update(insertTopSQLSQL, sumTableTopWaitParams, sumTableTopWaitTypes);
    }

    @Override
    public List<String> getTopSQL(Integer databaseId, int count) {
        // Each call replaces the stored list before reading it, so the returned hashes reflect the
        // statistics at call time; no ORDER BY is applied when reading them back.
        generateTopSQL(databaseId, count);
        String query = "select SQLHASH from CON_PLAN_COLLECTION_SQLS_" + databaseId;
        return getJdbcTemplate().query(query, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("SQLHASH");
            }
        });
    }

    /**
     * Fetch the schema/owner or database of the primary dimension for each sql that we are collecting plans for.
     */
    @Override
    public Map<String, PlanDimension> getPrimaryPlanDimensions(Integer databaseId, DatabaseType databaseType,
        final DataDimension schemaTypeDimension) {
        // The dimension chooses which lookup table resolves the schema IDs to names.
        String schemaTable = schemaTypeDimension.getLookupTable(databaseId.toString(), databaseType);
        StringBuilder selectPrimaryDimsSQL = new StringBuilder();
        // CON_PLAN_COLLECTION_SCHEMAS is one shared table filtered by DATABASEID, not a
        // per-database table.
        selectPrimaryDimsSQL.append("select S.SQLHASH,S.SCHEMAID,N.NAME from CON_PLAN_COLLECTION_SCHEMAS S,")
            .append(schemaTable).append(" N where S.DATABASEID=")
            .append(databaseId).append(" and S.SCHEMAID=N.ID");
        final Map<String, PlanDimension> planObjectsBySQL = new HashMap<String, PlanDimension>();
        RowCallbackHandler rch = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String sqlHash = rs.getString("SQLHASH");
                PlanDimension planDim = new PlanDimension(schemaTypeDimension,
                    rs.getString("SCHEMAID"),
                    rs.getString("NAME"));
                // If one hash has several schema rows, the last one read replaces the earlier
                // ones.
                planObjectsBySQL.put(sqlHash, planDim);
            }
        };
        getJdbcTemplate().query(selectPrimaryDimsSQL.toString(), rch);
        return planObjectsBySQL;
    }

    @Override
    public Map<String, Map<PlanDimension, List<PlanDimension>>> getDimensionsByHash(final Integer databaseId,
        final DatabaseType databaseType, final DataDimension dimension1, final DataDimension dimension2,
        final long timePeriodStart) {
        // Passing null for the single hash restricts results to hashes in
        // CON_PLAN_COLLECTION_SQLS_, so getTopSQL needs to have filled that table first.
        return getMapOfDimensionsByHash(databaseId, databaseType, dimension1, dimension2, timePeriodStart, null);
    }

    /**
     * Returns, for each SQL hash, an ordered map from primary dimension to its secondary
     * dimensions. A non-null singleSqlHash filters to that one hash and skips the join with the
     * collection SQL table.
     */
    private Map<String, Map<PlanDimension, List<PlanDimension>>> getMapOfDimensionsByHash(final Integer databaseId,
        final DatabaseType databaseType, final DataDimension dimension1, final DataDimension dimension2,
        final long timePeriodStart, final String singleSqlHash) {
        String secondaryDimCol;
        String primaryDimTable;
        String secondaryDimTable;

        // With a primary dimension, sort secondary dimensions within primary; otherwise only by secondary dimension.
        StringBuilder selectSQL = new StringBuilder();

        // With dimension1 null, PID and PNAME are selected as NULL, and all rows for a hash fall
        // into one group whose primary is null.
        if (dimension1 != null) {
            String primaryDimCol = dimension1.getDataColumn(databaseType);
            primaryDimTable = dimension1.getLookupTable(databaseId.toString(), databaseType);
            secondaryDimCol = dimension2.getDataColumn(databaseType);
            secondaryDimTable = dimension2.getLookupTable(databaseId.toString(), databaseType);

            selectSQL.append("select DATA.HASH, LOOKUP1.ID PID, LOOKUP1.NAME PNAME, LOOKUP2.ID DIMID, LOOKUP2.NAME DIMNAME, DATA.WAITTIME")
                .append(" from (")
                .append("select SW.HASH,SW.DIMID1,SW.DIMID2,SW.WAITTIME from (")
                .append("select IZHO HASH,")
                .append(primaryDimCol).append(" DIMID1,").append(secondaryDimCol).append(" DIMID2, sum(QP) WAITTIME")
                .append(" from CONSW_")
                .append(databaseId)
                .append(" where D>?");
            // Adds a second placeholder, which is why the hash is appended to the arguments after
            // the calendar below.
            if (singleSqlHash != null) {
                selectSQL.append(" and IZHO=?");
            }
            selectSQL.append(" group by IZHO,")
                .append(primaryDimCol).append(",")
                .append(secondaryDimCol)
                .append(") SW");
            // Without a single hash, the join keeps only hashes present in the collection SQL
            // table.
            if (singleSqlHash == null) {
                selectSQL.append(",CON_PLAN_COLLECTION_SQLS_").append(databaseId)
                    .append(" HASHES where SW.HASH=HASHES.SQLHASH");
            }
            selectSQL.append(") DATA,")
                .append(primaryDimTable).append(" LOOKUP1,")
                .append(secondaryDimTable).append(" LOOKUP2")
                .append(" where DATA.DIMID1=LOOKUP1.ID and DATA.DIMID2=LOOKUP2.ID")
                .append(" order by DATA.HASH,LOOKUP1.NAME,DATA.WAITTIME desc");
        } else {
            // No primary dimension
            secondaryDimCol = dimension2.getDataColumn(databaseType);
            secondaryDimTable = dimension2.getLookupTable(databaseId.toString(), databaseType);

            selectSQL.append("select DATA.HASH, NULL PID, NULL PNAME, LOOKUP.ID DIMID, LOOKUP.NAME DIMNAME, DATA.WAITTIME")
                .append(" from (")
                .append("select SW.HASH,SW.DIMID,SW.WAITTIME from (")
                .append("select IZHO HASH,")
                .append(secondaryDimCol).append("  DIMID, sum(QP) WAITTIME")
                .append(" from CONSW_")
                .append(databaseId)
                .append(" where D>?");
            if (singleSqlHash != null) {
                selectSQL.append(" and IZHO=?");
            }
            selectSQL.append(" group by IZHO,")
                .append(secondaryDimCol)
                .append(") SW");
            if (singleSqlHash == null) {
                selectSQL.append(",CON_PLAN_COLLECTION_SQLS_").append(databaseId)
                    .append(" HASHES where SW.HASH=HASHES.SQLHASH");
            }
            selectSQL.append(") DATA,")
                .append(secondaryDimTable).append(" LOOKUP")
                .append(" where DATA.DIMID=LOOKUP.ID")
                .append(" order by DATA.HASH,DATA.WAITTIME desc");
        }

        final GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timePeriodStart);

        // The order matches the placeholders: the cutoff for "D>?" first, then the hash when one
        // is given.
        Object[] args = singleSqlHash != null ? new Object[] { cal, singleSqlHash } : new Object[] { cal };
        int[] argTypes = singleSqlHash != null ? new int[] { Types.TIMESTAMP, Types.NUMERIC }
            : new int[] { Types.TIMESTAMP };

        // gather secondary dimensions into a map with key like "<hash>|<primary dim name>"
        final Map<String, List<PlanDimension>> secondaryDims = new HashMap<String, List<PlanDimension>>();
        // Total wait time per primary dimension name for each sql hash
        final Map<String, Map<String, SortableObjectValuePair<PlanDimension>>> dimsMappedByHashAndName =
            new HashMap<String, Map<String, SortableObjectValuePair<PlanDimension>>>();

        RowCallbackHandler rch = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String sqlHash = rs.getString("HASH");
                String primaryDimId = rs.getString("PID");
                String primaryDimName = rs.getString("PNAME");
                double waitTime = rs.getDouble("WAITTIME");
                // For hash "123" and primary name "SCOTT" the key is "123|SCOTT"; a null name
                // becomes "123|null" through string concatenation, and the flatten loop rebuilds
                // the key the same way.
                String key = sqlHash + "|" + primaryDimName;
                Map<String, SortableObjectValuePair<PlanDimension>> map =
                    dimsMappedByHashAndName.get(sqlHash);
                if (map == null) {
                    map = new HashMap<String, SortableObjectValuePair<PlanDimension>>();
                    dimsMappedByHashAndName.put(sqlHash, map);
                }
                // Primary groups are keyed by name, and HashMap accepts the null name of the
                // no-primary case.
                SortableObjectValuePair<PlanDimension> pair = map.get(primaryDimName);
                if (pair == null) {
                    PlanDimension primaryDim = null;
                    if (primaryDimId != null) {
                        primaryDim = new PlanDimension(dimension1, primaryDimId, primaryDimName);
                    }
                    // The primary dimension stays null when PID is null, so that group's key in
                    // the output map is null.
                    pair = new SortableObjectValuePair<PlanDimension>(primaryDim, false);
                    map.put(primaryDimName, pair);
                }
                // Accumulates wait across all secondary rows of the group, giving the value the
                // groups are sorted on later.
                pair.addToValue(waitTime);
                // Also add the secondary to this grouping
                List<PlanDimension> dims = secondaryDims.get(key);
                if (dims == null) {
                    dims = new ArrayList<PlanDimension>();
                    secondaryDims.put(key, dims);
                }
                // Secondaries are appended in result-set order, which the ORDER BY arranges by
                // descending wait within each primary name.
                dims.add(new PlanDimension(dimension2, rs.getString("DIMID"), rs.getString("DIMNAME")));
            }
        };
        getJdbcTemplate().query(selectSQL.toString(), args, argTypes, rch);

        // Flatten and sort the grouped elements.
        Map<String, Map<PlanDimension, List<PlanDimension>>> results = new HashMap<String, Map<PlanDimension,
            List<PlanDimension>>>();
        // Each hash gets its own output map even if none of its group keys match below.
        for (String sqlHash : dimsMappedByHashAndName.keySet()) {
            String primaryDimMapKey = sqlHash + "|";
            Map<String, SortableObjectValuePair<PlanDimension>> orderedByPrimaryName =
                dimsMappedByHashAndName.get(sqlHash);
            List<SortableObjectValuePair<PlanDimension>> orderedByPrimaryValues =
                new ArrayList<SortableObjectValuePair<PlanDimension>>(orderedByPrimaryName.values());
            // Sorting uses the ordering SortableObjectValuePair defines over its accumulated
            // value.
            if (orderedByPrimaryValues.size() > 1) {
                // Only need to sort if there is more than one element
                Collections.sort(orderedByPrimaryValues);
            }
            // LinkedHashMap preserves the sorted primary order for callers that iterate the
            // result.
            Map<PlanDimension, List<PlanDimension>> sortedMap = new LinkedHashMap<PlanDimension,
                List<PlanDimension>>();
            results.put(sqlHash, sortedMap);
            for (SortableObjectValuePair<PlanDimension> item : orderedByPrimaryValues) {
                PlanDimension primary = item.getObject();
                // Mirrors the key built in processRow, including the "null" suffix for the
                // no-primary group.
                String mapKey = primaryDimMapKey + (primary != null ? primary.getName() : "null");
                List<PlanDimension> sortedSecondaries = secondaryDims.get(mapKey);
                if (sortedSecondaries != null) {
                    // safety, but should never be null
                    sortedMap.put(primary, sortedSecondaries);
                }
            }
        }
        return results;
    }

    private String getNextPlanId(Integer databaseId) {
        // Keys are drawn per database from the CON_PLAN_SAMPLES sequence name and returned as a
        // string, as the sample insert binds them.
        return String.valueOf(keyGeneratorDao.generateKey(databaseId.intValue(), "CON_PLAN_SAMPLES"));
    }

    @Override
    public void setNextRunTime(MonitoredDatabase database, long nextTime) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(nextTime);
        Object[] args = new Object[] { cal, database.getId() };
        int[] argTypes = new int[] { Types.TIMESTAMP, Types.NUMERIC };
        // Zero updated rows means no schedule row exists. The time is logged and dropped rather
        // than inserted, so getPlanCollectionSchedule or savePlanCollectionSchedule must have
        // created the row beforehand.
        if (getJdbcTemplate().update(SQL_UPDATE_NEXT_RUN, args, argTypes) == 0) {
            logger.warn("Database ID [{}] did not exist in CON_PLAN_COLLECTION_SCHEDULE" +
                " table. NextRunTime not persisted", database.getId());
        }
    }

    @Override
    public void setLastRunTime(MonitoredDatabase database, long lastTime) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(lastTime);
        Object[] args = new Object[] { cal, database.getId() };
        int[] argTypes = new int[] { Types.TIMESTAMP, Types.NUMERIC };
        // As with the next run time, a missing schedule row only produces a warning.
        if (getJdbcTemplate().update(SQL_UPDATE_LAST_RUN, args, argTypes) == 0) {
            logger.warn("Database ID [{}] did not exist in CON_PLAN_COLLECTION_SCHEDULE" +
                " table. LastRunTime not persisted", database.getId());
        }
    }

    @Override
    public List<String> getExcludedHashes(Integer databaseId) {
        Object[] args = new Object[] { databaseId };
        int[] argTypes = new int[] { Types.NUMERIC };
        return getJdbcTemplate().query(SQL_GET_EXCLUDED_HASHES,
            args, argTypes, new RowMapper<String>() {
                @Override
                public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return rs.getString("SQLHASH");
                }
            });
    }

    /**
     * The chunk limit comes from a repository parameter chosen by whether the server uses
     * double-byte characters, and it is read again on each call.
     */
    private int getMaxPlanTextLength() {
        // Get the single byte and double byte lengths from the parameters
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }

    /**
     * Writes one CON_HISTORICAL_PLANS_ row per plan row of a successful explain plan, all batched
     * under a single plan hash.
     */
    private class PlanTextBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private static final String STATS_DELIMITER = "||";
        private static final String STATS_NAME_VALUE_DELIMITER = "~~";

        private String planHash;
        private PlanRow[] planRows;
        private int maxPlanTextLength;

        PlanTextBatchPreparedStatementSetter(String planHash, ExplainPlan explainPlan) {
            this.planHash = planHash;
            this.planRows = explainPlan.getPlanRows();
            // The limit is read once per setter, so every row of a batch shares it.
            this.maxPlanTextLength = getMaxPlanTextLength();
        }

        @Override
        public int getBatchSize() {
            return this.planRows.length;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            PlanRow row = this.planRows[i];
            // The hash is sent as NUMERIC, as it is in the other hash columns.
            ps.setObject(1, this.planHash, Types.NUMERIC);
            ps.setInt(2, row.getId());
            ps.setInt(3, row.getParentId());
            ps.setInt(4, row.getLevel());
            String text = row.getRowText();
            // Text longer than the limit is cut, not split: with a limit of 2000, a 2500-character
            // row keeps only its first 2000 characters.
            if (text.length() > this.maxPlanTextLength) {
                text = text.substring(0, this.maxPlanTextLength);
            }
            ps.setString(5, text);
            String varchar = null;
            Map<PlanRowStatistic, String> statsMap = row.getRowStatisticsMap();
            // Null or empty statistics store a null STATS value.
            if (statsMap != null && !statsMap.isEmpty()) {
                // Build up the string
                StringBuilder stats = new StringBuilder();
                for (Map.Entry<PlanRowStatistic, String> entry : statsMap.entrySet()) {
                    // Each entry becomes "name~~value||", so entries A=5 and B=7 give
                    // "A~~5||B~~7||", trailing delimiter included; order follows the map's
                    // iteration order.
                    stats.append(entry.getKey().getShortName()).append(STATS_NAME_VALUE_DELIMITER)
                        .append(entry.getValue()).append(STATS_DELIMITER);
                }
                varchar = stats.toString();
                // The 4000-character cap can cut through a name or a value.
                if (varchar.length() > 4000) {
                    // Limit the statistics to 4000 characters
                    varchar = varchar.substring(0, 4000);
                }
            }
            ps.setString(6, varchar);
        }
    }

    /**
     * Stores an error message as plan rows: the message is split by chunkString at the chunk
     * limit, one batch row per piece.
     */
    private class PlanErrorBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private String planHash;
        private String[] planErrorPieces;

        PlanErrorBatchPreparedStatementSetter(String planHash, String planErrorText) {
            this.planHash = planHash;
            this.planErrorPieces = StringUtils.chunkString(planErrorText, getMaxPlanTextLength());
        }

        @Override
        public int getBatchSize() {
            return this.planErrorPieces.length;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            ps.setObject(1, this.planHash, Types.NUMERIC);
            // Pieces get IDs 1, 2, 3 and so on in order, with parent 0 and indent level 1, so
            // reading them by ID rebuilds the message.
            ps.setInt(2, i + 1);
            ps.setInt(3, 0);
            ps.setInt(4, 1);
            ps.setString(5, this.planErrorPieces[i]);
            // Only the first piece carries "ERROR" in STATS; the rest store null.
            if (i == 0) {
                ps.setString(6, "ERROR");
            } else {
                ps.setObject(6, null);
            }
        }
    }
}
