/*
 * Holds the settings for connecting to a vSphere server and derives the service URL once, in the
 * constructor, from host and port.
 */
package com.zaltadex.ignite.vsphere.domain;

import java.util.Optional;

public class VSphereConnectionProperties {

	private final String host;
	private final String port;
	private final String user;
	private final char[] password;
	private final boolean ignoreCerts;
	private final String url;
	
	public VSphereConnectionProperties(String host, String port, String user, char[] password, boolean ignoreCerts) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.ignoreCerts = ignoreCerts;		
		if (port == null) {
			this.url = "https://" + this.host + "/sdk";
		} else {
			this.url = "https://" + this.host + ":" + this.port + "/sdk";
		}
	}
	
	public String getURL() {
		return url;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}
	
	/**
	 * Builds a new String from the char array on each call; a null array yields null.
	 */
	public String getPassword() {
		return Optional.ofNullable(password)
				       .map(String::valueOf)
				       .orElse(null);
	} 
	
	public boolean ignoreCerts() {
        return ignoreCerts;
	}	
}
