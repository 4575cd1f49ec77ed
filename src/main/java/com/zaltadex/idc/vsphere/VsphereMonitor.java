/*
 * Manages one vSphere server's monitoring lifecycle. start resolves credentials, builds and tests
 * a fresh datasource, points the shared delegating datasource at it, opens a child Spring context
 * for that start, and starts the clock, events and metric managers plus the Quartz scheduler; stop
 * and destroy undo these. Failures go through logException, whose counters drive an exponential
 * backoff that isThrottled checks at the top of each start. A successful start schedules
 * clearFlags after the uptime threshold, and start, stop and command changes cancel that pending
 * job first. init and start do their work only when tryLock succeeds.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.monitor.AbstractMonitor;
import com.zaltadex.idc.monitor.MonitorState;
import com.zaltadex.idc.monitor.MonitoredObject;
import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.idc.vsphere.clock.VSphereServerClockMonitor;
import com.zaltadex.idc.vsphere.context.VsphereCyberArkContextConfig;
import com.zaltadex.idc.vsphere.datasource.VSphereConnectionUtils;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceFactory;
import com.zaltadex.idc.vsphere.datasource.VSphereDelegatingDatasource;
import com.zaltadex.idc.vsphere.events.VSphereEventsManager;
import com.zaltadex.idc.vsphere.job.VsphereMonitorClearFlagsJob;
import com.zaltadex.idc.vsphere.metrics.VSphereMetricCollectionManager;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.notifications.credentials.CyberArkNotificationService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.logging.LoggingUtils;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.SchedulerException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * This is the main class that manages metric collection for vSphere
 *
 */
public class VsphereMonitor extends AbstractMonitor {

    /**
     * Upper bound on the backoff from getThrottledMillis: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long MAX_THROTTLE_TIME = 12 * 60 * 60 * 1000;

    private VSphereDatasourceFactory vSphereDatasourceFactory;
    /**
     * Must be a VSphereDelegatingDatasource, because start casts it to swap in each newly tested
     * datasource. The same instance is registered in the child context and destroyed by
     * closeDataSource.
     */
    private VSphereDatasource vSphereDatasource;
    private VSphereMetricCollectionManager metricCollectionManager;
    private VSphereEventsManager eventsManager;
    private VSphereServerClockMonitor clockMonitor;
    private CredentialsInitializer credentialsInitializer;
    private CredentialsService credentialsService;
    private CyberArkNotificationService cyberArkNotificationService;

    /**
     * Child context built by startVsphereContext on each start; it is null whenever
     * stopVsphereContext has closed it.
     */
    private AnnotationConfigApplicationContext annotationConfigApplicationContext;

    /**
     * Root cause of the most recent failure; logException compares its message with the next
     * failure's message to detect repeats.
     */
    private Throwable lastException;
    /**
     * Consecutive failures since the last clearFlags; this count drives the throttle formula in
     * getThrottledMillis.
     */
    private long lastExceptionCount;
    private long lastExceptionTime;
    /**
     * Time of the last warn-level failure log, not of the last failure, so an identical error is
     * warned again once per threshold window counted from the previous warning.
     */
    private long duplicateExceptionLogTime;

    /**
     * Both flags are set by callers through the setters below and reset to false by clearFlags.
     */
    private boolean credentialsChanged;
    private boolean loginFailed;

    public void setDatasourceFactory(VSphereDatasourceFactory vSphereDatasourceFactory) {
        this.vSphereDatasourceFactory = vSphereDatasourceFactory;
    }

    public void setDatasource(VSphereDatasource vSphereDatasource) {
        this.vSphereDatasource = vSphereDatasource;
    }

    public void setMetricCollectionManager(VSphereMetricCollectionManager metricCollectionManager) {
        this.metricCollectionManager = metricCollectionManager;
    }

    public void setVsphereEventsManager(VSphereEventsManager eventsManager) {
        this.eventsManager = eventsManager;
    }

