package com.zaltadex.iwc.iostats.service;

/**
 * Receivers of drive change events must implement this interface and
 * be registered with the drive mapping service.
 *
 */
public interface IODriveChangeListener {

    /**
     * Notify that an IO Drive mapping change occurred. The issuer of this event has
     * already cleared the file lookup cache; the recipient of this event only needs to
     * rebuild its own data objects and local caches that depend on the drive mappings.
     *
     * @param instanceId  The ID of the database instance - this is the only information needed by
     *                    listeners to determine whether they need to perform an action or not
     * @param timestamp A timestamp in ms of the change event
     */
    public void onDriveChangeEvent(Integer instanceId, long timestamp);
}
