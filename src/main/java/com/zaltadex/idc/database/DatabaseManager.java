/*
 * Keeps one DatabaseMonitor per database id and brings the set of monitors in line with a list of
 * database properties: updateDatabaseMonitors creates missing monitors, starts, stops or destroys
 * existing ones by run flag, license and health, and destroys monitors whose id is no longer
 * listed. Start, stop and destroy are not run inline but scheduled as Quartz lifecycle jobs; the
 * monitors then report back through the DatabaseMonitorListener callbacks, which add to or remove
 * from the shared map and set the status. A repoint event only flags an id, and the next update
 * pass destroys that monitor. start must be called to receive repoint events, and shutdown
 * destroys all monitors in parallel and empties the map.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.job.DatabaseMonitorLifecycleJob;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.executors.NamedDaemonThreadFactory;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.JobTracker;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper;
import com.zaltadex.ignite.license.service.LicenseStateService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.VisibleForTesting;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.Assert;

public class DatabaseManager implements DatabaseManagerMBean, DatabaseMonitorListener, DatabaseRegistrationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);

    private DatabaseMonitorFactory databaseMonitorFactory;
    private Scheduler quartzScheduler;
    private LicenseStateService licenseStateService;
    /**
     * Monitors keyed by database id; entries are added by databaseMonitorInited and removed by the
     * aborted and destroyed callbacks, on a failed add, and on shutdown.
     */
    private final Map<Integer, DatabaseMonitor> databaseMonitorMap = new ConcurrentHashMap<Integer, DatabaseMonitor>();

    /**
     * Ids flagged by databaseRepointed; updateDatabaseMonitors destroys their monitors, and the id
     * leaves this set only when databaseMonitorDestroyed runs or on shutdown.
     */
    private final Set<Integer> monitorsFlaggedForDestruction = Collections.synchronizedSet(new HashSet<Integer>());

    public void start() {
        LOGGER.trace("DatabaseManager start");
        // Without this registration databaseRepointed is never called, so repointed databases
        // would keep their old monitor.
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    @Override
    public synchronized void shutdown() {
        LOGGER.trace("DatabaseManager shutdown");
        // Pending repoint flags are dropped because every monitor is destroyed below anyway.
        monitorsFlaggedForDestruction.clear();

        final NamedDaemonThreadFactory threadFactory = new NamedDaemonThreadFactory();
        threadFactory.setBaseThreadName("shutdown");
        final int monitorCount = databaseMonitorMap.size();
        // One thread per monitor, capped at 20, with at least one: 0 monitors gives 1 thread, 5
        // gives 5, 50 gives 20.
        int threadCount = monitorCount == 0 ? 1 : Math.min(monitorCount, 20);
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount, threadFactory);

        try {
            long totalStartTime = System.currentTimeMillis();
            // Each CallableShutdown counts this tracker's latch down in its finally block, so a
            // destroy that throws still counts toward completion.
            final JobTracker<Long> jobTracker = new JobTracker<>(databaseMonitorMap.size());

            for (final DatabaseMonitor databaseMonitor : databaseMonitorMap.values()) {
                jobTracker.add(executorService.submit(new CallableShutdown(databaseMonitor, jobTracker.getCountDownLatch())));
            }

            jobTracker.logErrors("DatabaseMonitor.destroy()");

            // Waits up to getTimeout() for the destroy tasks; the returned times can be fewer than
            // monitorCount, which the trace log below reports.
            final List<Long> threadTimes = jobTracker.getProcessedData(getTimeout());
            // The map is emptied whether or not every destroy finished within the timeout.
            databaseMonitorMap.clear();

            if (LOGGER.isTraceEnabled()) {
                if (threadTimes.size() == monitorCount) {
                    LOGGER.trace("Destroyed all the database monitors.");
                } else {
                    LOGGER.trace("Destroyed {} of the {} database monitors.", threadTimes.size(), monitorCount);
                }

                long totalThreadTime = 0;
                for (Long time : threadTimes) {
                    totalThreadTime += time;
                }
                LOGGER.trace("Total elapsed Time: {}", (System.currentTimeMillis() - totalStartTime));
                LOGGER.trace("Total Thread Time:  {}", totalThreadTime);
            }
        } finally {
            // Stops the pool from taking new tasks; destroys still running are not interrupted.
            executorService.shutdown();
        }
    }

    public void setDatabaseMonitorFactory(DatabaseMonitorFactory databaseMonitorFactory) {
        this.databaseMonitorFactory = databaseMonitorFactory;
    }

    public Scheduler getQuartzScheduler() {
        return quartzScheduler;
    }

    public void setQuartzScheduler(Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }

    public void setLicenseStateService(LicenseStateService licenseStateService) {
        this.licenseStateService = licenseStateService;
    }

    public DatabaseMonitor getDatabaseMonitorByID(Integer databaseID) {
        return databaseMonitorMap.get(databaseID);
    }

    public DatabaseMonitor[] getDatabaseMonitors() {
        DatabaseMonitor[] retMonitors = new DatabaseMonitor[databaseMonitorMap.size()];
        databaseMonitorMap.values().toArray(retMonitors);
        return retMonitors;
    }

    public boolean containsDatabaseMonitors() {
        return !databaseMonitorMap.isEmpty();
    }

    public void updateDatabaseMonitors(List<MonitoredDatabaseProperties> databasesForUpdate) {
        for (MonitoredDatabaseProperties properties : databasesForUpdate) {
            try {
                // Tags every log line of this iteration with the database name; the finally block
                // clears it so the tag does not leak into the next database or the caller.
                MDC.clear();
                MDC.put("name", properties.getName());
                DatabaseMonitor monitor = getDatabaseMonitorByID(properties.getId());
                if (monitor != null) {
                    // Check if this monitor is marked for destruction (e.g. Repoint)
                    if (monitorsFlaggedForDestruction.contains(monitor.getDatabaseId())) {
                        // Destroy is requested on every pass while the id stays flagged; the flag
                        // is removed only once the destroyed callback runs.
                        destroyDatabaseMonitor(monitor);
                    } else {
                        monitor.updateMonitoredDatabaseProperties(properties);
                        if (properties.isMonitorSetToRun()) {
                            if (monitor.isRunning()) {
                                // The license was lost while running, so a stop job is scheduled.
                                if (!isLicensed(properties)) {
                                    stopDatabaseMonitor(monitor);
                                }

                                // After the destroy completes, the id has no monitor, so the next
                                // pass with the same properties reaches addDatabaseMonitor and
                                // recreates it, which is the retry.
                                if (!monitor.isHealthy()) {
                                    LOGGER.warn("Stopping monitor for database [{}] because one or more jobs are not running.  Attemtping to retry...", properties.getName(), new Exception());
                                    destroyDatabaseMonitor(monitor);
                                }
                            } else {
                                // Start is also allowed when the license cannot yet be judged
                                // because the database type needs edition info that is not there
                                // yet.
                                if (isLicensed(properties) || skipLicenseCheck(properties)) {
                                    // Replaces a stale NO_LICENSE with STOPPED before the start
                                    // job is scheduled.
                                    if (isLicensed(properties) && (properties.getStatus() == DatabaseStatus.NO_LICENSE)) {
                                        monitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.STOPPED);
                                    }

                                    startDatabaseMonitor(monitor);
                                } else {
                                    // Writes NO_LICENSE only when it is not already set, so
                                    // repeated passes do not rewrite the same status.
                                    if (properties.getStatus() != DatabaseStatus.NO_LICENSE) {
                                        monitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.NO_LICENSE);
                                    }
                                }
                            }
                        } else {
                            // Stop monitors that are running, starting or errored; otherwise only sync the license status
                            if (monitor.isRunning() || monitor.isStarting() || monitor.isErrored()) {
                                stopDatabaseMonitor(monitor);
                            } else if (isLicensed(properties) || properties.getStatus() == DatabaseStatus.NO_LICENSE) {
                                if (isLicensed(properties) && (properties.getStatus() == DatabaseStatus.NO_LICENSE)) {
                                    monitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.STOPPED);
                                }
                            } else {
                                monitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.NO_LICENSE);
                            }
                        }
                    }
                } else {
                    // No monitor exists for this id yet, so one is created and possibly started.
                    addDatabaseMonitor(properties);
                }
            } finally {
                MDC.clear();
            }
        }

        // Second pass: any monitor whose id is missing from the list is destroyed, e.g. monitors
        // 1, 2, 3 with properties for 1 and 3 destroys 2. Iterating ConcurrentHashMap values does
        // not throw if callbacks remove entries meanwhile.
        for (DatabaseMonitor monitor : databaseMonitorMap.values()) {
            boolean found = false;
            for (MonitoredDatabaseProperties dbProps : databasesForUpdate) {
                int databaseID = dbProps.getId();
                if (monitor.getDatabaseId().intValue() == databaseID) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                destroyDatabaseMonitor(monitor);
            }
        }
    }

    //
    // Implements DatabaseMonitorListener
    //

    @Override
    public void databaseMonitorInited(final DatabaseMonitor databaseMonitor) {
        // put the new DatabaseMonitor and make sure there wasn't already one in the map
        Assert.state(databaseMonitorMap.put(databaseMonitor.getDatabaseId(), databaseMonitor) == null,
                "Internal error: created new monitor when one already in the map.");
    }

    @Override
    public void databaseMonitorAborted(final DatabaseMonitor databaseMonitor) {
        // Removes without the assertion used on destroy, so an abort for an id that never reached
        // the map is tolerated.
        databaseMonitorMap.remove(databaseMonitor.getDatabaseId());
    }

    @Override
    public void databaseMonitorDestroyed(final DatabaseMonitor databaseMonitor) {
        // Clearing the repoint flag here lets a monitor recreated for the same id run instead of
        // being destroyed again.
        monitorsFlaggedForDestruction.remove(databaseMonitor.getDatabaseId());

        // make sure there WAS already one in the map
        Assert.state(databaseMonitorMap.remove(databaseMonitor.getDatabaseId()) != null,
                "Internal error: destroyed a monitor that was not in the map.");
    }

    @Override
    public void databaseMonitorStarted(final DatabaseMonitor databaseMonitor) {
        databaseMonitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.STARTED);
    }

    @Override
    public void databaseMonitorStopped(final DatabaseMonitor databaseMonitor) {
        // The stopped status reflects the license state at the moment of stopping.
        if (isLicensed(databaseMonitor.getMonitoredDatabaseProperties())) {
            databaseMonitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.STOPPED);
        } else {
            databaseMonitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.NO_LICENSE);
        }
    }

    //
    // Implements DatabaseManagerMBean
    //

    @Override
    public void destroyDatabaseMonitor(final Integer databaseId) {
        // These management entry points ignore ids with no monitor.
        final DatabaseMonitor databaseMonitor = getDatabaseMonitorByID((databaseId));
        if (databaseMonitor != null) {
            destroyDatabaseMonitor(databaseMonitor);
        }
    }

    @Override
    public void startDatabaseMonitor(final Integer databaseId) {
        final DatabaseMonitor databaseMonitor = getDatabaseMonitorByID(databaseId);
        if (databaseMonitor != null) {
            startDatabaseMonitor(databaseMonitor);
        }
    }

    @Override
    public void stopDatabaseMonitor(final Integer databaseId) {
        final DatabaseMonitor databaseMonitor = getDatabaseMonitorByID(databaseId);
        if (databaseMonitor != null) {
            stopDatabaseMonitor(databaseMonitor);
        }
    }

    //
    // Private methods supporting DatabaseManagerMBean, but can be used locally
    //

    private void destroyDatabaseMonitor(final DatabaseMonitor databaseMonitor) {
        // Destroy skips the lock and the duplicate-job check, so it is scheduled even while a
        // start or stop job is pending or the monitor is locked.
        scheduleDatabaseMonitorLifecycleJobNoWait(databaseMonitor, "destroy");
    }

    private void startDatabaseMonitor(final DatabaseMonitor databaseMonitor) {
        scheduleDatabaseMonitorLifecycleJob(databaseMonitor, "start");
    }

    private void stopDatabaseMonitor(final DatabaseMonitor databaseMonitor) {
        scheduleDatabaseMonitorLifecycleJob(databaseMonitor, "stop");
    }

    /**
     * Schedules a lifecycle job. This only happens if the job is not already scheduled
     * and no other thread holds the lock of the same monitor.
     */
    @VisibleForTesting
    void scheduleDatabaseMonitorLifecycleJob(final DatabaseMonitor databaseMonitor, final String jobType) {
        // The per-monitor job name is what jobScheduledOrExecuting matches against.
        final String jobName = DatabaseMonitorLifecycleJob.getJobName(databaseMonitor);

        // Non-blocking: if another thread holds this monitor's lock, the request is dropped
        // without logging, and a later update pass may ask again.
        if (databaseMonitor.tryLock()) {
            try {
                // The check and the scheduling happen under the monitor's lock, so two callers
                // cannot both schedule a job for it.
                if (!jobScheduledOrExecuting(jobName)) {
                    scheduleDatabaseMonitorLifecycleJobNoWait(databaseMonitor, jobType);
                } else {
                    LOGGER.trace("Job {} for monitor [{}] is already scheduled or being executed.", jobName, databaseMonitor.getName());
                }
            } catch (Exception e) {
                // Scheduler errors, such as from listing job keys, are logged at debug level and
                // not passed to the caller.
                LOGGER.debug("Unable to schedule {} job for monitor [{}]", jobType, databaseMonitor.getName(), e);
            } finally {
                databaseMonitor.unlock();
            }
        }
    }

    private boolean jobScheduledOrExecuting(final String jobName) throws SchedulerException {
        // Any job with this monitor's name in the lifecycle group blocks a new one, whatever its
        // type, so a pending stop blocks a start.
        final Set<JobKey> jobKeys = quartzScheduler.getJobKeys(GroupMatcher.jobGroupEquals("DatabaseMonitorLifecycleJobGroup"));
        for (JobKey jobKey : jobKeys) {
            if (jobKey.getName().equals(jobName)) {
                return true;
            }
        }
        return false;
    }

    private void scheduleDatabaseMonitorLifecycleJobNoWait(DatabaseMonitor databaseMonitor, String jobType) {
        LOGGER.trace("Scheduling {} job for monitor [{}]", jobType, databaseMonitor.getName());
        try {
            // Failures are only logged at debug level; callers get no signal that nothing was
            // scheduled.
            DatabaseMonitorLifecycleJob.scheduleJob(quartzScheduler, databaseMonitor, jobType);
        } catch (Exception e) {
            LOGGER.debug("Unable to schedule {} job for monitor [{}]", jobType, databaseMonitor.getName(), e);
        }
    }

    /**
     * Creates a new DatabaseMonitor for the given properties, unless one is already registered,
     * and starts it if it is licensed and set to run.
     *
     * @return true if the monitor was created
     */
    private synchronized boolean addDatabaseMonitor(MonitoredDatabaseProperties databaseProperties) {
        // Guards against creating a second monitor for an id that already has one.
        if (! this.databaseMonitorMap.containsKey(databaseProperties.getId())) {
            try {
                LOGGER.trace("Adding Database {} to application", databaseProperties.getName());
                // The created monitor is not put into the map here; the map entry comes from
                // databaseMonitorInited.
                DatabaseMonitor databaseMonitor = databaseMonitorFactory.createDatabaseMonitor(databaseProperties);
                // Same license rule as the update path: licensed, or edition info not yet
                // available.
                if (isLicensed(databaseProperties) || skipLicenseCheck(databaseProperties)) {
                    databaseMonitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.STOPPED);

                    if (databaseProperties.isMonitorSetToRun()) {
                        startDatabaseMonitor(databaseMonitor);
                    }
                } else {
                    databaseMonitor.getMonitoredDatabaseProperties().updateStatus(DatabaseStatus.NO_LICENSE);
                }

                // Returns true once the monitor exists, even if it was not started because it is
                // not set to run.
                return true;
            } catch (Exception e) {
                LOGGER.error("Error adding database", e);
                // Drops any entry already registered for this id, so the next update pass can try
                // to create it again.
                databaseMonitorMap.remove(databaseProperties.getId());
            }
        } else {
            LOGGER.warn("Attempt to add database {} when already registered", databaseProperties.getName());
        }

        return false;
    }

    private boolean isLicensed(MonitoredDatabasePropertyProvider propertyProvider) {
        // True only when the license state allows performance monitoring for this database.
        return licenseStateService.getDatabaseLicenseStatus(propertyProvider).getLicenseState().isLicensedForPerformance();
    }

    private boolean skipLicenseCheck(MonitoredDatabaseProperties databaseProperties) {
        // True when the database type requires an edition but none is known yet, e.g. a type that
        // needs edition info that has not arrived, so the monitor may run until it can be checked.
        return DatabaseEditionMapper.requiresEdition(databaseProperties.getDatabaseType())
                && !databaseProperties.hasEditionInfo();
    }

	//
	// Implements DatabaseRegistrationListener
	//

    @Override
    public void databaseRepointed(final Integer databaseId, final DatabaseConnectionData oldConnectionData,
                                  final DatabaseConnectionData newConnectionData) {
        LOGGER.info("Marking DatabaseMonitor [id={}] for destruction due to repoint", databaseId);
        // Only flags the id; the next updateDatabaseMonitors pass destroys the monitor, and once
        // it is gone a later pass recreates it from the new properties.
        monitorsFlaggedForDestruction.add(databaseId);
    }

    @Override
    public void databaseRegistered(final Integer databaseId) {
        // No-op
    }

    @Override
    public void databaseUnregistrationPending(final Integer databaseId) {
        // No-op
    }

    @Override
    public void databaseUnregistered(final Integer databaseId) {
        // No-op
    }

    //
    // Callable classes
    //

    private class CallableShutdown implements Callable<Long> {
        private DatabaseMonitor monitor;

        private final CountDownLatch countDownLatch;

        CallableShutdown(final DatabaseMonitor monitor, final CountDownLatch countDownLatch) {
            this.monitor = monitor;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public Long call() {
            // The elapsed milliseconds returned here are summed by shutdown for its trace log.
            final long threadStartTime = System.currentTimeMillis();
            MDC.clear();
            MDC.put("name", monitor.getName());
            try {
                monitor.destroy();
            } catch (Throwable e) {
                LOGGER.trace("Exception occurred destroying monitor for database [{}].  You can safely ignore this error.", monitor.getName(), e);
            } finally {
                MDC.clear();
                // Counting down in finally means the latch reaches zero even when destroy throws.
                countDownLatch.countDown();
            }
            return System.currentTimeMillis() - threadStartTime;
        }
    }

    /**
     * Shutdown timeout in milliseconds, read from a system property in seconds.
     * Default is 300 seconds.
     */
    private long getTimeout() {
        // Value is in seconds: "30" gives 30000 ms, while a blank or non-numeric value falls back
        // to 300000 ms.
        final String value = System.getProperty("com.zaltadex.idc.database.shutdown.timeout.seconds");
        if (StringUtils.hasText(value) && StringUtils.isLong(value)) {
            return Long.parseLong(value) * 1000;
        }
        return 300000;
    }

}
