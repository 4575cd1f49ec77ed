/*
 * Fills the parent's protected fields through setters that each return this instance, so a state
 * is built by chaining calls; fields left unset keep false or null, which makes isOk report the
 * session as unusable.
 */
package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Set;

/**
 * Builder like setters to make it more convenient to edit and prepare Extended Events Session State.
 */
public class ExtendedEventsSessionStateMutable extends ExtendedEventsSessionState
{
    public ExtendedEventsSessionStateMutable(String sessionName, DatabaseType databaseType)
    {
        super(sessionName, databaseType);
    }

    public ExtendedEventsSessionStateMutable setSessionExists(boolean sessionExists)
    {
        this.sessionExists = sessionExists;
        return this;
    }

    /**
     * The parent reads null as infinite dispatch latency.
     */
    public ExtendedEventsSessionStateMutable setSessionMaxDispatchLatencyMs(Integer sessionMaxDispatchLatencyMs)
    {
        this.sessionMaxDispatchLatencyMs = sessionMaxDispatchLatencyMs;
        return this;
    }

    public ExtendedEventsSessionStateMutable setSessionMaxMemoryKB(Integer sessionMaxMemoryKB)
    {
        this.sessionMaxMemoryKB = sessionMaxMemoryKB;
        return this;
    }

    public ExtendedEventsSessionStateMutable setSessionIsActive(boolean sessionIsActive)
    {
        this.sessionIsActive = sessionIsActive;
        return this;
    }

    /**
     * isOk needs a non-empty name, and only ring_buffer or event_file make the isUsing checks
     * true.
     */
    public ExtendedEventsSessionStateMutable setTargetName(String targetName)
    {
        this.targetName = targetName;
        return this;
    }

    /**
     * getWarningMessage unboxes this value for a ring_buffer target, so it must be set then; for
     * example, 4096 exceeds the 2048 KB limit and yields a warning.
     */
    public ExtendedEventsSessionStateMutable setRingBufferTargetEffectiveMaxMemoryKB(
            Integer ringBufferTargetEffectiveMaxMemoryKB)
    {
        this.ringBufferTargetEffectiveMaxMemoryKB = ringBufferTargetEffectiveMaxMemoryKB;
        return this;
    }

    public ExtendedEventsSessionStateMutable setEventFileTargetFileNameMask(String eventFileTargetFileNameMask)
    {
        this.eventFileTargetFileNameMask = eventFileTargetFileNameMask;
        return this;
    }

    /**
     * The set is stored as given, not copied, and getCollectedEvents needs it to be non-null.
     */
    public ExtendedEventsSessionStateMutable setCollectedEvents(Set<String> collectedEvents)
    {
        this.collectedEvents = collectedEvents;
        return this;
    }
}
