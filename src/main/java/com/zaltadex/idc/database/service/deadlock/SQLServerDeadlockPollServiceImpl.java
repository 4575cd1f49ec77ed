package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.domain.Deadlock;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.zaltadex.idc.database.service.deadlock.dao.SQLServerDeadlockDao;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.ApplicationListener;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Implementation of {@link com.zaltadex.idc.database.service.deadlock.DeadlockPollService} service interface, for
 * Microsoft SQL Server databases.
 */

public class SQLServerDeadlockPollServiceImpl extends AbstractDeadlockPollService implements ParameterChangeListener,
        ApplicationListener<DatabaseMonitorStateEvent> {

    private SQLServerDeadlockDao sqlServerDeadlockDao;

    /**
     * States whether the service should be re-initialized on the next poll run.
     */
    private boolean initializeOnNextPollRun;

    /**
     * Deadlock polling context data. This state includes static (immutable) properties.
     */
    private ExtendedEventsSessionState eesState;

    /**
     * The number of rows returned in the result set that contains DatabaseIds from the deadlock target.
     * Copied from {@link Parameter#DEADLOCK_POLL_SQL_SERVER_EXAMINED_DB_RESOURCE_COUNT} parameter.
     */
    private int dbIdResourceCount;

    /**
     * Deadlock polling query. This query is constructed with optional fake from clause and the results of this query
     * need to be limited and/or filtered using the deadlock poll query parameter prepared statement setter.
     * <p>
     * Null before deadlock polling was initialized.
     */
    private String deadlockPollQuery;

    /**
     * Optional replacement of the from clause of the deadlock poll query, read from the parameters on init.
     */
    private String fakeFromClause;

    /**
     * Tracks the max date_time value of all deadlocks processed during the polling.
     */
    private final MaxSeenDeadlockTimestampTracker maxSeenDeadlockTimestampTracker
            = new MaxSeenDeadlockTimestampTracker();

    public SQLServerDeadlockPollServiceImpl() {
        registerLifecycleListener(maxSeenDeadlockTimestampTracker);
        registerLifecycleListener(new PeriodicSessionHealthChecker());
        registerLifecycleListener(new RingBufferHydrationDetector());
        registerLifecycleListener(new TargetRolloverDetector());
        registerLifecycleListener(new DeadlockOutsideMonitoredPeriodRejector());
        registerLifecycleListener(new NoVictimRejector());
    }

    /**
     * Initialization of DB parameters; the EES session is initialized on the next poll run.
     */
    @Override
    public void init() throws Exception {
        super.init();

        this.dbIdResourceCount = getDbIDResourceCount();
        this.fakeFromClause = getDeadlockPollFakeFromClause();
        this.initializeOnNextPollRun = true;
    }

    @Override
    public long doDeadlockPoll() {

        // Initialize the service on poll runs until the initialization succeeds. The initialization is skipped
        // while polling is disabled.

        if (initializeOnNextPollRun && isDeadlockPollEnabled() && initializeInternal()) {
            initializeOnNextPollRun = false;
        }

        // The base poll runs even when initialization failed or was skipped.
        return super.doDeadlockPoll();
    }

    /**
     * Initialize Extended Event session state and local properties required for polling. If session is valid
     * successfully create dead lock poll query.
     */
    private boolean initializeInternal() {

        final boolean initializeExtendedEventSession = initializeExtendedEventSession();

        if (initializeExtendedEventSession) {
            // eesState is configured during EES initialization
            deadlockPollQuery = getDeadlockPollQuery(fakeFromClause);
        }

        return initializeExtendedEventSession;
    }

    @Override
    public void onDatabaseParameterChange(Integer databaseId, Parameter parameter, ParameterValue value) {

        // Parameter changes are ignored unless the monitored database is started.
        if (DatabaseStatus.STARTED == getMonitoredDatabaseProperties().getStatus()) {
            // Polling is re-initialized only when it is switched on, and only for this service's
            // own database.
            if (Parameter.DEADLOCK_POLL_ENABLED == parameter && value.getBoolean() && databaseId.equals(getDatabaseId())) {
                reinitializeOnNextPollRun();
            }
        }
    }

    @Override
    public void onRepositoryParameterChange(Parameter parameter, ParameterValue value) {

        if (DatabaseStatus.STARTED == getMonitoredDatabaseProperties().getStatus()) {
            // Repository-level enabling applies to every database, so no database id check is
            // needed.
            if (Parameter.DEADLOCK_POLL_ENABLED == parameter && value.getBoolean()) {
                reinitializeOnNextPollRun();
            }
        }
    }

    @Override
    public void onVsphereParameterChange(
            Integer vsphereId,
            Parameter parameter,
            ParameterValue value) {

        // ignore vSphere parameter changes.

    }

    @Override
    public void onApplicationEvent(DatabaseMonitorStateEvent event) {

        if (event.isStarted()) {
            // The listener is registered only for versions that support deadlocks; removal on stop
            // runs regardless, so it may target a listener that was never added.
            if (versionSupportsDeadlocks()) {
                parameterService.addParameterChangeListener(this);
            }
        } else if (event.isStopped() || event.isDestroyed() || event.isErrored()) {
            parameterService.removeParameterChangeListener(this);
        }
    }

    /*
     *  Deadlock Poll specific code, implementation of DeadlockPollService
     */

    /**
     * Initialize or re-initialize the state needed for a successful execution of the poll by:
     * - finding the session state for the configured session name (get state from db)
     * - processing the EES state and error state
     * <p>
     * If the configured session name is the default one and such session doesn't exist, the default Extended Events
     * Session is created and started.
     * <p>
     * If the session state of the found Extended Event Session is invalid an error is set. A warning message of a
     * valid session is only logged.
     *
     * @return TRUE if initialization is successful; FALSE if initialization fails
     */
    private boolean initializeExtendedEventSession() {
        // This is the name that is configured by user, so it can be null, default, or user defined.
        String extendedEventsSessionName = getExtendedEventsSessionName();
        boolean isDefaultSessionName = getDefaultExtendedEventsSessionName().equals(extendedEventsSessionName);
        int maxMemorySizeOfDefaultExtendedEventsSessionKB = getMaxMemorySizeOfDefaultExtendedEventsSessionKB();

        String errorMessage = null;
        DataAccessException failure = null;

        try {
            boolean sessionCreated = false;
            // Cleared first so that, if the lookup throws, no state from an earlier session
            // survives.
            eesState = null;
            // first search for a session that already exists from a previous monitor, with a user defined name,
            // or a default name with unknown arguments/params
            eesState = sqlServerDeadlockDao.getExtendedEventsSessionState(extendedEventsSessionName, getDatabaseType(),
                    getExtendedEventSessionPreferredTarget());
            // A null state skips all checks and is treated as an error below.
            if (eesState != null && !eesState.isOk()) {
                // A missing session is only created when the configured name equals the default
                // name; a missing user-defined session ends in an error.
                if (!eesState.sessionExists() && isDefaultSessionName) {
                    // create the default session on this db
                    sqlServerDeadlockDao.createAndStartExtendedEventsSession(
                            extendedEventsSessionName,
                            maxMemorySizeOfDefaultExtendedEventsSessionKB,
                            getDatabaseVersion());
                    sessionCreated = true;
                    // search for it again to validate it was created
                    eesState = sqlServerDeadlockDao.getExtendedEventsSessionState(extendedEventsSessionName,
                            getDatabaseType(), getExtendedEventSessionPreferredTarget());
                }
                // After a create, this checks the state re-read from the database, not the state
                // before the create.
                if (!eesState.isOk()) {
                    // if you could not create the default session, or the default session with unknown
                    // arguments/params is not Ok, or a user defined session name is not Ok then set Error.
                    if (sessionCreated) {
                        logger.warn("Initialization of the default Extended Events Session was finished but the " +
                                "session doesn't appear valid: {}", eesState.toString());
                    }
                    errorMessage = eesState.getErrorMessage();
                }
            }
            logger.info("ExtendedEventsSessionState: {}", eesState == null ? "null" : eesState.toString());
            if (eesState == null) {
                errorMessage = "Extended event session state was [null]";
            }
        } catch (DataAccessException exception) {
            failure = exception;

            errorMessage = "SQL query failed during deadlock poll initialization. Error is: "
                    + failure.getMessage();
        }

        if (errorMessage == null) {

            // Reached with a null errorMessage only when the lookup returned normally.
            final String warningMessage = eesState.getWarningMessage();

            if (warningMessage != null) {
                logger.warn(warningMessage);
            }

            logger.trace("Deadlock poll initialized successfully, using Extended Events Session: {}",
                    eesState);
            setError(null);
        } else {
            logger.error("Failed to initialize deadlock poll: {}", errorMessage, failure);

            // The error is set here; doDeadlockPoll retries the initialization on the next poll
            // run, and a successful initialization clears it.
            setError(errorMessage);
        }

        return errorMessage == null;
    }

    private String getDeadlockPollQuery(String fakeFromClause) {
        return sqlServerDeadlockDao.getDeadlockDataQuery(eesState, getDbIDResourceCount(), fakeFromClause,
                getDatabaseVersion());
    }

    /**
     * Runs the deadlock poll query, limited by the max seen deadlock timestamp and, for the event file target, by the
     * stored initial file name and offset. When the stored file name or offset is no longer valid, the stored values
     * are cleared and the poll is repeated.
     */
    @SuppressWarnings({"CodeBlock2Expr"})
    @Override
    public void getDeadlockData(DeadlockConsumer consumer) {

        final boolean hasFakeFromClause = StringUtils.isNotEmpty(fakeFromClause);
        final String eventFileInitialFileName = getEventFileInitialFileName();
        // The offset is read only when a file name is stored; with no file name both bounds are
        // null and the query starts from the beginning of the target.
        final Long eventFileInitialOffset = (eventFileInitialFileName != null) ? getEventFileInitialFileOffset() : null;
        // Null until a deadlock was persisted or seen; the statement setter gets null in that
        // case, so no lower time bound is applied.
        final Long maxSeenTimestamp = maxSeenDeadlockTimestampTracker.getValue();

        final PreparedStatementSetter deadlockPollQueryPss = sqlServerDeadlockDao.getDeadlockPollQueryPss(eesState,
                maxSeenTimestamp, eventFileInitialFileName, eventFileInitialOffset,
                hasFakeFromClause);

        final RowCallbackHandler deadlockPollQueryHandler
                = sqlServerDeadlockDao.getDeadlockPollQueryHandler(consumer, dbIdResourceCount);

        try {
            sqlServerDeadlockDao.getDeadlockData(deadlockPollQuery, deadlockPollQueryPss, deadlockPollQueryHandler);

        } catch (DataAccessException e) {

            // Recovery applies only to the event file target and only when a stored start position
            // was sent; with neither stored, the exception is logged and rethrown like any other
            // failure.
            if (eesState.isUsingEventFileTarget() && (eventFileInitialFileName != null || eventFileInitialOffset != null)) {
                // Event file target specific recovery: the stored file name or file offset is not valid anymore,
                // so clear them and re-query the data from scratch.

                if (sqlServerDeadlockDao.isEventFileNameOrFileOffsetInvalidException(e)) {

                    logger.warn("The event file initial file name or initial file offset is not valid. Clearing the cached values "
                            + "and re-trying the poll. This is normal on monitor start after the monitoring "
                            + "was inactive for some period of time.");

                    clearEventFileInitialFileNameAndOffset();

                    // Retry runs with the stored file name and offset removed, so the nested call
                    // passes nulls for both and can't take this branch again; recursion is at most
                    // one level deep.
                    getDeadlockData(consumer); // Recursive call!

                    return;
                }
            }

            logger.error("Error occurred during deadlock data collection. Exception: {}", e.getMessage());
            // Only failures whose cause mentions XML trigger a second query that dumps the raw
            // target data, so parse errors can be diagnosed from the log.
            if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("XML")) {
                final String deadlockDataPlain = sqlServerDeadlockDao.getDeadlockDataPlain(
                        eesState.getSessionName(),
                        eesState.getTargetName());

                logger.error("Plain XML: {}", deadlockDataPlain.replaceAll("\n", "\n\t"));
            }

            // The original exception is rethrown after logging, so the caller still sees the
            // failure.
            throw e;
        }
    }


    /**
     * Validate the healthiness of the current EES session. If the EES session isn't healthy an error is set and a
     * reinitialize is scheduled on the next poll run.
     *
     * @return null if the EES session is healthy, otherwise the error message
     */
    @SuppressWarnings({"CodeBlock2Expr"})
    @Override
    public String validateDeadlockSource() {

        final String error = getError();
        final String currentExtendedEventsSessionState = getCurrentExtendedEventsSessionState();
        // True only when the session now reports an error that differs from the error already set,
        // so an unchanged error is logged once rather than on every check.
        final boolean hasError = !StringUtils.isEmpty(currentExtendedEventsSessionState)
                && !currentExtendedEventsSessionState.equals(error);

        if (hasError) {
            logger.debug("Deadlock poll validation failed for following reason: {}",
                    currentExtendedEventsSessionState);
        }

        // Always overwrites the error, so a healthy session (null message) clears an earlier
        // error.
        setError(currentExtendedEventsSessionState);

        // Any remaining error, new or repeated, schedules a fresh initialization for the next poll
        // run.
        if (hasError()) {
            reinitializeOnNextPollRun();
        }

        return currentExtendedEventsSessionState;
    }

    /**
     * Queries again the state of the Extended Event Session that's associated with the current deadlock poll service
     * instance.
     *
     * @return The error message of the current EES state, or null if the session is healthy.
     */
    private String getCurrentExtendedEventsSessionState() {

        logger.trace("Validating Extended Events Session state");

        // A null state counts as unhealthy, so validateDeadlockSource sets this message as the
        // error and schedules re-initialization.
        if (eesState == null) {
            return "Unknown Error during getting extended event state. Extended event session state was [null]";
        }

        logger.trace("Extended Events Session state before validation is: {}", eesState);
        final String sessionName = eesState.getSessionName();

        final ExtendedEventsSessionState currentEesState = sqlServerDeadlockDao.getExtendedEventsSessionState(sessionName,
                getDatabaseType(), getExtendedEventSessionPreferredTarget());

        return currentEesState.getErrorMessage();
    }

    @Override
    protected Long getSummarizationCutoff(long currentTimeMs, Long previousTimeMs) {
        // With a finite EES max dispatch latency the cutoff lags the current time by it, otherwise the previous time
        // is used
        Long summarizationCutoff;
        // Example: with a 30000 ms dispatch latency and a current time of 1000000 ms the cutoff is
        // 970000 ms, leaving room for events that are still held in the session buffer.
        if (!eesState.isInfiniteSessionMaxDispatchLatency()) {
            summarizationCutoff =
                    currentTimeMs - eesState.getSessionMaxDispatchLatencyMs();
        } else {
            // With an infinite latency the previous time is used as is, and it may be null.
            summarizationCutoff = previousTimeMs != null ? previousTimeMs : null;
        }
        return summarizationCutoff;
    }

    /**
     * Returns the smaller time, with NOT_INITIALIZED_TIME_MS (-1) treated as "no value"; if both
     * are -1 the result is -1.
     */
    private long minTimeMs(long deadlockTimeMs, long runMinimalTime) {

        if (deadlockTimeMs == NOT_INITIALIZED_TIME_MS) {
            return runMinimalTime;
        }

        if (runMinimalTime == NOT_INITIALIZED_TIME_MS) {
            return deadlockTimeMs;
        }

        return Math.min(deadlockTimeMs, runMinimalTime);
    }

    /**
     * Returns configured Extended Events Session name or NULL if this parameter is not configured on this database.
     */
    private String getExtendedEventsSessionName() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME).getString();
    }

    private String getDefaultExtendedEventsSessionName() {
        return Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME.getDefaultValue();
    }

    private int getMaxMemorySizeOfDefaultExtendedEventsSessionKB() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_DEFAULT_SESSION_MAX_MEMORY_KB).getInteger();
    }

    private String getExtendedEventSessionPreferredTarget() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_PREFERRED_TARGET).getString();
    }

    private int getDbIDResourceCount() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_EXAMINED_DB_RESOURCE_COUNT).getInteger();
    }

    private String getEventFileInitialFileName() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_NAME).getString();
    }

    private Long getEventFileInitialFileOffset() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_OFFSET).getLong();
    }

    /**
     * Get Allow No Victim Deadlocks Collection parameters value.
     */
    private boolean getNoVictimCollectionEnabled() {
        return parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_NO_VICTIM_COLLECTION_ENABLED).getBoolean();
    }

    private void clearEventFileInitialFileNameAndOffset() {

        parameterService.removeDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_NAME);

        parameterService.removeDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_OFFSET);
    }

    /**
     * Injection point.
     */
    public void setSqlServerDeadlockDao(SQLServerDeadlockDao sqlServerDeadlockDao) {
        this.sqlServerDeadlockDao = sqlServerDeadlockDao;
    }

    /**
     * Triggers validation of the EES session when no deadlock has been collected for an hour.
     */
    private class PeriodicSessionHealthChecker extends DeadlockPollLifecycleListener {

        /**
         * One hour in milliseconds: 1 * 60 * 60000 = 3600000.
         */
        private static final long CHECK_INTERVAL_MS = 1 * 60 * 60000;

        private long nextHealthCheckTimeMs;

        @Override
        public void onInit() {

            rescheduleHealthCheck();
        }

        @Override
        public void onAfterDeadlockCollected(Deadlock deadlock) {

            rescheduleHealthCheck();
        }

        @Override
        public void onAfterDeadlockPoll() {

            // The deadline moves forward with every collected deadlock, so validation runs only
            // after an hour with no deadlock.
            if (nextHealthCheckTimeMs <= System.currentTimeMillis()) {

                validateDeadlockSource();

                // make sure to reschedule health check even if the validation is not successful
                rescheduleHealthCheck();
            }
        }

        private void rescheduleHealthCheck() {

            nextHealthCheckTimeMs = System.currentTimeMillis() + CHECK_INTERVAL_MS;
        }
    }

    /**
     * Detects and logs deadlock polling delays of the ring buffer target.
     */
    private class RingBufferHydrationDetector extends DeadlockPollLifecycleListener {

        private long previousPollRunMs;
        private long currentPollRunMs;
        private boolean hydrationLoggedForThisPollRun;

        @Override
        public void onInit() {

            previousPollRunMs = -1;
        }

        @Override
        public void onBeforeDeadlockPoll() {

            currentPollRunMs = System.currentTimeMillis();
            hydrationLoggedForThisPollRun = false;
        }

        @Override
        public void onAfterDeadlockCollected(Deadlock deadlock) {

            if (eesState != null && eesState.isUsingRingBufferTarget()) {

                final long deadlockDateMs = deadlock.getDate();
                // Positive when the deadlock happened before the previous poll started but is only
                // being collected now.
                final long durationMs = previousPollRunMs - deadlockDateMs;

                // The first poll after init has no previous time (-1), so no delay can be
                // measured; at most one warning is logged per poll run.
                if (previousPollRunMs != -1 && !hydrationLoggedForThisPollRun) {

                    if (durationMs > 0 && durationMs > eesState.getSessionMaxDispatchLatencyMs()) {
                        final StringBuilder sb = new StringBuilder();

                        sb.append("Deadlock polling delay detected, previous poll time: ")
                                .append(DateTimeUtils.zdtToString(previousPollRunMs, "MM/dd/yyyy HH:mm:ss"))
                                .append(", collected deadlock event time: ")
                                .append(DateTimeUtils.zdtToString(deadlockDateMs, "MM/dd/yyyy HH:mm:ss"))
                                .append(", difference [")
                                .append(durationMs)
                                .append("]. Current Extended Event session configuration: ")
                                .append(eesState != null ? eesState.toString() : null);

                        logger.warn(sb.toString());

                        hydrationLoggedForThisPollRun = true;
                    }
                }
            }
        }

        @Override
        public void onAfterDeadlockPoll() {

            // Stored after the run, so the next run compares against this run's start time.
            previousPollRunMs = currentPollRunMs;
        }
    }

    /**
     * Detects deadlock polling gaps caused by target rollovers. When the gap is detected then it's logged, but it's
     * not attempted to compensate. Any gaps that occurs before this service instance was started can't be detected this
     * way and this is considered an acceptable limitation. Detection of the gap between previous poll run and the
     * "current" run is only based on deadlocks persisted by the "current" poll run.
     */
    private class TargetRolloverDetector extends DeadlockPollLifecycleListener {

        private long previousMaxDeadlockTimeMs;
        private long currentMinDeadlockTimeMs;
        private long currentMaxDeadlockTimeMs;
        private boolean deadlockPolledAfterInit;

        @Override
        public void onInit() {

            final Long lastDeadlockTimeMs = getMaxPersistedDeadlockTimestamp();

            // Starts from the newest persisted deadlock so that gaps can be detected on the first
            // run; -1 means nothing has been persisted.
            previousMaxDeadlockTimeMs = lastDeadlockTimeMs != null ? lastDeadlockTimeMs : -1;

            currentMinDeadlockTimeMs = -1;
            currentMaxDeadlockTimeMs = -1;
            deadlockPolledAfterInit = false;
        }

        @Override
        public void onBeforeDeadlockPoll() {

            currentMinDeadlockTimeMs = -1;
            currentMaxDeadlockTimeMs = -1;
        }

        @Override
        public void onBeforeDeadlockCollected(Deadlock deadlock) {

            // Runs before acceptance, so the minimum also counts deadlocks that are later
            // rejected.
            currentMinDeadlockTimeMs = minTimeMs(deadlock.getDate(), currentMinDeadlockTimeMs);
        }

        @Override
        public boolean onApproveDeadlockAcceptance(Deadlock deadlock) {

            // Ignore the deadlock with the same date as the max deadlock date of the previous poll runs, so that
            // the same deadlock is not processed again.

            return deadlock.getDate() != previousMaxDeadlockTimeMs;
        }

        @Override
        public void onAfterDeadlockCollected(Deadlock deadlock) {

            currentMaxDeadlockTimeMs = Math.max(currentMaxDeadlockTimeMs, deadlock.getDate());
            deadlockPolledAfterInit = true;
        }

        @Override
        public void onAfterDeadlockPoll() {

            if (eesState != null && eesState.isUsingRingBufferTarget()) {

                if (currentMinDeadlockTimeMs != -1) {
                    // A gap is only reported after this instance has collected a deadlock since
                    // init, as the class comment describes.
                    if (previousMaxDeadlockTimeMs != -1 && deadlockPolledAfterInit) {

                        if (currentMinDeadlockTimeMs != previousMaxDeadlockTimeMs) {
                            final long durationMs
                                    = Math.abs(currentMinDeadlockTimeMs - previousMaxDeadlockTimeMs);

                            final StringBuilder sb = new StringBuilder();

                            sb.append("Deadlock polling gap detected, previous maximal deadlock event time: ")
                                    .append(DateTimeUtils.zdtToString(previousMaxDeadlockTimeMs, "MM/dd/yyyy HH:mm:ss"))
                                    .append(", current minimal deadlock event time: ")
                                    .append(DateTimeUtils.zdtToString(currentMinDeadlockTimeMs, "MM/dd/yyyy HH:mm:ss"))
                                    .append(", difference [")
                                    .append(durationMs)
                                    .append("]. Current Extended Event session configuration:")
                                    .append(eesState != null ? eesState.toString() : null);

                            logger.warn(sb.toString());
                        }
                    }
                }
            }

            // Never moves backwards; a run with no collected deadlocks (-1) keeps the previous
            // maximum.
            previousMaxDeadlockTimeMs = Math.max(currentMaxDeadlockTimeMs, previousMaxDeadlockTimeMs);
        }
    }

    private class DeadlockOutsideMonitoredPeriodRejector extends DeadlockPollLifecycleListener {

        private Set<Long> timeSliceSet;

        @Override
        public void onBeforeDeadlockPoll() {

            // A fresh, empty set per poll run makes the first deadlock of the run load the time
            // slices.
            timeSliceSet = new HashSet<>();
        }

        @Override
        public boolean onApproveDeadlockAcceptance(Deadlock deadlockDTO) {

            final boolean deadlockDateInAcceptableTimeRange
                    = deadlockEventInAcceptedTimeRange(deadlockDTO.getDate());

            if (!deadlockDateInAcceptableTimeRange) {

                logger.trace("Following deadlock has been ignored because it occurred outside of monitored period: {}",
                        deadlockDTO);
            }

            return deadlockDateInAcceptableTimeRange;
        }

        private boolean deadlockEventInAcceptedTimeRange(long deadlockDateMs) {

            final Calendar now = Calendar.getInstance();

            final long timeSliceId = toCurrentBaseTimeSlice(now, new Date(deadlockDateMs)).getTime();

            // The slices are loaded once per run, starting at the first deadlock's slice; a later
            // deadlock in an earlier slice is not in the set, and is rejected.
            if (timeSliceSet.isEmpty()) {

                timeSliceSet = timeSliceDao.getMonitoringTimeSlicesFromTime(
                        getDatabaseId().toString(), timeSliceId);

                // also accept the current time slice
                timeSliceSet.add(toCurrentBaseTimeSlice(now, new Date()).getTime());
            }

            return timeSliceSet.contains(timeSliceId);
        }

        @Override
        public void onAfterDeadlockPoll() {

            // Cleared after the run; calling onApproveDeadlockAcceptance outside a poll run would
            // fail on the null set.
            timeSliceSet = null;
        }
    }

    /**
     * If a collected deadlock has no victim process then the decision is driven by
     * {@link Parameter#DEADLOCK_POLL_SQL_SERVER_NO_VICTIM_COLLECTION_ENABLED} parameter.
     */
    private class NoVictimRejector extends DeadlockPollLifecycleListener {

        @Override
        public boolean onApproveDeadlockAcceptance(Deadlock deadlock) {

            if (deadlock.hasAnyVictim()) {
                return true;

            } else {

                // Read on each victimless deadlock, so a parameter change takes effect without
                // re-initialization.
                final boolean allowDeadlocksWithNoVictim = getNoVictimCollectionEnabled();

                if (!allowDeadlocksWithNoVictim) {
                    logger.trace("Following deadlock has been ignored because it has no victim processes: {}",
                            deadlock);
                }

                return allowDeadlocksWithNoVictim;
            }
        }
    }

    private class MaxSeenDeadlockTimestampTracker extends DeadlockPollLifecycleListener {

        private Long maxSeenDeadlockTimestamp;

        @Override
        public void onInit() {

            // Loaded only once; re-initialization keeps the in-memory maximum, which may already
            // be newer than the persisted one.
            if (maxSeenDeadlockTimestamp == null) {
                maxSeenDeadlockTimestamp = getMaxPersistedDeadlockTimestamp();
            }
        }

        @Override
        public void onBeforeDeadlockCollected(Deadlock deadlock) {

            // Update the max value from current poll run
            maxSeenDeadlockTimestamp = NumberUtils.max(maxSeenDeadlockTimestamp, deadlock.getDate());
        }

        public Long getValue() {
            return maxSeenDeadlockTimestamp;
        }
    }

    private boolean versionSupportsDeadlocks() {
        return DeadlockUtils.isSupportedVersion(getDatabaseVersion());
    }

    private void reinitializeOnNextPollRun() {
        this.initializeOnNextPollRun = true;
    }

    /**
     * Marks an unset time in minTimeMs; it matches the -1 used by the detectors for "no value".
     */
    private static final long NOT_INITIALIZED_TIME_MS = -1;
}
