package com.zaltadex.idc.vsphere.residency.events;

/**
 * Interface for subscribers of system database residency update events
 *
 */
public interface DatabaseResidencyUpdateListener {
    /**
     * Called with each database residency change event.
     */
    public void onDatabaseResidencyUpdate(DatabaseResidencyUpdateEvent event);
}
