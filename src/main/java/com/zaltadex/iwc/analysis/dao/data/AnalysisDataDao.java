/*
 * Queries a repository's summary data: total wait time over a window, the same total split by day,
 * and the days that hold trend data.
 */
package com.zaltadex.iwc.analysis.dao.data;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;
import java.util.Map;

public interface AnalysisDataDao extends RepositoryAccessingDao {

	double getTotalDatabaseWaitTime(Integer eventRepositoryId, long startTime, long endTime);

	Map<Long, Double> getTotalDatabaseWaitTimeByDay(Integer eventRepositoryId, long startTime, long endTime);

	List<Long> getDaysWithTrendData(Integer eventRepositoryId, long date);
}
