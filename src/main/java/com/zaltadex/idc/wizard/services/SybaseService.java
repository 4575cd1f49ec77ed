package com.zaltadex.idc.wizard.services;

/**
 * Sybase-specific additions to DatabaseService.
 */
public interface SybaseService extends DatabaseService {
	
	// Whether the given login already exists on the Sybase ASE server
	public boolean isExistingLogin(String loginName);
}
