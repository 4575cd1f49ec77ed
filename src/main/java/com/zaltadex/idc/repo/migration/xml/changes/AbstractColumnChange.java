package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.idc.repo.migration.xml.domain.PrimaryKeyConstraint;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * Abstract column change for a Change Number block in an XML patch file.
 */
public abstract class AbstractColumnChange extends AbstractChange {

	private String schemaName;
	
	private String tableName;
	
	private List<Column> columns;
	
	public AbstractColumnChange(final String changeName, final String tagName) {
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
	 * @param tableName the tableName to set
	 */
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @param tableName The name of the table to alter
	 * @param escapedColumnName The name of the column to add
	 * @param column The column definition
	 * @return The ALTER TABLE statement adding the column
	 */
	protected String getAddColumnStatement(RepositoryMigrationContext context, final String tableName, final String escapedColumnName, 
			final Column column) {
    	StringBuilder createStatement = new StringBuilder();
    	createStatement.append("ALTER TABLE ");
    	createStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));
    	createStatement.append(" ADD ");
    	createStatement.append(context.getTranslator().escapeColumnName(escapedColumnName)).append(' ');
    	createStatement.append(context.getTranslator().getColumnType(column.getType()));
		// A size of 0 means no length is written, e.g. a type without precision.
		if (column.getSize() != 0) {
			createStatement.append('(').append(column.getSize()).append(')');
		}
		if (column.getDefaultValue() != null) {
			createStatement.append(" DEFAULT ");
			// The default value is inserted verbatim, so string defaults must carry their own
			// quotes in the XML.
			createStatement.append(column.getDefaultValue());
		}
    	if (column.isNullable()) {
    		createStatement.append(" NULL");
    	} else {
    		createStatement.append(" NOT NULL");
    	}
        return createStatement.toString();
    }
	
	/**
	 * Add a new column to an existing table.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @throws SQLException
	 */
	protected void addColumn(RepositoryMigrationContext context, final String tableName) throws SQLException {
		List<Column> columns = getColumns();
		// Exactly one column is allowed per add-column change.
		Assert.state(columns != null && columns.size() == 1, 
				"Add column to table [" + tableName + "] must specify exactly one column.");
		Column column = columns.get(0);
		
    	// Only add the column if it does not already exist.
		final String escapedColumnName = column.getName();
		Assert.state(escapedColumnName != null, "Cannot add column with no name to table [" + tableName + "].");
    	// The name is upper-cased before both the existence check and the DDL, so the column is
    	// always created in upper case.
    	final String columnName = escapedColumnName.toUpperCase();
		// Skipping an existing column lets the change be rerun without failing.
		if (!columnExists(context, tableName, columnName)) {
			final String sql = getAddColumnStatement(context, tableName, columnName, column);
			logger.debug("Executing DDL [{}].", sql);
			context.getJdbcTemplate().execute(sql);
		} else {
			logger.debug("Column [{}] already exists in table [{}], skipping...", columnName, tableName);
		}
	}
	
	/**
	 * Check a specific column for existence as a primary key.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @param columnName The name of the column, it should be escaped if necessary
	 * @return true if this is a primary key column, otherwise false
	 * @throws SQLException
	 */
	protected boolean isPrimaryKeyColumn(final RepositoryMigrationContext context, final String tableName, final String columnName) throws SQLException {
		ResultSet primaryKeyResultSet = context.getConnection().getMetaData().getPrimaryKeys(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName);
		if (primaryKeyResultSet != null) {
			try {
				while (primaryKeyResultSet.next()) {
					if (columnName.equalsIgnoreCase(primaryKeyResultSet.getString("COLUMN_NAME"))) {
						return true;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(primaryKeyResultSet);
			}
		}
		return false;
	}
	
	/**
	 * Get the primary key constraint.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @return A constraint representing the primary key columns and name, null if none exist
	 * @throws SQLException
	 */
	protected PrimaryKeyConstraint getPrimaryKeyConstraint(final RepositoryMigrationContext context, final String tableName) throws SQLException {
		PrimaryKeyConstraint primaryKeyConstraint = null;
		ResultSet primaryKeyResultSet = context.getConnection().getMetaData().getPrimaryKeys(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName);
		if (primaryKeyResultSet != null) {
			try {
				// A constraint is created even when no rows come back; the size check below turns
				// that into null.
				primaryKeyConstraint = new PrimaryKeyConstraint();
				while (primaryKeyResultSet.next()) {
					String currentPKName = primaryKeyResultSet.getString("PK_NAME");
					if (primaryKeyConstraint.getName() != null) {
						// All rows must share one PK name; mixed names fail the assertion.
						Assert.isTrue(primaryKeyConstraint.getName().equals(currentPKName));
					} else {
						primaryKeyConstraint.setName(currentPKName);
					}
					Column primaryKeyColumn = new Column();
					primaryKeyColumn.setName(primaryKeyResultSet.getString("COLUMN_NAME"));
					primaryKeyColumn.setPrimaryKey(true);
					primaryKeyColumn.setNullable(false);
					primaryKeyConstraint.addColumn(primaryKeyColumn);
				}
			} finally {
				JdbcUtils.closeResultSet(primaryKeyResultSet);
			}
		}
		// A primary key without a name is only accepted for MySQL.
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties().getDatabaseType();
		// Only MySQL may return a key with no name, since it drops keys without one.
		boolean validPrimaryKey = primaryKeyConstraint != null && primaryKeyConstraint.size() > 0 && (primaryKeyConstraint.getName() != null || databaseType == DatabaseType.MYSQL);
		return validPrimaryKey ? primaryKeyConstraint : null;
	}
	
	/**
	 * Create a primary key constraint.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @param primaryKeyConstraint The constraint to create
	 * @throws SQLException
	 */
	protected void createPrimaryKeyConstraint(RepositoryMigrationContext context, final String tableName, final PrimaryKeyConstraint primaryKeyConstraint) throws SQLException {
		final String sql = getCreatePrimaryKeyStatement(context, tableName, primaryKeyConstraint);
		logger.debug("Executing DDL [{}].", sql);
		context.getJdbcTemplate().execute(sql);
	}
	
	private String getCreatePrimaryKeyStatement(RepositoryMigrationContext context, final String tableName, final PrimaryKeyConstraint primaryKeyConstraint) {
		StringBuilder createStatement = new StringBuilder();
		String escapedPrimaryKeyName = primaryKeyConstraint.getName();
		createStatement.append("ALTER TABLE ");
		createStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));
		createStatement.append(" ADD CONSTRAINT ");
		// A null name leaves "ADD CONSTRAINT  PRIMARY KEY", which only works where the database
		// accepts an unnamed constraint.
		createStatement.append(escapedPrimaryKeyName != null ? escapedPrimaryKeyName : "");
		createStatement.append(" PRIMARY KEY (");
		createStatement.append(primaryKeyConstraint.getColumnNames());
		createStatement.append(")");
        return createStatement.toString();
	}
	
	/**
	 * Drop a primary key constraint.
	 * @param context The repository migration context
	 * @param tableName The name of the table, it should be escaped if necessary
	 * @param primaryKeyConstraint The constraint to drop
	 * @throws SQLException
	 */
	protected void dropPrimaryKeyConstraint(RepositoryMigrationContext context, final String tableName, final PrimaryKeyConstraint primaryKeyConstraint) throws SQLException {
		final String sql = getDropPrimaryKeyStatement(context, tableName, primaryKeyConstraint);
		logger.debug("Executing DDL [{}].", sql);
		context.getJdbcTemplate().execute(sql);
	}
	
	private String getDropPrimaryKeyStatement(RepositoryMigrationContext context, final String tableName, final PrimaryKeyConstraint primaryKeyConstraint) {
		// MySQL drops the primary key without naming the constraint.
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties().getDatabaseType();
		if (databaseType == DatabaseType.MYSQL) {
			StringBuilder dropStatement = new StringBuilder();
			dropStatement.append("ALTER TABLE ");
			dropStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));
			dropStatement.append(" DROP PRIMARY KEY ");
	        return dropStatement.toString();
		} else {
			StringBuilder dropStatement = new StringBuilder();
			dropStatement.append("ALTER TABLE ");
			dropStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));
			dropStatement.append(" DROP CONSTRAINT ");
			// Non-MySQL databases need the constraint name; a null name yields invalid DDL.
			dropStatement.append(primaryKeyConstraint.getName());
	        return dropStatement.toString();
		}
	}

}
