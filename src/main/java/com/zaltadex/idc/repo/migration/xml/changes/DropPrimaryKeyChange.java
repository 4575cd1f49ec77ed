/*
 * Drops the primary key constraint of one table, or of each per-database or per-entity copy of it.
 * Table names are resolved from the upper-cased configured name and the context's ids, and
 * dropPrimaryKey is called for each one. A table with no primary key is logged and skipped instead
 * of failing.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.PrimaryKeyConstraint;

import java.util.List;

import org.springframework.util.Assert;

public class DropPrimaryKeyChange extends AbstractColumnChange {
	public DropPrimaryKeyChange() {
		this("Drop Primary Key", "dropPrimaryKey");
	}

	/**
	 * Allows a change with a different name and tag to run the same drop logic.
	 */
	public DropPrimaryKeyChange(String name, String tag) {
		super(name, tag);
	}

	public void execute(RepositoryMigrationContext context) throws Exception {
		String t = getTableName();
		Assert.state(t != null, "Cannot drop primary key on table with no name.");
		t = t.toUpperCase();

		if (isPerMonitoredDatabase(t)) {
			List<Integer> ids = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceDBID(t, id);
					dropPrimaryKey(context, table);
				}
			}
		} else if (isPerVsphereEntity(t)) {
			List<Long> ids = context.getAllVsphereEntityIds();
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceVSEID(t, id);
					dropPrimaryKey(context, table);
				}
			}
		} else {
			dropPrimaryKey(context, t);
		}
	}

	/**
	 * The constraint is read from the database for each table, so each copy drops the key it
	 * currently has.
	 */
	protected void dropPrimaryKey(RepositoryMigrationContext context, String table) throws Exception {
		PrimaryKeyConstraint pk = getPrimaryKeyConstraint(context, table);

		if (pk != null) {
			dropPrimaryKeyConstraint(context, table, pk);
		} else {
			logger.debug("Table [{}] does not have a primary key, skipping drop...", table);
		}
	}
}
