/*
 * Reads table, column, index and fragmentation metadata from a monitored SQL Server database and
 * turns the results into TableStatistics, TableColumn, TableIndex and IndexFragmentation objects.
 * Each reading method builds a SqlQuery from one of the SQL template constants, passes it through
 * SqlServerMonDbDaoSupport.buildInCatalogSql with the table's database name, and binds the schema
 * and table names or a bracketed object name as positional parameters. Those methods create a new
 * JdbcTemplate on the given DataSource for every call, and the class keeps no mutable state
 * between calls. Every query needs the ObjectName to carry a database name, because
 * getDatabaseName throws before any SQL runs when it is absent.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.SizeUnit;
import com.zaltadex.ignite.common.database.SqlServerColumnTypes;
import com.zaltadex.ignite.common.database.SqlServerDataType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.data.dao.SqlServerMonDbDaoSupport;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Overrides the protected query builders getTableColumnKeysQuery and getTableExistsQuery of
 * AbstractCurrentDefinitionsDaoImpl, and implements the statistics, column, index and
 * fragmentation reads directly with SQL Server catalog views and dynamic management views.
 */
public class SqlServerCurrentDefinitionsDaoImpl extends AbstractCurrentDefinitionsDaoImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerCurrentDefinitionsDaoImpl.class);

    /**
     * Takes schema then table as parameters and resolves the object id and the memory-optimized
     * flag in one lookup. Memory-optimized tables report their size from
     * sys.dm_db_xtp_table_memory_stats in KB, so 1024 converts it to bytes, and they are always
     * reported as unpartitioned. Disk tables sum 8 KB pages over index_id 0 or 1 (heap or
     * clustered index), so nonclustered indexes are not counted. For example, 100 pages gives 100
     * * 8 * 1024 = 819200 bytes, and a highest partition_number of 3 gives is_partitioned = 1.
     */
    @Language("SQL")
    private static final String TABLE_STATISTICS_SQL_2014_AND_ABOVE =
            "DECLARE @object_id int; " +
                    "DECLARE @in_memory_table int; " +
                    "SELECT @object_id = object_id, @in_memory_table = is_memory_optimized " +
                    "FROM sys.tables t WITH (NOLOCK) " +
                    "JOIN sys.schemas s WITH (NOLOCK) ON s.schema_id = t.schema_id " +
                    "WHERE s.name = ? AND t.name = ?; " +
                    "IF @in_memory_table = 1 " +
                    "  SELECT xs.memory_used_by_table_kb * 1024 AS table_size_bytes, " +
                    "    p.rows AS row_count, " +
                    "    0 AS is_partitioned " +
                    "  FROM sys.dm_db_xtp_table_memory_stats xs WITH (NOLOCK) " +
                    "  INNER JOIN sys.partitions p WITH (NOLOCK) ON p.object_id = xs.object_id " +
                    "  WHERE xs.object_id = @object_id " +
                    "  AND p.index_id = 0 " +
                    "ELSE " +
                    "  SELECT table_size_bytes, row_count, " +
                    "    CASE WHEN num_partitions > 1 THEN 1 ELSE 0 END AS is_partitioned " +
                    "  FROM ( " +
                    "    SELECT SUM(in_row_data_page_count + lob_used_page_count + row_overflow_used_page_count) * 8 * 1024 AS table_size_bytes, " +
                    "      SUM(row_count) AS row_count, " +
                    "      MAX(partition_number) AS num_partitions " +
                    "      FROM sys.dm_db_partition_stats ps WITH (NOLOCK) " +
                    "      WHERE ps.object_id = @object_id " +
                    "      AND index_id IN (0, 1) " +
                    "  ) ti";

    /**
     * Same disk-based aggregate as the newer query, but without the is_memory_optimized lookup.
     * Because it is a plain aggregate with no GROUP BY, it returns exactly one row even when the
     * table is not found, with NULL sums in that case.
     */
    @Language("SQL")
    private static final String TABLE_STATISTICS_SQL_2012_AND_BELOW =
            "DECLARE @object_id int; " +
                    "SELECT @object_id = object_id " +
                    "FROM sys.tables t WITH (NOLOCK) " +
                    "JOIN sys.schemas s WITH (NOLOCK) ON s.schema_id = t.schema_id " +
                    "WHERE s.name = ? and t.name = ?; " +
                    "SELECT table_size_bytes, row_count, " +
                    "  CASE WHEN num_partitions > 1 THEN 1 ELSE 0 END AS is_partitioned " +
                    "FROM ( " +
                    "  SELECT SUM(in_row_data_page_count + lob_used_page_count + row_overflow_used_page_count) * 8 * 1024 AS table_size_bytes, " +
                    "    SUM(row_count) AS row_count, " +
                    "    MAX(partition_number) AS num_partitions " +
                    "  FROM sys.dm_db_partition_stats ps WITH (NOLOCK) " +
                    "  WHERE ps.object_id = @object_id " +
                    "  AND index_id IN (0, 1) " +
                    ") ti";

    /**
     * Binds schema then table against INFORMATION_SCHEMA.COLUMNS. A scale of 0 is reported as
     * null, so an int column and a decimal(10,0) both carry no scale. Nullability is turned into 1
     * or 0 so that getBoolean can read it.
     */
    @Language("SQL")
    private static final String TABLE_COLUMNS_SQL =
            // get column names and types
            "select COLUMN_NAME as column_name, " +
                    "  DATA_TYPE as column_type, " +
                    // get the length for string types OR precision for numeric/datetime types (returns null for other types)
                    "  coalesce(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION) as column_type_length, " +
                    // get the scale for numeric types (returns null for other types)
                    "  case when NUMERIC_SCALE = 0 then null else NUMERIC_SCALE end as column_precision, " +
                    "  case when IS_NULLABLE = 'YES' then 1 else 0 end as is_nullable, " +
                    "  COLUMN_DEFAULT as column_default " +
                    "from INFORMATION_SCHEMA.COLUMNS with (nolock) " +
                    "where TABLE_SCHEMA = ? and TABLE_NAME = ?";

    /**
     * A primary key constraint contributes 1 and a foreign key contributes 2, so summing the
     * distinct values per column gives a bitmap. A column in both kinds of key sums to 3, a
     * foreign-key-only column sums to 2, and a column in neither does not appear at all.
     */
    @Language("SQL")
    private static final String TABLE_COLUMN_KEYS_SQL =
            "select column_name, sum(pkfk) as key_bitmap " +
                    // pull PK/FK data
                    "from ( " +
                    // only selecting distinct - fully qualified column names may not be unique
                    "  select distinct ccu.COLUMN_NAME as column_name, case when tc.CONSTRAINT_TYPE = 'PRIMARY KEY' then 1 else 2 end as pkfk " +
                    "  from INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc with (nolock) " +
                    "  join INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE ccu with (nolock) on tc.CONSTRAINT_NAME = ccu.CONSTRAINT_NAME " +
                    "  where tc.CONSTRAINT_TYPE in ('PRIMARY KEY', 'FOREIGN KEY') " +
                    "  and tc.TABLE_SCHEMA = ? " +
                    "  and tc.TABLE_NAME = ? " +
                    ") x " +
                    "group by column_name";

    /**
     * Has four placeholders, bound in order as object name, scan mode, object name and object
     * name. Only leaf-level (index_level 0) fragmentation is kept, averaged across partitions per
     * index_id. The left join from sys.indexes, filtered to type > 0 so heaps are left out, keeps
     * indexes that have no physical stats; their fragmentation comes back as NULL.
     */
    @Language("SQL")
    private static final String FRAGMENTATION_SQL =
            "WITH fragmentation AS ( " +
                    "  SELECT ips.index_id, AVG(ips.avg_fragmentation_in_percent) AS avg_fragmentation_in_percent " +
                    "  FROM sys.dm_db_index_physical_stats(DB_ID(), object_id(?), null, null, ?) ips " +
                    "  WHERE ips.index_level = 0 " +
                    "    AND database_id = DB_ID() " +
                    "    AND object_id = object_id(?) " +
                    "  GROUP BY ips.index_id " +
                    ") " +
                    "SELECT DISTINCT i.name AS index_name, fr.avg_fragmentation_in_percent AS fragmentation " +
                    "FROM ( " +
                    "  SELECT index_id, name " +
                    "  FROM sys.indexes WITH (NOLOCK) " +
                    "  WHERE object_id = object_id(?) " +
                    "  AND type > 0 " +
                    ") i " +
                    "LEFT JOIN fragmentation fr WITH (NOLOCK) ON fr.index_id = i.index_id";

    /**
     * Returns one row per index column. Placeholders are three object names (usage stats, space,
     * indexes) followed by catalog, schema and table for the INFORMATION_SCHEMA.COLUMNS join. The
     * single sys.dm_os_sys_info row is attached to every row by joining ON 1 = 1, which supplies
     * the server start time. Sizes are used pages times 8 KB summed over partitions. Ordering puts
     * the most recently used indexes first and key columns before included columns, in key order.
     */
    @Language("SQL") private static final String TABLE_INDEXES_SQL =
            "WITH index_stats AS ( " +
                    "  SELECT index_id, last_used_date  " +
                    "  FROM ( " +
                    "    SELECT index_id, " +
                    "      (SELECT MAX(v)  " +
                    "        FROM (  " +
                    "          VALUES (last_user_seek), (last_user_scan), (last_user_lookup)  " +
                    "        ) AS VALUE(v) " +
                    "      ) AS last_used_date " +
                    "    FROM sys.dm_db_index_usage_stats WITH (NOLOCK) " +
                    "    WHERE object_id = object_id(?) " +
                    "    AND database_id = DB_ID() " +
                    "  ) x " +
                    "), " +
                    "index_space AS ( " +
                    "  SELECT p.object_id, p.index_id, SUM(s.used_page_count) * 8 * 1024 AS index_size_bytes " +
                    "  FROM sys.partitions p WITH (NOLOCK) " +
                    "  LEFT JOIN sys.dm_db_partition_stats s WITH (NOLOCK) ON s.partition_id = p.partition_id " +
                    "    AND s.object_id = p.object_id " +
                    "    AND s.index_id = p.index_id " +
                    "    AND s.partition_number = p.partition_number " +
                    "  WHERE s.object_id = object_id(?) " +
                    "  GROUP BY p.object_id, p.index_id " +
                    ") " +
                    "SELECT DISTINCT i.index_id, " +
                    "  i.name AS index_name, " +
                    "  i.type_desc AS index_type, " +
                    "  i.is_unique, " +
                    "  i.is_disabled, " +
                    "  i.seconds_since_last_stats_update, " +
                    "  isp.index_size_bytes, " +
                    "  ic.key_ordinal as column_order, " +
                    "  ic.is_included_column, " +
                    "  ac.name AS column_name, " +
                    "  c.DATA_TYPE AS column_type, " +
                    // get the length for string types OR precision for numeric/datetime types (returns null for other types)
                    "  coalesce(c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION, c.DATETIME_PRECISION) AS column_type_length, " +
                    // get the scale for numeric types (returns null for other types)
                    "  CASE WHEN c.NUMERIC_SCALE = 0 then null else c.NUMERIC_SCALE END AS column_precision, " +
                    "  ac.is_nullable, " +
                    "  CASE WHEN ic.is_descending_key = 0 THEN 1 ELSE 0 END AS is_ascending, " +
                    // very defensive - for index used stats there are times when we don't have a value
                    "  coalesce(last_used_date, si.sqlserver_start_time) AS last_used_date, " +
                    // if we have the value this is straightforward, but if not calculate the difference in seconds between 'now' and when MSSQL was restarted
                    "  abs(datediff(second, coalesce(last_used_date, si.sqlserver_start_time), getdate())) AS seconds_since_last_used, " +
                    // we have the real last used date, as long as last used and start aren't equal...
                    "  CASE WHEN si.sqlserver_start_time = coalesce(last_used_date, si.sqlserver_start_time) THEN 0 ELSE 1 END AS used_since_startup " +
                    "FROM ( " +
                    "  SELECT object_id, index_id, type_desc, is_unique, is_disabled, name, " +
                    "    abs(datediff(second, STATS_DATE(object_id, index_id), getdate())) AS seconds_since_last_stats_update " +
                    "  FROM sys.indexes WITH (NOLOCK) " +
                    "  WHERE object_id = object_id(?) " +
                    "  AND type > 0 " +
                    ") i " +
                    "JOIN sys.index_columns ic WITH (NOLOCK) ON ic.object_id = i.object_id AND ic.index_id = i.index_id " +
                    "LEFT JOIN sys.all_columns ac WITH (NOLOCK) ON ic.column_id = ac.column_id AND ic.object_id = ac.object_id " +
                    "LEFT JOIN INFORMATION_SCHEMA.COLUMNS c WITH (NOLOCK) " +
                    "ON c.TABLE_CATALOG = ?  " +
                    "  AND c.TABLE_SCHEMA = ? " +
                    "  AND c.TABLE_NAME = ? " +
                    "  AND c.COLUMN_NAME = ac.name " +
                    "LEFT JOIN index_space isp WITH (NOLOCK) ON isp.object_id = i.object_id AND isp.index_id = i.index_id " +
                    "LEFT JOIN sys.dm_os_sys_info si WITH (NOLOCK) ON 1 = 1 " +
                    "LEFT JOIN index_stats us WITH (NOLOCK) ON us.index_id = i.index_id " +
                    "ORDER BY last_used_date DESC, index_name ASC, is_included_column ASC, column_order ASC, column_name ASC;";

    /**
     * Counts matching tables for schema then table; the count is 0 when the table does not exist.
     */
    @Language("SQL")
    private static final String TABLE_EXISTS_SQL =
            "SELECT count(1) FROM sys.tables t WITH (NOLOCK) INNER JOIN sys.schemas sch WITH (NOLOCK) ON t.schema_id = sch.schema_id " +
                    "WHERE sch.name = ? AND t.name = ?";

    /**
     * Runs the version-specific statistics query and maps its single result row; the table's
     * database name must be present in fqTableName.
     */
    @Override
    public TableStatistics getTableStatistics(DataSource dataSource,
                                              MonitoredDatabase monitoredDatabase,
                                              ObjectName fqTableName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableStatistics(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}])",
                dbType, monitoredDatabase, fqTableName);

        SqlQuery query = getTableStatisticsQuery(fqTableName, dataSource, monitoredDatabase);

        LOGGER.trace("getTableStatistics(query = [{}], monitoredDatabase = [{}], fqTableData = [{}])",
                query.getQuery(), monitoredDatabase, fqTableName);

        // queryForObject expects exactly one row, which the aggregate form of both queries always
        // produces.
        return new JdbcTemplate(dataSource).queryForObject(query.getQuery(), query.getParameters(),
                (rs, rowNum) -> {
                    // row_count is checked with getObject first because getLong turns SQL NULL
                    // into 0; an unknown row count stays null while a NULL size is read as 0.
                    Long rowCount = (rs.getObject("row_count") != null) ? rs.getLong("row_count") : null;
                    long sizeBytes = rs.getLong("table_size_bytes");
                    boolean isPartitioned = rs.getBoolean("is_partitioned");
                    return new TableStatistics(rowCount, sizeBytes, isPartitioned);
                }
        );
    }

    @Override
    public List<IndexFragmentation> getFragmentation(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTable, String scanningMode) {
        LOGGER.trace("getFragmentation(dataSource = [{}], monitoredDatabase = [{}], fqTable = [{}], " +
                        "scanningMode = [{}])", dataSource, monitoredDatabase, fqTable, scanningMode);

        // The bracketed object name is resolved by SQL Server's object_id(), so the same string is
        // bound to all three object_id placeholders.
        String objectName = getObjectName(fqTable);
        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(FRAGMENTATION_SQL, getDatabaseName(fqTable), dataSource,
                monitoredDatabase.getDatabaseType());
        // Argument order must match FRAGMENTATION_SQL: object name, scanning mode, then object
        // name twice.
        SqlQuery query = new SqlQuery(sql,
                objectName, scanningMode, objectName, objectName);

        // getDouble reads a NULL fragmentation (an index with no leaf-level stats) as 0.0.
        return new JdbcTemplate(dataSource).query(query.getQuery(), query.getParameters(),
                (rs, rowNum) ->
                        new IndexFragmentation(rs.getString("index_name"), rs.getDouble("fragmentation"))
        );
    }

    /**
     * SQL Server has no PostgreSQL extensions, so this implementation reports false for every
     * extension name.
     */
    @Override
    public boolean checkPGExtensionEnabled(DataSource dataSource, MonitoredDatabase monitoredDatabase, String extension) {
        return false;
    }

    /**
     * Returns the columns in the order the result set delivers them; schema defaults to an empty
     * string when absent.
     */
    @Override
    public List<TableColumn> getTableColumns(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableColumns(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}])",
                dbType, monitoredDatabase, fqTableName);

        SqlQuery query = getTableColumnsQuery(fqTableName, dataSource, monitoredDatabase);

        LOGGER.trace("getTableColumns(query = [{}], monitoredDatabase = [{}], fqTableData = [{}])",
                query.getQuery(), monitoredDatabase, fqTableName);

        JdbcTemplate template = new JdbcTemplate(dataSource);
        List<TableColumn> columns = new ArrayList<>();

        // The block lambda returns nothing, so it acts as a row callback that is invoked once per
        // row and appends to the local list. The length and scale arrive as strings and are parsed
        // with tryParseInt.
        template.query(query.getQuery(), query.getParameters(), rs -> {
            columns.add(new TableColumn(
                    rs.getString("column_name"),
                    getColumnType(rs.getString("column_type")),
                    NumberUtils.tryParseInt(rs.getString("column_type_length")),
                    NumberUtils.tryParseInt(rs.getString("column_precision")),
                    SizeUnit.UNSPECIFIED,
                    rs.getBoolean("is_nullable"),
                    rs.getString("column_default")));
        });

        return columns;
    }


    /**
     * Folds the per-column rows of TABLE_INDEXES_SQL into one TableIndex per index name. The list
     * keeps the order in which each index first appears, which follows the query's ORDER BY.
     */
    @Override
    public List<TableIndex> getTableIndexes(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTable) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableIndexes(dbType = [{}], fqTableName = [{}])", dbType, fqTable);

        SqlQuery query = getTableIndexQuery(fqTable, dataSource, dbType);

        LOGGER.trace("getTableIndexes(query=[{}], fqTable=[{}])", query.getQuery(), fqTable);
        // SQL Server and Azure SQL MI are the two types for which the used_since_startup column is
        // trusted.
        boolean isSqlServer = dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI;

        JdbcTemplate template = new JdbcTemplate(dataSource);
        List<TableIndex> indexList = new ArrayList<>();

        // each row holds one index column; rows of the same index are collected into one TableIndex
        template.query(query.getQuery(), query.getParameters(), rs -> {
            String indexName = rs.getString("index_name");

            TableIndex index;

            // The whole list is searched by name, so rows of one index do not have to be adjacent;
            // two indexes with the same name would be merged into one.
            Optional<TableIndex> matchedIndex = indexList.stream()
                    .filter(i -> i.getName().equals(indexName))
                    .findFirst();

            // either grab the existing index or create a new one if it hasn't been added yet
            if (matchedIndex.isPresent()) {
                index = matchedIndex.get();
            } else {
                // Index-level fields are read only from the first row seen for that index, and
                // later rows only add columns.
                index = new TableIndex(
                        indexName,
                        rs.getString("index_type"),
                        rs.getBoolean("is_unique"),
                        rs.getBoolean("is_disabled"));

                // set the index's properties from the current record (should be same for all records in index)
                index.setSize(rs.getLong("index_size_bytes"));
                // The value comes from DATEDIFF, which is an int and may be NULL, so it is read as
                // an Integer and then widened to long milliseconds. For example, an index unused
                // since a server start 3600 seconds ago gives 3600 * 1000L = 3600000 ms, with
                // used_since_startup 0.
                Integer secondsSinceLastUsed = (Integer) rs.getObject("seconds_since_last_used");
                index.setMillisSinceLastUsed(secondsSinceLastUsed != null ? 1000L * secondsSinceLastUsed : null);
                Integer secondsSinceLastStatsUpdate = (Integer) rs.getObject("seconds_since_last_stats_update");
                index.setMillisSinceLastStatsUpdate(secondsSinceLastStatsUpdate != null ? 1000L * secondsSinceLastStatsUpdate : null);
                // SQL Server and Azure SQL MI report it directly; otherwise it is derived from the last used time
                index.setUsedSinceStartup(isSqlServer ? rs.getBoolean("used_since_startup") : index.getMillisSinceLastUsed() != null);
                indexList.add(index);
            }

            // Included columns have no sort direction, so their ascending flag is passed as null
            // instead of the query's value.
            boolean includedColumn = rs.getBoolean("is_included_column");
            ColumnType type = getColumnType(rs.getString("column_type"));
            Integer length = NumberUtils.tryParseInt(rs.getString("column_type_length"));
            // Storage bytes are computed from the resolved type name and the parsed length, which
            // may be null.
            index.addColumn(new IndexColumn(
                    rs.getString("column_name"),
                    type,
                    length,
                    NumberUtils.tryParseInt(rs.getString("column_precision")),
                    SizeUnit.UNSPECIFIED,
                    rs.getBoolean("is_nullable"),
                    includedColumn ? null : rs.getBoolean("is_ascending"),
                    includedColumn,
                    getStorageBytes(type.getName(), length)));
        });

        return indexList;
    }

    /**
     * Unrecognised type names are not rejected; they become an unknown ColumnType that still
     * carries the original string.
     */
    private ColumnType getColumnType(String columnTypeStr) {
        return SqlServerColumnTypes.findType(columnTypeStr).orElseGet(() -> ColumnType.getUnknown(columnTypeStr));
    }

    /**
     * Delegates to SqlServerDataType with the type name and a length that may be null.
     */
    private int getStorageBytes(String columnType, Integer columnTypeLength) {
        return SqlServerDataType.getDataStorageBytes(columnType, columnTypeLength);
    }

    /**
     * Binds schema (empty when absent) and then table, matching the two placeholders of
     * TABLE_COLUMNS_SQL.
     */
    private SqlQuery getTableColumnsQuery(ObjectName fqTableName, DataSource dataSource, MonitoredDatabase monitoredDatabase) {
        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(TABLE_COLUMNS_SQL, getDatabaseName(fqTableName), dataSource,
                monitoredDatabase.getDatabaseType());
        return new SqlQuery(sql,
                fqTableName.getSchemaName().orElse(""),
                fqTableName.getTableName());
    }

    /**
     * Same binding as the columns query: schema or an empty string, then table name.
     */
    @Override
    protected SqlQuery getTableColumnKeysQuery(ObjectName fqTableName, DataSource dataSource, DatabaseType dbType) {
        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(TABLE_COLUMN_KEYS_SQL, getDatabaseName(fqTableName), dataSource, dbType);
        return new SqlQuery(sql,
                fqTableName.getSchemaName().orElse(""),
                fqTableName.getTableName());
    }

    /**
     * Picks the statistics query by major version, because sys.tables on SQL Server 2012 and
     * earlier has no is_memory_optimized column.
     */
    private SqlQuery getTableStatisticsQuery(ObjectName fqTableName, DataSource dataSource,
                                             MonitoredDatabase monitoredDatabase) {
        LOGGER.trace("getTableStatisticsQuery(dbType = [{}], fqTableName = [{}], version=[{}])",
                monitoredDatabase.getDatabaseType(), fqTableName, monitoredDatabase.getDatabaseVersion());
        // Major version 11 is SQL Server 2012, so 11 and below get the query without the
        // memory-optimized branch, and 12 and above get the one with it.
        boolean is2012OrOlder = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber() <= 11;
        LOGGER.trace("getTableStatisticsQuery(is2012orOlder = [{}])", is2012OrOlder);

        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(
                is2012OrOlder ? TABLE_STATISTICS_SQL_2012_AND_BELOW : TABLE_STATISTICS_SQL_2014_AND_ABOVE,
                getDatabaseName(fqTableName), dataSource, monitoredDatabase.getDatabaseType());
        return new SqlQuery(sql,
                fqTableName.getSchemaName().orElse(""),
                fqTableName.getTableName());
    }

    /**
     * Binds schema then table for TABLE_EXISTS_SQL; the result is a count rather than a boolean.
     */
    @Override
    protected SqlQuery getTableExistsQuery(ObjectName fqTableName, DataSource dataSource, MonitoredDatabase monitoredDatabase) {
        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(TABLE_EXISTS_SQL, getDatabaseName(fqTableName), dataSource,
                monitoredDatabase.getDatabaseType());
        return new SqlQuery(sql,
                fqTableName.getSchemaName().orElse(""),
                fqTableName.getTableName());
    }

    /**
     * Every query builder depends on this, so an ObjectName without a database name fails with
     * IllegalArgumentException before any SQL is built.
     */
    protected String getDatabaseName(ObjectName fqTableName) {
        return fqTableName.getDatabaseName().orElseThrow(() -> new IllegalArgumentException("Database name missing for table: " + fqTableName));
    }

    /**
     * Builds the six parameters for TABLE_INDEXES_SQL; the bare schema is used for the
     * INFORMATION_SCHEMA join, while object_id() receives the bracketed form.
     */
    protected SqlQuery getTableIndexQuery(ObjectName fqTableName, DataSource dataSource, DatabaseType dbType) {
        String sql = SqlServerMonDbDaoSupport.buildInCatalogSql(TABLE_INDEXES_SQL, getDatabaseName(fqTableName), dataSource, dbType);
        String objectName = getObjectName(fqTableName);
        // Order must match the placeholders: object name three times, then database, schema and
        // table.
        return new SqlQuery(sql,
                objectName, objectName, objectName,
                getDatabaseName(fqTableName), getSchemaName(fqTableName), fqTableName.getTableName());
    }

    /**
     * Produces the schema-qualified name given to SQL Server's object_id(); a missing or empty
     * schema yields the bare table name.
     */
    protected String getObjectName(ObjectName fqTableName) {
        String schemaNameSansBrackets = getSchemaName(fqTableName);
        if (StringUtils.isNotEmpty(schemaNameSansBrackets)) {
            // The schema is wrapped only when it neither starts with '[' nor ends with ']'. For
            // example, dbo with table orders gives [dbo].orders, while [dbo] is joined as it
            // stands, giving [dbo].orders as well.
            if (!schemaNameSansBrackets.startsWith("[") && !schemaNameSansBrackets.endsWith("]")) {
                return "[" + schemaNameSansBrackets + "]." + fqTableName.getTableName();
            } else {
                return schemaNameSansBrackets + "." + fqTableName.getTableName();
            }
        }
        return fqTableName.getTableName();
    }

    /**
     * An absent schema becomes an empty string, which the query builders bind as is and
     * getObjectName treats as no schema.
     */
    protected String getSchemaName(ObjectName fqTableName) {
        return fqTableName.getSchemaName().orElse("");
    }
}
