/*
 * Quartz job that has the collection service summarize the collected IO data; runs of one job
 * definition never overlap, and job data is stored back after each run.
 */
package com.zaltadex.idc.iostats.quartz;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.iostats.service.IOCollectionService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class IOStatsRollupJob extends AbstractJob {

    private IOCollectionService ioCollectionService;

    /**
     * The scheduler service puts the collection service under the key ioCollectionService when it
     * schedules the summary job, which matches this setter.
     */
    public void setIoCollectionService(IOCollectionService ioCollectionService) {
        this.ioCollectionService = ioCollectionService;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ioCollectionService.summarizeIOStats();
        } catch (Exception e) {
            logger.error("Error running {}", this.getClass().getSimpleName(), e);
        }
    }
}
