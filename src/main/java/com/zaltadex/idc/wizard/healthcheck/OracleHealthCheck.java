/*
 * Builds an Oracle health report with two categories: init parameters, whose list depends on the
 * database's major version and on whether it is older than 10.2, and redo log file sizes.
 * runChecks reads the version first, then fills each category by comparing values fetched through
 * the health-check DAO with recommended values. Both DAOs are injected by setters and must be set
 * before runChecks is called, and any failure surfaces as a HealthCheckException for ORACLE.
 */
package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.OracleHealthCheckDao;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs health checks on an Oracle database. The init parameters checked depend on the version of the database.
 */
public class OracleHealthCheck implements DatabaseHealthCheck {

	private OracleHealthCheckDao healthCheckDao;
	private DatabaseVersionDao versionDao;
	/**
	 * Recommended minimum size for each redo log file, defaulting to 10 * 1024 * 1024 = 10485760
	 * bytes until replaced through setMinimumRedoLogFileSize.
	 */
	private long minRedoLogFileSize = 10*1024L*1024L;

	public void setDatabaseVersionDao(DatabaseVersionDao versionDao) {
		this.versionDao = versionDao;
	}

	public void setOracleHealthCheckDao(OracleHealthCheckDao healthCheckDao) {
		this.healthCheckDao = healthCheckDao;
	}

	/*
	 * The minimum Redo log file size to check against.
	 */
	public void setMinimumRedoLogFileSize(long minimumRedoLogFileSize) {
		this.minRedoLogFileSize = minimumRedoLogFileSize;
	}

	/**
	 * The init-parameter category is added before the redo-log category, so the results keep that
	 * order; any exception from the version lookup or either check, checked or unchecked, is
	 * wrapped instead of returning partial results.
	 */
	@Override
	public HealthCheckResults runChecks() {
		HealthCheckResults results = new HealthCheckResults(DatabaseType.ORACLE);
		try {	
			DatabaseVersion version = versionDao.getDatabaseVersion(DatabaseType.ORACLE);
			results.addCategory(runInitParamsCheck(version));
			
			results.addCategory(runRedoLogCheck());
			
			return results;
		} catch (Exception e) {
			throw new HealthCheckException(DatabaseType.ORACLE, e);
		}
	}
	
	private HealthCheckCategory runRedoLogCheck() {
		HealthCheckCategory category = new HealthCheckCategory(HealthCheckCategoryType.ORACLE_REDO_LOG_FILE);
		Map<String, Long> redoLogFileSizes = healthCheckDao.getRedoLogFiles();
		// Every redo log file becomes one parameter compared against the same shared minimum, so
		// an empty map yields a category with no parameters; the order follows whatever map the
		// DAO returns.
		for (String logFileName : redoLogFileSizes.keySet()) {
			Long currentValue = redoLogFileSizes.get(logFileName);
			HealthCheckParameter param = new HealthCheckParameter(HealthCheckCategoryType.ORACLE_REDO_LOG_FILE, logFileName, currentValue, minRedoLogFileSize, "bytes");
			category.addParameter(param);
		}
		return category;
	}
	
	private HealthCheckCategory runInitParamsCheck(DatabaseVersion version) {
		HealthCheckCategory category = new HealthCheckCategory(HealthCheckCategoryType.ORACLE_INIT_PARAMETER);
		List<OracleParameterProperties> paramList = getParametersList(version);
		for (int i=0; i < paramList.size(); i++) {
			long numericValue;
			OracleParameterProperties params = paramList.get(i);
			String name = params.getName();
			long recValue = params.getRecommendedValue();
			// Plain init parameters are read by name with 0 passed as the second argument, while
			// dynamic components such as the buffer cache are read by their current component size
			// instead.
			if (params.getParameterType() == OracleParameterProperties.DATABASE_PARAMETER) {
				numericValue = healthCheckDao.getNumericInitParameterValue(name, 0);
			}
			else {
				numericValue = healthCheckDao.getDynamicComponentSize(name);
			}
			
			/*
			 * For db_block_buffers, the value is the number of buffers, so the recommended value (in bytes)
			 * is divided by db_block_size (default 8K) to get the equivalent number of buffers.
			 * 
			 * The formula is: # of buffers = 80MB / block_size
			 */
			
			if (name.equalsIgnoreCase("db_block_buffers")) {
				// Worked example: 80 * 1024 * 1024 = 83886080 bytes divided by an 8192-byte block
				// gives 10240 buffers, and a 16384-byte block gives 5120; integer division drops
				// any remainder.
				long blockSize = healthCheckDao.getNumericInitParameterValue("db_block_size", 8192);
				recValue = recValue/blockSize;
			}
			HealthCheckParameter param = new HealthCheckParameter(HealthCheckCategoryType.ORACLE_INIT_PARAMETER, name, numericValue, recValue, params.getUnits());
			category.addParameter(param);
		}
		return category;
	}
	
	private List<OracleParameterProperties> getParametersList(DatabaseVersion version) {
		List<OracleParameterProperties> parametersList = new ArrayList<OracleParameterProperties>();
		int releaseNumber = version.getMajorVersionNumber();
		// Release 8 checks classic init parameters, release 9 checks dynamic components by name,
		// and every other major version, including any below 8, uses the 'DEFAULT buffer cache'
		// component name.
		if (releaseNumber == 8) {
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "db_block_buffers", "bytes", 80*1024L*1024L)); // 80MB
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "shared_pool_size", "bytes", 50*1024L*1024L)); // 50MB
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "sort_area_size", "bytes", 4*1024L*1024L)); // 4MB
		}
		else if (releaseNumber == 9) {
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DYMANIC_COMPONENT_PARAMETER, "buffer cache", "bytes", 80*1024L*1024L)); // 80MB
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DYMANIC_COMPONENT_PARAMETER, "shared pool", "bytes", 50*1024L*1024L)); // 50MB
		}
		else {
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DYMANIC_COMPONENT_PARAMETER, "DEFAULT buffer cache", "bytes", 80*1024L*1024L)); // 80MB
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DYMANIC_COMPONENT_PARAMETER, "shared pool", "bytes", 50*1024L*1024L)); // 50MB
		}
		
		// log_buffer is only checked for databases older than 10.2
		if (!version.equalsOrGreater(new int[] {10,2})){
			parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "log_buffer", "bytes", 1024L*1024L)); // 1MB
		}
		// These two cursor limits are counts rather than sizes, so they carry empty units, and
		// they are appended for every version after the version-specific entries.
		parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "session_cached_cursors", "", 10));
		parametersList.add(new OracleParameterProperties(OracleParameterProperties.DATABASE_PARAMETER, "open_cursors", "", 300));
		return parametersList;
	}
}
