/*
 * Contract for per-entity date rows: create a row, check it exists, move its oldest and latest
 * detail dates and its ten-minute, hour and day dates, find entities due for each period, list ids
 * and delete rows.
 */
package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.metrics.data.ConvEntityTime;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public interface VSphereEntityTimesDao {

	public ConvEntityTime getConvEntityTime(Long entityId);
	
	public List<Long> getEntityTimeIds();
	
	public List<Long> getEntityTimeIdsForServerId(Integer serverId);
	
	public int insertEntity(Long entityId);
	
	public boolean getEntityRowExists(Long entityId);
	
	public int updateOldestDetailDate(Long entityId, Timestamp date);
	
	public int updateLatestDetailDate(Long entityId, Timestamp date);
	/**
	 * The two arrays are parallel, pairing each entity id with the sample time at the same index.
	 */
	public void updateLatestDetailDates(Long[] entityIds, Long[] latestSampleTimes);
	
	public int updateLatestTenMinuteDate(Long entityId, Timestamp date);
	
	public int updateLatestHourDate(Long entityId, Timestamp date);
	
	public int updateLatestDayDate(Long entityId, Timestamp date);
	
	public List<ConvEntityTime> getEntityTimesSinceLastTenMinuteDate(Timestamp date);
	public List<ConvEntityTime> getEntityTimesSinceLastHourDate(Timestamp date);
	public List<ConvEntityTime> getEntityTimesSinceLastDayDate(Timestamp date);
	
	public int deleteEntities(List<Long> entityIds);

	public Date getLatestDetailDate(Long entityId);
}
