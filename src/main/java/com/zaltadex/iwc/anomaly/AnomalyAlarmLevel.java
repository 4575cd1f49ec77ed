/*
 * Defines the anomaly severities, each with a display label and a numeric rank. It maps them onto
 * the general alarm levels and parses them back from their labels.
 */
package com.zaltadex.iwc.anomaly;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;

public enum AnomalyAlarmLevel {

	CRITICAL("Critical", 10),
	WARNING("Warning", 20),
	NORMAL("Normal Range", 30),
	NORMAL_NEGATIVE("Normal Negative",40),
	UNKNOWN("Unknown", -1);
	
	private final String display;
	private final int rank;
	
	private AnomalyAlarmLevel(String display, int rank){
		this.display=display;
		this.rank=rank;
	}
	
	public String getDisplay(){
		return display;
	}

	public int getRank() {
		return rank;
	}
	
	/**
	 * CRITICAL and WARNING map to their namesakes; NORMAL, NORMAL_NEGATIVE and UNKNOWN all fall to
	 * AlarmLevel.NORMAL.
	 */
	public AlarmLevel toAlarmLevel(){
		switch(this){
		case CRITICAL:
			return AlarmLevel.CRITICAL;
		case WARNING:
			return AlarmLevel.WARNING;
		default:
			return AlarmLevel.NORMAL;
		}
	}
	
	/**
	 * Matches against the display label, not the constant name, ignoring case: "normal range"
	 * gives NORMAL but "NORMAL" gives UNKNOWN, as does empty or unmatched input.
	 */
	public static AnomalyAlarmLevel fromString(String value) {
		if (StringUtils.isEmpty(value))
			return UNKNOWN;

		if (CRITICAL.getDisplay().equalsIgnoreCase(value))
			return CRITICAL;
		else if (WARNING.getDisplay().equalsIgnoreCase(value))
			return WARNING;
		else if (NORMAL.getDisplay().equalsIgnoreCase(value))
			return NORMAL;
		else if (NORMAL_NEGATIVE.getDisplay().equalsIgnoreCase(value))
			return NORMAL_NEGATIVE;
		else
			return UNKNOWN;
	}
	
}
