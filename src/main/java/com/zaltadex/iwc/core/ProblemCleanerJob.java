/*
 * A Quartz job that purges analysis results for the repository owner's repository. The purge runs
 * on a separate daemon thread, so execute returns as soon as the thread starts. Errors from the
 * repository fetch, the purge, or starting the thread are only logged.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryManagementService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemCleanerJob implements Job
{
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private DataAnalysisService analysisService;
	
	private RepositoryManagementService repositoryManagementService;
	
	public void setAnalysisService(DataAnalysisService analysisService)
	{
		this.analysisService = analysisService;
	}

	public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService)
	{
		this.repositoryManagementService = repositoryManagementService;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		try
		{
			// Purge runs on a separate daemon thread
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Repository repo = repositoryManagementService.getRepositoryForRepoOwner();
						
						analysisService.purgeAnalysisResults(repo);
					}
					catch(Exception e)
					{
						logger.error("Error in run() during Repository fetch or service call", e);
					}
				}
			};
			
			// Because the work runs on another thread, exceptions from the purge never reach
			// Quartz as a JobExecutionException. The thread is a daemon, so it does not keep the
			// JVM alive.
			Thread thread = new Thread(runnable, "ProblemCleanerThread");
			thread.setDaemon(true);
			thread.start();
		}
		catch(Exception e)
		{
			logger.error("Error creating runnable/starting problem cleaner thread", e);
		}
	}
}
