/*
 * Holds aggregate figures: total wait time, number of executions, when the statement was last
 * seen, and the names of the databases, database users, machines and programs involved. Everything
 * is set once in the constructor and read through getters.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import java.util.List;

public class FindSqlStatisticsDto {
    private final double totalWaitTime;
    private final long executions;
    /**
     * Kept as ready-made text rather than a date type, so no formatting happens here.
     */
    private final String lastSeen;
    /**
     * Names are strings here, unlike the numeric id sets used by the request objects.
     */
    private final List<String> databases;
    private final List<String> dbUsers;
    private final List<String> machines;
    private final List<String> programs;

    /**
     * The four lists are stored by reference, so later changes by the caller show through the
     * getters.
     */
    public FindSqlStatisticsDto(double totalWaitTime, long executions, String lastSeen, List<String> databases,
                                List<String> dbUsers, List<String> machines, List<String> programs) {
        this.totalWaitTime = totalWaitTime;
        this.executions = executions;
        this.lastSeen = lastSeen;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.machines = machines;
        this.programs = programs;
    }

    public double getTotalWaitTime() {
        return totalWaitTime;
    }

    public long getExecutions() {
        return executions;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public List<String> getDatabases() {
        return databases;
    }

    public List<String> getDbUsers() {
        return dbUsers;
    }

    public List<String> getMachines() {
        return machines;
    }

    public List<String> getPrograms() {
        return programs;
    }

    @Override
    public String toString() {
        return "FindSqlStatisticsDto{" +
                "totalWaitTime=" + totalWaitTime +
                ", executions=" + executions +
                ", lastSeen=" + lastSeen +
                ", databases=" + databases +
                ", dbUsers=" + dbUsers +
                ", machines=" + machines +
                ", programs=" + programs +
                '}';
    }
}
