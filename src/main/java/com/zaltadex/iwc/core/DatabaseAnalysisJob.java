/*
 * Quartz job that hands a database analysis run to a new daemon thread so that execute returns at
 * once. The thread first checks that the repository is accessible, then fetches the owner's
 * repository from RepositoryManagementService and passes it to DataAnalysisService. Both services
 * must be injected through the setters before the job fires.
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

public class DatabaseAnalysisJob implements Job {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private DataAnalysisService analysisService;
	private RepositoryManagementService repositoryService;
	

	public void setAnalysisService(DataAnalysisService analysisService) {
		this.analysisService = analysisService;
	}
	
	public void setRepositoryManagementService(RepositoryManagementService rms) {
		repositoryService = rms;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.trace("Analysis Job executed");
		
		try {
			// the analysis runs in its own daemon thread so the scheduler does not wait for it
			Runnable runnable = () -> {
				try {
					logger.trace("AnalysisSchedulerThread is now running");
					// logic runs in a background thread 
					if( !repositoryService.isRepositoryAccessible() ) {
						logger.debug( "Could not find Repository. Repository may not be created yet" ); 
						// A missing repository is treated as a normal early exit and logged at
						// debug level, not as an error.
						return;
					}
					
					Repository repository = repositoryService.getRepositoryForRepoOwner();
					analysisService.runDatabaseDataAnalysis( repository );
				} catch (Exception e) {
					logger.error("Error in run() during Repository fetch or service call", e);
				}
			};
			
			Thread analysisThread = new Thread(runnable, "AnalysisSchedulerThread");
			// A daemon thread does not keep the JVM alive, so an analysis still running at
			// shutdown is abandoned; each firing starts a fresh thread.
			analysisThread.setDaemon(true);
			logger.trace("Starting AnalysisSchedulerThread...");
			analysisThread.start();
		} catch (Exception e) {
			logger.error("Error creating runnable/starting analysis thread for daily problem analysis", e);
		}

	}

}
