/*
 * Reads the index analysis of a day and writes the index recommendations it yields, through
 * per-database tables whose names end in the database id; each SQL template gets that id
 * substituted in before it runs. Steps joined to their table names and per-statement wait and
 * executions summed over the day are inputs. A recommended index is looked up by table, columns,
 * schema and database, and inserted with the next id when absent; its sources for the day are then
 * deleted and written again in one batch. Queries go through the JdbcTemplate of JdbcDaoSupport,
 * so a DataSource or template must be set before any call.
 */
package com.telletix.dpa.database.whatif.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.telletix.dpa.database.whatif.domain.WhatIfAnalysisStep;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Repository access of the what-if analysis.
 */
public class WhatIfJobDaoImpl extends JdbcDaoSupport implements WhatIfJobDao {

    /**
     * Steps with a negative step number are left out, and the inner join drops any step whose
     * TABLE_ID has no object row, so each step returned carries the database, schema and name of
     * the table it reads.
     */
    @Language("SQL")
    private static final String ANALYSIS_STEPS = "select ia.SQLHASH, ia.PLANHASH, ia.STEP_NUMBER, ia.SCORE,"
            + " fq.ODATABASE, fq.OSCHEMA, fq.ONAME from CON_INDEX_ANALYSIS_${dbId} ia"
            + " join CON_FQ_OBJECT_${dbId} fq on ia.TABLE_ID = fq.ID"
            + " where ia.D = ? and ia.STEP_NUMBER >= 0";

    /**
     * The range is half-open, from the start of the day up to the next day's start, so an hour at
     * the following midnight falls only into the next day; statements with no rows that day get no
     * entry.
     */
    @Language("SQL")
    private static final String SQL_WAIT_AND_EXECUTIONS = "select SQLHASH, sum(TIMESECS) WAITSECS, sum(EXECS) EXECS"
            + " from CON_STATS_SUM_${dbId} where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH";

    /**
     * A comparison with null is never true under "=", so each nullable part also matches when both
     * the stored value and the argument are null; that is why schema and database are each bound
     * twice.
     */
    @Language("SQL")
    private static final String FIND_INDEX = "select ID from CON_WHATIF_IDX_${dbId}"
            + " where ONAME = ? and COLUMNS = ? and (OSCHEMA = ? or OSCHEMA is null and ? is null)"
            + " and (ODATABASE = ? or ODATABASE is null and ? is null)";

    /**
     * One more than the largest id, or 1 when the table is empty.
     */
    @Language("SQL")
    private static final String NEXT_INDEX_ID = "select coalesce(max(ID), 0) + 1 from CON_WHATIF_IDX_${dbId}";

    /**
     * A new recommendation starts as not dismissed.
     */
    @Language("SQL")
    private static final String INSERT_INDEX = "insert into CON_WHATIF_IDX_${dbId}"
            + " (ID, ODATABASE, OSCHEMA, ONAME, COLUMNS, INDEX_SQL, ORIGIN, DISMISSED) values (?, ?, ?, ?, ?, ?, ?, 'N')";

    @Language("SQL")
    private static final String DELETE_SOURCES = "delete from CON_WHATIF_SRC_${dbId} where IDX_ID = ? and D = ?";

    @Language("SQL")
    private static final String INSERT_SOURCE = "insert into CON_WHATIF_SRC_${dbId}"
            + " (IDX_ID, D, SQLHASH, PLANHASH, PLAN_STEPS, EST_SAVING, EST_WAIT_SAVING, EXECS, WAITSECS)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Replaces ${dbId} with the id; for database 7, CON_WHATIF_IDX_${dbId} becomes
     * CON_WHATIF_IDX_7.
     */
    private static String sql(final String template, final int databaseId) {
        return StrSubstitutor.replace(template, Map.of("dbId", databaseId));
    }

    @Override
    public List<WhatIfAnalysisStep> getAnalysisSteps(final int databaseId, final ZonedDateTime day) {
        // The only parameter is the start of the day, matched with equality against D, so only
        // rows stored at exactly that instant are read.
        return getJdbcTemplate().query(sql(ANALYSIS_STEPS, databaseId), (rs, rowNum) -> new WhatIfAnalysisStep(
                rs.getLong("SQLHASH"),
                rs.getLong("PLANHASH"),
                rs.getInt("STEP_NUMBER"),
                rs.getDouble("SCORE"),
                rs.getString("ODATABASE"),
                rs.getString("OSCHEMA"),
                rs.getString("ONAME")), DateTimeUtils.zdtToTimestamp(day));
    }

    @Override
    public Map<Long, long[]> getSqlWaitAndExecutions(final int databaseId, final ZonedDateTime day) {
        final Map<Long, long[]> result = new HashMap<>();
        final Timestamp start = DateTimeUtils.zdtToTimestamp(day);
        final Timestamp end = DateTimeUtils.zdtToTimestamp(day.plusDays(1));
        // A row callback fills the map; the array holds wait seconds first and executions second,
        // the order toSources reads them in.
        getJdbcTemplate().query(sql(SQL_WAIT_AND_EXECUTIONS, databaseId), rs -> {
            result.put(rs.getLong("SQLHASH"), new long[]{rs.getLong("WAITSECS"), rs.getLong("EXECS")});
        }, start, end);
        return result;
    }

    @Override
    public long getOrCreateIndex(final int databaseId, final String database, final String schema, final String table,
                                 final String columns, final String indexSql, final int origin) {
        // Arguments follow the placeholder order: table, columns, schema twice, database twice.
        final List<Long> ids = getJdbcTemplate().queryForList(sql(FIND_INDEX, databaseId), Long.class,
                table, columns, schema, schema, database, database);
        if (!ids.isEmpty()) {
            // When several rows match, the first returned is used.
            return ids.get(0);
        }
        final Long id = getJdbcTemplate().queryForObject(sql(NEXT_INDEX_ID, databaseId), Long.class);
        getJdbcTemplate().update(sql(INSERT_INDEX, databaseId), id, database, schema, table, columns, indexSql, origin);
        return id;
    }

    @Override
    public void saveIndexSources(final int databaseId, final long indexId, final ZonedDateTime day, final List<IndexSource> sources) {
        final Timestamp date = DateTimeUtils.zdtToTimestamp(day);
        // Deleting first makes a rerun for the same day replace the sources instead of adding to
        // them; with an empty list the index is left with no sources for that day.
        getJdbcTemplate().update(sql(DELETE_SOURCES, databaseId), indexId, date);
        getJdbcTemplate().batchUpdate(sql(INSERT_SOURCE, databaseId), sources.stream()
                .map(source -> new Object[]{indexId, date, source.getSqlHash(), source.getPlanHash(), source.getPlanSteps(),
                        source.getEstimatedSaving(), source.getEstimatedWaitSaving(), source.getExecutions(),
                        source.getWaitSeconds()})
                .collect(Collectors.toList()));
    }
}
