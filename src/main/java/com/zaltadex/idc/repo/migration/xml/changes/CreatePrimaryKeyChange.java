/*
 * Replaces the primary key with a named key over the configured columns. This applies to one
 * table, or to every per-database or per-vSphere-entity table. execute uppercases the table and
 * key names and substitutes each id into both. createPrimaryKey validates the columns and builds a
 * PrimaryKeyConstraint. It then drops any current key through the inherited dropPrimaryKey and
 * adds the new one.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.idc.repo.migration.xml.domain.PrimaryKeyConstraint;

import java.util.List;

import org.springframework.util.Assert;

public class CreatePrimaryKeyChange extends DropPrimaryKeyChange {
	private String primaryKeyName;

	public CreatePrimaryKeyChange() {
		super("Create Primary Key", "createPrimaryKey");
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
		String tableName = getTableName();
		Assert.state(tableName != null, "Cannot create primary key on table with no name.");
		tableName = tableName.toUpperCase();
		String primaryKeyName = getPrimaryKeyName();
		Assert.state(primaryKeyName != null, "Cannot create primary key with no name on table [" + tableName + "].");
		primaryKeyName = primaryKeyName.toUpperCase();
		if (isPerMonitoredDatabase(tableName)) {
			List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (databaseIds != null) {
				for (int i = 0; i < databaseIds.size(); i++) {
					String id = databaseIds.get(i).toString();
					String newTableName = replaceDBID(tableName, id);
					// The key name must pass the same per-database test as the table name. Because
					// the check is inside the loop, it is enforced only when ids are returned.
					Assert.state(isPerMonitoredDatabase(primaryKeyName), "For monitored database tables, indexName must include ${DBID} placeholder.");
					String newIndexName = replaceDBID(primaryKeyName, id);
					createPrimaryKey(context, newTableName, newIndexName);
				}
			}
		} else if (isPerVsphereEntity(tableName)) {
			List<Long> vseIds = context.getAllVsphereEntityIds();
			if (vseIds != null) {
				for (int i = 0; i < vseIds.size(); i++) {
					String id = vseIds.get(i).toString();
					String newTableName = replaceVSEID(tableName, id);
					Assert.state(isPerVsphereEntity(primaryKeyName), "For monitored database tables, indexName must include ${VSEID} placeholder.");
					String newIndexName = replaceVSEID(primaryKeyName, id);
					createPrimaryKey(context, newTableName, newIndexName);
				}
			}
		} else {
			createPrimaryKey(context, tableName, primaryKeyName);
		}
    }

	private void createPrimaryKey(RepositoryMigrationContext context, String tableName, String primaryKeyName) throws Exception {
		PrimaryKeyConstraint primaryKey = new PrimaryKeyConstraint(primaryKeyName);
		List<Column> columns = getColumns();
		// Validation happens before the existing key is dropped, so a bad column list leaves the
		// table unchanged.
		Assert.state((columns != null) && !columns.isEmpty(), "Cannot create primary key with no columns on table [" + tableName + "].");

		for (int i = 0; i < columns.size(); i ++) {
			Column column = columns.get(i);
			Assert.state((column.getName() != null), "Cannot add column with no name to primary key on table [" + tableName + "].");

			// primary keys may not be null
			column.setNullable(false);
			// These setters change the configured Column objects themselves, so the flags stay set
			// for every later table this change handles.
			column.setPrimaryKey(true);
			primaryKey.addColumn(column);
		}

		// The old key is removed before the new constraint is added, since a table holds at most
		// one primary key.
		dropPrimaryKey(context, tableName);
		createPrimaryKeyConstraint(context, tableName, primaryKey);
	}
}
