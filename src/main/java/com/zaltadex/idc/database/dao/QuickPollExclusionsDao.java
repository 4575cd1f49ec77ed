/*
 * Supplies SQL hash, database user and background session exclusion lists, alongside the inherited
 * quick-poll hook.
 */
package com.zaltadex.idc.database.dao;

import java.util.List;

public interface QuickPollExclusionsDao extends QuickPollSupportDao {

    List<String> getSQLHashExclusionsList();

    List<String> getDbUsernameExclusionsList();

    List<Long> getBackgroundSessionIDList();
}
