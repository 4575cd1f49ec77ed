/*
 * Quartz job that has the collection service poll for new IO performance data; runs of one job
 * definition never overlap, and its job data is stored back after each run.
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
public class IOStatsCollectionJob extends AbstractJob {

    private IOCollectionService ioCollectionService;

    /**
     * The scheduler service puts the collection service in the job data under the key
     * ioCollectionService, which is this setter's property name.
     */
    public void setIoCollectionService(IOCollectionService ioCollectionService) {
        this.ioCollectionService = ioCollectionService;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ioCollectionService.collectIOStats();
        } catch (Exception e) {
            logger.error("Error running {}", this.getClass().getSimpleName(), e);
        }
    }
}
