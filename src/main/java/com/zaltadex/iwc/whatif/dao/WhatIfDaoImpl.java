/*
 * Reads and updates the per-database what-if and index analysis tables through the JdbcTemplate of
 * JdbcDaoSupport, so a data source must be set first. Each statement names its tables with a
 * ${dbId} placeholder, which sql fills with the database id before the query runs. The day is then
 * bound as a Timestamp parameter. getPlanStepFilters also builds the plan table name from a
 * caller's prefix, which it checks against TABLE_PREFIX first.
 */
package com.zaltadex.iwc.whatif.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Repository reads of the what-if analysis.
 */
public class WhatIfDaoImpl extends JdbcDaoSupport implements WhatIfDao {

    /**
     * An upper-case letter, then only upper-case letters, digits or underscores. The prefix is
     * pasted into the SQL text rather than bound, so lower case, dots, spaces and quotes are all
     * refused.
     */
    private static final Pattern TABLE_PREFIX = Pattern.compile("[A-Z][A-Z0-9_]*");

    /**
     * Sums the day's per-statement rows for each index and joins them to the index rows. An index
     * with no source row that day drops out of the inner join. Ties on saving are ordered by ID,
     * so the order is stable.
     */
    @Language("SQL")
    private static final String RECOMMENDATIONS = "select i.ID, i.INDEX_SQL, i.ORIGIN, i.ODATABASE, i.OSCHEMA, i.ONAME,"
            + " i.COLUMNS, i.DISMISSED, s.WAITSECS, s.EST_WAIT_SAVING from CON_WHATIF_IDX_${dbId} i"
            + " join (select IDX_ID, sum(WAITSECS) WAITSECS, sum(EST_WAIT_SAVING) EST_WAIT_SAVING"
            + " from CON_WHATIF_SRC_${dbId} where D = ? group by IDX_ID) s on s.IDX_ID = i.ID"
            + " order by s.EST_WAIT_SAVING desc, i.ID";

    /**
     * One row for each statement that the given index would serve on the day.
     */
    @Language("SQL")
    private static final String INDEX_DETAILS = "select SQLHASH, PLANHASH, PLAN_STEPS, EST_SAVING, EST_WAIT_SAVING, EXECS, WAITSECS"
            + " from CON_WHATIF_SRC_${dbId} where IDX_ID = ? and D = ? order by EST_WAIT_SAVING desc, SQLHASH";

    /**
     * DISMISSED holds Y or N.
     */
    @Language("SQL")
    private static final String SET_DISMISSED = "update CON_WHATIF_IDX_${dbId} set DISMISSED = ? where ID = ?";

    @Language("SQL")
    private static final String COUNT_INDEXES = "select count(*) from CON_WHATIF_IDX_${dbId}";

    /**
     * On an empty table, max returns one row holding null rather than no row.
     */
    @Language("SQL")
    private static final String LATEST_ANALYSIS = "select max(D) from CON_INDEX_ANALYSIS_${dbId}";

    /**
     * Rows with a negative STEP_NUMBER or no object name are left out. distinct yields each
     * database, schema and table combination once, however many steps scored it.
     */
    @Language("SQL")
    private static final String ANALYSED_TABLES = "select distinct fq.ODATABASE, fq.OSCHEMA, fq.ONAME"
            + " from CON_INDEX_ANALYSIS_${dbId} ia join CON_FQ_OBJECT_${dbId} fq on ia.TABLE_ID = fq.ID"
            + " where ia.STEP_NUMBER >= 0 and fq.ONAME is not null";

    /**
     * A step without a filter of its own may be fed by a FILTER step above it.
     */
    @Language("SQL")
    private static final String PLAN_STEP_FILTERS = "select distinct ppt.PLAN_HASH_VALUE, ppt.SQLHASH, ppt.NODE_ID,"
            + " ppt.SCHEMA_NAME, ppt.TABLE_NAME, coalesce(ppt.FILTER, pf.FILTER) FILTER"
            + " from ${planTable} ppt"
            + " join CON_INDEX_ANALYSIS_${dbId} ia on ia.PLANHASH = ppt.PLAN_HASH_VALUE and ia.SQLHASH = ppt.SQLHASH"
            + " and ia.STEP_NUMBER = ppt.NODE_ID"
            + " left join ${planTable} pf on pf.PLAN_HASH_VALUE = ppt.PLAN_HASH_VALUE and pf.SQLHASH = ppt.SQLHASH"
            + " and pf.NODE_ID = ppt.PARENT_NODE_ID and pf.ACCESS_TYPE = 'FILTER'"
            + " where ia.D = ? and ppt.TABLE_NAME is not null and (ppt.FILTER is not null or pf.FILTER is not null)";

    /**
     * Fills only ${dbId}, and the value is an int, so only digits and an optional minus sign enter
     * the SQL. Example: database 7 turns CON_WHATIF_IDX_${dbId} into CON_WHATIF_IDX_7.
     */
    private static String sql(final String template, final int databaseId) {
        return StrSubstitutor.replace(template, Map.of("dbId", databaseId));
    }

