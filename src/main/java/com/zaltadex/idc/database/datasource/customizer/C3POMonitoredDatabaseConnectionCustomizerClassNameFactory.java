/*
 * Chooses the c3p0 connection customizer class name for a monitored database from its database
 * type and, for some types, from per-database parameters. One shared instance is created lazily
 * under the class lock. Its parameter service must be injected through setParameterService before
 * names for SQL Server, MySQL or MariaDB are requested, because those branches read it.
 */
package com.zaltadex.idc.database.datasource.customizer;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;

public class C3POMonitoredDatabaseConnectionCustomizerClassNameFactory {

    private static C3POMonitoredDatabaseConnectionCustomizerClassNameFactory instance;
    private IgniteParameterService parameterService;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    private C3POMonitoredDatabaseConnectionCustomizerClassNameFactory() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static C3POMonitoredDatabaseConnectionCustomizerClassNameFactory getInstance() {
        if (instance == null) {
            instance = new C3POMonitoredDatabaseConnectionCustomizerClassNameFactory();
        }

        return instance;
    }

    public String getConnectionCustomizerClassName(MonitoredDatabaseProperties properties) {
        DatabaseType databaseType = properties.getDatabaseType();
        Integer id = properties.getId();
        switch (databaseType) {
            case SQLSERVER:
                // SQL Server uses the AG variant unless the database's AG_CONNECTION parameter
                // maps to NO_AGS_DETECTED. The AG variant raises the session limit and adds a
                // listener hint to the limit error.
                return AGConnectionType.getFromId(parameterService.getDatabaseParameterValue(id, Parameter.AG_CONNECTION).getValue()) == AGConnectionType.NO_AGS_DETECTED ?
                        SQLServerC3POMonitoredDatabaseConnectionCustomizer.class.getName() :
                        SQLServerAgC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            case AZURESQLDB:
                return AzureSqlDbC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            case AZURESQLMI:
                return AzureSqlMIC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            case SYBASE:
                return SybaseC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            case ORACLE:
                return OracleC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            case DB2:
                return DB2C3POMonitoredDatabaseConnectionCustomizer.class.getName();
            // MySQL and MariaDB share this branch; when the MONITOR_IGNITE_MONITORING parameter is
            // true, the variant that leaves performance-schema instrumentation on is chosen.
            case MYSQL:
            case MARIADB:
                if (parameterService.getDatabaseParameterValue(id, Parameter.MONITOR_IGNITE_MONITORING).getBoolean()) {
                    return MySqlC3POMonitoredDatabaseConnectionCustomizerMonitorIgnite.class.getName();
                } else {
                    return MySqlC3POMonitoredDatabaseConnectionCustomizer.class.getName();

                }
            case POSTGRESQL:
                return PostgreSqlC3POMonitoredDatabaseConnectionCustomizer.class.getName();
            // Any other database type is rejected with IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Database Type [" + databaseType + "] is not supported.");
        }
    }
}
