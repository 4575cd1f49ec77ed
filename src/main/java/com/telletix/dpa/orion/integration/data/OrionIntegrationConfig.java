package com.telletix.dpa.orion.integration.data;

import java.util.Date;

/**
 * Represents a domain object for configuration of the integration with an Orion server. 
 */
public class OrionIntegrationConfig {
	private String id;
	/**
	 * Final because the URL is the key used to find the row for update and delete.
	 */
	private final String orionUrl;
	private String orionMainWebUrl;
	private String serviceUserId;
	
	/**
	 * Date of expiration or null if no expiration.
	 */
	private Date expirationTime;
	
	/**
	 * Subscription ID as it comes from Orion; the short ID is the part after the last '='.
	 */
	private String fullSubscriptionId1;
	private String fullSubscriptionId2;
	
	private String subscriptionId1;
	private String subscriptionId2;

	/**
	 * Instantiate a new config for integration with Orion server. 
	 * 
	 * @param id Configuration ID 
	 * @param orionUrl Orion server URL
	 * @param orionMainWebUrl Orion host's Main Web Site
	 * @param fullSubscriptionId1 Optional; full subscription ID 1 as given by orion
	 * @param fullSubscriptionId2 Optional; full subscription ID 2 as given by orion
	 * @param serviceUserId ID of DPA's service user
	 * @param expirationTime Optional; date of expiration of the integration configuration
	 */
	public OrionIntegrationConfig(String id, String orionUrl, String orionMainWebUrl, String fullSubscriptionId1, String fullSubscriptionId2, String serviceUserId, Date expirationTime) {
		super();
		
		this.id = id;
		this.orionUrl = orionUrl;
		this.orionMainWebUrl = orionMainWebUrl;
		this.serviceUserId = serviceUserId;
		this.expirationTime = expirationTime;
		
		// The setters are used here so the short subscription IDs are derived together with the
		// full ones.
		setFullSubscriptionId1(fullSubscriptionId1);
		setFullSubscriptionId2(fullSubscriptionId2);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setServiceUserId(String userId) {
		this.serviceUserId = userId;
	}

	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}
	
	/**
	 * True for any set expiration, whether it lies in the past or the future.
	 */
	public boolean isExpiring() {
		return expirationTime != null;
	}
	
	public boolean isExpired() {
		// Compared with the current time at each call. Equal to now counts as not yet expired.
		return isExpiring() && expirationTime.before(new Date());
	}

	public String getOrionUrl() {
		return orionUrl;
	}

	public String getOrionMainWebUrl() {
		return orionMainWebUrl;
	}

	public void setOrionMainWebUrl(String orionMainWebUrl) {
		this.orionMainWebUrl = orionMainWebUrl;
	}

	public String getFullSubscriptionId1() {
		return fullSubscriptionId1;
	}

	/**
	 * Also recomputes subscriptionId1 from the text after the last '='. For example, "a=b=42"
	 * gives "42", and a value without '=' is kept whole.
	 */
	public void setFullSubscriptionId1(String fullSubscriptionId1) {
		this.fullSubscriptionId1 = fullSubscriptionId1;
		this.subscriptionId1 = fullSubscriptionId1 == null ? null : fullSubscriptionId1.substring(fullSubscriptionId1.lastIndexOf('=') + 1); 
	}

	public String getFullSubscriptionId2() {
		return fullSubscriptionId2;
	}

	/**
	 * Same derivation as setFullSubscriptionId1, applied to the second ID.
	 */
	public void setFullSubscriptionId2(String fullSubscriptionId2) {
		this.fullSubscriptionId2 = fullSubscriptionId2;
		this.subscriptionId2 = fullSubscriptionId2 == null ? null : fullSubscriptionId2.substring(fullSubscriptionId2.lastIndexOf('=') + 1);
	}

	public String getSubscriptionId1() {
		return subscriptionId1;
	}

	public String getSubscriptionId2() {
		return subscriptionId2;
	}

	@Override
	public String toString() {
		// The web URL and the full subscription IDs are left out; only the short subscription IDs
		// are printed.
		return "OrionIntegrationConfig[id=" + id + ", orionUrl=" + orionUrl + ", serviceUserId=" + serviceUserId
				+ ", expirationTime=" + expirationTime + ", subscriptionId1=" + subscriptionId1 + ", subscriptionId2="
				+ subscriptionId2 + "]";
	}
}
