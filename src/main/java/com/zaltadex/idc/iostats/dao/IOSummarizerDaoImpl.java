/*
 * Builds hour and day summaries of one database's minute-level IO rows with INSERT ... SELECT
 * statements that run in the database, and records the start of each summarized period with the
 * min/max dates service when rows were written. Each method fills ${dbId} into its statement,
 * binds the period start and a half-open time range, and returns the inserted row count.
 */
package com.zaltadex.idc.iostats.dao;

import com.zaltadex.idc.core.minmax.MinMaxDatesService;
import com.zaltadex.idc.core.minmax.MinMaxKey;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Interface implementation for rolling up IO Stats to other time granularities
 * 
 */
public class IOSummarizerDaoImpl extends AbstractRepositoryDao implements IOSummarizerDao {
	
	/**
	 * Per file, latencies and throughputs are averaged and scores summed over [start, start + 1
	 * hour). Parameters bind in the order D, HOUR_OF_DAY, DAY_OF_WEEK, range start, range end.
	 */
	private static final String ROLLUP_TO_HOUR = "INSERT INTO CON_IO_HOUR_${dbId} (D,FILEID,READ_LATENCY,WRITE_LATENCY,READ_THROUGHPUT,WRITE_THROUGHPUT,READ_LATENCY_SCORE,WRITE_LATENCY_SCORE,HOUR_OF_DAY,DAY_OF_WEEK) "
			+ "SELECT ? D, FILEID, AVG(READ_LATENCY) READ_LATENCY, AVG(WRITE_LATENCY) WRITE_LATENCY, "
			+ "AVG(READ_THROUGHPUT) READ_THROUGHPUT, AVG(WRITE_THROUGHPUT) WRITE_THROUGHPUT, SUM(READ_LATENCY_SCORE) READ_LATENCY_SCORE, SUM(WRITE_LATENCY_SCORE) WRITE_LATENCY_SCORE, "
			+ "? HOUR_OF_DAY, ? DAY_OF_WEEK FROM CON_IO_DETAIL_${dbId} " 
			+ "WHERE D >= ? AND D < ? GROUP BY FILEID";
	
	/**
	 * Reads the minute-level detail table, not the hour table, and sums scores per file over
	 * [start, start of next day).
	 */
	private static final String ROLLUP_TO_DAY = "INSERT INTO CON_IO_DAY_${dbId} (D,FILEID,READ_LATENCY_SCORE,WRITE_LATENCY_SCORE) "
			+ "SELECT ? D, FILEID, SUM(READ_LATENCY_SCORE) READ_LATENCY_SCORE, SUM(WRITE_LATENCY_SCORE) WRITE_LATENCY_SCORE FROM CON_IO_DETAIL_${dbId} " 
			+ "WHERE D >= ? AND D < ? GROUP BY FILEID";
	
	private MinMaxDatesService minMaxDatesService;
	
	public IOSummarizerDaoImpl() {
	}
	
	public void setMinMaxDatesService(MinMaxDatesService minMaxDatesService) {
		this.minMaxDatesService = minMaxDatesService;
	}

	@Override
	public int rollupMinutesToHours(Integer dbId, ZonedDateTime time) {
		Timestamp startTime = Timestamp.from(time.toInstant());
		Timestamp endTime = Timestamp.from(time.plusHours(1).toInstant());
		// Example: 14:00 on a Wednesday gives hourOfDay 14 and dayOfWeek 3, since java.time
		// numbers Monday as 1.
		Integer hourOfDay = (Integer)time.getHour();
		Integer dayOfWeek = (Integer)time.getDayOfWeek().getValue();
		String sql = StrSubstitutor.replace(ROLLUP_TO_HOUR, Map.of("dbId",dbId));
		
		// startTime is bound twice: once as the stored D value and once as the lower bound of the
		// range.
		int numRows = getJdbcTemplate().update(sql, startTime, hourOfDay, dayOfWeek, startTime, endTime);
		
		// The max time stored is the period start, and it is stored only when at least one row was
		// inserted.
		if (numRows > 0) {
			minMaxDatesService.updateMaxTime(dbId, MinMaxKey.CON_IO_HOUR, time.toInstant().toEpochMilli());
		}
		
		return numRows;
	}
	
	@Override
	public int rollupHoursToDays(Integer dbId, ZonedDateTime time) {
		Timestamp startTime = Timestamp.from(time.toInstant());
		// The upper bound comes from DateTimeUtils.roundToBeginningOfNextDay, so the range runs
		// from time to that point rather than a fixed 24 hours.
		Timestamp endTime = Timestamp.from(DateTimeUtils.roundToBeginningOfNextDay(time).toInstant());
		String sql = StrSubstitutor.replace(ROLLUP_TO_DAY, Map.of("dbId",dbId));
		
		int numRows = getJdbcTemplate().update(sql, startTime, startTime, endTime);
		
		if (numRows > 0) {
			minMaxDatesService.updateMaxTime(dbId, MinMaxKey.CON_IO_DAY, time.toInstant().toEpochMilli());
		}
		
		return numRows;
	}
}
