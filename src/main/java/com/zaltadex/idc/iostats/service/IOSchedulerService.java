/*
 * Schedules, for one monitored database, three Quartz jobs: collection at the database's poll
 * interval, summary at rollupInterval, and a file cache refresh at cacheUpdateInterval for Oracle
 * only. scheduleIOJobs first deletes any jobs with the same keys. It then reschedules only when
 * the database version supports IO polling and IO stats are enabled. Job and trigger keys share a
 * name made of a fixed prefix plus the monitored database id, in databaseMonitorJobGroup. Each job
 * gets its collaborator through its job data map.
 */
package com.zaltadex.idc.iostats.service;

import com.zaltadex.idc.database.job.DatabaseMonitorStartJob;
import com.zaltadex.idc.database.job.IOStatsFileCacheJob;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.iostats.dao.IOStatsDaoJdbc;
import com.zaltadex.idc.iostats.quartz.IOStatsCollectionJob;
import com.zaltadex.idc.iostats.quartz.IOStatsRollupJob;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Date;

import org.apache.commons.lang.math.RandomUtils;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.InitializingBean;

/**
 * Responsible for scheduling IO Stats jobs
 */
public class IOSchedulerService extends ServiceSupport implements InitializingBean {

    /**
     * This key matches the ioCollectionService setter on IOStatsCollectionJob and
     * IOStatsRollupJob.
     */
    private static final String IO_STATS_COLLECTION_SERVICE = "ioCollectionService";
    private static final String IO_STATS_DAO = "ioStatsDaoJdbc";
    /**
     * The monitored database id is appended to these prefixes; for example, id 42 gives
     * IOStatsCollectionJob-42.
     */
    private static final String COLLECTION_JOB_NAME_PREFIX = "IOStatsCollectionJob-";
    private static final String SUMMARY_JOB_NAME_PREFIX = "IOStatsRollupJob-";
    private static final String IO_FILE_CACHE_JOB_NAME_PREFIX = "IOStatsFileCacheJob-";

    private String databaseMonitorJobGroup;
    private String databaseMonitorJobListener;
    private IOStatsDaoJdbc ioStatsDao;
    private IOCollectionService ioCollectionService;
    /**
     * Summary job period in milliseconds; the default is one minute.
     */
    private long rollupInterval = 60000;
    /**
     * File cache job period in milliseconds; the default is one hour.
     */
    private long cacheUpdateInterval = 60 * 60 * 1000;

    @Override
    public void init() throws Exception {
        // The DAO is initialised after the base service, and only when one was injected.
        super.init();
        if (ioStatsDao != null) {
            ioStatsDao.init();
        }
    }

    /**
     * Sets the interval of the rollup job, in seconds
     */
    public void setRollupInterval(int intervalSeconds) {
        // Converts seconds to milliseconds; for example, 300 gives 300000.
        this.rollupInterval = intervalSeconds * 1000;
    }

    public void setCacheUpdateRate(long cacheUpdateRate) {
        // Takes seconds, like the rollup interval; 3600 gives the one-hour default.
        this.cacheUpdateInterval = cacheUpdateRate * 1000;
    }

    public void setIoStatsDao(IOStatsDaoJdbc ioStatsDao) {
        this.ioStatsDao = ioStatsDao;
    }

    public void setDatabaseMonitorJobGroup(String databaseMonitorJobGroup) {
        this.databaseMonitorJobGroup = databaseMonitorJobGroup;
    }

    public String getDatabaseMonitorJobListener() {
        return databaseMonitorJobListener;
    }

    public void setDatabaseMonitorJobListener(String databaseMonitorJobListener) {
        this.databaseMonitorJobListener = databaseMonitorJobListener;
    }

    public void setIoCollectionService(IOCollectionService ioCollectionService) {
        this.ioCollectionService = ioCollectionService;
    }

    public void setDatabaseMonitorStartJob(DatabaseMonitorStartJob job) {
        // Gives the start job a reference back to this scheduler; nothing is stored here.
        job.setIoScheduler(this);
    }

