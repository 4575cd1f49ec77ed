/*
 * Drops the configured columns from one table, or from each per-database or per-entity copy of it,
 * with ALTER TABLE ... DROP COLUMN. execute works out which physical table names apply and calls
 * dropColumn once for each name. dropColumn takes off any primary key that covers a listed column,
 * drops each listed column that exists, and then recreates the key without the dropped columns. A
 * column already gone is logged and skipped rather than failing the change.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.idc.repo.migration.xml.domain.PrimaryKeyConstraint;

import java.sql.SQLException;
import java.util.List;

import org.springframework.util.Assert;

public class DropColumnChange extends AbstractColumnChange {
	public DropColumnChange() {
		super("Drop Column", "dropColumn");
	}

	public void execute(RepositoryMigrationContext context) throws Exception {
		String t = getTableName();
		Assert.state(t != null, "Cannot drop column on table with no name.");
		t = t.toUpperCase();

		if (isPerMonitoredDatabase(t)) {
			List<Integer> ids = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			// A null id list touches no table and logs nothing, and the single-table branch is not
			// used in its place.
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceDBID(t, id);
					logStartedMessage(context, id);
					dropColumn(context, table);
					logCompletedMessage(context, id);
				}
			}
		} else if (isPerVsphereEntity(t)) {
			List<Long> ids = context.getAllVsphereEntityIds();
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceVSEID(t, id);
					logStartedMessage(context, id);
					dropColumn(context, table);
					logCompletedMessage(context, id);
				}
			}
		} else {
			logStartedMessage(context, null);
			dropColumn(context, t);
			logCompletedMessage(context, null);
		}
	}

	/**
	 * Builds, for example, ALTER TABLE followed by the escaped schema-qualified table, DROP
	 * COLUMN, and the escaped column name, with nothing else appended.
	 */
	private String getDropColumnStatement(RepositoryMigrationContext context, String table, String column, Column c)
			throws SQLException {
		StringBuffer retVal = new StringBuffer();

		retVal.append("ALTER TABLE ");
		retVal.append(context.getTranslator().escapeTableName(getSchemaName(), table));
		retVal.append(" DROP COLUMN ");
		retVal.append(context.getTranslator().escapeColumnName(column));

		return retVal.toString();
	}

	@SuppressWarnings("unchecked")
	private void dropColumn(RepositoryMigrationContext context, String table) throws SQLException {
		List<Column> columns = getColumns();
		Assert.state(columns != null && !columns.isEmpty(), "Cannot modify table [" + table + "] with no columns.");

		// root becomes true as soon as any listed column belongs to the table's current primary
		// key, and the loop stops at the first hit; for example, key (ID, TS) with columns [NAME,
		// TS] gives true on the second column.
		boolean root = false;
		PrimaryKeyConstraint pk = getPrimaryKeyConstraint(context, table);

		if (pk != null) {
			int i = 0;
			while (i < columns.size() && !root) {
				root = pk.contains(columns.get(i));
				i++;
			}
		}

		// The constraint is dropped once, before any column goes, and is rebuilt once at the end
		// rather than per column.
		if (root) {
			dropPrimaryKeyConstraint(context, table, pk);
		}

		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			String name = col.getName();
			Assert.state(name != null, "Cannot drop column with no name in table [" + table + "].");

			// Only a column that exists is dropped and taken out of pk; a missing column stays in
			// pk, so it is still part of the recreated key.
			if (columnExists(context, table, name)) {
				String dropCol = getDropColumnStatement(context, table, name.toUpperCase(), col);
				logger.debug("Executing DDL [{}].", dropCol);
				context.getJdbcTemplate().execute(dropCol);
				if (root) {
					pk.removeColumn(col);
				}
			} else {
				logger.debug("Column [{}] does not exist in table [{}], skipping drop...", name, table);
			}
		}

		// Recreates the key from pk, which by now lacks every listed column that was actually
		// dropped.
		if (root) {
			createPrimaryKeyConstraint(context, table, pk);
		}
	}

}
