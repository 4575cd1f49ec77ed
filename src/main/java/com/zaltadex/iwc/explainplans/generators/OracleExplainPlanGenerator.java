/*
 * Generates Oracle execution plans by binding a data source to the current thread and making sure
 * the repository user's plan table exists. It then explains the SQL in one of two ways: directly
 * under a chosen schema (DBA path), or through a helper package loaded into the explain-plan
 * user's schema (non-DBA path). Both paths try the named explain-plan user first and fall back to
 * SYS, reporting the first failure if both fail. Each attempt writes plan rows under a fresh
 * statement id, reads them back through the DAO and then deletes them. The non-DBA path needs
 * generatePackageKey to run first, because getPackageKey reads back the key it stores.
 */
package com.zaltadex.iwc.explainplans.generators;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.dao.OracleExplainPlanDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanGenerationException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanInitializationException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanRetrievalException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanUserDoesNotExistException;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.io.IOException;

import javax.sql.DataSource;

/**
 * Implementation of explain plan generator for Oracle databases
 */
public class OracleExplainPlanGenerator extends ExplainPlanGenerator {
	/**
	 * Classpath resource holding the package source; getPackageContents reads it into
	 * conmondbuPlb.
	 */
	private static final String	CONMONDBU_PLB_PATH	= "resources/conmondbu.plb";
	/**
	 * Static, so it is shared by all instances; it is filled on the first call of
	 * getPackageContents and reused afterwards.
	 */
	private static String		conmondbuPlb		= null;

	/**
	 * Must be injected before generateExplainPlan is called, since every database step goes
	 * through it.
	 */
	private OracleExplainPlanDao	explainPlanDao;

	public void setOracleExplainPlanDao(OracleExplainPlanDao explainPlanDao) {
		this.explainPlanDao = explainPlanDao;
	}

	@Override
	public boolean supports(DatabaseType databaseType) {
		// Only Oracle; RemoteExplainPlanGenerator accepts every other type.
		return databaseType == DatabaseType.ORACLE;
	}

	@Override
	public ExplainPlan generateExplainPlan(ExplainPlanParameters parameters) throws ExplainPlanException {
		String databaseName = parameters.getDatabase().getName();
		boolean hasManagedDataSource = false;
		DataSource dataSource = null;
		try {
			// A caller-supplied data source is used as is. Only when none is given is one built
			// from the parameters, and hasManagedDataSource records that for the clear call in the
			// finally block.
			dataSource = parameters.getDataSource();
			if (dataSource == null) {
				hasManagedDataSource = true;
				dataSource = createDataSource(parameters);
			}
			// Binds the data source to this thread so the DAO calls below run against the
			// monitored database; the finally block clears it even when a step throws.
			ThreadBoundDataSource.set(dataSource, DatabaseType.ORACLE);

			String explainPlanUser = parameters.getExplainPlanUser();

			// A blank user skips the check, and both paths then make only the SYS attempt.
			if (StringUtils.hasText(explainPlanUser)) {
				if (!explainPlanDao.isValidUser(explainPlanUser)) {
					throw new ExplainPlanUserDoesNotExistException(explainPlanUser,
							parameters.getDatabase().getName());
				}
			}

			// Runs before either path, because both write to and read from the plan table owned by
			// the repository user.
			createPlanTableIfNecessary(parameters.getDatabase().getName(), parameters.getRepositoryUser());

			ExplainPlan explainPlan = null;

			if (parameters.getRunAsDBA()) {
				explainPlan = generateExplainPlanUsingDBA(parameters);
			} else {
				// Must come before the non-DBA path, which reads this key back through
				// getPackageKey.
				generatePackageKey(databaseName);
				explainPlan = generateExplainPlanUsingNonDBA(parameters);
			}

			return explainPlan;
		} finally {
			ThreadBoundDataSource.clear(hasManagedDataSource);
		}
	}

