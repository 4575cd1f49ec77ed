/*
 * Declares the storage operations for Orion integration configuration records: lookups by server
 * URL or by service-user ID, a full listing, insert, update and delete, and existence checks.
 * Insert declares a checked exception for a URL that already has a record, and update and delete
 * declare one for a URL that has none.
 */
package com.telletix.dpa.orion.integration.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.orion.integration.exception.NoOrionIntegrationExistsException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationAlreadyConfiguredException;

import java.util.List;

public interface OrionIntegrationDao extends RepositoryAccessingDao {
	List<OrionIntegrationConfig> getOrionIntegrations();
	OrionIntegrationConfig getOrionIntegration(String orionUrl);
	OrionIntegrationConfig getOrionIntegrationByUserId(String serviceUserId);
	void insertOrionIntegration(OrionIntegrationConfig orionIntegrationConfig) throws OrionIntegrationAlreadyConfiguredException;
	void updateOrionIntegration(OrionIntegrationConfig orionIntegrationConfig) throws NoOrionIntegrationExistsException;
	void deleteOrionIntegration(String orionUrl) throws NoOrionIntegrationExistsException;
	
	/**
	 * Reports whether the table holds any record at all, with no filter.
	 */
	boolean integrationRecordExists();
	boolean integrationRecordExists(String orionUrl);
	boolean integrationRecordExistsForUserId(String serviceUserId);
}
