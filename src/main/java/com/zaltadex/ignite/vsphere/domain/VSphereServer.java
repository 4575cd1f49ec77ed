/*
 * Holds one registered server's identity and connection settings. The name and server type are
 * fixed when it is built, and every other field is set afterwards through its setter.
 * getConnectionProperties joins the stored host, port and certificate flag with a user and
 * password that the caller supplies, so credentials are never kept on the server object.
 */
package com.zaltadex.ignite.vsphere.domain;

/**
 * A registered vSphere server (vCenter or ESX), as stored in CONV.
 */
public class VSphereServer {

	/**
	 * Stays null when the two-argument constructor is used, until setId assigns one.
	 */
	private Integer id;
	private final String name;
	private final VSphereServerType serverType;
	private String host;
	private String port;
	private String uuid;
	private String version;
	private boolean ignoreCerts;
	private boolean enabled;
	private String command;
	private String status;

	/**
	 * Unset fields keep Java defaults, so a new server is neither enabled nor ignoring
	 * certificates until the setters say so.
	 */
	public VSphereServer(String name, VSphereServerType serverType) {
		this.name = name;
		this.serverType = serverType;
	}

	/**
	 * Delegates so the final name and type are assigned in one place only.
	 */
	public VSphereServer(Integer id, String name, VSphereServerType serverType) {
		this(name, serverType);
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public VSphereServerType getServerType() {
		return serverType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean getIgnoreCerts() {
		return ignoreCerts;
	}

	public void setIgnoreCerts(boolean ignoreCerts) {
		this.ignoreCerts = ignoreCerts;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The requested monitor action, for example "START".
	 */
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * The monitor status, for example "STOPPED".
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The properties to connect to this server with the credentials.
	 */
	public VSphereConnectionProperties getConnectionProperties(String user, char[] password) {
		// The port string is passed through unchanged, with no parsing or range check here.
		return new VSphereConnectionProperties(host, port, user, password, ignoreCerts);
	}

	@Override
	public String toString() {
		// Leaves out uuid, version, the flags, command and status; no credentials are fields, so
		// none can appear.
		return "VSphereServer [id=" + id + ", name=" + name + ", type=" + serverType + ", host=" + host + ", port=" + port + "]";
	}
}
