/*
 * Bean for one server entry that Jackson reads and writes through its getters and setters. isHttps
 * is marked JsonIgnore, so it is derived from protocol and not written. A new instance defaults to
 * http, enabled and not the central host.
 */
package com.zaltadex.central;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A server shown on the central console, serialized by Jackson into the remote repositories file.
 */
public class RemoteRepository {

	/**
	 * Null until the repository is first saved.
	 */
	private Long id;

	private String displayName;

	/**
	 * "http" or "https".
	 */
	private String protocol = "http";

	private String server;

	/**
	 * Boxed, so a missing port stays null; toString then prints null after the colon.
	 */
	private Integer port;

	private String notes;

	private Boolean enabled = Boolean.TRUE;

	/**
	 * True when the entry is this server itself.
	 */
	private Boolean isCentralHost = Boolean.FALSE;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Ignores case, so HTTPS also gives true; any other value, including null, gives false.
	 */
	@JsonIgnore
	public boolean isHttps() {
		return "https".equalsIgnoreCase(protocol);
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Because the getter is named getIsCentralHost, Jackson maps it to a property named
	 * isCentralHost.
	 */
	public Boolean getIsCentralHost() {
		return isCentralHost;
	}

	public void setIsCentralHost(Boolean isCentralHost) {
		this.isCentralHost = isCentralHost;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The url is assembled from protocol, server and port for display only; no field holds it.
		builder.append(getClass().getSimpleName()).append(" [id=").append(id).append(", displayName=").append(displayName)
				.append(", url=").append(protocol).append("://").append(server).append(":").append(port).append(", enabled=")
				.append(enabled).append(", isCentralHost=").append(isCentralHost).append("]");
		return builder.toString();
	}
}
