/*
 * Runs the per-interval publish cycle for one monitored database. An early fire is first shifted
 * to its scheduled time. The stats poll then runs under the shared stats poll lock, the summary is
 * published under the summary poll lock, and the quick poll trigger is rescheduled with the
 * interval returned by the publish. Queued detail metrics are then flushed, and a PublishJobEvent
 * is raised for the published time slice. getSqlStats also schedules repeating Sybase interim
 * stats jobs up to the next publish. It does this through scheduleInterimPolls, which
 * InterimStatsJob overrides to do nothing while reusing getSqlStats.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.api.PublishJobResult;
import com.zaltadex.idc.database.metrics.service.MetricsQueryPersistorService;
import com.zaltadex.idc.database.scheduling.DatabaseMonitorJobDetailBean;
import com.zaltadex.idc.database.service.StatsPollService;
import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;
import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Executes a Publish Job. Runs the stats poll, publishes the summary data, reschedules the quick poll trigger and
 * persists the queued detail metrics.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution

public class PublishJob extends SummaryPollJob implements ApplicationContextAware {

    /**
     * Rescheduled after every successful publish with the quick poll interval from
     * PublishJobResult.
     */
    protected SimpleTrigger quickPollTrigger;
    protected StatsPollService statsPollService;
    /**
     * The same lock object is put into the interim job's data map, so publish and interim stats
     * polls contend for it and at most one of them holds it at a time.
     */
    protected Lock statsPollLock;
    /**
     * When true, the stats poll is skipped, and a missing next fire time falls back to the next
     * 10-minute mark.
     */
    protected boolean startup = false;
    /**
     * Required for interim jobs; its simple name also forms the interim job's name and group.
     */
    protected Class<? extends Job> interimStatsJobClass;
    protected MetricsQueryPersistorService metricsQueryPersistorService;
    /**
     * Static, so it is shared by every instance; keyed by database id and counts consecutive
     * skipped Sybase stats polls until a run gets the lock.
     */
    private static Map<Integer, Integer> skippedSybaseStatsJobs = new HashMap<>();

    /**
     * Must be set before a run that publishes an event.
     */
    private ApplicationContext applicationContext;

    public SimpleTrigger getQuickPollTrigger() {
        return quickPollTrigger;
    }

    /**
     * @param quickPollTrigger
     *            The quickPollTrigger to set.
     */
    public void setQuickPollTrigger(final SimpleTrigger quickPollTrigger) {
        this.quickPollTrigger = quickPollTrigger;
    }

    public StatsPollService getStatsPollService() {
        return statsPollService;
    }

    /**
     * @param statsPollService
     *            The statsPollService to set.
     */
    public void setStatsPollService(final StatsPollService statsPollService) {
        this.statsPollService = statsPollService;
    }

    /**
     * @return the statsPollLock
     */
    public Lock getStatsPollLock() {
        return this.statsPollLock;
    }

    /**
     * @param statsPollLock
     *            the statspoll lock
     */
    public void setStatsPollLock(final Lock statsPollLock) {
        this.statsPollLock = statsPollLock;
    }

    public boolean isStartup() {
        return startup;
    }

    public void setStartup(final boolean _startup) {
        this.startup = _startup;
    }

    /**
     * @param interimStatsJobClass
     *            the interimStatsJobClass to set
     */
    public void setInterimStatsJobClass(final Class<? extends Job> interimStatsJobClass) {
        this.interimStatsJobClass = interimStatsJobClass;
    }

    /**
     * @return the interimStatsJobClass
     */
    public Class<?> getInterimStatsJobClass() {
        return interimStatsJobClass;
    }

    /**
     * @return the metricsQueryPersistorService
     */
    public MetricsQueryPersistorService getMetricsQueryPersistorService() {
        return metricsQueryPersistorService;
    }
    
    public void setMetricsQueryPersistorService(MetricsQueryPersistorService metricsQueryPersistorService) {
        this.metricsQueryPersistorService = metricsQueryPersistorService;
    }
 
    // ------------------------------------------------------------------------
    // Quartz Job Methods
    // ------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final JobExecutionContext jobCtx) throws JobExecutionException {
        // Stays null when the publish fails or returns no time slice; in either case no event is
        // published.
        Instant publishedTimeSlice = null;
        try {
            // If the job fired before its scheduled fire time, use the scheduled
            // fire time and wait until it has been reached.
            Date fireTime = jobCtx.getFireTime();
            Date pft = jobCtx.getPreviousFireTime();
            Date sft = jobCtx.getScheduledFireTime();

            // The previous fire time is null on a trigger's first fire, so the first fire is never
            // corrected.
            if (pft != null && fireTime != null && sft != null) {
                if (fireTime.before(sft)) {
                    // Example: fired at 09:59:59.200 for 10:00:00.000 gives 800 ms; the run sleeps
                    // 800 ms and uses 10:00:00.000. At 7 s early it sleeps only 5 s but still uses
                    // the scheduled time.
                    long futureTimeMillis = ChronoUnit.MILLIS.between(fireTime.toInstant(), sft.toInstant());
                    // Fixups to keep the fire time at the scheduledFireTime
                    fireTime = sft;
                    if (futureTimeMillis > 0) {
                        try {
                            // Will never wait for more than 5 seconds
                            Thread.sleep(Math.min(futureTimeMillis, 5000));
                        } catch (Exception e) {
                            // treat as spurious wakeup due to Interrupt signal or whatever.
                        }
                    }
                }
            }
            // stat poll must run first
            getSqlStats(fireTime, jobCtx);

            int quickPollIntervalMillis;
            // doPublish runs under the summary poll lock
            this.getSummaryPollLock().lock();
            try {
                // The corrected fire time is used here, so the publish lines up with the schedule.
                PublishJobResult results = getSummaryPollService().doPublish(fireTime);
                quickPollIntervalMillis = results.getQuickPollIntervalMillis();
                publishedTimeSlice = results.getPublishedTimeSlice();
            } finally {
                this.getSummaryPollLock().unlock();
            }

            // Reached only after a successful publish; any earlier failure is wrapped below, which
            // also skips the metrics flush and the event.
            reschedule(jobCtx.getScheduler(), getQuickPollTrigger(), quickPollIntervalMillis);
        } catch (Exception e) {
            throw new JobExecutionException("PublishJob failed", e);
        }

        // flush queued metrics
        try {
            // A persist failure is only logged, so it never fails a run whose publish already
            // succeeded.
            getMetricsQueryPersistorService().persist();
        } 
        catch (Exception e) {
        	logger.warn("PublishJob failed to persist detail metrics data",e);
        }
        

        if (publishedTimeSlice != null) {
            PublishJobEvent publishJobEvent =
                    new PublishJobEvent(this, statsPollService.getMonitoredDatabaseProperties().getId(),
                            publishedTimeSlice);
            applicationContext.publishEvent(publishJobEvent);
        }
    }

    /**
     * Collect the SQL stats unless this is a startup run, then schedule the interim polls.
     */
    protected void getSqlStats(final Date fireTime, final JobExecutionContext jobCtx) {

        // Startup runs skip the stats poll but still reach scheduleInterimPolls below.
        if (!isStartup()) {
            MonitoredDatabaseProperties monitoredDatabaseProperties = statsPollService.getMonitoredDatabaseProperties();
            Integer databaseId = monitoredDatabaseProperties.getId();
            // Only the exact PublishJob class counts, so subclasses such as InterimStatsJob never
            // clear parameters or touch the skip counter.
            boolean isSybase = monitoredDatabaseProperties.getDatabaseType() == DatabaseType.SYBASE
                    && PublishJob.class.equals(this.getClass());

            // use lock to ensure only one stats poll runs at a time
            if (this.getStatsPollLock().tryLock()) {
                try {
                    if (isSybase) {
                        // Getting the lock ends a run of skips, so the count starts over.
                        skippedSybaseStatsJobs.remove(databaseId);
                        SybaseStatsHelper.clearTransientParameters(databaseId);
                    }
                    logger.trace("{} running sql stats.", this.getClass().getSimpleName());
                    // This branch only runs when isStartup() is false, so false is always passed
                    // here.
                    getStatsPollService().doStatsPoll(isStartup(), fireTime);
                } finally {
                    this.getStatsPollLock().unlock();
                }
            } else {
                logger.trace("{} is skipping the stats poll since it is already running.",
                        this.getClass().getSimpleName());

                // Skips are counted only for Sybase while stats are enabled, so the count freezes
                // once stats are disabled.
                if (isSybase) {
                    if (SybaseStatsHelper.isStatsEnabled(databaseId)) {
                        Integer skipped = skippedSybaseStatsJobs.get(databaseId);
                        int timesSkipped;
                        if (skipped == null) {
                            timesSkipped = 1;
                        } else {
                            timesSkipped = skipped.intValue() + 1;
                        }
                        logger.trace("Stats poll has been skipped {} time(s) by {}", timesSkipped,
                                this.getClass().getSimpleName());

                        int threshold =
                                SybaseStatsHelper.getStatsShutdownThreshold(monitoredDatabaseProperties.getId());
                        // Example: with a threshold of 3 and 2 earlier skips, timesSkipped becomes
                        // 3 and stats are disabled. A threshold of 0 or less never disables. The
                        // count is still stored after disabling.
                        if (threshold > 0 && timesSkipped >= threshold) {
                            SybaseStatsHelper.disableStats(databaseId);
                            logger.warn("Turning off stats poll because the times skipped ({}) has exceeded the shutdown threshold ({}).",
                                    timesSkipped, threshold);
                        }
                        skippedSybaseStatsJobs.put(databaseId, timesSkipped);
                    }
                }
            }
        }

        // Runs on every call, whether the poll ran, was skipped, or was a startup run.
        scheduleInterimPolls(jobCtx);

        if (logger.isTraceEnabled()) {
            String fireTimeStr = "once";
            if (jobCtx.getScheduledFireTime() != null) {
                fireTimeStr = "at " + jobCtx.getScheduledFireTime();
            }

            Date finishTime = new Date();
            logger.trace("{} scheduled to run {} fired at {} finished at {}", this.getClass().getSimpleName(),
                    fireTimeStr, jobCtx.getFireTime(), finishTime);

            if (jobCtx.getJobDetail().getJobClass() != null && jobCtx.getNextFireTime() != null) {
                logger.trace("{} is scheduled to run again at {}", jobCtx.getJobDetail().getJobClass()
                        .getSimpleName(), jobCtx.getNextFireTime());
            }
        }
    }

    /**
     * Schedules the interim polls for sybase
     */
    protected void scheduleInterimPolls(JobExecutionContext jobCtx) {
        // Interim polls are scheduled only for Sybase databases with stats enabled. They repeat
        // from the first step after now until just before the next publish.
        MonitoredDatabaseProperties monitoredDatabaseProperties =
                statsPollService.getMonitoredDatabaseProperties();
        Integer databaseId = monitoredDatabaseProperties.getId();

        // if this is a sybase monitored database and stats are enabled, schedule the futures
        if (monitoredDatabaseProperties.getDatabaseType() == DatabaseType.SYBASE
                && SybaseStatsHelper.isStatsEnabled(databaseId)) {

            // Null when the data map lacks the service, the lock or the job class; the else branch
            // then logs the keys that are present.
            DatabaseMonitorJobDetailBean interimStatsDetail = createInterimStatsJob(jobCtx);

            if (interimStatsDetail != null) {
                // get now
                Calendar nowCal = Calendar.getInstance();

                // Used as seconds in the Calendar arithmetic below.
                int interval = SybaseStatsHelper.getInterimStatsInterval(databaseId);

                // the trigger start time
                Date startTime = getNextStartTime(jobCtx, nowCal.getTimeInMillis());

                // step back from the trigger start time by the interval until reaching now,
                // counting the repeats and keeping the earliest start time after now
                Date scheduledStartTime = null;
                // Steps back from the next start time one interval at a time while still after
                // now. Example: start 10:10:00, now 10:03:20, interval 60 gives 10:09 through
                // 10:04, so statRepeat is 6 and scheduledStartTime is 10:04:00.
                Calendar sybaseRepeatCal = Calendar.getInstance();
                sybaseRepeatCal.setTimeInMillis(startTime.getTime());
                int statRepeat = 0;
                while (true) {
                    sybaseRepeatCal.add(Calendar.SECOND, interval * -1); // decrement before checking
                    if (!sybaseRepeatCal.after(nowCal)) {
                        break;
                    }
                    // the repeat keeps getting incremented based on trigger time - now
                    statRepeat++;

                    scheduledStartTime = sybaseRepeatCal.getTime();
                }

                // find the trigger endtime
                if (scheduledStartTime != null) {

                    // The end time is half an interval past the last step before the start time,
                    // so a fire at the start time itself falls past it. Example: 10:10:00 with 60
                    // s gives 10:09:30.
                    Calendar endTimeCal = Calendar.getInstance();
                    endTimeCal.setTime(startTime);
                    endTimeCal.add(Calendar.SECOND, interval * -1); // go one back
                    endTimeCal.add(Calendar.SECOND, interval / 2); // buffer
                    Date endTime = endTimeCal.getTime();

                    // Scheduling failures are logged (stack trace at trace level, message at
                    // debug) and not rethrown, so the publish cycle continues.
                    try {
                        JobDetail jd = interimStatsDetail.getObject();
                        String jobName = jd.getKey().getName();
                        String jobGroup = jd.getKey().getGroup();

                        logger.trace(
                                "Scheduled interim stats job ({}|{}) starting at {} with an interval of {} and a repeat count of {}",
                                jobName, jobGroup, scheduledStartTime, interval, statRepeat);

                        scheduleRepeatingJob(jobCtx.getScheduler(), jd, scheduledStartTime, endTime, interval, statRepeat);
                        logger.trace("Scheduled job ({}|{})", jobName, jobGroup);
                    } catch (Exception e) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Unable to schedule interimStatsJob", e);
                        } else {
                            logger.debug("Unable to schedule interimStatsJob: {}", e.getMessage());
                        }
                    }
                }
            } else {
                logger.warn("Unable to create InterimStatsJob. JobDataMap Keys={}", Arrays.asList(jobCtx.getJobDetail()
                        .getJobDataMap().getKeys()));
            }
        }
    }

    /**
     * Prefers the job's next fire time. Only a startup run with no next fire time falls back to
     * the next minute that is a multiple of 10.
     */
    private Date getNextStartTime(JobExecutionContext jobCtx, long startTimeMillis) {
        Date startTime = jobCtx.getNextFireTime();

        if (startTime == null && isStartup()) {
            // get the start time as the next 10 minute mark
            // truncate to seconds
            startTimeMillis = DateTimeUtils.truncateSeconds(startTimeMillis);

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(startTimeMillis);
            startCal.get(Calendar.MINUTE);

            // get the next time where the minute is a multiple of 10
            do {
                startCal.add(Calendar.MINUTE, 1);
            }
            while (startCal.get(Calendar.MINUTE) % 10 != 0);

            startTime = startCal.getTime();
        }
        return startTime;
    }

    /**
     * @param jobCtx
     *            the job execution context
     * @return the new job detail
     */
    private DatabaseMonitorJobDetailBean createInterimStatsJob(JobExecutionContext jobCtx) {
        // A null data map returns before the name builders, which would otherwise use a null job
        // class. Example for database 7: name InterimStatsJob-7, group InterimStatsJobGroup-7, one
        // key per database.
        DatabaseMonitorJobDetailBean bean = null;

        JobDataMap jobDataMap = createInterimStatsJobDataMap();
        if (jobDataMap != null) {

            Integer databaseId = statsPollService.getMonitoredDatabaseProperties().getId();

            bean = new DatabaseMonitorJobDetailBean();
            bean.setJobDataMap(jobDataMap);
            bean.setJobClass(interimStatsJobClass);
            bean.setName(getInterimJobName(databaseId));
            bean.setGroup(getInterimJobGroup(jobCtx, databaseId));

            bean.afterPropertiesSet();
        }
        return bean;
    }

    /**
     * 
     * @return the created job data map, or null if something is invalid
     */
    private JobDataMap createInterimStatsJobDataMap() {
        // The keys match this class's setter names for the service, the lock and the job class.
        JobDataMap jobDataMap = new JobDataMap();

        String servicekey = "statsPollService";
        StatsPollService service = getStatsPollService();
        if (service != null) {
            jobDataMap.put(servicekey, service);
        }

        String lockKey = "statsPollLock";
        Lock lock = getStatsPollLock();
        if (lock != null) {
            jobDataMap.put(lockKey, lock);
        }

        String classKey = "interimStatsJobClass";
        Class<?> clazz = getInterimStatsJobClass();
        if (clazz != null) {
            jobDataMap.put(classKey, clazz);
        }

        jobDataMap.put("DJOP", Boolean.TRUE);

        // All three entries must be present; each missing one is logged at trace and makes the
        // whole map null.
        boolean isValid = true;
        if (jobDataMap.get(servicekey) == null) {
            isValid = false;
            logger.trace("Invalid jobDataMap - statsPollService has not been set.");
        }
        if (jobDataMap.get(lockKey) == null) {
            isValid = false;
            logger.trace("Invalid jobDataMap - statsPollLock has not been set.");
        }
        if (jobDataMap.get(classKey) == null) {
            isValid = false;
            logger.trace("Invalid jobDataMap - interimStatsJobClass has not been set.");
        }
        return isValid ? jobDataMap : null;

    }

    private String getInterimJobGroup(JobExecutionContext jobCtx, Integer databaseId) {
        return interimStatsJobClass.getSimpleName() + "Group-" + databaseId;
    }

    private String getInterimJobName(Integer databaseId) {
        return interimStatsJobClass.getSimpleName() + "-" + databaseId;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {

        this.applicationContext = applicationContext;
    }

}
