/*
 * Lists the states of a mass registration run, each with a numeric key. The keys run from 1 to 13
 * in declaration order.
 */
package com.zaltadex.iwc.massRegistration;

public enum MassRegistrationState {
	INITIAL(1),

	PRE_REGISTRATION_STARTED(2),
	PRE_REGISTRATION_FINISHED(3),
	PRE_REGISTRATION_CHECK_SCALABILITY(4),
	PRE_REGISTRATION_ERROR(5),
	PRE_REGISTRATION_CANCELLED(6),

	REGISTRATION_STARTED(7),
	REGISTRATION_FINISHED(8),
	REGISTRATION_ERROR(9),
	REGISTRATION_LOW_MEMORY(10),
	   REGISTRATION_SLOW_SQL_STATS(11),
	REGISTRATION_CANCELLED(12),
	REGISTRATION_CANCELLED_FINISHED(13);

	private final int key;

	private MassRegistrationState(int key) {
		this.key = key;
	}

	public int getKey() { return key; }

	/**
	 * Scans all constants in order and returns the first one whose key matches. Any key outside
	 * 1–13, such as 0 or 14, throws IllegalArgumentException.
	 */
	public static MassRegistrationState getEnumByKey(int key) {
		for (MassRegistrationState type : values()) {
			if (type.getKey() == key) {
				return type;
			}
		}

		throw new IllegalArgumentException("The key '" + key + "' for the mass registration state type is unknown.");
	}
}
