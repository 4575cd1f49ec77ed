/*
 * Declares one operation, saving an alert history entry, with repository access inherited.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

public interface AlertHistoryDao extends RepositoryAccessingDao {
	void saveAlertHistory(AlertHistoryEntry alertHistoryEntry);
}
