/*
 * Holds the host residencies of one virtual machine within a fixed start and end interval and
 * finds the host for a given time. The addHost methods clip every range they add to that interval.
 * A list given to the constructor is kept as is.
 */
package com.zaltadex.idc.vsphere.residency.vm;

import com.zaltadex.idc.vsphere.residency.Residency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data transfer object defining a host residencies during a virtual machine residency timeline interval.
      */
public class VirtualMachineResidencyTimeline {

    private Long vmId;
    private long startTime = 0;
    private long endTime = 0;
    private List<Residency> hostResidencyList = new ArrayList<Residency>();

    /**
     * The list is stored by reference, so addHost appends to or clears the caller's own list.
     */
    public VirtualMachineResidencyTimeline(Long vmId, long startTime, long endTime, List<Residency> hostResidencyList) {
        this.vmId = vmId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.hostResidencyList = hostResidencyList;
    } 

    public Long getVirtualMachineId() {
        return vmId;
    }
    
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Residency> getHostResidencies() {
        return Collections.unmodifiableList(hostResidencyList);
    }
    
    /**
     * Returns the id of the first residency in list order whose containsTime accepts the time,
     * else null.
     */
    public Long getHostIdForTime(long time) {
        for (int i = 0; i < hostResidencyList.size(); ++i) {
            Residency r = hostResidencyList.get(i);
            if (r.containsTime(time)) {
                return r.getId();
            }
        }
        return null;
    }

    /**
     * An end of 0 counts as open and becomes the timeline end. For example, with a timeline of 100
     * to 200, a range of 50 to 0 is stored as 100 to 200, and 150 to 250 as 150 to 200. No overlap
     * or ordering check is made.
     */
    public void addHost(Long hostId, String hostName, long startTime, long endTime) {
        if (startTime < this.startTime) {
            // enforce minimum start time
            startTime = this.startTime;
        }
        if (endTime == 0 || endTime > this.endTime) {
            // enforce maximum end time
            endTime = this.endTime;
        }
        this.hostResidencyList.add(new Residency(hostId, hostName, startTime,endTime));
    }

    /**
     * Drops every residency and adds one that spans the whole timeline.
     */
    public void addHost(Long hostId, String hostName) {
        this.hostResidencyList.clear();
        this.hostResidencyList.add(new Residency(hostId, hostName, this.startTime, this.endTime));
    }    
}
