/*
 * Supplies the index-definition query for Azure databases and inherits all other behaviour from
 * the SQL Server DAO it extends. The single statement returns index columns joined with each
 * index's size, its last user access time and the column's type details, all resolved from the one
 * table named by the ObjectName.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.DatabaseType;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;

public class AzureCurrentDefinitionsDaoImpl extends SqlServerCurrentDefinitionsDaoImpl {
    /**
     * Returns one row per column of each index whose type is above 0, so a three-column index
     * gives three rows that share its index fields. index_stats takes, per index in the current
     * database, the latest of the last user seek, scan and lookup times; MAX skips nulls, so one
     * set time is enough. index_space multiplies the summed used pages by 8 * 1024 (8 KB pages),
     * so 100 pages give 819200 bytes. column_type_length takes character length, else numeric
     * precision, else datetime precision. Rows are ordered most recently used index first, then by
     * index name, key columns before included ones, then by key ordinal.
     */
    @Language("SQL")
    private static final String TABLE_INDEXES_SQL = "" +
            "WITH index_stats AS (" +
            "   SELECT index_id, last_used_date " +
            "   FROM (" +
            "     SELECT index_id," +
            "       (SELECT MAX(v)" +
            "          FROM (" +
            "            VALUES (last_user_seek), (last_user_scan), (last_user_lookup)" +
            "          ) AS VALUE(v)" +
            "       ) AS last_used_date" +
            "     FROM sys.dm_db_index_usage_stats WITH (NOLOCK)" +
            "     WHERE object_id = object_id(?)" +
            "     AND database_id = DB_ID()" +
            "   ) x " +
            "), " +
            "index_space AS (" +
            "   SELECT p.object_id, p.index_id, SUM(s.used_page_count) * 8 * 1024 AS index_size_bytes" +
            "   FROM sys.partitions p WITH (NOLOCK)" +
            "   LEFT JOIN sys.dm_db_partition_stats s WITH (NOLOCK) ON s.partition_id = p.partition_id" +
            "     AND s.object_id = p.object_id" +
            "     AND s.index_id = p.index_id" +
            "     AND s.partition_number = p.partition_number" +
            "   WHERE s.object_id = object_id(?)" +
            "   GROUP BY p.object_id, p.index_id " +
            ") " +
            "SELECT DISTINCT i.index_id," +
            "   i.name AS index_name," +
            "   i.type_desc AS index_type," +
            "   i.is_unique," +
            "   i.is_disabled," +
            "   i.seconds_since_last_stats_update," +
            "   isp.index_size_bytes," +
            "   ic.key_ordinal as column_order," +
            "   ac.name AS column_name," +
            "   c.DATA_TYPE AS column_type," +
            "   coalesce(c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION, c.DATETIME_PRECISION) AS column_type_length," +
            "   CASE WHEN c.NUMERIC_SCALE = 0 THEN NULL ELSE c.NUMERIC_SCALE END AS column_precision," +
            "   ac.is_nullable," +
            "   CASE WHEN ic.is_descending_key = 0 THEN 1 ELSE 0 END AS is_ascending," +
            "   ic.is_included_column," +
            "   last_used_date AS last_used_date," +
            "   abs(datediff(second, last_used_date, getdate())) AS seconds_since_last_used " +
            "FROM (" +
            "   SELECT object_id, index_id, type_desc, is_unique, is_disabled, name," +
            "     abs(datediff(second, STATS_DATE(object_id, index_id), getdate())) AS seconds_since_last_stats_update" +
            "   FROM sys.indexes WITH (NOLOCK)" +
            "   WHERE object_id = object_id(?)" +
            "   AND type > 0 " +
            ") i " +
            "JOIN sys.index_columns ic WITH (NOLOCK) ON ic.object_id = i.object_id AND ic.index_id = i.index_id " +
            "LEFT JOIN sys.all_columns ac WITH (NOLOCK) ON ic.column_id = ac.column_id AND ic.object_id = ac.object_id " +
            "LEFT JOIN INFORMATION_SCHEMA.COLUMNS c WITH (NOLOCK) ON c.TABLE_CATALOG = ? " +
            "   AND c.TABLE_SCHEMA = ?" +
            "   AND c.TABLE_NAME = ?" +
            "   AND c.COLUMN_NAME = ac.name " +
            "LEFT JOIN index_space isp WITH (NOLOCK) ON isp.object_id = i.object_id AND isp.index_id = i.index_id " +
            "LEFT JOIN index_stats us WITH (NOLOCK) ON us.index_id = i.index_id " +
            "ORDER BY last_used_date DESC, index_name ASC, is_included_column ASC, column_order ASC, column_name ASC;";

    @Override
    protected SqlQuery getTableIndexQuery(ObjectName objectName, DataSource dataSource, DatabaseType dbType) {
        String fqTableName = getObjectName(objectName);
        // Binds six placeholders in order: the fully qualified name for each of the three
        // object_id(?) calls, then the database, schema and table name for the
        // INFORMATION_SCHEMA.COLUMNS join, which matches type details by column name.
        return new SqlQuery(TABLE_INDEXES_SQL, fqTableName, fqTableName, fqTableName, getDatabaseName(objectName), getSchemaName(objectName), objectName.getTableName());
    }
}
