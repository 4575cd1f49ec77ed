/*
 * Per-database settings for plan collection: frequency, base hour, number of SQL statements, and
 * the last and next collection times. The setters enforce ranges. Frequency is corrected to a
 * divisor or multiple of 24, the base hour must be 0-23 and the SQL count at least one. The two
 * time fields are stored as given.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.iwc.database.MonitoredDatabase;

public class PlanCollectionSchedule
{
    private MonitoredDatabase            database;
    private int                          frequency;
    private int                          baseHour;
    private int                          numberOfSQLs;
    private long                         lastCollectionTime;
    private long                         nextCollectionTime;
    
    public PlanCollectionSchedule(MonitoredDatabase database)
    {
        // Defaults are a frequency of 24, base hour 0 and 200 SQLs. A null database still throws,
        // so no schedule exists without a database.
        this.frequency = 24;
        this.baseHour = 0;
        this.numberOfSQLs = 200;
        this.lastCollectionTime = 0;
        this.nextCollectionTime = 0;
        
        if (database == null)
        {
            throw new IllegalArgumentException("Database argument is null");
        }
        this.database = database;
    }
    
    public MonitoredDatabase getDatabase()
    {
        return this.database;
    }
    
    public int getFrequency()
    {
        return this.frequency;
    }
    
    public void setFrequency(int newFrequency)
    {
        // Invalid values are corrected, not rejected. Below 4 becomes 4, 4-23 is kept only if it
        // divides 24 (4, 6, 8, 12), and 24 or more only if it is a multiple of 24. Anything else
        // becomes 24, so 2 gives 4, 5 gives 24, 36 gives 24 and 48 stays.
        boolean validValue = true;
        
        if (newFrequency < 4)
        {
            this.frequency = 4;
            return;
        }
        else if (newFrequency < 24)
        {
            validValue = 24 % newFrequency == 0;
        }
        else
        {
            validValue = newFrequency % 24 == 0;
        }
        
        if (validValue)
        {
            this.frequency = newFrequency;
        }
        else
        {
            // Revert back to default value
            this.frequency = 24;
        }
    }
    
    public int getBaseHour()
    {
        return this.baseHour;
    }
    
    public void setBaseHour(int newBaseHour)
    {
        // Unlike frequency, an out-of-range hour is rejected with an exception and the previous
        // value is kept.
        if ((newBaseHour < 0) || (newBaseHour > 23))
        {
            throw new IllegalArgumentException("Invalid basehour [value=" + newBaseHour + ", validValues=0-23]");
        }
        
        this.baseHour = newBaseHour;
    }
    
    public int getNumberOfSQLs()
    {
        return this.numberOfSQLs;
    }
    
    public void setNumberOfSQLs(int newSQLs)
    {
        if (newSQLs < 1)
        {
            throw new IllegalArgumentException("NumberOfSQLs arguments must be greater than zero [value=" + newSQLs + "]");
        }
        
        this.numberOfSQLs = newSQLs;
    }
    
    public long getLastCollectionTime()
    {
        return this.lastCollectionTime;
    }
    
    public void setLastCollectionTime(long newTime)
    {
        this.lastCollectionTime = newTime;
    }
    
    public long getNextCollectionTime()
    {
        return this.nextCollectionTime;
    }
    
    public void setNextCollectionTime(long newTime)
    {
        this.nextCollectionTime = newTime;
    }
}
