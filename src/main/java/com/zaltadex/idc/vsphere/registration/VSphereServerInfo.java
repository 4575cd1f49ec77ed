package com.zaltadex.idc.vsphere.registration;

/**
 * Simple holder class used for display of summary server details.
 */
public class VSphereServerInfo {

	/**
	 * Server id.
	 */
	private int id;

	/**
	 * Server name.
	 */
	private String name;

	/**
	 * Server type.
	 */
	private String serverType;

	/**
	 * Number of monitored hosts.
	 */
	private int monitoredHosts;

	/**
	 * Number of monitored VMs.
	 */
	private int monitoredVMs;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the server id
	 * @param name
	 *            the server name.
	 * @param serverType
	 *            the server type.
	 * @param monitoredHosts
	 *            the number of monitored hosts.
	 * @param monitoredVMs
	 *            the number of monitored VMs.
	 */
	public VSphereServerInfo(int id, String name, String serverType, int monitoredHosts, int monitoredVMs) {
		// Plain value holder: the constructor assigns all five fields as given, with no
		// validation, so null names or negative counts pass through unchanged.
		this.id = id;
		this.name = name;
		this.serverType = serverType;
		this.monitoredHosts = monitoredHosts;
		this.monitoredVMs = monitoredVMs;
	}

	/**
	 * Get server id.
	 * 
	 * @return the server id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set server id.
	 * 
	 * @param id
	 *            the server id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Get server name.
	 *
	 * @return the server name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set server name.
	 *
	 * @param serverName
	 *            the server name.
	 */
	protected void setName(String serverName) {
		// Name, type and counts have only protected setters, so outside this package and its
		// subclasses the summary is read-only except for the id.
		this.name = serverName;
	}

	/**
	 * Get server type.
	 *
	 * @return the server type.
	 */
	public String getServerType() {
		return serverType;
	}

	/**
	 * Set server type.
	 *
	 * @param serverType
	 *            the server type.
	 */
	protected void setServerType(String serverType) {
		this.serverType = serverType;
	}

	/**
	 * Get number of monitored hosts.
	 *
	 * @return the number of monitored hosts.
	 */
	public int getMonitoredHosts() {
		return monitoredHosts;
	}

	/**
	 * Set the number of monitored hosts.
	 *
	 * @param monitoredHosts
	 *            the number of monitored hosts.
	 */
	protected void setMonitoredHosts(int monitoredHosts) {
		this.monitoredHosts = monitoredHosts;
	}

	/**
	 * Set the number of monitored VMs.
	 *
	 * @param monitoredVMs
	 *            the number of monitored VMs.
	 */
	protected void setMonitoredVMs(int monitoredVMs) {
		this.monitoredVMs = monitoredVMs;
	}

	/**
	 * Get number of monitored VMs.
	 *
	 * @return the number of monitored VMs.
	 */
	public int getMonitoredVMs() {
		return monitoredVMs;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output order is id, host count, VM count, name, type; it does not follow the field
		// declaration order.
		return "VSphereServerInfo [id=" + id + ", monitoredHosts=" + monitoredHosts + ", monitoredVMs=" + monitoredVMs
				+ ", name=" + name + ", serverType=" + serverType + "]";
	}
}
