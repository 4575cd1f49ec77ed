package com.zaltadex.idc.vsphere.registration;

import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.web.controller.vsphere.RegistrationStatus;

import java.util.List;
import java.util.Set;

/**
 * Interface to the registration service, responsible for registering vSphere servers (vcenter and ESX).
 */
public interface VSphereRegistrationService {

	/**
	 * Constant for vCenter server type.
	 */
	String VCENTER_SERVER = "vCenter Server";

	/**
	 * Constant for ESX Host server type.
	 */
	String ESX_HOST = "ESX Host";

	/**
	 * Get list of monitored servers for summary display.
	 *
	 * @return the display list.
	 */
	List<VSphereServerInfo> getServerInfo();

	/**
	 * Registers a service.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port.
	 * @param user
	 *            the user name.
	 * @param password
	 *            the password.
	 * @param credentialsQuery
	 *            the CyberArk credentials query.
	 * @param ignoredErrorCodes
	 *            the registration error codes to ignore.
	 * @param status
	 *            the registration status.
	 * @return the registered service.
	 */
	VSphereServer registerService(String host, String port, String user, char[] password, String credentialsQuery,
			Set<Integer> ignoredErrorCodes, RegistrationStatus status);

	/**
	 * Unregisters a service.
	 * 
	 * @param serverId
	 *            the id of server to unregister.
	 * @param status
	 *            the registration status.
	 */
	void unregisterService(Integer serverId, RegistrationStatus status);

	/**
	 * Updates a registered service with new information.
	 * 
	 * @param server
	 *            the server
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 * @param credentialsQuery
	 *            the CyberArk credentials query
	 * @param status
	 *            the registration status
	 */
	boolean updateService(VSphereServer server, String user, char[] password, String credentialsQuery,
			RegistrationStatus status);

	/**
	 * Gets the server by id.
	 * 
	 * @param serverId
	 *            the server id
	 * @return the server
	 */
	VSphereServer getServer(Integer serverId);

}
