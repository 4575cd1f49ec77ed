package com.telletix.dpa.orion.integration;

import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.orion.integration.data.OrionIntegrationRequestEvent;
import com.telletix.dpa.orion.integration.exception.NoOrionIntegrationExistsException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationAlreadyConfiguredException;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

/**
 * This interface manages the Orion SW integration.
 */
public interface OrionIntegrationManager {

	/**
	 * Start Integration mode for the given request.
	 *
	 * @param request  Orion Integration Request event
	 * @return  OrionIntegrationRequestEvent
	 */
	public OrionIntegrationRequestEvent startOrionIntegration(OrionIntegrationRequestEvent request);

	/**
	 * Finish and save the integration.
	 * Returns true if Orion server was added in this process.
	 * @throws OrionIntegrationAlreadyConfiguredException
	 * @throws NoOrionIntegrationExistsException
	 */
	public boolean finishOrionIntegration() throws NoOrionIntegrationExistsException, OrionIntegrationAlreadyConfiguredException;

	/**
	 * Updates the orion integration with specific hostname.
	 * 
	 * @param orionHostname - orion applications hostname
	 * @param orionMainWebsite - orion main website
	 * @throws IllegalArgumentException
	 */
	public void updateOrionIntegration(String orionHostname,String orionMainWebsite) throws IllegalArgumentException;
	
	/**
	 * Remove the previously saved integration.
	 * 
	 * @throws NoOrionIntegrationExistsException
	 */
	public void removeOrionIntegration() throws NoOrionIntegrationExistsException;

	/**
	 * Checks if there is DPA managed by orion or not
	 */
	public boolean isOrionIntegrationMode();
	
	/**
	 * Checks if orion integration record exists in db
	 */
	public boolean doesIntegrationRecordExist();
	
	/**
	 * Returns the configured integration for the given orion hostname
	 * @param orionHostname hostname of the orion
	 * @return configured integration
	 */
	public OrionIntegrationConfig getConfiguredIntegration(String orionHostname);
	
	/**
	 * Returns credentials for the orion integration.
	 * 
	 * @param orionIntegration Orion Instance
	 * @return credentials for orion 
	 */
	public NetworkCredential getConfiguredIntegrationCredential(OrionIntegrationConfig orionIntegration);
	
	/**
	 * Verifies connection to orion 
	 * 
	 * @param hostname Hostname of orion server
	 * @param user swis user
	 * @param password swis password
	 * @throws Exception
	 */
	public void testConnection(String hostname, String user, String password) throws Exception;
	
	/**
	 * Verifies connection to orion without authentication
	 * 
	 * @param hostname Hostname of orion server
	 * @return result of the connection check
	 * @throws Exception
	 */
	public boolean testConnectionWithoutAuthentication(String hostname) throws Exception;
}
