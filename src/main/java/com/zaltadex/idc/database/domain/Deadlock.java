package com.zaltadex.idc.database.domain;

import java.util.Map;

/**
 * Summary of a deadlock across all of the sessions it involved.
 */
public interface Deadlock {
    /**
     * The UTC date/time this Deadlock occurred.
     * @return
     */
    long getDate();

    /**
     * The server timezone UTC offset in minutes.
     * @return
     */
    int getServerUtcOffsetMins();

    String getDeadlockDetail();

    /**
     * The sum of all session's total deadlock impact.
     * @return
     */
    public long getTotalVictimImpact();

    /**
     * Each map goes from a value to a count or total (a Long) for that value.
     */
    Map<DeadlockDatabase, Long> getUniqueDatabases();

    Map<String, Long> getUniquePrograms();

    Map<String, Long> getUniqueMachines();

    Map<String, Long>getUniqueUsers();

    Map<String, Long> getUniqueDeadlockObjects();

    int getSessionCount();

    /**
     * Return true if at least one session has been a deadlock victim.
     * @return
     */
    boolean hasAnyVictim();
}
