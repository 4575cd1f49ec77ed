package com.zaltadex.idc.repo.migration.xml.changes;

import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.domain.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract change for a Change Number block in an XML patch file.
 */
public abstract class AbstractChange implements Change {

	/** Token that can be used to designate per monitored database actions to run. */
	protected static final String DBID_PLACEHOLDER = "${DBID}";
	
	/** Regular expression escaped string for use with <code>String#replaceAll()</code>. */
	protected static final String DBID_PLACEHOLDER_ESCAPED = "\\$\\{DBID\\}";
	
	/** Token that can be used to designate per vSphere entity actions to run. */
	protected static final String VSPHERE_ENTITY_ID_PLACEHOLDER = "${VSEID}";

    /** Regular expression escaped string for use with <code>String#replaceAll()</code>. */
    protected static final String VSPHERE_ENTITY_ID_PLACEHOLDER_ESCAPED = "\\$\\{VSEID\\}";
    
	/** Standard logger. */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final String changeName;
	
	private final String tagName;
	
	private String repositoryDatabaseTypes;
	
	private String databaseTypes;
	
	private boolean continueOnFailure = false;

	private String completedMessage;
	
	private String startedMessage;
	
	public AbstractChange() {
		// Changes created through this constructor have no name or tag.
		this(null, null);
	}
	
	public AbstractChange(final String changeName, final String tagName) {
		this.changeName = changeName;
		this.tagName = tagName;
	}

	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#getChangeName()
	 */
	@Override
	public String getChangeName() {
		return changeName;
	}

	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#getTagName()
	 */
	@Override
	public String getTagName() {
		return tagName;
	}
	
	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#getRepositoryDatabaseTypes()
	 */
	@Override
	public String getRepositoryDatabaseTypes() {
		return repositoryDatabaseTypes;
	}

	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#setRepositoryDatabaseTypes(java.lang.String)
	 */
	@Override
	public void setRepositoryDatabaseTypes(String repositoryDatabaseTypes) {
		this.repositoryDatabaseTypes = repositoryDatabaseTypes;
	}
	
	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#getDatabaseTypes()
	 */
	@Override
	public String getDatabaseTypes() {
		return databaseTypes;
	}

	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#setDatabaseTypes(java.lang.String)
	 */
	@Override
	public void setDatabaseTypes(String databaseTypes) {
		this.databaseTypes = databaseTypes;
	}

