/*
 * Reads PostgreSQL table definitions and usage figures (columns, indexes, index fragmentation,
 * table statistics, extension presence) from the system catalogs and information_schema, and
 * supplies the key and existence queries its abstract base runs. Each public query method builds a
 * new JdbcTemplate on the given DataSource and binds the schema, or an empty string when none is
 * given, followed by the table name, matching the two placeholders in most of the SQL constants.
 * Index rows arrive one per index column and are folded into TableIndex objects, which are then
 * enriched with last-used data from the MonitoredDatabase and sorted. Private helpers map type
 * names to ColumnType and choose size, scale and unit, and column and index reads share them.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.PostgreSqlColumnTypes;
import com.zaltadex.ignite.common.database.PostgreSqlDataType;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class PostgreSqlCurrentDefinitionsDaoImpl extends AbstractCurrentDefinitionsDaoImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSqlCurrentDefinitionsDaoImpl.class);

	/**
	 * Columns come back in declaration order because of the ordinal_position sort; is_nullable is
	 * turned into 1 or 0 so rs.getBoolean can read it, and getSize picks one of the three
	 * precision or length columns depending on the type.
	 */
	@Language("SQL")
	private static final String TABLE_COLUMNS_SQL =
			"select isc.column_name as column_name, " +
					"  isc.data_type as column_type, " +
					"  isc.character_maximum_length as column_type_length, " +
					"  isc.numeric_precision as column_precision,\t" +
					"  isc.datetime_precision as datetime_precision, " +
					"  isc.numeric_scale as column_scale, " +
					"  isc.character_octet_length as char_length, " +
					"  isc.character_set_name as char_used, " +
					"  case when isc.is_nullable = 'YES' then 1 else 0 end as is_nullable, " +
					"  isc.column_default as column_default, " +
					"  0 as distinct_values " +
					"from information_schema.columns isc " +
					" where isc.table_schema = ? and isc.table_name = ? " +
					"order by isc.ordinal_position";

	/**
	 * The inner select yields 1 per column in a primary key and 2 per column in a foreign key, and
	 * distinct collapses several foreign keys on one column into a single 2, so the sum acts as a
	 * bitmap: a column that is both key kinds gets 1 + 2 = 3.
	 */
	@Language("SQL")
	private static final String TABLE_COLUMN_KEYS_SQL =
			"select column_name, sum(pkfk) as key_bitmap from ( " +
					"  select distinct kcu.column_name as column_name, case when tc.constraint_type = 'PRIMARY KEY' then 1 else 2 end as pkfk " +
					"  from information_schema.table_constraints tc " +
					"  join information_schema.key_column_usage kcu\t" +
					"\ton tc.constraint_name = kcu.constraint_name and tc.constraint_schema = kcu.constraint_schema " +
					"\tand tc.table_schema = kcu.table_schema and tc.table_name = kcu.table_name " +
					"  where tc.constraint_type in ('PRIMARY KEY', 'FOREIGN KEY') " +
					"  and tc.table_schema = ? and tc.table_name = ? " +
					") x group by column_name";

	/**
	 * Returns one row per index column: pg_attribute matches any attnum in indkey, and the ord
	 * subquery unnests indkey beside indoption to get each column's sort option, where null or 0
	 * means ascending. The include list starts 7 characters after 'INCLUDE (' begins, which is the
	 * space before the parenthesis, so for an indexdef ending "INCLUDE (name, email)" the trims
	 * turn " (name, email)" into "name, email".
	 */
	@Language("SQL")
	private static final String TABLE_INDEXES_SQL =
			"select " +
					"\tt.relname as table_name, " +
					"\ti.relname as index_name, " +
					"\ttc.constraint_type as keys_type, " +
					"\tam.amname as index_type, " +
					"\tcase when ix.indislive = true then false else true end as is_disabled, " +
					"\tix.indislive as is_disabled, " +
					"\tix.indisunique as is_unique,\t " +
					"\tix.indisprimary as is_primary, " +
					"\taix.idx_scan as index_scan_count, " +
					"\ta.attname as column_name, " +
					"\tisc.data_type as column_type, " +
					"\tisc.character_maximum_length as column_type_length, " +
					"\tisc.numeric_precision as column_precision, " +
					"\tisc.datetime_precision as datetime_precision, " +
					"\tisc.numeric_scale as column_scale, " +
					"\tisc.character_octet_length as char_length, " +
					"\tisc.character_set_name as char_used, " +
					"\tcase when isc.is_nullable = 'YES' then 1 else 0 end as is_nullable, " +
					"\tisc.column_default as column_default, " +
					"\tpg_relation_size(ix.indexrelid) as index_size_bytes, " +
					"\tcase when (ord.ord_option is null or ord.ord_option = 0) then 1 else 0 end as is_ascending, " +
					"\tcase when position('INCLUDE (' in indexdef) > 0" +
					"\t\t\t\tthen trim(trailing ')' from trim(leading '(' from trim(substring(indexdef, (position('INCLUDE (' in indexdef) + 7)))))" +
					"\t\t\t\telse null" +
					"\t\tend as include_columns_list " +
					"from  " +
					"\tpg_index ix" +
					"\t\tinner join pg_indexes" +
					"\t\t\ton indexdef = pg_get_indexdef(ix.indexrelid) " +
					"    inner join pg_stat_all_indexes aix " +
					"\t\ton aix.indexrelid = ix.indexrelid " +
					"\tinner join pg_class t " +
					"\t\ton ix.indrelid = t.oid " +
					"\tinner join pg_class i " +
					"\t\ton ix.indexrelid = i.oid" +
					"\t\tinner join pg_am am" +
					"\t\t\ton i.relam = am.oid " +
					"\tinner join pg_attribute a " +
					"\t\ton t.oid = a.attrelid and a.attnum = ANY(ix.indkey)" +
					"\t\tinner join (SELECT inner_table.indexrelid," +
					"\t\t\t\t\t\tunnest(inner_table.indkey) AS ord_key," +
					"\t\t\t\t\t\tunnest(inner_table.indoption) AS ord_option" +
					"\t\t\t\t\tFROM pg_index inner_table) as ord" +
					"\t\t\ton ix.indexrelid = ord.indexrelid and a.attnum = ord.ord_key " +
					"\tinner join pg_namespace ns " +
					"\t\ton t.relnamespace = ns.oid " +
					"\tinner join information_schema.columns isc " +
					"\t\ton a.attname = isc.column_name and t.relname = isc.table_name and ns.nspname = isc.table_schema " +
					"\tleft join information_schema.table_constraints tc" +
					"\t\t\ton i.relname = tc.constraint_name and isc.table_name = tc.table_name and isc.table_schema = tc.table_schema " +
					"where " +
					"\tt.relkind = 'r' " +
					"\tand isc.table_schema = ?  " +
					"\tand isc.table_name = ?  " +
					"order by t.relname, i.relname";


	/**
	 * pgstattuple comes from the PostgreSQL extension of that name; its dead_tuple_percent is
	 * multiplied by 100, and indexes are tied to pg_indexes by comparing their definition text.
	 */
	@Language("SQL")
	private static final String FRAGMENTATION_SQL =
			"select" +
					"\t\tix.indexrelid, " +
					"\ti.indexname as index_name, " +
					"\t(select (dead_tuple_percent * 100) from pgstattuple(ix.indexrelid)) as fragmentation " +
					"from pg_index ix " +
					"\tinner join pg_indexes i " +
					"\t\ton i.indexdef = pg_get_indexdef(ix.indexrelid) " +
					"where i.schemaname = ? and i.tablename = ?";

	/**
	 * The age is measured from the later of last_analyze and last_autoanalyze; max ignores a null
	 * entry, so the result is null only when both are null. A table analyzed 2.5 seconds ago gives
	 * 2.5 * 1000 = 2500.
	 */
	@Language("SQL")
	private static final String TABLE_STATISTICS_SQL =
			"select pgtbl.n_live_tup as row_count, " +
					"\tpg_relation_size(pgtbl.relid) as table_size_bytes, " +
					"\tt.relispartition as is_partitioned, " +
					"\textract(epoch from(now() - (select max(maxd) from (values(pgtbl.last_analyze), (pgtbl.last_autoanalyze)) as value(maxd))))*1000 as millis_since_last_update " +
					"from pg_stat_all_tables pgtbl " +
					"\tinner join pg_class t " +
					"\t\ton pgtbl.relid = t.oid " +
					"where pgtbl.schemaname = ? and pgtbl.relname = ?";

	/**
	 * pg_tables holds one row per schema and table name, so the count is 0 or 1.
	 */
	@Language("SQL")
	private static final String TABLE_EXISTS_SQL =
			"select count(1) from pg_tables where schemaname = ? and tablename = ?";

	/**
	 * EXISTS always yields exactly one non-null boolean row for whatever extension name is bound.
	 */
	@Language("SQL")
	private static final String CHECK_PG_EXTENTION_ENABLED = "SELECT EXISTS(SELECT 1 FROM pg_catalog.pg_extension WHERE extname = ?)";

	/**
	 * Builds one TableColumn per information_schema row; a table with no rows gives an empty list.
	 */
	@Override
	public List<TableColumn> getTableColumns(final DataSource dataSource, final MonitoredDatabase monitoredDatabase, final ObjectName fqTableName) {
		LOGGER.trace("getTableColumns(monitoredDatabase = [{}], fqTableName = [{}]), query = [{}]", monitoredDatabase, fqTableName, TABLE_COLUMNS_SQL);

		SqlQuery sqlQuery = new SqlQuery(TABLE_COLUMNS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		List<TableColumn> tableColumns = new ArrayList<>();

		// The callback form returns nothing, so each row is added to the local list as it is read.
		jdbcTemplate.query(sqlQuery.getQuery(), sqlQuery.getParameters(), rs -> {

			// Type names missing from PostgreSqlColumnTypes become an unknown ColumnType rather
			// than failing, so every column still yields an entry.
			ColumnType columnType = getColumnType(rs.getString("column_type"));
			TableColumn tableColumn = new TableColumn(
					rs.getString("column_name"),
					columnType,
					getSize(columnType, rs),
					getScale(columnType, rs),
					getSizeUnit(columnType),
					rs.getBoolean("is_nullable"),
					rs.getString("column_default"));
			tableColumns.add(tableColumn);
		});
		return tableColumns;
	}

	/**
	 * Groups the per-column rows of TABLE_INDEXES_SQL into TableIndex objects, marks which columns
	 * are INCLUDE columns, then hands the list on for last-used data and sorting.
	 */
	@Override
	public List<TableIndex> getTableIndexes(final DataSource dataSource, final MonitoredDatabase monitoredDatabase, final ObjectName fqTableName) {
		LOGGER.trace("getTableIndexes(fqTableName = [{}], query = [{}])", fqTableName, TABLE_INDEXES_SQL);

		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		List<TableIndex> tableIndexes = new ArrayList<>();

		jdbcTemplate.query(TABLE_INDEXES_SQL, new Object[]{fqTableName.getSchemaName().orElse(""), fqTableName.getTableName()}, rs -> {

			String indexName = rs.getString("index_name");
			// Linear search by name; the first row of an index creates it and fixes its type,
			// uniqueness, disabled flag and size, and later rows for that index only add columns.
			Optional<TableIndex> existingIndex = tableIndexes.stream().filter(i -> i.getName().equals(indexName)).findFirst();
			TableIndex tableIndex;
			if (existingIndex.isPresent()) {
				tableIndex =  existingIndex.get();
			} else {
				tableIndex = new TableIndex(
						indexName,
						rs.getString("index_type"),
						rs.getBoolean("is_unique"),
						rs.getBoolean("is_disabled")
				);
				tableIndex.setSize(rs.getLong("index_size_bytes"));
				tableIndexes.add(tableIndex);
			}

			String columnName = rs.getString("column_name");
			boolean isInclude = false;

			String includeColumns = rs.getString("include_columns_list");
			if (includeColumns != null) {
				String[] includeColumnsArray = includeColumns.split(",");
				isInclude = Arrays.stream(includeColumnsArray)
						.filter(Objects::nonNull)
						.map(String::trim)
						.anyMatch(c2 -> c2.equals(columnName));
				// A name in the include list stays an include column only while fewer columns of
				// that name are on the index than appear in the list. With include list "name,
				// email", the first name row sees 1 include match and 0 index matches and stays
				// include; a second name row sees 1 and 1 and is added as a key column.
				if (isInclude) {
					// This count compares trimmed names, as the check above does.
					long includeColumnsCount = Arrays.stream(includeColumnsArray).filter(Objects::nonNull).map(String::trim).filter(c -> c.equals(columnName)).count();
					long indexColumnsCount = tableIndex.getColumns().stream().filter(c -> columnName.equals(c.getName())).count();
					if (includeColumnsCount == indexColumnsCount) {
						isInclude = false;
					}
				}
			}
			// Unlike getTableColumns, size here is always character_maximum_length and precision
			// is passed separately.
			ColumnType columnType = getColumnType(rs.getString("column_type"));
			Integer size = NumberUtils.tryParseInt(rs.getString("column_type_length"));
			Integer precision = NumberUtils.tryParseInt(rs.getString("column_precision"));
			boolean isNullable = rs.getBoolean("is_nullable");
			boolean isAscending = rs.getBoolean("is_ascending");
			tableIndex.addColumn(new IndexColumn(columnName, columnType, size, precision, getSizeUnit(columnType), isNullable, isAscending, isInclude, getStorageBytes(columnType.getName(), size)));
		});

		// The list returned is the same one built here, enriched and sorted in place.
		return getLastUsedIndexForTable(monitoredDatabase, fqTableName, tableIndexes);
	}

	/**
	 * Requests last-used records for every index under the table's schema and copies the matching
	 * ones onto the indexes, comparing names without regard to case.
	 */
	@NotNull
	private List<TableIndex> getLastUsedIndexForTable(final MonitoredDatabase monitoredDatabase, final ObjectName fqTableName, final List<TableIndex> tableIndexes) {
		List<IndexLastUsed> indexLastUsed =  monitoredDatabase.getIndexLastUsed(tableIndexes.stream()
				.map(i -> new IndexLastUsed(fqTableName.getSchemaName().orElse(""), i.getName())).collect(Collectors.toList()));

		tableIndexes.forEach(i -> indexLastUsed.forEach(il -> {
			if (i.getName().equalsIgnoreCase(il.getObjectName())) {
				// Converts the last-seen timestamp to an elapsed time: an index last seen 1000 ms
				// before this call gets 1000.
				i.setMillisSinceLastUsed(System.currentTimeMillis() - il.getIndexLastSeen());
				i.setUsedSinceStartup(il.getUsedSinceStartup());
			}
		}));

		// Smallest elapsed time first, so the most recently used indexes lead; ties are ordered by
		// name.
		tableIndexes.sort(Comparator.comparing(TableIndex::getMillisSinceLastUsed).thenComparing(TableIndex::getName));
		return tableIndexes;
	}

	/**
	 * Reads one statistics row for the table; any exception, including the one queryForObject
	 * throws when no row matches, is logged and replaced by zero row count and size with no
	 * partitioning.
	 */
	@Override
	public TableStatistics getTableStatistics(final DataSource dataSource, final MonitoredDatabase monitoredDatabase, final ObjectName fqTableData) {

		LOGGER.trace("getTableStatistics(query = [{}], monitoredDatabase = [{}], fqTableData = [{}])", TABLE_STATISTICS_SQL, monitoredDatabase, fqTableData);

		try {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
			return jdbcTemplate.queryForObject(TABLE_STATISTICS_SQL, new Object[]{fqTableData.getSchemaName().orElse(""), fqTableData.getTableName()},
					(rs, rowNum) -> {
						// getObject is checked first because ResultSet.getLong returns 0 for SQL
						// NULL, which would make a missing estimate look like an empty table.
						Long rowCount = rs.getObject("row_count") != null ? rs.getLong("row_count") : null;
						long tableSize = rs.getLong("table_size_bytes");
						boolean isPartitioned = rs.getBoolean("is_partitioned");
						// null when the table has never been analyzed
						Long millisSinceLastUpdated = rs.getObject("millis_since_last_update") != null ? rs.getLong("millis_since_last_update") : null;

						return new TableStatistics(rowCount, tableSize, millisSinceLastUpdated, isPartitioned);
					});
		} catch (Exception e) {
			LOGGER.error("Exception occurred while getting table statistics for fqTableName: [{}]", fqTableData, e);
			return new TableStatistics(0L, 0L, false);
		}
	}

	private ColumnType getColumnType(String typeName) {
		return PostgreSqlColumnTypes.findType(typeName).orElseGet(() -> ColumnType.getUnknown(typeName));
	}

	/**
	 * Returns one IndexFragmentation per index on the table; ResultSet.getDouble turns a null
	 * fragmentation value into 0.
	 */
	@Override
	public List<IndexFragmentation> getFragmentation(final DataSource dataSource, final MonitoredDatabase monitoredDatabase, final ObjectName fqTableName, final String scanningMode) {
		LOGGER.trace("getFragmentation(dataSource = [{}], monitoredDatabase = [{}], fqTableData = [{}], scanningMode = [{}]), query = [{}])",
				dataSource, monitoredDatabase, fqTableName, scanningMode, FRAGMENTATION_SQL);
		SqlQuery sqlQuery = new SqlQuery(FRAGMENTATION_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		return jdbcTemplate.query(sqlQuery.getQuery(), sqlQuery.getParameters(), (resultSet, rowNum) -> new IndexFragmentation(resultSet.getString("index_name"),
				resultSet.getDouble("fragmentation")));
	}

	@Override
	public boolean checkPGExtensionEnabled(final DataSource dataSource, final MonitoredDatabase monitoredDatabase, final String pgExtensionName) {
		// Only the extension name is bound, since the query has a single placeholder.
		SqlQuery query = new SqlQuery(CHECK_PG_EXTENTION_ENABLED, pgExtensionName);
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		// The single non-null row from EXISTS lets queryForObject succeed and the unboxing into
		// boolean proceed.
		boolean result = jdbcTemplate.queryForObject(query.getQuery(), query.getParameters(), Boolean.class);
		LOGGER.trace("checkPGExtensionEnabled()... Is PG Extension [{}] enabled: {} ", pgExtensionName, result);
		return result;
	}

	/**
	 * The SqlQuery parameters follow the placeholder order in TABLE_COLUMN_KEYS_SQL: schema, then
	 * table name.
	 */
	@Override
	protected SqlQuery getTableColumnKeysQuery(final ObjectName fqTableName, final DataSource dataSource, final DatabaseType databaseType) {
		return new SqlQuery(TABLE_COLUMN_KEYS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
	}

	/**
	 * Same schema-then-table parameter order as TABLE_EXISTS_SQL expects.
	 */
	@Override
	protected SqlQuery getTableExistsQuery(final ObjectName fqTableName, final DataSource dataSource, final MonitoredDatabase monitoredDatabase) {
		return new SqlQuery(TABLE_EXISTS_SQL, fqTableName.getSchemaName().orElse(""), fqTableName.getTableName());
	}


	/**
	 * Chooses which information_schema field holds the declared size: numeric(10,2) gives
	 * precision 10, varchar(50) gives length 50, timestamp(3) or an interval gives datetime
	 * precision 3, and any other type falls back to the character length field.
	 */
	private Integer getSize(ColumnType columnType, ResultSet rs) throws SQLException {
		if (isNumericDataType(columnType)) {
			return NumberUtils.tryParseInt(rs.getString("column_precision"));
		} else if (isCharDataType(columnType)) {
			return NumberUtils.tryParseInt(rs.getString("column_type_length"));
		} else if (isTimeDataType(columnType) || columnType == PostgreSqlColumnTypes.INTERVAL) {
			return NumberUtils.tryParseInt(rs.getString("datetime_precision"));
		} else {
			return NumberUtils.tryParseInt(rs.getString("column_type_length"));
		}
	}

	/**
	 * These three types get a character size unit and take their size from
	 * character_maximum_length.
	 */
	private boolean isCharDataType(ColumnType columnType) {
		return (columnType == PostgreSqlColumnTypes.CHAR) || (columnType == PostgreSqlColumnTypes.VARCHAR) || (columnType == PostgreSqlColumnTypes.NAME);
	}

	/**
	 * Types whose size is read from numeric_precision in getSize.
	 */
	private boolean isNumericDataType(ColumnType columnType) {
		return (columnType == PostgreSqlColumnTypes.DECIMAL) || (columnType == PostgreSqlColumnTypes.INT2) || (columnType == PostgreSqlColumnTypes.INT4) ||
				(columnType == PostgreSqlColumnTypes.INT8) || (columnType == PostgreSqlColumnTypes.FLOAT4) || (columnType == PostgreSqlColumnTypes.FLOAT48);
	}

	/**
	 * Interval is tested separately in getSize, so it is not listed here.
	 */
	private boolean isTimeDataType(ColumnType columnType) {
		return (columnType == PostgreSqlColumnTypes.TIME) || (columnType == PostgreSqlColumnTypes.TIMETZ) || (columnType == PostgreSqlColumnTypes.TIMESTAMP) ||
				(columnType == PostgreSqlColumnTypes.TIMESTAMPTZ);
	}

	/**
	 * Only DECIMAL has a scale here; numeric(10,2) yields 2 and every other type yields null.
	 */
	private Integer getScale(ColumnType colType, ResultSet rs) throws SQLException {
		if (colType == PostgreSqlColumnTypes.DECIMAL) {
			return NumberUtils.tryParseInt(rs.getString("column_scale"));
		}
		return null;
	}

	/**
	 * Character types are measured in characters and bytea in bytes; all other types have no
	 * stated unit.
	 */
	private SizeUnit getSizeUnit(ColumnType columnType) {
		if (isCharDataType(columnType)) {
			return SizeUnit.CHAR;
		} else if (columnType == PostgreSqlColumnTypes.BYTEA) {
			return SizeUnit.BYTE;
		} else {
			return SizeUnit.UNSPECIFIED;
		}
	}

	/**
	 * Delegates to PostgreSqlDataType with the ColumnType's name and the size read from the index
	 * row.
	 */
	private int getStorageBytes(String columnType, Integer size) {
		return PostgreSqlDataType.getDataStorageBytes(columnType, size);
	}

}
