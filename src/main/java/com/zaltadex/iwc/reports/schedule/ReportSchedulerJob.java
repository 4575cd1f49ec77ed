/*
 * Runs as a Quartz job. On each firing it turns the scheduled fire time into a Calendar and hands
 * it to the shared SchedulerQueue for another component to consume. The queue must be set through
 * setSchedulerQueue before execute runs. With debug logging on, the time is also logged in a
 * 12-hour form.
 */
package com.zaltadex.iwc.reports.schedule;

import java.util.Calendar;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportSchedulerJob
        implements
            Job {

    private final Logger     logger = LoggerFactory.getLogger(getClass());
    private SchedulerQueue schedulerQueue;

    public void setSchedulerQueue(SchedulerQueue schedulerQueue) {
        this.schedulerQueue = schedulerQueue;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The scheduled fire time is used rather than the actual run time, so a late run still
        // queues the slot it was meant for.
        Date scheduledFireTime = context.getScheduledFireTime();
        Calendar scheduledCal = Calendar.getInstance();
        scheduledCal.setTime(scheduledFireTime);

        if (logger.isDebugEnabled()) {
            // Calendar.HOUR runs 0 to 11, so 0 is shown as 12. Example: 14:30 gives HOUR 2, MINUTE
            // 30 and AM_PM 1, which logs as "2:30:PM".
            String hour = (scheduledCal.get(Calendar.HOUR) == 0 ? "12" : String
                    .valueOf(scheduledCal.get(Calendar.HOUR)));
            String minute = (scheduledCal.get(Calendar.MINUTE) == 0 ? "00" : String
                    .valueOf(scheduledCal.get(Calendar.MINUTE)));
            String amPm = (scheduledCal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
            String prettyTime = hour + ":" + minute + ":" + amPm;
            logger.debug("Add the schedule fire time [{}] to the queue.", prettyTime);
        }

        schedulerQueue.addScheduleTime(scheduledCal);
    }

}
