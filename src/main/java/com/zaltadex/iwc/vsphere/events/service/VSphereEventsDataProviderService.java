/*
 * Two ways to fetch a VSphereEventCollection: by entity id and explicit time window, or by one
 * entry of a residency list picked by index. Both take a request type and a live-time flag.
 */
package com.zaltadex.iwc.vsphere.events.service;

import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.vsphere.events.VSphereEventCollection;

import java.util.List;

public interface VSphereEventsDataProviderService {

    VSphereEventCollection getVsphereEvents(long entityId, long startTime, long endTime, EventRequestType vSphereRequestEventsType, boolean includesLiveTime);
    VSphereEventCollection getVsphereEvents(List<Residency> residencies, int residencyIndex, EventRequestType vSphereRequestEventsType, boolean includesLiveTime);

}
