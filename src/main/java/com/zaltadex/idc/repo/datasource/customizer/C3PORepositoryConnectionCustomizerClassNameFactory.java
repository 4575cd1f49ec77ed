/*
 * Maps a database type to the name of the connection customizer class given to the pool. When the
 * debug system property is "true", ignoring case, the debug customizer is returned for every type.
 */
package com.zaltadex.idc.repo.datasource.customizer;

import com.zaltadex.ignite.common.database.DatabaseType;

public class C3PORepositoryConnectionCustomizerClassNameFactory {

    public static String getConnectionCustomizerClassName(final DatabaseType databaseType) {
        // Use the debug connection customizer when its system property is set to true
        if (Boolean.getBoolean("com.zaltadex.idc.repo.datasource.customizer.useDebugCustomizer")) {
            return DebugC3PORepositoryConnectionCustomizer.class.getName();
        }
        // SQL Server and both Azure types share one customizer, MySQL gets the session-variable
        // customizer, and Oracle, Sybase and DB2 get the logging base. Any other type throws, and
        // a null type throws NullPointerException at the switch.
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return SQLServerC3PORepositoryConnectionCustomizer.class.getName();
            case MYSQL:
                return MySQLC3PORepositoryConnectionCustomizer.class.getName();
            case ORACLE:
            case SYBASE:
            case DB2:
                return C3PORepositoryConnectionCustomizer.class.getName();
            default:
                throw new IllegalArgumentException("Database Type [" + databaseType + "] is not supported.");
        }
    }

}
