/*
 * Refreshes the file cache ids of the monitored database through IOStatsDaoJdbc, one run at a
 * time. Any error is logged with the job's class name and swallowed, so the trigger keeps firing
 * normally.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.iostats.dao.IOStatsDaoJdbc;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Updates the IOStats file cache ids of the monitored database.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class IOStatsFileCacheJob extends AbstractJob {
	
	private IOStatsDaoJdbc ioStatsDao;
	
	public void setIoStatsDaoJdbc(IOStatsDaoJdbc ioStatsDao) {
		this.ioStatsDao = ioStatsDao;
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		try {
			logger.trace("Updating cache Ids for DB: {}", ioStatsDao.getDatabaseId());
			ioStatsDao.updateFileCacheIds();
		} catch (Exception e) {
			// The exception is passed as the last argument, so the stack trace is logged too.
			logger.error("Error running {}", this.getClass().getSimpleName(), e);
		}
	}
	
}
