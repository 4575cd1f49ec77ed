package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.support.JdbcUtils;

/**
 * Abstract index change for a Change Number block in an XML patch file.
 */
public abstract class AbstractIndexChange extends AbstractChange {

	private String schemaName;
	
	private String tableName;
	
	private String tableSpace;
	
	private String indexName;

	private boolean unique;
	
	private List<Column> columns;
	
	public AbstractIndexChange(final String changeName, final String tagName) {
		super(changeName, tagName);
	}
	
	/**
	 * @return the columns
	 */
	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
	
	/**
	 * Add the specified column to the current list.
	 * @param column
	 */
	public void addColumn(final Column column) {
		if (columns == null) {
			columns = new ArrayList<>();
		}
		columns.add(column);
	}

	/**
	 * @return the schemaName
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * @param schemaName the schemaName to set
	 */
	public void setSchemaName(final String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * @return the tablespace name
	 */
	public String getTableSpace() {
		return tableSpace;
	}

	/**
	 * @param tableSpace The name of the tablespace to set
	 */
	public void setTableSpace(String tableSpace) {
		this.tableSpace = tableSpace;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * @param indexName the indexName to set
	 */
	public void setIndexName(final String indexName) {
		this.indexName = indexName;
	}
	
	/**
	 * @return the unique
	 */
	public boolean isUnique() {
		return unique;
	}

	/**
	 * @param unique the unique to set
	 */
	public void setUnique(final boolean unique) {
		this.unique = unique;
	}
	
	/**
	 * @param tableName The name of the table the index belongs to
	 * @param indexName The name of the index to drop
	 * @return The DROP INDEX statement
	 */
	protected String getDropIndexStatement(RepositoryMigrationContext context, final String tableName, final String indexName) {
    	StringBuffer dropStatement = new StringBuffer();
    	dropStatement.append("DROP INDEX ");
    	// MySQL names the table after the index with ON.
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties().getDatabaseType();
		if (databaseType == DatabaseType.MYSQL) {
	    	// On MySQL the index name is only written when the translator says so; the table
	    	// always follows after ON.
	    	if (context.getTranslator().dropIndexRequiresTableName()) {
		    	dropStatement.append(context.getTranslator().escapeTableName(null, indexName));
	    	}
	    	dropStatement.append(" ON ");
	    	// The index name is escaped as a table name with no schema, because it is a bare
	    	// identifier.
	    	dropStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));	
		} else { // All other databases
	    	if (context.getTranslator().dropIndexRequiresTableName()) {
	    		// Other databases that need the table write it as "table.index".
	    		dropStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName)).append('.');
		    }
	    	dropStatement.append(context.getTranslator().escapeTableName(null, indexName));
		}
        return dropStatement.toString();
    }
	
	/**
	 * Drop an index if it exists.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @param indexName The name of the index to drop
	 * @throws SQLException
	 */
	protected void dropIndex(RepositoryMigrationContext context, final String tableName, final String indexName) throws SQLException {
		// Verify that the index exists
		if (indexExists(context, tableName, indexName)) {
			final String sql = getDropIndexStatement(context, tableName, indexName);
			logger.debug("Executing DDL [{}].", sql);
			context.getJdbcTemplate().execute(sql);
		}
	}
	
	/**
	 * Check if the specified index exists in the repository database.
	 * @param context
	 * @param tableName The name of the table the index belongs to.
	 * @param indexName The name of the index to check.
	 * @return true if exists, otherwise false
	 * @throws SQLException 
	 */
    protected boolean indexExists(final RepositoryMigrationContext context, final String tableName, final String indexName) throws SQLException {
		// Non-unique indexes are included and the approximate flag is true, so statistics may be
		// stale but the index names are still listed.
		ResultSet indexesResultSet = context.getConnection().getMetaData().getIndexInfo(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName, false, true);
		if (indexesResultSet != null) {
			try {
				while (indexesResultSet.next()) {
					// The index name is compared case-insensitively and across the whole table, so
					// a same-named index on the table matches regardless of case.
					if (indexName.equalsIgnoreCase(indexesResultSet.getString("INDEX_NAME"))) {
						return true;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(indexesResultSet);
			}
		}
		return false;
	}

}
