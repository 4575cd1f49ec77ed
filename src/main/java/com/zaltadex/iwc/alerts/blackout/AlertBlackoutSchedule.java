/*
 * Describes one blackout window as start and stop minutes of the week, held by BlackoutSchedule.
 * The window is tagged with the kind of target it covers and carries a list of target rows. The
 * name getters and the all-databases and all-alerts tests read that list, treating its first row
 * as representative and an id of -1 as a wildcard. The unique-data methods condense the list to
 * one row per positive alert or database id.
 */
package com.zaltadex.iwc.alerts.blackout;

import com.zaltadex.iwc.blackout.BlackoutSchedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class AlertBlackoutSchedule extends BlackoutSchedule {

	private AlertScheduleType alertType;
	private List<AlertBlackoutScheduleData> scheduleData = new ArrayList<AlertBlackoutScheduleData>();

	/**
	 * Create with id only
	 *
	 * @param id
	 * @param type
	 */
	public AlertBlackoutSchedule(long id, AlertScheduleType type) {
		super(id);
		this.alertType = type;
	}

	public AlertBlackoutSchedule(int startDay, int startHour, int startMin, int stopDay, int stopHour, int stopMin, AlertScheduleType type) {
		// The day, hour and minute of each end are turned into minutes of the week by
		// toMinuteOfWeek before the int constructor runs.
		this(toMinuteOfWeek(startDay, startHour, startMin), toMinuteOfWeek(stopDay, stopHour, stopMin), type);
	}

	public AlertBlackoutSchedule(int start, int stop, AlertScheduleType type) {
		super(start, stop);
		alertType = type;
	}

	public AlertScheduleType getType() {
		return alertType;
	}

	public void setType(AlertScheduleType alertType) {
		this.alertType = alertType;
	}

	public void setScheduleData(List<AlertBlackoutScheduleData> scheduleData) {
		// Stores the caller's list itself, so later addBlackoutScheduleData calls add to that same
		// list.
		this.scheduleData = scheduleData;
	}

	public List<AlertBlackoutScheduleData> getScheduleData() {
		return scheduleData;
	}

	public void addBlackoutScheduleData(AlertBlackoutScheduleData alertBlackoutScheduleData) {
		this.scheduleData.add(alertBlackoutScheduleData);
	}

	public String getAlertName() {
		// Only the first row is read; with no rows the name is null.
		if (!scheduleData.isEmpty()) {
			return scheduleData.get(0).getAlertName();
		}
		return null;
	}

	public String getAlertGroupName() {
		if (!scheduleData.isEmpty()) {
			return scheduleData.get(0).getAlertGroupName();
		}
		return null;
	}

	public String getDatabaseName() {
		if (!this.scheduleData.isEmpty()) {
			return scheduleData.get(0).getDatabaseName();
		}
		return null;
	}

	public boolean isAllDatabases() {
		// True only for exactly one row whose database id is -1; more rows, or a null id, give
		// false.
		if (scheduleData.size() == 1) {
			Integer dbId = scheduleData.get(0).getDatabaseId();
			if (dbId != null && dbId == -1) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllAlerts() {
		if (scheduleData.size() == 1) {
			Long alertId = scheduleData.get(0).getAlertId();
			if (alertId != null && alertId == -1) {
				return true;
			}
		}
		return false;
	}

	public Collection<AlertBlackoutScheduleData> getUniqueAlertData() {
		// Keeps the first row seen for each alert id above zero, ordered by id, so wildcard -1
		// rows drop out. For example, rows with ids 5, 3, 5, -1 give the row for 3 and then the
		// first row for 5.
		TreeMap<Long, AlertBlackoutScheduleData> map = new TreeMap<>();
		for (AlertBlackoutScheduleData data : scheduleData) {
			if (data.getAlertId() > 0 && !map.containsKey(data.getAlertId())) {
				map.put(data.getAlertId(), data);
			}
		}
		return map.values();
	}

	public Collection<AlertBlackoutScheduleData> getUniqueDatabaseData() {
		TreeMap<Integer, AlertBlackoutScheduleData> map = new TreeMap<>();
		for (AlertBlackoutScheduleData data : scheduleData) {
			if (data.getDatabaseId() > 0 && !map.containsKey(data.getDatabaseId())) {
				map.put(data.getDatabaseId(), data);
			}
		}
		return map.values();
	}
}
