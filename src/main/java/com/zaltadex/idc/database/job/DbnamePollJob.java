/*
 * Runs the database-name poll through DbnamePollService, but only when the shared dbname poll lock
 * is free at that moment. The Spring application context, quick-poll scheduler factory and
 * DatabaseMonitor are all injected and passed straight to the service. Concurrent or overlapping
 * triggers that find the lock held are skipped without logging.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.service.DbnamePollService;
import com.zaltadex.idc.database.service.QuickPollSchedulerFactory;

import java.util.concurrent.locks.Lock;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This job runs the database name poll.
 * 
 * It launches the service only while holding the dbname poll lock.
 *
 */
public class DbnamePollJob extends AbstractJob implements ApplicationContextAware  {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected DbnamePollService dbnamePollService;
	/**
	 * This lock is shared with whatever else is injected with it; holding it is what keeps two
	 * name polls from running together.
	 */
	private Lock dbnamePollLock;
	private ApplicationContext appcontext;
	private QuickPollSchedulerFactory quickPollSchedulerFactory;
	private DatabaseMonitor databaseMonitor;


	public DatabaseMonitor getDatabaseMonitor() {
		return databaseMonitor;
	}
	
	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}
	
	public QuickPollSchedulerFactory getQuickPollSchedulerFactory() {
		return quickPollSchedulerFactory;
	}
	
	public void setQuickPollSchedulerFactory(
			QuickPollSchedulerFactory quickPollSchedulerFactory) {
		this.quickPollSchedulerFactory = quickPollSchedulerFactory;
	}
	
	public DbnamePollService getDbnamePollService() {
		return dbnamePollService;
	}

	public void setDbnamePollService(DbnamePollService dbnamePollService) {
		this.dbnamePollService = dbnamePollService;
	}
		
	public Lock getDbnamePollLock() {
		return dbnamePollLock;
	}

	public void setDbnamePollLock(Lock dbnamePollLock) {
		this.dbnamePollLock = dbnamePollLock;
	}
	
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		logger.trace("execute (JobExecutionContext jec)");
		
		// Only run the job if the DBNP lock can be obtained.
		if (getDbnamePollLock().tryLock()) {
			try { // to make sure the lock gets unlocked.
				getDbnamePollService().doDNSP(appcontext, quickPollSchedulerFactory, databaseMonitor);
			} catch (Exception e) {
				throw new JobExecutionException("DbnamePollJob failed", e);
			} finally {
				// The lock is released only on the path that acquired it, even when the service
				// throws.
				getDbnamePollLock().unlock();
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// The context is kept only to hand it to doDNSP.
		this.appcontext = applicationContext;
	}
}
