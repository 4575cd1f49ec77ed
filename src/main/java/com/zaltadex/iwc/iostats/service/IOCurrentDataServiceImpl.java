/*
 * Serves current I/O data by handing each call unchanged to an IOCurrentDataDao, which must be set
 * before any query.
 */
package com.zaltadex.iwc.iostats.service;

import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.iostats.dao.IOCurrentDataDao;
import com.zaltadex.iwc.iostats.domain.IOCurrentData;
import com.zaltadex.iwc.iostats.domain.IOCurrentDetail;

public class IOCurrentDataServiceImpl extends AbstractRepositoryService implements IOCurrentDataService {
	/**
	 * Stays null until setIoCurrentDataDao runs, so a query made before that throws
	 * NullPointerException.
	 */
	private IOCurrentDataDao ioCurrentDataDao;

	public IOCurrentDataServiceImpl() {
		super();
	}

	public void setIoCurrentDataDao(IOCurrentDataDao ioCurrentDataDao) {
		this.ioCurrentDataDao = ioCurrentDataDao;
	}

	@Override
	public IOCurrentData getCurrentDataList(Integer databaseId) {
		// The DAO's result is returned as is, with no checks on databaseId.
		return ioCurrentDataDao.getCurrentPerformanceData(databaseId);
	}

	@Override
	public IOCurrentDetail getCurrentDetail(Integer databaseId, Long fileId, long collectionTime) {
		// Null or unknown arguments are left to the DAO to handle.
		return this.ioCurrentDataDao.getCurrentDetail(databaseId, fileId, collectionTime);
	}
}
