package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.domain.FileInfo;

/**
 * <p>
 * SummaryPoll service that leverages AzureSqlDb stats in order to store required values.
 * </p>
 */
public class AzureSqlDbSummaryPollService extends BaseSqlServerSummaryPollService {
	/**
	 * <p>
	 * AzureSqlDb looks up the file by its file ID only.
	 * </p>
	 */
	@Override
	protected FileInfo getFileInfo(Long objectId, Long fileId) {
		// The object ID is ignored; only the file ID from the parsed wait resource selects the
		// file.
		return this.databaseFileLookupDao.lookupDatabaseFileAzureSqlDb(fileId);
	}

}
