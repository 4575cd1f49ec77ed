package com.telletix.dpa.orion.integration;

import java.util.Date;
import java.util.List;

/**
 * Provides orion integration details, i.e what is the current orion integration
 * mode, what are the orion hostnames, the user names, expiration times, ect.
 */
public interface OrionIntegrationJmxMBean {

	/**
	 * Checks if there is any existing orion integration record in the database.
	 * 
	 * @return true/false
	 */
	boolean isOrionIntegrationMode();

	/**
	 * Checks if there is any existing orion integration record in database with a
	 * given hostname
	 * 
	 * @param orionHostname
	 *            hostname of the orion
	 * @return true/false
	 */
	boolean isOrionIntegrationMode(String orionHostname);

	/**
	 * Gets all hostnames of all the orions that we are mapped to
	 * 
	 * @return list of orion hostnames
	 */
	List<String> getOrionHostnames();
	
	/**
	 * Gets orion main web site 
	 * @param orionHostname hostname of the orion
	 * @return main web site URL 
	 */
	String getOrionMainWebSite(String orionHostname);
	
	/**
	 * Get the service user id of the integration with this orion server
	 * 
	 * @param orionHostname hostname of the orion
	 * @return service user id
	 */
	String getServiceUserId(String orionHostname);
	
	/**
	 * Get orion user account
	 * 
	 * @param orionHostname hostname of the orion
	 * @return username
	 */
	String getOrionUserName(String orionHostname);
	
	/**
	 * Get expiration time of the orion integration
	 * 
	 * @param orionHostname hostname of the orion
	 * @return expiration time
	 */
	Date getExpirationTime(String orionHostname);

}
