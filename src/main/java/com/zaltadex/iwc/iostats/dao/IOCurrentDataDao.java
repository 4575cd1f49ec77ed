/*
 * Data-access contract for a monitored database's current IO performance data, by database id, and
 * for one file's detail at a given time.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.data.dao.IgniteDataDao;
import com.zaltadex.iwc.iostats.domain.IOCurrentData;
import com.zaltadex.iwc.iostats.domain.IOCurrentDetail;

public interface IOCurrentDataDao extends IgniteDataDao {

    IOCurrentData getCurrentPerformanceData(final Integer databaseId);

    IOCurrentDetail getCurrentDetail(final Integer databaseId, final Long fileId, final long time);
}
