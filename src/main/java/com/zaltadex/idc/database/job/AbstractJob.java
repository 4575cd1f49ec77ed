/*
 * Base for Quartz jobs, with helpers that change or create triggers. The instance helpers pause a
 * trigger, replace it through rescheduleJob with a rebuilt copy of itself that carries a new
 * interval or start time, and then resume it. The static helpers delete any job with the same key
 * and schedule it again under a new trigger named after the job.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.ignite.common.utils.QuartzUtils;
import com.telletix.dpa.logging.LoggingUtils;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJob implements Job {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    abstract public void execute(JobExecutionContext context) throws JobExecutionException;

    /**
     * The trigger is rebuilt only when the interval changes: an old 60000 ms and a new 30000 ms
     * gives pause, reschedule to repeat every 30000 ms, then resume, while equal values only log
     * at trace.
     */
    public void reschedule(Scheduler scheduler, SimpleTrigger trigger, long newInterval) throws SchedulerException {
        long oldInterval = trigger.getRepeatInterval();
        TriggerKey triggerKey = trigger.getKey();
        if (newInterval != oldInterval) {
            if (LoggingUtils.isDetailEnabled(getClass())) {
                LoggingUtils.logDetail(getClass(), "Rescheduling trigger [" + QuartzUtils.getFullName(triggerKey)
                        + "], old interval was [" + oldInterval + "] ms, new interval is [" + newInterval + "] ms.");
            }
            scheduler.pauseTrigger(triggerKey);
            // Repeat-forever drops any repeat count the old trigger had; getTriggerBuilder keeps
            // its key and other settings.
            SimpleScheduleBuilder trigBuilder = SimpleScheduleBuilder.simpleSchedule()
                    .withIntervalInMilliseconds(newInterval).repeatForever();
            scheduler.rescheduleJob(triggerKey, trigger.getTriggerBuilder().withSchedule(trigBuilder).build());
            scheduler.resumeTrigger(triggerKey);
        } else if (logger.isTraceEnabled()) {
            logger.trace("Interval on trigger [{}] not changed, continuing with interval [{}] ms.",
                    QuartzUtils.getFullName(triggerKey), oldInterval);
        }
    }

    /**
     * Keeps the trigger's existing schedule and moves only its start time, so firing resumes from
     * nextFireTime.
     */
    public void reschedule(Scheduler scheduler, SimpleTrigger trigger, Date nextFireTime) throws SchedulerException {
        TriggerKey triggerKey = trigger.getKey();
        if (LoggingUtils.isDetailEnabled(getClass())) {
            LoggingUtils.logDetail(getClass(), "Rescheduling next fire time of trigger ["
                    + QuartzUtils.getFullName(triggerKey) + "] to [" + nextFireTime + "].");
        }
        scheduler.pauseTrigger(triggerKey);
        scheduler.rescheduleJob(triggerKey, trigger.getTriggerBuilder().startAt(nextFireTime).build());
        scheduler.resumeTrigger(triggerKey);
    }

    public void pauseTrigger(Scheduler scheduler, Trigger trigger) throws SchedulerException {
        TriggerKey triggerKey = trigger.getKey();
        if (logger.isTraceEnabled()) {
            logger.trace("Pausing trigger [{}].", QuartzUtils.getFullName(triggerKey));
        }
        scheduler.pauseTrigger(trigger.getKey());
    }

    /**
     * Fires the job once, as soon as the scheduler can, by delegating with zero delay.
     */
    protected static void scheduleImmediateJob(Scheduler scheduler, JobDetail jobDetail) throws SchedulerException {
        scheduleImmediateJob(scheduler, jobDetail, 0);
    }

    /**
     * The delay is in milliseconds from now, so 5000 starts the one-shot trigger five seconds
     * later. Deleting the job first also removes its old triggers so the new trigger, named after
     * the job, does not clash; a failed delete is printed and ignored.
     */
    protected static void scheduleImmediateJob(Scheduler scheduler, JobDetail jobDetail, long delay) throws SchedulerException {
        JobKey jobKey = jobDetail.getKey();
        try {
            scheduler.deleteJob(jobKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName())
                .startAt(new Date(System.currentTimeMillis() + delay)).build();
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (ObjectAlreadyExistsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method to handle schedule repeating job
     *
     * @param scheduler   the scheduler to use
     * @param jobDetail   the job to (re)schedule
     * @param start       the start time of the trigger
     * @param endAt       the end time of the trigger
     * @param seconds     the repeat interval in seconds
     * @param repeatCount the total fire count, or -1 to repeat forever
     * @throws SchedulerException
     */
    public static void scheduleRepeatingJob(Scheduler scheduler, JobDetail jobDetail, Date start, Date endAt, int seconds, int repeatCount) throws SchedulerException {
        JobKey jobKey = jobDetail.getKey();
        try {
            scheduler.deleteJob(jobKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Trigger trigger = null;

        // repeatCount == -1: repeat count is ignored, repeat forever
        if (repeatCount == -1){
            // endAt still bounds this forever schedule; a null endAt leaves it open-ended.
            trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName())
                    .startAt(start)
                    .endAt(endAt)
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)
                            .withMisfireHandlingInstructionNowWithRemainingCount())
                    .build();
        }else{
            // repeatCount is the total number of firings: 3 with seconds 10 fires at start,
            // start+10s and start+20s, unless endAt comes first. In both branches a misfire fires
            // at once with the remaining count.
            trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName())
                    .startAt(start)
                    .endAt(endAt)
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForTotalCount(repeatCount, seconds)
                            .withMisfireHandlingInstructionNowWithRemainingCount())
                    .build();
        }

        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (ObjectAlreadyExistsException e) {
            e.printStackTrace();
        }
    }
}