	/**
	 * Tries the named user first, then SYS if that yields no plan. Example: if APP fails and SYS
	 * succeeds, the SYS plan is returned; if both fail, APP's exception is thrown, not SYS's.
	 */
	private ExplainPlan generateExplainPlanUsingDBA(ExplainPlanParameters parameters) throws ExplainPlanException {
		logger.debug("Generating explain plan using DBA user");

		ExplainPlan explainPlan = null;
		ExplainPlanException exception = null;

		String explainPlanUser = parameters.getExplainPlanUser();

		// A blank user, or SYS itself, goes straight to the single SYS attempt.
		if (!StringUtils.isEmpty(explainPlanUser) && !explainPlanUser.equalsIgnoreCase("SYS")) {
			try {
				explainPlan = getExplainPlanAsDBA(parameters, explainPlanUser);
			} catch (ExplainPlanException e) {
				logger.debug("Generating explain plan using {} failed (trying as SYS): {}", explainPlanUser,
						e.toString());
				exception = e;
			}
		}

		if (explainPlan == null) {
			try {
				explainPlan = getExplainPlanAsDBA(parameters, "SYS");
				// A SYS success discards any earlier failure so that the plan is returned.
				exception = null;
			} catch (ExplainPlanException e) {
				logger.debug("Generating explain plan using SYS failed: {}", e.toString());
				// Keeps the first failure, so when both attempts fail the named user's error is
				// the one reported.
				if (exception == null) {
					exception = e;
				}
			}
		}

		if (exception == null) {
			return explainPlan;
		} else {
			throw exception;
		}
	}

	/**
	 * Uses the same fallback order as the DBA path, but produces the plan through the helper
	 * package. The package is loaded only into the named user's schema, and is dropped afterwards
	 * whether or not a plan came back.
	 */
	private ExplainPlan generateExplainPlanUsingNonDBA(ExplainPlanParameters parameters) throws ExplainPlanException {
		logger.debug("Generating explain plan using non-DBA user");

		ExplainPlan explainPlan = null;
		ExplainPlanException exception = null;
		boolean planLoaded = false;
		String explainPlanUser = parameters.getExplainPlanUser();
		String packageKey = getPackageKey();

		if (!StringUtils.isEmpty(explainPlanUser) && !explainPlanUser.equalsIgnoreCase("SYS")) {
			try {
				attemptToLoadPlanPackage(parameters.getExplainPlanUser(), packageKey,
						parameters.getDatabase().getName());
				// Set only after loading succeeded, so a drop is attempted only for a package that
				// was actually loaded.
				planLoaded = true;
				explainPlan = getExplainPlanAsNonDBA(parameters, explainPlanUser, packageKey);
			} catch (ExplainPlanException e) {
				logger.debug("Generating explain plan using {} failed (trying as SYS): {}", explainPlanUser,
						e.toString());
				exception = e;
			}
		}

		if (explainPlan == null) {
			try {
				// The SYS attempt loads no package here and reuses the same key.
				explainPlan = getExplainPlanAsNonDBA(parameters, "SYS", packageKey);
				exception = null;
			} catch (ExplainPlanException e) {
				logger.debug("Generating explain plan using SYS failed: {}", e.toString());
				if (exception == null) {
					exception = e;
				}
			}
		}

		// Dropped after both attempts and before any exception is rethrown, so a loaded package
		// does not remain in the user's schema.
		if (planLoaded) {
			dropPlanPackage(parameters.getExplainPlanUser(), packageKey);
		}

		if (exception == null) {
			return explainPlan;
		} else {
			throw exception;
		}
	}

	private String generateStatementId() {
		// A random prefix from 0 to 1000 followed by the current epoch milliseconds, with no
		// separator; for example, 427 and 1234567890123 give "4271234567890123".
		return String.valueOf(Math.round(Math.random() * 1000)) + String.valueOf(System.currentTimeMillis());
	}

