/*
 * Runs one configured metrics query through MetricsQueryExecutorService each time Quartz fires the
 * job, then records a METRICS_QUERY timing event with the number of results. Quartz does not run
 * this job definition concurrently. The setters supply the query, executor service and parameter
 * service before execute is called.
 */
package com.zaltadex.idc.database.metrics.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.database.metrics.domain.MetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.SingleValueDbSubsetMetricsQuery;
import com.zaltadex.idc.database.metrics.service.MetricsQueryExecutorService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MetricsQueryExecutorJob extends AbstractJob {

	private MetricsQuery metricsQuery;
	private MetricsQueryExecutorService metricsQueryExecutorService;
	
	protected IgniteParameterService parameterService;

    public MetricsQueryExecutorJob() {
    }

    public void setMetricsQuery(MetricsQuery metricsQuery) {
		this.metricsQuery = metricsQuery;
	}

	public MetricsQuery getMetricsQuery() {
		return metricsQuery;
	}
	
	public void setMetricsQueryExecutorService(MetricsQueryExecutorService metricsQueryExecutorService) {
		this.metricsQueryExecutorService = metricsQueryExecutorService;
	}

	public void setIgniteParameterService(IgniteParameterService parameterService)
	{
		this.parameterService= parameterService;
	}
	
	public MetricsQueryExecutorService getMetricsQueryExecutorService() {
		return metricsQueryExecutorService;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		long count = 0;		
		long startTime = TimingService.getStartTime();
		// Subset queries need the parameter service injected before they run; other query types
		// are left as they are.
		if (metricsQuery instanceof SingleValueDbSubsetMetricsQuery ) {		
		    ((SingleValueDbSubsetMetricsQuery)metricsQuery).setParameterService( parameterService );
		}
		try {
			count = getMetricsQueryExecutorService().execute(getMetricsQuery(), context.getFireTime());
		} catch (Exception e) {
			// Failures are only logged, so Quartz sees the run as successful.
			logger.warn("MetricsQueryJob failed", e);
		} finally {
			// The service returns -1 when it skips the query (still delayed after errors, or no
			// permit in time), so skipped runs record no timing; a thrown exception leaves count
			// at 0 and is still recorded.
			if (count >= 0) {
			    TimingService.end(TimingEvent.METRICS_QUERY, startTime, getMetricsQueryExecutorService().getMonitoredDatabaseProperties().getId(), count);
			}
		}
	}
}
