package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.idc.core.minmax.MinMaxDatesService;
import com.zaltadex.idc.core.minmax.MinMaxKey;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.Deadlock;
import com.zaltadex.idc.database.service.DeadlockPollService;
import com.zaltadex.idc.database.service.deadlock.dao.RepoDeadlockDao;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.dao.TimeSliceDao;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Contains methods common to all deadlock poll service implementations, regardless the database type.
 *
 */
public abstract class AbstractDeadlockPollService extends ServiceSupport implements DeadlockPollService
{
    private static final int CONSECUTIVE_PERSISTENCE_ERRORS_THRESHOLD_DEFAULT = 12;

    private List<Deadlock> deadlocksToInsert = new ArrayList<Deadlock>();
    private Map<Parameter, ParameterValue> condprmsToUpdate = new HashMap<>();
    private String pollingError;
    private int batchSize;
    private LoggingSemaphore repositoryDataSourceSemaphore;
    private Integer permitTimeout = 90;
    private MinMaxDatesService minMaxDatesService;
    private RepoDeadlockDao repoDeadlockDao;
    private final DeadlockConsumer selfDeadlockConsumer;
    private int deadlocksInsertedInThisPoll;
    private int consecutivePersistenceErrors;

    /**
     * @see #registerLifecycleListener(DeadlockPollLifecycleListener)
     */
    private List<DeadlockPollLifecycleListener> lifecycleListeners = new ArrayList<>();
    protected TimeSliceDao timeSliceDao;

    public AbstractDeadlockPollService()
    {
        // Deadlocks and parameter changes go through this consumer so that batching, acceptance
        // and listener events are applied uniformly.
        this.selfDeadlockConsumer = new DeadlockConsumer()
        {
            @Override
            public void consumeDeadlockAndAdjustDatabaseParameters(Deadlock deadlock, Map<Parameter, ParameterValue> condprms)
            {
                // Parameters are queued before the deadlock so that any flush this deadlock
                // triggers also carries its parameter changes.
                adjustDatabaseParameters(condprms);
                insertDeadlockData(deadlock);
            }

            @Override
            public void adjustDatabaseParameters(Map<Parameter, ParameterValue> condprms)
            {
                // need to accumulate because deadlocksToInsert maybe not flushed on every consumeDeadlockAndAdjustDatabaseParameters 
                // call and hence updateCondprmParameters() be called only on flush
                condprmsToUpdate.putAll(condprms);
            }
        };
    }

    @Override
    public void init() throws Exception
    {
        super.init();
        // Read once per init. Changing the batch size parameter takes effect only after the next
        // init.
        this.batchSize = getBatchSize();

        // Reset any error left over from a previous run.
        setError(null);
        
        notifyInit();
    }

    @Override
    public long doDeadlockPoll()
    {
        // Returns 0 without notifying listeners, so onBeforeDeadlockPoll only ever sees an enabled
        // poll with no error.
        if (!isDeadlockPollEnabled() || hasError())
        {
            logger.warn("Skipping current deadlock poll execution - poll is either not enabled or is in error state.");
            return 0;
        }
        long timingEventStartTime = TimingService.getStartTime();
        try
        {
            // Reset per poll. The finally block reports it to timing even when fetching or
            // persisting throws.
            this.deadlocksInsertedInThisPoll = 0;
            notifyBeforeDeadlockPoll();
            // Taken before fetching so the cutoff never runs past the moment the source was read.
            long deadlockFetchStartTime = System.currentTimeMillis();
            // The subclass pushes every parsed deadlock through selfDeadlockConsumer, which may
            // flush full batches along the way.
            getDeadlockData(selfDeadlockConsumer);
            // Writes whatever is left below the batch size, plus any accumulated parameter
            // changes.
            insertDeadlockDataBatch(TimingEvent.DEADLOCKPOLL_POSTFETCH_INSERT);
            // Read back after the final flush so it reflects this poll's writes.
            Long maxPersistedDeadlockTimestamp = getMaxPersistedDeadlockTimestamp();
            updateSummarizationCutoffParameter(deadlockFetchStartTime, maxPersistedDeadlockTimestamp);
            return this.deadlocksInsertedInThisPoll;
        }
        finally
        {
            // Listeners get onAfterDeadlockPoll even when the poll throws.
            notifyAfterDeadlockPoll();
            TimingService.end(TimingEvent.DEADLOCKPOLL, timingEventStartTime, getDatabaseId(), this.deadlocksInsertedInThisPoll);
        }
    }

