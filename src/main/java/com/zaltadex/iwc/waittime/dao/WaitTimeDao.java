/*
 * Declares the data access used for wait time: chart and history-depth settings, database names,
 * the latest sample time, per-day totals, hourly and ten-minute wait time arrays per day, and
 * CONTT-based wait time by hour or interval.
 */
package com.zaltadex.iwc.waittime.dao;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface WaitTimeDao extends RepositoryAccessingDao {

    int getNumberOfHistoricalDays(Integer databaseId);
    
	int getDaysInTopInstanceChart();
	int getInstancesInTopInstanceChart();

	int getInstancesInInstanceTrendCharts();

	String getDatabaseName(Integer databaseId);
	Map<Integer,String> getEnabledDatabaseMap();
	Long getMostRecentSampleDay(List<Integer> databaseIds);
	Map<Long,Double[]> getHourlyWaitTimeByDayMap(final Integer databaseId, final long dayMillis);
	Map<Long,Double[]> getTenMinuteWaitTimeByDayMap(Integer databaseId, long dayMillis);
	TreeMap<Long,Double> getTotalWaitTimeByDayMap(Integer databaseId, long startMillis, long endMillis);	
	boolean conttValueUpdated(Integer databaseId, ZonedDateTime hour);
	
	/**
	 * Two overloads fetch CONTT wait time: one for a list of specific hours, the other for a
	 * continuous time range.
	 */
	Map<ZonedDateTime,Double> getConttWaitTime(Integer databaseId, List<ZonedDateTime> hours);
    Map<ZonedDateTime, Double> getConttWaitTime(Integer databaseId, ZonedInterval interval);
	
	Double getFromConttForHour(Integer databaseId,ZonedDateTime hour);
}
