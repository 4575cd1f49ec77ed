package com.telletix.dpa.database.serverinfo;

/**
 * A database monitored by the product, as the database modules see it.
 */
public interface MonitoredDatabaseDetails {
}
