package com.zaltadex.iwc.locking.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.locking.BlockingOverview;
import com.zaltadex.iwc.locking.LastActivityMap;
import com.zaltadex.iwc.locking.LockingSessionRowCollection;

import java.util.Map;

/**
 * Repository reads of blocking data. The tables behind it are per monitored database, so each call
 * is scoped to one database ID. All time ranges are in milliseconds after epoch, with the start
 * included and the end excluded.
 */
public interface LockingDao extends RepositoryAccessingDao {

	/**
	 * Collects the session wait rows that take part in blocking (rows with a
	 * BLER or BLEE value) for the specified database and period.
	 * 
	 * @param database
	 *            The monitored database the data was collected for.
	 * @param startTime
	 *            Start of search period in milliseconds after epoch
	 * @param endTime
	 *            End of search period in milliseconds after epoch
	 * @param dimensionaValues
	 *            Dimension values handed to the resulting collection.
	 * @param includeUnpublished
	 *            Whether data that has not been published yet is included.
	 * @return The collection of locking session rows.
	 */
	public LockingSessionRowCollection getLockingSessionRows(MonitoredDatabase database, long startTime, long endTime,
			Map<DataDimension, String> dimensionaValues, boolean includeUnpublished);

	/**
	 * Collects the blocking session overview statistics. This method does not
	 * break down blocking based on session details. It only returns overview
	 * level details for the whole period.
	 * 
	 * @param dbId
	 *            The ID of the monitored database.
	 * @param startTime
	 *            Start of search period in milliseconds after epoch
	 * @param endTime
	 *            End of search period in milliseconds after epoch
	 * @param includeUnpublishedData
	 *            Whether data that has not been published yet is included.
	 * @return A blocking overview object.
	 */
	public BlockingOverview getBlockingOverview(Integer dbId, long startTime, long endTime,
			boolean includeUnpublishedData);

	/**
	 * Returns the latest sample time of one session within the period. If idleBlocker is true, the
	 * session is looked up by its negated ID in BLEE. If no activity is found, the last active
	 * time is -1.
	 */
	public LastActivityMap findMostRecentActivity(MonitoredDatabase database, String sessionId, long startTime,
			long endTime, boolean idleBlocker);
}
