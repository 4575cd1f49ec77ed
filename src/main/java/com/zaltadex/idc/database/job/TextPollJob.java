/*
 * Runs the text poll each time it fires and records its duration and statement count with
 * TimingService. It then reschedules its own SimpleTrigger to the service's current text poll
 * interval. Any failure, including one while rescheduling, is wrapped in a JobExecutionException
 * for the scheduler.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.service.TextPollService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

/**
 * Runs the text poll and reschedules itself at the service's text poll
 * interval.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class TextPollJob extends AbstractJob {

    private TextPollService textPollService;

    /**
     * @return the textPollService
     */
    public TextPollService getTextPollService() {
        return this.textPollService;
    }

    /**
     * @param textPollService the textPollService to set
     */
    public void setTextPollService(TextPollService textPollService) {
        this.textPollService = textPollService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {

        try {
            long startTime = TimingService.getStartTime();
            // Stays 0 when doTP throws, so the timing recorded in the finally block reports no
            // statements for a failed poll.
            long statementCount = 0;
            try {
                statementCount = getTextPollService().doTP();
            } finally {
                // Record the timing even if the text poll fails
                TimingService.end(
                        TimingEvent.TEXTPOLL, startTime,
                        getTextPollService().getMonitoredDatabaseProperties()
                                .getId(), statementCount);
            }

            // Read on every run, so a changed interval applies at the next reschedule. This step
            // is skipped when the poll fails.
            int textPollIntervalMillis = 
                    getTextPollService().getTextPollIntervalMillis();
            SimpleTrigger trigger = (SimpleTrigger) context.getTrigger();
            reschedule(context.getScheduler(), trigger, textPollIntervalMillis);

        } catch (Exception e) {
            // By the time a poll failure reaches here, the finally block has already recorded its
            // timing.
            throw new JobExecutionException("TextPollJob failed", e);
        }
    }
}
