/*
 * Indexes blackout schedule parts by database and alert key and answers whether an alert is
 * blacked out at a given minute of the week. addData builds the index by appending parts under a
 * combined key. isAlertInBlackoutPeriod checks the exact pair, then the database with alert -1,
 * then database -1 with the alert, and stops at the first hit. printMap renders the index as text,
 * turning minute values back into day and clock time.
 */
package com.zaltadex.iwc.alerts.blackout;

import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.blackout.BlackoutSchedulePart;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertBlackoutMap {

	private static final Logger LOGGER = LoggerFactory.getLogger(AlertBlackoutMap.class);

	// Key is {dbId}|{-1 or alertId}
	TreeMap<String, List<BlackoutSchedulePart>> map = new TreeMap<String, List<BlackoutSchedulePart>>();

	/**
	 * Data lacking either a database id or an alert id is dropped without notice; repeated calls
	 * for the same ids append more parts to the same list, with no de-duplication.
	 */
	public void addData(final AlertBlackoutScheduleData alertBlackoutScheduleData, final BlackoutSchedulePart[] blackoutSchedulePartList) {
		Integer databaseId = alertBlackoutScheduleData.getDatabaseId();
		Long alertId = alertBlackoutScheduleData.getAlertId();
		if (databaseId != null && alertId != null) {
			String key = getKey(databaseId, alertId.toString());
			List<BlackoutSchedulePart> list;
			list = map.get(key);
			if (list == null) {
				list = new ArrayList<BlackoutSchedulePart>();
				map.put(key, list);
			}
			for (BlackoutSchedulePart blackoutSchedulePart : blackoutSchedulePartList) {
				list.add(blackoutSchedulePart);
			}
		}
	}

	public boolean isAlertInBlackoutPeriod(final DatabaseAlert databaseAlert,final int dayOfWeekMinutes) {
		boolean inBlackoutPeriod = false;
		// For database 7 and alert 42 the keys tried are "7|42", then "7|-1", then "-1|42". A
		// schedule for the exact pair, for all alerts on that database, or for that alert on all
		// databases therefore each counts.
		String key = getKey(databaseAlert.getDatabaseId(), databaseAlert.getAlertId());
		inBlackoutPeriod = isInBlackoutPeriod(map.get(key), dayOfWeekMinutes);
		if (!inBlackoutPeriod) {
			key = getKey(databaseAlert.getDatabaseId(), "-1");
			inBlackoutPeriod = isInBlackoutPeriod(map.get(key), dayOfWeekMinutes);
		}
		if (!inBlackoutPeriod) {
			key = getKey(-1, databaseAlert.getAlertId());
			inBlackoutPeriod = isInBlackoutPeriod(map.get(key), dayOfWeekMinutes);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("{}[{} / {}]", inBlackoutPeriod ? "IN Blackout " : "NOT IN Blackout ", databaseAlert.getAlertName(),
					databaseAlert.getDatabaseName());
		}
		return inBlackoutPeriod;
	}

	/**
	 * A missing list yields false; a part matches when the minute lies from its getStop() value up
	 * to its getStart() value, both ends inclusive.
	 */
	private boolean isInBlackoutPeriod(final List<BlackoutSchedulePart> schedulePartList, final int dayOfWeekMinutes) {
		if (schedulePartList != null) {
			for (BlackoutSchedulePart schedulePart : schedulePartList) {
				if (dayOfWeekMinutes >= schedulePart.getStop() && dayOfWeekMinutes <= schedulePart.getStart()) {
					return true;
				}
			}
		}
		return false;
	}

	private String getKey(final Integer databaseId, final String alertId) {
		// Both arguments go through toString, so a null database or alert id throws instead of
		// forming a key.
		return new StringBuilder(databaseId.toString()).append("|").append(alertId.toString()).toString();
	}

	public String printMap() {

		StringBuilder buf = new StringBuilder();
		// TreeMap iterates keys in string order, so "-1|" keys come before keys starting with a
		// digit.
		for (String key : map.keySet()) {
			buf.append(key).append("  [dbId|alertId]\n");
			for (BlackoutSchedulePart bsp : map.get(key)) {
				Integer[] startTime = AlertBlackoutSchedule.fromMinuteOfWeek(bsp.getStop());
				Integer[] endTime = AlertBlackoutSchedule.fromMinuteOfWeek(bsp.getStart());
				buf.append("   ").append(time(startTime)).append(" - ").append(time(endTime)).append(" (").append(bsp.hashCode()).append(")");
			}
		}
		return buf.toString();

	}

	private String time(final Integer[] array) {
		StringBuilder buf = new StringBuilder();
		// Index 0 is read as a zero-based day with Sunday first, index 1 as hour and index 2 as
		// minute. For example, {1, 9, 5} prints "Monday    09:05", and any day outside 0 to 6
		// prints as Sunday.
		int dow = array[0].intValue() + 1;
		switch (dow) {
		case 1:
			buf.append("Sunday    ");
			break;
		case 2:
			buf.append("Monday    ");
			break;
		case 3:
			buf.append("Tuesday   ");
			break;
		case 4:
			buf.append("Wednesday ");
			break;
		case 5:
			buf.append("Thursday  ");
			break;
		case 6:
			buf.append("Friday    ");
			break;
		case 7:
			buf.append("Saturday  ");
			break;
		default:
			buf.append("Sunday    ");
			break;
		}

		if (array[1] < 10) {
			buf.append("0");
		}
		buf.append(array[1]).append(":");

		if (array[2] < 10) {
			buf.append("0");
		}
		buf.append(array[2]);

		return buf.toString();
	}

}
