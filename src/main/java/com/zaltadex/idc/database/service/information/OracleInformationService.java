package com.zaltadex.idc.database.service.information;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;

/**
 * The oracle information service.
 */
public interface OracleInformationService {
	/**
	 * Get the database information from Oracle.
	 * 
	 * @param databaseVersion
	 *            the database version.
	 * @return the database information.
	 */
	DatabaseInformation getDatabaseInformation(DatabaseVersion databaseVersion);

	/**
	 * Update the database information parameters.
	 * 
	 * @param parameterService
	 *            the parameter service.
	 * @param databaseId
	 *            the database identifier.
	 * @param databaseInformation
	 *            the database information.
	 */
	void updateDatabaseInformationParameters(IgniteParameterService parameterService, Integer databaseId,
			DatabaseInformation databaseInformation);

	/**
	 * Get the machine name.
	 * 
	 * @return the machine name.
	 */
	String getMachineName();
}
