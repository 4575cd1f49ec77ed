/*
 * Raises the no-argument session limit to maxAllowedSessionsForAg, default 20, and marks the
 * instance as AG so that limit errors suggest checking listener registrations.
 */
package com.zaltadex.idc.database.datasource.customizer;

public class SQLServerAgC3POMonitoredDatabaseConnectionCustomizer extends SQLServerC3POMonitoredDatabaseConnectionCustomizer {

    @Override
    public int getMaxAllowedSessions() {
        return Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessionsForAg", 20);
    }

    public boolean isAgDatabaseInstance() {
        return true;
    }
}
