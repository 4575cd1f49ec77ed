/*
 * Quartz job that stores queued metrics results by calling MetricsQueryPersistorService.persist,
 * never overlapping with itself.
 */
package com.zaltadex.idc.database.metrics.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.database.metrics.service.MetricsQueryPersistorService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MetricsQueryPersistorJob extends AbstractJob {
	
	private MetricsQueryPersistorService metricsQueryPersistorService;

	public MetricsQueryPersistorService getMetricsQueryPersistorService() {
		return metricsQueryPersistorService;
	}

	public void setMetricsQueryPersistorService(MetricsQueryPersistorService metricsQueryPersistorService) {
		this.metricsQueryPersistorService = metricsQueryPersistorService;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// One call drains everything queued since the previous run.
			getMetricsQueryPersistorService().persist();
		} catch(Exception e) {
			// Unlike the executor job, any failure is rethrown as JobExecutionException, so Quartz
			// records this run as failed.
			throw new JobExecutionException("MetricsQueryPersistorJob failed", e);
		}
	}

}
