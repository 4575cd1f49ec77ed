/*
 * Runs as a Quartz job that never overlaps with itself and hands the whole refresh to the injected
 * CentralService. Any exception from doRefreshCacheJob is caught and only its message is logged at
 * warn level, so a failed run does not propagate to the scheduler. The service must be set through
 * the setter before the first execution.
 */
package com.zaltadex.central;

import com.zaltadex.idc.database.job.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class CentralCacheRefreshJob extends AbstractJob {

	/**
	 * Logger for this class
	 */
	protected final Logger logger = LoggerFactory.getLogger(CentralCacheRefreshJob.class);
	CentralService centralService;
	@Override
	public void execute(JobExecutionContext jobContext) {
		
		try{
		centralService.doRefreshCacheJob();
		}catch(Exception ex){
			logger.warn("RefreshCacheJob Exception4={}",ex.getMessage());
		}
	}
	public void setCentralService(CentralService centralService){
		this.centralService = centralService;
	}
}
