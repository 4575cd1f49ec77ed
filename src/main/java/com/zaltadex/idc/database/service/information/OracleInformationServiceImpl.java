/*
 * Reads Oracle identity data through an injected DAO and mirrors it into per-database parameters.
 * The DAO must be set through its setter before any call that reaches it. For a multitenant
 * database, updateDatabaseInformationParameters writes six container-related parameters taken from
 * the DatabaseInformation, with the CDB and PDB flags computed from the container ID. For any
 * other database it removes those same six parameters, so no container values from an earlier
 * update remain.
 */
package com.zaltadex.idc.database.service.information;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.dao.OracleInformationDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Date;

/**
 * The oracle information service implementation. Delegates to the DAO layer.
 * 
 */
public class OracleInformationServiceImpl implements OracleInformationService {

	private OracleInformationDao oracleInformationDao;

	/**
	 * Set the Oracle information DAO.
	 * 
	 * @param oracleInformationDao
	 *            the DAO for Oracle information
	 */
	public void setOracleInformationDao(OracleInformationDao oracleInformationDao) {
		this.oracleInformationDao = oracleInformationDao;
	}

	@Override
	public DatabaseInformation getDatabaseInformation(DatabaseVersion databaseVersion) {
		return oracleInformationDao.getDatabaseInformation(databaseVersion);
	}

	@Override
	public void updateDatabaseInformationParameters(IgniteParameterService parameterService, Integer databaseId,
			DatabaseInformation databaseInformation) {
		// Each parameter is written in its own call. The create date is converted from epoch
		// milliseconds to a Date, which requires a non-null getCdbCreateDate because the Long is
		// unboxed.
		if (databaseInformation.isMultitenant()) {
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_PDB,
					new ParameterValue(isPDB(databaseInformation)));
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_CDB,
					new ParameterValue(isCDB(databaseInformation)));
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_PDB_GUID,
					new ParameterValue(databaseInformation.getDbGuid()));
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_NAME,
					new ParameterValue(databaseInformation.getCdbName()));
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_DBID,
					new ParameterValue(databaseInformation.getCdbDbId()));
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_CREATE_DATE,
					new ParameterValue(new Date(databaseInformation.getCdbCreateDate())));
		} else {
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_PDB);
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_CDB);
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_PDB_GUID);
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_NAME);
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_DBID);
			parameterService.removeDatabaseParameterValue(databaseId, Parameter.ORACLE_CDB_CREATE_DATE);
		}
	}

	@Override
	public String getMachineName() {
		return oracleInformationDao.getMachineName();
	}

	/**
	 * Only container ID 1 counts as CDB. The null check must come before the comparison because
	 * the Long is unboxed for ==. For example, container ID 2 gives false both here and in isPDB.
	 */
	private boolean isCDB(DatabaseInformation databaseInformation) {
		return databaseInformation.isMultitenant() && databaseInformation.getContainerID() != null
				&& databaseInformation.getContainerID() == 1;
	}

	/**
	 * Container IDs of 3 or more count as PDB. A multitenant record with ID 1 yields true from
	 * isCDB and false from isPDB.
	 */
	private boolean isPDB(DatabaseInformation databaseInformation) {
		return databaseInformation.isMultitenant() && databaseInformation.getContainerID() != null
				&& databaseInformation.getContainerID() >= 3;
	}

}
