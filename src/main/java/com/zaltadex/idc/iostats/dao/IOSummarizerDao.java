package com.zaltadex.idc.iostats.dao;

import java.time.ZonedDateTime;

/**
 * Interface for rolling up IO Stats to other time granularities
 * 
 */
public interface IOSummarizerDao {
	
	/**
	 * Rolls un-rolled-up minute-level IO stats to an hour-group
	 * 
	 * @param dbId
	 *               database id
	 * @param time
	 *               date/time that needs to be rolled up to hours
	 * @return number of entries rolled up
	 */
	int rollupMinutesToHours(Integer dbId, ZonedDateTime time);

	/**
	 * Rolls un-rolled-up IO stats to a day
	 * 
	 * @param dbId
	 *               database id
	 * @param time
	 *               date/time that needs to be rolled up to day
	 * @return number of entries rolled up
	 */

	int rollupHoursToDays(Integer dbId, ZonedDateTime time);
}
