/*
 * Quartz job that runs the hourly IO rollup through the injected summarizer service; the
 * annotations stop two runs of one job definition from overlapping and store its job data back
 * after each run.
 */
package com.zaltadex.idc.iostats.quartz;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.iostats.service.IOSummarizerService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class IORollupHourJob extends AbstractJob {

    private IOSummarizerService ioSummarizerService;

    public void setIoSummarizerService(IOSummarizerService ioSummarizerService) {
        this.ioSummarizerService = ioSummarizerService;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ioSummarizerService.rollupHour();
        } catch (Exception e) {
            // Any failure is only logged, so Quartz never sees a JobExecutionException.
            logger.error("Error running {}", this.getClass().getSimpleName(), e);
        }
    }
}
