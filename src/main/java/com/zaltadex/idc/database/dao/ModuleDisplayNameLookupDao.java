/*
 * Adds a module display-name lookup to the quick-poll start hook that it inherits.
 */
package com.zaltadex.idc.database.dao;

public interface ModuleDisplayNameLookupDao extends QuickPollSupportDao {
    String lookupModuleDisplayName(String module);
}
