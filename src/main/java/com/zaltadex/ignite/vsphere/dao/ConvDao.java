/*
 * Declares the repository operations on vSphere server rows: listing, fetching, adding, updating
 * and deleting servers, setting their monitoring status, command and enabled flag, and summing
 * monitored VM and host counts per server.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.idc.vsphere.registration.VSphereServerInfo;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import java.util.List;

public interface ConvDao {

	List<VSphereServer> getServers(boolean includeDisabledVcenters, boolean sorted);

	VSphereServer getServer(Integer id);

	int addServer(VSphereServer server);

	/** Just allow changing host and port */
	int updateServer(VSphereServer server);

	int deleteServer(Integer id);

	void setMonitoredVsphereStatus(Integer id, MonitorObjectStatus status);

	void setMonitoredVsphereCommand(Integer id, MonitorObjectCommand command);

	/**
	 * The enabled flag is a single character; ConvRowMapper reads back only 'Y' as enabled.
	 */
	void setMonitoredVsphereEnabled(Integer id, char enabled);

	void updateServerNameAndVersion(Integer id, String name, String version);

	/** Retrieves every VCenter with its counts of monitored VMs and monitored Hosts */
	List<VSphereServerInfo> getServerInfo();

}
