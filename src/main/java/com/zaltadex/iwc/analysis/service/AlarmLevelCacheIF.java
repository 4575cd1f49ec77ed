/*
 * Contract for caching each monitored database's problem alarm level, with eviction by database id
 * or of the whole cache.
 */
package com.zaltadex.iwc.analysis.service;

import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;

public interface AlarmLevelCacheIF
{
	ProblemAlarmLevel getProblemAlarmLevel(MonitoredDatabase database);
	void removeFromCache(Integer dbId);
	void clearCache();
}
