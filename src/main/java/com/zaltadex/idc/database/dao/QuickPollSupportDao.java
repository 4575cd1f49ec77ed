/*
 * Base interface with one no-argument quick-poll hook, extended by the module display-name,
 * quick-poll exclusion and wait-event DAOs.
 */
package com.zaltadex.idc.database.dao;

public interface QuickPollSupportDao {
    void quickPollStarting();
}
