package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Index;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.util.Assert;

/**
 * Java bean used to populate portions of the master changelog.xml
 *
 */
public class RenameIndexChange extends AbstractIndexChange {

	private String oldIndexName;

	/**
	 * Constructor
	 */
	public RenameIndexChange() {
		super("Rename Index", "renameIndex");
	}

	/**
	 * @return the oldIndexName
	 */
	public String getOldIndexName() {
		return oldIndexName;
	}

	/**
	 * @param oldIndexName the oldIndexName to set
	 */
	public void setOldIndexName(String oldIndexName) {
		this.oldIndexName = oldIndexName;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
		final String tableName = getTableName();
		Assert.state(tableName != null, "Cannot rename index on table with no name.");
		// Table name, new index name and old index name are all upper-cased before placeholder
		// checks, so substituted names are upper case.
		final String newTableNameUpper = tableName.toUpperCase();

		final String indexName = getIndexName();
		Assert.state(indexName != null, "Cannot rename to index with no name.");
		final String newIndexNameUpper = indexName.toUpperCase();

		String oldIndexName = this.oldIndexName;
		Assert.state(oldIndexName != null, "Cannot rename old index with no name.");
		oldIndexName = oldIndexName.toUpperCase();

		if (isPerMonitoredDatabase(newTableNameUpper)) {
			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (databaseIds != null) {
				for (Integer databaseId : databaseIds) {
					String strDatabaseId = databaseId.toString();
					String dbTableName = replaceDBID(newTableNameUpper, strDatabaseId);

					// Since we are renaming, indexName must contain the ${DBID} token.
					Assert.state(isPerMonitoredDatabase(newIndexNameUpper),
							"For monitored database tables, indexName must include ${DBID} placeholder.");
					String dbIndexName = replaceDBID(newIndexNameUpper, strDatabaseId);

					Assert.state(isPerMonitoredDatabase(oldIndexName),
							"For monitored database tables, oldIndexName must include ${DBID} placeholder.");
					String dbOldIndexName = replaceDBID(oldIndexName, strDatabaseId);

					// Each table is checked and renamed separately, so one missing index only
					// skips that table.
					renameIndex(context, dbTableName, dbOldIndexName, dbIndexName);
				}
			}
		} else if (isPerVsphereEntity(newTableNameUpper)) {
			List<Long> vseIds = context.getAllVsphereEntityIds();
			if (vseIds != null) {
				for (Long vseId : vseIds) {
					String strVseId = vseId.toString();
					String vseTableName = replaceVSEID(newTableNameUpper, strVseId);

					// Since we are renaming, indexName must contain the ${VSEID} token.
					Assert.state(isPerVsphereEntity(newIndexNameUpper),
							"For vsphere entity tables, indexName must include ${VSEID} placeholder.");
					String vseIndexName = replaceVSEID(newIndexNameUpper, strVseId);

					Assert.state(isPerVsphereEntity(oldIndexName),
							"For vsphere entity tables, oldIndexName must include ${VSEID} placeholder.");
					String vseOldIndexName = replaceVSEID(oldIndexName, strVseId);

					renameIndex(context, vseTableName, vseOldIndexName, vseIndexName);
				}
			}
		} else {
			renameIndex(context, newTableNameUpper, oldIndexName, newIndexNameUpper);
		}
	}

	/**
	 * Create Rename Index SQL statement for specific database
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldIndexName Old index name
	 * @param newIndexName new index name
	 * @return SQL statement to perform rename index change
	 * @throws SQLException if error occurs
	 */
	@VisibleForTesting
	protected String getRenameIndexStatement(RepositoryMigrationContext context, String tableName,
			String oldIndexName, String newIndexName) throws SQLException {

		StringBuilder sqlStatement = new StringBuilder();
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties()
				.getDatabaseType();
		String sqlTableName = context.getTranslator().escapeTableName(getSchemaName(), tableName);
		// escapeTableName is called with a null schema so index names are escaped without a schema
		// prefix.
		String newSqlIndexName = context.getTranslator().escapeTableName(null, newIndexName);
		String oldSqlIndexName = context.getTranslator().escapeTableName(null, oldIndexName);

		switch (databaseType) {
			// This form names only the index; tableName is not used for Oracle.
			case ORACLE: {

				sqlStatement.append("ALTER INDEX ");
				sqlStatement.append(oldSqlIndexName);
				sqlStatement.append(" RENAME TO ");
				sqlStatement.append(newSqlIndexName);
				break;
			}
			case SQLSERVER:
			case AZURESQLDB: {
				sqlStatement.append("exec sp_rename '");
				sqlStatement.append(sqlTableName);
				sqlStatement.append('.');
				sqlStatement.append(oldSqlIndexName);
				sqlStatement.append("', '");
				// The new name is passed unescaped, as sp_rename takes the bare name.
				sqlStatement.append(newIndexName);
				sqlStatement.append("', 'INDEX'");
				break;
			}
			case MYSQL: {
				// Before MySQL 5.7, or when the version is unreadable, the index is dropped and
				// recreated under the new name.
				if (isRenameIndexUsingDropAdd(context)) {
					// Unescaped names are passed because they are compared against SHOW INDEX key
					// names and written into the DDL as is.
					sqlStatement.append(getDropAddIndexStatement(context, tableName, oldIndexName, newIndexName));
				} else {
					sqlStatement.append("ALTER TABLE ");
					sqlStatement.append(sqlTableName);
					sqlStatement.append(" RENAME INDEX ");
					sqlStatement.append(oldSqlIndexName);
					sqlStatement.append(" TO ");
					sqlStatement.append(newSqlIndexName);
				}

				break;
			}
			default:
				throw new IllegalStateException(
						"Database type [" + databaseType + "] not supported for rename index change.");
		}

		return sqlStatement.toString();
	}