    protected abstract void getDeadlockData(DeadlockConsumer deadlockConsumer);

    /**
     * Adds the given deadlock to the list of deadlocks to be persisted in Repository (see
     * {@link #insertDeadlockDataBatch(TimingEvent)}. Triggers also life cycle events: before deadlock collected and
     * deadlock acceptance approval; if accepted, also after deadlock collected.
     * 
     * @param d
     *            the deadlock to be inserted
     */
    private void insertDeadlockData(Deadlock d)
    {
        notifyBeforeDeadlockCollected(d);
        if (!acceptDeadlock(d))
        {
            return;
        }

        int expectedBatchInsertRows = getExpectedRowCount(this.deadlocksToInsert);
        int expectedRowsForThisDeadlock = getExpectedRowCount(d);
        // Flushes before adding when the pending batch is already at or over the limit, or when
        // this deadlock would push it past. With batchSize 100, 90 pending rows and a deadlock
        // needing 15, the 90 are written first and the new deadlock starts the next batch. A
        // single deadlock larger than batchSize is still queued alone and written on the next
        // flush.
        if (expectedBatchInsertRows >= this.batchSize || expectedBatchInsertRows + expectedRowsForThisDeadlock > this.batchSize) {
            insertDeadlockDataBatch(TimingEvent.DEADLOCKPOLL_FETCH_INSERT);
        }

        // Counts only accepted deadlocks, and counts them on queueing rather than on a successful
        // write, so the poll result can include deadlocks that a later failed flush drops.
        this.deadlocksInsertedInThisPoll++;
        this.deadlocksToInsert.add(d);

        notifyAfterDeadlockCollected(d);
    }

    private void insertDeadlockDataBatch(TimingEvent tevent)
    {
        // Runs even with no deadlocks queued, so parameter changes from adjustDatabaseParameters
        // alone still get persisted.
        if (this.deadlocksToInsert.isEmpty() && condprmsToUpdate.isEmpty())
        {
            return;
        }

        // If no permit arrives within permitTimeout seconds, nothing is written and the queue is
        // kept for a later flush. This path does not count toward consecutivePersistenceErrors.
        if (!acquireRepositoryDataSourcePermit(tevent, this.getClass().getName() + ".getDeadlockData"))
        {
            logger.warn("Failed to acquire repository datasource permit for the AbstractDeadLockService. Permits are being held by: {}",
                    this.repositoryDataSourceSemaphore.getPermitHoldersString());
            return;
        }
        try
        {
            int expectedBatchInsertRows = getExpectedRowCount(this.deadlocksToInsert);
            long start = TimingService.getStartTime();
            this.repoDeadlockDao.insertDeadlockList(this.deadlocksToInsert, getDatabaseId());
            // only keep in memory deadlocks successfully persisted in Repository
            updateMaxPersistedDeadlockTimestamp(this.deadlocksToInsert);
            this.deadlocksToInsert.clear();
            // Parameters are written only after their deadlocks are persisted. If the insert
            // throws, both stay queued and are retried together.
            updateCondprmParameters(condprmsToUpdate);
            this.condprmsToUpdate.clear();
            this.consecutivePersistenceErrors = 0;
            TimingService.end(tevent, start, getDatabaseId(), expectedBatchInsertRows);
        }
        catch (Exception error)
        {
            // Rethrown so doDeadlockPoll fails, but the queue is kept for retry until the
            // threshold is reached.
            this.consecutivePersistenceErrors++;
            throw error;
        }
        finally
        {
            this.repositoryDataSourceSemaphore.release();
            // Checked after every attempt, including successful ones, where the counter has just
            // been reset to 0. With the default 12, the twelfth failure in a row discards all
            // pending deadlocks and parameter changes.
            if (this.consecutivePersistenceErrors >= getConsecutivePersistenceErrorsThreshold()) {
                // drop the queued data so that it does not keep accumulating after repeated persistence failures
                logger.warn(
                        "Failed to persist deadlock data within the last [{}] consecutive attempts which is at or above limit [{}]. Dropping the deadlock data that is queued to be persisted.",
                        this.consecutivePersistenceErrors, getConsecutivePersistenceErrorsThreshold());
                this.deadlocksToInsert.clear();
                this.condprmsToUpdate.clear();
                this.consecutivePersistenceErrors = 0;
            }
        }
    }

