/*
 * Holds one deadlock's summary fields and, for each dimension, the distinct values seen across its
 * rows, and renders them for display. addDimension files a value under its dimension in a sorted
 * set. The typed getters read those sets back, and the AsString variants join them with commas. An
 * item starts empty and is filled through its setters and repeated addDimension calls.
 */
package com.zaltadex.iwc.deadlock;

import com.zaltadex.idc.database.service.deadlock.DeadlockDimensionMapping;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DeadlockListItem {

	/**
	 * Pattern used by getEventDateFormatted; a new SimpleDateFormat is built on each call rather
	 * than shared.
	 */
	private static String DATE_FORMAT = "EEE, MMM d, yyyy  h:mm:ss a";
	
	private long id;
	private Date eventDate;
	private int sessionCount;
	private long victimImpact;
	
	/**
	 * Each dimension maps to a TreeSet, so its values are deduplicated and kept in natural string
	 * order.
	 */
	private Map<DeadlockDimensionMapping, Set<String>> dimensionMap = new HashMap<DeadlockDimensionMapping, Set<String>>();

	public DeadlockListItem() {
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public Date getEventDate() {
		return eventDate;
	}
	
	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}
	
	public String getEventDateFormatted() {
		if (this.eventDate != null) {
			return new SimpleDateFormat(DATE_FORMAT).format(this.eventDate);
		} else {
			return "unknown";
		}
	}
	
	public int getSessionCount() {
		return sessionCount;
	}
	
	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}
	
	public long getVictimImpact() {
		return victimImpact;
	}
	
	public String getVictimImpactFormatted() {
		// Formats victimImpact as the span from 0 to that value with DateTimeUtils, so it reads as
		// a duration rather than a date.
		return DateTimeUtils.dateDifferenceInTime(0, this.victimImpact, true, false);
	}
	
	public void setVictimImpact(long victimImpact) {
		this.victimImpact = victimImpact;
	}

	public void addDimension(DeadlockDimensionMapping dimension, long sessionId, String program, String machine,
			String user, String database, String deadlockObject) {
		
		// The set is registered before the switch, so a dimension is listed even when its value is
		// null and nothing is added; getDimensions then includes it with an empty set.
		Set<String> values = dimensionMap.get(dimension);
		if ( values == null ) {
			values = new TreeSet<String>();
			dimensionMap.put(dimension, values);
		}
		
		// Only the argument that matches the dimension is stored, and the rest are ignored.
		// Session ids are stored as strings, so they sort as text; for example "10" comes before
		// "9".
		switch ( dimension ) {
		case MACHINE:
			addDimension(values, machine);
			break;
		case DEADLOCK_OBJECT:
			addDimension(values, deadlockObject);
			break;
		case PROGRAM:
			addDimension(values, program);
			break;
		case SESSION:
			addDimension(values, String.valueOf(sessionId));
			break;
		case USER:
			addDimension(values, user);
			break;
		case DATABASE:
			addDimension(values, database);
			break;
		}
	}

	public Map<DeadlockDimensionMapping, Set<String>> getDimensionMap() {
		return dimensionMap;
	}

	public Set<DeadlockDimensionMapping> getDimensions() {
		return dimensionMap.keySet();
	}
	
	/**
	 * Returns the live set when one exists and otherwise an immutable empty set, so callers cannot
	 * rely on adding to the result; the other typed getters below follow the same pattern.
	 */
	public Set<String> getObjects() {
		Set<String> objects = dimensionMap.get(DeadlockDimensionMapping.DEADLOCK_OBJECT);
		if ( objects == null ) {
			objects = Collections.emptySet();
		}
		return objects;
	}
	
	/**
	 * Empty string when no objects were recorded.
	 */
	public String getObjectsAsString() {
		return setToString(dimensionMap.get(DeadlockDimensionMapping.DEADLOCK_OBJECT));
	}
	
	public Set<String> getPrograms() {
		Set<String> programs = dimensionMap.get(DeadlockDimensionMapping.PROGRAM);
		if ( programs == null ) {
			programs = Collections.emptySet();
		}
		return programs;
	}	
	
	public String getProgramsAsString() {
		return setToString(dimensionMap.get(DeadlockDimensionMapping.PROGRAM));
	}	
	
	public Set<String> getMachines() {
		Set<String> machines = dimensionMap.get(DeadlockDimensionMapping.MACHINE);
		if ( machines == null ) {
			machines = Collections.emptySet();
		}
		return machines;
	}	
	
	public String getMachinesAsString() {
		return setToString(dimensionMap.get(DeadlockDimensionMapping.MACHINE));
	}	
	
	public Set<String> getUsers() {
		Set<String> users = dimensionMap.get(DeadlockDimensionMapping.USER);
		if ( users == null ) {
			users = Collections.emptySet();
		}
		return users;
	}	
	
	public String getUsersAsString() {
		return setToString(dimensionMap.get(DeadlockDimensionMapping.USER));
	}	
	
	public Set<String> getDatabases() {
		Set<String> databases = dimensionMap.get(DeadlockDimensionMapping.DATABASE);
		if ( databases == null ) {
			databases = Collections.emptySet();
		}
		return databases;
	}	
	
	public String getDatabasesAsString() {
		return setToString(dimensionMap.get(DeadlockDimensionMapping.DATABASE));
	}	
	
	private void addDimension(Set<String> values, String value) {
		if ( value != null ) {
			values.add(value);
		}
	}
	
	/**
	 * Joins values with ", " and leaves no trailing separator; for example {"a", "b"} gives "a,
	 * b", while null or empty gives "".
	 */
	private String setToString(Set<String> values) {
		StringBuilder sb = new StringBuilder();
		if ( values != null ) {
			Iterator<String> i = values.iterator();
			if ( i.hasNext() ) {
				for (;;) {
					String o = i.next();
					sb.append(o);
					// Breaking before the separator is appended keeps the last element from
					// getting a trailing comma.
					if (!i.hasNext()) {
						break;
					}
					sb.append(',').append(' ');
				}
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [id=").append(id)
				.append(", eventDate=").append(eventDate)
				.append(", sessionCount=").append(sessionCount)
				.append(", victimImpact=").append(victimImpact)
				.append(", dimensionMap=").append(dimensionMap)
				.append("]");
		return sb.toString();
	}
	
}
