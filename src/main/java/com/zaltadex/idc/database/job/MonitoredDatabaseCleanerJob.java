/*
 * Each fire picks the repository cleaner registered for the configured repository database type
 * from the delegating service and has it clean the repository. Both setters must be called before
 * the first fire. Exceptions from the lookup or the cleaning are not caught here and propagate out
 * of execute.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.repo.cleaner.impl.RepositoryCleanerDelegatingService;
import com.zaltadex.ignite.common.database.DatabaseType;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Quartz will not run two instances of this job detail at once, so two cleaning passes never
 * overlap.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MonitoredDatabaseCleanerJob extends AbstractJob {
	private RepositoryCleanerDelegatingService cleanerService;
	
	private DatabaseType repositoryDatabaseType;
	
	@Override
	public void execute(JobExecutionContext js) throws JobExecutionException {
		cleanerService.getRepositoryCleanerServiceFromTargetMap(repositoryDatabaseType)
                .cleanRepository();
	}

	public void setCleanerService(RepositoryCleanerDelegatingService service) {
		cleanerService = service;
	}
	
	public void setRepositoryDatabaseType(DatabaseType repositoryDatabaseType) {
		this.repositoryDatabaseType = repositoryDatabaseType;
	}
}
