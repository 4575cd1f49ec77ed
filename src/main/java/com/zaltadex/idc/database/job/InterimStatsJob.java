package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;

import java.util.Calendar;
import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.MDC;

/**
 * Used to execute intermittent stats for sybase
 */
public class InterimStatsJob extends PublishJob {

    /**
    * {@inheritDoc}
    */
    @Override
    public void execute(JobExecutionContext jobCtx) throws JobExecutionException {
        // Thread-local fetch info and the MDC are cleared in the finally block on every exit,
        // including the early return for a late fire.
        try {
            MonitoredDatabaseProperties monitoredDatabaseProperties =
                    statsPollService.getMonitoredDatabaseProperties();
            MDC.clear();
            MDC.put("name", monitoredDatabaseProperties.getName());

            logger.trace("InterimStatsJob fired for {}", monitoredDatabaseProperties.getName());

            Date currentFireTime = jobCtx.getFireTime();

            // A fire after the trigger end time is dropped without polling. A null end time would
            // throw here, so the trigger must be built with an end time.
            if (currentFireTime.getTime() > jobCtx.getTrigger().getEndTime().getTime()) {
                logger.trace("InterimStatsJob fired after the trigger end time: {} > {}",
                        currentFireTime, jobCtx.getTrigger().getEndTime());
                return;
            }

            // The cutoff is the next 10-minute mark minus 2 seconds. At 12:03:40 it is 12:09:58,
            // and at exactly 12:10:00 it is 12:19:58.
            Calendar cutOffTimeCal = calculateCutoffTime();

            ThreadLocalInterimStatsJobInfo.setStartTime(currentFireTime.getTime());

            // Clamped at zero so a fire at or past the cutoff stores a limit of 0 instead of a
            // negative value.
            long timeLeft = Math.max(0, cutOffTimeCal.getTimeInMillis() - currentFireTime.getTime());
            ThreadLocalInterimStatsJobInfo.setFetchTimeLimit(timeLeft);

            // only poll while there is still time left before the cutoff
            if (timeLeft > 0 && currentFireTime.getTime() < cutOffTimeCal.getTimeInMillis()) {
                // the stats poll only runs if the stats poll lock can be obtained
                getSqlStats(currentFireTime, jobCtx);
            }

        } finally {
            // just to make sure the info gets cleared out even if we have an error
            ThreadLocalInterimStatsJobInfo.removeAll();
            MDC.clear();
        }

    }

    /**
     * Interim runs must not schedule more interim runs, so this override does nothing.
     */
    @Override
    protected void scheduleInterimPolls(JobExecutionContext jobCtx) {
        // don't reschedule
    }

    /**
     * The do-while always advances at least one minute, so a time already on a 10-minute mark
     * moves to the next mark.
     */
    private Calendar calculateCutoffTime() {
        Calendar cutOffTimeCal = Calendar.getInstance();
        cutOffTimeCal.set(Calendar.SECOND, 0);
        cutOffTimeCal.set(Calendar.MILLISECOND, 0);
        cutOffTimeCal.get(Calendar.MINUTE);

        // get the next time where the minute is a multiple of 10
        do {
            cutOffTimeCal.add(Calendar.MINUTE, 1);
        }
        while (cutOffTimeCal.get(Calendar.MINUTE) % 10 != 0);

        // set the buffer time
        cutOffTimeCal.add(Calendar.SECOND, 2 * -1);
        return cutOffTimeCal;
    }

}
