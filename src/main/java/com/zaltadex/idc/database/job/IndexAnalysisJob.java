/*
 * Queues an index analysis for one monitored database with IndexAnalysisJobManager whenever
 * IndexAnalysisService reports it is OK to run; the job itself does no analysis. Quartz runs one
 * instance at a time, and the database name is placed in the MDC for the duration of the run.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.indexanalysis.service.IndexAnalysisJobManager;
import com.zaltadex.idc.database.indexanalysis.service.IndexAnalysisService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.MDC;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class IndexAnalysisJob extends AbstractJob {
	private IndexAnalysisService indexAnalysisService;
	private IndexAnalysisJobManager indexAnalysisJobManager;

	public void setIndexAnalysisService(IndexAnalysisService indexAnalysisService) {
		this.indexAnalysisService = indexAnalysisService;
	}

	public void setIndexAnalysisJobManager(IndexAnalysisJobManager indexAnalysisJobManager) {
		this.indexAnalysisJobManager = indexAnalysisJobManager;
	}

	public IndexAnalysisService getIndexAnalysisService() {
		return indexAnalysisService;
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		MDC.clear();
		// The MDC is set before the try block, so an exception while reading the properties here
		// is not wrapped, while the finally block below clears the MDC for the pooled thread.
		MDC.put("name", indexAnalysisService.getMonitoredDatabaseProperties().getName());
		try {
			logger.trace("IndexAnalysisJob triggered for database id {}...", indexAnalysisService.getMonitoredDatabaseProperties().getId());
			// When isOkToRun is false, the firing does nothing.
			if (indexAnalysisService.isOkToRun()) {
				indexAnalysisJobManager.queueIndexAnalysis(indexAnalysisService);
			}
		} catch (Exception e) {
			// Failures in the check or in queueing are wrapped so Quartz records the run as
			// failed.
			throw new JobExecutionException("IndexAnalysisJob failed", e);
		} finally {
			MDC.clear();
		}
	}
}
