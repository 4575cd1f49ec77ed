/*
 * Changes the type, size, default and nullability of existing columns in one table, or in each
 * per-database or per-entity copy of it. modifyColumn takes off a primary key that covers any
 * listed column, issues one ALTER TABLE per existing column, and recreates the key afterwards.
 * getModifyColumnStatement builds the SQL per database type: MODIFY for Oracle and MySQL, ALTER
 * COLUMN for SQL Server and Azure SQL, and an IllegalStateException for any other type. On SQL
 * Server and Azure SQL a default is set by a second ALTER TABLE ... ADD DEFAULT statement run
 * right after the column change.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.idc.repo.migration.xml.domain.PrimaryKeyConstraint;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public class ModifyColumnChange extends AbstractColumnChange {
	public ModifyColumnChange() {
		super("Modify Column", "modifyColumn");
	}

	public void execute(RepositoryMigrationContext context) throws Exception {
		String t = getTableName();
		Assert.state(t != null, "Cannot modify column on table with no name.");
		t = t.toUpperCase();

		if (isPerMonitoredDatabase(t)) {
			List<Integer> ids = context.getAllMonitoredDatabaseIds(getDatabaseTypes());
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceDBID(t, id);
					modifyColumn(context, table);
				}
			}
		} else if (isPerVsphereEntity(t)) {
			List<Long> ids = context.getAllVsphereEntityIds();
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					String id = ids.get(i).toString();
					String table = replaceVSEID(t, id);
					modifyColumn(context, table);
				}
			}
		} else {
			modifyColumn(context, t);
		}
	}

	private String getModifyColumnStatement(RepositoryMigrationContext context, String table, String column, Column c)
			throws SQLException {
		StringBuffer retVal = new StringBuffer();

		DatabaseType dbType = context.getTranslator().getRepositoryProperties().getDatabaseType();

		retVal.append("ALTER TABLE ");
		retVal.append(context.getTranslator().escapeTableName(getSchemaName(), table));

		// The database type is checked before the column part is appended, so an unsupported type
		// fails before any statement is executed.
		if (dbType == DatabaseType.ORACLE || dbType == DatabaseType.MYSQL) {
			retVal.append(" MODIFY ");
		} else if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB) {
			retVal.append(" ALTER COLUMN ");
		} else {
			throw new IllegalStateException("Database type [" + dbType + "] not supported for modify column change.");
		}

		retVal.append(context.getTranslator().escapeColumnName(column)).append(' ');
		retVal.append(context.getTranslator().getColumnType(c.getType()));

		// A size of zero or less appends no length. The column is never shrunk: asking for 50 on a
		// column whose current size is 100 appends (100) and logs that it kept the larger size.
		int size = c.getSize();
		if (size > 0) {
			int oldSize = getColumnSize(context, table, column);
			if (oldSize > size) {
				logger.debug("Column [{}] on table [{}] is already size [{}]; will not decrease column to size [{}].",
						new Object[] { column, table, oldSize, size });
				size = oldSize;
			}
			retVal.append('(').append(size).append(')');
		}

		// The default value is appended as raw SQL text, not as a quoted literal, so a string
		// default must carry its own quotes.
		if (c.getDefaultValue() != null) {
			if (dbType == DatabaseType.ORACLE || dbType == DatabaseType.MYSQL) {
				retVal.append(" DEFAULT ");
				retVal.append(c.getDefaultValue());
			} else if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB) {
				// ALTER COLUMN takes no default clause here; the default is added by a separate statement.
			} else {
				throw new IllegalStateException("Database type [" + dbType
						+ "] not supported for modify column change.");
			}
		}

		// Oracle gets NULL or NOT NULL only when the wanted nullability differs from the current
		// one read by isNullable; for example, a nullable column asked to be non-nullable gets NOT
		// NULL, and one that is nullable and stays nullable gets nothing. The other types always
		// state nullability explicitly.
		if (dbType == DatabaseType.ORACLE) {
			boolean cn = isNullable(context, table, column);

			if (c.isNullable() && !cn) {
				retVal.append(" NULL");
			}

			if (!c.isNullable() && cn) {
				retVal.append(" NOT NULL");
			}
		} else {
			if (c.isNullable()) {
				retVal.append(" NULL");
			} else {
				retVal.append(" NOT NULL");
			}

		}

		return retVal.toString();
	}

	@SuppressWarnings("unchecked")
	private void modifyColumn(RepositoryMigrationContext context, String table) throws SQLException {
		List<Column> columns = getColumns();
		Assert.state(columns != null && !columns.isEmpty(), "Cannot modify table [" + table + "] with no columns.");

		// root is true once any listed column is in the current key; the key is then dropped
		// before the changes and recreated unchanged after them, since its column list is not
		// edited here.
		boolean root = false;
		PrimaryKeyConstraint pk = getPrimaryKeyConstraint(context, table);

		if (pk != null) {
			int i = 0;
			while (i < columns.size() && !root) {
				root = pk.contains(columns.get(i));
				i++;
			}
		}

		if (root) {
			dropPrimaryKeyConstraint(context, table, pk);
		}

		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			String name = col.getName();
			Assert.state(name != null, "Cannot modify column with no name in table [" + table + "].");

			if (columnExists(context, table, name)) {
				String modCol = getModifyColumnStatement(context, table, name.toUpperCase(), col);
				logger.debug("Executing DDL [{}].", modCol);
				context.getJdbcTemplate().execute(modCol);

				// The default is added only after the column statement has run, and only for an
				// existing column with a non-null default on SQL Server or Azure SQL.
				DatabaseType dbType = context.getTranslator().getRepositoryProperties().getDatabaseType();
				if (col.getDefaultValue() != null
						&& (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB)) {
					String addDef = "ALTER TABLE " + context.getTranslator().escapeTableName(getSchemaName(), table)
							+ " ADD DEFAULT " + col.getDefaultValue() + " FOR "
							+ context.getTranslator().escapeColumnName(name.toUpperCase());
					logger.debug("Executing DDL [{}].", addDef);
					context.getJdbcTemplate().execute(addDef);
				}
			} else {
				logger.debug("Column [{}] in table [{}] does not exist, skipping modification.", name, table);
			}
		}

		if (root) {
			createPrimaryKeyConstraint(context, table, pk);
		}
	}

	/**
	 * Returns false only when a metadata row for exactly this table and column reports IS_NULLABLE
	 * as NO; no matching row, YES or an empty value all give true. The getColumns arguments are
	 * search patterns, so names are compared again to skip rows matched through wildcard
	 * characters such as an underscore.
	 */
	private boolean isNullable(RepositoryMigrationContext context, String table, String column) throws SQLException {
		boolean retVal = true;

		ResultSet rs = context.getConnection().getMetaData().getColumns(context.getTranslator().getCatalog(),
				context.getTranslator().getSchema(), table, column);
		if (rs != null) {
			try {
				while (rs.next()) {
					String t = rs.getString("TABLE_NAME");
					String c = rs.getString("COLUMN_NAME");
					String nullable = rs.getString("IS_NULLABLE");

					if (table.equalsIgnoreCase(t) && column.equalsIgnoreCase(c) && "NO".equalsIgnoreCase(nullable)) {
						retVal = false;
						break;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		}

		return retVal;
	}
}