    private void updateCondprmParameters(Map<Parameter, ParameterValue> condprms)
    {
        for (Map.Entry<Parameter, ParameterValue> condprm : condprms.entrySet())
        {
            Parameter param = condprm.getKey();
            ParameterValue value = condprm.getValue();

            // A null value means the parameter is removed rather than set.
            if (value != null)
            {
                parameterService.updateDatabaseParameterValue(getDatabaseId(), param, value);
            }
            else // Remove parameter if there is no desired value
            {
                parameterService.removeDatabaseParameterValue(getDatabaseId(), param);
            }
        }
    }

    protected boolean acquireRepositoryDataSourcePermit(TimingEvent tevent, String name)
    {
        long start = TimingService.getStartTime();
        try
        {
            // Timeout is in seconds, 90 by default. An interrupt counts as failure to acquire.
            return this.repositoryDataSourceSemaphore.tryAcquire(this.permitTimeout.longValue(), TimeUnit.SECONDS, name);
        }
        catch (InterruptedException e)
        {
            // ignore this
            return false;
        }
        finally
        {
            // Wait time is recorded under the "-PWAIT" suffix whether or not the permit was
            // obtained.
            TimingService.end(tevent, null, "-PWAIT", start, getDatabaseId(), 1L);
        }
    }

    private int getExpectedRowCount(Deadlock deadlock)
    {
        return getExpectedRowCount(Arrays.asList(deadlock));
    }

    /**
     * Calculates how many Repository rows the given collection of deadlocks need to insert. This can be used by caller
     * such that to decide when to flush the deadlockToInsert list and persist it in the Repository database. Note that
     * the calculation is an upper bound and includes deadlock dimension duplicates even though those will not be
     * inserted twice.
     * 
     * @param deadlocks
     *            collection of deadlocks to calculate insert size of
     * @return the aggregated insert size of all deadlocks in the given collection
     */
    private int getExpectedRowCount(Collection<Deadlock> deadlocks)
    {
        // A sum of per-deadlock upper bounds. Dimension rows shared between deadlocks are counted
        // once for each deadlock.
        int insertSize = 0;
        for (Deadlock deadlock : deadlocks)
        {
            insertSize += this.repoDeadlockDao.getUpperBoundOfRequiredRepoRows(deadlock);
        }
        return insertSize;
    }

    private int getConsecutivePersistenceErrorsThreshold() {
        // A system property overrides the default of 12. The default is used when the property is
        // absent or not a number.
        String consecutivePersistenceErrorsThresholdStr =
                System.getProperty("com.zaltadex.idc.deadlockpoll.consecutivePersistenceErrorsThreshold");
        return StringUtils.stringToInt(consecutivePersistenceErrorsThresholdStr,
                CONSECUTIVE_PERSISTENCE_ERRORS_THRESHOLD_DEFAULT);
    }

    protected Long getMaxPersistedDeadlockTimestamp()
    {
        return this.minMaxDatesService.getMinMaxDates(getDatabaseId(), MinMaxKey.CON_DEADLOCK).getMaxTime();
    }

    /**
     * To be called after deadlocks have been persisted in Repository. Calling with empty collection is fine and will not
     * do any harm.
     * 
     * @param deadlocks
     *            deadlock collection containing the latest of all deadlocks persisted
     */
    private void updateMaxPersistedDeadlockTimestamp(Collection<Deadlock> deadlocks)
    {
        for (Deadlock deadlock : deadlocks)
        {
            // Called once per deadlock, leaving the latest date as the max.
            this.minMaxDatesService.updateMaxTime(getDatabaseId(), MinMaxKey.CON_DEADLOCK, deadlock.getDate());
        }
    }

