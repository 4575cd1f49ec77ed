package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Collections;
import java.util.Set;

/**
 * Represents the relevant state of Extended Events sessions in a Microsoft SQL Server databases' engine that are of
 * interest for deadlock polling.
 */
public class ExtendedEventsSessionState
{
    public static final String EVENT_FILE_TARGET = "event_file";
    public static final String RING_BUFFER_TARGET = "ring_buffer";
    public static final String DEFAULT_SQL_RDS_SESSION_NAME = "system_health";
    public static final String COLLECT_DEADLOCKS_EVENT_NAME_SQL_SERVER = "xml_deadlock_report";
    public static final String COLLECT_DEADLOCKS_EVENT_NAME_AZURE_DATABASE = "database_xml_deadlock_report";
    /**
     * Maximum memory size in KB that is considered to be recommended maximum for ring buffer target in order to not
     * result in truncated XML output when reading from the target.
     */
    public static final int RING_BUFFER_HIGHEST_RECOMMENDED_MAX_MEMORY_KB = 2 * 1024;

    /**
     * Extended events session name.
     */
    private final String sessionName;
    private final DatabaseType databaseType;
    /**
     * {@code true} if the extended events session exists.
     */
    protected boolean sessionExists = false;
    /**
     * Maximum event delivery latency of the extended events session represented by this state. {@code null} means that
     * the latency is considered to be infinite.
     */
    protected Integer sessionMaxDispatchLatencyMs = null;
    /**
     * Maximum size of the extended events bufferpool represented by this state in Kilobytes.
     */
    protected Integer sessionMaxMemoryKB = null;
    /**
     * {@code true} if the extended events session represented by this state is active.
     */
    protected boolean sessionIsActive = false;
    /**
     * Name of the XEvents target for the session represented by this state.
     */
    protected String targetName = null;
    /**
     * This is actual value of memory_size property of the {@code ring_buffer} extended events target that will be used
     * by Sql Server engine to actually allocate memory for the target.
     */
    protected Integer ringBufferTargetEffectiveMaxMemoryKB = null;
    /**
     * Name mask for the {@code event_file} XEvents target for the session represented by this state.
     */
    protected String eventFileTargetFileNameMask = null;
    /**
     * Extended events that are collected within this sql server XEvents session.
     */
    protected Set<String> collectedEvents = null;

    public ExtendedEventsSessionState(String name, DatabaseType databaseType)
    {
        this.sessionName = name;
        this.databaseType = databaseType;
    }

    public boolean isOk()
    {
        // The order matches getErrorMessage, which reports the first of these checks that fails.
        return sessionExists() && sessionCollectsDeadlockEvents() &&
                hasTarget() && isSessionActive();
    }

    /**
     * Checks if this session can safely be considered equal to the default one, i.e. it has the given name, uses the
     * ring buffer target and collects only the deadlock event.
     *
     * @param defaultXeventsSessionName Name of the default session to check
     * @return True if this session is equal to the default one.
     */
    public boolean isDeadlockPollDefault(String defaultXeventsSessionName)
    {
        if (defaultXeventsSessionName == null)
        {
            throw new IllegalArgumentException("Extended Events Session can't be null.");
        }

        // Requires exactly one collected event, and it must be the deadlock event, so any extra
        // event makes the session non-default.
        return sessionExists() && defaultXeventsSessionName.equals(sessionName)
                && RING_BUFFER_TARGET.equals(targetName) && collectedEvents != null && collectedEvents.size() == 1
                && sessionCollectsDeadlockEvents();
    }

    public boolean isUsingEventFileTarget()
    {
        return EVENT_FILE_TARGET.equals(getTargetName());
    }

    public boolean isUsingRingBufferTarget()
    {
        return RING_BUFFER_TARGET.equals(getTargetName());
    }

    public static boolean isTargetSuitableForDeadlockPolling(String target)
    {
        return RING_BUFFER_TARGET.equals(target) || EVENT_FILE_TARGET.equals(target);
    }

