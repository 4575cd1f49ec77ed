/*
 * Adds the configured column to one table. When the table name is per monitored database or per
 * vSphere entity, it adds the column to every concrete table derived by substituting each id.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;

import java.util.List;

import org.springframework.util.Assert;

public class AddColumnChange extends AbstractColumnChange {
	public AddColumnChange() {
		super("Add Column", "addColumn");
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
        String tableName = getTableName();
		Assert.state(tableName != null, "Cannot add column to table with no name.");
		// Uppercased before the placeholder test and the substitution, so every derived table name
		// is uppercase too.
		tableName = tableName.toUpperCase();
        if (isPerMonitoredDatabase(tableName)) {
        	// A null or empty id list means no table is altered. Each id yields one addColumn call
        	// on its substituted name.
        	List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
        	if (databaseIds != null) {
            	for (int i = 0; i < databaseIds.size(); i++) {
            		String id = databaseIds.get(i).toString();
            		String newTableName = replaceDBID(tableName, id);
            		addColumn(context, newTableName);
            	}
        	}
        } else if (isPerVsphereEntity(tableName)) {
        	List<Long> vseIds = context.getAllVsphereEntityIds();
        	if (vseIds != null) {
            	for (int i = 0; i < vseIds.size(); i++) {
            		String id = vseIds.get(i).toString();
            		String newTableName = replaceVSEID(tableName, id);
            		addColumn(context, newTableName);
            	}
        	}
        } else {
        	addColumn(context, tableName);
        }
	}
}