    /**
     * Sets {@link Parameter#DEADLOCK_SUMMARY_CUTOFF_TIME} according to current time. Overriding shall not change nor
     * shift the returned timestamp but rather only prevent setting the parameter.
     * 
     * @param deadlockFetchTime
     *            current time in millis, used to set summarization cutoff time
     * @param maxPersistedDeadlockTimestamp
     *            timestamp of most recent deadlock persisted with
     *            {@link #updateMaxPersistedDeadlockTimestamp(Collection)}, not used in default implementation
     * @see #getSummarizationCutoff(long, Long)
     */
    private void updateSummarizationCutoffParameter(long deadlockFetchTime, Long maxPersistedDeadlockTimestamp)
    {
        // A null cutoff from a subclass leaves the parameter untouched.
        Long summarizationCutoff = getSummarizationCutoff(deadlockFetchTime, maxPersistedDeadlockTimestamp);
        if (summarizationCutoff != null)
        {
            ParameterValue value = new ParameterValue(new Date(summarizationCutoff));
            this.parameterService.updateDatabaseParameterValue(getDatabaseId(), Parameter.DEADLOCK_SUMMARY_CUTOFF_TIME, value);
        }
    }

    /**
     * Returns the desired value for {@link Parameter#DEADLOCK_SUMMARY_CUTOFF_TIME} which is used to update the
     * parameter. In some scenarios shall not change nor shift the returned timestamp but rather only prevent updating
     * the parameter. Default implementation simply returns the given parameterUpdateTime.
     * 
     * @param parameterUpdateTime
     *            timestamp intended for setting into {@link Parameter#DEADLOCK_SUMMARY_CUTOFF_TIME} timestamp. Can
     *            come in handy for reference when overriding.
     * @param maxPersistedDeadlockTimestamp
     *            timestamp of most recent deadlock persisted with
     *            {@link #updateMaxPersistedDeadlockTimestamp(Collection)}, not used in default implementation
     * @return the desired new value for {@link Parameter#DEADLOCK_SUMMARY_CUTOFF_TIME} parameter or null if leaving
     *         this parameter as is.
     */
    protected Long getSummarizationCutoff(long parameterUpdateTime, Long maxPersistedDeadlockTimestamp)
    {
        return parameterUpdateTime;
    }

    protected void registerLifecycleListener(DeadlockPollLifecycleListener listener)
    {
        this.lifecycleListeners.add(listener);
    }

