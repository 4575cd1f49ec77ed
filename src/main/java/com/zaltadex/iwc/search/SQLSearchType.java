package com.zaltadex.iwc.search;

import java.util.Arrays;

/**
 * The SQLSearchType enumeration represents all of the possible types of search that are supported for SQL.  The {@code HASH_AND_NAME}
 * is a special case to support compound searches for hash and optionally name at the same time.
 *
 */
public enum SQLSearchType {
	/**
	 * The numeric ids are the values passed through fromInt, so changing one changes what stored
	 * or sent ids mean.
	 */
	NAME(0),
	HASH(1),
	TEXT(2),
	HASH_AND_NAME(3),
	ID(4);
	
	private final int id;

	SQLSearchType(int id) {
		this.id = id;
	}

    public int getId() {
        return id;
    }

    public int toInt() {
		return id;
	}
	
	/**
	 * Linear scan of all constants; an id with no match throws IllegalArgumentException instead of
	 * returning null.
	 */
	public static SQLSearchType fromInt(int id) {

        return Arrays.stream(SQLSearchType.values())
        		.filter(values -> values.getId() == id)
                 .findFirst()
                 .orElseThrow(() ->
                         new IllegalArgumentException("Invalid SearchType ID [" + id + "]"));
	}
}
