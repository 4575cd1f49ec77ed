/*
 * Finds which columns each index covers on a given set of ordinary PostgreSQL tables, by querying
 * the system catalogs. getIndexMap binds the caller's table names into TABLE_INDEXES_SQL and runs
 * it on a template built from the DataSource it is passed. It then folds each one-column row into
 * a list keyed by schema, table and index name.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.wizard.dao.PostgreSetupDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class PostgreSetupDaoImpl extends ThreadLocalDataSourceDao implements PostgreSetupDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSetupDaoImpl.class);

    /**
     * Each row is one column of one index on an ordinary table ('r'); the join to pg_tables
     * matches by table name and schema.
     */
    private final static String TABLE_INDEXES_SQL =
        " SELECT " +
            " t.relname as table_name, " +
            " i.relname as index_name, " +
            " a.attname as column_name, " +
            " tb.schemaname as schema_name " +
            " FROM " +
            " \tpg_index ix " +
            "\t\tinner join pg_indexes " +
            "\t\t\ton indexdef = pg_get_indexdef(ix.indexrelid) " +
            " \tinner join pg_class t " +
            " \t\ton ix.indrelid = t.oid " +
            "     inner join pg_tables tb " +
            "         on tb.tablename = t.relname " +
            "         and tb.schemaname = (select n.nspname from pg_namespace n where n.oid = t.relnamespace) " +
            " \tinner join pg_class i " +
            " \t\ton ix.indexrelid = i.oid " +
            " \tinner join pg_attribute a " +
            " \t\ton t.oid = a.attrelid and a.attnum = ANY(ix.indkey) " +
            " WHERE t.relkind = 'r' " +
            "       and tb.tablename in (:tableList) " +
            " GROUP BY " +
            "       t.relname, " +
            "       i.relname, " +
            "       tb.schemaname ,a.attname ORDER BY " +
            "       t.relname, " +
            "       i.relname ";

    /**
     * Builds a new template on each call, so the DataSource argument is used rather than any
     * thread-bound one. For example, rows (public, orders, orders_pk, id), (public, orders,
     * orders_ix, cust) and (public, orders, orders_ix, created) give {"public.orders.orders_pk":
     * [id], "public.orders.orders_ix": [cust, created]}.
     */
    @Override
    public Map<String, List<String>> getIndexMap(List<String> tableNames, DataSource source) {
        LOGGER.info("Get the list of indexes ..");
        Map<String, List<String>> indexMap = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        // The list is expanded into one bound placeholder per name inside the IN clause.
        params.put("tableList", tableNames);
        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(source);
        LOGGER.trace("indexdataMap query execution :{} ", TABLE_INDEXES_SQL);
        template.query(TABLE_INDEXES_SQL, params, resultSet -> {
            // JDBC column labels match without regard to case, so these upper-case labels find the
            // lower-case aliases in the query.
            String indexName = resultSet.getString("INDEX_NAME");
            String tableName = resultSet.getString("TABLE_NAME");
            String columnName = resultSet.getString("COLUMN_NAME");
            String schemaName = resultSet.getString("SCHEMA_NAME");
            // The key joins schema, table and index, so same-named indexes in different schemas
            // stay apart. Columns are appended in row order, which the ORDER BY fixes only by
            // table and index name.
            indexMap.computeIfAbsent(String.join(".", schemaName, tableName, indexName),
                    v ->
                            new ArrayList<>()
            ).add(columnName);
        });
        return indexMap;
    }
}
