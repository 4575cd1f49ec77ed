/*
 * Queries MySQL catalog and statistics tables for table sizes, index sizes, index column lists,
 * table churn and table existence. Each lookup filters the requested ObjectNames or TableObjects
 * and builds one parenthesised placeholder condition per object, joined by OR. It collects the
 * bound values in matching order and runs the query through the JdbcTemplate inherited from
 * JdbcDaoSupport, which must be configured before any call. getTableSizes, getIndexSizes and
 * getIndexNameMap return an empty result without touching the database when no object passes the
 * filter. With trace logging on, each query is logged with its values inlined.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.util.MySQLUtils;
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MySQLIndexAnalysisDaoImpl extends JdbcDaoSupport implements MySQLIndexAnalysisDao {
	private static final Logger LOGGER = LoggerFactory.getLogger(MySQLIndexAnalysisDaoImpl.class);
	/**
	 * The trailing space lets a WHERE clause be appended directly. STATISTICS has one row per
	 * index column, so a composite index appears once for each of its columns.
	 */
	private static final String INDEX_NAME_SELECT_QUERY = "SELECT TABLE_SCHEMA,TABLE_NAME,INDEX_NAME,COLUMN_NAME FROM INFORMATION_SCHEMA.STATISTICS ";
	private Integer databaseId;
	private IgniteParameterService parameterService;

	public MySQLIndexAnalysisDaoImpl() {
	}

	public void setDatabaseId(Integer databaseId) {
		this.databaseId = databaseId;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public List<ObjectData> getTableSizes(Collection<ObjectName> objectNames) {
		// Keeps only table names whose table name is non-empty. For two tables the conditions read
		// "(TABLE_SCHEMA = ? and TABLE_NAME = ?) or (...)" with args [schema1, table1, schema2,
		// table2], and that order must match the placeholders.
		List<ObjectName> tableObjectNames = objectNames.stream()
				.filter(ObjectName::isTable)
				.collect(Collectors.toList())
				.stream()
				.filter(o -> Objects.nonNull(o.getTableName()) && !o.getTableName().isEmpty())
				.collect(Collectors.toList());
		List<Object> args = new ArrayList<>();
		for (ObjectName o : tableObjectNames) {
			args.add(o.getSchemaName().get());
			args.add(o.getTableName());
		}
		String conditions = tableObjectNames.stream()
				.map(o -> "(TABLE_SCHEMA = ? and TABLE_NAME = ?)")
				.collect(Collectors.joining(" or "));

		StringBuilder sb = new StringBuilder();
		// With no usable names the query is skipped, since an empty "and (  )" clause would not
		// parse.
		if (conditions.length() > 0) {
			// SIZE_IN_KB adds data and index bytes, so 2048 + 1024 bytes gives 3.00. Only BASE
			// TABLE rows match, which excludes views, and the three system schemas are excluded as
			// well.
			sb.append("select table_name as TABLE_NAME,\n")
					.append(" round(((data_length + index_length) / 1024 ), 2) SIZE_IN_KB,\n")
					.append(" table_rows as ROW_COUNT,")
					.append("table_schema as SCHEMA_NAME from\n")
					.append(" information_schema.tables\n")
					.append(" where\n")
					.append(" table_type = 'BASE TABLE'\n")
					.append(" and table_schema not in ('mysql', 'information_schema', 'performance_schema')")
					.append(" and (")
					.append(conditions)
					.append(" ) ");
			// The guard means the inlined SQL string is built only when trace logging is on.
			if (LOGGER.isTraceEnabled()) {
				String sql = SQLUtils.getSqlString(sb.toString(), args.toArray(), DatabaseType.MYSQL);;
				LOGGER.trace("Table Sizes (MySQL):\n{}\n", sql);
			}
			// This refers to the nested ObjectRowMapper below, which shadows the package-level
			// class of the same name and reads SCHEMA_NAME rather than OWNER.
			return getJdbcTemplate().query(sb.toString(), new ObjectRowMapper(true), args.toArray());
		}
		return Collections.emptyList();
	}

	@Override
	public List<ObjectData> getIndexSizes(Collection<ObjectName> objectNames) {
		// Unlike the table lookups, index names are not filtered for an empty table name. Each one
		// adds three args in the order schema, index, table, matching the placeholder order.
		List<ObjectName> indexObjectNames = objectNames.stream()
				.filter(ObjectName::isIndex)
				.collect(Collectors.toList());
		List<Object> args = new ArrayList<>();
		for (ObjectName o : indexObjectNames) {
			args.add(o.getSchemaName().get());
			args.add(o.getIndexName().get());
			args.add(o.getTableName());
		}
		String conditions = indexObjectNames.stream()
				.map(o -> "(s.DATABASE_NAME = ? and s.INDEX_NAME = ? and s.TABLE_NAME = ?)")
				.collect(Collectors.joining(" or "));
				if (!conditions.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					// InnoDB records an index's size as a page count under stat_name 'size', and
					// it is converted here to KB. For example, 10 pages at a 16384-byte page size
					// give 160.00. Only indexes with InnoDB persistent statistics can appear in
					// the result.
					sb.append("SELECT s.database_name as SCHEMA_NAME, s.table_name as TABLE_NAME,s.index_name as INDEX_NAME,")
							.append("ROUND(s.stat_value * @@innodb_page_size / 1024 , 2) SIZE_IN_KB ")
							.append("FROM mysql.innodb_index_stats s ")
							.append("WHERE stat_name = 'size' ")
							.append("and ( ")
							.append(conditions)
							.append(" ) ");
					if (LOGGER.isTraceEnabled()) {
						String sql = SQLUtils.getSqlString(sb.toString(), args.toArray(), DatabaseType.MYSQL);;
						LOGGER.trace("Index Sizes (MySQL):\n{}\n", sql);
					}
					return getJdbcTemplate().query(sb.toString(), new ObjectRowMapper(false), args.toArray());
				}
				return Collections.emptyList();
	}

	@Override
	public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames) {
		// Uses the same table filter and placeholder layout as getTableSizes, but returns the
		// columns of every index on the selected tables.
		List<ObjectName> tableObjectNames = objectNames.stream()
				.filter(ObjectName::isTable)
				.collect(Collectors.toList());
		StringBuilder sb = new StringBuilder();
		List<ObjectName> namedTables = tableObjectNames.stream()
				.filter(o -> Objects.nonNull(o.getTableName()) && !o.getTableName().isEmpty())
				.collect(Collectors.toList());
		List<Object> args = new ArrayList<>();
		for (ObjectName o : namedTables) {
			args.add(o.getSchemaName().get());
			args.add(o.getTableName());
		}
		String conditions = namedTables.stream()
				.map(o -> "(TABLE_SCHEMA = ? and TABLE_NAME = ?)")
				.collect(Collectors.joining(" or "));
		if (!conditions.isEmpty()) {
			sb.append(INDEX_NAME_SELECT_QUERY)
					.append("WHERE ( ")
					.append(conditions)
					.append(" ) ");
			if (LOGGER.isTraceEnabled()) {
				String sql = SQLUtils.getSqlString(sb.toString(), args.toArray(), DatabaseType.MYSQL);;
				LOGGER.trace("Index name list query (MySQL):\n{}\n", sql);
			}
			// A ResultSetExtractor is used because several rows fold into one map entry, which a
			// per-row mapper cannot do.
			return getJdbcTemplate().query(sb.toString(), (ResultSetExtractor<Map<String, List<String>>>) rs -> {
				Map<String, List<String>> indexNameMap = new HashMap<>();
				while (rs.next()) {
					String indexName = rs.getString("INDEX_NAME");
					String tableName = rs.getString("TABLE_NAME");
					String schemaName = rs.getString("TABLE_SCHEMA");
					String columnName = rs.getString("COLUMN_NAME");
					// The key is schema.table.index, for example shop.orders.idx_date. Columns of
					// a composite index are appended in the order rows arrive, and the query has
					// no ORDER BY.
					String mapKey = String.join(".", schemaName, tableName, indexName);
					indexNameMap.computeIfAbsent(mapKey, key -> new ArrayList<>()).add(columnName);
				}
				return indexNameMap;
			}, args.toArray());
		}
		return Collections.emptyMap();
	}

	/** Get table churn. */
	@Override
	public List<ChurnData> getTableChurn(List<TableObject> tableObjects) {

		LOGGER.trace("getTableChurn: {}", tableObjects);

		// Null or empty input returns early without querying.
		if (tableObjects == null || tableObjects.isEmpty()) {
			return Collections.emptyList();
		}

		// Maps a lowercased fully qualified table name to the caller's fqId, so that result rows
		// can be linked back to the requested tables.
		Map<String, Long> fqIdMap = new HashMap<>();

		StringBuilder whereCondition = new StringBuilder();
		List<String> args = new ArrayList<>();
		for (TableObject tableObject : tableObjects) {
			// Objects lacking a schema or a table are skipped entirely: they add no condition, no
			// args and no fqId entry.
			if (StringUtils.isNotEmpty(tableObject.getSchema()) &&
					StringUtils.isNotEmpty(tableObject.getTable())) {
				// "or " prefixes every condition after the first, so two tables give "(...) or
				// (...) " with args [schema1, table1, schema2, table2].
				whereCondition
				.append(whereCondition.length() == 0 ? "" : "or ")
				.append("(tb.table_schema =  ? AND tb.table_name = ?) " );
				args.add(tableObject.getSchema());
				args.add(tableObject.getTable());

				// Names are lowercased here and in the row mapper, so lookups match whatever case
				// the catalog returns. A repeated schema and table keeps the last fqId.
				String fqtn = IndexAnalysisUtils.getFullyQualifiedTableName(null, 
						tableObject.getSchema().toLowerCase(), tableObject.getTable().toLowerCase());
				fqIdMap.put(fqtn, tableObject.getFqId());
			}
		}

				StringBuilder queryBuilder = new StringBuilder();
				// The left outer joins keep tables that have no performance_schema row or no
				// partition rows. A partitioned table yields one row per partition or
				// subpartition, and each row repeats the table-level counts.
				queryBuilder.append("SELECT tb.table_name, tb.table_schema, pt.partition_name, pt.subpartition_name, tb.table_rows as NUM_ROWS, ")

				.append("pst.count_insert as INSERTS, pst.count_update as UPDATES, pst.count_delete as DELETES ")

				.append("FROM information_schema.tables tb left outer join performance_schema.table_io_waits_summary_by_table pst ")
				.append("on tb.table_name = pst.object_name and tb.table_schema = pst.object_schema ")
				.append("left outer join information_schema.partitions pt on pt.table_name = tb.table_name and pt.table_schema = tb.table_schema ")

				.append("where (").append(whereCondition).append(") ");

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(SQLUtils.getSqlString(queryBuilder.toString(), args.toArray(), DatabaseType.MYSQL));
				}

				// Map each table metric row to churn data.
				RowMapper<ChurnData> churnMapper = new RowMapper<ChurnData>() {
					@Override
					public ChurnData mapRow(ResultSet rs, int rowNum) throws SQLException {
						String schemaName = rs.getString("TABLE_SCHEMA");
						String tableName = rs.getString("TABLE_NAME");
						String partitionName = rs.getString("PARTITION_NAME");
						String subpartitionName = rs.getString("SUBPARTITION_NAME");
						// getLong returns 0 for SQL NULL, so tables without performance_schema
						// data report zero rows, inserts, updates and deletes.
						long numRows = rs.getLong("NUM_ROWS");
						long inserts = rs.getLong("INSERTS");
						long updates = rs.getLong("UPDATES");
						long deletes = rs.getLong("DELETES");

						ObjectName obName = new ObjectName(null, schemaName, tableName, null);

						// fqId is null when the lowercased name matches no requested table.
						Long fqId = fqIdMap.get(IndexAnalysisUtils.getFullyQualifiedTableName(null, 
								schemaName.toLowerCase(), tableName.toLowerCase()));

						return new ChurnData(fqId, obName, partitionName, subpartitionName, numRows, inserts, updates, deletes);
					}
				};

				List<ChurnData> churnResults = getJdbcTemplate().query(queryBuilder.toString(), churnMapper, args.toArray());
				LOGGER.trace("churnResults: {}", churnResults);
				return churnResults;
	}

	/*
	 * Helper class to extract owner, table, index, size and row count into ObjectData instances.
	 */
	private static class ObjectRowMapper implements RowMapper<ObjectData> {
		/**
		 * True for rows from getTableSizes, which carry ROW_COUNT; false for index-size rows,
		 * which carry INDEX_NAME instead.
		 */
		final boolean tables;

		ObjectRowMapper(boolean tables) {
			this.tables = tables;
		}

		@Override
		public ObjectData mapRow(ResultSet rs, int rowNum) throws SQLException {
			String tableName = rs.getString("TABLE_NAME");
			String ownerName = rs.getString("SCHEMA_NAME");
			long sizeInKb = rs.getLong("SIZE_IN_KB");
			if (tables) {
				long rowCount = rs.getLong("ROW_COUNT");
				// A MySQL schema doubles as the database, so the schema name fills both the
				// database and the owner slots. Table rows have no index name.
				return new ObjectData(ownerName, ownerName, tableName, null, rowCount, sizeInKb);
			} else {
				String indexName = rs.getString("INDEX_NAME");
				// The table name is set for index rows so same-named indexes stay distinguishable.
				return new ObjectData(ownerName, ownerName, tableName, indexName, 0, sizeInKb);
			}
		}
	}

	/**
	 * Does a table exist in a schema.
	 * <p>
	 * This query is limited to return only one row
	 */
	@Override
	public boolean isTableExists(String tableName, String schema) {
		// This uses the logger inherited from Spring's DAO support base class, not LOGGER.
		if (tableName == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Table name is null so returning false.");
			}

			return false;
		} else {
			String sql =
					"SELECT table_name " +
							"FROM information_schema.tables " +
							"WHERE table_schema = :tableSchema AND table_name =:tableName " + 
							"LIMIT 1";

			// Map.of rejects null values, so schema must be non-null here; tableName was checked
			// above.
			Map<String, String> nsp = Map.of(
					"tableName", tableName,
					"tableSchema", schema);

			NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(getJdbcTemplate());
			// Returns true when the LIMIT 1 query yields any row. The named-parameter wrapper
			// executes through the shared JdbcTemplate, so it inherits that template's timeout.
			return template.query(sql, nsp, (ResultSetExtractor<Boolean>) rs -> rs.next());
		}
	}

	public void setMysqlQueryTimeout(int timeout) {
		// This changes the timeout on the shared JdbcTemplate, which affects every later query
		// from this DAO, including getColumns, which receives the same template.
		getJdbcTemplate().setQueryTimeout(timeout);
	}

	@Override
	public List<String> getColumns(String predicateSchema, String predicateTableName, List<String> indexColumns) {
		// Delegates to MySQLUtils, passing this DAO's JdbcTemplate.
		return MySQLUtils.getColumns(predicateSchema, predicateTableName, indexColumns, this.getJdbcTemplate());
	}
}
