package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.ignite.common.executors.NamedDaemonThreadFactory;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to run a set of jobs on a fixed sized thread pool
 *
 */
public abstract class AbstractJobManager<T> implements IDCListener, Runnable {
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    // Maximum number of threads at any point of time
    protected int poolSize;

    // whether this component is in stopped state, @see IDCListener
    // while shut down, new additions to the queue are skipped
    // and existing objects are removed from the queue to free up memory
    protected volatile boolean shutdown;

    // a list of jobs that has been queued to execution queue
    // and the jobs has not finished execution
    protected final List<T> runningJobs = new ArrayList<>();


    /**
     * Guards runningJobs and makes the queue and running checks in shouldAddToQueue one atomic
     * step.
     */
    protected final ReentrantLock listLock = new ReentrantLock();

    // queue used to hold jobs
    protected final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

    // the executor service that runs the jobs
    protected ExecutorService executorService;

    // the time after which the executor stats may be logged again
    // the stats are logged if this property is NULL or if this time is before now()
    protected Instant executorInfoLastLoggedTime;

    protected void init() {
        // clear queue and running jobs list
        queue.clear();
        // Taken under listLock, so workers still adding or removing do not corrupt the list.
        clearRunningJobsList();

        // init executor service
        String threadBasePrefix = this.getClass().getSimpleName();
        NamedDaemonThreadFactory executorThreadFactory = new NamedDaemonThreadFactory(threadBasePrefix, false);
        // Threads are daemons, so they do not keep the JVM alive.
        executorService = Executors.newFixedThreadPool(poolSize, executorThreadFactory);

        // start thread that loads jobs from queue, and submit them to executorService for execution
        new Thread(this, threadBasePrefix + "-Main").start();

        // start listening to IDC state change
        IDCStateProviderService.addChangedStateListener(this);

        // Cleared only after the main thread and executor exist, so shouldAddToQueue refuses jobs
        // until setup is done.
        shutdown = false;
    }

    protected void shutDown() {
        // Repeated calls do nothing, so a STOPPED event after an explicit shutdown does not fail.
        if (!shutdown) {
            LOGGER.info("{}.shutDown()", getClass().getSimpleName());

            // stop listening to IDC state change
            IDCStateProviderService.removeChangedStateListener(this);

            // clear queue
            queue.clear();

            // shut down executor service
            executorService.shutdownNow();

            shutdown = true;
        }
    }

    protected void addToRunningJobsList(T job) {
        listLock.lock();
        try {
            runningJobs.add(job);
        } finally {
            listLock.unlock();
        }
    }

    protected void removeFromRunningJobsList(T job) {
        listLock.lock();
        try {
            runningJobs.remove(job);
        } finally {
            listLock.unlock();
        }
    }

    protected void clearRunningJobsList() {
        listLock.lock();
        try {
            runningJobs.clear();
        } finally {
            listLock.unlock();
        }
    }

    /**
     * @param mdp the monitored database to check
     * @return true if
     *  1) shutdown is false
     *  2) queue does not contain the monitored database
     *  3) runningJobs does not contain the monitored database
     */
    protected boolean shouldAddToQueue(MonitoredDatabaseProperties mdp) {
        listLock.lock();
        try {
            boolean result = false;

            if (!shutdown) {
                // Both collections are checked so the same database is never queued twice or
                // queued while its job still runs.
                if (!queue.contains(mdp)) {
                    if (!runningJobs.contains(mdp)) {
                        result = true;
                    }
                }
            }
            LOGGER.trace("shouldAddToQueue({}): {} => shutdown({}), in queue({}), is running({})", mdp.getId(),
                    result, shutdown, queue.contains(mdp), runningJobs.contains(mdp));

            return result;
        } finally {
            listLock.unlock();
        }
    }

    protected void logExecutorStats() {
        if (LOGGER.isTraceEnabled()) {
            boolean isOkToLog = false;

            // The lock is on the class object, so all instances of one subclass share it for this
            // timestamp.
            synchronized (this.getClass()) {
                // log if
                // 1) expiration not set, or
                // 2) expire time has passed
                if (executorInfoLastLoggedTime == null
                        || executorInfoLastLoggedTime.isBefore(Instant.now())) {
                    isOkToLog = true;
                    // Logging is rate-limited to once every 30 minutes, for example 10:00 then
                    // next at 10:30.
                    executorInfoLastLoggedTime = Instant.now();

                    int logIntervalMin = 30;
                    executorInfoLastLoggedTime = executorInfoLastLoggedTime.plus(Duration.ofMinutes(logIntervalMin));
                }
            }

            if (isOkToLog) {
                List<Object> args = new ArrayList<>();

                StringBuilder template = new StringBuilder();
                template.append("ExecutorService isShutdown: {}, isTerminated: {}");
                args.add(executorService.isShutdown());
                args.add(executorService.isTerminated());

                if (executorService instanceof ThreadPoolExecutor) {
                    template.append(", activeTaskCount: {}, completedTaskCount: {}, totalTaskCount: {}");
                    args.add(((ThreadPoolExecutor) executorService).getActiveCount());
                    args.add(((ThreadPoolExecutor) executorService).getCompletedTaskCount());
                    args.add(((ThreadPoolExecutor) executorService).getTaskCount());
                }

                LOGGER.trace(template.toString(), args.toArray());
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // IDCListener methods

    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState) {
        if (oldState == newState) {
            return;
        }

        LOGGER.trace("{}idcStateChanged from {} to {}", this.getClass().getSimpleName(), oldState, newState);

        // Only STARTED and STOPPED act; all other states are ignored.
        if (IDCState.STARTED == newState) {
            if (shutdown) {
                // restart: if we're currently shut down, and state is STARTED, that means we need to
                // start running jobs
                this.init();
            }
        } else if (IDCState.STOPPED == newState) {
            if (!shutdown) {
                // shutdown
                try {
                    this.shutDown();
                } catch (Exception e) {
                    LOGGER.error("Error occurred shutting down during shutdown.");
                }
            }
        }
    }
}
