/*
 * Produces plans for every non-Oracle database type. It picks a DAO keyed by database type, binds
 * a data source to the current thread and prepares the SQL text. It then runs the DAO's
 * initialize, fetch and reset steps in that order. Connection settings are reset only when the
 * caller supplied the data source; one built here from the parameters is not reset.
 */
package com.zaltadex.iwc.explainplans.generators;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.dao.RemoteExplainPlanDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanGenerationException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanInitializationException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class RemoteExplainPlanGenerator extends ExplainPlanGenerator {
	/**
	 * One DAO per database type; a later DAO for the same type replaces an earlier one.
	 */
	private Map<DatabaseType, RemoteExplainPlanDao> daoMap = new HashMap<DatabaseType, RemoteExplainPlanDao>();

	public void setExplainPlanDaoList(List<RemoteExplainPlanDao> daoList) {
		for (RemoteExplainPlanDao dao : daoList) {
			daoMap.put(dao.getSupportedDatabaseType(), dao);

			// The SQL Server DAO also serves both Azure SQL types.
			if (dao.getSupportedDatabaseType() == DatabaseType.SQLSERVER) {
				daoMap.put(DatabaseType.AZURESQLDB, dao);
				daoMap.put(DatabaseType.AZURESQLMI, dao);
			}
		}
	}

	private RemoteExplainPlanDao getDao(DatabaseType databaseType) {
		RemoteExplainPlanDao dao = daoMap.get(databaseType);
		if (dao != null) {
			return dao;
		}

		// Reached for a type that supports accepts but that has no registered DAO.
		throw new IllegalStateException(
				"No plan data access object available for database type [" + databaseType.toString() + "]");
	}

	@Override
	public boolean supports(DatabaseType databaseType) {
		// Every type but Oracle, including types with no registered DAO; getDao then throws for
		// those.
		return databaseType != DatabaseType.ORACLE;
	}

	@Override
	public ExplainPlan generateExplainPlan(ExplainPlanParameters parameters) throws ExplainPlanException {
		boolean hasManagedDataSource = false;
		DataSource dataSource = null;

		try {
			dataSource = parameters.getDataSource();
			if (dataSource == null) {
				hasManagedDataSource = true;
				dataSource = createDataSource(parameters);
			}

			ThreadBoundDataSource.set(dataSource, parameters.getDatabase().getDatabaseType());

			// The trace below prints the SQL text held in parameters after this call.
			processSQLText(parameters);
			if (logger.isTraceEnabled()) {
				logger.trace("SQL Text after formatting:\n{}", parameters.getSQLText());
			}
			
			// Passes true only for a caller-supplied data source, so only that connection's
			// settings are reset after the plan.
			return runExplainPlan(parameters, !hasManagedDataSource);
		} finally {
			ThreadBoundDataSource.clear(hasManagedDataSource);
		}
	}

	private ExplainPlan runExplainPlan(ExplainPlanParameters parameters, boolean databaseSettingsReset)
			throws ExplainPlanException {
		logger.debug("Retrieving explain plan and processing results");

		RemoteExplainPlanDao explainPlanDao = getDao(parameters.getDatabase().getDatabaseType());

		try {
			// A failure here stops before any plan is fetched and is raised as an initialization
			// exception.
			explainPlanDao.initializeDatabaseForExplainPlan(parameters);
		} catch (Exception e) {
			String databaseName = parameters.getDatabase().getName();
			String message = "Error running initialization SQL for plan generation in database [" + databaseName + "]";
			logger.warn("{}: {}", message, e.toString());
			throw ExplainPlanInitializationException.getException(databaseName, message, e);
		}

		try {
			return explainPlanDao.getExplainPlan(parameters);
		} catch (Exception e) {
			logger.debug("Error retrieving explain plan or processing results: {}", e.toString());
			throw ExplainPlanGenerationException.getException(e, parameters);
		} finally {
			// Runs whether fetching succeeded or failed; an exception thrown from this finally
			// block replaces the returned plan or the fetch exception.
			if (databaseSettingsReset) {
				try {
					explainPlanDao.resetDatabaseAfterExplainPlan(parameters);
				} catch (Exception e) {
					String databaseName = parameters.getDatabase().getName();
					String message = "Error resetting connection after plan generation in database [" + databaseName
							+ "]";
					logger.warn("{}: {}", message, e.toString());
					throw ExplainPlanInitializationException.getException(databaseName, message, e);
				}
			}
		}
	}

	private DataSource createDataSource(ExplainPlanParameters parameters) {
		logger.debug("Creating datasource to monitored database");
		MonitoredDatabase database = parameters.getDatabase();
		ConnectionProperties connectionProperties = database.getConnectionProperties();
		
		// Azure SQL Database keeps its configured database name; every other type gets the
		// explain-plan database.
		if (database.getDatabaseType() != DatabaseType.AZURESQLDB) {
			String explainPlanDatabase = parameters.getExplainPlanDatabase();
			if (StringUtils.isEmpty(explainPlanDatabase)) {
				// Only DB2 falls back to the default database when none is given; other types get
				// the blank value set as is.
				if (database.getDatabaseType() == DatabaseType.DB2) {
					explainPlanDatabase = parameters.getDatabase().getDefaultDatabase();
				}
			}

			connectionProperties.setDatabaseName(explainPlanDatabase);
		}

		// The credentials supplier reads index 0 as the user name and index 1 as the password, as
		// in the Oracle generator.
		DataSource dataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, connectionProperties,
				() -> {
					return new CredentialsImpl(parameters.getDatabaseCredentials()[0],
							parameters.getDatabaseCredentials()[1].toCharArray());
				});

		return dataSource;
	}
}
