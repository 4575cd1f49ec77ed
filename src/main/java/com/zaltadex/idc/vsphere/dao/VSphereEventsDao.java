package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;

import java.util.Calendar;
import java.util.List;

public interface VSphereEventsDao extends VSphereDao {

	/**
	 * Limit caps the number of returned events.
	 */
	public List<VSphereEventInfo> getEvents(Integer serverId, String[] eventTypes,
			Calendar startTime, Integer limit);

}
