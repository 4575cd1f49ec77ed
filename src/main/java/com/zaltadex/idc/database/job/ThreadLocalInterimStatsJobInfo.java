package com.zaltadex.idc.database.job;

/**
 * A set of thread-locals holding the start time and fetch time limit of an
 * interim stats job.
 */
public class ThreadLocalInterimStatsJobInfo {

    /*
     * Thread locals.
     */
    public static ThreadLocal<Long> startTimeMillis = new ThreadLocal<Long>();
    
    /**
     * Both values are per thread, so each job thread sees only what it set itself.
     */
    public static ThreadLocal<Long> interimFetchTimeLimitMillis = 
            new ThreadLocal<Long>();

    /**
     * @return the startTime
     */
    public final static Long getStartTime() {
        return startTimeMillis.get();
    }

    /**
     * @param startTime the startTime to set
     */
    public final static void setStartTime(long startTime) {
        ThreadLocalInterimStatsJobInfo.startTimeMillis.set(startTime);
    }

    /**
     * @return the fetchTimeLimit
     */
    public final static Long getFetchTimeLimit() {
        // Returns null on a thread that never called setFetchTimeLimit or after removeAll.
        return interimFetchTimeLimitMillis.get();
    }

    /**
     * @param fetchTimeLimit the fetchTimeLimit to set
     */
    public static void setFetchTimeLimit(long fetchTimeLimit) {
        ThreadLocalInterimStatsJobInfo.interimFetchTimeLimitMillis
                .set(fetchTimeLimit);
    }
    
    /**
     * Pooled scheduler threads are reused, so this must be called when a job finishes or the next
     * job on the thread sees stale values.
     */
    public static void removeAll() {
        startTimeMillis.remove();
        interimFetchTimeLimitMillis.remove();
    }
}
