package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.telletix.dpa.RepositoryService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job to Write the Repository Info Logs.
 */
public class RepositoryInfoJob extends AbstractJob {

    private RepositoryService repositoryService;

    /**
     * Sets the repositoryService attribute.
     * @param repositoryService the repositoryService
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Write the Repository Info logs.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Exceptions are not caught here, so any failure in writing the logs surfaces to the
        // scheduler.
        this.repositoryService.writeRepositoryInfoLogs();
    }
}
