package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.repo.RepositoryMonitor;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Annotations prevent overlapping runs, so a slow repository query delays the next run instead of
 * stacking concurrent queries.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public
/**
 * Quartz job wrapper for the {@link RepositoryMonitor}.
 */
class RepoPropsJob extends AbstractJob {

    RepositoryMonitor repositoryMonitor;

    /**
     * Query the database describing repository settings.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The monitor must be injected before the first run; there is no null check.
        repositoryMonitor.queryRepo();
    }

    /**
     * @param repositoryMonitor the repositoryMonitor to set
     */
    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

}