	/**
	 * Rename index change.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldIndexName Old index name
	 * @param newIndexName New index name
	 * @throws SQLException if error occurs
	 */
	private void renameIndex(RepositoryMigrationContext context, String tableName,
			String oldIndexName, String newIndexName) throws SQLException {

		// A rename runs only when the old index exists and the new one does not, so re-running the
		// change does nothing.
		if (indexExists(context, tableName, oldIndexName)) {
			if (!indexExists(context, tableName, newIndexName)) {
				String sqlDDLStatement = getRenameIndexStatement(context, tableName, oldIndexName, newIndexName);
				logger.debug("Executing DDL [{}].", sqlDDLStatement);
				context.getJdbcTemplate().execute(sqlDDLStatement);
			} else {
				logger.debug("New index [{}] on table [{}] already exists, skipping rename...", newIndexName,
						tableName);
			}
		} else {
			logger.debug("Old index [{}] on table [{}] no longer exists, skipping rename...", oldIndexName,
					tableName);
		}
	}

	/**
	 * MySQL specific. Read column/index information from index table.
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @return List of index information for all indexes on the table
	 */
	private List<Index> getIndexInfo(RepositoryMigrationContext context, String tableName)
			throws SQLException {
		List<Index> indexInfo = new ArrayList<>();

		StringBuilder sqlStmt = new StringBuilder();
		sqlStmt.append("SHOW INDEX FROM ");
		sqlStmt.append(tableName);

		// One row is returned per indexed column, so a multi-column index yields several rows with
		// the same key name.
		try (Statement statement = context.getConnection().createStatement();
				ResultSet findResultSet = statement.executeQuery(sqlStmt.toString());) {
			while (findResultSet.next()) {
				// @formatter:off
				indexInfo.add(new Index()
					.setIndexName(findResultSet.getString("KEY_NAME"))
					.setColumName(findResultSet.getString("COLUMN_NAME"))
					.setNonUnique(findResultSet.getBoolean("NON_UNIQUE"))
					.setIndexPrefix(findResultSet.getInt("SUB_PART"))
				);
				// @formatter:on
			}
		}

		return indexInfo;
	}

	/**
	 * MySQL specific. Perform a drop index, followed by add index (with new name).
	 *
	 * <p> Example:
	 *
	 * <p> "DROP INDEX oldName ON tableName; CREATE INDEX newName ON tableName (column(1),
	 * column2(2))"
	 *
	 * @param context RepositoryMigrationContext
	 * @param tableName Table name
	 * @param oldIndexName Index name being renamed
	 * @param newIndexName New index name
	 * @return SQL DDL statement to drop/add an index
	 */
	private String getDropAddIndexStatement(RepositoryMigrationContext context, String tableName,
			String oldIndexName, String newIndexName) throws SQLException {

		// Key names are compared case-sensitively against the upper-cased old name; no match
		// leaves the list empty and get(0) below throws.
		List<Index> indexInfo = getIndexInfo(context, tableName);
		// filter index list to get those with the specified name
		List<Index> filteredIndexInfo = indexInfo.stream()
				.filter(p -> p.getIndexName().equals(oldIndexName))
				.collect(Collectors.toList());

		// build index statement
		StringBuilder sqlStatement = new StringBuilder();

		sqlStatement.append("DROP INDEX ");
		sqlStatement.append(oldIndexName);
		sqlStatement.append(" ON ");
		sqlStatement.append(tableName);
		// Both statements go into one string separated by "; " and are executed as a single
		// statement.
		sqlStatement.append("; ");

		sqlStatement.append("CREATE ");
		// Uniqueness is taken from the first row; all rows of one index share it.
		if (filteredIndexInfo.get(0).isUnique()) {
			sqlStatement.append("UNIQUE");
		}
		sqlStatement.append(" INDEX ");
		sqlStatement.append(newIndexName);
		sqlStatement.append(" ON ");
		sqlStatement.append(tableName);
		sqlStatement.append(" (");

		// Columns keep SHOW INDEX row order; e.g. columns A with prefix 10 and B with none give
		// "(A(10), B)".
		int pos = 0;
		for (Index index : filteredIndexInfo) {
			int indexPrefix = index.getIndexPrefix();

			sqlStatement.append(index.getColumName());
			// A prefix of 0 (SUB_PART null read as 0) means the whole column is indexed.
			if (indexPrefix != 0) {
				sqlStatement.append('(').append(indexPrefix).append(')');
			}

			// add a comma separating columns if not last column.
			if (pos < (filteredIndexInfo.size() - 1)) {
				sqlStatement.append(", ");
			}

			pos++;
		}
		sqlStatement.append(')');

		return sqlStatement.toString();
	}

	/**
	 * MySQL specific. Determine if the index should be renamed by dropping and re-creating it.
	 */
	@VisibleForTesting
	protected boolean isRenameIndexUsingDropAdd(RepositoryMigrationContext context) {
		// Defaults to drop/add; only a readable version of 5.7 or higher switches to RENAME INDEX.
		boolean value = true;

		try {
			DatabaseVersion databaseVersion = context.getTranslator().getRepositoryProperties()
					.getDatabaseVersion();

			// use the rename index statement for mysql version 5.7 (and above)
			if (databaseVersion.equalsOrGreater(new int[] { 5, 7 })) {
				value = false;
			}
		} catch (Exception e) {
			value = true;
		}

		return value;
	}
}
