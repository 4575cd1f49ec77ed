package com.zaltadex.idc.vsphere.registration;

import com.zaltadex.ignite.vsphere.domain.VSphereServer;

/**
 * Callback contract for observers of server registration changes; each method receives the server
 * that was just added or removed.
 */
public interface VSphereRegistrationListener {

	/**
	 * Notification that a new server has been registered.
	 * 
	 * @param server
	 *            the registered server.
	 */
	void serverRegistered(VSphereServer server);

	/**
	 * Notification that a server has been unregistered.
	 * 
	 * @param server
	 *            the unregistered server.
	 */
	void serverUnregistered(VSphereServer server);
}
