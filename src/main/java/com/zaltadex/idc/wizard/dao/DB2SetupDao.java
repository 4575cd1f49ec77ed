package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;

public interface DB2SetupDao {

	/**
	 * The DB2 setup contract has only these two operations.
	 */
	String getMachineName();

	/**
	 * The preReq flag separates a prerequisite check from granting access.
	 */
	void accessRequiredViews(DatabaseVersion databaseVersion, boolean preReq);
	
}
