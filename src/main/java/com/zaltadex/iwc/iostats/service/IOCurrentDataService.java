/*
 * Read-only access to one database's current I/O data, as a summary list or a single file's
 * detail.
 */
package com.zaltadex.iwc.iostats.service;

import com.zaltadex.iwc.iostats.domain.IOCurrentData;
import com.zaltadex.iwc.iostats.domain.IOCurrentDetail;

public interface IOCurrentDataService {

	public IOCurrentData getCurrentDataList(Integer databaseId);

	public IOCurrentDetail getCurrentDetail(Integer databaseId, Long fileId, long collectionTime);

}
