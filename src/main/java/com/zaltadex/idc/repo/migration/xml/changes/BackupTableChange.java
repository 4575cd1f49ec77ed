/*
 * Copies a table's structure and rows into a backup table using database-specific SQL. When the
 * name carries a database or vSphere entity id, this happens once per concrete table. execute
 * resolves and uppercases both names, substitutes the same id into each, and hands the pair to
 * backupTable. backupTable builds and runs the statement only when the backup is absent and the
 * source exists, so re-running the change leaves an existing backup untouched.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.util.Assert;

public class BackupTableChange extends AbstractTableChange {
	/**
	 * Defaults to _BACKUP and is used only when no explicit backup table name has been set.
	 */
	private String backupSuffix;
	private String backupTableName;
	
	public BackupTableChange() {
		super("Backup Table", "backupTable");
		
		backupSuffix = "_BACKUP";
	}
	
	public String getBackupSuffix() {
		return backupSuffix;
	}

	public void setBackupSuffix(String backupSuffix) {
		this.backupSuffix = backupSuffix;
	}

	public String getBackupTableName() {
		// Derived once and then cached. Table EVENTS with the default suffix gives EVENTS_BACKUP,
		// and later changes to the table name or the suffix do not alter it.
		if (backupTableName == null) {
			backupTableName = getTableName() + backupSuffix; 
		}
		
		return backupTableName;
	}

	public void setBackupTableName(String backupTableName) {
		this.backupTableName = backupTableName;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
		String tableName = getTableName();
		Assert.state(tableName != null, "Cannot rename to table with no name.");
		tableName = tableName.toUpperCase();
		String backupTableName = getBackupTableName();
		Assert.state(backupTableName != null, "Cannot backup to table with no name.");
		// The backup name is uppercased too. A derived backup name keeps any id placeholder from
		// the table name, so both names get the same id below.
		backupTableName = backupTableName.toUpperCase();
		if (isPerMonitoredDatabase(tableName)) {
			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (databaseIds != null) {
				for (Integer id : databaseIds) {
					String dbid = id.toString();
					String newTableName = replaceDBID(tableName, dbid);
					String newBackupTableName = replaceDBID(backupTableName, dbid);
					// The backup name comes first in the arguments, then the source name.
					backupTable(context, newBackupTableName, newTableName);
				}
			}
		} else if (isPerVsphereEntity(tableName)) {
			List<Long> vseIds = context.getAllVsphereEntityIds();
			if (vseIds != null) {
				for (Long id : vseIds) {
					String vseid = id.toString();
					String newTableName = replaceVSEID(tableName, vseid);
					String newBackupTableName = replaceVSEID(backupTableName, vseid);
					backupTable(context, newBackupTableName, newTableName);
				}
			}
		} else {
			backupTable(context, backupTableName, tableName);
		}
	}

    @VisibleForTesting
	// note that this takes in the full table/backupTable names (with instance or db id pieces in it already)
    protected String getBackupTableStatement(RepositoryMigrationContext context, String backupTableName, String tableName) throws SQLException {
		// Both names are schema-qualified by the translator. SQL Server and Azure SQL create and
		// fill the target with SELECT INTO, and Oracle uses CREATE TABLE AS SELECT. MySQL copies
		// the definition with LIKE and then inserts the rows; these two statements are joined with
		// a semicolon into one string that a single execute call runs.
		StringBuilder sql = new StringBuilder();
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties().getDatabaseType();
		String sourceTableName = context.getTranslator().escapeTableName(getSchemaName(), tableName);
		String destinationTableName = context.getTranslator().escapeTableName(getSchemaName(), backupTableName);

		switch (databaseType) {
			case AZURESQLDB:
			case SQLSERVER: {
				sql.append("SELECT * INTO ");
				sql.append(destinationTableName);
				sql.append(" FROM ").append(sourceTableName);
				break;
			}
			case ORACLE: {
				sql.append("CREATE TABLE ");
				sql.append(destinationTableName);
				sql.append(" AS SELECT * FROM ").append(sourceTableName);
				break;
			}
			case MYSQL: {
				sql.append("CREATE TABLE ");
				sql.append(destinationTableName);
				sql.append(" LIKE ").append(sourceTableName);
				sql.append(';');
				sql.append("INSERT INTO ");
				sql.append(destinationTableName);
				sql.append(" SELECT * FROM ").append(sourceTableName);
				break;
			}
			default:
				// Any other database type fails here before any SQL is executed.
				throw new IllegalStateException("Database type [" + databaseType + "] not supported for backup table change.");
		}

		return sql.toString();
	}

	private void backupTable(RepositoryMigrationContext context, String backupTableName, String tableName) throws SQLException {
		// An existing backup is never overwritten. A missing source table is logged and skipped
		// rather than treated as an error.
		if (!tableExists(context, backupTableName)) {
			if (tableExists(context, tableName)) {
				String ddl = getBackupTableStatement(context, backupTableName, tableName);

				logger.debug("Executing DDL [{}].", ddl);

				context.getJdbcTemplate().execute(ddl);
			} else {
				logger.debug("Table [{}] does not exist, skipping backup...", tableName);
			}
		} else {
			logger.debug("Backup table [{}] already exists, skipping backup of table [{}]...", backupTableName, tableName);
		}
	}
}
