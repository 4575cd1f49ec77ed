package com.zaltadex.idc.vsphere.residency.database;

import com.zaltadex.idc.vsphere.residency.Residency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data transfer object defining a database and it's residency in virtual machines during a one-to-many timeline.
 *
 */
public class DatabaseResidency {

    // Comparator for sorting Residency by start time
    private static Comparator<Residency> COMPARATOR = new Comparator<Residency>() {
        // Never returns 0, so the TreeSet never treats two residencies as duplicates; equal start
        // times are both kept, in insertion order.
        @Override
        public int compare(Residency r1, Residency r2) {
            return r1.getStartTime() < r2.getStartTime() ? -1 : 1;
        }
    };
    private Integer databaseId;
    /**
     * Ordered by start time, so last() is the residency with the latest start.
     */
    private TreeSet<Residency> vmResidencies = new TreeSet<Residency>(DatabaseResidency.COMPARATOR);
    private DatabaseResidencyTimeline lastTimeline = null;

    public DatabaseResidency(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public Set<Residency> getVirtualMachineResidencies() {
        return Collections.unmodifiableSet(vmResidencies);
    }

    public int getVirtualMachineResidencyCount() {
        return vmResidencies.size();
    }

    /**
     * An end time of 0 marks a residency that is still open.
     */
    public void addVirtualMachine(Long vmId, String vmName, long startTime, long endTime) {
        this.vmResidencies.add(new Residency(vmId, vmName, startTime, endTime));
    }

    /**
     * Only the latest-starting residency is checked; if it has a nonzero end time, null is
     * returned even if an earlier one is still open.
     */
    public Long getCurrentVirtualMachine() {
        if (!vmResidencies.isEmpty()) {
            Residency currentHost = vmResidencies.last();
            if (currentHost.getEndTime() == 0) {
                return currentHost.getId();
            }
        }
        return null;
    }

    /**
     * Returns the first residency in start-time order whose containsTime accepts the time, or null
     * if none does.
     */
    public Long getVirtualMachineAtTime(long time) {
        for (Residency vmResidency : vmResidencies) {
            if (vmResidency.containsTime(time)) {
                return vmResidency.getId();
            }
        }
        return null;
    }

    /**
     * A single timeline is cached, keyed on the exact start and end pair; any other pair rebuilds
     * it and replaces the cache, so later additions are not seen for a repeated pair.
     */
    public DatabaseResidencyTimeline getResidencyTimeline(long startTime, long endTime) {
        // if a timeline was fetched for these times... return the previous copy
        if (lastTimeline != null
                && lastTimeline.getStartTime() == startTime
                && lastTimeline.getEndTime() == endTime) {
            return lastTimeline;
        } else {
            // generate truncated residency list
            List<Residency> vmResidencyList = new ArrayList<Residency>();

            // run through all vm residencies and make sure they cover the timeline
            long truncatedStartTime;
            long truncatedEndTime;
            // look at all residency ranges
            for (Residency vmResidency : vmResidencies) {
                truncatedStartTime = vmResidency.getStartTime();
                // if start time is after endtime reject
                if (truncatedStartTime < endTime) {
                    truncatedEndTime = vmResidency.getEndTime();
                    // if end time is before timeline start reject
                    if (truncatedEndTime == 0 || truncatedEndTime > startTime) {
                        if (truncatedStartTime < startTime) {
                            truncatedStartTime = startTime;
                        }
                        // Open or overrunning ends are clipped to the window, e.g. 50..0 in window
                        // 0..100 becomes 50..100.
                        if (truncatedEndTime == 0 || truncatedEndTime > endTime) {
                            truncatedEndTime = endTime;
                        }
                        // A new clipped Residency is built, so the stored residencies are never
                        // changed.
                        vmResidencyList.add(new Residency(vmResidency.getId(), vmResidency.getName(), truncatedStartTime, truncatedEndTime));
                    }
                }
            }
            // generate & return new timeline.. cache as last timeline
            lastTimeline = new DatabaseResidencyTimeline(this.databaseId, startTime, endTime, vmResidencyList);
            return lastTimeline;
        }
    }
}