    public void scheduleIOJobs(Scheduler scheduler) throws Exception {

        // Deleting first means a repeat call replaces the jobs instead of failing on existing
        // keys, and it leaves no jobs scheduled when polling is unsupported or disabled.
        deleteIoCollectionJob(scheduler);

        deleteIoSummaryJob(scheduler);

        deleteIoFileCacheJob(scheduler);

        if (isIoPollSupported()) {

            // This runs whenever the version is supported, even if IO stats are disabled.
            checkIoStatsPollFileLimitNotExceeded();

            if (isIoPollEnabled()) {

                // The collection service is initialised before any job that uses it is scheduled.
                ioCollectionService.init();

                scheduleIoCollectionJob(scheduler);

                scheduleIoSummaryJob(scheduler);

                scheduleIoFileCacheJob(scheduler);
            }
        }
    }

    private boolean isIoPollSupported() {
        // Support depends only on the monitored database version.
        return IOStatsUtils.supportedVersion(getMonitoredDatabaseProperties().getDatabaseVersion());
    }

    private boolean isIoPollEnabled() {
        return getMonitoredDatabaseProperties().getIoStatsEnabled();
    }

    /**
     * Appends the monitored database id to the prefix, so each database gets its own job and
     * trigger names.
     */
    private String getJobName(String prefix){
        StringBuffer sb = new StringBuffer(prefix);
        sb.append(getMonitoredDatabaseProperties().getId());
        return sb.toString();
    }


