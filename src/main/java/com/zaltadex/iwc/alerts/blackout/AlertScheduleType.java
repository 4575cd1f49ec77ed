/*
 * Lists what a blackout schedule can target, each constant pairing a one-character stored code
 * with a display label.
 */
package com.zaltadex.iwc.alerts.blackout;

public enum AlertScheduleType {

	ALERT("A", "Alert"),
	DATABASE("D", "DB Instance"),
	ALERT_GROUP("G", "Alert Group");

	// value stored in the database, one character
	private final String dbChar;
	private final String display;

	AlertScheduleType(String dbVal, String displayVal) {
		dbChar = dbVal;
		display = displayVal;
	}

	public String getChar() {
		return dbChar;
	}

	public String getDisplay() {
		return display;
	}

	/**
	 * Compares the given code against each constant's code in turn; an unknown code or null
	 * returns null instead of throwing.
	 */
	public static AlertScheduleType fromChar(String dbValue) {
		if (ALERT.dbChar.equals(dbValue)) {
			return ALERT;
		}
		if (DATABASE.dbChar.equals(dbValue)) {
			return DATABASE;
		}
		if (ALERT_GROUP.dbChar.equals(dbValue)) {
			return ALERT_GROUP;
		}
		return null;
	}
}
