package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;

import java.util.Calendar;
import java.util.List;

public interface VSphereEventsDao extends VSphereDao {

	/**
	 * When eventId is given, only events with a greater event key are returned.
	 */
	public List<VSphereEventInfo> getEvents(Integer serverId, String[] eventTypes,
			Calendar startTime, Integer eventId);

}
