/*
 * Quartz job that, on each run, has the queued persistence service drain and persist all queued
 * metric data. Concurrent runs are disallowed, so two drains by this job never overlap. Failures
 * are logged and not rethrown.
 */
package com.zaltadex.idc.metrics.quartz;

import com.zaltadex.idc.metrics.service.QueuedMetricPersistenceService;
import com.zaltadex.ignite.common.quartz.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MetricPersistenceJob extends AbstractJob {
	
	private QueuedMetricPersistenceService persistenceService;
		
	public void setPersistenceService(
			QueuedMetricPersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	public QueuedMetricPersistenceService getPersistenceService() {
		return persistenceService;
	}

	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// The no-argument persist drains the whole queue in one call, rather than persisting a
			// single MetricData.
			getPersistenceService().persist();
		} catch (Exception e) {
			logger.warn("MetricCollectionJob failed", e);
		}
	}	
}
