/*
 * Fixed set of two wait categories, each pairing a numeric id with a display label; fromId maps an
 * id back to its category.
 */
package com.zaltadex.iwc.database.waits;

public enum DatabaseWaitCategory {

	DISK(1, "Disk"), MEM_CPU(2, "Memory/CPU");
	
	private final int id;
	private final String displayName;

	private DatabaseWaitCategory(int id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}
	
	/**
	 * Returns null for any id other than 1 or 2, so callers must handle an unmatched id.
	 */
	public static DatabaseWaitCategory fromId(int id) {
		if ( id == 1 ) {
			return DISK;
		} else if ( id == 2 ) {
			return MEM_CPU;
		} else {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}	
}
