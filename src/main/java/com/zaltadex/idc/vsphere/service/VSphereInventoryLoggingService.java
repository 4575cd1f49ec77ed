package com.zaltadex.idc.vsphere.service;

/**
 * Logs the inventory of one vSphere server, identified by its id.
 */
public interface VSphereInventoryLoggingService {
	/**
	 * Log the inventory of a vSphere server.
	 * 
	 * @param serverId
	 *            the ID of the server whose inventory is logged.
	 */
	void logServerInventory(Integer serverId);
}
