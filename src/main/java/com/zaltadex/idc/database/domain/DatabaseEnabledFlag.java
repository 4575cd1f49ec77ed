/*
 * Represents a database's enabled state as one of four flag constants keyed by single-letter
 * codes, with toString returning the code.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

public class DatabaseEnabledFlag implements Serializable {
	private static final long serialVersionUID = 1L;
	private String flag;
	public static final String _ENABLED = "Y";
	public static final String _DISABLED = "N";
    public static final String _UNREGISTER = "U";
    public static final String _PARTIAL_UNREGISTER = "X";

	public static final DatabaseEnabledFlag ENABLED = new DatabaseEnabledFlag(
			_ENABLED);
	public static final DatabaseEnabledFlag DISABLED = new DatabaseEnabledFlag(
			_DISABLED);
	public static final DatabaseEnabledFlag UNREGISTER = new DatabaseEnabledFlag(
			_UNREGISTER);
	public static final DatabaseEnabledFlag PARTIAL_UNREGISTER = new DatabaseEnabledFlag(
			_PARTIAL_UNREGISTER);

	private DatabaseEnabledFlag(String f) {
		flag = f;
	}

	public String toString() {
		return flag;
	}

	/**
	 * Matching is exact and case-sensitive: an unrecognized code throws IllegalArgumentException
	 * and null throws NullPointerException. It is an instance method, so it is called on an
	 * existing constant; for example, ENABLED.fromString("N") returns DISABLED.
	 */
	public DatabaseEnabledFlag fromString(String f) {
		if (f.equals(_ENABLED)) {
			return ENABLED;
		} else if (f.equals(_DISABLED)) {
			return DISABLED;
		} else if (f.equals(_UNREGISTER)) {
			return UNREGISTER;
		} else if (f.equals(_PARTIAL_UNREGISTER)) {
		    return PARTIAL_UNREGISTER;
		} else {
			throw new IllegalArgumentException(f
					+ " is an unknown DatabaseEnabledFlag type.");
		}
	}

}
