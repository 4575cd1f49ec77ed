package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.idc.wizard.dao.MySQLSetupDao;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Map;

/**
 * For Monitored Instances of {@link DatabaseType#MYSQL}, responsible for building the {@link HealthCheckResults} object by querying the database for InnoDB and file-per-table settings.
 */
public class MySQLHealthCheck implements DatabaseHealthCheck {

	private MySQLSetupDao mysqlDao;

	/**
	 * @return A {@link HealthCheckResults} consisting of two {@link HealthCheckCategory}s, one for InnoDB support and one for InnoDB file-per-table.
	 */
	@Override
	public HealthCheckResults runChecks() {
		HealthCheckResults results = new HealthCheckResults(DatabaseType.MYSQL);

		// Getting the settings from the database
		Map<?, ?> settings = mysqlDao.getDatabaseSettings();
		// The keys must match the keys the data access object returns; a missing key gives null,
		// which fails the check.
		Object innoDbSetting = settings.get("INNODB_SUPPORT");
		Object innoDbFilePerTableSetting = settings.get("FILE_PER_TABLE");

		// Evaluating InnoDB support
		boolean innoDbCheckPassed = (innoDbSetting != null
				&& (innoDbSetting.toString().equalsIgnoreCase("DEFAULT") || innoDbSetting.toString().equalsIgnoreCase("YES")));
		HealthCheckCategory innoCategory = new HealthCheckCategory(HealthCheckCategoryType.MYSQL_INNODB_ENGINE);
		innoCategory.addParameter(new HealthCheckParameter(HealthCheckCategoryType.MYSQL_INNODB_ENGINE, "InnoDB Engine", innoDbCheckPassed ? 1.0f : 0.0f, 1.0f, null));
		results.addCategory(innoCategory);

		// Evaluating SET innodb_file_per_table
		boolean filePerTablePassed = (innoDbFilePerTableSetting != null 
				&& innoDbFilePerTableSetting.toString().equalsIgnoreCase("1"));
		HealthCheckCategory fpCategory = new HealthCheckCategory(HealthCheckCategoryType.MYSQL_FILE_PER_TABLE);
		fpCategory.addParameter(new HealthCheckParameter(HealthCheckCategoryType.MYSQL_FILE_PER_TABLE, "innodb_file_per_table", filePerTablePassed ? 1.0f : 0.0f, 1.0f, null));
		results.addCategory(fpCategory);

		// Always holds exactly two categories, even when both checks pass.
		return results;
	}
	
    /**
     * Sets the underlying {@link MySQLSetupDao} dao.
     * @param dao the mysqlDao to set
     */
    public void setMySqlSetupDao(MySQLSetupDao dao) {
        this.mysqlDao = dao;
    }

}
