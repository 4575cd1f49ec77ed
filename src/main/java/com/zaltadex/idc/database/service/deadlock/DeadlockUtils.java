package com.zaltadex.idc.database.service.deadlock;

import com.zaltadex.idc.database.domain.DatabaseVersion;

/**
 * Common utilities for dealing with deadlock feature.
 * 
 */
public class DeadlockUtils
{
    /**
     * Checks if specified version of a database is supported by deadlock polling feature.
     *
     * @param version Version of a database.
     * @return True if the version is supported.
     */
    public static boolean isSupportedVersion(DatabaseVersion version)
    {
        if (version == null)
        {
            return false;
        }

        // Minimum builds: SQL Server needs 11.0.2100, and both Azure types need 12.0.2000.8. Any
        // other database type is unsupported.
        switch (version.getDatabaseType())
        {
            case SQLSERVER:
                return version.equalsOrGreater(new int[]{11, 0, 2100});
            case AZURESQLDB:
            case AZURESQLMI:
                return version.equalsOrGreater(new int[]{12, 0, 2000, 8});
            default:
                return false;
        }
    }
}
