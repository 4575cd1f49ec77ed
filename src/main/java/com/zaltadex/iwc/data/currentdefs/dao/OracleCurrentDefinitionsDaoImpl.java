/*
 * Reads Oracle data-dictionary views to describe one table: its statistics and segment size, its
 * columns, and its indexes with their columns, sizes and last-use data. The query methods each
 * build a new JdbcTemplate over the given DataSource. They bind the schema name, or an empty
 * string when it is absent, and the table name, then map rows into domain objects. Column and
 * index rows use the same column aliases, so the private type, size, scale and unit helpers serve
 * both. Table statistics needs two queries in a fixed order, because the second is keyed by a
 * segment name the first returns.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.OracleColumnTypes;
import com.zaltadex.ignite.common.database.OracleDataType;
import com.zaltadex.ignite.common.database.SizeUnit;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.domain.ObjectWrapper;
import com.zaltadex.iwc.utils.NumberUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class OracleCurrentDefinitionsDaoImpl extends AbstractCurrentDefinitionsDaoImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleCurrentDefinitionsDaoImpl.class);
    /**
     * Subtracting two dates yields days, and multiplying by 86400000 gives milliseconds; for
     * example, 0.5 days becomes 43200000. The LEFT JOINs keep the table row when it has no primary
     * key or no tablespace match.
     */
    @Language("SQL")
    private static final String TABLE_STATISTICS_SQL =
        "SELECT CASE WHEN t.iot_type = 'IOT' THEN c.constraint_name ELSE t.table_name END AS segment_name,   "
            + "t.num_rows AS row_count,   cast((sysdate - last_analyzed) * 86400000 AS integer) AS millis_since_last_update,   "
            + "CASE WHEN partitioned = 'YES' THEN 1 ELSE 0 END AS is_partitioned,   t.blocks,   ts.block_size AS block_size_bytes "
            + "FROM dba_tables t LEFT JOIN dba_constraints c ON c.owner = t.owner   AND c.table_name = t.table_name   "
            + "AND c.constraint_type = 'P' LEFT JOIN dba_tablespaces ts ON ts.tablespace_name = t.tablespace_name WHERE t.owner = ? AND t.table_name = ?";
    /**
     * Sums bytes over table, partition and subpartition segments. The outer nvl turns an empty sum
     * into 0, so the aggregate still returns one row when no segment matches.
     */
    @Language("SQL")
    private static final String TABLE_STATISTICS_SEGMENT_SQL =
        "SELECT nvl(sum(nvl(bytes, 0)), 0) num_bytes FROM dba_segments WHERE owner = ? AND segment_name = ? "
            + "AND segment_type IN ('TABLE', 'TABLE PARTITION', 'TABLE SUBPARTITION')";
    /**
     * Ordering by COLUMN_ID keeps the declared column order. CHAR_LENGTH and CHAR_USED feed the
     * size and unit helpers for character columns.
     */
    @Language("SQL")
    private static final String TABLE_COLUMNS_SQL =
        "select tc.COLUMN_NAME as column_name,   tc.DATA_TYPE as column_type,   tc.DATA_LENGTH as column_type_length,   "
            + "tc.DATA_PRECISION as column_precision,   tc.DATA_SCALE as column_scale,   tc.CHAR_LENGTH as char_length,   "
            + "tc.CHAR_USED as char_used,   case when tc.NULLABLE = 'Y' then 1 else 0 end as is_nullable,   tc.DATA_DEFAULT as column_default,   "
            + "tc.NUM_DISTINCT as distinct_values from DBA_TAB_COLUMNS tc  where tc.OWNER = ? and tc.TABLE_NAME = ? order by tc.COLUMN_ID";
    /**
     * Each distinct column/constraint-type pair scores 1 for a primary key and 2 for a foreign
     * key, and the sum is the key bitmap: 1 means PK only, 2 means FK only, 3 means both. DISTINCT
     * keeps a column in two foreign keys at 2 instead of 4. Only enabled constraints count.
     */
    @Language("SQL")
    private static final String TABLE_COLUMN_KEYS_SQL =
        "SELECT column_name, sum(pkfk) AS key_bitmap FROM (   SELECT DISTINCT col.column_name, CASE WHEN c.constraint_type = 'P' THEN 1 ELSE 2 END AS pkfk   "
            + "FROM dba_constraints c   JOIN dba_cons_columns col ON col.owner = c.owner     AND col.table_name = c.table_name     AND col.constraint_name = c.constraint_name   "
            + "WHERE c.owner = ?   AND c.table_name = ?   AND c.constraint_type IN ('P', 'R')   AND c.status = 'ENABLED' ) k GROUP BY column_name";
    /**
     * Returns one row per index column, ordered by index name and column position, so columns are
     * added to each index in key order. Expression text comes from dba_ind_expressions. Type
     * fields stay null when no matching table column exists, and is_ascending is 1 only when
     * descend is 'ASC'.
     */
    @Language("SQL")
    private static final String TABLE_INDEXES_SQL =
        "SELECT ix.owner,   ix.index_name,   ix.index_type,   cast((sysdate - ix.last_analyzed) * 86400000 AS integer) AS millis_since_last_update,   "
            + "CASE WHEN ix.uniqueness = 'UNIQUE' THEN 1 ELSE 0 END AS is_unique,   ic.column_position,   ie.column_expression,   ic.column_name,   "
            + "tc.data_type AS column_type,   tc.data_length AS column_type_length,   tc.data_precision AS column_precision,   tc.data_scale AS column_scale,   "
            + "tc.char_length as char_length,   tc.char_used as char_used,   CASE WHEN tc.nullable = 'Y' THEN 1 ELSE 0 END AS is_nullable,   CASE WHEN ic.descend  ="
            + " 'ASC' THEN 1 ELSE 0 END AS is_ascending FROM (   SELECT owner, index_name, index_type, last_analyzed, uniqueness   FROM dba_indexes   "
            + "WHERE table_owner = ?   AND table_name = ? ) ix INNER JOIN dba_ind_columns ic ON ic.index_name = ix.index_name   AND ic.index_owner = ix.owner "
            + "LEFT JOIN dba_tab_columns tc ON tc.owner = ic.table_owner   AND tc.table_name = ic.table_name   AND tc.column_name = ic.column_name "
            + "LEFT JOIN dba_ind_expressions ie ON ic.index_owner = ie.index_owner   AND ic.index_name = ie.index_name   AND ic.column_position = ie.column_position "
            + "ORDER BY ix.index_name, ic.column_position";
    /**
     * Grouping means an index with no segment returns no row, so its size is then never set.
     */
    @Language("SQL")
    private static final String TABLE_INDEX_DETAILS_SQL =
        "SELECT sg.owner,   sg.segment_name,   sum(sg.bytes) AS index_size_bytes FROM dba_segments sg "
            + "WHERE owner = ? AND segment_name = ? AND sg.segment_type IN ('INDEX', 'INDEX PARTITION', 'INDEX SUBPARTITION') "
            + "GROUP BY sg.owner, sg.segment_name";
    /**
     * count(1) returns exactly one row whether or not the table exists.
     */
    @Language("SQL")
    private static final String TABLE_EXISTS_SQL = "select count(1) from dba_tables where owner = ? and table_name = ?";

    @Override
    protected SqlQuery getTableColumnKeysQuery(ObjectName fqTableName, DataSource jdbcDataSource, DatabaseType dbType) {
      // Binds schema and table in the order TABLE_COLUMN_KEYS_SQL expects, with an empty schema
      // when none is given.
      return new SqlQuery(TABLE_COLUMN_KEYS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
    }

    @Override
    protected SqlQuery getTableExistsQuery(ObjectName fqTableName, DataSource jdbcDataSource,
                                           MonitoredDatabase monitoredDatabase) {
      return new SqlQuery(TABLE_EXISTS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
    }

    @Override
    public TableStatistics getTableStatistics(
            DataSource jdbcDataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableStatistics(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}], query = [{}])", dbType, monitoredDatabase,
                fqTableName, TABLE_STATISTICS_SQL);
        JdbcTemplate template = new JdbcTemplate(jdbcDataSource);
        // segment name holding the table data (the primary key constraint for index-organized tables)
        ObjectWrapper<String> table = new ObjectWrapper<>();
        // queryForObject expects exactly one row; an unknown table makes Spring throw instead of
        // returning null. The segment name is passed out through ObjectWrapper because a lambda
        // cannot assign a local variable.
        TableStatistics stats = template.queryForObject(TABLE_STATISTICS_SQL,
                new Object[]{fqTableName.getSchemaName().orElse(""), fqTableName.getTableName()},
            (rs, rowNum) -> {
                // Keeps a null row count as null rather than 0, since getLong would turn SQL NULL
                // into 0.
                Long rowCount = rs.getObject("row_count")!=null?rs.getLong("row_count"):null;
                // Unlike the row count, a missing last_analyzed reads as 0 here because getLong
                // maps NULL to 0.
                Long millisSinceLastStatsUpdate = rs.getLong("millis_since_last_update");
                boolean isPartitioned = rs.getBoolean("is_partitioned");
                Long blocks = rs.getLong("blocks");
                Long blockSizeBytes = rs.getLong("block_size_bytes");
                table.setValue(rs.getString("segment_name"));
                return new TableStatistics(rowCount, blocks, blockSizeBytes, millisSinceLastStatsUpdate, isPartitioned);
            });
        LOGGER.trace("getTableStatistics(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}], query = [{}])", dbType, monitoredDatabase,
                fqTableName, TABLE_STATISTICS_SEGMENT_SQL);
        // Must run after the statistics query because it binds the segment name captured there.
        // The handler runs once, for the single aggregate row.
        template.query(TABLE_STATISTICS_SEGMENT_SQL, new Object[]{fqTableName.getSchemaName().orElse(""), table.getValue()},
            (RowCallbackHandler) rs -> stats.setSize(rs.getLong("num_bytes")));
        return stats;
    }

    @Override
    public List<TableColumn> getTableColumns(
            DataSource jdbcDataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableColumns(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}])", dbType, monitoredDatabase, fqTableName);
        SqlQuery query = new SqlQuery(TABLE_COLUMNS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
        LOGGER.trace("getTableColumns(query = [{}], monitoredDatabase = [{}], fqTableData = [{}])", query.getQuery(), monitoredDatabase,
                fqTableName);
        JdbcTemplate template = new JdbcTemplate(jdbcDataSource);
        List<TableColumn> cols = new ArrayList<>();
        template.query(query.getQuery(), query.getParameters(),
            (RowCallbackHandler) rs -> {
                // Resolves the type first because size and scale depend on it.
                ColumnType columnType = getColumnType(rs.getString("column_type"));

                // A NULL distinct-value count reaches TableColumn as 0 through getLong.
                cols.add(new TableColumn(rs.getString("column_name"), columnType, getSize(columnType, rs),
                    getScale(columnType, rs), getSizeUnit(rs), rs.getBoolean("is_nullable"),
                    rs.getString("column_default"), rs.getLong("distinct_values")));
            });
        return cols;
    }

    @SuppressWarnings("squid:S1192")
    @Override
    public List<TableIndex> getTableIndexes(DataSource jdbcDataSource, MonitoredDatabase monitoredDatabase,
                                            ObjectName fqTableName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("getTableIndexes(dbType = [{}], fqTableName = [{}], query = [{}])", dbType, fqTableName, TABLE_INDEXES_SQL);
        List<TableIndex> indexes = new ArrayList<>();
        JdbcTemplate template = new JdbcTemplate(jdbcDataSource);
        template.query(TABLE_INDEXES_SQL, new Object[]{fqTableName.getSchemaName().orElse(""), fqTableName.getTableName()},
            (RowCallbackHandler) rs -> {
                String colExpression = rs.getString("column_expression");
                String indexName = rs.getString("index_name");
                // Finds an index already built from earlier rows by name. The first row of each
                // index supplies its type, uniqueness, owner and statistics age.
                Optional<TableIndex> currentIdx = indexes.stream().filter(i -> i.getName().equals(indexName)).findFirst();
                TableIndex idx;
                if (currentIdx.isPresent()) {
                    idx = currentIdx.get();
                } else {
                    idx = new TableIndex(indexName, rs.getString("index_type"), rs.getBoolean("is_unique"));
                    idx.setOwner(rs.getString("owner"));
                    idx.setMillisSinceLastStatsUpdate(rs.getLong("millis_since_last_update"));
                    indexes.add(idx);
                }
                ColumnType columnType = getColumnType(rs.getString("column_type"));
              // Storage bytes use the byte length for character types, while the displayed size
              // uses the character length. For example, a VARCHAR2 with char_length 10 and
              // data_length 40 shows size 10 and computes storage from 40.
              Integer dataLength =
                        isCharDataType(columnType) ? NumberUtils.tryParseInt(rs.getString("column_type_length")) :
                                getSize(columnType,
                        rs);
                // Strips double quotes from expression text, so UPPER("NAME") becomes UPPER(NAME);
                // plain columns use their column name.
                idx.addColumn(new IndexColumn(colExpression != null ? colExpression.replaceAll("\"", "") : rs.getString("column_name"),
                    columnType, getSize(columnType, rs), getScale(columnType, rs), getSizeUnit(rs), rs.getBoolean("is_nullable"),
                    rs.getBoolean("is_ascending"), getStorageBytes(columnType.getName(), dataLength)));
            });
        // Runs one size query per index and binds the owner read from dba_indexes, not the table's
        // schema.
        for (TableIndex index : indexes) {
            LOGGER.trace("getTableIndexes(dbType = [{}], fqTableName = [{}], index = [{}], query = [{}])", dbType, fqTableName, index.getName(),
                    TABLE_INDEX_DETAILS_SQL);
            template.query(TABLE_INDEX_DETAILS_SQL, new Object[]{index.getOwner(), index.getName()},
                    (RowCallbackHandler) rs -> index.setSize(rs.getLong("index_size_bytes")));
        }
        // Looks up last-use data in one call for all indexes, keyed by the table's schema and each
        // index name.
        List<IndexLastUsed> indexLastUsed = monitoredDatabase.getIndexLastUsed(indexes.stream()
                        .map(tableIndex ->
                                new IndexLastUsed(fqTableName.getSchemaName().orElse(""), tableIndex.getName()))
                        .collect(Collectors.toList()));
        indexes.forEach(tableIndex -> {
            indexLastUsed.forEach(indexLastUsed1 -> {
                // Matches names case-insensitively. Indexes with no last-use entry keep their
                // default values.
                if (tableIndex.getName().equalsIgnoreCase(indexLastUsed1.getObjectName())) {
                    // Elapsed time is now minus the last-seen timestamp; seen at 1000 with the
                    // current time at 61000 gives 60000.
                    tableIndex.setMillisSinceLastUsed(System.currentTimeMillis() - indexLastUsed1.getIndexLastSeen());
                    tableIndex.setUsedSinceStartup(indexLastUsed1.getUsedSinceStartup());
                }
            });
        });
        // Ascending order puts the smallest elapsed time, the most recently used index, first, and
        // name breaks ties.
        indexes.sort(Comparator.comparing(TableIndex::getMillisSinceLastUsed).thenComparing(TableIndex::getName));
        return indexes;
    }

    private ColumnType getColumnType(String name) {
        // An unrecognized type name becomes an unknown ColumnType rather than an empty result.
        return OracleColumnTypes.findType(name).orElseGet(() -> ColumnType.getUnknown(name));
    }

    private int getStorageBytes(String dataType, Integer dataLength) {
        // Storage bytes are derived from the type name and length alone.
        return OracleDataType.getDataStorageBytes(dataType, dataLength);
    }

    @Override
    public List<IndexFragmentation> getFragmentation(DataSource jdbcDataSource, MonitoredDatabase monitoredDatabase,
                                                     ObjectName fqTableName, String scanningMode) {
        // Fragmentation analysis is not offered for Oracle, so every call fails with a bad-request
        // error.
        throw new DpaException(ExceptionCode.INDEX_FRAGMENTATION_NOT_SUPPORTED, MessageSeverity.ERROR,
                HttpStatus.BAD_REQUEST);
    }

    @Override
    public boolean checkPGExtensionEnabled(DataSource jdbcDataSource, MonitoredDatabase monitoredDatabase,
                                           String extensionName) {
        // The PostgreSQL extension check does not apply to Oracle and always answers false.
        return false;
    }

    /**
     * NUMBER and FLOAT report precision, character types report character length, and other types
     * report the byte length. For example, NUMBER(10,2) gives size 10. Values are parsed from
     * their string form through tryParseInt.
     */
    private Integer getSize(ColumnType columnType, ResultSet rs) throws SQLException {
        if (columnType == OracleColumnTypes.NUMBER || columnType == OracleColumnTypes.FLOAT)
            return NumberUtils.tryParseInt(rs.getString("column_precision"));
        else {
            if (isCharDataType(columnType))
                return NumberUtils.tryParseInt(rs.getString("char_length"));
            else
                return NumberUtils.tryParseInt(rs.getString("column_type_length"));
        }
    }

    private boolean isCharDataType(ColumnType columnType) {
        return columnType == OracleColumnTypes.CHAR || columnType == OracleColumnTypes.NCHAR ||
                columnType == OracleColumnTypes.VARCHAR2 || columnType == OracleColumnTypes.NVARCHAR2;
    }

    /**
     * NUMBER and FLOAT take the scale column, so NUMBER(10,2) gives 2; every other type reads
     * column_precision instead.
     */
    private Integer getScale(ColumnType columnType, ResultSet rs) throws SQLException {
        if (columnType == OracleColumnTypes.NUMBER || columnType == OracleColumnTypes.FLOAT)
            return NumberUtils.tryParseInt(rs.getString("column_scale"));
        else
            return NumberUtils.tryParseInt(rs.getString("column_precision"));
    }

    /**
     * 'C' maps to characters and 'B' to bytes; any other value, including null, is unspecified.
     */
    private SizeUnit getSizeUnit(ResultSet rs) throws SQLException {
        String charUnit = rs.getString("char_used");
        if ("C".equals(charUnit))
            return SizeUnit.CHAR;
        else if ("B".equals(charUnit))
            return SizeUnit.BYTE;
        else
            return SizeUnit.UNSPECIFIED;
    }
}
