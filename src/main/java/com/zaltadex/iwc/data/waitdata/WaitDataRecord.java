/*
 * One row of wait-time results: a dimension and its value, the measured wait time, a percentage
 * and an execution count. It also holds the distinct wait types, databases, users, machines and
 * programs seen, plus display text, the time window and a rank. Setters return this for chaining.
 * The five sets are final and are filled only through the add methods or the copy constructor.
 * Getters return the live sets, so a caller's changes alter the record itself.
 */
package com.zaltadex.iwc.data.waitdata;

import com.zaltadex.iwc.data.NormalizedDataDimension;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

public class WaitDataRecord implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized records readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 4068004481622420872L;

    private Integer databaseId;
    private NormalizedDataDimension primaryDimension;
    private String primaryDimensionValue;

    private double waitTime;
    private double totalWaitPercentage;
    private int executions;

    /**
     * HashSets drop duplicates and keep no order, so adding the same wait type twice leaves one
     * entry.
     */
    private final Set<String> waitTypes = new HashSet<>();
    private final Set<String> databases = new HashSet<>();
    private final Set<String> dbUsers = new HashSet<>();
    private final Set<String> machines = new HashSet<>();
    private final Set<String> programs = new HashSet<>();

    private String displayName;

    private String text;
    private String link;

    // time for this record
    private ZonedDateTime time;
    /**
     * WaitDataServiceImpl.queryData sets this to the window length in seconds and sets time to the
     * window start. For example, a one-hour window gives 3600.
     */
    private int interval;

    /**
     * Stays 0 unless setRank is called.
     */
    private int rank;

    /**
     * Scalar and reference fields are assigned as-is. The five sets get their elements copied into
     * this record's own sets, so later adds or removes on one record do not affect the other. A
     * null argument throws NullPointerException.
     */
    public WaitDataRecord(WaitDataRecord copy)
    {
        this.databaseId = copy.databaseId;
        this.primaryDimension = copy.primaryDimension;
        this.primaryDimensionValue = copy.primaryDimensionValue;
        this.waitTime = copy.waitTime;
        this.totalWaitPercentage = copy.totalWaitPercentage;
        this.executions = copy.executions;
        this.displayName = copy.displayName;
        this.text = copy.text;
        this.link = copy.link;
        this.time = copy.time;
        this.interval = copy.interval;
        this.rank = copy.rank;
        this.waitTypes.addAll(copy.waitTypes);
        this.databases.addAll(copy.databases);
        this.dbUsers.addAll(copy.dbUsers);
        this.machines.addAll(copy.machines);
        this.programs.addAll(copy.programs);
    }

    /**
     * Leaves every field at its default. getPrimaryDimensionName throws NullPointerException until
     * a primary dimension is set.
     */
    public WaitDataRecord()
    {
    }

    /**
     * Only the database id and dimension are filled. The value, measurements and sets start empty
     * or at zero.
     */
    public WaitDataRecord(Integer databaseId, NormalizedDataDimension primaryDimension)
    {
        this.databaseId = databaseId;
        this.primaryDimension = primaryDimension;
    }

    public WaitDataRecord setDatabaseId(Integer databaseId)
    {
        this.databaseId = databaseId;
        return this;
    }

    public WaitDataRecord setPrimaryDimension(NormalizedDataDimension primaryDimension)
    {
        this.primaryDimension = primaryDimension;
        return this;
    }

    public Integer getDatabaseId()
    {
        return databaseId;
    }

    public NormalizedDataDimension getPrimaryDimension()
    {
        return primaryDimension;
    }

    public String getPrimaryDimensionName()
    {
        // Throws NullPointerException when primaryDimension is null.
        return primaryDimension.getAlphanumericName();
    }

    public String getPrimaryDimensionValue()
    {
        return primaryDimensionValue;
    }

    public WaitDataRecord setPrimaryDimensionValue(String primaryDimensionValue)
    {
        this.primaryDimensionValue = primaryDimensionValue;
        return this;
    }

    public double getWaitTime()
    {
        return waitTime;
    }

    public WaitDataRecord setWaitTime(double waitTime)
    {
        this.waitTime = waitTime;
        return this;
    }

    /**
     * Stored exactly as given; no percentage is computed here.
     */
    public double getTotalWaitPercentage()
    {
        return totalWaitPercentage;
    }

    public WaitDataRecord setTotalWaitPercentage(double totalWaitPercentage)
    {
        this.totalWaitPercentage = totalWaitPercentage;
        return this;
    }

    public int getExecutions()
    {
        return executions;
    }

    public WaitDataRecord setExecutions(int executions)
    {
        this.executions = executions;
        return this;
    }

    /**
     * Returns the record's own set rather than a copy, as do the other set getters.
     */
    public Set<String> getWaitTypes()
    {
        return waitTypes;
    }

    public WaitDataRecord addWaitType(String waitType)
    {
        waitTypes.add(waitType);
        return this;
    }

    public Set<String> getDatabases()
    {
        return databases;
    }

    public WaitDataRecord addDatabase(String database)
    {
        this.databases.add(database);
        return this;
    }

    public Set<String> getDbUsers()
    {
        return dbUsers;
    }

    public WaitDataRecord addDbUser(String dbUser)
    {
        this.dbUsers.add(dbUser);
        return this;
    }

    public Set<String> getMachines()
    {
        return machines;
    }

    public WaitDataRecord addMachine(String machine)
    {
        this.machines.add(machine);
        return this;
    }

    public Set<String> getPrograms()
    {
        return programs;
    }

    public WaitDataRecord addProgram(String program)
    {
        this.programs.add(program);
        return this;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public WaitDataRecord setDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public String getText()
    {
        return text;
    }

    public WaitDataRecord setText(String text)
    {
        this.text = text;
        return this;
    }

    public String getLink()
    {
        return link;
    }

    public ZonedDateTime getTime()
    {
        return time;
    }

    public WaitDataRecord setTime(ZonedDateTime time)
    {
        this.time = time;
        return this;
    }

    public int getInterval()
    {
        return interval;
    }

    public WaitDataRecord setInterval(int interval)
    {
        this.interval = interval;
        return this;
    }

    public int getRank()
    {
        return rank;
    }

    public WaitDataRecord setRank(int rank)
    {
        this.rank = rank;
        return this;
    }

    /**
     * Lists every field. Set contents print in hash order, so their order can differ between runs.
     */
    @Override
    public String toString()
    {
        return "WaitDataRecord{" +
                "databaseId=" + databaseId +
                ", primaryDimension='" + primaryDimension +
                "', primaryDimensionValue='" + primaryDimensionValue +
                "', waitTime=" + waitTime +
                ", totalWaitPercentage=" + totalWaitPercentage +
                ", executions=" + executions +
                ", waitTypes=" + waitTypes +
                ", databases=" + databases +
                ", dbUsers=" + dbUsers +
                ", machines=" + machines +
                ", programs=" + programs +
                ", displayName='" + displayName + "'" +
                ", text='" + text + '\'' +
                ", link='" + link + '\'' +
                ", time=" + time +
                ", interval=" + interval +
                ", rank=" + rank +
                '}';
    }
}
