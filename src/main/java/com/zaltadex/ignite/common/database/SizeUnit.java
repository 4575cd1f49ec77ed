package com.zaltadex.ignite.common.database;

/**
 * Unit of a column size, written after the size in a type description, for example
 * "VARCHAR2(20 CHAR)". UNSPECIFIED is the default unit and is not written.
 */
public enum SizeUnit {
	BYTE("BYTE"),
	CHAR("CHAR"),
	UNSPECIFIED("");

	/**
	 * The name is what gets written after the size; UNSPECIFIED writes nothing.
	 */
	private final String name;

	private SizeUnit(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only UNSPECIFIED is the default, so BYTE and CHAR are always written out.
	 */
	public boolean isDefaultUnit() {
		return this == UNSPECIFIED;
	}
}
