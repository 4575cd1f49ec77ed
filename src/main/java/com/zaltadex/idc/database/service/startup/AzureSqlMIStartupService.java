/*
 * Keeps the stored instance name and machine name in step with what the managed instance reports
 * at startup, and writes to the repository only when a value changed.
 */
package com.zaltadex.idc.database.service.startup;

/**
 * StartupService implementation for Azure SQL Server Managed Instance
 *
 * 
 */
public class AzureSqlMIStartupService extends SQLServerStartupService {

    @Override
    public void configureDatabase() {
        String serverName = getJdbcTemplate().queryForObject("select convert(nvarchar(128), serverproperty('ServerName'))", (String.class));
        String currentInstanceName = getMonitoredDatabaseProperties().getInstanceName();
        // A null server name never overwrites the stored one; an update happens only for a new or
        // different non-null name, and it changes both the repository and the in-memory
        // properties.
        if ((currentInstanceName == null && serverName != null) ||
            (currentInstanceName != null && serverName != null && !currentInstanceName.equals(serverName))) {
            getRepositoryDao().setMonitoredDatabaseInstanceName(getMonitoredDatabaseProperties().getId(), serverName);
            getMonitoredDatabaseProperties().setInstanceName(serverName);
        }

        String machineName = baseSqlServerSetupDao.getMachineName();
        String currentMachineName = getMonitoredDatabaseProperties().getMachineName();
        if ((currentMachineName == null && machineName != null) ||
            (currentMachineName != null && machineName != null && !currentMachineName.equals(machineName))) {
            // For the machine name, only the repository is updated here.
            getRepositoryDao().setMonitoredDatabaseMachineName(getMonitoredDatabaseProperties().getId(), machineName);
        }
    }

}
