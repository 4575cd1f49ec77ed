package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.util.Assert;

/**
 * Java bean used to populate portions of the master changelog.xml
 */
public class RenameColumnChange extends AbstractColumnChange {

	/**
	 * System property that forces every column rename to use the add/copy/drop path instead of a
	 * native rename statement, whatever the database type or version.
	 */
	private static final String RENAME_COLUMN_USING_ADD_DROP =
			"com.zaltadex.idc.renameColumnUsingAddDrop";

	private String oldColumnName;

	/**
	 * Constructor
	 */
	public RenameColumnChange() {
		super("Rename Column", "renameColumn");
	}

	/**
	 * @return the oldColumnName
	 */
	public String getOldColumnName() {
		return oldColumnName;
	}

	/**
	 * @param oldColumnName the oldColumnName to set
	 */
	public void setOldColumnName(String oldColumnName) {
		this.oldColumnName = oldColumnName;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
		final String tableName = getTableName();
		Assert.state(tableName != null, "Cannot rename column on table with no name.");
		// Upper-casing happens before placeholder detection and substitution, so every generated
		// table name is upper case.
		final String newTableNameUpper = tableName.toUpperCase();

		if (isPerMonitoredDatabase(newTableNameUpper)) {
			// A null id list means nothing is renamed; each id yields its own table name and its
			// own rename.
			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (databaseIds != null) {
				for (Integer databaseId : databaseIds) {
					String dbTableName = replaceDBID(newTableNameUpper, databaseId.toString());
					renameColumn(context, dbTableName);
				}
			}
		} else if (isPerVsphereEntity(newTableNameUpper)) {
			List<Long> vseIds = context.getAllVsphereEntityIds();
			if (vseIds != null) {
				for (Long vseId : vseIds) {
					String vseTableName = replaceVSEID(newTableNameUpper, vseId.toString());
					renameColumn(context, vseTableName);
				}
			}
		} else {
			// Tables without a per-database or per-entity placeholder are renamed exactly once.
			renameColumn(context, newTableNameUpper);
		}
	}

	/**
	 * Create Rename Column SQL statement for specific database
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldColumnName Old column name
	 * @param newColumnName new column name
	 * @return SQL statement to perform rename column change
	 * @throws SQLException if error occurs
	 */
	@VisibleForTesting
	protected String getRenameColumnStatement(RepositoryMigrationContext context, String tableName,
			String oldColumnName, String newColumnName) throws SQLException {

		StringBuilder sqlStatement = new StringBuilder();
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties()
				.getDatabaseType();
		// Only the table name is escaped; old and new column names are appended as given (already
		// upper-cased by the caller).
		String sqlTableName = context.getTranslator().escapeTableName(getSchemaName(), tableName);

		switch (databaseType) {
			case ORACLE: {

				sqlStatement.append("ALTER TABLE ");
				sqlStatement.append(sqlTableName);
				sqlStatement.append(" RENAME COLUMN ");
				sqlStatement.append(oldColumnName);
				sqlStatement.append(" TO ");
				sqlStatement.append(newColumnName);
				break;
			}
			case SQLSERVER:
			case AZURESQLDB: {
				// sp_rename takes 'table.oldColumn' and the bare new column name, so the new name
				// carries no table prefix.
				sqlStatement.append("exec sp_rename '");
				sqlStatement.append(sqlTableName);
				sqlStatement.append('.');
				sqlStatement.append(oldColumnName);
				sqlStatement.append("', '");
				sqlStatement.append(newColumnName);
				sqlStatement.append('\'');
				break;
			}
			case MYSQL: {
				/*
				 * MySQL renames a column with a CHANGE statement, which requires the column type
				 * and length to be specified again.
				 *
				 * Example: ALTER TABLE tableName CHANGE oldColumnName newColumnName TEXT NOT NULL
				 *
				 * An alternate solution is the addDrop operation.
				 */
				sqlStatement.append("ALTER TABLE ");
				sqlStatement.append(sqlTableName);
				sqlStatement.append(" CHANGE ");
				sqlStatement.append(oldColumnName);
				sqlStatement.append(' ');
				sqlStatement.append(newColumnName);
				sqlStatement.append(' ');
				// renameColumn asserts exactly one column, so this loop emits one type clause,
				// e.g. type "varchar", size 64, not nullable gives "VARCHAR(64) NOT NULL ".
				for (Column column : getColumns()) {
					int columnSize = column.getSize();
					sqlStatement.append(column.getType().toUpperCase());
					// A size of 0 means the type is written without a length, e.g. "TEXT".
					if (columnSize != 0) {
						sqlStatement.append('(').append(columnSize).append(')');
					}
					if (!column.isNullable()) {
						sqlStatement.append(" NOT NULL ");
					}
				}
				break;
			}
			default:
				throw new IllegalStateException(
						"Database type [" + databaseType + "] not supported for rename column change.");
		}

		return sqlStatement.toString();
	}

