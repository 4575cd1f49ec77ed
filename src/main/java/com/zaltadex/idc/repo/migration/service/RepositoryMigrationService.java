package com.zaltadex.idc.repo.migration.service;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.migration.ddl.DDLTranslatorFactory;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.idc.repo.migration.xml.XMLRepositoryMigrationTaskSource;
import com.zaltadex.idc.wizard.domain.RepositoryPropertiesFileValidationResult;
import com.zaltadex.idc.wizard.domain.WizardPropertyBean;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.services.WizardService;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.tacitknowledge.util.migration.MigrationContext;
import com.tacitknowledge.util.migration.MigrationException;
import com.tacitknowledge.util.migration.MigrationListener;
import com.tacitknowledge.util.migration.MigrationProcess;
import com.tacitknowledge.util.migration.MigrationTask;
import com.tacitknowledge.util.migration.OrderedMigrationRunnerStrategy;
import com.tacitknowledge.util.migration.PatchInfoStore;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Runs pending patches through MigrationProcess and listens to its task events, so the version
 * store is advanced and the change committed as each task succeeds. It also serves the wizard,
 * reporting progress as the actions kept in the shared context.
 */
public class RepositoryMigrationService implements RepositoryMigrationServiceMBean,
		WizardService, MigrationListener {

	/**
	 * Patch level from which CON_UPGRADE rows are written; updateUpgradeInfo ignores any end level
	 * below it.
	 */
	public static final long CON_UPGRADE_VERSION = 106112;
	
	private static final String INSERT_UPGRADE_INFO = "INSERT INTO CON_UPGRADE (PATCH_START, PATCH_END, UPGRADE_DATE) VALUES (?,?,?)";
	/**
	 * Keyed on PATCH_START, so every task finished in one run rewrites the same row, and PATCH_END
	 * moves forward to the latest level.
	 */
	private static final String UPDATE_UPGRADE_INFO = "UPDATE CON_UPGRADE SET PATCH_START = ?, PATCH_END = ?, UPGRADE_DATE = ? WHERE PATCH_START = ?";

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** Our actual migration process */
	private MigrationProcess migrationProcess = null;

	/** The repository version patch info store implementation */
	private PatchInfoStore repositoryVersionStore = null;

	/** shared context for migrations so that they can share db connections */
	private RepositoryMigrationContext context;
	
	/** factory used to create translator for target database. */
	private DDLTranslatorFactory ddlTranslatorFactory;

	/** starting patch level */
	private Integer startingPatchLevel;
	
	private String patchPath = null;
	
	public String getPatchPath() {
		return patchPath;
	}

	/**
	 * The migration process must already be set, because each token registers a patch source right
	 * away. Tokens containing '/' are taken as resource directories and all others as packages.
	 * For example "a/b:c.d" adds directory "a/b" and package "c.d". Calling this twice adds
	 * sources again rather than replacing them.
	 */
	public void setPatchPath(String patchPath) {
		this.patchPath = patchPath;
		StringTokenizer st = new StringTokenizer(patchPath, ":");
        while (st.hasMoreTokens()) {
	        String tok = st.nextToken();	        
            if (tok.indexOf('/') > -1) {
                migrationProcess.addPatchResourceDirectory(tok);
            } else {
                migrationProcess.addPatchResourcePackage(tok);
            }
        }
	}
	
	/**
	 * Create a new RepositoryMigrationService
	 */
	public RepositoryMigrationService() {
		super();

		// The listener and the XML task source are attached to this instance, so a later
		// setMigrationProcess call drops both.
		setMigrationProcess(new MigrationProcess());
		migrationProcess.setMigrationRunnerStrategy(new OrderedMigrationRunnerStrategy());
		migrationProcess.addListener(this);
		migrationProcess.addMigrationTaskSource(new XMLRepositoryMigrationTaskSource());
	}

	/**
	 * Nothing to read: the service is set up through its setters.
	 */
	public void initialize(String systemName, Properties properties) throws MigrationException {
	}

	/**
	 * {@inheritDoc}
	 */
	public void migrationStarted(MigrationTask task, MigrationContext context) throws MigrationException {
		// Fixed once, at the first task, as one above the stored level, and never cleared
		// afterwards. Later runs on the same service keep reporting that first start level.
		if(startingPatchLevel == null) {
			startingPatchLevel = getDatabasePatchLevel() + 1;
		}
		logger.debug("Migration task [{}] started...", task.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public void migrationSuccessful(MigrationTask task, MigrationContext context) throws MigrationException {
		logger.debug("Migration task [{}] completed successfully.", task.getName());
		int task_level = task.getLevel();
		// The stored patch level is updated before the commit below, so the level and the patch's
		// own changes become durable together.
		repositoryVersionStore.updatePatchLevel(task_level);
		try {
			// A failure to record upgrade history is only logged, so it never fails the migration
			// or blocks the commit.
			updateUpgradeInfo(startingPatchLevel,task_level);
		}
		catch (Exception e) {
			logger.debug("Error occurred updating upgrade information.", e);
		}
		context.commit();
	}

	/**
	 * {@inheritDoc}
	 */
	public void migrationFailed(MigrationTask task, MigrationContext context, MigrationException e) throws MigrationException {
		logger.debug("Migration task [{}] failed due to [{}].", task.getName(), e.getMessage());

		try {
			// rollback on the datasource
			context.rollback();
		}
		catch(Exception err) {
			logger.warn("Rollback in Repository upgrade failed due to [{}].", err.getMessage());
		}
	}

	/**
	 * Get the repository patch level from the version store.
	 * @throws MigrationException if the current version cannot be retrieved
	 */
	public int getDatabasePatchLevel() throws MigrationException {
		return repositoryVersionStore.getPatchLevel();
	}

	/**
	 * @inherited docs
	 */
	public int getNextPatchLevel() throws MigrationException {
		return migrationProcess.getNextPatchLevel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLatestPatchLevel() throws MigrationException {
		// Next level minus one; for example a next level of 120 gives 120 - 1 = 119.
		return (migrationProcess.getNextPatchLevel() - 1);
	}

	/**
	 * Executes any pending migrations against the database
	 * 
	 * @return the number of migrations that were executed
	 */
	public synchronized int doMigrations() {

		// the idcState needs to be updated first before migration
		if(IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE == IDCStateProviderService.getState()) {
			// Refuses to run while the state says the product is unlicensed for this version; the
			// state is left unchanged.
			throw new RuntimeException("Unable to migrate repository due to product is not licensed for this version.");
		}

		// The state is set before any database work, so callers can see the run while it is going
		// on.
		IDCStateProviderService.setState(IDCState.REPO_MIGRATION_IN_PROGRESS);

		int responseCode = 0;
		Connection connection = null;
		
		try {

			// figure out what the starting patch level is
			int patchlevel = repositoryVersionStore.getPatchLevel();

			// need to turn off auto-commit so we can roll back if something goes wrong
			connection = context.getConnection();
			// With no connection, nothing runs and the state is still set to completed, with a
			// response of 0.
			if(connection != null) {
				boolean previous = connection.getAutoCommit();
				connection.setAutoCommit(false);
	
				// create DDL translator
				context.setTranslator(getTranslatorFactory().createDDLTranslator(connection));
	
				try {
					// let the migration process run the open-ended doMigrations process
					// that figures out from the database's current patch level and last
					// patch available and runs all the necessary steps in between
					context.addInProgressAction("Upgrading Repository Database...");
					responseCode = migrationProcess.doMigrations(repositoryVersionStore, context);
					context.addCompletedAction("Repository Database upgrade completed.");
				} finally {
					// restore the connection's initial state...
					if (!connection.isClosed()) {
						try {
							// The original auto-commit setting is restored whether or not the
							// migrations threw.
							connection.setAutoCommit(previous);
						}
						catch(Exception err) {
							logger.debug("Restore auto commit to [{}] failed due to [{}].", previous, err.getMessage());
						}
					}
				}	
			}
			
			IDCStateProviderService.setState(IDCState.REPO_MIGRATION_COMPLETED);

		} catch (MigrationException err) {
			// The cause is reported when there is one, otherwise the MigrationException itself.
			handleException(err.getCause() != null ? err.getCause() : err);

		} catch (Exception err) {
			handleException(err);
		}
		finally {
			// release the database connection
			JdbcUtils.closeConnection(connection);
			
			if(context != null){
				// Drops the cached template that wraps the connection just closed, so the next run
				// builds a new one.
				context.reset();
			}
		}

		// Stays 0 when the run failed, because the count is only assigned on success.
		return responseCode;
	}
	
	private void handleException(Throwable err) {
		
		Throwable targetExcept = err;
		if(targetExcept instanceof InvocationTargetException) {
			// Unwraps reflective invocation failures so the real error is stored and shown.
			targetExcept = ((InvocationTargetException)targetExcept).getTargetException();
		}
		// The error is attached to the shared failed state before that state is published.
		IDCState.REPO_MIGRATION_FAILED.setError(targetExcept);
		
		IDCStateProviderService.setState(IDCState.REPO_MIGRATION_FAILED);
		String message = "Repository Database upgrade failed due to ["+targetExcept.getMessage()+"].";
		context.addFailedAction(message, targetExcept);
		logger.error(message, targetExcept);
	}

	/**
	 * Gets the migrationProcess.
	 * @return Returns the migrationProcess.
	 */
	public MigrationProcess getMigrationProcess() {
		return migrationProcess;
	}

	/**
	 * Sets the migrationProcess.
	 * @param migrationProcess The migrationProcess to set.
	 */
	public void setMigrationProcess(MigrationProcess migrationProcess) {
		this.migrationProcess = migrationProcess;
	}

	/**
	 * Gets the repositoryVersionStore.
	 * @return Returns the repositoryVersionStore.
	 */
	public PatchInfoStore getRepositoryVersionStore() {
		return repositoryVersionStore;
	}

	/**
	 * Sets the repositoryVersionStore.
	 * @param repositoryVersionStore The repositoryVersionStore to set.
	 */
	public void setRepositoryVersionStore(PatchInfoStore repositoryVersionStore) {
		this.repositoryVersionStore = repositoryVersionStore;
	}
	
	/**
	 * @return Returns the context.
	 */
	public RepositoryMigrationContext getContext() {
		return context;
	}

	/**
	 * @param context The context to set.
	 */
	public void setContext(RepositoryMigrationContext context) {
		this.context = context;
	}
	
	/**
	 * @return Returns the translatorFactory.
	 */
	public DDLTranslatorFactory getTranslatorFactory() {
		return ddlTranslatorFactory;
	}

	/**
	 * @param translatorFactory The translatorFactory to set.
	 */
	public void setTranslatorFactory(DDLTranslatorFactory translatorFactory) {
		this.ddlTranslatorFactory = translatorFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDCState getIDCState() {
		return IDCStateProviderService.getState();
	}
	
	/**
	 * @inherited docs
	 */
	public void cancelActivity(String activityName) {
		// reset actions...
		context.initActions();
	}

	/**
	 * @inherited docs
	 */
	public WizardAction[] getActions(String activityName) {
		return context.getActions();
	}

	/**
	 * @inherited docs
	 */
	public WizardAction getLastAction(String activityName) {
		return context.getLastAction();
	}

	/**
	 * @inherited docs
	 */
	public WarningAction[] getWarnings(String activityName) {
		return context.getWarnings();
	}

	/**
	 * @inherited docs
	 */
	public boolean hasCompleted(String activityName) {
		boolean response = false;
		
		WizardAction action = context.getLastAction();
		if (action != null) {
			response = action.isLastAction();
		}
		
		return response;
	}

	/**
	 * {@inheritDoc} 
	 */
	public boolean isRepositoryCreated() {
		// Always true, since a migration assumes an existing repository.
		return true;
	}

	/**
	 * @inherited docs
	 */
	public void markActivityAsComplete(String activityName) {
		
	}

	/**
	 * @inherited docs
	 */
	public WizardPropertyBean getPropertyBean(String activityId) {
		return null;
	}

	/**
	 * @inherited docs
	 */
	public RepositoryProperties getRepositoryProperties() {
		return null;
	}

	/** @inherited docs */
	public RepositoryPropertiesFileValidationResult validateRepositoryPropertiesFile() {
		return null;
	}
	
	public void updateUpgradeInfo(int patchStart, int patchEnd) throws DataAccessException, SQLException {
		
		// upgrade info is only recorded from CON_UPGRADE_VERSION on
		if(patchEnd >= CON_UPGRADE_VERSION) {
			Object[] updateStatementParameters = { patchStart, patchEnd, new Date(), patchStart };
			int rows = context.getJdbcTemplate().update(UPDATE_UPGRADE_INFO, updateStatementParameters);
			// If no row exists yet for this start level, the update touches nothing, so a row is
			// inserted instead.
			if (rows == 0) {		
				Object[] insertStatementParameters = { patchStart, patchEnd, new Date() };
				context.getJdbcTemplate().update(INSERT_UPGRADE_INFO, insertStatementParameters);
			}
		}
	}
}
