package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.events.ConvEvent;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.vsphere.events.VSphereEvent;

import java.util.List;

/**
 * DAO for reading and writing vSphere events.
 */
public interface VSphereEventsDataProviderDao {

    /**
     * Retrieve the linked vsphere events for a virtual machine in a time frame.
     */
    public List<VSphereEvent> getVsphereEvents(long id, long startDate, long endDate, EventRequestType eventRequestType);

    /**
     * Insert the new events into the event table.
     */
    public int insertEvents(List<ConvEvent> vsphereEvents);

    /**
     * Get the next set of keys that can be inserted into the event table.
     */
    public int[] getNextConvEventKeys(int keyQuantity);

    /**
     * Delete all of the events for a server.
     */
    public int deleteEventsForServer(Integer serverId);
}