    private void notifyInit()
    {
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            l.onInit();
        }
    }

    private void notifyBeforeDeadlockPoll()
    {
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            l.onBeforeDeadlockPoll();
        }
    }

    private void notifyBeforeDeadlockCollected(Deadlock deadlock)
    {
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            l.onBeforeDeadlockCollected(deadlock);
        }
    }

    private boolean acceptDeadlock(Deadlock deadlock)
    {
        boolean accept = true;
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            // Short-circuits, so once one listener rejects, later listeners are not asked.
            accept = accept && l.onApproveDeadlockAcceptance(deadlock);
        }
        return accept;
    }

    private void notifyAfterDeadlockCollected(Deadlock deadlock)
    {
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            l.onAfterDeadlockCollected(deadlock);
        }
    }

    private void notifyAfterDeadlockPoll()
    {
        for (DeadlockPollLifecycleListener l : this.lifecycleListeners)
        {
            l.onAfterDeadlockPoll();
        }
    }

    @Override
    public long getDeadlockPollIntervalMillis()
    {
        // The parameter holds seconds. For example, 30 becomes 30000 ms.
        return this.parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.DEADLOCK_POLL_INTERVAL)
                .getInteger() * 1000L;
    }

    public String getDeadlockPollFakeFromClause()
    {
        return this.parameterService.getDatabaseParameterValue(getDatabaseId(),
                Parameter.DEADLOCK_POLL_FAKE_FROM_CLAUSE).getString();
    }

    public int getBatchSize()
    {
        return this.parameterService.getDatabaseParameterValue(getDatabaseId(), Parameter.DEADLOCK_POLL_BATCH_SIZE)
                .getInteger();
    }

    @Override
    public String getError()
    {
        return this.pollingError;
    }

    @Override
    public boolean hasError()
    {
        return !StringUtils.isEmpty(this.pollingError);
    }

    protected void setError(String error)
    {
        this.pollingError = error;
    }

    @Override
    public boolean isDeadlockPollEnabled()
    {
        // The version is checked first, so unsupported databases never read the enabled parameter.
        return DeadlockUtils.isSupportedVersion(getDatabaseVersion()) && this.parameterService
                .getDatabaseParameterValue(getDatabaseId(), Parameter.DEADLOCK_POLL_ENABLED).getBoolean();
    }

    protected Integer getDatabaseId()
    {
        return getMonitoredDatabaseProperties().getId();
    }

    protected DatabaseVersion getDatabaseVersion()
    {
        return getMonitoredDatabaseProperties().getDatabaseVersion();
    }

    protected DatabaseType getDatabaseType()
    {
        return getMonitoredDatabaseProperties().getDatabaseType();
    }

    public void setRepoDeadlockDao(RepoDeadlockDao repoDeadlockDao)
    {
        this.repoDeadlockDao = repoDeadlockDao;
    }

    public void setRepositoryDataSourceSemaphore(LoggingSemaphore repositoryDataSourceSemaphore)
    {
        this.repositoryDataSourceSemaphore = repositoryDataSourceSemaphore;
    }

    public void setPermitTimeout(Integer permitTimeout)
    {
        this.permitTimeout = permitTimeout;
    }

    public void setMinMaxDatesService(MinMaxDatesService minMaxDatesService)
    {
        this.minMaxDatesService = minMaxDatesService;
    }

    public void setTimeSliceDao(TimeSliceDao timeSliceDao)
    {
        this.timeSliceDao = timeSliceDao;
    }

    protected class DeadlockPollLifecycleListener
    {
        /**
         * Triggered from {@link AbstractDeadlockPollService#init()} method
         */
        public void onInit()
        {
        }

        /**
         * Triggered from {@link AbstractDeadlockPollService#doDeadlockPoll()} before deadlock poll starts executing. For
         * this event
         * {@link AbstractDeadlockPollService#isDeadlockPollEnabled()} == true and
         * {@link AbstractDeadlockPollService#hasError()} == false.
         */
        public void onBeforeDeadlockPoll()
        {
        }

        /**
         * Triggered from {@link AbstractDeadlockPollService#doDeadlockPoll()} before the given deadlock has been
         * actually registered on the {@link AbstractDeadlockPollService#deadlocksToInsert} field.
         * 
         * @param deadlock
         *            the deadlock about to be register
         */
        public void onBeforeDeadlockCollected(Deadlock deadlock)
        {
        }

        /**
         * Triggered from {@link AbstractDeadlockPollService#doDeadlockPoll()} before the given deadlock has been
         * actually registered to be persisted in Repository. When all bound listeners return <code>true</code> on this
         * event then the deadlock will be registered for persistence in Repository, otherwise it will not.
         * 
         * @param deadlock
         *            the deadlock about to be register
         * @return <code>true</code> if deadlock is accepted for persisting, <code>false</code> to reject it
         */
        public boolean onApproveDeadlockAcceptance(Deadlock deadlock)
        {
            return true;
        }

        /**
         * Triggered from {@link AbstractDeadlockPollService#doDeadlockPoll()} after the given deadlock has been
         * actually registered on the {@link AbstractDeadlockPollService#deadlocksToInsert} field.
         * 
         * @param deadlock
         *            the deadlock that has been register
         */
        public void onAfterDeadlockCollected(Deadlock deadlock)
        {
        }

        /**
         * Triggered from {@link AbstractDeadlockPollService#doDeadlockPoll()} after deadlock poll has executed, before
         * <code>doDeadlockPoll()</code> returns to caller.
         */
        public void onAfterDeadlockPoll()
        {
        }
    }

}
