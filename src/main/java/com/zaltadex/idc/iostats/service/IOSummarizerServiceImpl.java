package com.zaltadex.idc.iostats.service;

import com.zaltadex.idc.core.minmax.MinMaxDatesService;
import com.zaltadex.idc.core.minmax.MinMaxKey;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorListener;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.iostats.dao.IOSummarizerDao;
import com.zaltadex.idc.iostats.queue.IOStatsPersistQueue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolls IO minute data into hours and hours into days for each database monitor. Monitors that are
 * stopped keep being rolled up until both levels are current, and then they are skipped.
 */
public class IOSummarizerServiceImpl  implements DatabaseMonitorListener,  IOSummarizerService {
	private static final Logger LOGGER=LoggerFactory.getLogger(IOSummarizerServiceImpl.class);

	
	// Injected
	private IOSummarizerDao ioSummarizerDao;
	private DatabaseManager databaseManager;
	private MinMaxDatesService minMaxDatesService;
	private IOStatsPersistQueue statsPersistQueue;	
	private short cutoffMinutes=5;
	
	// Monitoring Support
	private Map<Integer, StoppedStatus> stoppedMonitors=new HashMap<Integer, StoppedStatus>();

	public IOSummarizerServiceImpl() {
	}
	

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public void setIoSummarizerDao(IOSummarizerDao ioSummarizerDao) {
		this.ioSummarizerDao = ioSummarizerDao;
	}
	
	public void setIoStatsPersistQueue(IOStatsPersistQueue statsPersistQueue) {
		this.statsPersistQueue = statsPersistQueue;
	}

	public void setMinMaxDatesService(MinMaxDatesService minMaxDatesService) {
		this.minMaxDatesService = minMaxDatesService;
	}


	public void setCutoffMinutes(short cutoffMinutes) {
		this.cutoffMinutes = cutoffMinutes;
	}
	
	
	@Override
	public void rollupHour() {
		for (DatabaseMonitor dm : databaseManager.getDatabaseMonitors()) {
			Integer id = dm.getDatabaseId();
			if(shouldRollupHour(dm)) {
				ZonedDateTime endTimeforRollup = getRollUpToTime(id);
				if(endTimeforRollup!=null) {
					performHourRollups(id, endTimeforRollup);
				}
			}			
		}
	}
	
	@Override
	public void rollupDay() {
		// Daily rollup always goes to the beginning of the day...
		// So we only need the beginning of the current day
		ZonedDateTime endTime = DateTimeUtils.getBeginningOfDay();
		for (DatabaseMonitor dm : databaseManager.getDatabaseMonitors()) {
			Integer id = dm.getDatabaseId();
			if(shouldRollupDay(dm)) {				
				performDailyRollups(id, endTime);
			}
		}
	}

	
	private boolean shouldRollupHour(DatabaseMonitor dm) {
		StoppedStatus ss = stoppedMonitors.get(dm.getDatabaseId());
		if(ss==null) {
			return true;
		}
		return !ss.hourUpToDate;
	}
	
