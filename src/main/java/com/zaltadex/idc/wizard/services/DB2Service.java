package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;

/**
 * DB2-specific additions to DatabaseService.
 */
public interface DB2Service extends DatabaseService {

    /**
     * Determine whether all of the custom views on source exist w/ proper permissions to monitoring user
     *
     * @param  isRds, if true, then each view query is run as a single-database query
     * @return true if all proper views exist and permissions for custom views on source exist, false otherwise
     */
    public boolean validViewAccessForMonitoring(final DatabaseVersion expectedVersion, boolean isRds, final MonitoredDatabaseValidationTestResult result);
    
    /** determine whether or not that this db2 user exists using a simple connection query
     *
     * @param userName name of db2 user
     * @return true if db2 user exists, false if the user does not exist
     */
    public boolean isExistingUser(String userName);
}
