package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.quickpoll.SqlServerWaitResourceUtil;

import java.util.List;

public abstract class BaseSqlServerSummaryPollService extends AbstractSummaryPollService {
	
	@Override
	protected void normalizeOther(List<SQLWaitEventList> listOfSQLWaitEventLists) {
		// Runs before the per-event loop, so file IDs are already set when the events are
		// inserted.
		normalizeDatabaseFiles(listOfSQLWaitEventLists);
	}

	/**
	 *  Note that some flavors (SqlServer vs AzureSqlDb) have different mappings of file info
	 */
	private void normalizeDatabaseFiles(List<SQLWaitEventList> listOfSQLWaitEventLists) {
		int listCount = listOfSQLWaitEventLists.size();

		for (int i = 0; i < listCount; i++) {
			SQLWaitEventList sqlWaitEventList = listOfSQLWaitEventLists.get(i);

			int eventCount = sqlWaitEventList.size();
			for (int j = 0; j < eventCount; j++) {
				lookupDatabaseFile(sqlWaitEventList.get(j));
			}
		}
	}

	private void lookupDatabaseFile(SQLWaitEvent sqlWaitEvent) {
		if (SqlServerWaitResourceUtil.isResourceWaitEvent(sqlWaitEvent)) {
			// The first element is used as the object ID and the second as the file ID.
			Long[] objectAndFileIds = SqlServerWaitResourceUtil.parseWaitResource(sqlWaitEvent.getWaitResource());
			// objectAndFileIds could be null if the wait resource
			// cannot be parsed.
			if (objectAndFileIds != null && objectAndFileIds.length > 1) {
				FileInfo fileInfo = getFileInfo(objectAndFileIds[0], objectAndFileIds[1]);
				// No matching file also leaves the event without a file ID.
				if (fileInfo != null) {
					sqlWaitEvent.setFileID(fileInfo.getConfId());
				}
			}
		}
	}

	/**
	 * <p>
	 * Subclasses may leverage different strategies to obtaining {@link FileInfo} 
	 * (based on lookups of objectId and fileId).
	 * </p>
	 */	
	protected abstract FileInfo getFileInfo(Long objectId, Long fileId);

}
