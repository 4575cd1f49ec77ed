package com.zaltadex.idc.vsphere.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.vsphere.metrics.VSphereMetricCollectionManager;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz based job responsible for processing the vSphere
 * metric collection tasks.
 *
 */
public class VsphereMetricsPollJob extends AbstractJob
{
	/**
	 * This must be set before the job fires; execute dereferences it with no null check.
	 */
	protected VSphereMetricCollectionManager vsphereMetricCollectionManager;

	/**
	 * @return the vsphereMetricCollectionManager
	 */
	public VSphereMetricCollectionManager getVsphereMetricCollectionManager()
	{
		return vsphereMetricCollectionManager;
	}

	/**
	 * @param vsphereMetricCollectionManager the vsphereMetricCollectionManager to set
	 */
	public void setVsphereMetricCollectionManager( VSphereMetricCollectionManager vsphereMetricCollectionManager )
	{
		this.vsphereMetricCollectionManager = vsphereMetricCollectionManager;
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.database.job.AbstractJob#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute( JobExecutionContext context ) throws JobExecutionException
	{
		// Each firing makes one pass over the collection tasks. The job has no
		// DisallowConcurrentExecution, so a pass that outlasts the trigger interval can overlap
		// the next.
		getVsphereMetricCollectionManager().processCollectionTasks();
	}
	
	
}
