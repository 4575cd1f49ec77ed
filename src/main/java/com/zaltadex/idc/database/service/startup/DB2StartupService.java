package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.service.StartupService;

/**
 * DB2-specific implementation of {@link com.zaltadex.idc.database.service.StartupService}.
 *
 * 
 */
public class DB2StartupService extends AbstractStartupService implements StartupService {

    public DB2StartupService() {
        super();
    }

    /**
     * Nothing to configure for DB2.
     */
    @Override
    public void configureDatabase() {
    }

    /**
     * Returning false leaves the backfill flag unset, so this is called again on every startup.
     */
    @Override
    protected boolean backfillWhatIfData() {
        // Not implemented in DB2
        return false;
    }
}
