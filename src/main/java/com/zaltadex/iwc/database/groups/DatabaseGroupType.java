/*
 * Names the three group kinds, each keyed by an abbreviation that is also what toString returns.
 */
package com.zaltadex.iwc.database.groups;

import java.util.Arrays;

public enum DatabaseGroupType {
	GRP("GRP"), RAC("RAC"), CDB("CDB");

	private final String abbreviation;

	DatabaseGroupType(String abbr) {
		this.abbreviation = abbr;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public static DatabaseGroupType fromString(String name) {
		if (name == null) {
			return null;
		}
		// The match is exact and case-sensitive, so "RAC" gives RAC while "rac" or an unknown
		// string gives null.
		return Arrays.stream(DatabaseGroupType.values()).filter(f -> f.abbreviation.equals(name)).findFirst()
				.orElse(null);
	}

	@Override
	public String toString() {
		return abbreviation;
	}
}