	private ExplainPlan getExplainPlanAsNonDBA(ExplainPlanParameters parameters, String explainPlanUser,
			String packageKey) throws ExplainPlanException {
		// A fresh id per attempt keeps this attempt's rows apart in the shared plan table, so
		// retrieval and deletion touch only them.
		String statementId = generateStatementId();
		String planTableOwner = parameters.getRepositoryUser();
		ExplainPlan explainPlan = null;

		try {
			logger.debug("Generating explain plan through package [epUser={}, statementId={}, planTableOwner={}]",
					explainPlanUser, statementId, planTableOwner);

			try {
				explainPlanDao.runExplainPlanViaPackage(explainPlanUser, statementId, planTableOwner,
						parameters.getSQLText(), packageKey, parameters.getPlanQueryTimeout());
			} catch (Exception e) {
				logger.debug("Error generating explain plan through package: {}", e.toString());
				throw ExplainPlanGenerationException.getException(e, parameters);
			}

			logger.debug("Retrieving explain plan and processing results");
			try {
				// The last argument is false here and true on the DBA path.
				explainPlan = explainPlanDao.retreiveExplainPlan(parameters.getDatabase(), planTableOwner, statementId,
						false);
			} catch (Exception e) {
				logger.debug("Error retrieving explain plan results: {}", e.toString());
				throw new ExplainPlanRetrievalException(parameters.getDatabase().getName(), e);
			}
		} finally {
			// Runs whether generation or retrieval succeeded; deletePlanFromTable only logs its
			// own errors, so it never hides the exception being thrown.
			deletePlanFromTable(parameters.getDatabase().getName(), planTableOwner, statementId);
		}

		return explainPlan;
	}

	private String getPackageKey() {
		// Reads back the key that generatePackageKey handed to ValueTransformer for this object.
		return ValueTransformer.resolveValue(this).toString();
	}

	private void generatePackageKey(String databaseName) throws ExplainPlanInitializationException {
		try {
			StringBuffer packageKey = new StringBuffer();

			// Four letters from A to T: 20 * random() stays below 20, so the cast yields 0 to 19
			// added to 'A'.
			for (int i = 0; i < 4; i++) {
				packageKey.append((char) ((int) (20 * Math.random()) + "A".charAt(0)));
			}

			// The database's formatted current date sits between the two runs of random letters.
			packageKey.append(explainPlanDao.getFormattedSysDate());

			// 4 plus 0 to 3 gives a tail of 4 to 7 letters; for example "KDBA" + date text +
			// "QHTE".
			int randomLength = (int) (4 * Math.random()) + 4;
			for (int i = 0; i < randomLength; i++) {
				packageKey.append((char) ((int) (20 * Math.random()) + "A".charAt(0)));
			}
			// Stores the key against this object through ValueTransformer; getPackageKey reads it
			// back from there.
			ValueTransformer.applyTransform(this, 11, 0, packageKey.toString());
		} catch (Exception e) {
			// Any failure, including the DAO's date lookup, becomes an initialization exception
			// naming the database.
			throw ExplainPlanInitializationException.getException(databaseName,
					"Error generating package key for plan generation in database [" + databaseName + "]: "
							+ e.toString(),
					e);
		}
	}

	private void dropPlanPackage(String explainPlanUser, String packageKey) {
		try {
			logger.debug("Dropping explain plan package");
			explainPlanDao.dropExplainPlanPackage(explainPlanUser, packageKey);
			logger.debug("Explain plan package dropped");
		} catch (Exception e) {
			// A message containing ORA-04043 is treated as the package already being absent and is
			// logged at debug level. Other errors are warnings. Nothing is rethrown, so the
			// caller's result or exception stands.
			if (e.getMessage() != null && e.getMessage().indexOf("ORA-04043") > -1) {
				logger.debug("Could not drop explain plan package as it did not exist in user's schema [{}]",
						explainPlanUser);
			} else {
				logger.warn("Error occurred dropping package in explain plan user's schema [user={}]:{}", explainPlanUser,
						e);
			}
		}
	}

