/*
 * Collects flat deadlock rows into one DeadlockListItem per deadlock id, adding each row's
 * dimension value to that item.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.idc.database.service.deadlock.DeadlockDimensionMapping;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DeadlockList {

	/**
	 * The TreeMap keeps deadlocks in ascending id order, which is the order getDeadlocks iterates
	 * in.
	 */
	private Map<Long, DeadlockListItem> deadlockMap = new TreeMap<>();

	public void addDeadlock(long id, Date eventDate, long victimImpact, int sessionCount, String dimensionCode, 
			long sessionId, String program, String machine, String user, String database, String deadlockObject) {
		Long key = Long.valueOf(id);
		DeadlockListItem item = deadlockMap.get(key);
		// Only the first row for an id sets the date, impact and session count; later rows with
		// the same id only add dimension values.
		if ( item == null ) {
			item = new DeadlockListItem();
			item.setId(id);
			item.setEventDate(eventDate);
			item.setVictimImpact(victimImpact);
			item.setSessionCount(sessionCount);
			deadlockMap.put(key, item);
		}
		item.addDimension(DeadlockDimensionMapping.fromCode(dimensionCode), sessionId, program, machine, user, database, deadlockObject);
	}
	
	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<DeadlockListItem> getDeadlocks() {
		return deadlockMap.values();
	}
}
