package com.telletix.dpa.core.domain;

/**
 * The type of summarizer and its priority.
 */
public enum SummarizerType
{
    /**
     * Priority 100 and non-blocking.
     */
    FIND_SQL(100, false);

    private final int priority;
    private final boolean blocking;

    private SummarizerType( int priority, boolean blocking )
    {
        this.priority = priority;
        this.blocking = blocking;
    }

    /**
     * Larger or smaller meaning is decided by whoever orders summarizers; only the value is held
     * here.
     */
    public int getPriority()
    {
        return this.priority;
    }

    /**
     * @return If a summarizer is blocking.
     */
    public boolean isBlocking()
    {
        return this.blocking;
    }
}