    public void setClockMonitor(VSphereServerClockMonitor clockMonitor) {
        this.clockMonitor = clockMonitor;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCyberArkNotificationService(CyberArkNotificationService cyberArkNotificationService) {
        this.cyberArkNotificationService = cyberArkNotificationService;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Logs at warn unless the root-cause message equals the previous one and the duplicate
     * threshold since the last warning hasn't elapsed. A null message on either side always counts
     * as new. Every call updates the counters, so even suppressed failures lengthen the backoff.
     */
    @Override
    public void logException(Throwable exception, String action) {
        boolean alertNow = true;
        Throwable rootCause = Utils.getRootCause(exception);
        String message = rootCause.getMessage();
        long now = System.currentTimeMillis();
        if (lastException != null) {
            String lastMessage = lastException.getMessage();
            if (lastMessage != null && lastMessage.equals(message)) {
                // The threshold parameter is compared directly with elapsed milliseconds.
                alertNow = now - duplicateExceptionLogTime > getDuplicateErrorLogThreshold();
            }
        }
        lastException = rootCause;
        lastExceptionTime = now;
        lastExceptionCount++;
        // A destroyed monitor only gets trace output.
        if (alertNow && !isDestroyed()) {
            duplicateExceptionLogTime = now;
            // The reported retry delay already includes this failure, because the counters were
            // updated just above.
            logger.warn("Monitor for vsphere server [{}] failed {} due to [{}].  Will attempt to retry every [{}] seconds...",
                    getName(), action, rootCause, getThrottledSecondsUntilNextRetry(), exception);
        } else {
            logger.trace("Monitor for vsphere server [{}] failed {} due to [{}].",
                         getName(), action, rootCause);
        }
    }

    @Override
    public String getLastExceptionMessage() {
        return (lastException != null ? lastException.getMessage() : null);
    }

    @Override
    public Date getLastExceptionTime() {
        // Zero means no failure since the last clearFlags and is reported as null.
        return (lastExceptionTime > 0L ? new Date(lastExceptionTime) : null);
    }

    @Override
    public long getLastExceptionCount() {
        return lastExceptionCount;
    }

    public String getServerType() {
        return getVsphereMonitorObject().getVsphereServer().getServerType().getDescription();
    }

    public int getDuplicateErrorLogThreshold() {
        return getVsphereMonitorObject().getParameter(Parameter.VSPHERE_MONITOR_DUPLICATE_ERROR_LOG_THRESHOLD).getInteger();
    }

    /**
     * Gives the remaining backoff in whole seconds, floored at zero. For example, 10 failures at
     * factor 1 give 480,000 ms, so 100,000 ms after the last error this returns 380.
     */
    public long getThrottledSecondsUntilNextRetry() {
        long result = 0L;
        if (lastExceptionCount > 0L && 0L < lastExceptionTime) {
            long timeSinceLastError = System.currentTimeMillis() - lastExceptionTime;
            long remainingThrottleTime = (getThrottledMillis() - timeSinceLastError);
            result = Math.max(0L, remainingThrottleTime / 1000L);
        }
        return result;
    }

    public long getThrottledMillis() {
        long result = 0L;
        if (0L < lastExceptionCount) {
            // The backoff steps up cubically every ten failures and is divided by the clamped
            // aggressiveness factor: counts 1–9 give 1 minute, 10–19 give 8 minutes and 20–29 give
            // 27 minutes. From 80 failures at factor 1 (9³ = 729 minutes) the 12-hour cap applies,
            // and factor 10 shortens 1 minute to 6 seconds.
            result = (long) (Math.pow(Math.floor(lastExceptionCount/10.0) + 1, 3) * 60000 / getConnectAggressivenessFactor()); // Base once per minute polling.
            if (result > MAX_THROTTLE_TIME) {
                result = MAX_THROTTLE_TIME;
            }
        }
        return result;
    }

    public int getConnectRetriesCutoff() {
        // The parameter is clamped to 10..1,000,000.
        return Math.min(Math.max(getVsphereMonitorObject().getParameter(Parameter.VSPHERE_MONITOR_CONNECT_RETRIES_CUTOFF).getInteger(), 10), 1000000);
    }

    /**
     * True while the time since the last failure is shorter than the current backoff; with no
     * recorded failure it is always false.
     */
    public boolean isThrottled() {
        boolean result = false;
        if (lastExceptionCount > 0L
                && 0L < lastExceptionTime
                && (System.currentTimeMillis() - lastExceptionTime) < getThrottledMillis()) {
            result = true;
        }
        return result;
    }

    public double getConnectAggressivenessFactor() {
        // Clamped to 0.1..10, so getThrottledMillis never divides by zero and the backoff scales
        // by at most 10× either way.
        return Math.min(Math.max(getVsphereMonitorObject().getParameter(Parameter.VSPHERE_MONITOR_CONNECT_AGGRESSIVENESS_FACTOR).getDouble(), 0.1), 10);
    }

    public long getThrottledSeconds() {
        return getThrottledMillis() / 1000L;
    }

    /**
     * Applies configuration changes in place. A changed command cancels any pending delayed reset
     * and clears the error counters at once, so the next start is not throttled by failures under
     * the old command.
     */
    @Override
    public void updateMonitoredObject(MonitoredObject updatedMonitoredObject) {
        try {
            // Resets the flags when the command changes
            MonitorObjectCommand prevCommand = getMonitoredObject().getCommand();
            if (prevCommand != null && !prevCommand.equals(updatedMonitoredObject.getCommand())) {
                cancelClearFlags();
                clearFlags();
            }

            // Updates the vsphere server
            getMonitoredObject().updateMonitoredObjectProperties(updatedMonitoredObject.getMonitoredObjectProperties());
            // The cast requires the update to be a VsphereMonitorObject. Any exception here,
            // including a failed cast, is only logged by the catch below, and the remaining steps
            // are skipped.
            getVsphereMonitorObject().updateMonitoredEntities(
                    ((VsphereMonitorObject) updatedMonitoredObject).getMonitoredEntities());

            // Update metric collection inventory
            if (isRunning()) {
                // The managers are touched only while running; otherwise start reads the new
                // entities from the monitored object.
                metricCollectionManager.setMonitoredEntities(
                        getVsphereMonitorObject().getMonitoredEntities());
            }

            // Immediately processes events
            if (isRunning()) {
                eventsManager.processLatestEvents(true, false);
            }

        } catch (Exception e) {
            logger.warn("Unable to update the monitored object: {}", e, e);
        }
    }

    @Override
    public void init() {
        // Does nothing when the lock is unavailable; each init replaces the job completion map
        // with a fresh concurrent map.
        if (tryLock()) {
            setState(MonitorState.INITIALIZING);
            try {
                logger.trace("Initializing monitor for vsphere server [{}]", getName());
                setLastJobCompletionDates(new ConcurrentHashMap<>());
                eventNotification(MonitorState.INITIALIZING);
            } finally {
                unlock();
            }
        }
    }

    @Override
    public void start() {
        // Any pending delayed clearFlags job is cancelled first, so it cannot reset the counters
        // during this attempt.
        cancelClearFlags();
        if (isDestroyed()) {
            logger.debug("This monitor instance already destroyed for vsphere server [{}] and cannot be started. You can safely ignore this message.",
                    getName());
        } else if (tryLock()) {
            try {
                // Returning here still releases the lock in finally. The trace message appears
                // only when the failure count is a multiple of ten (10, 20 and so on).
                if (isThrottled()) {
                    if (logger.isTraceEnabled() && 0 == lastExceptionCount % 10) {
                        logger.trace("Startup for vsphere server [{}] throttled due to too many consecutive errors.  Currently retrying every [{}] seconds...",
                                getName(), getThrottledSeconds());
                    }
                    return;
                }
                if (!isRunning()) {
                    logger.info("Starting monitor [{}]", getName());
                    setState(MonitorState.STARTING);
                    VsphereMonitorObject vsphereMonitorObject = getVsphereMonitorObject();
                    // Checks if credentials can be resolved without an exception - if not, then throws an exception
                    Credentials credentials = resolveCredentials(vsphereMonitorObject.getId().intValue(),
                            vsphereMonitorObject.getVsphereServer().getHost());

                    // new datasource created - test connection before connecting to data
                    VSphereDatasource newDatasource = vSphereDatasourceFactory.createDatasource(
                            vsphereMonitorObject.getVsphereServer(),
                            credentials.getUsername(),
                            credentials.getPassword());

                    // A failing test throws before the delegating datasource is pointed at the new
                    // one, and the catch below handles it like any other start failure.
                    VSphereConnectionUtils.testConnection(newDatasource);

                    // datasource OK.  Set the delegating datasource to use the new datasource.
                    ((VSphereDelegatingDatasource) vSphereDatasource).setTargetDatasource(newDatasource);
                    // The child context is built after the swap because it registers the
                    // delegating datasource as a bean.
                    startVsphereContext(vsphereMonitorObject.getVsphereServer());

                    // Calculates the offset to the server clock
                    clockMonitor.calculateTimeOffset();
                    eventsManager.startup(vsphereMonitorObject.getVsphereServer());
                    metricCollectionManager.startup(vsphereMonitorObject.getVsphereServer());
                    metricCollectionManager.setMonitoredEntities(vsphereMonitorObject.getMonitoredEntities());
                    // The scheduler starts only after the managers are set up; it is paused again
                    // on failure or stop.
                    getQuartzScheduler().start();
                    initializeJobCompletion();
                    setState(MonitorState.STARTED);
                    eventNotification(MonitorState.STARTED);
                    if (LoggingUtils.isDetailEnabled(VsphereMonitor.class)) {
                        LoggingUtils.logDetail(VsphereMonitor.class, "vsphere server [" + getName() + "] type of [" + vsphereMonitorObject.getVsphereServer().getServerType().getDescription() + "]"
                                + " version [" + vsphereMonitorObject.getVersion() + "]"
                                + " on host [" + vsphereMonitorObject.getVsphereServer().getHost() + "].");
                    }
                    logger.info("Monitor for vsphere server [{}] started.", getName());
                    // Error counters are cleared only after the uptime threshold (0..7200 s), so
                    // earlier failures keep counting toward the backoff until then; a threshold of
                    // 0 clears them at once.
                    clearFlags(getConnectUptimeThreshold());
                } else {
                    logger.debug("Monitor already started for vsphere server [{}]. You can safely ignore this message", getName());
                }
            } catch (Throwable e) {
                // Unable to start the monitor.
                setState(MonitorState.ERRORED);
                // Any Throwable leaves the monitor ERRORED, with the scheduler paused, the
                // datasource destroyed and the child context closed. logException then raises the
                // backoff for the next start.
                pauseScheduler(true);
                closeDataSource();
                stopVsphereContext();
                logException(e, "to start");
            } finally {
                unlock();
            }
        }
    }

    /**
     * With CyberArk enabled for vSphere, a lookup failure sends a failure notification and
     * rethrows so that start fails, while a success sends a success notification. Otherwise
     * credentials come straight from the service with no notification.
     */
    private Credentials resolveCredentials(long monitorId, String host) {
        boolean credentialsCyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);
        if (credentialsCyberArkEnabled) {
            Credentials credentials = null;
            try {
                credentials = credentialsService.getCredentials(monitorId);
            } catch (Exception e) {
                logger.error("The credentials for Vsphere could not be created. "
                        + "Make sure that CyberArk integration is properly established and "
                        + "CyberArk query for Vsphere host [{}] (id [{}]) is set up and resolves to valid credentials.",
                        host, monitorId, e);
                cyberArkNotificationService.notifyFailure(monitorId);
                throw e;
            }
            cyberArkNotificationService.notifySuccess(monitorId);
            return credentials;
        } else {
            return credentialsService.getCredentials(monitorId);
        }
    }

    /**
     * Closes any earlier child context first, then builds a new one under the monitor's
     * application context. The datasource, factory, server and id are registered as singletons
     * before refresh, so the beans of VsphereCyberArkContextConfig can use them.
     */
    private void startVsphereContext(VSphereServer vsphereServer) {
        logger.trace("startVsphereContext()");
        // Properly closing the previous context if exists
        stopVsphereContext();

        annotationConfigApplicationContext = new AnnotationConfigApplicationContext();
        annotationConfigApplicationContext.setParent(getApplicationContext());
        annotationConfigApplicationContext.register(VsphereCyberArkContextConfig.class);

        annotationConfigApplicationContext.getBeanFactory().registerSingleton("vsphereDatasource", vSphereDatasource);
        annotationConfigApplicationContext.getBeanFactory().registerSingleton("vSphereDatasourceFactory", vSphereDatasourceFactory);
        annotationConfigApplicationContext.getBeanFactory().registerSingleton("vsphereServer", vsphereServer);
        // The id is registered as a boxed Long.
        annotationConfigApplicationContext.getBeanFactory().registerSingleton("vsphereId", getVsphereMonitorObject().getId().longValue());

        annotationConfigApplicationContext.refresh();
        logger.trace("Vsphere context started.");
    }

    @Override
    public void stop() {
        // stop doesn't take the lock and runs even if the monitor never started; the managers are
        // shut down before the scheduler is paused and the datasource destroyed.
        cancelClearFlags();
        if (isDestroyed()) {
            logger.debug("This monitor instance already destroyed for vsphere server [{}] and cannot be stopped.  You can safely ignore this message.",
                    getName());
        } else {
            logger.info("Stopping monitor [{}]", getName());
            setState(MonitorState.STOPPING);
            metricCollectionManager.shutdown();
            eventsManager.shutdown();
            pauseScheduler(true);
            closeDataSource();
            stopVsphereContext();
            setState(MonitorState.STOPPED);
            eventNotification(MonitorState.STOPPED);
            // Sends a CyberArk success notification for this id on every stop, with no check of
            // whether CyberArk is enabled.
            cyberArkNotificationService.notifySuccess(getId().intValue());
            logger.info("Monitor for vsphere server [{}] stopped.", getName());
        }
    }

    private void stopVsphereContext() {
        logger.trace("stopVsphereContext()");
        if (annotationConfigApplicationContext != null) {
            annotationConfigApplicationContext.close();
            // Setting the field to null makes a second call a no-op.
            annotationConfigApplicationContext = null;
        }
    }


    @Override
    public void destroy() {
        // stop runs before the state becomes DESTROYED, because stop skips its shutdown once
        // isDestroyed() is true. Each later step has its own catch, so one failure doesn't prevent
        // the rest.
        logger.debug("Destroying monitor for vsphere server [{}]", getName());
        try {
            stop();
        } catch (Exception e) {
            logger.trace("Failed to stop monitor", e);
        }
        setState(MonitorState.DESTROYED);
        try {
            getQuartzScheduler().shutdown();
        } catch (Exception e) {
            logger.trace("Failed to shutdown scheduler", e);
        }
        try {
            getApplicationContext().close();
        } catch (Exception e) {
            logger.trace("Failed to close application context", e);
        }
        eventNotification(MonitorState.DESTROYED);
    }

    public boolean isLoginFailed() {
        return loginFailed;
    }

    public void setLoginFailed(boolean loginFailed) {
        this.loginFailed = loginFailed;
    }

    public boolean hasCredentialsChanged() {
        return credentialsChanged;
    }

    public void setCredentialsChanged(boolean credentialsChanged) {
        this.credentialsChanged = credentialsChanged;
    }

    public int getConnectUptimeThreshold() {
        // Clamped to 0..7200 seconds (two hours).
        return Math.min(Math.max(getVsphereMonitorObject().getParameter(Parameter.VSPHERE_MONITOR_CONNECT_UPTIME_THRESHOLD).getInteger(), 0), 60*60*2);
    }

    //-----------------------------------------------------------------------
    // Property Accessors
    //-----------------------------------------------------------------------

    public VSphereDatasource getvSphereDatasource() {
        return vSphereDatasource;
    }

    //-----------------------------------------------------------------------
    // SmartLifecycle Accessors
    //-----------------------------------------------------------------------

    public int getPhase() {
        return Integer.MIN_VALUE;
    }

    public boolean isAutoStartup() {
        return false;
    }

    public void stop(Runnable callback) {
        // Intentionally does nothing.
    }

    @Override
    public void clearFlags() {
        // Resets both flags and all failure counters, which makes isThrottled false and the
        // backoff zero until the next failure.
        setLoginFailed(false);
        setCredentialsChanged(false);
        lastExceptionCount = 0L;
        lastExceptionTime = 0L;
        lastException = null;
    }

    public void clearFlags(int delaySeconds) throws SchedulerException {
        // A positive delay hands the reset to a Quartz job in this monitor's job group; zero or a
        // negative value resets at once.
        if (delaySeconds > 0) {
            VsphereMonitorClearFlagsJob.scheduleJob(getQuartzScheduler(), getMonitorJobGroup(), this, delaySeconds);
        } else {
            clearFlags();
        }
    }

    /**
     * Tries to cancel scheduled job clearing temporary flags.
     */
    public void cancelClearFlags() {
        VsphereMonitorClearFlagsJob.cancelJob(getQuartzScheduler(), getMonitorJobGroup(), this);
    }

    @Override
    public void eventNotification(MonitorState state) {
        VsphereMonitorEvent monitorEvent = new VsphereMonitorEvent(this, state);
        // Published through the application event publisher with this monitor as the source.
        getApplicationEventPublisher().publishEvent(monitorEvent);
    }

    private void closeDataSource() {
        // Only runtime exceptions are caught, and they are logged at debug.
        try {
            if (vSphereDatasource != null) {
                vSphereDatasource.destroy();
            }
        } catch (RuntimeException e) {
            logger.debug("Could not close monitored vsphere server data source", e);
        }
    }

    private VsphereMonitorObject getVsphereMonitorObject() {
        return (VsphereMonitorObject)getMonitoredObject();
    }

}
