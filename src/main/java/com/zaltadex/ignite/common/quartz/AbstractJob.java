package com.zaltadex.ignite.common.quartz;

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

/**
 * A Quartz job base class.
 *
 */
public abstract class AbstractJob implements Job
{
    protected final Logger logger = LoggerFactory.getLogger( getClass() );

    public abstract void execute( JobExecutionContext ctx ) throws JobExecutionException;

    /**
     * Updates the interval of the {@code trigger} if the new interval has changed by pausing it, updating the
     * interval of the trigger and resuming it.
     *
     * @param scheduler the scheduler to pause the trigger with
     * @param trigger the trigger to update the interval on
     * @param newInterval the new interval in milliseconds
     */
    public void reschedule( Scheduler scheduler, SimpleTrigger trigger, long newInterval ) throws SchedulerException
    {
        // The interval is read before anything changes so the comparison and the log show the
        // trigger's current value, not the rebuilt one.
        long oldInterval = trigger.getRepeatInterval();
        TriggerKey triggerKey = trigger.getKey();

        //noinspection ConstantConditions
        if( newInterval != oldInterval )
        {
            if( LoggingUtils.isDetailEnabled( getClass() ) )
            {
                LoggingUtils.logDetail( getClass(), "Rescheduling " +
                    "trigger [" + QuartzUtils.getFullName( triggerKey ) + "], " +
                    "old interval was [" + oldInterval + "] ms, " +
                    "new interval is [" + newInterval + "] ms." );
            }

            // if the interval has been changed, then reschedule the trigger
            scheduler.pauseTrigger( triggerKey );

            // The rebuilt schedule always repeats forever, so any finite repeat count on the old
            // trigger is dropped.
            org.quartz.SimpleScheduleBuilder schedule = org.quartz.SimpleScheduleBuilder.simpleSchedule()
                .withIntervalInMilliseconds( newInterval ).repeatForever();

            // Reusing the trigger's own builder keeps its key, job and data; only the schedule is
            // replaced.
            scheduler.rescheduleJob( triggerKey,
                trigger.getTriggerBuilder().withSchedule( schedule ).build() );

            // Resuming is skipped if rescheduleJob throws, leaving the trigger paused.
            scheduler.resumeTrigger( triggerKey );
        }
        else
        {
            if( logger.isTraceEnabled() )
            {
                logger.trace( "Interval on trigger [{}] not changed, " +
                    "continuing with interval [{}] ms.", QuartzUtils.getFullName( triggerKey ), oldInterval );
            }
        }
    }

    /**
     * Pauses the specified trigger with the specified scheduler.
     *
     * @param scheduler the scheduler to pause the trigger with
     * @param trigger the trigger
     */
    public void pauseTrigger( Scheduler scheduler, Trigger trigger ) throws SchedulerException
    {
        TriggerKey triggerKey = trigger.getKey();

        if( logger.isTraceEnabled() )
        {
            logger.trace( "Pausing trigger [{}].", QuartzUtils.getFullName( triggerKey ) );
        }

        scheduler.pauseTrigger( triggerKey );
    }

    /**
     * Schedule an immediate job without delay.
     *
     * @param scheduler for scheduling and unscheduling.
     * @param job       the job.
     * @throws SchedulerException if an error occurs.
     */
    protected static void scheduleImmediateJob( Scheduler scheduler, JobDetail job ) throws SchedulerException
    {
        scheduleImmediateJob( scheduler, job, 0 );
    }

    /**
     * Schedule an immediate job with some delay.
     *
     * @param scheduler for scheduling and unscheduling.
     * @param job       the job.
     * @param delay     the delay.
     * @throws SchedulerException if an error occurs.
     */
    protected static void scheduleImmediateJob( Scheduler scheduler, JobDetail job, long delay ) throws SchedulerException
    {
        // Any previous job with this key is removed first so scheduleJob below can add it again
        // with a fresh trigger; a failed delete is only printed.
        JobKey jobKey = job.getKey();
        try
        {
            scheduler.deleteJob( jobKey );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // A repeat count of zero fires the trigger once; on misfire it fires as soon as it can
        // instead of being dropped.
        org.quartz.SimpleScheduleBuilder schedule = org.quartz.SimpleScheduleBuilder.simpleSchedule()
            .withIntervalInMilliseconds( 0 ).withRepeatCount( 0 ).withMisfireHandlingInstructionNowWithRemainingCount();
        // A delay of zero starts now; e.g. a delay of 5000 starts five seconds after the call.
        Date startDate = new Date( System.currentTimeMillis() + delay );

        // The trigger carries the job's data map, so the execution sees it as trigger data too.
        Trigger trigger = TriggerBuilder.newTrigger().usingJobData( job.getJobDataMap() ).withSchedule( schedule )
            .startAt( startDate ).build();

        try
        {
            scheduler.scheduleJob( job, trigger );
        }
        catch( ObjectAlreadyExistsException e )
        {
            // If the job was added again between the delete and this call, the duplicate is only
            // printed and the existing job stays scheduled.
            e.printStackTrace();
        }
    }
}
