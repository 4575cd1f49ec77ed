/*
 * Drives plan polling for one monitored database. Once the service reports that it is initialised
 * and that plan polls are unsupported, the trigger is paused. Otherwise each fire runs a plan
 * poll, records its duration and sample count under TimingEvent.PLANPOLL, and reschedules the
 * trigger with the service's plan poll interval. Every exception is wrapped in a
 * JobExecutionException, so Quartz sees the failure.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.service.PlanPollService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

/**
 * Entry point for all things PlanPoll.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution

public class PlanPollJob extends AbstractJob {

    private PlanPollService planPollService;



    public PlanPollService getPlanPollService() {
        return planPollService;
    }

    /**
     * @param planPollService
     *            The planPollService to set.
     */
    public void setPlanPollService(final PlanPollService planPollService) {
        this.planPollService = planPollService;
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

            SimpleTrigger trigger = (SimpleTrigger) jobCtx.getTrigger();

            // Pause the trigger once the service is initialised and plan polls are not supported.
            if (getPlanPollService().isInited(true) && !getPlanPollService().isPlanPollSupported()) {
                pauseTrigger(jobCtx.getScheduler(), trigger);
            } else {
                long timerId = TimingService.getStartTime();

                long numSamples = 0;
                // The finally block records timing even when doPP throws; numSamples then stays 0.
                try {
                    numSamples = getPlanPollService().doPP();
                } finally {
                    TimingService.end(TimingEvent.PLANPOLL, timerId, getPlanPollService().getMonitoredDatabaseProperties().getId(), numSamples);
                }

                // Reschedule the trigger with the plan poll interval
                int quickPollIntervalMillis = getPlanPollService().getPlanPollIntervalMillis();
                // If doPP throws, this line is skipped and the trigger keeps its current interval.
                reschedule(jobCtx.getScheduler(), trigger, quickPollIntervalMillis);
            }
        } catch (Exception e) {
            throw new JobExecutionException("PlanPollJob failed", e);
        }

    }

}
