package com.zaltadex.iwc.iostats.service;

/**
 * Receivers of IO configuration change events must implement this interface.
 */
public interface IOConfigChangeListener {

    /**
     * Notify that an IO configuration change occurred.
     * @param instanceId  The ID of the database instance.
     * @param timestamp A timestamp in ms of the change event.
     */
    public void onIOConfigChangeEvent(Integer instanceId, long timestamp);

    /**
     * Indicate that an IO global configuration change occurred.
     * @param timestamp A timestamp in ms of the change event.
     */
    public void onIOConfigGlobalChangeEvent(long timestamp);
}
