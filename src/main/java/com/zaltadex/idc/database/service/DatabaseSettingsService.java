package com.zaltadex.idc.database.service;

import com.zaltadex.iwc.services.IgniteService;

/**
 * Sets and updates the database settings parameters.
 */
public interface DatabaseSettingsService extends IgniteService
{
	/**
	 * Sets and updates the database settings parameters while running.
	 */
	public void updateDatabaseSettingsParameters();
	
	/**
	 * Variant of the update called at startup.
	 */
	public void updateDatabaseSettingsParametersOnStartup(); 
}
