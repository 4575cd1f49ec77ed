/*
 * Mutable holder of the criteria for a wait-data query. Each setter returns this, so calls can be
 * chained into one expression. Fields left unset keep Java defaults: null, 0 or false.
 */
package com.zaltadex.iwc.data.waitdata;

import java.time.ZonedDateTime;

public class WaitDataQueryParams
{
    /**
     * Boxed Integer, so an absent id is null, unlike sqlHash, which defaults to 0.
     */
    private Integer databaseId;

    /**
     * The dimensions are stored as plain strings and are not checked here.
     */
    private String primaryDimension;
    private String secondaryDimension;

    private long sqlHash;

    /**
     * The start and end times carry their own zones. Nothing here checks that start precedes end.
     */
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;

    private boolean computeTotalWaitTime;

    public WaitDataQueryParams setDatabaseId(Integer databaseId)
    {
        this.databaseId = databaseId;
        return this;
    }

    public Integer getDatabaseId()
    {
        return databaseId;
    }

    public WaitDataQueryParams setPrimaryDimension(String primaryDimension)
    {
        this.primaryDimension = primaryDimension;
        return this;
    }

    public String getPrimaryDimension()
    {
        return primaryDimension;
    }

    public String getSecondaryDimension()
    {
        return secondaryDimension;
    }

    public WaitDataQueryParams setSecondaryDimension(String secondaryDimension)
    {
        this.secondaryDimension = secondaryDimension;
        return this;
    }

    public long getSqlHash()
    {
        return sqlHash;
    }

    public WaitDataQueryParams setSqlHash(long sqlHash)
    {
        this.sqlHash = sqlHash;
        return this;
    }

    public WaitDataQueryParams setStartTime(ZonedDateTime startTime)
    {
        this.startTime = startTime;
        return this;
    }

    public ZonedDateTime getStartTime()
    {
        return startTime;
    }

    public WaitDataQueryParams setEndTime(ZonedDateTime endTime)
    {
        this.endTime = endTime;
        return this;
    }

    public ZonedDateTime getEndTime()
    {
        return endTime;
    }

    public boolean isComputeTotalWaitTime()
    {
        return computeTotalWaitTime;
    }

    public WaitDataQueryParams setComputeTotalWaitTime(boolean computeTotalWaitTime)
    {
        this.computeTotalWaitTime = computeTotalWaitTime;
        return this;
    }

}
