/*
 * Runs one historical explain-plan collection pass for a single monitored database as a Runnable.
 * run opens a connection and, for Oracle, purges old plan-table rows. collectPlans then builds the
 * top-SQL hash list, dropping excluded and unexplainable statements, loads the databases or
 * schemas each hash ran under, and tries them per hash until a plan is generated; it stores a new
 * row or refreshes the last matching one. Data sources are cached by container name in
 * databaseDatasourceMap, shared by runPlan, testConnection and the reconnect logic, and all
 * destroyed in run's finally. setPlanCollectionSchedule must be called before run, because it sets
 * the database and the dimension mode everything else reads.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanGenerationException;
import com.zaltadex.iwc.explainplans.sampling.dao.PlanCollectionDao;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.sqlstatement.dao.SqlStatementDao;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PlanCollectionTask implements Runnable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanCollectionTask.class);
	
	/**
	 * Values of state: run sets RUNNING on entry and COMPLETED in its finally, while
	 * setStateDelayed and setStatePending let callers mark the task outside a run.
	 */
	public static final int STATE_PENDING = 0;
	public static final int STATE_DELAYED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_COMPLETED = 3;
	
	private RepositoryLogService repositoryLogService;
	private ExplainPlanService planService;
	private SqlStatementDao sqlDao;
	private PlanCollectionDao planCollectionDao;
	private MonitoredDatabase database;
	private DataDimension planDimension;
	/**
	 * Index 0 is the user name, also used as the Oracle plan table owner, and index 1 the
	 * password; both are read only when a data source's credentials supplier is called.
	 */
	private String[] credentials;
	/**
	 * True only for DB2 not set to monitor a single database; then data sources are keyed by DB2
	 * database name and that name is written into the connection properties.
	 */
	private boolean db2InstanceMonitoring;
	/**
	 * Defaults to construction time; it anchors the seven-day dimension window and is the value
	 * persisted as the last run time.
	 */
	private long scheduledCollectionTime = System.currentTimeMillis();
	/**
	 * The null key is the default connection; other keys are container names from
	 * PlanDimension.getName.
	 */
	private Map<String, MonitoredDatabaseSingleConnectionDataSource> databaseDatasourceMap = new HashMap<String, MonitoredDatabaseSingleConnectionDataSource>();
	/**
	 * Created only for SQL Server, Azure SQL MI and Sybase, and replaced whenever
	 * getDatabaseDataSource builds a new data source, so it always wraps the most recently created
	 * one.
	 */
	private CurrentDatabaseDao currentDatabaseDao;
	
	// Fields that hold collected lists
	private List<String> hashes; // Set by buildHashAndTextLists
	private Map<String, SQLText> sqlTextByHashMap; // Set by buildHashAndTextLists
	/**
	 * Per hash, maps each container dimension to the schemas or databases the SQL ran under within
	 * the window.
	 */
	private Map<String, Map<PlanDimension, List<PlanDimension>>> dimensionsByHashMap;
	/**
	 * Preferred dimension per hash; collectPlans moves it to the front of the candidate list so it
	 * is tried first.
	 */
	private Map<String, PlanDimension> primaryPlanDimensionByHashMap;
	/**
	 * Cache of probe outcomes per container, then per schema or database, so testSchema runs at
	 * most once per pair in a run.
	 */
	private Map<PlanDimension, Map<PlanDimension, Boolean>> testedSchemas = new HashMap<PlanDimension, Map<PlanDimension, Boolean>>();
	/**
	 * Set once any probe succeeds; if probes ran and none passed, collectPlans returns false.
	 */
	private boolean validSchemaExists = false;

	private long startTime;
	/**
	 * Checked only before each hash starts, so one slow plan can carry the run past the limit.
	 */
	private int taskCutOffTimeInMinutes = 10;
	private PlanCollectionSchedule collectionSchedule;
	private int state = STATE_PENDING;

	//
	//	Configuration Methods
	//

	public void setExplainPlanService(ExplainPlanService planService)
	{	// Generates the explain plans on the monitored database
		this.planService = planService;
	}

	public void setSqlStatementDao(SqlStatementDao sqlDao)
	{	// Retrieve SQL Text from SQL Repository
		this.sqlDao = sqlDao;
	}

	public void setPlanCollectionDao(PlanCollectionDao planCollectionDao)
	{	// Store Plan in Repository
		this.planCollectionDao = planCollectionDao;
	}

	public void setRepositoryLogService(RepositoryLogService repositoryLogService)
	{	// Notify on error
		this.repositoryLogService = repositoryLogService;
	}

	public void setMaximumTaskRuntimeInMinutes(int taskCutOffTimeInMinutes)
	{
		this.taskCutOffTimeInMinutes = taskCutOffTimeInMinutes;
	}

	public MonitoredDatabase getMonitoredDatabase()
	{
		return database;
	}

	public void setDatabaseCredentials(String[] credentials)
	{
		this.credentials = credentials;
	}

	public String[] getDatabaseCredentials()
	{
		return credentials;
	}

	public void setPlanCollectionSchedule(PlanCollectionSchedule collectionSchedule)
	{
		this.collectionSchedule = collectionSchedule;
		database = collectionSchedule.getDatabase();

		// Oracle and DB2 plans are generated as a database user, so candidates are user
		// dimensions; other types switch database instead.
		if (database.getDatabaseType() == DatabaseType.ORACLE || database.getDatabaseType() == DatabaseType.DB2)
		{
			planDimension = DataDimension.DBUSER;

		}
		else
		{
			planDimension = DataDimension.DATABASE;
		}

		db2InstanceMonitoring = database.getDatabaseType() == DatabaseType.DB2 && !database.isDb2MonitorSingleDatabase();
	}

	public void setScheduledCollectionTime(long scheduledCollectionTime)
	{
		this.scheduledCollectionTime = scheduledCollectionTime;
	}

	public int getState()
	{
		return state;
	}

	public void setStateDelayed()
	{
		state = STATE_DELAYED;
	}

	public void setStatePending()
	{
		state = STATE_PENDING;
	}

	//
	//	Public Methods
	//

	@Override
	public void run()
	{
		// Set before the try so the state is RUNNING even if connecting fails; finally always
		// moves it to COMPLETED.
		state = STATE_RUNNING;
		//
		//	Retrieve Top N SQL Statement strings for this database
		//
		try
		{
			LOGGER.debug("Running Historical Plan Collection for [{}]", database.getName());
			startTime = System.currentTimeMillis();

			// initializeConnection logs and returns false on failure, so collection is skipped but
			// finally still closes data sources.
			if (initializeConnection())
			{
				if (database.getDatabaseType() == DatabaseType.ORACLE)
				{
					LOGGER.debug("Purging Oracle plan table");
					// Uses the null-key data source that initializeConnection opened, since Oracle
					// never uses DB2 instance keys; credentials[0] names the plan table owner.
					new OraclePlanTableDao(credentials[0], getDatabaseDataSource(null)).purgePlanTable();
				}

				if (collectPlans())
				{
					//
					//	Plan generation was successful 
					//
					if (LOGGER.isDebugEnabled())
					{
						long timeToRun = (System.currentTimeMillis() - startTime) / 1000;
						LOGGER.debug("Time to run plan collection in database [{}]: {} seconds", database.getName(), Long.valueOf(timeToRun));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Reached by exceptions not handled inside collectPlans, such as a failure while
			// building the hash list or dimension maps.
			String msg = "Error in historical plan collection for database [" + database.getName() + "]: " + ex.toString();
			writeLogEntry(msg, ex, RepositoryLogLevel.ERROR);
			LOGGER.error(msg, ex);
		}
		finally
		{
			// A null key closes every cached data source, including ones opened for other
			// containers.
			closeDatabaseDataSource(null);
			state = STATE_COMPLETED;
		}
	}

	//
	//	Private Methods
	//

	private boolean initializeConnection()
	{
		LOGGER.debug("Creating connection to database [{}]", database.getName());

		try
		{
			// Under DB2 instance monitoring the first connection targets the configured default
			// database, and that name becomes its map key.
			String defaultDb = (db2InstanceMonitoring) ? database.getDefaultDatabase() : null;
			getDatabaseDataSource(defaultDb);
			return true;
		}
		catch (Exception ex)
		{
			String msg = "Plan collection for database [" + database.getName() + "] was aborted to due an error connecting to the database: " + ex.toString();
			writeLogEntry(msg, ex, RepositoryLogLevel.ERROR);
			LOGGER.error(msg);
			return false;
		}
	}

	private boolean collectPlans()
	{
		//
		//	Obtain SQL strings to collect plans for
		//
		buildHashAndTextLists();
		// buildHashAndTextLists has already persisted the last run time for an empty list.
		if (hashes.isEmpty())
		{
			return false;
		}

		//
		//	Build map of schemas/databases for generating plans
		//
		buildDimensionMaps();

		//
		//	Collect plans for all hashes
		//
		long now = System.currentTimeMillis();
		long planId = 0L;
		Integer databaseId = Integer.valueOf(database.getId().intValue());
		// Minutes to milliseconds in long arithmetic, e.g. start 1,000,000 ms and 10 minutes gives
		// a cut-off of 1,600,000 ms; the 60L keeps large minute values from overflowing int.
		long cutOffTime = startTime + (taskCutOffTimeInMinutes * 60L * 1000L);
		int planCounter = 0;
		int totalPlanCount = hashes.size();

		// planCounter advances only after a completed hash or a general error, so a connection
		// interruption retries the same hash.
		while (planCounter < totalPlanCount)
		{
			// Collection stops as soon as monitoring is no longer running; rows already stored
			// stay.
			if (database.getMonitorStatus() == MonitorStatus.RUNNING)
			{
				if (System.currentTimeMillis() > cutOffTime)
				{
					LOGGER.warn("Plan collection for database [{}] was ended as maximum allowable runtime [{} minutes] was exceeded", database.getName(),
							Integer.valueOf(taskCutOffTimeInMinutes));
					break;
				}
			}
			else
			{
				LOGGER.info("Plan collection for database [{}] ended prematurely because monitoring was stopped. All plans collected while monitoring was active will be stored.",
						database.getName());
				break;
			}

			String sqlHash = hashes.get(planCounter);

			LOGGER.debug("Collecting plan for hash [{}] in database [{}]: {} of {}", sqlHash, database.getName(), Integer.valueOf(planCounter + 1), Integer.valueOf(totalPlanCount));
			SQLText sqlText = sqlTextByHashMap.get(sqlHash);

			try
			{
				long planGenerationStart = TimingService.getStartTime();

				// Fetched before generation so the new plan can be compared with the last stored
				// one.
				PlanCollectionResult lastCollectionResult = planCollectionDao.getLastPlan(database, sqlHash);
				String unformattedSqlText = sqlText.getUnformattedText();

				Map<PlanDimension, List<PlanDimension>> dimensionsForCurrentHash = dimensionsByHashMap.get(sqlHash);
				Collection<PlanDimension> databasesOrSchemas;

				if (dimensionsForCurrentHash != null)
				{
					databasesOrSchemas = dimensionsForCurrentHash.keySet();
				}
				else
				{	// No dimensions recorded for this hash; only the primary dimension is tried in the default container
					databasesOrSchemas = Collections.<PlanDimension> singleton(null); // Set container dimension to null in order to run default
					dimensionsForCurrentHash = new HashMap<PlanDimension, List<PlanDimension>>();
				}

				PlanCollectionResult result = null;

				dbContainerLoop:
				for (PlanDimension dbPlanDimension : databasesOrSchemas)
				{
					// Later containers are tried only while there is no result or only an error; a
					// successful plan leaves both loops through the label.
					if (result == null || result.getPlanResultIsError())
					{
						List<PlanDimension> planDimensionsForCurrentHash = dimensionsForCurrentHash.get(dbPlanDimension);

						if (planDimensionsForCurrentHash == null)
						{
							planDimensionsForCurrentHash = new ArrayList<PlanDimension>();
						}

						PlanDimension primaryDimension = primaryPlanDimensionByHashMap.get(sqlHash);

						// Removes then inserts at index 0, adding the primary dimension even if it
						// was not a candidate; this changes the list held in dimensionsByHashMap.
						if (primaryDimension != null)
						{
							planDimensionsForCurrentHash.remove(primaryDimension);
							planDimensionsForCurrentHash.add(0, primaryDimension);
						}

						// One properties object is reused for every candidate; runPlan overwrites
						// its user or database each time.
						SampledExplainPlanProperties planProperties = new SampledExplainPlanProperties(
								database,
								sqlHash,
								unformattedSqlText,
								false);

						for (PlanDimension sqlSchemaOrDatabase : planDimensionsForCurrentHash)
						{
							// The first time a container and schema pair is met this runs a probe
							// plan, which can take a connection round trip.
							if (isValidSchemaOrDatabase(dbPlanDimension, sqlSchemaOrDatabase))
							{
								PlanCollectionResult candidate = runPlan(sqlHash, planProperties, sqlSchemaOrDatabase, dbPlanDimension);

								// runPlan returns null for a skipped Oracle name or an unexpected
								// non-plan error; such candidates are ignored.
								if (candidate != null)
								{
									candidate.setLastCollectionTime(now);

									if (!candidate.getPlanResultIsError())
									{	// We have successfully generated a plan
										result = candidate;
										break dbContainerLoop;
									}
									else if (result == null)
									{	// Hold on to first error that occurs on the schema, but keep trying to generate plans
										result = candidate;
									}
								}
							}
						}
					}
				}

				if (result != null)
				{
					if (result.hasResults())
					{
						// An identical plan only refreshes the stored row's collection time, so
						// repeated runs do not add duplicate rows.
						if (lastCollectionResult != null && lastCollectionResult.equalsPlan(result))
						{	// Update last collection date
							planCollectionDao.updatePlanCollectionRow(lastCollectionResult, now);
						}
						else
						{	// Last plan was NULL or different from last run, insert new plan and update coll. date
							planCollectionDao.insertPlanCollectionRow(result);
						}
					}
					else
					{
						LOGGER.debug("The SQL corresponding to hash [{}] in database [{}] produced no plan output.", sqlHash, database.getName());
					}
				}

				// Timing is recorded only for hashes that finish without an exception.
				TimingService.end(TimingEvent.PLAN_COLLECTION_GENERATION, planGenerationStart, databaseId);

				++planCounter;
			}
			catch (PlanCollectionConnectionInterruptionException ex)
			{
				// Do not want to increment plan count as this plan will be retried now that the connection has been re-established
				LOGGER.warn("Plan collection for database [{}] delayed due to temporary loss of database connection.", database.getName());
			}
			catch (MonitoredDatabaseConnectionException connectionException)
			{
				// Arises when reconnection fails inside runPlan's error handling; the loop stops.
				// The cause is set by testConnection's wrapping.
				String msg = "Plan collection for database [" + database.getName() + "] ended prematurely because the database connection was lost and could not be re-established."+
						" All plans collected prior to the connection loss will be stored." +
						" [connectionError="+connectionException.getCause().toString()+"]";
				
				LOGGER.warn(msg);
				break;
			}
			catch (CredentialsException ex)
			{
				// runPlan rethrows credential failures so they end the run instead of counting as
				// a plan error.
				LOGGER.error("Plan collection for database [{}] ended prematurely because the credentials could not be retrieved. All plans collected prior to the failure will be stored.",
						database.getName(),ex);
				break;
			}
			catch (Exception ex)
			{	// Continue, recording the error
				LOGGER.error("Error collecting or storing plan for SQL [{}] in database [{}]", sqlHash, database.getName(), ex);
				// Any other failure skips this hash so one bad statement cannot stall the loop.
				++planCounter;
			}
		}

		// testedSchemas is non-empty only if at least one probe ran; with no valid schema the run
		// counts as failed.
		if (!testedSchemas.isEmpty() && !validSchemaExists)
		{
			String dbContainerDescription = planDimension.getDescription();
			String msg = "Plan collection for database [" + database.getName() + "] could not be performed because plans could not be generated for any " + dbContainerDescription
					+ "s associated with the SQL statements.";
			LOGGER.warn(msg);

			// The last run time is persisted on both outcomes so the schedule still moves forward.
			persistLastRunDate();

			return false;
		}

		persistLastRunDate();

		return true;
	}

	private void buildDimensionMaps()
	{
		long getSqlSchemaStart = TimingService.getStartTime();

		// Seven days in milliseconds is 604,800,000; the window runs back that far from the
		// scheduled time.
		long timeframe = scheduledCollectionTime - (7 * 24 * 60 * 60 * 1000L);
		// Groups dimensions by DB2 database only under instance monitoring; otherwise null is
		// passed.
		DataDimension dbCollectionDimension = (db2InstanceMonitoring) ? DataDimension.DATABASE : null;

		dimensionsByHashMap = planCollectionDao.getDimensionsByHash(database.getId(), database.getDatabaseType(), dbCollectionDimension, planDimension, timeframe);

		primaryPlanDimensionByHashMap = planCollectionDao.getPrimaryPlanDimensions(database.getId(), database.getDatabaseType(), planDimension);

		TimingService.end(TimingEvent.PLAN_COLLECTION_GETSCHEMAS, getSqlSchemaStart, Integer.valueOf(database.getId().intValue()));
	}

	private void buildHashAndTextLists()
	{
		boolean debugMode = LOGGER.isDebugEnabled();
		long getTopSqlStart = TimingService.getStartTime();
		Integer databaseId = Integer.valueOf(database.getId().intValue());
		int numberOfSQLs = 0;

		if (debugMode)
		{
			LOGGER.debug("Retrieving Top SQL for database [{}]", database.getName());
		}

		//
		//	Retrieve SQL Hashes for current database
		//
		hashes = planCollectionDao.getTopSQL(database.getId(), collectionSchedule.getNumberOfSQLs());

		if (debugMode)
		{
			LOGGER.debug("Number of SQLs for database[{}]: {}", database.getName(), Integer.valueOf(hashes.size()));
		}

		// Counts hashes before exclusions, and that count is what the timing event records.
		numberOfSQLs = hashes.size();

		if (hashes.isEmpty())
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Plan collection for database [{}] was not run as no SQL statements were available", database.getName());
			}

			// sqlTextByHashMap stays unset here, but collectPlans returns on the empty list before
			// reading it.
			persistLastRunDate();
			return;
		}

		//
		//	Remove Excluded SQLs
		//
		if (debugMode)
		{
			LOGGER.debug("Retrieving excluded SQLs for database [{}]", database.getName());
		}

		List<String> excluded = planCollectionDao.getExcludedHashes(database.getId());

		if (!excluded.isEmpty())
		{
			if (debugMode)
			{
				LOGGER.debug("Removing excluded SQLs for database [{}]", database.getName());
			}

			// Iterates over a copy because hashes is modified inside the loop.
			String[] hashArray = hashes.toArray(new String[hashes.size()]);

			List<String> removedSQLs = new ArrayList<String>();

			for (int i = 0; i < hashArray.length; i++)
			{
				String hash = hashArray[i];

				if (excluded.contains(hash))
				{
					hashes.remove(hash);
					removedSQLs.add(hash);
				}
			}

			if (!removedSQLs.isEmpty())
			{
				if (debugMode)
				{
					LOGGER.debug("Removing following excluded hashes from plan collection for database [{}]: {}", database.getName(), ArrayUtils.delimit(removedSQLs, ","));
				}

				// Excluded hashes are also removed from the repository's collection list via
				// removeSQL.
				planCollectionDao.removeSQL(database.getId(), removedSQLs);
			}
		}

		//
		//	Retrieve SQL Text
		//
		if (debugMode)
		{
			LOGGER.debug("Retrieving SQL Text for Top SQL in database [{}]", database.getName());
		}

		sqlTextByHashMap = sqlDao.getSQLText(database, hashes);

		//
		//	Remove unexplainable SQL Statements
		//
		if (debugMode)
		{
			LOGGER.debug("Removing Unexplainable SQLs for database [{}]", database.getName());
		}

		List<String> unexplainable = new ArrayList<String>();
		String sqlStatement;

		// This local array shadows the field; this.hashes below is the field being pruned.
		String[] hashes = this.hashes.toArray(new String[this.hashes.size()]);

		for (int i = 0; i < hashes.length; i++)
		{
			String hash = hashes[i];
			SQLText text = sqlTextByHashMap.get(hash);
			boolean explainable = false;

			// Missing or truncated text counts as unexplainable, since the full statement is
			// needed to explain it.
			if (text != null && !text.isTruncated())
			{
				sqlStatement = text.getUnformattedText();
				explainable = ExplainPlanUtils.supportsExplainPlans(database.getDatabaseType(), database.getDatabaseVersion(), sqlStatement, hash);

				if (explainable)
				{
					if (database.getDatabaseType() == DatabaseType.SYBASE)
					{
						if (!database.isProcedurePlanCollectionEnabled() && ExplainPlanUtils.isProcedureCall(sqlStatement))
						{	// Sybase stored procedure calls are skipped unless procedure plan collection is enabled
							explainable = false;
						}
					}
				}
			}

			if (!explainable)
			{
				this.hashes.remove(hash);
				sqlTextByHashMap.remove(hash);
				unexplainable.add(hash);
			}
		}

		if (!unexplainable.isEmpty())
		{
			if (debugMode)
			{
				LOGGER.debug("Number of Unexplainable SQLs for database [{}]: {}", database.getName(), Integer.valueOf(unexplainable.size()));
			}

			// Unexplainable hashes are removed from the repository the same way as excluded ones.
			planCollectionDao.removeSQL(database.getId(), unexplainable);
		}

		TimingService.end(TimingEvent.PLAN_COLLECTION_GETSQLS, getTopSqlStart, databaseId, numberOfSQLs);

		// Exclusions can empty a list that was non-empty at fetch time, so the last run time is
		// persisted again here.
		if (this.hashes.isEmpty())
		{
			LOGGER.debug("Plan collection for database [{}] was not run because no top SQL statements are not valid for plans", database.getName());

			persistLastRunDate();

			return;
		}
	}

	private PlanCollectionResult runPlan(String sqlHash,
			ExplainPlanProperties planProperties,
			PlanDimension sqlSchemaOrDatabase,
			PlanDimension dbPlanDimension)
	{
		// The result starts with no plan; the candidate is stored as database or schema according
		// to planDimension.
		PlanCollectionResult result = new PlanCollectionResult(null, database.getId(), database.getDatabaseType(), sqlHash);

		if (planDimension == DataDimension.DATABASE)
		{
			result.setPlanDatabase(sqlSchemaOrDatabase);
		}
		else
		{
			result.setPlanSchema(sqlSchemaOrDatabase);
		}

		MonitoredDatabaseSingleConnectionDataSource dataSource = null;
		String dataSourceKey = null;

		// A container dimension both sets the plan database and selects the data source key; null
		// uses the default connection.
		if (dbPlanDimension != null)
		{
			result.setPlanDatabase(dbPlanDimension);
			dataSourceKey = dbPlanDimension.getName();
		}

		try
		{
			dataSource = getDatabaseDataSource(dataSourceKey);

			String planSchemaOrDatabaseName = sqlSchemaOrDatabase.getName();

			// Names with characters unusable as an Oracle explain user are skipped with null
			// before any statement runs.
			if (planProperties.getDatabase().getDatabaseType() == DatabaseType.ORACLE && !ExplainPlanUtils.isValidOracleExplainPlanUserName(planSchemaOrDatabaseName))
			{
				LOGGER.debug("Could not generate plan for hash [{}] using user [{}] due to invalid characters in name [invalidChars={}]", sqlHash, planSchemaOrDatabaseName,
						ExplainPlanUtils.getPrintableInvalidOracleExplainPlanUserCharacters());

				return null;
			}

			// Switches the connection's current database; the DAO wraps the most recently created
			// data source.
			if (currentDatabaseDao != null)
			{	// Switch to database (used by SQL Server and Sybase)
				currentDatabaseDao.setCurrentDatabase(planSchemaOrDatabaseName);
			}

			if (database.getDatabaseType() == DatabaseType.ORACLE || database.getDatabaseType() == DatabaseType.DB2)
			{
				planProperties.setExplainPlanUser(planSchemaOrDatabaseName);
			}
			else
			{
				planProperties.setExplainPlanDatabase(planSchemaOrDatabaseName);
			}

			// sqlHash is null only for the probe plans issued by testSchema.
			if (sqlHash != null)
			{
				LOGGER.debug("Generating plan for hash [{}] using {}", sqlHash, sqlSchemaOrDatabase);
			}
			else
			{
				LOGGER.debug("Testing plan generation for {}", sqlSchemaOrDatabase);
			}

			ExplainPlan plan = planService.generateExplainPlan(dataSource, database, planProperties);

			// When no plan exists the result has neither plan nor error, and it is still returned.
			if (plan.getPlanExists())
			{
				result.setPlan(plan);
			}
		}
		catch (CredentialsException ex)
		{
			// Rethrown so the generic catch cannot turn it into a plan error; collectPlans ends
			// the run on it.
			throw ex;
		}
		catch (Exception ex)
		{
			return handlePlanException(dataSource, dbPlanDimension, result, ex);
		}

		return result;
	}

	private PlanCollectionResult handlePlanException(MonitoredDatabaseSingleConnectionDataSource dataSource,
			PlanDimension dbPlanDimension,
			PlanCollectionResult result,
			Exception ex)
	{
		// dataSource is null when getDatabaseDataSource itself failed, and then no connection test
		// is attempted.
		if (dataSource != null)
		{
			try
			{	// Try to use a simple connection to see if the exception is related to the database
				testConnection(dataSource);
			}
			catch (Exception connectException)
			{
				LOGGER.warn("Connection to [{}] temporarily lost. Attempting to re-establish connection", database.getName());
				// Reconnects after a 30 second delay; if that reconnect test fails, a
				// MonitoredDatabaseConnectionException escapes instead, which collectPlans treats
				// as fatal.
				attemptToReestablishConnection(dbPlanDimension != null ? dbPlanDimension.getName() : null, true);

				// Connection was lost, delay connection and queue for subsequent retry
				throw new PlanCollectionConnectionInterruptionException(database.getName(), connectException);
			}
		}

		// Plan-generation errors become error results so the caller can try the next schema.
		if (ex instanceof ExplainPlanGenerationException)
		{
			result.setPlanError((ExplainPlanGenerationException) ex);
			return result;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("An unexpected error occurred during historical plan collection");
		msg.append(" that was not related to actual plan generation [database=");
		msg.append(database.getName());
		msg.append(", sql=").append(result.getSqlHash());
		msg.append(", schema=").append(result.getPlanSchemaName());
		msg.append(", database=").append(result.getPlanDatabaseName());
		msg.append(", error=").append(ex.toString());

		LOGGER.warn(msg.toString());

		// After an unexpected error the data source is rebuilt without delay, and null tells the
		// caller to move on.
		attemptToReestablishConnection(dbPlanDimension != null ? dbPlanDimension.getName() : null, false);

		return null;
	}

	private void testConnection(MonitoredDatabaseSingleConnectionDataSource dataSource)
	{
		// Per-type validation query supplied by JdbcConnectionUtils.
		String connectionTestStatement = JdbcConnectionUtils.getValidationQuery(database.getDatabaseType());

		try
		{
			Connection conn = null;
			Statement statement = null;

			try
			{
				conn = dataSource.getConnection();
				statement = conn.createStatement();
				statement.execute(connectionTestStatement);
			}
			finally
			{
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException closeException)
					{
					}
				}

				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (SQLException closeException)
					{
					}
				}
			}
		}
		catch (Exception connectException)
		{
			// Any failure, including getConnection, is wrapped with its cause, which collectPlans
			// later reads for its message.
			throw new MonitoredDatabaseConnectionException(database, ConnectionFailureReason.UNKNOWN, database.getConnectionProperties(), connectException);
		}
	}

	private void attemptToReestablishConnection(String dataSourceKey, boolean delay)
	{
		closeDatabaseDataSource(dataSourceKey);

		if (delay)
		{
			try
			{
				// Waits 30 seconds before reconnecting; an interrupt only ends the wait early.
				Thread.sleep(30L * 1000);
			}
			catch (InterruptedException e)
			{
			}
		}

		// Builds a fresh data source for the key and tests it; a failure propagates to the caller.
		testConnection(getDatabaseDataSource(dataSourceKey));
	}

	private void closeDatabaseDataSource(String dbPlanDimension)
	{
		Iterator<Map.Entry<String, MonitoredDatabaseSingleConnectionDataSource>> dataSourceIt = databaseDatasourceMap.entrySet().iterator();

		while (dataSourceIt.hasNext())
		{
			Map.Entry<String, MonitoredDatabaseSingleConnectionDataSource> dataSourceEntry = dataSourceIt.next();
			String dsKey = dataSourceEntry.getKey();
			MonitoredDatabaseSingleConnectionDataSource dataSource = dataSourceEntry.getValue();

			// A null key matches every entry, so reconnecting the default connection also closes
			// all container data sources.
			if (dbPlanDimension == null || dbPlanDimension.equals(dsKey))
			{
				try
				{
					if (dataSource != null)
					{
						dataSource.destroy();
					}
				}
				catch (Exception ex)
				{
					LOGGER.warn("Error closing datasource for monitored database [{}]: {}", database.getName(), ex.toString());
				}

				// Removing through the iterator allows changing the map while walking it.
				dataSourceIt.remove();
			}
		}
	}

	private boolean isValidSchemaOrDatabase(PlanDimension dbPlanDimension, PlanDimension sqlSchemaOrDatabase) throws ExplainPlanException
	{
		// Dimensions named "No Database" are rejected without a probe.
		if ("No Database".equals(sqlSchemaOrDatabase.getName()))
		{
			return false;
		}

		Boolean isValid = null;

		Map<PlanDimension, Boolean> planDimensions = testedSchemas.get(dbPlanDimension);

		if (planDimensions != null)
		{
			isValid = planDimensions.get(sqlSchemaOrDatabase);
		}

		// Only an unseen pair is probed; the outcome, valid or not, is cached for the rest of the
		// run.
		if (isValid == null)
		{
			isValid = Boolean.valueOf(testSchema(dbPlanDimension, sqlSchemaOrDatabase));

			if (planDimensions == null)
			{
				planDimensions = new HashMap<PlanDimension, Boolean>();
				testedSchemas.put(dbPlanDimension, planDimensions);
			}

			planDimensions.put(sqlSchemaOrDatabase, isValid);
			validSchemaExists = validSchemaExists || isValid.booleanValue();
		}

		return isValid.booleanValue();
	}

	private boolean testSchema(PlanDimension dbPlanDimension, PlanDimension sqlSchemaOrDatabase) throws ExplainPlanException
	{
		DatabaseType dbType = database.getDatabaseType();
		String sql;

		// A trivial per-type query whose plan only checks that plans can be generated under the
		// schema or database.
		if (dbType == DatabaseType.ORACLE)
		{
			sql = "select 12345 from dual";
		}
		else if (dbType == DatabaseType.DB2)
		{
			sql = "select 12345 from SYSIBM.SYSDUMMY1";
		}
		else
		{
			sql = "select 12345";
		}

		SampledExplainPlanProperties planProperties = new SampledExplainPlanProperties(database, null, sql, false);

		PlanCollectionResult result;
		try
		{
			result = runPlan(null, planProperties, sqlSchemaOrDatabase, dbPlanDimension);
		}
		catch (Exception ex)
		{
			return false;
		}

		if (result != null && !result.getPlanResultIsError())
		{
			return true;
		}

		StringBuilder msg = new StringBuilder();
		msg.append("Plan test failed for ");
		msg.append(sqlSchemaOrDatabase.getDimension().getDescription());
		msg.append(" [").append(sqlSchemaOrDatabase.getName()).append("]");

		if (dbPlanDimension != null)
		{
			msg.append(" in database [").append(dbPlanDimension.getName()).append("]");
		}

		if (result != null && result.getPlanResultIsError())
		{
			msg.append(": ").append(result.getPlanErrorMessage());
		}

		LOGGER.debug(msg.toString());

		return false;
	}

	private MonitoredDatabaseSingleConnectionDataSource getDatabaseDataSource(String dataSourceKey)
	{
		// HashMap accepts the null key used for the default connection.
		MonitoredDatabaseSingleConnectionDataSource dataSource = databaseDatasourceMap.get(dataSourceKey);

		if (dataSource == null)
		{
			ConnectionProperties connectionProperties = database.getConnectionProperties();

			if (db2InstanceMonitoring)
			{
				// Under DB2 instance monitoring the key is the database name the new connection
				// opens.
				connectionProperties.setDatabaseName(dataSourceKey);
			}

			// Credentials are read when the data source asks for them, not when it is created.
			dataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, connectionProperties, () -> {
				return new CredentialsImpl(credentials[0], credentials[1].toCharArray());
			});

			if (database.getDatabaseType() == DatabaseType.SQLSERVER || database.getDatabaseType() == DatabaseType.AZURESQLMI || database.getDatabaseType() == DatabaseType.SYBASE)
			{
				currentDatabaseDao = new CurrentDatabaseDao(database.getDatabaseType(), dataSource);
			}

			databaseDatasourceMap.put(dataSourceKey, dataSource);
		}

		return dataSource;
	}

	private void writeLogEntry(String msg, Throwable t, RepositoryLogLevel level)
	{
		try
		{
			RepositoryLogEntry logEntry = new RepositoryLogEntry();
			logEntry.setMessage(msg);
			logEntry.setContext(database.getName());
			logEntry.setModule("PlanCollectionTask");
			logEntry.setLevel(level);

			if (t != null)
			{
				logEntry.setStackTrace(t);
			}

			repositoryLogService.addRepositoryLogEntry(logEntry);
		}
		catch (Exception ex)
		{
			LOGGER.warn("Error writing Repository Log Entry for plan collection in database [{}]: {}", database.getName(), ex.toString());
		}
	}

	private void persistLastRunDate()
	{
		try
		{
			// Records the scheduled time, not the moment the run ended.
			planCollectionDao.setLastRunTime(database, scheduledCollectionTime);
		}
		catch (Exception ex)
		{	// Failure to set the last run date on the database should not fail collection
			LOGGER.warn("Error setting last run date for database [{}]", database.getName(), ex);
		}

	}

	private class CurrentDatabaseDao extends JdbcDaoSupport
	{
		private DatabaseType databaseType;

		CurrentDatabaseDao(DatabaseType databaseType, DataSource dataSource)
		{
			this.databaseType = databaseType;
			setDataSource(dataSource);
		}

		void setCurrentDatabase(String databaseName)
		{
			String dbSwitchStatement = null;

			if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI)
			{	// Closing brackets inside a bracketed identifier are escaped by doubling them
				// Sends "use" with the bracketed name on the data source this DAO was created
				// with.
				dbSwitchStatement = "use [" + (databaseName != null ? databaseName.replace("]", "]]") : null) + "]";
			}
			else if (databaseType == DatabaseType.SYBASE)
			{
				dbSwitchStatement = "use " + databaseName;
			}

			if (dbSwitchStatement != null)
			{
				getJdbcTemplate().execute(dbSwitchStatement);
			}
		}
	}

	private class OraclePlanTableDao extends JdbcDaoSupport
	{
		private final Logger logger = LoggerFactory.getLogger(OraclePlanTableDao.class);
		private String planTableOwner;

		OraclePlanTableDao(String planTableOwner, DataSource dataSource)
		{
			this.planTableOwner = planTableOwner;
			setDataSource(dataSource);
		}

		void purgePlanTable()
		{
			try
			{
				// sysdate-1/24.0 is one hour before now in Oracle date arithmetic, so plan-table
				// rows older than an hour are deleted.
				String purgeStatement = "delete from " + planTableOwner + ".dbf_plan_table where timestamp < (sysdate-1/24.0)";
				getJdbcTemplate().update(purgeStatement);
			}
			catch (Exception ex)
			{
				// Purge failures are only logged at debug level, so they never stop collection.
				logger.debug("Error purging plan table on monitored database [schema={}]: {}", planTableOwner, ex.toString());
			}
		}
	}
}
