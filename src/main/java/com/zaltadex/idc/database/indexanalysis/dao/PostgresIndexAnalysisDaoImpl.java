/*
 * Reads PostgreSQL catalog and statistics views for index analysis: table sizes with live row
 * counts, index sizes with estimated tuple counts, the columns each index covers, and per-table
 * insert, update and delete counters used as churn. Each query method turns the requested names
 * into an OR-chain of schema/name predicates, collecting bind values in the same order as the
 * placeholders. It then runs the SQL through a new JdbcTemplate built on the DataSource the caller
 * passes in. getTableSizes and getIndexSizes share ObjectRowMapper, whose flag decides whether an
 * INDEX_NAME column is read.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.database.util.sqlquery.SqlQueryBuilder;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PostgresIndexAnalysisDaoImpl  extends JdbcDaoSupport implements PostgresIndexAnalysisDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresIndexAnalysisDaoImpl.class);

    private Integer databaseId;
    private IgniteParameterService parameterService;

    
    public void setDatabaseId(Integer databaseId) {
        this.databaseId= databaseId;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public List<ObjectName> getTableNamesForIndex(List<PlanStepData> indexNames) {
        return null;
    }

    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> tableNames, DataSource configDataSource) {
        SqlQueryBuilder sqlQueryBuilder  = new SqlQueryBuilder();


        // pg_class is joined to pg_stat_all_tables by oid. Size is pg_relation_size in bytes,
        // integer-divided by 1024, so 10000 bytes reports 9 KB. The row count is the n_live_tup
        // statistics estimate. The "where (" opened here is closed by the ")" appended after the
        // loop.
        sqlQueryBuilder.appendQuery("select current_database() as DATABASE_NAME,"
                + "pgtbl.schemaname as SCHEMA_NAME, c.relname as TABLE_NAME, "
                + "pg_relation_size(c.oid)/1024 as SIZE_IN_KB , pgtbl.n_live_tup as ROW_COUNT "
                + "from pg_class c inner join pg_stat_all_tables pgtbl on pgtbl.relid = c.oid "
                + "where (");

        // The flag keeps the " or " separator off the first predicate, so two tables give "(p1) or
        // (p2)". An absent schema is bound as an empty string rather than dropping the schema
        // condition.
        boolean first = true;
        for(ObjectName objectName : tableNames) {
            sqlQueryBuilder.appendQuery("(pgtbl.schemaname = ? and pgtbl.relname = ?)",
              (first==true)?"":" or ",
              List.of(objectName.getSchemaName().orElse(""), objectName.getTableName())
            );        
            first=false;
        }

        sqlQueryBuilder.appendQuery(")");

        Optional<SqlQuery> optionalSqlQuery = sqlQueryBuilder.build();
        SqlQuery sqlQuery = optionalSqlQuery.orElse(null) ;
        
        // The guard keeps the loggable SQL string from being built unless trace logging is on.
        if( LOGGER.isTraceEnabled())  {
            String loggableSql = SQLUtils.getSqlString(sqlQuery.getQuery(), null, DatabaseType.POSTGRESQL);
            LOGGER.trace("Table Sizes (Postgres): {} ", loggableSql);
        }
        // ObjectRowMapper(true) skips INDEX_NAME, which this query does not select. The parameters
        // are bound in the order the builder collected them.
        return new JdbcTemplate(configDataSource).query(sqlQuery.getQuery(), new ObjectRowMapper(true), sqlQuery.getParameters());
    }

    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames, DataSource configDataSource) {
        // convert index names to a search clause, collecting the bind values in order
        List<Object> params = new ArrayList<>();

        // Only index entries that have an index name become predicates. The map step adds two bind
        // values per predicate as a side effect, so on this sequential stream the params list
        // stays aligned with the "?" placeholders in the joined clause.
        String clause = indexNames.stream()
        .filter(ObjectName::isIndex)
        .filter(p -> p.getIndexName().isPresent())
        .map(p -> {
            params.add(p.getSchemaName().orElse(""));
            params.add(p.getIndexName().get());
            // The value bound to i.relname is the index name, while t is the indexed table and i
            // is the index.
            return "(tb.schemaname = ? and i.relname = ?)";
        })
        .collect(Collectors.joining(" or "));

        // When no entry qualifies, no query is run and an empty list is returned.
        if (!clause.isEmpty()) {

            StringBuilder sb = new StringBuilder();

            // Selects the DATABASE_NAME, SCHEMA_NAME, TABLE_NAME, INDEX_NAME, SIZE_IN_KB and ROW_COUNT
            // columns that ObjectRowMapper reads.
            sb.append(" select current_database() as DATABASE_NAME, tb.schemaname as SCHEMA_NAME, t.relname as TABLE_NAME, i.relname as INDEX_NAME, pg_relation_size(ix.indexrelid)/1024 as SIZE_IN_KB, i.reltuples::bigint as ROW_COUNT")
            .append(" from  pg_index ix"
                + " inner join pg_indexes on indexdef = pg_get_indexdef(ix.indexrelid)"
                + " inner join pg_stat_all_indexes aix on aix.indexrelid = ix.indexrelid"
                + " inner join pg_class t on ix.indrelid = t.oid"
                + " inner join pg_class i on ix.indexrelid = i.oid"
                + " inner join pg_tables tb on tb.tablename = t.relname and tb.schemaname = (select nspname from pg_namespace where oid = t.relnamespace)")
            .append(" where t.relkind = 'r'")
            .append(" and ( ").append(clause).append(" ) ");
            sb.append("order by t.relname, i.relname");

            if( LOGGER.isTraceEnabled())  {
                String loggableSql = SQLUtils.getSqlString(sb.toString(), params.toArray(), DatabaseType.POSTGRESQL);
                LOGGER.trace("Index Sizes (PostgreSql):{}", loggableSql);
            }

            // ObjectRowMapper(false) also reads INDEX_NAME. Each row's TABLE_NAME is the indexed
            // table and INDEX_NAME is the index itself.
            return new JdbcTemplate(configDataSource).query(sb.toString(), new ObjectRowMapper(false), params.toArray());
        } else {
            return Collections.emptyList();
        }

    }

    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> tableNames, DataSource configDataSource) {
        Map<String, List<String>> indexMap = new HashMap<>();
        // Only table entries are kept, and entries with an empty table name are filtered out
        // below. Two bind values are added per predicate, in placeholder order.
        List<ObjectName> tables = tableNames.stream().filter(ObjectName::isTable).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String clause = tables.stream()
        .filter(p -> !p.getTableName().isEmpty())
        .map(p -> {
            params.add(p.getSchemaName().orElse(""));
            params.add(p.getTableName());
            return "(tb.schemaname = ? and t.relname = ?)";
        })
        .collect(Collectors.joining(" or "));

        if (!clause.isEmpty()) {
        
            // pg_attribute rows are joined where attnum is one of the index's indkey entries. The
            // GROUP BY on table, index and schema folds them back to one row per index, with
            // array_agg joining the column names using ", ".
            sb.append(" SELECT t.relname as TABLE_NAME, i.relname as INDEX_NAME, array_to_string(array_agg(a.attname), ', ') as COLUMN_NAMES, tb.schemaname as SCHEMA_NAME ")
                .append(" FROM"
                    + "   pg_index ix "
                    + "    inner join pg_indexes "
                    + "     on indexdef = pg_get_indexdef(ix.indexrelid)"
                    + "    inner join pg_class t "
                    + "     on ix.indrelid = t.oid"
                    + "    inner join pg_tables tb "
                    + "     on tb.tablename = t.relname and tb.schemaname = (select nspname from pg_namespace where oid = t.relnamespace)"
                    + "    inner join pg_class i "
                    + "     on ix.indexrelid = i.oid"
                    + "    inner join pg_attribute a "
                    + "     on t.oid = a.attrelid and a.attnum = ANY(ix.indkey)  ")
                .append(" WHERE t.relkind = 'r' ")
                .append(" and ( ").append(clause).append(" ) ")
                .append(" GROUP BY "
                    + "    t.relname, "
                    + "    i.relname, "
                    + "    tb.schemaname")
                .append(" ORDER BY "
                    + "    t.relname, "
                    + "    i.relname");

            if( LOGGER.isTraceEnabled())  {
                String loggableSql = SQLUtils.getSqlString(sb.toString(), params.toArray(), DatabaseType.POSTGRESQL);
                LOGGER.trace("Index name list query (PostgreSql): {} ", loggableSql);
            }

            // The extractor walks the whole result set into one map instead of mapping row by row,
            // so rows can be grouped by a composite key.
            indexMap = new JdbcTemplate(configDataSource).query(sb.toString(), new ResultSetExtractor<Map<String, List<String>>>() {
                @Override
                public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
                    Map<String, List<String>> results = new HashMap<>();
                    while (rs.next()) {
                        String indexName = rs.getString("INDEX_NAME");
                        String tableName = rs.getString("TABLE_NAME");
                        String schemaName = rs.getString("SCHEMA_NAME");
                        String columnName = rs.getString("COLUMN_NAMES");
                        // The key is schema.table.index, for example "public.orders.orders_pkey".
                        // Because the query groups by those three columns, each key normally
                        // receives a single string such as "customer_id, created_at".
                        List<String> columns = results.computeIfAbsent(String.join(".",schemaName, tableName, indexName), columnList -> new ArrayList<>()) ;
                        columns.add(columnName);
                    }
                    return results;
                }
            }, params.toArray());
        } else {
            // With no usable table names, the query is skipped and an immutable empty map is
            // returned, so callers cannot add to it.
            indexMap = Collections.emptyMap();
        }
        return indexMap;
    }

    @Override
    public List<ChurnData> getTableChurn(List<TableObject> tables, DataSource configDataSource) {
        LOGGER.trace("getTableChurn: {}", tables);
        List<ChurnData> churnDataList;

        // A null or empty list short-circuits to an empty result without touching the database.
        if (tables == null || tables.isEmpty()) {
            churnDataList = Collections.emptyList();
        } else {
            Map<String, Long> fqIdMap = new HashMap<>();

            // Build query to lookup churn data using fully qualified table names
            StringBuilder tableClause = new StringBuilder();
            List<Object> params = new ArrayList();

            for (TableObject table : tables) {
                // Tables missing either a schema or a table name are skipped without any message
                // and get no fqId entry.
                if (StringUtils.isNotEmpty(table.getSchema()) && StringUtils.isNotEmpty(table.getTable())) {
                    tableClause.append((tableClause.length() == 0)?"":"or ")
                        .append("(ns.nspname =  ? AND c.relname = ?) ");

                    params.add(table.getSchema());
                    params.add(table.getTable());
                    // The fully qualified name is built with a null database so the mapper can
                    // rebuild the same key from the returned owner and table. That lets it recover
                    // the caller's fqId for each row.
                    fqIdMap.put(IndexAnalysisUtils.getFullyQualifiedTableName(null, table.getSchema(), table.getTable()), table.getFqId());
                }
            }

            StringBuilder sql = new StringBuilder();
            // Partition and subpartition columns are selected as NULL so the rows fit the
            // ChurnData shape. The insert, update and delete figures come from
            // pg_stat_get_tuples_* and are cumulative since the last statistics reset, not per
            // interval. pg_stat_user_tables leaves out system tables.
            sql.append("SELECT ns.nspname AS table_owner, c.relname AS table_name, NULL AS partition_name, NULL AS subpartition_name, ")
                .append("st.n_live_tup AS num_rows, pg_stat_get_tuples_inserted(c.oid) AS inserts, ")
                .append("pg_stat_get_tuples_updated(c.oid) AS updates, pg_stat_get_tuples_deleted(c.oid) AS deletes ")
                .append("FROM pg_class c JOIN pg_namespace ns ON ns.oid = c.relnamespace "
                    + "JOIN pg_stat_user_tables st ON c.oid = st.relid ")
                .append("where (").append(tableClause).append(") ");

            if( LOGGER.isTraceEnabled())  {
                LOGGER.trace(SQLUtils.getSqlString(sql.toString(),params.toArray(), DatabaseType.POSTGRESQL));
            }

            // This local class captures fqIdMap, which is only filled before the query runs.
            class ChurnMapper implements RowMapper<ChurnData> {

                @Override
                public ChurnData mapRow(ResultSet rs, int i) throws SQLException {
                    // The SQL aliases are lower case. Lookups by upper-case label still resolve
                    // because JDBC column labels are matched case-insensitively.
                    String tableOwner = rs.getString("TABLE_OWNER");
                    String tableName = rs.getString("TABLE_NAME");
                    String partitionName = rs.getString("PARTITION_NAME");
                    String subpartitionName = rs.getString("SUBPARTITION_NAME");

                    long numRows = rs.getLong("NUM_ROWS");
                    long inserts = rs.getLong("INSERTS");
                    long updates = rs.getLong("UPDATES");
                    long deletes = rs.getLong("DELETES");
    
                    ObjectName table = new ObjectName(null, tableOwner, tableName, null) ;
                    // A returned table whose name key was not stored at the put above gets a null
                    // fqId.
                    Long fqId = fqIdMap.get(IndexAnalysisUtils.getFullyQualifiedTableName(null, tableOwner, tableName));

                    return new ChurnData(fqId, table, partitionName, subpartitionName, numRows, inserts, updates, deletes);
                }            
            }
            churnDataList = new JdbcTemplate(configDataSource).query(sql.toString(), new ChurnMapper(), params.toArray());
            LOGGER.trace("churnResults: {}", churnDataList);
        }   

        return churnDataList;
    }

    //
    // Maps resultSets to ObjectData using table oriented column names. 
    //
    private static class ObjectRowMapper implements RowMapper<ObjectData> {

        /**
         * This is true for table-size queries, which have no INDEX_NAME column; reading that
         * column there would throw an SQLException.
         */
        final boolean tables;
        ObjectRowMapper(boolean isTables) {
            this.tables = isTables;
        }
        
        @Override
        public ObjectData mapRow(ResultSet rs, int i) throws SQLException {
            String schemaName = rs.getString("SCHEMA_NAME");
            // TABLE_NAME holds the table in both queries. For index rows, the index itself comes
            // through indexName.
            String objectName = rs.getString("TABLE_NAME");
            String databaseName = rs.getString("DATABASE_NAME");
            long sizeInKb = rs.getLong("SIZE_IN_KB");
            long rowCount   = rs.getLong("ROW_COUNT");
            String indexName = tables ? null : rs.getString("INDEX_NAME");

            return new ObjectData(databaseName, schemaName, objectName, indexName, rowCount, sizeInKb);
        }

    }

    public void setPostgresQueryTimeout(final int queryTimeoutInSeconds) {
        // The timeout is applied to the template held by JdbcDaoSupport. That template exists only
        // once a DataSource or JdbcTemplate has been set on this DAO.
        this.getJdbcTemplate().setQueryTimeout(queryTimeoutInSeconds);
    }


}