    public String getErrorMessage()
    {
        String errorMessage = null;
        if (!sessionExists())
        {
            errorMessage = String.format("Extended Events Session '%s' doesn't exist.", getSessionName());
        }
        else if (!sessionCollectsDeadlockEvents())
        {
            errorMessage = String.format("Extended Events Session '%s' doesn't collect deadlock events (sqlserver.%s).",
                    getSessionName(), getCollectDeadlocksEventName());
        }
        else if (!hasTarget())
        {
            errorMessage = String.format("Extended Events Session '%s' has no target suitable for deadlock polling. " +
                            "Allowed targets are: %s",
                    getSessionName(), String.join(", ",
                            "'" + ExtendedEventsSessionState.RING_BUFFER_TARGET + "'",
                            "'" + ExtendedEventsSessionState.EVENT_FILE_TARGET + "'"));
        }
        else if (!isSessionActive())
        {
            errorMessage = String.format("Extended Events Session '%s' is not in active state.", getSessionName());
        }

        return errorMessage;
    }

    public String getWarningMessage()
    {
        String warningMessage = null;
        // Throws if the ring buffer target is used while its effective memory is still null,
        // because unboxing happens in the comparison.
        if (isUsingRingBufferTarget() && getRingBufferTargetEffectiveMaxMemoryKB()
                > RING_BUFFER_HIGHEST_RECOMMENDED_MAX_MEMORY_KB)
        {
            warningMessage = String.format(
                    "Ring buffer target '%s' has effective max_memory=%dkB which is more than recommended %dkB. "
                            + "DPA may collect deadlock information with delay due to truncation of SQL Server XML output.",
                    getTargetName(), getRingBufferTargetEffectiveMaxMemoryKB(),
                    RING_BUFFER_HIGHEST_RECOMMENDED_MAX_MEMORY_KB);
        }
        return warningMessage;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    public boolean sessionExists()
    {
        return sessionExists;
    }

    public boolean sessionCollectsDeadlockEvents()
    {
        // The event name depends on the database type. Azure SQL Database uses the database-scoped
        // event.
        return collectedEvents != null && collectedEvents.contains(getCollectDeadlocksEventName());
    }

    public Integer getSessionMaxDispatchLatencyMs()
    {
        return sessionMaxDispatchLatencyMs;
    }

    public boolean isInfiniteSessionMaxDispatchLatency()
    {
        return getSessionMaxDispatchLatencyMs() == null;
    }

    public Integer getSessionMaxMemoryKB()
    {
        return sessionMaxMemoryKB;
    }

    public boolean isSessionActive()
    {
        return sessionIsActive;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public boolean hasTarget()
    {
        return !StringUtils.isEmpty(getTargetName());
    }

    public Integer getRingBufferTargetEffectiveMaxMemoryKB()
    {
        return ringBufferTargetEffectiveMaxMemoryKB;
    }

    public String getEventFileTargetFileNameMask()
    {
        return eventFileTargetFileNameMask;
    }

    public Set<String> getCollectedEvents()
    {
        // Throws when no events have been set, since collectedEvents starts as null.
        return Collections.unmodifiableSet(this.collectedEvents);
    }

    public String getCollectDeadlocksEventName()
    {
        // Azure SQL Managed Instance uses the same event name as SQL Server. Types other than the
        // three listed throw.
        switch (databaseType)
        {
            case SQLSERVER:
            case AZURESQLMI:
                return ExtendedEventsSessionState.COLLECT_DEADLOCKS_EVENT_NAME_SQL_SERVER;
            case AZURESQLDB:
                return ExtendedEventsSessionState.COLLECT_DEADLOCKS_EVENT_NAME_AZURE_DATABASE;
            default:
                throw new IllegalArgumentException(
                        "Deadlock Polling is not supported for " + databaseType.toString() + " database type.");
        }
    }

    @Override
    public String toString()
    {
        return "ExtendedEventsSessionState{" +
                "sessionName='" + sessionName + '\'' +
                ", databaseType=" + databaseType +
                ", sessionExists=" + sessionExists +
                ", collectedEvents=" + collectedEvents +
                ", sessionMaxDispatchLatencyMs=" + (isInfiniteSessionMaxDispatchLatency() ? "infinite" : sessionMaxDispatchLatencyMs) +
                ", sessionMaxMemoryKB=" + sessionMaxMemoryKB +
                ", sessionIsActive=" + sessionIsActive +
                ", targetName='" + targetName + '\'' +
                ", ringBufferTargetEffectiveMaxMemoryKB=" + ringBufferTargetEffectiveMaxMemoryKB +
                ", eventFileTargetFileNameMask='" + eventFileTargetFileNameMask + "'" +
                '}';
    }
}
