/*
 * Holds the table definition that table-level changes share (columns, schema, temporary flags,
 * tablespace and extra properties) and turns it into DDL through the context's translator.
 * createTable is the entry point for subclasses. It checks whether the table exists and may drop
 * it. It then builds the CREATE statement with getCreateTableStatement and runs it on the
 * context's JdbcTemplate. The emptiness count, the drop and the create all qualify the table name
 * with getSchemaName() through the translator's escapeTableName.
 */
package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.util.Assert;

public abstract class AbstractTableChange extends AbstractChange {
	/**
	 * Stays null until setColumns or the first addColumn is called. getCreateTableStatement
	 * rejects a null or empty list.
	 */
	private List<Column> columns;
	private String schemaName;
	private String tableName;
	/**
	 * When true, createTable drops an existing table whose row count is zero and then recreates
	 * it. Otherwise an existing table is left as is.
	 */
	private boolean dropIfEmpty;
	private String tableSpace;
	private String remarks;
	/**
	 * Global takes precedence over temporary wherever both flags are checked.
	 */
	private boolean globalTemporary;
	private boolean temporary;
	/**
	 * Appended verbatim after the closing parenthesis of the CREATE statement.
	 */
	private String tableProperties;

	public AbstractTableChange(String changeName, String tagName) {
		super(changeName, tagName);
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	/**
	 * Creates the list on first use so columns can be added one at a time. The order of these
	 * calls sets the column order in the DDL.
	 */
	public void addColumn(Column column) {
		if (columns == null) {
			columns = new ArrayList<Column>();
		}

		columns.add(column);
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableSpace() {
		return tableSpace;
	}

	public void setTableSpace(String tableSpace) {
		this.tableSpace = tableSpace;
	}

	public boolean isDropIfEmpty() {
		return dropIfEmpty;
	}

	public void setDropIfEmpty(boolean dropIfEmpty) {
		this.dropIfEmpty = dropIfEmpty;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public boolean isGlobalTemporary() {
		return globalTemporary;
	}

	public void setGlobalTemporary(boolean globalTemporary) {
		this.globalTemporary = globalTemporary;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public String getTableProperties() {
		return tableProperties;
	}

	public void setTableProperties(String tableProperties) {
		this.tableProperties = tableProperties;
	}

	/**
	 * Uses the tableName argument rather than the field, so callers can pass a name whose id
	 * placeholders are already replaced. Column names are uppercased before escaping. Example for
	 * Oracle with globalTemporary set and one non-null column ID of size 0: CREATE GLOBAL
	 * TEMPORARY TABLE <escaped T> (<escaped ID> <type> NOT NULL). A primary key clause is added
	 * when getPrimaryKeyColumns returns any columns.
	 */
	protected String getCreateTableStatement(RepositoryMigrationContext context, String tableName, String tableSpace) {
		StringBuffer sql = new StringBuffer();
		DatabaseType databaseType = context.getTranslator().getRepositoryProperties().getDatabaseType();

		sql.append("CREATE ");
        // Temporary keywords are emitted only for Oracle. SQL Server and Azure SQL get a name
        // prefix below, and other database types ignore both flags.
        if (databaseType == DatabaseType.ORACLE) {
            if (isGlobalTemporary()) {
                sql.append("GLOBAL TEMPORARY ");
            } else if (isTemporary()) {
                sql.append("TEMPORARY ");
            }
        }
        sql.append("TABLE ");

		// SQL Server marks temporary tables by name: ## for global and # for local. The local
		// variable is reassigned, so the escaped name and the assertion messages below carry the
		// prefix.
		if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB) {
			if (isGlobalTemporary()) {
				tableName = "##" + tableName;
			} else if (isTemporary()) {
				tableName = "#" + tableName;
			}
		}
		sql.append(context.getTranslator().escapeTableName(getSchemaName(), tableName)).append(" (");

		List<Column> columns = getColumns();
		// Checked after the prefix is applied. Assert.state throws IllegalStateException, so no
		// SQL is returned for a definition without columns.
		Assert.state((columns != null) && !columns.isEmpty(), "Cannot create table [" + tableName + "] with no columns.");

		for (int i = 0; i < columns.size(); i ++) {
			Column column = columns.get(i);
			String columnName = column.getName();
			Assert.state(columnName != null, "Cannot create column with no name in table [" + tableName + "].");

			sql.append(context.getTranslator().escapeColumnName(columnName.toUpperCase())).append(' ');
			// The raw type string goes to the translator. The uppercased copy below is used only
			// for the NVARCHAR comparison.
			sql.append(context.getTranslator().getColumnType(column.getType()));

			// A size of zero means no size clause is written. A column of size 50 gets its
			// translated type followed by (50).
			if (column.getSize() != 0) {
				String type = column.getType().toUpperCase();
				int size = column.getSize();
				// NVARCHAR(2000) is widened to 4000 when double-byte characters are not in use
				if ("NVARCHAR".equals(type) && !ServerInfoUtils.isUsingDoubleByteCharacters() && (size == 2000)) {
					size = 4000;
				}

				sql.append('(').append(size).append(')');
			}

			// The default is inserted as raw SQL text, so string defaults must carry their own
			// quotes.
			if (column.getDefaultValue() != null) {
				sql.append(" DEFAULT ").append(column.getDefaultValue());
			}

			if (column.isNullable()) {
				sql.append(" NULL");
			} else {
				sql.append(" NOT NULL");
			}

			// The separator is written only between columns, never after the last one.
			if (i < (columns.size() - 1)) {
				sql.append(", ");
			}
		}

		List<Column> primaryKeyColumns = getPrimaryKeyColumns(columns);

		// The key clause continues inside the column list, which is why it starts with a comma.
		// Each key column gets the translator's index size suffix.
		if (!primaryKeyColumns.isEmpty()) {
			sql.append(", PRIMARY KEY (");

			for (Iterator<Column> i = primaryKeyColumns.iterator(); i.hasNext();) {
				Column column = i.next();

				sql.append(context.getTranslator().escapeColumnName(column.getName().toUpperCase()));
				sql.append(context.getTranslator().getIndexColumnSize(column));

				if (i.hasNext()) {
					sql.append(", ");
				}
			}

			sql.append(')');
		}

		sql.append(')');

		if (getTableProperties() != null) {
			sql.append(" ").append(getTableProperties());
		}

		// TABLESPACE is left out for translators without tablespace support, even when a value is
		// given.
		if (context.getTranslator().supportsTablespaces() && (tableSpace != null)) {
			sql.append(" TABLESPACE ").append(tableSpace);
		}

		return sql.toString();
	}

	/**
	 * The com.zaltadex.idc.dropTableIfExists system property is read on every call, with false as
	 * the default. When it is true, any existing table is dropped and recreated even if it holds
	 * rows.
	 */
	protected void createTable(RepositoryMigrationContext context, String tableName, String tableSpace) throws SQLException {
		boolean alwaysDrop = Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.dropTableIfExists", "false"));

		if (tableExists(context, tableName)) {
			// Thanks to short-circuit evaluation, isEmpty runs its count query only when
			// dropIfEmpty is set. If the table exists and is kept, the method returns without
			// running any DDL.
			if (alwaysDrop || (isDropIfEmpty() && isEmpty(context, tableName))) {
				logger.debug("Table [{}] already exists, dropping...", tableName);
				dropTable(context, tableName);
			} else {
				logger.debug("Table [{}] already exists, skipping...", tableName);
				return;
			}
		}

		// The given tablespace is passed through getTablespace before the statement is built.
		String ddl = getCreateTableStatement(context, tableName, getTablespace(context, tableSpace));

		logger.debug("Executing DDL [{}].", ddl);

		context.getJdbcTemplate().execute(ddl);
	}

	protected boolean isEmpty(RepositoryMigrationContext context, String tableName) throws SQLException {
		String sql = getIsEmptyStatement(context, tableName);

		logger.debug("Executing SQL [{}].", sql);

		// Returns true only when the count is exactly zero.
		return (SpringJdbcUtils.queryForInt(context.getJdbcTemplate(), sql) == 0);
	}

	protected String getIsEmptyStatement(RepositoryMigrationContext context, String tableName) {
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT COUNT(1) FROM ");
		sql.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));

		return sql.toString();
	}

	protected String getDropTableStatement(RepositoryMigrationContext context, String tableName) {
		StringBuffer sql = new StringBuffer();

		sql.append("DROP TABLE ");
		sql.append(context.getTranslator().escapeTableName(getSchemaName(), tableName));

		return sql.toString();
	}

	protected void dropTable(RepositoryMigrationContext context, String tableName) throws SQLException {
		// Existence is checked again here, so a missing table is a no-op rather than an error.
		if (tableExists(context, tableName)) {
			String ddl = getDropTableStatement(context, tableName);

			logger.debug("Executing DDL [{}].", ddl);

			try {
				context.getJdbcTemplate().execute(ddl);
			} catch (DataAccessException dae) {
				// With continue-on-failure set, a failed drop is swallowed, and createTable goes
				// on to issue its CREATE anyway.
				if (!isContinueOnFailure()) {
					throw dae;
				}
			}
		}
	}
}
