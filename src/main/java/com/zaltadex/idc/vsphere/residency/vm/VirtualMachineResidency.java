package com.zaltadex.idc.vsphere.residency.vm;

import com.zaltadex.idc.vsphere.residency.Residency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Data transfer object defining a virtual machine and its host residency during a one-to-many timeline.
 */

public class VirtualMachineResidency {
    private Long vmId;
    private TreeSet<Residency> hostResidencies = new TreeSet<Residency>(new Comparator<Residency>() {
        @Override
        public int compare(Residency r1, Residency r2) {
            // Never returns 0, so residencies with equal start times are all kept in the set, not
            // merged.
            return r1.getStartTime() < r2.getStartTime() ? -1 : 1;
        }
    });
    private VirtualMachineResidencyTimeline lastTimeline = null;

    public VirtualMachineResidency(Long vmId) {
        this.vmId = vmId;
    }

    public Long getVirtualMachineId() {
        return vmId;
    }

    public Set<Residency> getHostResidencies() {
        return Collections.unmodifiableSet(hostResidencies);
    }

    public int getHostResidencyCount() {
        return hostResidencies.size();
    }

    public void addHost(Long hostId, String hostName, long startTime, long endTime) {
        this.hostResidencies.add(new Residency(hostId, hostName, startTime, endTime));
    }

    /**
     * Replaces every recorded residency with one open-ended residency starting at 0.
     */
    public void addHost(Long hostId, String hostName) {
        hostResidencies.clear();
        this.addHost(hostId, hostName, 0, 0);
    }

    /**
     * Only the latest-starting residency is checked; null unless its end time is 0.
     */
    public Long getCurrentHost() {
        if (!hostResidencies.isEmpty()) {
            Residency currentHost = hostResidencies.last();
            if (currentHost.getEndTime() == 0) {
                return currentHost.getId();
            }
        }
        return null;
    }
    
    /**
     * Returns the first residency by start time whose end time is at or after the time, or is an
     * open end of 0. Start time is not checked here, unlike containsTime.
     */
    public Long getHostAtTime(long time) {
        for (Residency hostResidency : hostResidencies) {
            if (hostResidency.getEndTime() == 0 || hostResidency.getEndTime() >= time) {
                return hostResidency.getId();
            }
        }
        return null;
    }

    /**
     * Caches only the last start and end pair; a repeat of that exact pair returns the cached
     * timeline even if hosts were added since.
     */
    public VirtualMachineResidencyTimeline getResidencyTimeline(long startTime, long endTime) {
        // if a timeline was fetched for these times... return the previous copy
        if (lastTimeline != null
                && lastTimeline.getStartTime() == startTime
                && lastTimeline.getEndTime() == endTime) {
            return lastTimeline;
        } else {
            // generate truncated residency list
            List<Residency> hostResidencyList = new ArrayList<Residency>();
            
            // run through all host residencies and make sure they cover the timeline
            long truncatedStartTime;
            long truncatedEndTime;
            // look at all residency ranges
            for(Residency hostResidency : hostResidencies) {
                truncatedStartTime = hostResidency.getStartTime();
                // if start time is after endtime reject
                if (truncatedStartTime < endTime) {
                    truncatedEndTime = hostResidency.getEndTime();
                    // if end time is before timeline start reject
                    if (truncatedEndTime == 0 || truncatedEndTime > startTime) {
                        if (truncatedStartTime < startTime) {
                            truncatedStartTime =  startTime;
                        }
                        // Clips to the window, e.g. host 10..0 in window 20..80 becomes 20..80.
                        if (truncatedEndTime == 0 || truncatedEndTime > endTime) {
                            truncatedEndTime =  endTime;
                        }
                        hostResidencyList.add(new Residency(hostResidency.getId(), hostResidency.getName(), truncatedStartTime, truncatedEndTime));
                    }
                }
            }
            // generate & return new timeline.. cache as last timeline
            lastTimeline = new VirtualMachineResidencyTimeline(this.vmId, startTime, endTime, hostResidencyList); 
            return lastTimeline;
        }
    }
}
