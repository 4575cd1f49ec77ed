/*
 * Quartz job that makes one call to the injected cleaner service's cleanRepository each time it
 * fires, so the service must be set through setCleanerService before the first run. Its
 * annotations stop two runs of the same job detail from overlapping and persist its job data
 * afterwards.
 */
package com.zaltadex.idc.vsphere.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.repo.cleaner.impl.VSphereCleanerService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class VsphereCleanerJob extends AbstractJob
{
	private VSphereCleanerService cleanerService;

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.database.job.AbstractJob#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute( JobExecutionContext context ) throws JobExecutionException
	{
		cleanerService.cleanRepository();
	}

	/**
	 * @param cleanerService the cleanerService to set
	 */
	public void setCleanerService( VSphereCleanerService cleanerService )
	{
		this.cleanerService = cleanerService;
	}
	
	

}