	private boolean shouldRollupDay(DatabaseMonitor dm) {
		StoppedStatus ss = stoppedMonitors.get(dm.getDatabaseId());
		if(ss==null) {
			return true;
		}
		return !ss.dayUpToDate;
	}
	
	
	/**
	 * Roll up minute data into hours, from the hour after the max_time of CON_IO_HOUR table to the endTime 
	 * 
	 * This does include timing measurement
	 * 
	 * @param databaseId Database to roll up
	 * @param endTime Do not rollup data beyond this point. 
	 * @return Number of rows rolled up
	 */
	@SuppressWarnings("unused")
	public int performHourRollups(Integer databaseId, ZonedDateTime endTime) {
		long startTime=TimingService.getStartTime();
		ZonedDateTime startingPoint=null;
		int rolledUpCount=0;
		Long maxTimeOfExistingHourRollups = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_HOUR).getMaxTime();
		if(maxTimeOfExistingHourRollups==null) {
			// First Rollup
			// Obtain minimum time of minute data, to obtain the first hour period for rollup
			Long minTime = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_DETAIL).getMinTime();
			if(minTime==null) {
				// Mark as up to date
				updateStoppedStatusHour(databaseId);				
				// No data to roll up, return 0;
				return 0;
			}			
			startingPoint= DateTimeUtils.roundToHour(minTime);
		}
		else {
			// Start with the next hour (one hour in milliseconds)
			startingPoint=DateTimeUtils.zdtFromMillis(maxTimeOfExistingHourRollups+3600000L);
		}
		try {
			ZonedDateTime rollupTime=startingPoint;
			// endTime is exclusive. With a start of 09:00 and an end of 12:00, the hours 09, 10
			// and 11 are rolled.
			while(rollupTime.isBefore(endTime)) {
				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace("Rolling Minutes To Hours [{}] for databse id: {}", DateTimeUtils.zdtToString(rollupTime), databaseId);
				}
				rolledUpCount+=ioSummarizerDao.rollupMinutesToHours(databaseId, rollupTime);
				rollupTime=rollupTime.plusHours(1);
			}
		} catch (Exception e) {
			LOGGER.error("Error rolling up hourly data for dbId: {}. Rolled {} rows before error occurred.", databaseId, rolledUpCount, e);
		}
		TimingService.end(TimingEvent.IO_ROLLUP_HOUR, startTime, databaseId, rolledUpCount);		
		// Once endTime is past the last detail hour, this marks a stopped monitor up to date even
		// after an error, so it will not be retried until it is stopped again.
		Long maxDetailTime = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_DETAIL).getMaxTime();
		if(maxDetailTime==null || DateTimeUtils.roundToHour(maxDetailTime).isBefore(endTime)) {
			updateStoppedStatusHour(databaseId);
		}
		return rolledUpCount;
	}
	
	
	/**
	 * The maximum hour to which the hour rollup can be performed
	 * 
	 * If this returns null, there is no additional data to roll up
	 * 
	 * @param databaseId Database to check
	 * @return Hour up to which to roll up, or null
	 */
	protected ZonedDateTime getRollUpToTime(Integer databaseId) {
		// Obtain hour rollup date (a) and the event detail date (b)				
		Long eventDetailDate = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_DETAIL).getMaxTime();
		if(eventDetailDate!=null) {
			Long hourRollupDate = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_HOUR).getMaxTime();
			if(hourRollupDate==null) {
				hourRollupDate=0L;
			}
			ZonedDateTime eventDetailDate_zdt = DateTimeUtils.roundToHour(eventDetailDate);
			// We have data to rollup if current hour rollup date is less than the event data date time
			if(eventDetailDate_zdt.toInstant().toEpochMilli()>hourRollupDate) {
				ZonedDateTime now=getNow();	
				ZonedDateTime hourOfCurrentDateTime = DateTimeUtils.roundToHour(now);
				// Detail data already reaches the current hour, so rolling only up to the start of
				// this hour leaves the partial hour alone.
				if(eventDetailDate_zdt.toInstant().toEpochMilli()>=hourOfCurrentDateTime.toInstant().toEpochMilli()) {
					// the difference between the hours is more than an hour, do a rollup
					if((hourOfCurrentDateTime.toInstant().toEpochMilli()-hourRollupDate)>3600000L) { // Roll up an hour
						return hourOfCurrentDateTime;
					}
					else {
						return null;
					}
				}
				else {
					// If no data in the queue for the current hour
					// allow roll up with a cutoff on current hr
					if((!statsPersistQueue.hasDataForDatabase(databaseId)) && (now.getMinute()>=cutoffMinutes)){
						return hourOfCurrentDateTime;
					}
					else {
						// Do not roll up the current hour, to be safe, if there could be data for the current hour. 
						// Take the current hour and minus an hour.
						return hourOfCurrentDateTime.minusHours(1);					
					}				
				}
			}
			else {
				// The hour rollups already cover the newest detail hour, so a stopped monitor is
				// marked as up to date here.
				updateStoppedStatusHour(databaseId);
				return null;
			}			
		}
		else {
			// No detail data for db id
			updateStoppedStatusHour(databaseId);
			return null;
		}		
	}

	
	
	
	/**
	 * Rollups hours to days to span between max_time of CON_IO_DAY table and endTime
	 * 
	 * @param endTime Do not rollup data beyond this point. Rollup always defaults to the beginning of the day 
	 * @return Number of rows rolled up
	 */
	private int performDailyRollups(Integer databaseId, ZonedDateTime endTime) {
		long startTime=TimingService.getStartTime();
		int rolledUpCount=0;
		ZonedDateTime startingPoint=null;
		Long maxTimeOfExistingDayRollups = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_DAY).getMaxTime();
		if(maxTimeOfExistingDayRollups==null) {
			// First Rollup
			// Obtain minimum time of hour data, to obtain the first day period
			Long minTime = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_HOUR).getMinTime();
			if(minTime==null) {
				// Mark as up to date
				updateStoppedStatusDay(databaseId);
				// No data to roll up, return 0;
				return 0;
			}

			startingPoint= DateTimeUtils.roundToBeginningOfDay(minTime);
		}
		else {
			// Start with the next day
			startingPoint= DateTimeUtils.roundToBeginningOfNextDay(maxTimeOfExistingDayRollups);						
		}

		try {
			ZonedDateTime rollupTime=startingPoint;
			// Same exclusive-end loop as the hour rollup, but stepping by calendar day.
			while(rollupTime.isBefore(endTime)) {
				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace("Rolling Hours To Days [{}] for databse id: {}", DateTimeUtils.zdtToString(rollupTime), databaseId);
				}
				rolledUpCount+=ioSummarizerDao.rollupHoursToDays(databaseId, rollupTime);
				rollupTime=DateTimeUtils.roundToBeginningOfNextDay(rollupTime);
			}
		} catch (Exception e) {
			LOGGER.error("Error rolling up daily data for dbId: {}. Rolled {} rows before error occurred.", databaseId, rolledUpCount, e);
		}

		TimingService.end(TimingEvent.IO_ROLLUP_DAY, startTime, databaseId, rolledUpCount);
		Long maxHourTime = minMaxDatesService.getMinMaxDates(databaseId, MinMaxKey.CON_IO_HOUR).getMaxTime();
		if(maxHourTime==null || DateTimeUtils.roundToBeginningOfDay(maxHourTime).isBefore(endTime)) {
			updateStoppedStatusDay(databaseId);
		}
		return rolledUpCount;
	}

	
	/**
	 * This only updates monitors that are already tracked as stopped. For running monitors the
	 * call does nothing, so they keep being rolled every cycle.
	 */
	private void updateStoppedStatusHour(Integer databaseId) {
		// Update when finished as being fully rolled up...
		if(stoppedMonitors.containsKey(databaseId)) {
			stoppedMonitors.get(databaseId).hourUpToDate=Boolean.TRUE;
		}		
	}
	
	private void updateStoppedStatusDay(Integer databaseId) {
		// Update when finished as being fully rolled up...
		if(stoppedMonitors.containsKey(databaseId)) {
			stoppedMonitors.get(databaseId).dayUpToDate=Boolean.TRUE;
		}		
	}
	
	
	
	/**
	 * Created with both flags false, so a newly stopped monitor gets at least one rollup attempt
	 * at each level.
	 */
	class StoppedStatus {
		Boolean hourUpToDate=Boolean.FALSE;
		Boolean dayUpToDate=Boolean.FALSE;
		@Override
		public String toString() {
			return "StoppedStatus ["+
					"hourUpToDate: "+hourUpToDate+
					", dayUpToDate: "+dayUpToDate;
		}
	}

	/**
	 * Kept separate so the current time can be overridden.
	 */
	protected ZonedDateTime getNow() {
		return ZonedDateTime.now();
	}
	
	
	@Override
	public void databaseMonitorInited(DatabaseMonitor dm) {
		addStoppedDatabase(dm, "init");
	}

	@Override
	public void databaseMonitorAborted(DatabaseMonitor dm) {
		// Intentionally ignored
	}
	
	@Override
	public void databaseMonitorStarted(DatabaseMonitor dm) {
		removeStoppedDatabase(dm, "start");		
	}

	@Override
	public void databaseMonitorStopped(DatabaseMonitor dm) {
		addStoppedDatabase(dm, "stop");		
	}

	@Override
	public void databaseMonitorDestroyed(DatabaseMonitor dm) {
		removeStoppedDatabase(dm, "destroy");		
	}

	/**
	 * Add monitor db id to list of stopped monitors. 
	 * 
	 * Stopped monitors are rolled up until their hour and day data are up to date, then skipped.
	 */
	private void addStoppedDatabase(DatabaseMonitor dm, String eventName) {
		if(dm!=null) {
			MonitoredDatabaseProperties mdp = dm.getMonitoredDatabaseProperties();
			if(mdp!=null) {
				// May be due to monitor failing to start originally
				if(stoppedMonitors.put(mdp.getId(), new StoppedStatus())!=null) {
					LOGGER.trace("Received {} notification for database monitor [{}] already in stopped monitors list. May be due to monitor initialization failure.", eventName, dm.getName());
				}
			}
		}					
	}


	/**
	 * Remove monitor db id from stopped monitors.
	 * 
	 * Supports monitor deletion and monitor startup.
	 */
	private void removeStoppedDatabase(DatabaseMonitor dm, String eventName) {
		if(dm!=null) {
			MonitoredDatabaseProperties mdp = dm.getMonitoredDatabaseProperties();				
			if(mdp!=null) {		
				// Start and destroy both drop tracking. A started monitor is then treated as
				// always needing rollup.
				if(stoppedMonitors.remove(mdp.getId())==null) {
					LOGGER.trace("Received {} notification for database monitor [{}] not in stopped monitors list. May be due to destroy of started monitor.", eventName, dm.getName());
				}											
			}
		}					
	}
	
}