	/**
	 * Create copy old column values to new column sql statement.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldColumnName Old column name
	 * @param newColumnName new column name
	 * @return Create sql statement to copy old column data into new column
	 */
	private String getCopyOldColumnToNewColumnStatement(RepositoryMigrationContext context,
			String tableName, String oldColumnName, String newColumnName) {
		StringBuilder sqlStatement = new StringBuilder();
		String sqlTableName = context.getTranslator().escapeTableName(getSchemaName(), tableName);
		sqlStatement.append("UPDATE ");
		sqlStatement.append(sqlTableName);
		sqlStatement.append(" SET ");
		sqlStatement.append(newColumnName);
		sqlStatement.append(" = ");
		sqlStatement.append(oldColumnName);
		return sqlStatement.toString();
	}

	/**
	 * Create sql statement to drop column.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param columnName Column name
	 * @return Sql statement to drop column
	 */
	private String getDropColumnStatement(RepositoryMigrationContext context, String tableName,
			String columnName) {
		StringBuilder sqlStatement = new StringBuilder();
		sqlStatement.append("ALTER TABLE ");
		sqlStatement.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));
		sqlStatement.append(" DROP COLUMN ");
		sqlStatement.append(context.getTranslator().escapeColumnName(columnName));
		return sqlStatement.toString();
	}

	/**
	 * Rename column change.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @throws SQLException if error occurs
	 */
	private void renameColumn(RepositoryMigrationContext context, String tableName)
			throws SQLException {
		// Checked per table rather than once in execute, so a missing name fails on the first
		// table processed; an empty id list never reaches this check.
		String oldColumnName = this.oldColumnName;
		Assert.state(oldColumnName != null,
				"Cannot rename old column with no name in table [" + tableName + "].");
		oldColumnName = oldColumnName.toUpperCase();

		final List<Column> columns = getColumns();
		Assert.state(columns != null && columns.size() == 1,
				"Rename column in table [" + tableName + "] must specify exactly one column.");

		String newColumnName = columns.get(0).getName();
		Assert.state(newColumnName != null,
				"Cannot rename new column with no name in table [" + tableName + "].");
		newColumnName = newColumnName.toUpperCase();

		// The add/drop path runs without the new-column existence check used below; it relies on
		// its own existence checks.
		if (isRenameColumnUsingAddDrop(context)) {
			renameColumnUsingAddDrop(context, tableName, oldColumnName, newColumnName);
		} else if (!columnExists(context, tableName, newColumnName)) {
			String sqlDDLStatement = getRenameColumnStatement(context, tableName, oldColumnName,
					newColumnName);
			logger.debug("Executing DDL [{}].", sqlDDLStatement);
			context.getJdbcTemplate().execute(sqlDDLStatement);
		} else {
			logger.debug("New column name [{}] already exists in table [{}], skipping...", newColumnName,
					tableName);
		}
	}

	/**
	 * Rename column change using add drop.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldColumnName Old column name
	 * @param newColumnName New column name
	 * @throws SQLException if error occurs
	 */
	private void renameColumnUsingAddDrop(RepositoryMigrationContext context, String tableName,
			String oldColumnName, String newColumnName) throws SQLException {

		// The new column must exist before the copy, because the UPDATE assigns into it.
		addColumn(context, tableName);

		// If the old column is already gone there is nothing to copy, so a re-run after the drop
		// only adds the column.
		if (columnExists(context, tableName, oldColumnName)) {
			String sqlStatement =
					getCopyOldColumnToNewColumnStatement(context, tableName, oldColumnName, newColumnName);
			logger.debug("Executing SQL [{}].", sqlStatement);
			context.getJdbcTemplate().update(sqlStatement);
		}

		// Existence is checked again so the drop is skipped when the old column no longer exists,
		// keeping the step repeatable.
		if (columnExists(context, tableName, oldColumnName)) {
			String sqlStatement = getDropColumnStatement(context, tableName, oldColumnName);
			logger.debug("Executing DDL [{}].", sqlStatement);
			context.getJdbcTemplate().execute(sqlStatement);
		}
	}

	/**
	 * Determine if the rename column change should be performed using the add drop method.
	 *
	 * @param context RepositoryMigrationContext
	 * @return True if rename column should be performed using add drop method, otherwise false
	 */
	private boolean isRenameColumnUsingAddDrop(RepositoryMigrationContext context) {

		boolean renameColumnUsingAddDrop;

		try {
			DatabaseType databaseType = context.getTranslator().getRepositoryProperties()
					.getDatabaseType();
			DatabaseVersion databaseVersion = context.getTranslator().getRepositoryProperties()
					.getDatabaseVersion();

			// Oracle below 9.2 takes the add/drop path; the system property forces it for all
			// types.
			renameColumnUsingAddDrop = Boolean.valueOf(System.getProperty(RENAME_COLUMN_USING_ADD_DROP, "false"))
					|| (databaseType == DatabaseType.ORACLE
							&& !databaseVersion.equalsOrGreater(new int[] { 9, 2 }));
		} catch (Exception e) {
			// When type or version cannot be read, the add/drop path is chosen.
			renameColumnUsingAddDrop = true;
		}

		return renameColumnUsingAddDrop;
	}
}
