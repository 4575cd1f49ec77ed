/*
 * Creates a table from the inherited definition, either once or for every concrete table whose
 * name carries a monitored-database or vSphere entity id. The table and tablespace names are
 * uppercased, and the same id is substituted into both. The inherited createTable decides whether
 * an existing table is kept or dropped and recreated.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;

import java.util.List;

import org.springframework.util.Assert;

public class CreateTableChange extends AbstractTableChange {
	public CreateTableChange() {
		super("Create Table", "createTable");
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
        String tableName = getTableName();
		Assert.state(tableName != null, "Cannot add column to table with no name.");
		tableName = tableName.toUpperCase();
		String tableSpace = getTableSpace();
		// The tablespace is optional; null is passed through to createTable unchanged.
		if (tableSpace != null) {
			tableSpace = tableSpace.toUpperCase();
		}
        if (isPerMonitoredDatabase(tableName)) {
        	List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
        	// With a null or empty id list, no table is created.
        	if (databaseIds != null) {
            	for (int i = 0; i < databaseIds.size(); i++) {
            		String id = databaseIds.get(i).toString();
            		String newTableName = replaceDBID(tableName, id);
            		String newTableSpace = replaceDBID(tableSpace, id);
            		createTable(context, newTableName, newTableSpace);
            	}
        	}
        } else if (isPerVsphereEntity(tableName)) {
        	List<Long> vseIds = context.getAllVsphereEntityIds();
        	if (vseIds != null) {
            	for (int i = 0; i < vseIds.size(); i++) {
            		String id = vseIds.get(i).toString();
            		String newTableName = replaceVSEID(tableName, id);
            		String newTableSpace = replaceVSEID(tableSpace, id);
            		createTable(context, newTableName, newTableSpace);
            	}
        	}
        } else {
        	createTable(context, tableName, tableSpace);
        }
	}
}
