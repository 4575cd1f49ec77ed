/*
 * Holds the virtual machine residencies of one database, cut to a fixed start and end interval,
 * and finds which machine held the database at a given time. The getters give read-only access.
 */
package com.zaltadex.idc.vsphere.residency.database;

import com.zaltadex.idc.vsphere.residency.Residency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data transfer object defining a virtual machine residencies during a database residency timeline interval.
      */
public class DatabaseResidencyTimeline {

    private Integer databaseId;
    private long startTime = 0;
    private long endTime = 0;
    private List<Residency> vmResidencyList = new ArrayList<Residency>();

    public DatabaseResidencyTimeline(Integer databaseId, long startTime, long endTime, List<Residency> vmResidencyList) {
        this.databaseId = databaseId;
        this.startTime = startTime;
        this.endTime = endTime;
        // The caller's list is stored by reference, so later changes the caller makes to it show
        // through the getters.
        this.vmResidencyList = vmResidencyList;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Residency> getVirtualMachineResidencies() {
        return Collections.unmodifiableList(vmResidencyList);
    }

    /**
     * Scans in list order and returns the id of the first residency whose containsTime accepts the
     * time, or null when none does.
     */
    public Long getVirtualMachineIdForTime(long time) {
        for (Residency r : vmResidencyList) {
            if (r.containsTime(time)) {
                return r.getId();
            }
        }
        return null;
    }
}
