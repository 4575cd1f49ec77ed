/*
 * Quartz job that writes queued IO rollups to the repository through the persistence service; runs
 * never overlap, so one persist pass finishes before the next starts, and job data is stored back
 * after each run.
 */
package com.zaltadex.idc.iostats.quartz;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.iostats.service.IOPersistenceService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class IOStatsPersistorJob extends AbstractJob {

    private IOPersistenceService ioPersistenceService;

    public void setIoPersistenceService(IOPersistenceService ioPersistenceService) {
        this.ioPersistenceService = ioPersistenceService;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ioPersistenceService.persist();
        } catch (Exception e) {
            // Failures are only logged; Quartz never sees a JobExecutionException.
            logger.error("Error running {}", this.getClass().getSimpleName(), e);
        }
    }
}