	private void attemptToLoadPlanPackage(String explainPlanUser, String packageKey, String databaseName)
			throws ExplainPlanException {
		// At most 10 tries; the loop breaks on the first success.
		int maxRetries = 10;
		// Read once before the loop, so the resource is processed only once for all attempts.
		String[] packageContents = getPackageContents(databaseName, explainPlanUser);

		int attempts = 1;
		while (attempts <= maxRetries) {
			try {
				logger.debug("Loading explain plan package [attempt={}]", attempts);
				loadPlanPackage(packageContents, explainPlanUser, packageKey);
				logger.debug("Explain plan package loaded");
				break;
			} catch (Exception e) {
				// ORA-01435 ends the retries at once and is reported as a missing user, with no
				// further attempts.
				if (e.getMessage() != null && e.getMessage().indexOf("ORA-01435") > -1) {
					throw new ExplainPlanUserDoesNotExistException(explainPlanUser, databaseName);
				}

				// Only the tenth failure is raised, wrapping the last exception; earlier failures
				// are swallowed and retried.
				if (attempts >= maxRetries) {
					throw ExplainPlanInitializationException.getException(databaseName,
							"Error loading plan package into database [" + databaseName + "]", e);
				}
			}
			attempts++;
		}
	}

	private void loadPlanPackage(String[] packageContents, String explainPlanUser, String packageKey) {
		// Loads the first two pieces produced by getPackageContents, in order; explainPlanUser is
		// not used here.
		explainPlanDao.loadExplainPlanPackage(packageContents[0], packageKey);
		explainPlanDao.loadExplainPlanPackage(packageContents[1], packageKey);
	}

	private String[] getPackageContents(String databaseName, String explainPlanUser)
			throws ExplainPlanInitializationException {
		// The resource is read only while the shared cache is empty; later calls reuse the cached
		// text.
		if (conmondbuPlb == null) {
			logger.debug("Getting explain plan package contents from file [{}]", CONMONDBU_PLB_PATH);
			try {
				conmondbuPlb = FileUtils.getTextFromResource(CONMONDBU_PLB_PATH);
				logger.debug("Explain plan package contents retrieved");
			} catch (IOException e) {
				throw ExplainPlanInitializationException.getException(databaseName,
						"Error loading CONMONDBU package file for explain plans", e);
			}
		}

		try {
			String owner = explainPlanUser;
			// replaceAll treats $ in a replacement as a group reference, so each $ is prefixed
			// with a backslash to stay literal. For example, "APP$USER" becomes APP\$USER, which
			// yields " APP$USER.CONMONDBU ".
			if (owner.indexOf("$") > -1) {
				String[] parts = owner.split("\\$");
				owner = parts[0];
				for (int i = 1; i < parts.length; i++) {
					owner = owner + "\\$" + parts[i];
				}
			}

			// Qualifies each space-delimited CONMONDBU with the owner's schema and swaps
			// StringUtils' CRLF text for its line-feed text, so the delimiter matches either line
			// ending. It then splits on a line feed followed by "/", giving one piece per
			// loadExplainPlanPackage call.
			return conmondbuPlb.replaceAll(" CONMONDBU ", " " + owner + ".CONMONDBU ")
					.replaceAll(StringUtils.getCarriageReturnLineFeed(), StringUtils.getLineFeed())
					.split(StringUtils.getLineFeed() + "/");
		} catch (Exception e) {
			// Any failure while rewriting or splitting the text becomes an initialization
			// exception.
			throw ExplainPlanInitializationException.getException(databaseName,
					"Error processing CONMONDBU package contents for explain plans", e);
		}
	}

