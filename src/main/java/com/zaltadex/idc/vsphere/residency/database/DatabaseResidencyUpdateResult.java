/*
 * Read-only result of a residency cache update: the machine id held before the update, whether an
 * update was performed, and its timestamp, all set once in the constructor.
 */
package com.zaltadex.idc.vsphere.residency.database;

import java.sql.Timestamp;

/**
 * Data transfer object containing the result of a DatabaseResidency cache database update.
 *
 */
public class DatabaseResidencyUpdateResult {
    private Long  previousVmId;
    private boolean updatePerformed;
    /**
     * The Timestamp is stored as given, and the getter returns that same object.
     */
    private Timestamp updateTimestamp;

    public DatabaseResidencyUpdateResult(Long previousVmId, boolean updatePerformed, Timestamp updateTimestamp) {
        this.previousVmId = previousVmId;
        this.updatePerformed = updatePerformed;
        this.updateTimestamp = updateTimestamp;
    }

    public Long getPreviousVmId() {
        return previousVmId;
    }

    public boolean getUpdatePerformed() {
        return updatePerformed;
    }

    public Timestamp getUpdateTimestamp() {
        return updateTimestamp;
    }
}
