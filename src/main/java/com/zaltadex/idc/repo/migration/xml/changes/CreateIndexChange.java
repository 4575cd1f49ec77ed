/*
 * Creates an index, optionally unique, on one table or on every concrete table whose name carries
 * a monitored-database or vSphere entity id. execute uppercases the table, index and tablespace
 * names, substitutes each id into all three, and wraps each createIndex call in started and
 * completed log messages. createIndex drops any index of that name first, then builds the CREATE
 * INDEX statement and runs it. Re-running the change therefore rebuilds the index.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;

import java.sql.SQLException;
import java.util.List;

import org.springframework.util.Assert;

public class CreateIndexChange extends AbstractIndexChange {
	public CreateIndexChange() {
		super("Create Index", "createIndex");
	}

	@Override
	public void execute(RepositoryMigrationContext context) throws Exception {
        String tableName = getTableName();
		Assert.state(tableName != null, "Cannot create index on table with no name.");
		tableName = tableName.toUpperCase();
		String indexName = getIndexName();
		Assert.state(indexName != null, "Cannot create index with no name.");
		indexName = indexName.toUpperCase();
		String tableSpace = getTableSpace();
		// The tablespace is optional. Only a non-null value is uppercased; null is passed on as
		// is.
		if (tableSpace != null) {
			tableSpace = tableSpace.toUpperCase();
		}
        if (isPerMonitoredDatabase(tableName)) {
        	List<Integer> databaseIds = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
        	if (databaseIds != null) {
            	for (int i = 0; i < databaseIds.size(); i++) {
            		String id = databaseIds.get(i).toString();
            		String newTableName = replaceDBID(tableName, id);
                    // The index name must be per database as well, or every table would get the
                    // same index name. The check sits inside the loop, so it is enforced only when
                    // at least one id is returned.
                    Assert.state(isPerMonitoredDatabase(indexName), "For monitored database tables, indexName must include ${DBID} placeholder.");
            		String newIndexName = replaceDBID(indexName, id);
            		String newTableSpace = replaceDBID(tableSpace, id);
                	logStartedMessage(context, id);
            		createIndex(context, newTableName, newIndexName, newTableSpace);
                	logCompletedMessage(context, id);
            	}
        	}
        } else if (isPerVsphereEntity(tableName)) {
        	List<Long> vseIds = context.getAllVsphereEntityIds();
        	if (vseIds != null) {
            	for (int i = 0; i < vseIds.size(); i++) {
            		String id = vseIds.get(i).toString();
            		String newTableName = replaceVSEID(tableName, id);
                    // Same rule for vSphere entity tables: the index name must pass the same
                    // per-entity test as the table name.
                    Assert.state(isPerVsphereEntity(indexName), "For vsphere entity tables, indexName must include ${VSEID} placeholder.");
            		String newIndexName = replaceVSEID(indexName, id);
            		String newTableSpace = replaceVSEID(tableSpace, id);
                	logStartedMessage(context, id);
            		createIndex(context, newTableName, newIndexName, newTableSpace);
                	logCompletedMessage(context, id);
            	}
        	}
        } else {
        	logStartedMessage(context, null);
        	createIndex(context, tableName, indexName, tableSpace);
        	logCompletedMessage(context, null);
        }
	}
	
	/**
	 * The index name is schema-qualified through escapeTableName, just like the table. Example: a
	 * unique index IX_A on T over columns a and b gives CREATE UNIQUE INDEX <IX_A> ON <T>
	 * (<A><size>, <B><size>), where each size suffix comes from the translator.
	 */
	private String getCreateIndexStatement(RepositoryMigrationContext context, String tableName, String indexName, String tablespace) {
		StringBuffer sql = new StringBuffer();

		sql.append("CREATE ");

		if (isUnique()) {
			sql.append("UNIQUE ");
		}

		sql.append("INDEX ");
		sql.append(context.getTranslator().escapeTableName(getSchemaName(), indexName)).append(" ON ");
		sql.append(context.getTranslator().escapeTableName(getSchemaName(), tableName)).append(" (");

		List<Column> columns = getColumns();
		// A missing or empty column list throws IllegalStateException before any SQL runs.
		Assert.state((columns != null) && !columns.isEmpty(), "Cannot create index on table [" + tableName + "] with no columns.");

		for (int i = 0; i < columns.size(); i ++) {
			Column column = columns.get(i);
			String columnName = column.getName();
			Assert.state(columnName != null, "Cannot index column with no name in table [" + tableName + "].");

			sql.append(context.getTranslator().escapeColumnName(columnName.toUpperCase()));
			sql.append(context.getTranslator().getIndexColumnSize(column));

			if (i < (columns.size() - 1)) {
				sql.append(", ");
			}
		}

		sql.append(")");

		// Appended only when the translator supports tablespaces and a tablespace was given.
		if (context.getTranslator().supportsTablespaces() && (tablespace != null)) {
			sql.append(" TABLESPACE ").append(tablespace);
		}

		return sql.toString();
	}

	private void createIndex(RepositoryMigrationContext context, String tableName, String indexName, String tablespace) throws SQLException {
		// Dropping first lets the create be repeated even when the index already exists.
		dropIndex(context, tableName, indexName);

		String ddl = getCreateIndexStatement(context, tableName, indexName, getTablespace(context, tablespace));

		logger.debug("Executing DDL [{}].", ddl);

		context.getJdbcTemplate().execute(ddl);
	}
}
