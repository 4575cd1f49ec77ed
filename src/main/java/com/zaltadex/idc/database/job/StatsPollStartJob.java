package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.StatsPollService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.util.Assert;

/**
 * This class executes a single job that executes an initial SQL statistics
 * poll to get baseline begin time stats.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class StatsPollStartJob extends AbstractJob {

    /**
     * Bounds how long the baseline poll waits for a running stats poll before giving up.
     */
    private final static long WAIT_FOR_STATS_POLL_LOCK_SECS = 30;

    /**
     * The service that executes the stats poll.
     */
    protected StatsPollService statsPollService;
    
    /**
     * Lock held while executing a stats poll.
     */
    protected Lock statsPollLock;
    
    /**
     * Latch counted down once the initial stats poll is started, or fully
     * released when the lock could not be obtained.
     */
    protected CountDownLatch statsPollLatch;
    
    /***********************************
     * Simple getters and setters
     ***********************************/
    public StatsPollService getStatsPollService() {
        return statsPollService;
    }
    
    public void setStatsPollService(StatsPollService statsPollService) {
        this.statsPollService = statsPollService;
    }
    
    public Lock getStatsPollLock() {
        return statsPollLock;
    }

    public void setStatsPollLock(Lock statsPollLock) {
        this.statsPollLock = statsPollLock;
    }

    public CountDownLatch getStatsPollLatch() {
        return statsPollLatch;
    }

    public void setStatsPollLatch(CountDownLatch statsPollLatch) {
        this.statsPollLatch = statsPollLatch;
    }
    
    /***********************************
     * Additional methods
     ***********************************/
    
    /**
     * Schedule this job
     * 
     * @param scheduler The scheduler
     * @param jobDetail The job detail
     * @param latch The latch counted down when the initial stats job runs
     * @throws SchedulerException If scheduling fails
     */
    public static void scheduleJob(
            Scheduler scheduler, JobDetail jobDetail, CountDownLatch latch)
                    throws SchedulerException {
        // Placed in the job data map so it reaches setStatsPollLatch when the job instance is
        // built.
        jobDetail.getJobDataMap().put("statsPollLatch", latch);
        AbstractJob.scheduleImmediateJob(scheduler, jobDetail);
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
            Assert.notNull(getStatsPollLock(), "Missing stats poll lock!");
            // A timed wait keeps the job from blocking forever behind a long stats poll.
            if (getStatsPollLock().tryLock(WAIT_FOR_STATS_POLL_LOCK_SECS, 
                    TimeUnit.SECONDS)) {
                try {
                    Assert.notNull(getStatsPollLatch(),
                            "Missing stats poll latch!");
                    // The latch must be fresh with a count of exactly 1; a reused or larger latch
                    // fails the job here.
                    Assert.isTrue(getStatsPollLatch().getCount() == 1,
                            "Stats poll latch count was not equal to 1!");

                    // Countdown prior to the work to free up waiting threads
                    getStatsPollLatch().countDown();
                    // Runs under the lock so it cannot overlap a regular stats poll.
                    getStatsPollService().doStatsPoll(
                        // Is it initial?
                        true,
                        context.getFireTime());
                } finally {
                    // Released in finally so a failing poll does not leave later polls waiting for
                    // the full timeout.
                    getStatsPollLock().unlock();
                }
            } else {
                logger.warn("Could not obtain lock to execute SQL statistics " +
                    "baseline. SQL statistics for this time period may be " +
                    "inaccurate.");
                // Drains the latch to zero so threads waiting for the baseline are not blocked
                // forever when it is skipped.
                while (getStatsPollLatch().getCount() > 0) {
                    getStatsPollLatch().countDown();
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed assertion, reaches the job listener as a
            // JobExecutionException.
            throw new JobExecutionException("StatsPollStartJob failed", e);
        }
    }
}