	/**
	 * @return true if we should continue on a database action failure, otherwise false
	 */
	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}

	/**
	 * @param continueOnFailure true if we should continue on a failure, otherwise false
	 */
	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}
	
	/**
	 * @return the message to the UI upon completion of migration
	 */
	public String getCompletedMessage() {
		return completedMessage;
	}

	/**
	 * @param completedMessage The message to set
	 */
	public void setCompletedMessage(String completedMessage) {
		this.completedMessage = completedMessage;
	}
	
	/**
	 * @return the message to the UI upon migration start
	 */
	public String getStartedMessage() {
		return startedMessage;
	}

	/**
	 * @param startedMessage The message to set
	 */
	public void setStartedMessage(String startedMessage) {
		this.startedMessage = startedMessage;
	}

	/**
	 * @param context The current migration context
	 * @param id A monitored database or vSphere entity id if the message is per database or per entity
	 */
	protected void logStartedMessage(RepositoryMigrationContext context, String id) {
		logMessage(context, getStartedMessage(), id);
	}
	
	/**
	 * @param context The current migration context
	 * @param id A monitored database or vSphere entity id if the message is per database or per entity
	 */
	protected void logCompletedMessage(RepositoryMigrationContext context, String id) {
		logMessage(context, getCompletedMessage(), id);
	}
	
	/**
	 * @param context The current migration context
	 * @param message The message to log for the client UI
	 * @param id The monitored database or vSphere entity id substituted into the message, if any
	 */
	protected void logMessage(RepositoryMigrationContext context, String message, String id) {
		if (StringUtils.hasText(message)) {
			String formattedMessage = null;
			// DBID is checked first, so a message holding both tokens gets only its DBID tokens
			// replaced.
			if (id != null && isPerMonitoredDatabase(message)) {
				formattedMessage = replaceDBID(message, id);
			} else if (id != null && isPerVsphereEntity(message)) {
				formattedMessage = replaceVSEID(message, id);
			} else {
				formattedMessage = message;
			}
			context.addInProgressAction(formattedMessage);
		}
	}
	
	/**
	 * Please call this method when formatting a message that may reference a monitored database id.
	 * @param message The message to format
	 * @param dbid The id of a monitored database
	 * @return The formatted message
	 */
	protected String replaceDBID(String message, String dbid) {
		String formattedMessage = message;
		if (message != null) {
			// The id is used as a regex replacement, so a "$" or "\" in it would be read as a
			// group reference or escape.
			formattedMessage = message.replaceAll(DBID_PLACEHOLDER_ESCAPED, dbid);
		}
		return formattedMessage;
	}
	
	/**
	 * @param message The message to check
	 * @return true if the message references one or more monitored database ids
	 */
	protected boolean isPerMonitoredDatabase(String message) {
		boolean perMonitoredDatabase = false;
		if (message != null) {
			// Plain text search, so the unescaped token is used here rather than the regex form.
			perMonitoredDatabase = -1 != message.indexOf(DBID_PLACEHOLDER);
		}
		return perMonitoredDatabase;
	}
	
    /**
     * Please call this method when formatting a message that may reference a vSphere entity id.
     * @param message The message to format
     * @param vseid The id of a vSphere entity
     * @return The formatted message
     */
    protected String replaceVSEID(String message, String vseid) {
        String formattedMessage = message;
        if (message != null) {
            formattedMessage = message.replaceAll(VSPHERE_ENTITY_ID_PLACEHOLDER_ESCAPED, vseid);
        }
        return formattedMessage;
    }
    
    /**
     * @param message The message to check
     * @return true if the message references one or more vSphere entity ids
     */
    protected boolean isPerVsphereEntity(String message) {
        boolean perVsphereEntity = false;
        if (message != null) {
            perVsphereEntity = -1 != message.indexOf(VSPHERE_ENTITY_ID_PLACEHOLDER);
        }
        return perVsphereEntity;
    }

	/**
	 * @param columns The list of columns for a change
	 * @return The list of primary key columns
	 */
	protected List<Column> getPrimaryKeyColumns(final List<Column> columns) {
		List<Column> primaryKeyColumns = new ArrayList<Column>();
		// Columns must not be null; order of the input list is kept.
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			if (column.isPrimaryKey()) {
				primaryKeyColumns.add(column);
			}
		}
		return primaryKeyColumns;
	}
	
	/**
	 * @param context The current migration context
	 * @param tableName The table name
	 * @return The tablespace name or null
	 * @throws SQLException
	 */
	protected String getTablespace(final RepositoryMigrationContext context, String tableName) throws SQLException {
		String tablespace = null;
		// Returns null when tablespaces are unsupported, the table name is null, or the query does
		// not return exactly one row.
		if (context.getTranslator().supportsTablespaces()) {
			if (tableName != null) {
		    	String sql = context.getTranslator().getTableSpaceQuery(tableName);
		    	logger.debug("Executing SQL [{}]", sql);
				try {
					tablespace = context.getJdbcTemplate().queryForObject(sql, String.class);
				} catch (IncorrectResultSizeDataAccessException ide) {
					// A missing or ambiguous tablespace is logged and tolerated rather than
					// failing the change.
					logger.warn("Could not get table space for table [{}] due to [{}]", tableName, ide.getMessage(), ide);
				}
			}
		}
		return tablespace;	
	}
	
	/**
	 * @see com.zaltadex.idc.repo.migration.xml.changes.Change#execute(com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext)
	 */
	@Override
	public abstract void execute(RepositoryMigrationContext context) throws Exception;
	
	/**
	 * Check if the specified table exists in the repository database.
	 * @param context
	 * @param tableName
	 * @return true if exists, otherwise false
	 * @throws SQLException 
	 */
    protected boolean tableExists(final RepositoryMigrationContext context, final String tableName) throws SQLException {
		// The table name is passed as a metadata pattern, so "_" and "%" can match other tables;
		// the exact case-insensitive compare below guards against that.
		ResultSet tablesResultSet = context.getConnection().getMetaData().getTables(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName, null);
		if (tablesResultSet != null) {
			try {
				while (tablesResultSet.next()) {
					if (tableName.equalsIgnoreCase(tablesResultSet.getString("TABLE_NAME"))) {
						return true;
					}
				}
			} finally {
				// Closing in finally also covers the early return on a match.
				JdbcUtils.closeResultSet(tablesResultSet);
			}
		}
		return false;
	}

    /**
	 * Check if the specified column exists in the repository database.
	 * @param context
	 * @param tableName
	 * @param columnName
	 * @return true if exists, otherwise false
	 * @throws SQLException 
	 */
    protected boolean columnExists(final RepositoryMigrationContext context, final String tableName, final String columnName) throws SQLException {
    	ResultSet columnsResultSet = context.getConnection().getMetaData().getColumns(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName, columnName);
		if (columnsResultSet != null) {
			try {
				while (columnsResultSet.next()) {
					if (columnName.equalsIgnoreCase(columnsResultSet.getString("COLUMN_NAME"))) {
						return true;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(columnsResultSet);
			}
		}
		return false;
	}
    
    /**
     * @param context
     * @param tableName
     * @param columnName
     * @return The size of the column
     * @throws SQLException
     */
    protected int getColumnSize(final RepositoryMigrationContext context, final String tableName, final String columnName) throws SQLException {
    	ResultSet columnsResultSet = context.getConnection().getMetaData().getColumns(
				context.getTranslator().getCatalog(), context.getTranslator().getSchema(), tableName, columnName);
		if (columnsResultSet != null) {
			try {
				while (columnsResultSet.next()) {
					if (columnName.equalsIgnoreCase(columnsResultSet.getString("COLUMN_NAME"))) {
						return columnsResultSet.getInt("COLUMN_SIZE");
					}
				}
			} finally {
				JdbcUtils.closeResultSet(columnsResultSet);
			}
		}
		// 0 means the column was not found, which callers cannot tell apart from a reported size
		// of 0.
		return 0;
	}

}
