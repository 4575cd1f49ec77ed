/*
 * Decides when historical plan collection should run for each managed database and hands the
 * resulting tasks to an executor. The scheduled entry point walks every managed database of the
 * repository, but only when the repository is a performance product with historical plan
 * collection enabled; the other entry point runs one database on demand. For each database,
 * collectForDatabase filters on support, enablement, licence and monitoring history, asks
 * isCollectionDue for scheduled runs, tests a JDBC connection, and then either executes the task
 * or marks it delayed. Delayed tasks gathered during a scheduled pass are retried once, on a
 * daemon thread, after collectionDelayInMinutes. All collaborators are used without null checks,
 * so every setter must be called before either entry point runs.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionSchedule;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionTask;
import com.zaltadex.iwc.explainplans.sampling.dao.PlanCollectionDao;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;

public class PlanCollectionManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanCollectionManager.class);
	
	private RepositoryLogService repositoryLogService;
	
	private RepositoryManager repositoryManager;
	
	private PlanCollectionDao planCollectionDao;
	
	private CredentialsService credentialsService;
	
	private Executor taskExecutor;
	
	private ObjectFactory planCollectionTaskFactory;
	
	/**
	 * Replaced with a new list at the start of each scheduled repository pass. Only scheduled runs
	 * add to it, and its contents are handed to a single retry thread at the end of that pass.
	 */
	private List<PlanCollectionTask> delayedTasks;
	
	/**
	 * How long the retry thread sleeps before retesting delayed tasks. The setter keeps it within
	 * 1-30.
	 */
	private int collectionDelayInMinutes = 5;
	
	/**
	 * A collection that is otherwise due is suppressed if the previous one finished fewer than
	 * this many hours earlier. The setter keeps it within 1-12.
	 */
	private int minimumCollectionIntervalInHours = 2;
	
	private String serverUrl = null;
	
	public void setCollectionDelayInMinutes(int collectionDelayInMinutes)
	{
		// Out-of-range input falls back to 5 instead of throwing: 0 and 31 are rejected, while 1
		// and 30 are accepted.
		if(collectionDelayInMinutes <= 0 || collectionDelayInMinutes >= 31)
		{
			LOGGER.warn("Invalid Collection Delay in Minutes value [{}]. Valid values are 1-30. Setting to default of 5.", collectionDelayInMinutes);
			this.collectionDelayInMinutes = 5;
		}
		else
		{
			LOGGER.debug("Setting Collection Delay to {} minutes", collectionDelayInMinutes);
			this.collectionDelayInMinutes = collectionDelayInMinutes;
		}
	}
	
	public void setMinimumCollectionIntervalInHours(int minimumCollectionIntervalInHours)
	{
		// Out-of-range input falls back to 2 instead of throwing: for example, 13 becomes 2.
		if(minimumCollectionIntervalInHours < 1 || minimumCollectionIntervalInHours > 12)
		{
			LOGGER.warn("Invalid Minimum Collection Interval in Hours value [{}]. Valid values are 1-12. Setting to default of 2.", minimumCollectionIntervalInHours);
			this.minimumCollectionIntervalInHours = 2;
		}
		else
		{
			LOGGER.debug("Setting Minimum Collection Interval to {} hours", minimumCollectionIntervalInHours);
			this.minimumCollectionIntervalInHours = minimumCollectionIntervalInHours;
		}
	}

	/**
	 * Each getObject result is cast to PlanCollectionTask and then configured, so the factory must
	 * produce that type.
	 */
	public void setPlanCollectionTaskFactory(ObjectFactory planCollectionTaskFactory)
	{
		this.planCollectionTaskFactory = planCollectionTaskFactory;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager)
	{
		this.repositoryManager = repositoryManager;
	}

	public void setTaskExecutor(Executor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}
	
	public void setPlanCollectionDao(PlanCollectionDao planCollectionDao)
	{
		this.planCollectionDao = planCollectionDao;
	}
	
	public void setRepositoryLogService(RepositoryLogService repositoryLogService)
	{
		this.repositoryLogService = repositoryLogService;
	}
	
	public void setCredentialsService(CredentialsService credentialsService)
	{
		this.credentialsService = credentialsService;
	}

	/**
	 * Resolves this instance's address, falling back from the URL to the IP. If either lookup
	 * throws, "<unknown>" is used.
	 */
	public PlanCollectionManager()
	{
		try
		{
			serverUrl = ServerInfoUtils.getUrl();
			if(serverUrl == null)
			{
				serverUrl = ServerInfoUtils.getIP();
			}
		}
		catch(Exception e)
		{
			LOGGER.warn("Error retrieving URL for this IWC instance: {}", e.toString());
			serverUrl = "<unknown>";
		}
	}
	
	/**
	 * Catches every exception so that nothing escapes to the scheduler that calls it. The
	 * collection time is logged as a Date.
	 */
	public void runPlanCollection(long collectionTime)
	{
		try
		{
			evaluatePlanCollection(collectionTime);
		}
		catch(Exception e)
		{
			LOGGER.error("Error running plan collection [collectionTime={}]", new Date(collectionTime).toString(), e);
		}
	}
	
	/**
	 * If the repository is not accessible, the method returns silently. Any other failure is
	 * written to the repository log with no database context; a failure while writing that log
	 * entry is swallowed, because writeRepositoryLog already logs it.
	 */
	private void evaluatePlanCollection(long collectionTime)
	{
		try
		{
			ManagedRepository repository = repositoryManager.getManagedRepository();
			
			LOGGER.debug("Evaluating plan collection");
			try
			{
				if(repository.getProductType() == IgniteProduct.PERFORMANCE && repository.isHistoricalPlanCollectionEnabled())
				{
					collectForRepository(repository, collectionTime);
				}
			}
			catch(Exception e)
			{
				LOGGER.error("Plan Collection could not be performed due to error evaluating Repository.", e);
				
				try
				{
					String msg = "Plan Collection could not be performed due to error: " + e.toString();
					writeRepositoryLog(null, RepositoryLogLevel.ERROR, msg, e);
				}
				catch(Exception ex)
				{
					// Ignore - logged in called method
				}
			}
		}
		catch(RepositoryNotAccessibleException e)
		{
			// Repository not accessible; nothing to collect
		}
	}
	
	/**
	 * Reads the collection time into a Calendar so that isCollectionDue can read the hour of day.
	 * Databases are processed in array order with scheduledRun set, and any that were delayed are
	 * passed together to one retry thread.
	 */
	private void collectForRepository(ManagedRepository repository, long collectionTime)
			throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException
	{
		delayedTasks = new ArrayList<PlanCollectionTask>();
		
		Repository repo = repositoryManager.getRepositoryForRepoOwner();
		
		ManagedDatabase[] managedDatabases = repository.getManagedDatabases();
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(collectionTime);
		
		for(int i=0; i<managedDatabases.length; i++)
		{
			collectForDatabase(repo, managedDatabases[i], true, calendar);
		}
		
		if(!delayedTasks.isEmpty())
		{
			rescheduleDelayedTasks(delayedTasks);
		}
	}
	
	/**
	 * Runs collection for one database using the current time, and skips both the
	 * one-day-of-monitoring check and the due check. It returns null when the database is skipped
	 * or an error occurs. If the connection test fails, the task is still returned but is neither
	 * executed nor delayed.
	 */
	public PlanCollectionTask runPlanCollection(MonitoredDatabase monitoredDatabase)
	{
		if(monitoredDatabase == null)
		{
			throw new IllegalArgumentException("Database cannot be null");
		}
		
		LOGGER.info("Running non-scheduled plan collection for database [{}]", monitoredDatabase.getName());
		
		Repository repository = monitoredDatabase.getRepository();
		
		PlanCollectionTask task = null;
		try
		{
			ManagedRepository managedRepository = repositoryManager.getManagedRepository();
			ManagedDatabase managedDatabase = managedRepository.getManagedDatabase(monitoredDatabase.getId());
			
			task = collectForDatabase(repository, managedDatabase, false, new GregorianCalendar());
		}
		catch(Exception e)
		{
			LOGGER.error("Error running non-scheduled plan collection for database [{}] in Repository [{}]", new Object[] { monitoredDatabase.getName(), repository.getName(), e });
		}
		
		return task;
	}
	
	/**
	 * Returns null when collection is unsupported, disabled or unlicensed, when a scheduled first
	 * run lacks enough monitoring data, or when an exception occurs. Otherwise it returns a
	 * configured task, whether it was executed, delayed, or left idle because the collection was
	 * not due.
	 */
	private PlanCollectionTask collectForDatabase(Repository repository, ManagedDatabase managedDatabase, boolean scheduledRun, Calendar calendar)
	{
		if(!managedDatabase.supportsHistoricalPlanCollection())
		{
			return null;
		}
		
		long collectionTime = calendar.getTimeInMillis();

		MonitoredDatabase monitoredDatabase = managedDatabase.getMonitoredDatabase(repository);
		try
		{
			if(!monitoredDatabase.isPlanCollectionEnabled())
			{
				LOGGER.debug("Plan Collection for Database [{}] is not enabled", monitoredDatabase.getName());
				
				return null;
			}
			
			if(!monitoredDatabase.getLicenseStatus().isLicensedForPerformance())
			{
				LOGGER.debug("Plan Collection for Database [{}] will not be run because the database is not licensed.", monitoredDatabase.getName());
				
				return null;
			}
			
			PlanCollectionSchedule schedule = getPlanCollectionSchedule(monitoredDatabase);
	
			// A first scheduled collection requires at least one day (144 time slices) of monitoring data.
			if(scheduledRun && schedule.getLastCollectionTime() == 0L && managedDatabase.getNumberOfTimeSlices(false) < 144)
			{
				LOGGER.debug("Plan Collection for Database [{}] will not be performed. One day of active monitoring is required.", monitoredDatabase.getName());
	
				return null;
			}
			
			boolean runTask = false;
			boolean delayTask = false;
	
			Credentials creds = credentialsService.getCredentials(managedDatabase.getId());
			// The layout is username at index 0 and password at index 1. openConnection reads the
			// credentials back by these indexes, and the delayed retry reuses the array stored in
			// the task.
			String[] dbCredential = new String[] { creds.getUsername(), String.valueOf(creds.getPassword()) };
			
			// Non-scheduled runs are always treated as due.
			boolean collectionDue = true;
			if(scheduledRun)
			{
				// Test to make sure that collection should be performed for the database
				collectionDue = isCollectionDue(schedule, calendar);
			}
			
			if(collectionDue)
			{
				// The connection is tested only when collection is due, so a task that is not due
				// is neither run nor delayed.
				ConnectionTester connectionTester = new ConnectionTester(monitoredDatabase);
				connectionTester.testConnection(managedDatabase.getManagedRepository(), dbCredential);
				if(connectionTester.isValid())
				{
					runTask = true;
				}
				else
				{
					delayTask = true;
					
					if(connectionTester.isAttempted())
					{
						// The database may still be being monitored but a connection can't be established
						// for some reason.
						
						LOGGER.debug("Plan Collection for Database [{}] has been delayed as connection to database could not be established [connectionError={}]", monitoredDatabase.getName(), connectionTester.getConnectionError());
					}
					else
					{
						LOGGER.debug("Plan Collection for Database [{}] has been delayed as database is not currently being monitored", monitoredDatabase.getName());
					}
				}
			}
	
			// Created even when nothing will run, so that a scheduled pass still returns a task
			// for each eligible database.
			PlanCollectionTask task = createCollectionTask(schedule, dbCredential, collectionTime);
			if(runTask)
			{
				// Runs asynchronously on the executor. The method returns before collection
				// finishes.
				taskExecutor.execute(task);
			}
			else if(delayTask && scheduledRun)
			{
				// Task can be run again once we're sure that the database is being monitored and we
				// can connect to it.
				task.setStateDelayed();
				delayedTasks.add(task);
			}
			
			return task;
		}
		catch(Exception e)
		{
			// The error is logged both to the SLF4J logger and to the repository log under the
			// database name. Returning null lets the repository loop continue with the next
			// database.
			String msg = "Error initiating plan collection for database [" + monitoredDatabase.getName() + "]";
			LOGGER.error(msg, e);
			
			String repLogMsg = msg + ": " + e.toString();
			writeRepositoryLog(monitoredDatabase, RepositoryLogLevel.ERROR, repLogMsg, e);
			
			return null;
		}
	}
	
	private PlanCollectionSchedule getPlanCollectionSchedule(MonitoredDatabase monitoredDatabase)
	{
		PlanCollectionSchedule schedule = planCollectionDao.getPlanCollectionSchedule(monitoredDatabase);
		
		return schedule;
	}
	
	private PlanCollectionTask createCollectionTask(
			PlanCollectionSchedule schedule, String[] databaseCredentials, long scheduledRunTime)
	{
		PlanCollectionTask task = (PlanCollectionTask)planCollectionTaskFactory.getObject();
		task.setPlanCollectionSchedule(schedule);
		task.setDatabaseCredentials(databaseCredentials);
		task.setScheduledCollectionTime(scheduledRunTime);
		return task;
	}
	
	/**
	 * Decides from the schedule and the Calendar's hour whether a scheduled collection is due.
	 * When the stored next time has passed, it also persists a new next time. frequencyInHours is
	 * used as a modulus and a divisor, so a schedule needs a positive frequency.
	 */
	private boolean isCollectionDue(PlanCollectionSchedule schedule, Calendar calendar)
	{
		boolean due = false;
		
		MonitoredDatabase monitoredDatabase = schedule.getDatabase();
		Repository repository = monitoredDatabase.getRepository();
		
		long nextCollectionTime = schedule.getNextCollectionTime();
		long currentMillis = calendar.getTimeInMillis();
		long lastCollectionTime = schedule.getLastCollectionTime();
		long millisFromLastCollection = currentMillis - lastCollectionTime;
		int frequencyInHours = schedule.getFrequency();
		int baseHour = schedule.getBaseHour();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// Check if it is time to run.
		if(nextCollectionTime <= currentMillis)
		{
			Calendar nextSchedule = null;
			
			// For frequencies of 24 hours or less, the run is due when the hour is a multiple of
			// the frequency away from the base hour. With frequency 6 and base 2, hour 14 gives
			// diff 12, so it is due and the next time is 6 hours on (hour 20). Hour 15 gives diff
			// 13, remainder 1, so it is not due and the next time is 5 hours on, again hour 20.
			if(frequencyInHours <= 24)
			{
				int diff = Math.abs(currentHour - baseHour);
				due = (diff % frequencyInHours) == 0;
				
				int hoursToAdd;
				if(currentHour >= baseHour)
				{
					hoursToAdd = frequencyInHours - (diff % frequencyInHours); 
				}
				else
				{
					hoursToAdd = diff % frequencyInHours;
				}
				
				nextSchedule = new GregorianCalendar();
				nextSchedule.setTimeInMillis(currentMillis);
				nextSchedule.add(Calendar.HOUR_OF_DAY, hoursToAdd);
			}
			else
			{
				// For frequencies over 24 hours, the run is due only at the base hour, and the
				// next time moves forward by whole days (48 hours gives 2 days). At any other
				// hour, nothing is persisted.
				if(currentHour == baseHour)
				{
					due = true;
					nextSchedule = new GregorianCalendar();
					nextSchedule.setTimeInMillis(currentMillis);
					nextSchedule.add(Calendar.DAY_OF_YEAR, frequencyInHours / 24);
				}			
			}
			
			if(nextSchedule != null)
			{
				// Persisted whenever a next time was computed, even if the minimum-interval check
				// below later cancels this run.
				scheduleNextRun(schedule.getDatabase(), nextSchedule.getTimeInMillis());
			}
		}
		
		// For example, with a 2-hour minimum, a collection 90 minutes after the last one is
		// cancelled even though the hour matches.
		if(due)
		{
			long hoursInMillis = minimumCollectionIntervalInHours * 1000L * 60L * 60L;
			if(millisFromLastCollection < hoursInMillis)
			{
				LOGGER.info("Plan Collection for database [{}] in Repository [{}] not run as previous collection occurred within minimum collection interval [{} hours]", new Object[] { monitoredDatabase.getName(), repository.getName(), minimumCollectionIntervalInHours });
				due = false;
			}
		}
		else if(lastCollectionTime == 0L)
		{
			// If the lastExecutionTime is 0, this is the first time scheduled collection has run for this database.

			LOGGER.debug("Running initial plan collection for database [{}] in Repository [{}]", monitoredDatabase.getName(), repository.getName());
			
			due = true;
		}
		else
		{
			// Catch-up rule: with frequency 6, more than 12 hours since the last collection makes
			// the run due at any hour. This branch and the first-run branch are not subject to the
			// minimum-interval check.
			long millisFromTwiceCollectionInterval = schedule.getFrequency() * 1000L * 60L * 60L * (long)2;
			
			if(millisFromLastCollection > millisFromTwiceCollectionInterval)
			{
				LOGGER.debug("Plan Collection for database [{}] in Repository [{}] is being scheduled to run as two collection periods have been missed", monitoredDatabase.getName(), repository.getName());
				
				due = true;
			}
		}
		
		return due;
	}
	
	/**
	 * A failure to persist the next time is only logged, so the due decision already made is
	 * unaffected.
	 */
	private void scheduleNextRun(MonitoredDatabase database, long nextExecution)
	{
		try
		{
			planCollectionDao.setNextRunTime(database, nextExecution);
		}
		catch(Exception e)
		{
			Date dtProjectedNewTime = new Date(nextExecution);
			LOGGER.warn("Error setting next run date for database [{}] to [{}]", new Object[] { database.getName(), dtProjectedNewTime, e });
		}
	}
	
	/**
	 * Starts one daemon thread per scheduled pass, so it does not keep the JVM alive. The thread
	 * sleeps once, then retests each delayed task's connection a single time. Tasks that still
	 * cannot connect are only logged; they are not delayed again.
	 */
	private void rescheduleDelayedTasks(List<PlanCollectionTask> delayedTasks)
	{
		if(delayedTasks == null || delayedTasks.isEmpty())
		{
			return;
		}
		
		// Takes a snapshot on the calling thread, so the retry thread works on a fixed set of
		// tasks even after a later pass replaces delayedTasks.
		final PlanCollectionTask[] delayedTaskArray = delayedTasks.toArray(new PlanCollectionTask[delayedTasks.size()]);
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// If the sleep is interrupted, the outer catch logs the error and none of the
					// delayed tasks is retried.
					LOGGER.debug("Sleeping for {} minutes before re-evaluating plan collection for databases", collectionDelayInMinutes);
					
					Thread.sleep(collectionDelayInMinutes * 1000L * 60L);
					
					for(int i=0; i<delayedTaskArray.length; i++)
					{
						PlanCollectionTask task = delayedTaskArray[i];
						
						MonitoredDatabase monitoredDatabase = task.getMonitoredDatabase();
						
						try
						{
							LOGGER.debug("Re-evaluating plan collection for database [{}]", monitoredDatabase.getName());
							
							String[] databaseCredentials = task.getDatabaseCredentials();
							
							// Fetched again after the delay instead of being captured from the
							// original pass.
							ManagedRepository managedRepository = repositoryManager.getManagedRepository();
							
							ConnectionTester connectionTester = new ConnectionTester(monitoredDatabase);
							connectionTester.testConnection(managedRepository, databaseCredentials);
							if(connectionTester.isValid())
							{
								LOGGER.debug("Plan collection for database [{}] can be run - queueing collection", monitoredDatabase.getName());
								
								// Moves the task from delayed back to pending before handing it to
								// the executor.
								task.setStatePending();
								taskExecutor.execute(task);
							}
							else
							{
								if(connectionTester.isAttempted())
								{
									Exception ex = connectionTester.getConnectionError();
									LOGGER.warn("Plan Collection for Database [{}] could not be performed. Connection to database could not be established [{}]", monitoredDatabase.getName(), ex);
								}
								else
								{
									LOGGER.debug("Plan Collection for Database [{}] could not be performed. Database not currently being monitored", monitoredDatabase.getName());
								}
							}
						}
						catch(Exception e)
						{
							// A failure for one database is caught here, so the remaining delayed
							// tasks are still retried.
							LOGGER.warn("Error processing delayed plan collection for database [{}]", monitoredDatabase.getName(), e);
						}
					}
				}
				catch(Exception e)
				{
					LOGGER.warn("Error processing delayed plan collection tasks", e);
				}
			}
		};
		
		Thread thread = new Thread(runnable, "DelayedPlanCollectionThread");
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * A single-use record of one connection test. A connection is attempted only when the
	 * database's monitor status is RUNNING. isAttempted lets callers tell "not being monitored"
	 * apart from "connection failed", and isValid requires both an attempt and a success.
	 */
	private class ConnectionTester
	{
		private MonitoredDatabase database;
		
		private boolean connectionAttempted = false;
		
		private boolean connectionSucceeded = false;
		
		private Exception connectionError = null;
		
		ConnectionTester(MonitoredDatabase database)
		{
			this.database = database;
		}
		
		void testConnection(ManagedRepository repository, String[] databaseCredentials)
		{
			if(database.getMonitorStatus() == MonitorStatus.RUNNING)
			{
				connectionAttempted = true;
				
				LOGGER.debug("Testing connection to database [{}]", database.getName());
				
				try
				{
					openConnection(
							database,
							databaseCredentials);
					
					connectionSucceeded = true;
					
					LOGGER.debug("Direct connection to database [{}] succeeded", database.getName());
				}
				catch(Exception e)
				{
					LOGGER.debug("Direct Connection to database [{}] could not be established: {}", database.getName(), e);
					
					connectionSucceeded = false;
					connectionError = e;
				}
			}
			else
			{
				connectionAttempted = false;
			}
		}
		
		/**
		 * The test counts as successful when building the data source does not throw. The
		 * credentials are supplied lazily from indexes 0 and 1, and the data source is destroyed
		 * in finally so that nothing stays open after the test.
		 */
		private void openConnection(MonitoredDatabase database, String[] databaseCredentials) throws Exception
		{
			MonitoredDatabaseSingleConnectionDataSource dataSource = null;
			try
			{
				dataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(
						database,
						database.getConnectionProperties(),
						() -> new CredentialsImpl(databaseCredentials[0], databaseCredentials[1].toCharArray()));
			}
			finally
			{
				if(dataSource != null)
				{
					dataSource.destroy();
				}
			}
		}
		
		boolean isValid()
		{
			// If we had a problem then this will be false
			return isAttempted() && isConnected();
		}
		
		boolean isAttempted()
		{
			return connectionAttempted;
		}
		
		boolean isConnected()
		{
			return connectionSucceeded;
		}
		
		Exception getConnectionError()
		{
			return connectionError;
		}
	}
	
	/**
	 * The database context is set only when db is non-null. Any failure while writing is logged
	 * and swallowed, so callers never receive an exception from this method.
	 */
	private void writeRepositoryLog(MonitoredDatabase db, RepositoryLogLevel logLevel, String message, Exception e)
	{
		try
		{
			RepositoryLogEntry logEntry = new RepositoryLogEntry();
			if(db != null)
			{
				logEntry.setContext(db.getName());
			}
			logEntry.setLevel(logLevel);
			logEntry.setMessage(message);
			logEntry.setModule("PlanCollectionManager");
			
			if(e != null)
			{
				logEntry.setStackTrace(e);
			}
			
			repositoryLogService.addRepositoryLogEntry(logEntry);
		}
		catch(Exception ex)
		{
			String dbName = (db != null ? db.getName() : "none");
			LOGGER.error("Error writing to Repository log [db={}, message={}]", new Object[] { dbName, message, ex });
		}
	}
}
