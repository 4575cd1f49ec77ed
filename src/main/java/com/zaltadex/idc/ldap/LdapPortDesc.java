/*
 * Holds the settings for one LDAP port: its description, its number, whether it supports SSL and
 * whether it is recommended, each read and written through plain accessors.
 */
package com.zaltadex.idc.ldap;

public class LdapPortDesc {
	
	/**
	 * Starts as an empty string rather than null.
	 */
	private String description = new String();
	/**
	 * Stays -1 until a port is set.
	 */
	private int portNumber = -1;
	private boolean supportsSSL = false;
	private boolean recommended = false;
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getPortNumber() {
		return portNumber;
	}
	
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	
	public boolean isSupportsSSL() {
		return supportsSSL;
	}
	
	public void setSupportsSSL(boolean supportsSSL) {
		this.supportsSSL = supportsSSL;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}
}
