/*
 * Upgrades a Sybase monitored database by creating its monitoring tables and builds the event type
 * catalog from monWaitEventInfo. Table creation runs only when the setup DAO reports sa role
 * membership; otherwise the upgrade does nothing. Each wait event becomes an EventType keyed by
 * its id and is flagged as a blockee when its description names a semaphore or lock wait. Two
 * derived CPU entries are added under fixed keys.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;
import com.zaltadex.idc.wizard.dao.SybaseSetupDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

public class SybaseUpgradeService extends AbstractUpgradeService implements UpgradeService {

	/**
	 * Set through the setter; upgradeMonitoredDatabase dereferences it directly, so it must be set
	 * before an upgrade runs.
	 */
	private SybaseSetupDao sybaseSetupDao;
	private static final String GET_EVENT_TYPE_MAP_SQL = "SELECT WaitEventID, Description FROM monWaitEventInfo";

	@Override
	protected void upgradeMonitoredDatabase() {
		if (sybaseSetupDao.isSARoleMember()) {
			DatabaseVersion dbversion = getMonitoredDatabaseProperties().getCurrentVersion();
			sybaseSetupDao.createMonitoringTables(dbversion);
		}

	}

	/**
	 * Rows are read by column position, WaitEventID first and Description second, so the select
	 * list order must not change; unlike the Oracle map, no file, wait class or group data is set.
	 */
	@Override
	public Map<String, EventType> getEventTypeMap() {
		Map<String, EventType> eventTypeMap = new HashMap<String, EventType>();
		DataSource monitoredDatabaseDataSource = getMonitoredDatabaseDataSource();
		Connection monitoredDatabaseConnection = null;
		PreparedStatement monitoredDatabaseEventStatement = null;
		ResultSet monitoredDatabaseEventResultset = null;
		try {
			monitoredDatabaseConnection = DataSourceUtils.getConnection(monitoredDatabaseDataSource);
			monitoredDatabaseEventStatement = monitoredDatabaseConnection.prepareStatement(GET_EVENT_TYPE_MAP_SQL);
			monitoredDatabaseEventResultset = monitoredDatabaseEventStatement.executeQuery();
			while (monitoredDatabaseEventResultset.next()) {
				String eventType = monitoredDatabaseEventResultset.getString(1);
				String description = monitoredDatabaseEventResultset.getString(2);
				EventType sybaseEventType = new EventType(description);
				sybaseEventType.setBlockee(isBlockeeEventType(sybaseEventType));
				eventTypeMap.put(eventType, sybaseEventType);
			}
			// Add in derived EventTypes
			EventType cpuEventType = new EventType("CPU", "DERIVED");
			// These are the same fixed derived keys as in the Oracle service; put replaces any
			// wait event whose id string is -9999 or -8888.
			eventTypeMap.put("-9999", cpuEventType);
			EventType memoryEventType = new EventType("Memory/CPU", "DERIVED");
			eventTypeMap.put("-8888", memoryEventType);

		} catch (SQLException sqle) {
			// Resources are released and the locals nulled before translation, so the finally
			// block receives nulls rather than the released objects.
			cleanupDatabaseResources(monitoredDatabaseDataSource, monitoredDatabaseConnection,
			                         monitoredDatabaseEventStatement, monitoredDatabaseEventResultset);
			monitoredDatabaseDataSource = null;
			monitoredDatabaseConnection = null;
			monitoredDatabaseEventStatement = null;
			monitoredDatabaseEventResultset = null;
			throw getExceptionTranslator().translate("SybaseEventMapping",
			                                         GET_EVENT_TYPE_MAP_SQL,
			                                         sqle);
		} finally {
			cleanupDatabaseResources(monitoredDatabaseDataSource, monitoredDatabaseConnection,
			                         monitoredDatabaseEventStatement, monitoredDatabaseEventResultset);
		}
		return eventTypeMap;
	}

	/**
	 * Matches the lowercased description exactly against three wait descriptions, so any extra
	 * text such as a trailing space makes the event a non-blockee; null descriptions are never
	 * blockees.
	 */
	private boolean isBlockeeEventType(EventType sybaseEventType) {
		Assert.notNull(sybaseEventType, "Event type parameter must not be null!");
		String sybaseEvent = sybaseEventType.getName();
		boolean isBlockeeEvent = false;
		if (sybaseEvent != null) {
			sybaseEvent = sybaseEvent.toLowerCase();
			isBlockeeEvent |= sybaseEvent.equals("waiting for semaphore");
			isBlockeeEvent |= sybaseEvent.equals("waiting for a lock");
			isBlockeeEvent |= sybaseEvent.equals("waiting for lock from lock object pool");
		}
		return isBlockeeEvent;
	}

	public void setSybaseSetupDao(SybaseSetupDao sybaseSetupDao) {
		this.sybaseSetupDao = sybaseSetupDao;
	}
}
