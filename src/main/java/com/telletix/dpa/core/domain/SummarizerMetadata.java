/*
 * Immutable per-database settings handed to Summarizer.canRun: a database id and name plus three
 * flags exposed as runHourly, runDaily and runHourlyStopped. Every field is final and set only by
 * the constructor, so an instance never changes after it is built.
 */
package com.telletix.dpa.core.domain;

public class SummarizerMetadata
{
    private final int databaseId;
    private final String databaseName;
    private final boolean hourly;
    private final boolean daily;
    private final boolean hourlyStopped;

    public SummarizerMetadata( int databaseId, String databaseName, boolean hourly, boolean daily, boolean hourlyStopped )
    {
        this.databaseId = databaseId;
        this.databaseName = databaseName;
        this.hourly = hourly;
        this.daily = daily;
        this.hourlyStopped = hourlyStopped;
    }

    public int getDatabaseId()
    {
        return this.databaseId;
    }

    public String getDatabaseName()
    {
        return this.databaseName;
    }

    public boolean runHourly()
    {
        return this.hourly;
    }

    public boolean runDaily()
    {
        return this.daily;
    }

    public boolean runHourlyStopped()
    {
        return this.hourlyStopped;
    }
}
