/*
 * Mutable record of one grouped fingerprinter error: an identifying hash fixed at construction,
 * plus sample SQL, last-seen time and occurrence count that callers update in place, with no
 * locking of its own.
 */
package com.zaltadex.idc.database.service.digest;

import java.util.Date;

/**
 * Holds the details about a grouped/aggregated fingerprinter error
 */
public class AggregatedQueryFingerprinterError
{
    private final int errorHash;

    private String sql;

    private Date lastseen;

    private int counter;

    public AggregatedQueryFingerprinterError(int errorHash, final String sql, final Date lastseen, final int counter)
    {
        this.errorHash = errorHash;
        this.sql = sql;
        this.lastseen = lastseen;
        this.counter = counter;
    }

    public void updateLastseen()
    {
        // Stamps the current time rather than a time supplied by the caller.
        this.lastseen = new Date();
    }

    public void incrementCounter()
    {
        this.counter++;
    }

    public int getErrorHash()
    {
        return errorHash;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public Date getLastseen()
    {
        return lastseen;
    }

    public int getCounter()
    {
        return counter;
    }
}
