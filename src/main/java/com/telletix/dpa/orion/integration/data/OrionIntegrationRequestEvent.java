/*
 * Immutable holder of the DPA credentials, the Orion host details and, optionally, the Orion
 * credentials for one integration request. An event can be built in two steps: first with only the
 * DPA side and the host, then copied with the Orion user name and password added through the third
 * constructor. toString leaves out both passwords.
 */
package com.telletix.dpa.orion.integration.data;

public class OrionIntegrationRequestEvent {
	private final String dpaUserName;
	private final String dpaPassword;
	private final String orionHostName;
	private final String orionMainWebSite;
	private final String orionUserName;
	private final String orionPassword;
	
	public OrionIntegrationRequestEvent(String dpaUserName, String dpaPassword, String orionHostName, String orionMainWebSite, String orionUserName, String orionPassword) {
		this.dpaUserName = dpaUserName;
		this.dpaPassword = dpaPassword;
		this.orionHostName = orionHostName;
		this.orionMainWebSite = orionMainWebSite;
		this.orionUserName = orionUserName;
		this.orionPassword = orionPassword;
	}

	/**
	 * Leaves the Orion user name and password null.
	 */
	public OrionIntegrationRequestEvent(String dpaUserName, String dpaPassword, String orionHostName, String orionMainWebSite) {
		this(dpaUserName, dpaPassword, orionHostName, orionMainWebSite, null, null);
	}
	
	/**
	 * Copies the DPA credentials and host fields from prevEvent, which must not be null, and
	 * replaces any Orion credentials it held.
	 */
	public OrionIntegrationRequestEvent(OrionIntegrationRequestEvent prevEvent, String orionUserName, String orionPassword) {
		this(prevEvent.getDpaUserName(), prevEvent.getDpaPassword(), prevEvent.getOrionHostName(), prevEvent.getOrionMainWebSite(), orionUserName, orionPassword);
	}
	
	public String getDpaUserName() {
		return dpaUserName;
	}
	
	public String getDpaPassword() {
		return dpaPassword;
	}
	
	public String getOrionHostName() {
		return orionHostName;
	}
	
	public String getOrionMainWebSite() {
		return orionMainWebSite;
	}
	
	public String getOrionUserName() {
		return orionUserName;
	}

	public String getOrionPassword() {
		return orionPassword;
	}
	
	/**
	 * Passwords are deliberately not printed, so the event can be logged.
	 */
	@Override
	public String toString() {
		return "[OrionIntegrationRequestEvent: dpaUserName=" + dpaUserName + ", orionUserName=" + orionUserName
				+ ", orionHostName=" + orionHostName + ", orionMainWebSite=" + orionMainWebSite + "]";
	}
}
