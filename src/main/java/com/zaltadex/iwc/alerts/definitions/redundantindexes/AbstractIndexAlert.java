/*
 * Shared base for index alerts on MySQL and MariaDB, such as the duplicate and redundant index
 * checks. IndexDao runs one query against information_schema.statistics that returns one row per
 * index, with the index's columns joined in index order, and maps each row to an IndexInfo.
 * Subclasses compare pairs of IndexInfo and set superIndex on each index found to be covered by
 * another, then report it as a boolean result. IndexType turns the reported type text into an
 * enum, with unmatched text becoming UNKNOWN, and canBeRedundant limits the coverage checks to
 * BTREE and FULLTEXT.
 */
package com.zaltadex.iwc.alerts.definitions.redundantindexes;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractIndexAlert extends AbstractAlertTask {
	
	/**
	 * Returned whenever a run yields no results; nothing shown here reassigns it.
	 */
	private String noResultsReturnedMessage = "No redundant/duplicate indexes found";

	@Override
	public AlertResultType getResultType() {
		return AlertResultType.BOOLEAN;
	}

	@Override
	public boolean containsMultipleResults() {
		return true;
	}

	@Override
	public boolean supportsDatabaseType(DatabaseType databaseType) {
		return (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB);
	}
	
	@Override
	public String getNoResultsReturnedMessage() {
		return noResultsReturnedMessage;
	}

	
	protected class IndexDao extends AlertTaskDao {
		
		protected IndexDao() {
			// Uses the monitored database's data source from the enclosing alert, so an IndexDao
			// can only be created through an alert instance.
			super(AbstractIndexAlert.this.getDatabaseDataSource());
		}
		
		protected List<IndexInfo> getIndexesInfo() {
			String sql = getSelectIndexesSQL();
			return getJdbcTemplate().query(sql, new RowMapper<IndexInfo>() {
				@Override
				public IndexInfo mapRow(ResultSet rs, int rowNum) {
					try {
						return new IndexInfo(
								rs.getString("table_schema"),
								rs.getString("table_name"),
								rs.getString("index_name"),
								IndexType.fromString(rs.getString("index_type")),
								rs.getBoolean("index_unique"),
								rs.getString("column_names")
								);
					} catch (SQLException e) {
						throw new AlertExecutionException(e.getMessage());
					}
				}
			});
		}
		
		private String getSelectIndexesSQL() {
			StringBuilder sql = new StringBuilder();
			// Mirrors supportsDatabaseType; any other database type throws before a query is run.
			if (AbstractIndexAlert.this.getDatabaseType() == DatabaseType.MYSQL || AbstractIndexAlert.this.getDatabaseType() == DatabaseType.MARIADB) {
				sql.append("select ");
				sql.append("    table_schema, ");
				sql.append("    table_name, ");
				sql.append("    index_name, ");
				sql.append("    index_type, ");
				// Evaluates to 1 for unique indexes, which getBoolean reads as true.
				sql.append("    non_unique = 0 as index_unique, ");
				// Joins columns in index order with ", ", so an index on (a, b) gives "a, b"; the
				// subclasses split and compare on this exact separator.
				sql.append("    group_concat(column_name order by seq_in_index separator ', ') as column_names ");
				sql.append("from ");
				sql.append("    information_schema.statistics s ");
				sql.append("where ");
				// System schemas are left out, so only user indexes are compared.
				sql.append("    s.TABLE_SCHEMA NOT IN ('performance_schema', 'mysql', 'information_schema') ");
				sql.append("group by ");
				sql.append("    table_schema, ");
				sql.append("    table_name, ");
				sql.append("    index_name, ");
				sql.append("    index_type, ");
				sql.append("    index_unique ");
				sql.append("order by ");
				sql.append("    table_schema, ");
				sql.append("    table_name, ");
				sql.append("    index_name, ");
				sql.append("    count(*) desc ");
			} else {
				throw new IllegalStateException("Unsupported database type: " + AbstractIndexAlert.this.getDatabaseType());
			}
			return sql.toString();
		}
	}
	
	
	protected class IndexInfo {

		private final String tableSchema;
		private final String tableName;
		private final String indexName;
		private final IndexType indexType;
		private final boolean indexUnique;
		private final String columns;
		/**
		 * Left null until a subclass filter points it at the index that makes this one duplicate
		 * or redundant; only toString reads it.
		 */
		private IndexInfo superIndex;
		
		protected IndexInfo(String tableSchema, String tableName, String indexName, IndexType indexType, boolean indexUnique, String columns) {
			this.tableSchema = tableSchema;
			this.tableName = tableName;
			this.indexName = indexName;
			this.indexType = indexType;
			this.indexUnique = indexUnique;
			this.columns = columns;
		}
		
		protected void setSuperIndex(IndexInfo superIndex) {
			this.superIndex = superIndex;
		}
		
		protected String getTableSchema() {
			return tableSchema;
		}
		
		protected String getTableName() {
			return tableName;
		}
		
		protected String getIndexName() {
			return indexName;
		}
		
		protected IndexType getIndexType() {
			return indexType;
		}
		
		protected boolean isIndexUnique() {
			return indexUnique;
		}
		
		protected String getColumns() {
			return columns;
		}
		
		protected String getFullName() {
			// Used as the result key, for example `db`.`t`: `idx` (columns: a, b).
			return "`" + getTableSchema() + "`.`" + getTableName() + "`: `" + getIndexName() + "` (columns: " + getColumns() + ")";
		}
		
		@Override
		public String toString() {
			return "Table schema: '" + tableSchema + "'; Table name: '" + tableName + "'; Index name: '" + indexName + "'; Index type: " + indexType + "; Index unique: " + indexUnique + "; Columns: " + columns + "; Super index: " + (superIndex != null ? superIndex.getFullName() : "none");
		}
		
	}
	
	
	protected enum IndexType {
		
		BTREE, HASH, FULLTEXT, SPATIAL, UNKNOWN;
		
		/**
		 * Matches enum names case-insensitively; null or unrecognised text, including any type not
		 * listed, maps to UNKNOWN.
		 */
		private static IndexType fromString(String strValue) {
			for (IndexType indexType : values()) {
				if (indexType.name().equalsIgnoreCase(strValue)) {
					return indexType;
				}
			}
			return UNKNOWN;
		}
		
		/**
		 * The redundancy check accepts only these two types, and each has its own coverage rule.
		 */
		protected boolean canBeRedundant() {
			return this == BTREE || this == FULLTEXT;
		}
		
	}

}
