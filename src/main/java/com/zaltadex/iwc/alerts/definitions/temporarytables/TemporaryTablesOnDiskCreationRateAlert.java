/*
 * Reports the rate at which on-disk temporary tables are created by reading the server's
 * cumulative created_tmp_disk_tables status counter, and stores its last sample under that same
 * name.
 */
package com.zaltadex.iwc.alerts.definitions.temporarytables;

public class TemporaryTablesOnDiskCreationRateAlert extends AbstractTemporaryTablesCreationRateAlert
{
	private static final String MYSQL_CREATED_TMP_DISK_TABLES_SQL =
		"SHOW GLOBAL STATUS LIKE 'created_tmp_disk_tables'";
	private static final String ALERT_STATE_NAME = "created_tmp_disk_tables";
	
	@Override
	protected String getCurrentTempTablesCountSQL()
	{
		return MYSQL_CREATED_TMP_DISK_TABLES_SQL;
	}

	@Override
	protected String getAlertStateName()
	{
		return ALERT_STATE_NAME;
	}	

}
