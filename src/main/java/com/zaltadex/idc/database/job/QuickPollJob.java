/*
 * Runs one quick poll per trigger fire unless the fire looks idle. Before polling, it passes the
 * trigger's current repeat interval to the service, so the service sees the interval PublishJob
 * last set through reschedule. Each poll's duration and sample count are recorded under
 * TimingEvent.QUICKPOLL. Failures are wrapped in a JobExecutionException.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.service.QuickPollService;

import java.sql.Timestamp;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

/**
 * Entry point for despatching QuickPoll jobs.
 */

@PersistJobDataAfterExecution
@DisallowConcurrentExecution

public class QuickPollJob extends AbstractJob {
    private QuickPollService quickPollService;

    public QuickPollService getQuickPollService() {
        return quickPollService;
    }

    /**
     * @param quickPollService
     *            The quickPollService to set.
     */
    public void setQuickPollService(final QuickPollService quickPollService) {
        this.quickPollService = quickPollService;
    }

    // ------------------------------------------------------------------------
    // Quartz Job Methods
    // ------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final JobExecutionContext jobCtx) throws JobExecutionException {
        try {

            // The cast requires a SimpleTrigger; a failure is wrapped like any other exception
            // below.
            SimpleTrigger trigger = (SimpleTrigger) jobCtx.getTrigger();

            // An ignored fire returns before the interval is set and before polling, so no timing
            // is recorded for it.
            if (ignoreTrigger(jobCtx)) {
                return;
            }
            this.getQuickPollService().setQuickPollIntervalMillis(trigger.getRepeatInterval());

            long timerId = TimingService.getStartTime();
            long numSamples = 0;
            // The finally block records timing even when doQP throws; numSamples then stays 0.
            try {
                numSamples = getQuickPollService().doQP();
            } finally {
                TimingService.end(TimingEvent.QUICKPOLL, timerId, getQuickPollService().getMonitoredDatabaseProperties()
                        .getId(), numSamples);
            }

        } catch (Exception e) {
            throw new JobExecutionException("QuickPollJob failed", e);
        }

    }

    /**
     * Idle detection - the trigger is ignored if the next fire time is less than or equal to the current fire time.
     */
    private boolean ignoreTrigger(final JobExecutionContext jobCtx) {

        // Example: fire 10:00:00 with next fire 10:00:00 is ignored; next fire 10:00:15 lets the
        // poll run.
        long nftmillis = jobCtx.getNextFireTime().getTime();
        long fttmillis = jobCtx.getFireTime().getTime();

        boolean ignoring = nftmillis <= fttmillis;
        // The Timestamp objects are built only when tracing, so an idle fire costs nothing extra
        // otherwise.
        if (ignoring && logger.isTraceEnabled()) {
            logger.trace(
                    "Ignoring quick poll trigger because nextFireTime ({}) is less than or equal to currentFireTime ({}).",
                    new Timestamp(nftmillis), new Timestamp(fttmillis));
        }
        return ignoring;
    }
}
