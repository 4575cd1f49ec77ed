package com.zaltadex.idc.database.service.information.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;

/**
 * The Oracle information DAO.
 */
public interface OracleInformationDao {
	/**
	 * Get the database information from Oracle.
	 * 
	 * @param databaseVersion
	 *            the database version.
	 * @return the database information.
	 */
	DatabaseInformation getDatabaseInformation(DatabaseVersion databaseVersion);

	/**
	 * Retrieve the machine name.
	 * 
	 * @return the machine name.
	 */
	String getMachineName();
}