    /**
     * Schedules the collection job; the first run starts 10 to 14 seconds from now, after that it repeats at the
     * poll interval.
     */
    private void scheduleIoCollectionJob(Scheduler scheduler) throws SchedulerException {
        String jobName = getJobName(COLLECTION_JOB_NAME_PREFIX);
        // The job and trigger share this name and group, which the delete methods recompute to
        // find them.
        JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(IO_STATS_COLLECTION_SERVICE, ioCollectionService);

        // The job is not durable, so Quartz drops it once it has no trigger left.
        JobDetail job = JobBuilder.newJob(IOStatsCollectionJob.class).withIdentity(jobKey).usingJobData(jobDataMap)
                .storeDurably(false).build();

        // The property is in seconds; for example, 30 gives a 30000 ms repeat interval.
        int pollRate = monitoredDatabaseProperties.getIoPollIntervalSeconds() * 1000;
        // On a misfire, Quartz skips to the next scheduled time instead of firing at once to catch
        // up.
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(pollRate).repeatForever()
                .withMisfireHandlingInstructionNextWithExistingCount();

        // The random whole-second jitter staggers the first runs of jobs scheduled at the same
        // moment for different databases.
        long sysTime = 10000 + RandomUtils.nextInt(5) * 1000;
        Date startTime = new Date(System.currentTimeMillis() + sysTime);

        TriggerKey triggerKey = new TriggerKey(jobName, databaseMonitorJobGroup);
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).startAt(startTime).withSchedule(scheduleBuilder).build();
        try {
            logger.trace("scheduling io performance job {} in {}", triggerKey.getName(), triggerKey.getGroup());
            scheduler.scheduleJob(job, trigger);
        } catch (ObjectAlreadyExistsException e) {
            logger.warn("Error scheduling io performance [jobName={}]: {}", jobName, e.toString());
        }
    }

    private void deleteIoCollectionJob(Scheduler scheduler){
        String jobName = getJobName(COLLECTION_JOB_NAME_PREFIX);
        try {
            JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);
            // deleteJob returns false when no such job exists, and it also removes the job's
            // triggers. Any exception is swallowed, so a failed delete never blocks rescheduling.
            boolean jobAvailable = scheduler.deleteJob(jobKey);
            logger.trace("deleting io performance job {} from {} [{}]", jobKey, databaseMonitorJobGroup, jobAvailable);
        } catch (Exception ignored) {}
    }

    /**
     * Collect the data from our tables and roll it into something a little more aggregate for smoother trending.
     */
    private void scheduleIoSummaryJob(Scheduler scheduler) throws SchedulerException {
        String jobName = getJobName(SUMMARY_JOB_NAME_PREFIX);
        JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(IO_STATS_COLLECTION_SERVICE, ioCollectionService);

        JobDetail job = JobBuilder.newJob(IOStatsRollupJob.class).withIdentity(jobKey).usingJobData(jobDataMap)
                .storeDurably(false).build();

        // Repeats at rollupInterval, which is set in seconds through setRollupInterval.
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(rollupInterval).repeatForever()
                .withMisfireHandlingInstructionNextWithExistingCount();

        // nextInt(10) yields 0 to 9, so the first summary run comes 10000 to 19000 ms from now.
        long sysTime = 10000 + RandomUtils.nextInt(10) * 1000;
        Date startTime = new Date(System.currentTimeMillis() + sysTime);

        TriggerKey triggerKey = new TriggerKey(jobName, databaseMonitorJobGroup);
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).startAt(startTime).withSchedule(scheduleBuilder).build();
        try {
            logger.trace("scheduling io performance summary job {} in {}", triggerKey.getName(), triggerKey.getGroup());
            scheduler.scheduleJob(job, trigger);
        } catch (ObjectAlreadyExistsException e) {
            logger.warn("Error scheduling io performance summary job [jobName={}]: {}", jobName, e.toString());
        }
    }

    private void deleteIoSummaryJob(Scheduler scheduler){
        String jobName = getJobName(SUMMARY_JOB_NAME_PREFIX);
        try {
            JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);
            boolean jobAvailable = scheduler.deleteJob(jobKey);
            logger.trace("deleting io performance summary job {} from {} [{}]", jobKey, databaseMonitorJobGroup, jobAvailable);
        } catch (Exception ignored) {}
    }

    private void scheduleIoFileCacheJob(Scheduler scheduler) throws SchedulerException {
        // The file cache job exists only when the monitored database is Oracle; the delete method
        // uses the same check.
        if (DatabaseType.ORACLE == ioStatsDao.getMonitoredDatabaseType()) {

            String jobName = getJobName(IO_FILE_CACHE_JOB_NAME_PREFIX);
            JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);

            JobDataMap jobDataMap = new JobDataMap();
            // The DAO itself is handed to the job under the key ioStatsDaoJdbc.
            jobDataMap.put(IO_STATS_DAO, ioStatsDao);

            JobDetail job = JobBuilder.newJob(IOStatsFileCacheJob.class).withIdentity(jobKey).usingJobData(jobDataMap)
                    .storeDurably(false).build();

            SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                    .withIntervalInMilliseconds(cacheUpdateInterval).repeatForever()
                    .withMisfireHandlingInstructionNextWithExistingCount();

            TriggerKey triggerKey = new TriggerKey(jobName, databaseMonitorJobGroup);
            // Unlike the other jobs, the first refresh is due immediately, with no jitter.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).startAt(new Date()).withSchedule(scheduleBuilder).build();
            try {
                logger.trace("scheduling io file cache update job {} in {}", triggerKey.getName(), triggerKey.getGroup());
                scheduler.scheduleJob(job, trigger);
            } catch (ObjectAlreadyExistsException e) {
                logger.warn("Error scheduling io file cache update job [jobName={}]: {}", jobName, e.toString());
            }
        }
    }

    private void deleteIoFileCacheJob(Scheduler scheduler){
        // For other database types no file cache job is deleted, which matches the scheduling
        // condition.
        if (DatabaseType.ORACLE == ioStatsDao.getMonitoredDatabaseType()) {
            String jobName = getJobName(IO_FILE_CACHE_JOB_NAME_PREFIX);

            try {
                JobKey jobKey = new JobKey(jobName, databaseMonitorJobGroup);
                boolean jobAvailable = scheduler.deleteJob(jobKey);
                logger.trace("deleting io file cache update job {} from {} [{}]", jobKey, databaseMonitorJobGroup, jobAvailable);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Lets the collection service check that its file limit has not been exceeded.
     */
    private void checkIoStatsPollFileLimitNotExceeded() {
        // This is called before the enabled check in scheduleIOJobs, so the limit is checked for
        // every supported database.
        ioCollectionService.checkFileLimitNotExceeded();
    }

}
