package com.zaltadex.idc.repo.migration.support;

import com.zaltadex.idc.repo.migration.ddl.DDLTranslator;
import com.tacitknowledge.util.migration.MigrationContext;
import com.tacitknowledge.util.migration.MigrationException;
import com.tacitknowledge.util.migration.MigrationTaskSupport;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Java patch tasks. It binds the context, template and translator, then runs setUp,
 * migrate and tearDown in that order.
 */
public abstract class RepositoryMigrationTaskSupport extends MigrationTaskSupport {
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** jdbc template instance */
	protected JdbcTemplateLegacy jdbcTemplate;

	/** sql translator */
	protected DDLTranslator translator;

	/** migration context */
	protected RepositoryMigrationContext context;

	/**
	 * Create a new RepositoryMigrationTaskSupport
	 */
	public RepositoryMigrationTaskSupport() {
		super();
	}

	/**
	 * @param name - human-readable description of migration
	 * @param level - patch level this task should be associated with
	 */
	protected RepositoryMigrationTaskSupport(String name, int level) {
		super();
		setName(name);
		setLevel(level);
	}

	/** inherited docs **/
	protected Connection getConnection(MigrationContext context) throws MigrationException {
		Connection result = null;
		try {
			// The context must be a RepositoryMigrationContext; any other type ends up as a
			// MigrationException.
			result = ((RepositoryMigrationContext) context).getConnection();
		} catch (Exception e) {
			throw new MigrationException("Could not get JDBC connection", e);
		}
		return result;
	}

	/** inherited docs **/
	protected JdbcTemplateLegacy getJdbcTemplate(MigrationContext context) throws MigrationException {
		JdbcTemplateLegacy result = null;
		try {
			result = ((RepositoryMigrationContext) context).getJdbcTemplate();
		} catch (Exception e) {
			throw new MigrationException("Could not get JDBC template", e);
		}

		return result;
	}

	/** inherited docs **/
	protected DataSource getDataSource(MigrationContext context) throws MigrationException {
		DataSource result = null;
		try {
			result = ((RepositoryMigrationContext) context).getDataSource();
		} catch (Exception e) {
			throw new MigrationException("Could not get JDBC data source", e);
		}
		return result;
	}

	/**
	 * Get vendor-specific translator.
	 * @param context the JDBC migration context
	 * @return the language-specific implementation
	 * @throws MigrationException if the DDL translator cannot be retrieved
	 */
	protected DDLTranslator getDDLTranslator(MigrationContext context) throws MigrationException {
		DDLTranslator result = null;
		try {
			result = ((RepositoryMigrationContext) context).getTranslator();
		} catch (Exception e) {
			throw new MigrationException("Could not get DDL translator", e);
		}
		return result;
	}

	/** inherited docs **/
	public void migrate(MigrationContext context) throws MigrationException {
		logger.debug("Migration task [{}] upgrading to patch level [{}].", getName(), getLevel());

		// initialize the context and spring jdbc template
		init(context);

		boolean thrown = false;
		try {
			setUp();
			this.context.addInProgressAction("Applying patch level " + getLevel() + "...");
			migrate();
			this.context.addInProgressAction("Patch level " + getLevel() + " applied.");

		} catch (Exception e) {
			thrown = true;
			// Wraps every failure so the process calls migrationFailed, which rolls back.
			throw new MigrationException(e.getMessage(), e);
		} finally {
			try {
				tearDown();
			} catch (Exception e) {
				// A tearDown error is raised only when the migration itself succeeded, so it never
				// hides the first failure.
				if (!thrown) {
					throw new MigrationException("exception in tearDown", e);
				}
			}
		}
	}

	/**
	 * Generic initialization needed here or by subclasses.
	 * @param context the migration context
	 */
	protected void init(MigrationContext context) throws MigrationException {
		this.context = (RepositoryMigrationContext) context;
		jdbcTemplate = getJdbcTemplate(context);
		translator = getDDLTranslator(context);
	}

	/**
	 * Called before migrate is invoked in each subclass.
	 * @throws Exception if the setUp method throws an exception
	 */
	protected void setUp() throws Exception {
	}

	/**
	 * Called from the finally block in the migrate method and allows custom clean-up.
	 * @throws Exception if the tearDown method throws an exception
	 */
	protected void tearDown() throws Exception {
	}

	/**
	 * The actual migration implementation.
	 * @throws Exception exceptions will be caught and thrown as MigrationExceptions
	 */
	protected abstract void migrate() throws Exception;

	/**
	 * Gets the jdbcTemplate.
	 * @return Returns the jdbcTemplate.
	 */
	public JdbcTemplateLegacy getJdbcTemplate() {
		return jdbcTemplate;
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
}