	/**
	 * Explains the SQL directly after switching the current schema to explainPlanUser; rows go to
	 * the repository user's plan table.
	 */
	private ExplainPlan getExplainPlanAsDBA(ExplainPlanParameters parameters, String explainPlanUser)
			throws ExplainPlanException {
		String databaseName = parameters.getDatabase().getName();
		logger.debug("Generating explain plan using DBA user for explain plan user {}", explainPlanUser);

		ExplainPlan explainPlan = null;
		String planTableOwner = parameters.getRepositoryUser();
		String statementId = generateStatementId();

		try {
			logger.debug("Setting current schema to {}", explainPlanUser);
			try {
				explainPlanDao.setCurrentSchema(explainPlanUser);
			} catch (Exception e) {
				// A schema switch failure is reported as initialization, not generation, and the
				// run is skipped.
				throw ExplainPlanInitializationException.getException(databaseName,
						"Error setting current schema to [" + explainPlanUser + "] in database [" + databaseName + "]",
						e);
			}
			try {
				logger.debug("Running explain plan directly against database [statementId={}, planTableOwner={}]",
						statementId, planTableOwner);
				explainPlanDao.runExplainPlanDirect(statementId, planTableOwner, parameters.getSQLText(),
						parameters.getPlanQueryTimeout());
			} catch (RuntimeException e) {
				logger.debug("Error running explain plan directly against database: {}", e.toString());
				throw ExplainPlanGenerationException.getException(e, parameters);
			}

			logger.debug("Retrieving explain plan and processing results");
			try {
				explainPlan = explainPlanDao.retreiveExplainPlan(parameters.getDatabase(), planTableOwner, statementId,
						true);
			} catch (Exception e) {
				logger.debug("Error retrieving explain plan results: {}", e.toString());
				throw new ExplainPlanRetrievalException(databaseName, e);
			}
		} finally {
			// Deletes this statement id's rows on success and on failure alike.
			deletePlanFromTable(databaseName, planTableOwner, statementId);
		}

		return explainPlan;
	}

	private void deletePlanFromTable(String databaseName, String tableOwner, String statementId) {
		logger.debug("Deleting explain plan from table");

		try {
			// Removes only the rows with this statement id. Failures are logged with the owner and
			// id and are not rethrown.
			explainPlanDao.deleteExplainPlanRows(tableOwner, statementId);
		} catch (Exception e) {
			logger.warn(
					"Error occurred removing explain plan from explain plan table on monitored database [database={}, tableOwner={}, statementId={}]",
					databaseName, tableOwner, statementId, e);
		}
	}

	private void createPlanTableIfNecessary(String databaseName, String planTableOwner)
			throws ExplainPlanInitializationException {
		try {
			logger.debug("Checking for explain plan table existence");
			// Create and grant run only when the table is missing; a failure in the check, create
			// or grant becomes an initialization exception.
			if (!explainPlanDao.explainPlanTableExists(planTableOwner)) {
				logger.debug("Explain plan table does not exist. Creating and granting permissions");
				explainPlanDao.createPlanTable(planTableOwner);
				explainPlanDao.grantPlanTablePermission(planTableOwner);
			} else {
				logger.debug("Explain plan table exists");
			}
		} catch (Exception e) {
			throw ExplainPlanInitializationException.getException(databaseName,
					"Error validating/creating plan table in database [" + databaseName + "]", e);
		}
	}

	private DataSource createDataSource(ExplainPlanParameters parameters) {
		logger.debug("Creating datasource to monitored database");
		MonitoredDatabase database = parameters.getDatabase();
		ConnectionProperties connectionProperties = database.getConnectionProperties();
		// The credentials supplier reads index 0 as the user name and index 1 as the password,
		// converting the password to a char array on each call.
		DataSource dataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, connectionProperties,
				() -> {
					return new CredentialsImpl(parameters.getDatabaseCredentials()[0],
							parameters.getDatabaseCredentials()[1].toCharArray());
				});

		return dataSource;
	}
}
