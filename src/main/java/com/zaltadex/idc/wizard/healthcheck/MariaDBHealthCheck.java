package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.idc.wizard.dao.MariaDBSetupDao;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Map;

/**
 * For Monitored Instances of {@link DatabaseType#MARIADB}, responsible for building the {@link HealthCheckResults} object by querying the database.
 */
public class MariaDBHealthCheck implements DatabaseHealthCheck {

	private MariaDBSetupDao mariadbDao;

	/**
	 * @return A {@link HealthCheckResults} consisting of two {@link HealthCheckCategory}s, one for InnoDB support and one for InnoDB file-per-table.
	 */
	@Override
	public HealthCheckResults runChecks() {
		HealthCheckResults results = new HealthCheckResults(DatabaseType.MARIADB);

		// Getting the settings from the database
		Map<?, ?> settings = mariadbDao.getDatabaseSettings();
		// The keys must match the keys the data access object returns; a missing key gives null,
		// which fails the check.
		Object innoDbSetting = settings.get("INNODB_SUPPORT");
		Object innoDbFilePerTableSetting = settings.get("FILE_PER_TABLE");

		// Evaluating InnoDB support
		boolean innoDbCheckPassed = (innoDbSetting != null
				&& (innoDbSetting.toString().equalsIgnoreCase("DEFAULT") || innoDbSetting.toString().equalsIgnoreCase("YES")));
		HealthCheckCategory innoCategory = new HealthCheckCategory(HealthCheckCategoryType.MARIADB_INNODB_ENGINE);
		innoCategory.addParameter(new HealthCheckParameter(HealthCheckCategoryType.MARIADB_INNODB_ENGINE, "InnoDB Engine", innoDbCheckPassed ? 1.0f : 0.0f, 1.0f, null));
		results.addCategory(innoCategory);

		// Evaluating SET innodb_file_per_table
		boolean filePerTablePassed = (innoDbFilePerTableSetting != null 
				&& innoDbFilePerTableSetting.toString().equalsIgnoreCase("1"));
		HealthCheckCategory fpCategory = new HealthCheckCategory(HealthCheckCategoryType.MARIADB_FILE_PER_TABLE);
		fpCategory.addParameter(new HealthCheckParameter(HealthCheckCategoryType.MARIADB_FILE_PER_TABLE, "innodb_file_per_table", filePerTablePassed ? 1.0f : 0.0f, 1.0f, null));
		results.addCategory(fpCategory);

		// Always holds exactly two categories, even when both checks pass.
		return results;
	}
	
    /**
     * Sets the underlying {@link MariaDBSetupDao} dao.
     * @param dao the mariadbDao to set
     */
    public void setMariaDBSetupDao(MariaDBSetupDao dao) {
        this.mariadbDao = dao;
    }

}
