/*
 * Builds OR-joined lists of owner and name conditions from the requested objects and runs them
 * through the inherited JdbcTemplate against Oracle DBA_ views, returning index owners, table and
 * index sizes, index column lists and table churn. Each method fills a bind-value list in the same
 * order as it appends "?" placeholders, so the two must stay in step. A method with nothing to ask
 * for returns an empty result without querying. The size lookups run one query per database-name
 * group, so each result keeps the database name it was requested with; the other lookups drop it.
 * The JdbcTemplate, whose timeout setOracleQueryTimeout sets, is the only state shared across
 * calls.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Oracle implementation of index analysis lookups, read from the data dictionary (DBA_ views) of the
 * monitored database.
 */
public class OracleIndexAnalysisDaoImpl extends JdbcDaoSupport implements OracleIndexAnalysisDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleIndexAnalysisDaoImpl.class);

    /*
     * Returns the owner, table and index of every index named by the plan steps (owner and index
     * name). The database name is left empty, as the service matches them on schema and index only.
     */
    @Override
    public List<ObjectName> getTableNamesForIndex(List<PlanStepData> planSteps) {
        LOGGER.trace("getTableNamesForIndex(planSteps = [{}])", planSteps);

        // Filled as a side effect of the map step below, in the same order as the placeholders it
        // yields; the order matches only because the stream is sequential.
        List<Object> params = new ArrayList<>();
        // Example: steps (S1, IX1), (S1, IX1) and (S2, IX2) give two conditions joined by " OR "
        // and params [S1, IX1, S2, IX2]. The distinct step drops the repeated pair before any
        // value is bound. Steps missing either name are skipped.
        String conditions = planSteps.stream()
                .filter(step -> step.getSchemaName().isPresent() && step.getIndexName().isPresent())
                .map(step -> List.of(step.getSchemaName().get(), step.getIndexName().get()))
                .distinct()
                .map(ownerAndIndex -> {
                    params.addAll(ownerAndIndex);
                    return "(i.OWNER = ? AND i.INDEX_NAME = ?)";
                })
                .collect(Collectors.joining(" OR "));

        // With no step naming an owner and an index, no query runs.
        if (conditions.isEmpty()) {
            return Collections.emptyList();
        }

        // Only placeholders are joined into the SQL text; the owner and index names travel as bind
        // values.
        String sql = "SELECT i.OWNER, i.TABLE_NAME, i.INDEX_NAME FROM DBA_INDEXES i WHERE " + conditions;

        // The guard avoids building the SQL-with-values string when trace logging is off.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.ORACLE));
        }

        // The database name is null in each result. There is no ORDER BY, so rows come back in the
        // database's order, not the step order.
        return getJdbcTemplate().query(sql, (rs, rowNum) -> new ObjectName(null, rs.getString("OWNER"),
                rs.getString("TABLE_NAME"), rs.getString("INDEX_NAME")), params.toArray());
    }

    /*
     * Returns row count (optimizer statistics) and allocated size of the given tables, all their
     * partitions included. The database name of the given names is kept, so that each result maps
     * back to the name it was asked for.
     */
    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> objectNames) {
        LOGGER.trace("getTableSizes(objectNames = [{}])", objectNames);

        List<ObjectData> tableSizeResults = new ArrayList<>();
        // groupByDatabaseName keeps only table names that have a table name. An empty group map
        // runs no query and returns an empty list.
        for (Map.Entry<String, List<ObjectName>> entry : groupByDatabaseName(objectNames, true).entrySet()) {
            // Each group runs its own query, so each gets a fresh bind list.
            List<Object> params = new ArrayList<>();
            String conditions = entry.getValue()
                    .stream()
                    .map(o -> {
                        // A name without a schema binds an empty string as the owner.
                        params.add(o.getSchemaName().orElse(""));
                        params.add(o.getTableName());
                        return "(t.OWNER = ? AND t.TABLE_NAME = ?)";
                    })
                    .collect(Collectors.joining(" OR "));

            // The LEFT JOIN keeps tables that have no segment, and NVL gives them size 0. Segments
            // of all partitions and subpartitions carry the table's name, so SUM adds them up; for
            // example, three 65536-byte segments give 196608 / 1024 = 192 KB. A null NUM_ROWS
            // becomes 0, and NUM_ROWS is in the GROUP BY because it is selected without an
            // aggregate.
            String sql = "SELECT t.OWNER, t.TABLE_NAME, ROUND(NVL(SUM(s.BYTES), 0) / 1024) AS SIZE_IN_KB, NVL(t.NUM_ROWS, 0) AS ROW_COUNT "
                            + " FROM DBA_TABLES t "
                            + " LEFT JOIN DBA_SEGMENTS s ON s.OWNER = t.OWNER AND s.SEGMENT_NAME = t.TABLE_NAME "
                            + " AND s.SEGMENT_TYPE IN ('TABLE', 'TABLE PARTITION', 'TABLE SUBPARTITION') "
                            + " WHERE " + conditions
                            + " GROUP BY t.OWNER, t.TABLE_NAME, t.NUM_ROWS";

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.ORACLE));
            }

            // The mapper gets the group's database name (null for the "" group) and the same table
            // flag that was used for grouping.
            tableSizeResults.addAll(getJdbcTemplate().query(sql, new ObjectRowMapper(databaseName(entry.getKey()), true), params.toArray()));
        }
        return tableSizeResults;
    }

    /*
     * Returns the allocated size of the given indexes, all their partitions included.
     */
    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> objectNames) {
        LOGGER.trace("getIndexSizes(objectNames = [{}])", objectNames);

        List<ObjectData> indexSizeResults = new ArrayList<>();
        // Same grouping as getTableSizes, but keeping only index names.
        for (Map.Entry<String, List<ObjectName>> entry : groupByDatabaseName(objectNames, false).entrySet()) {
            List<Object> params = new ArrayList<>();
            String conditions = entry.getValue()
                    .stream()
                    .map(o -> {
                        params.add(o.getSchemaName().orElse(""));
                        // The index name is bound before the table name, to match the placeholder
                        // order in the condition.
                        params.add(o.getIndexName().get());
                        params.add(o.getTableName());
                        return "(i.OWNER = ? AND i.INDEX_NAME = ? AND i.TABLE_NAME = ?)";
                    })
                    .collect(Collectors.joining(" OR "));

            // Index partitions and subpartitions share the index name in DBA_SEGMENTS, so SUM
            // covers them all, and an index with no segment gets 0 KB. Matching on TABLE_NAME as
            // well keeps an index only when it belongs to the given table.
            String sql = "SELECT i.OWNER, i.TABLE_NAME, i.INDEX_NAME, ROUND(NVL(SUM(s.BYTES), 0) / 1024) AS SIZE_IN_KB "
                            + " FROM DBA_INDEXES i "
                            + " LEFT JOIN DBA_SEGMENTS s ON s.OWNER = i.OWNER AND s.SEGMENT_NAME = i.INDEX_NAME "
                            + " AND s.SEGMENT_TYPE IN ('INDEX', 'INDEX PARTITION', 'INDEX SUBPARTITION') "
                            + " WHERE " + conditions
                            + " GROUP BY i.OWNER, i.TABLE_NAME, i.INDEX_NAME";

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.ORACLE));
            }

            indexSizeResults.addAll(getJdbcTemplate().query(sql, new ObjectRowMapper(databaseName(entry.getKey()), false), params.toArray()));
        }
        return indexSizeResults;
    }

    /*
     * Returns the indexes of the given tables, each keyed schema.table.index with its column names
     * in index column order.
     */
    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames) {
        LOGGER.trace("getIndexNameMap(objectNames = [{}])", objectNames);

        List<Object> params = new ArrayList<>();
        // Unlike the size lookups, names are not grouped by database: one query covers all tables,
        // and the database name plays no part.
        String conditions = objectNames.stream()
                .filter(ObjectName::isTable)
                .filter(o -> StringUtils.isNotEmpty(o.getTableName()))
                .map(o -> {
                    params.add(o.getSchemaName().orElse(""));
                    params.add(o.getTableName());
                    return "(ic.TABLE_OWNER = ? AND ic.TABLE_NAME = ?)";
                })
                .collect(Collectors.joining(" OR "));

        if (conditions.isEmpty()) {
            return Collections.emptyMap();
        }

        // Ordering by COLUMN_POSITION puts each index's columns in key order; the leading sort
        // keys keep the rows of one index together.
        String sql = "SELECT ic.TABLE_OWNER, ic.TABLE_NAME, ic.INDEX_NAME, ic.COLUMN_NAME FROM DBA_IND_COLUMNS ic "
                        + " WHERE " + conditions
                        + " ORDER BY ic.TABLE_OWNER, ic.TABLE_NAME, ic.INDEX_NAME, ic.COLUMN_POSITION";

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Index name list query (Oracle):\n{}\n", SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.ORACLE));
        }

        // One row per index column folds into one entry per index.
        return getJdbcTemplate().query(sql, (ResultSetExtractor<Map<String, List<String>>>) rs -> {
            // The LinkedHashMap keeps indexes in the query's sort order. Example: rows (S, T, IX1,
            // A), (S, T, IX1, B) and (S, T, IX2, C) give S.T.IX1 -> [A, B] and S.T.IX2 -> [C].
            Map<String, List<String>> indexNameMap = new LinkedHashMap<>();
            while (rs.next()) {
                String mapKey = String.join(".", rs.getString("TABLE_OWNER"), rs.getString("TABLE_NAME"), rs.getString("INDEX_NAME"));
                indexNameMap.computeIfAbsent(mapKey, key -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
            }
            return indexNameMap;
        }, params.toArray());
    }

    /*
     * Returns rows inserted, updated and deleted since the last statistics gathering
     * (DBA_TAB_MODIFICATIONS), one row per table and per modified partition or subpartition, with
     * the fqId of the table object it was asked for.
     */
    @Override
    public List<ChurnData> getTableChurn(List<TableObject> tableObjects) {
        LOGGER.trace("getTableChurn: {}", tableObjects);

        if (tableObjects == null || tableObjects.isEmpty()) {
            return Collections.emptyList();
        }

        // Keyed by the name IndexAnalysisUtils builds from a null database, the schema and the
        // table, so that each result row can find the fqId it was asked for. A repeated schema and
        // table keeps the last fqId.
        Map<String, Long> fqIdMap = new HashMap<>();
        List<Object> params = new ArrayList<>();
        StringBuilder conditions = new StringBuilder();
        for (TableObject tableObject : tableObjects) {
            if (StringUtils.isNotEmpty(tableObject.getSchema()) && StringUtils.isNotEmpty(tableObject.getTable())) {
                // Every condition after the first is prefixed with "OR ". Example: two tables give
                // "(…) OR (…) " with params [S1, T1, S2, T2].
                conditions.append(conditions.length() == 0 ? "" : "OR ").append("(t.OWNER = ? AND t.TABLE_NAME = ?) ");
                params.add(tableObject.getSchema());
                params.add(tableObject.getTable());
                fqIdMap.put(IndexAnalysisUtils.getFullyQualifiedTableName(null, tableObject.getSchema(), tableObject.getTable()), tableObject.getFqId());
            }
        }

        // No table object had both a schema and a table, so nothing is queried.
        if (conditions.length() == 0) {
            return Collections.emptyList();
        }

        // Because of the LEFT JOIN, a table with no modification rows still gives one row, with
        // null partition and subpartition and zero counts. A table with modification rows gives
        // one row per DBA_TAB_MODIFICATIONS entry. The outer parentheses keep the whole OR chain
        // together.
        String sql = "SELECT t.OWNER AS TABLE_OWNER, t.TABLE_NAME, m.PARTITION_NAME, m.SUBPARTITION_NAME, NVL(t.NUM_ROWS, 0) AS NUM_ROWS, "
                        + " NVL(m.INSERTS, 0) AS INSERTS, NVL(m.UPDATES, 0) AS UPDATES, NVL(m.DELETES, 0) AS DELETES "
                        + " FROM DBA_TABLES t "
                        + " LEFT JOIN DBA_TAB_MODIFICATIONS m ON m.TABLE_OWNER = t.OWNER AND m.TABLE_NAME = t.TABLE_NAME "
                        + " WHERE (" + conditions + ")";

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.ORACLE));
        }

        RowMapper<ChurnData> churnMapper = (ResultSet rs, int rowNum) -> {
            String tableOwner = rs.getString("TABLE_OWNER");
            String tableName = rs.getString("TABLE_NAME");
            // Built with the same key form used when fqIdMap was filled. A row whose name matches
            // no key gets a null fqId.
            Long fqId = fqIdMap.get(IndexAnalysisUtils.getFullyQualifiedTableName(null, tableOwner, tableName));
            return new ChurnData(fqId, new ObjectName(null, tableOwner, tableName, null), rs.getString("PARTITION_NAME"),
                    rs.getString("SUBPARTITION_NAME"), rs.getLong("NUM_ROWS"), rs.getLong("INSERTS"),
                    rs.getLong("UPDATES"), rs.getLong("DELETES"));
        };

        List<ChurnData> churnResults = getJdbcTemplate().query(sql, churnMapper, params.toArray());
        LOGGER.trace("churnResults: {}", churnResults);
        return churnResults;
    }

    /**
     * Does a table exist in a schema (and is it visible in DBA_TABLES).
     */
    @Override
    public boolean isTableExists(String tableName, String schema) {
        if (tableName == null) {
            LOGGER.debug("Table name is null so returning false.");
            return false;
        }
        // ROWNUM = 1 stops the scan at the first match.
        String sql = "SELECT 1 FROM DBA_TABLES WHERE OWNER = ? AND TABLE_NAME = ? AND ROWNUM = 1";
        // The extractor returns whether the result has any row, so a missing table gives false
        // rather than an exception.
        return getJdbcTemplate().query(sql, (ResultSetExtractor<Boolean>) ResultSet::next, schema, tableName);
    }

    /**
     * Sets the query timeout (seconds) of the underlying JdbcTemplate.
     */
    public void setOracleQueryTimeout(int queryTimeout) {
        // Applies to every later query of every method here, because they all share this one
        // template.
        getJdbcTemplate().setQueryTimeout(queryTimeout);
    }

    // ===== private methods =====

    /*
     * Table (or index) names with a table name, grouped by their database name ("" for none).
     */
    private static Map<String, List<ObjectName>> groupByDatabaseName(Collection<ObjectName> objectNames, boolean tables) {
        // Collectors.groupingBy rejects null keys, so a missing database name is grouped under ""
        // and mapped back by databaseName. The LinkedHashMap keeps the groups in first-seen order.
        return objectNames.stream()
                .filter(o -> tables ? o.isTable() : o.isIndex())
                .filter(o -> StringUtils.isNotEmpty(o.getTableName()))
                .collect(Collectors.groupingBy(o -> o.getDatabaseName().orElse(""), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Turns the "" group key back into null.
     */
    private static String databaseName(String groupKey) {
        return groupKey.isEmpty() ? null : groupKey;
    }
}
