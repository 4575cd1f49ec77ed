/*
 * Default session limits are read from the maxAllowedSessions system property with a default of
 * 13. The database-count variant ignores its argument unless overridden, and no instance counts as
 * AG.
 */
package com.zaltadex.idc.database.datasource.customizer;

public interface MonitoredDatabaseConnectionCustomizer {

    default public int getMaxAllowedSessions() {
        return Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessions", 13);
    }

    default public int getMaxAllowedSessions(int databaseCount) {
        return Integer.getInteger("com.zaltadex.idc.database.datasource.maxAllowedSessions", 13);
    }

    default public boolean isAgDatabaseInstance() {
        return false;
    }
}
