/*
 * Drops the Repository-side tables of one monitored database instance by running the base
 * unregister DDL script over a dedicated single-connection data source. execute() first points the
 * connection properties at the Repository credentials supplier, opens the connection and binds it
 * to the current thread through ThreadBoundDataSource before any script runs. It then builds the
 * scripts for the instance's database ID and runs their base SQL. Connection, script and SQL
 * failures are recorded in the WizardActionCollection instead of being thrown, and the thread
 * binding is cleared on every exit path. validateMonitoredDatabaseUnregistrationScripts is a
 * separate pre-check that only confirms the scripts can be built.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.wizard.dao.ScriptDao;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Removes the Repository schema objects of a monitored database instance.
 *
 */
public class RepositorySchemaUnregisterDatabaseService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositorySchemaUnregisterDatabaseService.class);


	/**
	 * Runs the generated DDL and must be set before execute() is called.
	 */
	private ScriptDao scriptDao;

	/**
	 * Builds the per-database-type unregister scripts and is used by both the pre-check and
	 * execute().
	 */
	private SQLScriptBuilder sqlScriptBuilder;

	/**
	 * execute() installs this supplier's getCredentials method on the incoming
	 * ConnectionProperties, so the connection is opened with the Repository credentials.
	 */
	private RepoCredentialsSupplier repoCredentialsSupplier;


	/**
	 * Gets the object used to run the unregistration scripts.
	 *
	 * @return ScriptDao The object used to run the unregistration scripts.
	 */
	public ScriptDao getScriptDao() {
		return scriptDao;
	}

	/**
	 * @param scriptDao
	 *
	 */
	public void setScriptDao(ScriptDao scriptDao) {
		this.scriptDao = scriptDao;
	}
	
	/**
	 * @return the sqlScriptBuilder
	 */
	public SQLScriptBuilder getSqlScriptBuilder() {
		return sqlScriptBuilder;
	}

	/**
	 * @param sqlScriptBuilder the sqlScriptBuilder to set
	 */
	public void setSqlScriptBuilder(SQLScriptBuilder sqlScriptBuilder) {
		this.sqlScriptBuilder = sqlScriptBuilder;
	}

	/**
	 * Set the supplier of the Repository credentials.
	 *
	 * @param repoCredentialsSupplier Repository credentials supplier
	 */
	public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
		this.repoCredentialsSupplier = repoCredentialsSupplier;
	}

	/**
	 * Starts valid and turns invalid, carrying the SQLScriptException, only when the builder
	 * cannot produce the scripts for the given type; nothing is executed against a database.
	 */
	public ScriptValidationResult validateMonitoredDatabaseUnregistrationScripts(DatabaseType databaseType) {
		ScriptValidationResult result = new ScriptValidationResult(true);
		try {
			this.sqlScriptBuilder.getMonDatabaseUnregisterScripts(databaseType, 1); // this isn't real.  It's a quick test to see if the scripts are where we expect them to be.
		} catch (SQLScriptException e) {
			LOGGER.error("Error testing script existence before {} monitored database registration.", databaseType, e);
			result.setValid(false);
			result.setScriptException(e);
		}
		return result;
	}

	/**
	 * Runs in two phases with separate error handling: a connection failure ends the method early,
	 * while a script or SQL failure is recorded and the finally block still tears the connection
	 * down.
	 */
	public void execute(ConnectionProperties properties, AbstractWizardPropertyBean bean, WizardActionCollection actionCollection) {
		SingleConnectionDataSource dataSource = null;

		try {

			// Must come before the data source is created, since the connection is built from
			// these properties.
			properties.setCredentialsSupplier(repoCredentialsSupplier::getCredentials);
			dataSource = JdbcConnectionUtils.getSingleConnectionDataSource(properties);
			// From here on the connection is bound to this thread, so every later exit has to
			// clear the binding.
			ThreadBoundDataSource.set(dataSource, properties.getDatabaseType());
			LOGGER.debug("Register Mon DB: connected as Repository user");

		} catch (Exception e) {
			String actionMsg = "Error connecting to Repository database for database instance registration";
			actionCollection.addFailedAction(actionMsg, e);
			LOGGER.error("Register Mon DB: Connection Error", e);
			// Very important to clear the ThreadBoundDataSource here - any exception and
			// it needs cleared!
			ThreadBoundDataSource.clear();
			dataSource = null;
			return;
		}

		try {

			// Scripts are built for the Repository connection's database type and the bean's
			// database ID, so only that instance's tables are targeted.
			SQLScripts  monDatabaseUnregisterScripts = getSqlScriptBuilder().getMonDatabaseUnregisterScripts(properties.getDatabaseType(), bean.getDatabaseID()); 
						
			String actionMsg = AbstractMonDbWizardService.adjustWording("Removing base tables for monitored database [instance]", bean.getDatabaseType());
			actionCollection.addInProgressAction(actionMsg);
			LOGGER.debug(actionMsg);
			// An SQLException thrown here lands in the catch below rather than reaching the
			// caller.
			this.scriptDao.runDDL(monDatabaseUnregisterScripts.getBaseSQL(),true);
			LOGGER.debug("Base tables for monitored database instance removed");

		} catch (SQLScriptException | SQLException e) {
			String actionMsg = "Error unregistering monitored database instance.";
			actionCollection.addFailedAction(actionMsg, e);
			LOGGER.error("Monitored DB Unregistration Error", e);
		} finally {
			// Closing runs after success and after a recorded failure alike.
			closeDataSource(properties,dataSource);
			ThreadBoundDataSource.clear();
		}
		
	}

	/**
	 * Clears the thread binding first, then destroys the single connection if one was opened; a
	 * failure to destroy is only logged as a warning, so it cannot replace the outcome execute()
	 * has already recorded.
	 */
	private void closeDataSource(ConnectionProperties connectionProperties, SingleConnectionDataSource singleConnDS) {
		LOGGER.debug("Closing datasource [{}]", connectionProperties);
		ThreadBoundDataSource.clear();
		if (singleConnDS != null) {
			try {
				singleConnDS.destroy();
			} catch (Exception e) {
				LOGGER.warn("Error closing datasource: {}", e.toString());
			}
			singleConnDS = null;
		}
	}


}
