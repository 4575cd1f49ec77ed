/*
 * Reads a MySQL table's current definition from information_schema and mysql.innodb_index_stats:
 * its columns, its indexes with sizes and last-use times, table statistics and per-index
 * fragmentation. Each public query method builds a NamedParameterJdbcTemplate on the given
 * DataSource, binds the schema name (empty string when absent) and the table name, and maps rows
 * into domain objects. Column metadata is classified once by getColumnType, and getSize, getScale
 * and getSizeUnit then pick values by type group. getTableIndexes works in three passes: group
 * column rows into indexes, fetch each index size, then merge last-used data and sort. The key and
 * existence queries are returned as SqlQuery objects with positional parameters rather than run
 * here.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MySQLColumnTypes;
import com.zaltadex.ignite.common.database.MySQLDataType;
import com.zaltadex.ignite.common.database.SizeUnit;
import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.NumberUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class MySqlCurrentDefinitionsDaoImpl extends AbstractCurrentDefinitionsDaoImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(MySqlCurrentDefinitionsDaoImpl.class);

	/**
	 * Positional parameters are bound in order, schema then table, by getTableExistsQuery; the
	 * single count column is the number of matching tables.
	 */
	@Language("SQL")
	private static final String TABLE_EXISTS_SQL = """
	SELECT count(1) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? and TABLE_NAME = ?""";

	/**
	 * Produces one row per indexed column, joined to its column metadata, and ordered by index
	 * name then position so that getTableIndexes adds columns to each index in key order. A
	 * collation of 'A' is reported as ascending; non_unique and is_visible are inverted later into
	 * unique and invisible flags.
	 */
	@Language("SQL")
	private final String TABLE_INDEXES_SQL = """
	 SELECT info.TABLE_SCHEMA AS owner, info.INDEX_NAME AS index_name, info.INDEX_TYPE AS index_type,
	 info.SEQ_IN_INDEX AS column_position, info.COLUMN_NAME AS column_name, col.COLUMN_TYPE AS column_type,
	 col.NUMERIC_PRECISION AS column_precision, col.datetime_precision AS datetime_precision,
	 col.NUMERIC_SCALE AS column_scale, col.CHARACTER_MAXIMUM_LENGTH AS column_type_length,
	 col.CHARACTER_OCTET_LENGTH AS char_length, col.CHARACTER_SET_NAME AS char_used,
	 CASE WHEN col.IS_NULLABLE = 'YES' THEN 1 ELSE 0 END AS is_nullable,
	 CASE WHEN info.COLLATION = 'A' THEN 1 ELSE 0 END AS is_ascending,
	 info.non_unique,  info.is_visible
	 FROM  information_schema.COLUMNS col
	 JOIN information_schema.STATISTICS info
	 ON info.TABLE_SCHEMA = col.TABLE_SCHEMA
	 AND info.TABLE_NAME = col.TABLE_NAME
	 AND info.COLUMN_NAME = col.COLUMN_NAME
	 WHERE info.TABLE_SCHEMA = :table_schema
	  AND info.TABLE_NAME = :table_name
	  ORDER BY info.INDEX_NAME, info.SEQ_IN_INDEX
	 """;

	@Language("SQL")
	private static final String TABLE_INDEX_DETAILS_SQL = """
	SELECT      database_name AS table_schema, table_name, index_name, stat_name, stat_value * @@innodb_page_size AS index_size_bytes
	  FROM
	 mysql.innodb_index_stats
	WHERE
	 stat_name = 'size'
	 AND database_name = :database_name
	  AND TABLE_NAME = :table_name
	  AND INDEX_NAME = :index_name
	""";

	/**
	 * data_free, data_length and index_length are table-level values repeated for every index of
	 * the table, so each group averages identical ratios and every index gets the table's figure.
	 * For example 1 MB free over 9 MB of data plus 1 MB of index gives 10.00.
	 */
	@Language("SQL")
	private static final String FRAGMENTATION_SQL = """
	SELECT
	 s.index_name,
	 ROUND(AVG(t.data_free / (t.data_length + t.index_length)) * 100, 2) AS fragmentation
	FROM
	 information_schema.tables t
	JOIN
	 information_schema.statistics s
	 ON t.table_schema = s.table_schema
	 AND t.table_name = s.table_name
	WHERE
	 t.table_schema = :table_schema
	AND t.table_name = :table_name
	GROUP BY
	 s.index_name;
	""";

	/**
	 * The LEFT JOIN keeps a row for unpartitioned tables, and a non-null partition name marks the
	 * table as partitioned. LIMIT 1 collapses the one-row-per-partition result. Microseconds
	 * divided by 1000 give milliseconds, so 2,500,000 becomes 2500; a null UPDATE_TIME yields
	 * null.
	 */
	@Language("SQL")
	private static final String TABLE_STATISTICS_SQL = """
	SELECT
		t.table_rows AS row_count,
	   t.data_length + t.index_length AS table_size_bytes,
	   IF(p.partition_name IS NOT NULL, 1, 0) AS is_partitioned,
	   TIMESTAMPDIFF(MICROSECOND, t.UPDATE_TIME, NOW()) / 1000 AS millis_since_last_update
	FROM
		information_schema.tables t
	LEFT JOIN
		information_schema.partitions p
		ON t.table_schema = p.table_schema
		AND t.table_name = p.table_name
	WHERE
		t.table_schema = :table_schema
		AND t.table_name = :table_name
	LIMIT 1
	""";

	/**
	 * Each constraint type becomes a bit, primary key 1 and foreign key 2, and SUM per column
	 * forms a bitmap, so a column that is both gets 3. DISTINCT keeps a column that sits in two
	 * foreign keys at 2 instead of 4.
	 */
	@Language("SQL")
	private static final String TABLE_COLUMN_KEYS_SQL = """
		SELECT column_name,
		      SUM(pkfk) AS key_bitmap
		FROM (
    	SELECT DISTINCT
    	      kcu.column_name AS column_name,
    	      CASE
    	          WHEN tc.constraint_type = 'PRIMARY KEY' THEN 1
    	          WHEN tc.constraint_type = 'FOREIGN KEY' THEN 2
    	      END AS pkfk
    	FROM information_schema.table_constraints AS tc
    	JOIN information_schema.key_column_usage AS kcu
    	    ON tc.constraint_name = kcu.constraint_name
    	    AND tc.table_schema = kcu.table_schema
    	    AND tc.table_name = kcu.table_name
    	WHERE tc.constraint_type IN ('PRIMARY KEY', 'FOREIGN KEY')
    	  AND tc.table_schema = ?
    	  AND tc.table_name = ?) AS x GROUP BY column_name;
		""";

	/**
	 * Uses data_type, the bare type name, where the index query uses the full COLUMN_TYPE. Rows
	 * come back in ordinal position order. distinct_values is a constant 0 and is not read by
	 * getTableColumns.
	 */
	@Language("SQL")
	private static final String TABLE_COLUMNS_SQL = """
	SELECT
	    isc.column_name AS column_name,
	   isc.data_type AS column_type,
	   isc.character_maximum_length AS column_type_length,
	   isc.numeric_precision AS column_precision,
	   isc.datetime_precision AS datetime_precision,
	   isc.numeric_scale AS column_scale,
	   isc.character_octet_length AS char_length,
	   isc.character_set_name AS char_used,
	   CASE WHEN isc.is_nullable = 'YES' THEN 1
	        ELSE 0
	    END AS is_nullable,
	   isc.column_default AS column_default,
	   0 AS distinct_values
	FROM
	    information_schema.columns isc
	WHERE
	    isc.table_schema = :table_schema
	    AND isc.table_name = :table_name
	ORDER BY
	    isc.ordinal_position;
	""";

	/**
	 * Returns the columns in table order; the list is empty when no column matches the schema and
	 * table.
	 */
	@Override
	public List<TableColumn> getTableColumns(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableName) {
		LOGGER.trace("getTableColumns(monitoredDatabase = [{}], fqTableName = [{}])", monitoredDatabase, fqTableName);
		NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

		final List<TableColumn> tableColumns = new ArrayList<>();
		namedParameterJdbcTemplate.query(TABLE_COLUMNS_SQL, Map.of(
				"table_schema", fqTableName.getSchemaName().orElse(""),
				"table_name", fqTableName.getTableName()
		),
										 (RowCallbackHandler) rs ->
										 {
											 // The type is resolved once per row and reused for
											 // the size, the scale and the unit, so every lookup
											 // uses the same type group.
											 final ColumnType columnType = getColumnType(rs.getString("column_type"));
											 tableColumns.add(new TableColumn(rs.getString("column_name"),
																			  columnType,
																			  getSize(columnType, rs),
																			  getScale(columnType, rs),
																			  getSizeUnit(columnType),
																			  rs.getBoolean("is_nullable"),
																			  rs.getString("column_default")));
										 });
		return tableColumns;
	}

	@Override
	public List<TableIndex> getTableIndexes(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableName) {
		LOGGER.trace("getTableIndexes(fqTableName = [{}])", fqTableName);

		NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		Map<String, String> parameterSource = Map.of(
				"table_schema", fqTableName.getSchemaName().orElse(""),
				"table_name", fqTableName.getTableName()
		);

		final List<TableIndex> tableIndexes = new ArrayList<>();
		namedParameterJdbcTemplate.query(TABLE_INDEXES_SQL, parameterSource,
										 (RowCallbackHandler) rs ->
										 {
											 // The query sorts rows by index name, but the lookup
											 // below scans the whole list for a name match, so a
											 // row joins its index wherever that index sits in the
											 // list.
											 String currentIndexName = rs.getString("index_name");

											 final var item = tableIndexes.stream().filter(oldIndex -> oldIndex.getName().equals(currentIndexName)).findFirst();
											 final TableIndex currentTableIndex;
											 if (item.isPresent()) {
												 currentTableIndex = item.get();
											 } else {
												 // Only the first row of an index sets its type,
												 // uniqueness, visibility and owner; later rows for
												 // the same name only add columns.
												 currentTableIndex = new TableIndex(currentIndexName,
																					rs.getString("index_type"),
																					!rs.getBoolean("non_unique"),
																					!rs.getBoolean("is_visible"));
												 currentTableIndex.setOwner(rs.getString("owner"));
												 tableIndexes.add(currentTableIndex);
											 }

											 ColumnType columnType = getColumnType(rs.getString("column_type"));
											 var name = rs.getString("column_name");
											 // For character types this reads the same column that
											 // getSize would read; all other types go through
											 // getSize.
											 Integer size = isCharDataType(columnType) ? NumberUtils.tryParseInt(rs.getString("column_type_length")) : getSize(columnType, rs);

											 // The storage byte count is derived from the type
											 // name and the size resolved just above.
											 currentTableIndex.addColumn(new IndexColumn(
													 name,
													 columnType,
													 size,
													 NumberUtils.tryParseInt(rs.getString("column_precision")),
													 getSizeUnit(columnType),
													 rs.getBoolean("is_nullable"),
													 rs.getBoolean("is_ascending"),
													 getStorageBytes(columnType.getName(), size)));
										 });

		// Index sizes are read from mysql.innodb_index_stats (page count times page size)
		for (var index : tableIndexes) {
			// Runs one extra query per index. The owner taken from the first row's TABLE_SCHEMA is
			// bound as the database name.
			LOGGER.trace("getTableIndexes(dbType = [{}], fqTableName = [{}], index = [{}])", monitoredDatabase.getDatabaseType(), fqTableName, index.getName());
			namedParameterJdbcTemplate.query(TABLE_INDEX_DETAILS_SQL,
											 Map.of("database_name", index.getOwner(),
													"table_name", fqTableName.getTableName(),
													"index_name", index.getName()),
											 (RowCallbackHandler) rs -> index.setSize(rs.getLong("index_size_bytes")));
		}

		// Merges the last-used data and returns the same list, now sorted.
		return getLastUsedIndexForTable(monitoredDatabase, fqTableName, tableIndexes);
	}

	@Override
	public TableStatistics getTableStatistics(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableData) {
		LOGGER.trace("getTableStatistics(monitoredDatabase = [{}], fqTableData = [{}])", monitoredDatabase, fqTableData);
		// Any failure is caught and logged, including a mapping error or queryForObject finding no
		// row, and the fallback below is returned instead.
		try {
			NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
			Map<String, String> parameterSource = Map.of("table_schema", fqTableData.getSchemaName().orElse(""),
														 "table_name", fqTableData.getTableName());

			return namedParameterJdbcTemplate.queryForObject(TABLE_STATISTICS_SQL, parameterSource,
															 (rs, rowNum) ->
															 {
																 // getObject is checked first because getLong returns
																 // 0 for SQL NULL, and null row counts must stay
																 // distinguishable from zero.
																 Long rowCount = rs.getObject("row_count") != null ? rs.getLong("row_count") : null;
																 long size = rs.getLong("table_size_bytes");
																 boolean isPartitioned = rs.getBoolean("is_partitioned");
																 // This is null when the table has no UPDATE_TIME.
																 Long millisSinceLastUpdate = rs.getObject("millis_since_last_update") != null ? rs.getLong("millis_since_last_update") : null;
																 return new TableStatistics(rowCount, size, millisSinceLastUpdate, isPartitioned);
															 });
		} catch (Exception e) {
			LOGGER.error("Exception occurred while getting table statistics for fqTableName: [{}]", fqTableData, e);
		}
		// fall back to empty statistics when the query fails
		return new TableStatistics(0L, 0L, false);
	}

	private ColumnType getColumnType(String columnType) {
		// A type name that MySQLColumnTypes does not recognise becomes an unknown ColumnType
		// rather than an error.
		return MySQLColumnTypes.findType(columnType).orElseGet(() -> ColumnType.getUnknown(columnType));
	}

	/**
	 * Picks the size column by type group: numeric precision for numbers, maximum length for
	 * character types and datetime precision for time types. Every other type falls back to the
	 * maximum length column. For example DECIMAL(10,2) gives 10, VARCHAR(255) gives 255 and
	 * DATETIME(3) gives 3.
	 */
	private Integer getSize(ColumnType columnType, ResultSet rs) throws SQLException {
		if (isNumericDataType(columnType)) {
			return NumberUtils.tryParseInt(rs.getString("column_precision"));
		} else if (isCharDataType(columnType)) {
			return NumberUtils.tryParseInt(rs.getString("column_type_length"));
		} else if (isTimeDataType(columnType)) {
			return NumberUtils.tryParseInt(rs.getString("datetime_precision"));
		}
		return NumberUtils.tryParseInt(rs.getString("column_type_length"));
	}

	/**
	 * Uses reference comparison, so only the MySQLColumnTypes constants themselves match. BINARY
	 * and VARBINARY count as character types here.
	 */
	private boolean isCharDataType(ColumnType type) {
		return type == MySQLColumnTypes.CHAR ||
			   type == MySQLColumnTypes.VARCHAR ||
			   type == MySQLColumnTypes.TINYTEXT ||
			   type == MySQLColumnTypes.TEXT ||
			   type == MySQLColumnTypes.MEDIUMTEXT ||
			   type == MySQLColumnTypes.LONGTEXT ||
			   type == MySQLColumnTypes.BINARY ||
			   type == MySQLColumnTypes.VARBINARY;
	}

	/**
	 * BIT belongs to this group, so its size comes from numeric precision.
	 */
	private boolean isNumericDataType(ColumnType type) {
		return type == MySQLColumnTypes.TINYINT ||
			   type == MySQLColumnTypes.SMALLINT ||
			   type == MySQLColumnTypes.MEDIUMINT ||
			   type == MySQLColumnTypes.INTEGER ||
			   type == MySQLColumnTypes.INT ||
			   type == MySQLColumnTypes.BIGINT ||
			   type == MySQLColumnTypes.FLOAT ||
			   type == MySQLColumnTypes.DOUBLE ||
			   type == MySQLColumnTypes.DECIMAL ||
			   type == MySQLColumnTypes.BIT;

	}

	private boolean isTimeDataType(ColumnType type) {
		return type == MySQLColumnTypes.YEAR ||
			   type == MySQLColumnTypes.DATE ||
			   type == MySQLColumnTypes.TIME ||
			   type == MySQLColumnTypes.DATETIME ||
			   type == MySQLColumnTypes.TIMESTAMP;
	}

	/**
	 * Only DECIMAL reports a scale; FLOAT, DOUBLE and every other type get null.
	 */
	private Integer getScale(ColumnType columnType, ResultSet rs) throws SQLException {
		if (columnType == MySQLColumnTypes.DECIMAL) {
			return NumberUtils.tryParseInt(rs.getString("column_scale"));
		}
		return null;
	}

	/**
	 * Time types fall into the last branch with unrecognised types and get UNSPECIFIED; binary
	 * types get CHAR because they are in the character group.
	 */
	private SizeUnit getSizeUnit(ColumnType columnType) {
		if (isCharDataType(columnType)) {
			return SizeUnit.CHAR;
		} else if (isNumericDataType(columnType)) {
			return SizeUnit.BYTE;
		}
		return SizeUnit.UNSPECIFIED;
	}

	private int getStorageBytes(final String dataType, final Integer size) {
		return MySQLDataType.getDataStorageBytes(dataType, size);
	}

	/**
	 * scanningMode is only logged. Returns one entry per index name, or an empty list when the
	 * table has no index statistics.
	 */
	@Override
	public List<IndexFragmentation> getFragmentation(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName fqTableData, String scanningMode) {
		LOGGER.trace("getFragmentation(dataSource = [{}], monitoredDatabase = [{}], fqTableData = [{}], scanningMode = [{}]), query = [{}])", dataSource, monitoredDatabase, fqTableData, scanningMode, FRAGMENTATION_SQL);

		Map<String, String> parameterSource = Map.of("table_schema", fqTableData.getSchemaName().orElse(""),
													 "table_name", fqTableData.getTableName());

		NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		return namedParameterJdbcTemplate.query(FRAGMENTATION_SQL, parameterSource,
												(rs, rowNum) -> new IndexFragmentation(rs.getString("index_name"), rs.getDouble("fragmentation")));
	}

	@Override
	public boolean checkPGExtensionEnabled(DataSource dataSource, MonitoredDatabase monitoredDatabase, String extensionName) {
		return false;
	}

	@Override
	protected SqlQuery getTableColumnKeysQuery(ObjectName fqTableData, DataSource dataSource, DatabaseType dbType) {
		return new SqlQuery(TABLE_COLUMN_KEYS_SQL, fqTableData.getSchemaName().orElse(""), fqTableData.getTableName());
	}

	@Override
	protected SqlQuery getTableExistsQuery(ObjectName name, DataSource dataSource, MonitoredDatabase monitoredDatabase) {
		return new SqlQuery(TABLE_EXISTS_SQL, name.getSchemaName().orElse(""), name.getTableName());
	}

	/**
	 * Builds a lookup key of schema and index name for each index and asks the monitored database
	 * for last-use records. Matching is case-insensitive on the index name. Each match sets the
	 * time since last use to now minus the last-seen time, so now at 1,000,000 and last seen at
	 * 940,000 give 60,000. The list is then sorted in place.
	 */
	@NotNull
	private List<TableIndex> getLastUsedIndexForTable(MonitoredDatabase monitoredDatabase, ObjectName fqTableData,
													  List<TableIndex> tableIndexes) {
		var tableName = tableIndexes.stream()
									.map(tableIndex -> new IndexLastUsed(fqTableData.getSchemaName().orElse(""),
																		 tableIndex.getName()))
									.collect(Collectors.toList());
		var indexLastSeen = monitoredDatabase.getIndexLastUsed(tableName);
		tableIndexes.forEach(tableIndex ->
							 {
								 // Every record is compared with every index, so when several
								 // records match one index the last match wins.
								 indexLastSeen.forEach(indexLastUsed -> {
									 if (tableIndex.getName().equalsIgnoreCase(indexLastUsed.getObjectName())) {
										 tableIndex.setMillisSinceLastUsed(
												 System.currentTimeMillis() - indexLastUsed.getIndexLastSeen());
										 tableIndex.setUsedSinceStartup(indexLastUsed.getUsedSinceStartup());
									 }
								 });
							 });

		// Ascending elapsed time puts the most recently used index first, with the index name
		// breaking ties.
		tableIndexes.sort(Comparator.comparing(TableIndex::getMillisSinceLastUsed).thenComparing(TableIndex::getName));
		return tableIndexes;
	}
}
