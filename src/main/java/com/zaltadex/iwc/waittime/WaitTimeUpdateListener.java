package com.zaltadex.iwc.waittime;

/**
 * Defines the API for broadcasting events to all external consumers.
 */
public interface WaitTimeUpdateListener {

    /**
     * Called after every full load, including one that failed.
     */
    void waitTimesLoaded();

    /**
     * tenMinute is false for hourly updates; timeMillis is the unrounded sample time.
     */
    void waitTimeUpdated(InstanceWaitTime instanceWaitTime, long timeMillis, boolean tenMinute);
    
}