    @Override
    public List<WhatIfRecommendation> getRecommendations(final int databaseId, final ZonedDateTime day) {
        return getJdbcTemplate().query(sql(RECOMMENDATIONS, databaseId), (rs, rowNum) -> {
            // getLong returns 0 for a null sum, which leads to the 0.0 case below.
            final long waitSum = rs.getLong("WAITSECS");
            final long estimatedWaitSaving = rs.getLong("EST_WAIT_SAVING");
            // Saving as a percentage of wait, capped at 100. 30 saved of 120 waited gives 25.0, an
            // estimate above the wait gives 100.0, and zero wait gives 0.0 instead of a division
            // by zero.
            final double estimatedSaving = waitSum > 0 ? Math.min(100.0, estimatedWaitSaving * 100.0 / waitSum) : 0.0;
            // The table keeps no date, user or note of a dismissal
            return new WhatIfRecommendation(
                    rs.getLong("ID"),
                    rs.getString("INDEX_SQL"),
                    rs.getInt("ORIGIN"),
                    waitSum,
                    estimatedSaving,
                    estimatedWaitSaving,
                    rs.getString("ODATABASE"),
                    rs.getString("OSCHEMA"),
                    rs.getString("ONAME"),
                    rs.getString("COLUMNS"),
                    "Y".equalsIgnoreCase(rs.getString("DISMISSED")),
                    null,
                    null,
                    null);
        }, DateTimeUtils.zdtToTimestamp(day));
    }

    @Override
    public List<WhatIfIndexDetail> getIndexDetails(final int databaseId, final long indexId, final ZonedDateTime day) {
        // Parameters bind in order: first the index id, then the day's Timestamp.
        return getJdbcTemplate().query(sql(INDEX_DETAILS, databaseId), (rs, rowNum) -> new WhatIfIndexDetail(
                rs.getLong("SQLHASH"),
                rs.getLong("PLANHASH"),
                rs.getString("PLAN_STEPS"),
                rs.getDouble("EST_SAVING"),
                rs.getLong("EST_WAIT_SAVING"),
                rs.getLong("EXECS"),
                rs.getLong("WAITSECS")), indexId, DateTimeUtils.zdtToTimestamp(day));
    }

    @Override
    public boolean setDismissed(final int databaseId, final long indexId, final boolean dismissed) {
        // Binds Y or N and returns true only if at least one row changed, so an unknown id gives
        // false.
        return getJdbcTemplate().update(sql(SET_DISMISSED, databaseId), dismissed ? "Y" : "N", indexId) > 0;
    }

    @Override
    public boolean hasRecommendedIndexes(final int databaseId) {
        // count(*) always yields a row; the null check guards only the boxed result.
        final Long count = getJdbcTemplate().queryForObject(sql(COUNT_INDEXES, databaseId), Long.class);
        return count != null && count > 0;
    }

    @Override
    public ZonedDateTime getLatestIndexAnalysisTime(final int databaseId) {
        // Null when the table has no rows; it is passed on to zdtFromTimestamp unchanged.
        final Timestamp latest = getJdbcTemplate().queryForObject(sql(LATEST_ANALYSIS, databaseId), Timestamp.class);
        return DateTimeUtils.zdtFromTimestamp(latest);
    }

    @Override
    public Map<String, List<String>> getAnalysedTables(final int databaseId, final DatabaseType databaseType) {
        // PostgreSQL tables are keyed by database and every other type by schema.
        final String keyColumn = databaseType == DatabaseType.POSTGRESQL ? "ODATABASE" : "OSCHEMA";
        final Map<String, List<String>> tables = new LinkedHashMap<>();
        // Rows with a null key are dropped, and keys keep their first-seen order. A table name can
        // repeat under one key when it occurs in several databases or schemas that share that key.
        getJdbcTemplate().query(sql(ANALYSED_TABLES, databaseId), rs -> {
            final String key = rs.getString(keyColumn);
            if (key != null) {
                tables.computeIfAbsent(key, k -> new ArrayList<>()).add(rs.getString("ONAME"));
            }
        });
        return tables;
    }

    @Override
    public List<PlanStepFilter> getPlanStepFilters(final int databaseId, final ZonedDateTime day, final String planTablePrefix) {
        // Checked before substitution: "CONMPT_" passes, while "conmpt_" or "A B" throws
        // IllegalArgumentException.
        if (planTablePrefix == null || !TABLE_PREFIX.matcher(planTablePrefix).matches()) {
            throw new IllegalArgumentException("Not a plan table prefix: " + planTablePrefix);
        }
        // The plan table is the prefix followed by the database id, so CONMPT_ and 7 give
        // CONMPT_7. ${dbId} fills the analysis table the same way.
        final String query = StrSubstitutor.replace(PLAN_STEP_FILTERS,
                Map.of("dbId", databaseId, "planTable", planTablePrefix + databaseId));
        // Each row carries a step, its table, and its own filter or else the filter of its parent
        // FILTER step.
        return getJdbcTemplate().query(query, (rs, rowNum) -> new PlanStepFilter(
                rs.getLong("PLAN_HASH_VALUE"),
                rs.getLong("SQLHASH"),
                rs.getInt("NODE_ID"),
                rs.getString("SCHEMA_NAME"),
                rs.getString("TABLE_NAME"),
                rs.getString("FILTER")), DateTimeUtils.zdtToTimestamp(day));
    }
}
