/*
 * Drops a table, or each per-database or per-entity copy of it, by resolving the upper-cased
 * configured name against the monitored database or vSphere entity ids and calling dropTable for
 * every resulting name.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;

import java.util.List;

import org.springframework.util.Assert;

public class DropTableChange extends AbstractTableChange {
	public DropTableChange() {
		super("Drop Table", "dropTable");
	}

	public void execute(RepositoryMigrationContext context) throws Exception {
		String t = getTableName();
		Assert.state(t != null, "Cannot drop table with no name.");
		t = t.toUpperCase();

		if (isPerMonitoredDatabase(t)) {
			List<Integer> ids = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			// A null id list drops nothing, and the single-table branch is not used in its place.
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String table = replaceDBID(t, ids.get(i).toString());
					dropTable(context, table);
				}
			}
		} else if (isPerVsphereEntity(t)) {
			List<Long> ids = context.getAllVsphereEntityIds();
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String table = replaceVSEID(t, ids.get(i).toString());
					dropTable(context, table);
				}
			}
		} else {
			dropTable(context, t);
		}
	}
}
