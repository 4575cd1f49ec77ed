/*
 * Drops one index from a table, or from each per-database or per-entity copy of it. The index is
 * either named directly by indexName or, when that is null, found by reading the table's JDBC
 * index metadata and picking an index whose columns equal the configured column list in the same
 * order. When a named index goes with a repeated table, its name must pass the same repetition
 * test as the table name and gets the same id substituted. If no index is found, nothing is
 * dropped and no error is raised.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public class DropIndexChange extends AbstractIndexChange {
	public DropIndexChange() {
		super("Drop Index", "dropIndex");
	}

	public void execute(RepositoryMigrationContext context) throws Exception {
		String t = getTableName();
		Assert.state(t != null, "Cannot drop index on table with no name.");

		t = t.toUpperCase();
		// Upper-cased like the table name; null means the index is looked up by its columns for
		// each table.
		String i = getIndexName();
		if (i != null) {
			i = i.toUpperCase();
		}

		if (isPerMonitoredDatabase(t)) {
			List<Integer> ids = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (ids != null) {
				for (int j = 0; j < ids.size(); j++) {
					String id = ids.get(j).toString();
					String table = replaceDBID(t, id);
					String index = null;
					if (i != null) {
						// The index name must pass the same per-database test as the table name,
						// otherwise the change fails here before any drop for this id.
						Assert.state(isPerMonitoredDatabase(i),
								"For monitored database tables, indexName must include ${DBID} placeholder.");
						index = replaceDBID(i, id);
					} else {
						// The lookup runs per table copy, since each copy is searched in its own
						// metadata.
						index = getIndexNameByColumnList(context, table);
					}
					if (index != null) {
						dropIndex(context, table, index);
					}
				}
			}
		} else if (isPerVsphereEntity(t)) {
			List<Long> ids = context.getAllVsphereEntityIds();
			if (ids != null) {
				for (int j = 0; j < ids.size(); j++) {
					String id = ids.get(j).toString();
					String table = replaceVSEID(t, id);
					String index = null;
					if (i != null) {
						Assert.state(isPerVsphereEntity(i),
								"For vsphere entity tables, indexName must include ${VSEID} placeholder.");
						index = replaceVSEID(i, id);
					} else {
						index = getIndexNameByColumnList(context, table);
					}
					if (index != null) {
						dropIndex(context, table, index);
					}
				}
			}
		} else {
			String index = i;
			if (index == null) {
				index = getIndexNameByColumnList(context, t);
			}
			if (index != null) {
				dropIndex(context, t, index);
			}
		}
	}

	private String getIndexNameByColumnList(RepositoryMigrationContext context, String table) throws SQLException {
		Map<String, List<String>> indices = new HashMap<String, List<String>>();

		// Fail fast if no columns were specified to match the index against.
		List<Column> cols = getColumns();
		Assert.state(cols != null && !cols.isEmpty(),
				"Can not get index name on table [" + table + "] with no columns specified.");

		// unique=false asks for all indexes rather than only unique ones, and approximate=true
		// lets the driver return cached or estimated data. Rows are grouped by INDEX_NAME; JDBC
		// orders rows within one index by ORDINAL_POSITION, so each list holds that index's
		// columns in key order.
		ResultSet indexInfo = context.getConnection().getMetaData().getIndexInfo(context.getTranslator().getCatalog(),
				context.getTranslator().getSchema(), table, false, true);
		if (indexInfo != null) {
			try {
				while (indexInfo.next()) {
					// Skip table statistic entries; they do not describe an
					// index.
					short type = indexInfo.getShort("TYPE");
					if (type != DatabaseMetaData.tableIndexStatistic) {
						String name = indexInfo.getString("INDEX_NAME");
						String column = indexInfo.getString("COLUMN_NAME");

						// Rows without an index name or column name are ignored.
						if (name != null && column != null) {
							List<String> columns = indices.get(name);
							if (columns == null) {
								columns = new ArrayList<String>();
								indices.put(name, columns);
							}
							columns.add(column);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(indexInfo);
			}

			// HashMap order is unspecified, so if two indexes have the same column list either one
			// may be returned.
			for (Iterator<String> itr = indices.keySet().iterator(); itr.hasNext();) {
				String indexName = itr.next();
				List<String> columns = indices.get(indexName);
				if (columnsEqual(columns, cols)) {
					return indexName;
				}
			}
		}

		// No match.
		return null;
	}

	/**
	 * True only when both lists have the same length and the names match position by position,
	 * ignoring case; for example, [ID, TS] against columns id, ts is true, but against ts, id it
	 * is false.
	 */
	private boolean columnsEqual(List<String> a, List<Column> b) {
		boolean retVal = true;

		if (a.size() != b.size()) {
			retVal = false;
		} else {
			for (int i = 0; i < a.size(); i++) {
				String v = a.get(i);
				String w = b.get(i).getName();
				if (!v.equalsIgnoreCase(w)) {
					retVal = false;
					break;
				}
			}
		}

		return retVal;
	}
}
