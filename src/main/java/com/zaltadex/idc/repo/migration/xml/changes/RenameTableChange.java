/*
 * Renames one table, or one table per monitored database or vSphere entity, as a step of a
 * repository migration. execute upper-cases both names, picks the expansion from the new name
 * only, substitutes each id into both names and calls renameTable for each pair. renameTable runs
 * the rename only when the old table exists and the new one does not, and gets its SQL from
 * getRenameTableStatement, which writes it in the repository's database dialect.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.util.Assert;

/**
 * Java bean used to populate portions of the master changelog.xml
 *
 */
public class RenameTableChange extends AbstractTableChange {

	/**
	 * Name of the table to rename; it must be set before execute runs, or execute fails its state
	 * assertion.
	 */
	private String oldTableName;

	/**
	 * Constructor
	 */
	public RenameTableChange() {
		super("Rename Table", "renameTable");
	}

	/**
	 * @return the oldTableName
	 */
	public String getOldTableName() {
		return oldTableName;
	}

	/**
	 * @param oldTableName the oldTableName to set
	 */
	public void setOldTableName(String oldTableName) {
		this.oldTableName = oldTableName;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
		final String tableName = getTableName();
		Assert.state(tableName != null, "Cannot rename to table with no name.");
		final String newTableNameUpper = tableName.toUpperCase();

		String oldTableName = this.oldTableName;
		Assert.state(oldTableName != null, "Cannot rename old table with no name.");
		// Both names are upper-cased before the existence checks and SQL generation, so mixed-case
		// changelog values reach the database in upper case.
		oldTableName = oldTableName.toUpperCase();

		// Only the new name decides the per-database branch; the old name then gets the same id
		// substituted, so the renamed pair always shares one database id.
		if (isPerMonitoredDatabase(newTableNameUpper)) {
			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			// A null id list renames nothing and raises no error.
			if (databaseIds != null) {
				for (Integer databaseId : databaseIds) {
					String strDatabaseId = databaseId.toString();
					String dbTableName = replaceDBID(newTableNameUpper, strDatabaseId);
					String dbOldTableNameUpper = replaceDBID(oldTableName, strDatabaseId);

					renameTable(context, dbOldTableNameUpper, dbTableName);
				}
			}
		} else if (isPerVsphereEntity(newTableNameUpper)) {
			List<Long> vSEIds = context.getAllVsphereEntityIds();
			if (vSEIds != null) {
				for (Long vSEId : vSEIds) {
					String strVSEId = vSEId.toString();
					String vSETableName = replaceVSEID(newTableNameUpper, strVSEId);
					String vSEOldTableName = replaceVSEID(oldTableName, strVSEId);

					renameTable(context, vSEOldTableName, vSETableName);
				}
			}
		} else {
			renameTable(context, oldTableName, newTableNameUpper);
		}
	}

	/**
	 * Create Rename Table SQL statement for specific database
	 *
	 * @param context RepositoryMigrationContext
	 * @param oldTableName Old table name
	 * @param newTableName New table name
	 * @return SQL statement to perform rename table change
	 * @throws SQLException if a database error occurs
	 */
	@VisibleForTesting
	protected String getRenameTableStatement(RepositoryMigrationContext context, String oldTableName,
			String newTableName) throws SQLException {
		// Each case appends a complete statement, so the builder holds exactly one statement when
		// it returns.
		StringBuffer sqlStatement = new StringBuffer();
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties()
				.getDatabaseType();
		String newSqlTableName =
				context.getTranslator().escapeTableName(getSchemaName(), newTableName);
		String oldSqlTableName =
				context.getTranslator().escapeTableName(getSchemaName(), oldTableName);

		switch (databaseType) {
			case ORACLE: {
				sqlStatement.append("ALTER TABLE ");
				sqlStatement.append(oldSqlTableName);
				sqlStatement.append(" RENAME TO ");
				sqlStatement.append(newSqlTableName);
				break;
			}
			// sp_rename takes the escaped, schema-qualified old name but the bare new name,
			// because the table keeps its schema when renamed.
			case AZURESQLDB:
			case SQLSERVER: {
				sqlStatement.append("exec sp_rename '");
				sqlStatement.append(oldSqlTableName);
				sqlStatement.append("', '");
				sqlStatement.append(newTableName); // new name without a schema prefix
				sqlStatement.append('\'');
				break;
			}
			case MYSQL: {
				sqlStatement.append("RENAME TABLE ");
				sqlStatement.append(oldSqlTableName);
				sqlStatement.append(" TO ");
				sqlStatement.append(newSqlTableName);
				break;
			}
			// Any dialect other than the three handled fails here, before any SQL runs.
			default:
				throw new IllegalStateException(
						"Database type [" + databaseType + "] not supported for rename table change.");
		}

		return sqlStatement.toString();
	}

	/**
	 * Rename table change
	 *
	 * @param context RepositoryMigrationContext
	 * @param oldTableName Old table name
	 * @param newTableName New table name
	 * @throws SQLException if database error occurs
	 */
	private void renameTable(RepositoryMigrationContext context, String oldTableName,
			String newTableName) throws SQLException {
		// Both existence checks let the change run again without harm: after a rename the old
		// table is gone and the step only logs a skip. When both tables exist, nothing is changed.
		if (tableExists(context, oldTableName)) {
			if (!tableExists(context, newTableName)) {
				String sqlDDLStatement = getRenameTableStatement(context, oldTableName, newTableName);
				logger.debug("Executing DDL [{}].", sqlDDLStatement);
				context.getJdbcTemplate().execute(sqlDDLStatement);
			} else {
				logger.debug("New table [{}] already exists, skipping rename...", newTableName);
			}
		} else {
			logger.debug("Old table [{}] no longer exists, skipping rename...", oldTableName);
		}
	}
}
