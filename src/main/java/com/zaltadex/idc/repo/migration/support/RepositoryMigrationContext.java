package com.zaltadex.idc.repo.migration.support;

import com.zaltadex.idc.repo.migration.ddl.DDLTranslator;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.tacitknowledge.util.migration.jdbc.DataSourceMigrationContext;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.util.StringUtils;

/**
 * Shared state for one migration run: the connection, a cached template on it, the DDL translator,
 * and the wizard actions.
 */
public class RepositoryMigrationContext extends DataSourceMigrationContext implements ApplicationContextAware {

	/** SQL select that returns all monitored database IDs */
	private static final String GET_MONITORED_DATABASE_IDS_SQL_PREFIX = "SELECT ID FROM COND WHERE F IN ('Y','N')";
    private static final String GET_MONITORED_DATABASE_IDS_SQL_DB_TYPE = " AND UPPER(DB_TYPE) IN (";
    private static final String GET_MONITORED_DATABASE_IDS_SQL_SUFFIX = " ORDER BY ID ASC";
    
	/** SQL select that returns all vSphere types entity IDs */
	private static final String GET_VSPHERE_ENTITY_IDS = "SELECT ENTITY_ID FROM CONV_ENTITY_TIMES";

	/** vendor specific Language translator */
	private DDLTranslator translator;

	/** holds JdbcTemplateLegacy instance for convenience */
	private JdbcTemplateLegacy jdbcTemplate;

	/** wizard style actions for the migration context */
	private WizardActionCollection actions;
	
	/** Spring application context */
	private ApplicationContext applicationContext;
	
	/**
	 * Create a new RepositoryMigrationContext
	 */
	public RepositoryMigrationContext() {
		super();
		initActions();
	}

	/**
	 * Get the DDLTranslator.
	 * @return the translator
	 */
	public DDLTranslator getTranslator() {
		return translator;
	}

	/**
	 * Set the DDLTranslator.
	 * @param translator the translator to set
	 */
	public void setTranslator(DDLTranslator translator) {
		this.translator = translator;
	}

	/**
	 * @inherited docs
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Get the spring application context.
	 * @return the application context
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Get repository database JdbcTemplateLegacy.
	 * @return the JdbcTemplateLegacy
	 * @throws SQLException if the DataSource returns one when getting a connection
	 */
	public JdbcTemplateLegacy getJdbcTemplate() throws SQLException {
		if (jdbcTemplate == null) {
			// Built once over the context connection and cached until reset(). The suppress-close
			// flag stops the template from closing the shared connection.
			jdbcTemplate = new JdbcTemplateLegacy(new SingleConnectionDataSource(getConnection(), true));
		}
		return jdbcTemplate;
	}

	/**
	 * @param dbType - comma separated list of database types to return ids for.
	 * @return all the monitored database IDs in a list.
	 * @throws SQLException if there is an error lookup up the monitored database IDs
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> getAllMonitoredDatabaseIds(String dbType) throws SQLException {
		// Database IDs are returned in ascending order; a null or blank dbType means no type
		// filter is applied.
		return getJdbcTemplate().queryForList(getMonitoredDatabaseIdsSql(dbType), Integer.class);
	}

	/**
	 * @return all the vSphere entity IDs in a list.
	 * @throws SQLException if there is an error lookup up the vsphere entity IDs
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getAllVsphereEntityIds() throws SQLException {
		return getJdbcTemplate().queryForList(getVsphereEntityIdsSql(), Long.class);
	}

	/** Adds a cancelled action. */
	public void addCancelledAction(String message) {
		actions.addCancelledAction(message);
	}

	/** Adds a completed action. */
	public void addCompletedAction(String message) {
		actions.addCompletedAction(message);
	}

	/** Adds a failed action with its cause. */
	public void addFailedAction(String message, Throwable t) {
		actions.addFailedAction(message, t);
	}

	/** Adds an in-progress action. */
	public void addInProgressAction(String message) {
		actions.addInProgressAction(message);
	}

	/** Adds a warning action. */
	public void addWarningAction(String message) {
		actions.addWarningAction(message);
	}

	/** Returns all recorded actions. */
	public WizardAction[] getActions() {
		return actions.getActions();
	}

	/** Returns the most recent action. */
	public WizardAction getLastAction() {
		return actions.getLastAction();
	}

	/** Returns the recorded warnings. */
	public WarningAction[] getWarnings() {
		return actions.getWarnings();
	}

	/** Returns the underlying action collection. */
	public WizardActionCollection getActionCollection() {
		return actions;
	}

	/** Starts a new, empty action collection. */
	public void initActions() {
		// Replaces the action list, so earlier progress and warnings are dropped.
		actions = new WizardActionCollection("migrate");
	}

	/** Drops the cached JdbcTemplateLegacy. */
	public void reset() {
		jdbcTemplate = null;
	}

	/**
	 * Get condition ids sql from imported monitored databases.
	 * @param dbTypes all applicable database types to be returned or null/empty to ignore any type filtering
	 * @return condition ids sql
	 */
	private String getMonitoredDatabaseIdsSql(String dbTypes) {
        StringBuffer sql = new StringBuffer(GET_MONITORED_DATABASE_IDS_SQL_PREFIX);
        
        // add db_type where clause
        if (StringUtils.hasText(dbTypes)) {
            // Types are uppercased to match UPPER(DB_TYPE); for example "oracle,mssql" gives " AND
            // UPPER(DB_TYPE) IN ('ORACLE','MSSQL')". Entries are not trimmed, so spaces around a
            // type stay inside the literal.
            String[] dbTypeArray = dbTypes.split(",");
            if (dbTypeArray.length > 0) {
                sql.append(GET_MONITORED_DATABASE_IDS_SQL_DB_TYPE);
                for (int i = 0; i < dbTypeArray.length; i++) {
                    // quotes are doubled so a type cannot end the SQL literal
                    sql.append('\'').append(dbTypeArray[i].toUpperCase().replace("'", "''")).append('\'').append(i < dbTypeArray.length - 1 ? "," : "");
                }
                sql.append(')');
            }
        }
        
        sql.append(GET_MONITORED_DATABASE_IDS_SQL_SUFFIX);
        return sql.toString();
	}

	/**
	 * Get sql for retrieving vSphere entity IDs from the database.
	 * @return vSphere entity ids sql
	 */
    private String getVsphereEntityIdsSql() {
		return GET_VSPHERE_ENTITY_IDS;
	}
}
