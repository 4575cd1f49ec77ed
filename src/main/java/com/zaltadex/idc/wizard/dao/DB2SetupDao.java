package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;

public interface DB2SetupDao {

	/**
	 * The DB2 setup contract has only these two operations.
	 */
	String getMachineName();

	/**
	 * The executeAsASingleDbQuery flag converts each view query to a single-database query first.
	 */
	void accessRequiredViews(DatabaseVersion databaseVersion, boolean executeAsASingleDbQuery);
	
}
