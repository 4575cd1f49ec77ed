/*
 * Quartz job that runs one metric collection pass by passing its collection properties to the
 * injected collection service. Both fields are set through setters before execute runs. Any
 * exception is logged and not rethrown, so a failed pass does not reach the scheduler as a
 * JobExecutionException.
 */
package com.zaltadex.idc.metrics.quartz;

import com.zaltadex.idc.metrics.domain.MetricCollectionProperties;
import com.zaltadex.idc.metrics.service.MetricCollectionService;
import com.zaltadex.ignite.common.quartz.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Quartz will not run two instances of this job at the same time, and it saves the job data back
 * after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MetricCollectionJob extends AbstractJob {
	
	private MetricCollectionProperties collectionProperties;
	private MetricCollectionService collectionService;

	/**
	 * @return the collectionService
	 */
	public MetricCollectionService getCollectionService()
	{
		return collectionService;
	}

	/**
	 * @param collectionService the collectionService to set
	 */
	public void setCollectionService(MetricCollectionService collectionService)
	{
		this.collectionService = collectionService;
	}
	
	public MetricCollectionProperties getCollectionProperties()
	{
		return collectionProperties;
	}

	public void setCollectionProperties(
			MetricCollectionProperties collectionProperties)
	{
		this.collectionProperties = collectionProperties;
	}

	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// A missing collection service causes a NullPointerException here, which the catch
			// below logs like any other failure.
			getCollectionService().collectMetricData(getCollectionProperties());
		} catch (Exception e) {
			logger.warn("MetricCollectionJob failed", e);
		}
	}
}
