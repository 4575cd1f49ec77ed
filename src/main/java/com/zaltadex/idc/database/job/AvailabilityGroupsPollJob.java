/*
 * Decides on each firing whether an availability-group poll is due, and only then asks
 * AvailabilityGroupsPollService to run it. The check compares the trigger's repeat interval with
 * the service's current interval and with the time since the service's last poll. If the interval
 * changed or a poll ran too recently, it moves the trigger to a later time. Quartz runs one
 * instance at a time and persists its job data.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.AvailabilityGroupsPollService;

import java.time.Duration;
import java.util.Date;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * AG poll job checks if it should run and then sends AG polling request to {@link AvailabilityGroupsPollService} if necessary.
 * <p>
 * AG poll frequency can change during the execution. Therefore, a validation is made during the execution,
 * that conditionally tells {@link AvailabilityGroupsPollService} whether it needs to run or not.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AvailabilityGroupsPollJob extends AbstractJob {
    private AvailabilityGroupsPollService agPollService;

    public void setAvailabilityGroupsPollService(AvailabilityGroupsPollService agPollService) {
        this.agPollService = agPollService;
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        try {
            if (checkJobSchedule(jec)) {
                // The poll runs only when checkJobSchedule returns true; any failure, including in
                // the schedule check itself, is wrapped so Quartz records the run as failed.
                agPollService.doAgPoll();
            }
        } catch (Exception e) {
            throw new JobExecutionException("AgPollJob failed", e);
        }
    }

    private boolean checkJobSchedule(JobExecutionContext jec) {
        boolean doPoll = true;
        Date rescheduleTime = null;
        Date now = new Date();

        // The trigger is cast to SimpleTrigger, but its repeat interval is only updated when it is
        // a SimpleTriggerImpl.
        SimpleTrigger trigger = (SimpleTrigger) jec.getTrigger();
        boolean rescheduledForIntervalChange = false;
        if (trigger instanceof SimpleTriggerImpl) {
            long oldRepeatInterval = trigger.getRepeatInterval();
            long newRepeatInterval = agPollService.getAgPollIntervalMillis();
            logger.trace("oldRepeatInterval {} newRepeatInterval {}", oldRepeatInterval, newRepeatInterval);
            if (oldRepeatInterval != newRepeatInterval) {
                rescheduledForIntervalChange = true;
                ((SimpleTriggerImpl) trigger).setRepeatInterval(newRepeatInterval);
                // The next firing is set one full new interval from now; the recent-poll check
                // below may replace this time.
                rescheduleTime = Date.from(now.toInstant().plusMillis(newRepeatInterval));
                logger.trace("AG Poll Job interval changed from {} to {}", oldRepeatInterval, newRepeatInterval);
            }
        }

        long millisSinceLastPolled = Integer.MAX_VALUE;
        Date lastPolledDate = agPollService.getLastPolledDate();
        logger.trace("lastPolledDate {}", lastPolledDate);
        // With no last poll date, doPoll stays true and the job polls now.
        if (lastPolledDate != null) {
            int allowableDifference = agPollService.getAgPollIntervalMillis();
            logger.trace("allowableDifference {}", allowableDifference);

            Duration lastPolledDuration = Duration.between(lastPolledDate.toInstant(), now.toInstant());
            logger.trace("lastPolledDuration {}", lastPolledDuration);
            // The extra second lets a firing that arrives just under one interval after the last
            // poll still count as due. For example, with a 60000 ms interval and a firing 59500 ms
            // after the last poll, 60500 is not below 60000, so it polls.
            lastPolledDuration = lastPolledDuration.plusSeconds(1); //extend by a second
            logger.trace("lastPolledDuration+1 {}", lastPolledDuration);
            millisSinceLastPolled = lastPolledDuration.toMillis();
            logger.trace("millisSinceLastPolled+1 {}", millisSinceLastPolled);
            if (millisSinceLastPolled < allowableDifference) {
                doPoll = false;
                // With a 60000 ms interval and the last poll 20 s ago, millisSinceLastPolled is
                // 21000 and the next firing is 39000 ms away. After an interval change, the full
                // interval is used instead.
                long diff = allowableDifference - (rescheduledForIntervalChange ? 0 : millisSinceLastPolled);
                logger.trace("diff {}", diff);
                rescheduleTime = Date.from((new Date()).toInstant().plusMillis(diff));
                logger.trace("rescheduleTime {}", rescheduleTime);
                rescheduleTime = Date.from((new Date()).toInstant().plusMillis(diff));
                logger.trace("AG Poll Job is being rescheduled and ignored because it recently ran.");
            }
        }

        if (rescheduleTime != null) {
            try {
                // If rescheduling fails, the error is logged and the poll decision still stands.
                reschedule(jec.getScheduler(), trigger, rescheduleTime);
                logger.trace("AG Poll Job is being rescheduled for: {}", rescheduleTime);
            } catch (SchedulerException se) {
                logger.error("Error occurred rescheduling AG Job Poll", se);
            }
        }

        return doPoll;
    }
}
