/*
 * Lists Oracle column types for the ColumnType contract, plus an UNKNOWN entry. Each carries flags
 * telling whether a declared size and scale go into the rendered type text, and findType maps a
 * type name back to a constant.
 */
package com.zaltadex.ignite.common.database;

import java.util.Optional;

public enum OracleColumnTypes implements ColumnType {

	/**
	 * Arguments are name, takes-size and takes-scale; only NUMBER takes both, so with a default
	 * unit NUMBER with size 10 and scale 2 renders as NUMBER(10, 2), while INTEGER ignores a size.
	 */
	CHAR("CHAR", true, false), 
	CLOB("CLOB", false, false), 
	/**
	 * Several constant names differ from their type names, such as ROW_ID for ROWID; lookups
	 * compare the type name.
	 */
	DB_URI_TYPE("DBURITYPE", false, false), 
	HTTP_URI_TYPE("HTTPURITYPE", false, false),
	NCHAR("NCHAR", true, false), 
	NCLOB("NCLOB", false, false), 
	NVARCHAR2("NVARCHAR2", true, false), 
	ROW_ID("ROWID", false, false),
	URI_TYPE("URITYPE", false, false), 
	U_ROW_ID("UROWID", true, false), 
	VARCHAR2("VARCHAR2", true, false), 
	XDB_URI_TYPE("XDBURITYPE", false, false),
	XML_TYPE("XMLTYPE", false, false), 
	BINARY_DOUBLE("BINARY_DOUBLE", false, false), 
	BINARY_FLOAT("BINARY_FLOAT", false, false), 
	FLOAT("FLOAT", true, false), 
	INTEGER("INTEGER", false, false),
	LONG("LONG", false, false), 
	LONG_RAW("LONG_RAW", false, false), 
	NUMBER("NUMBER", true, true), 
	REAL("REAL", false, false), 
	SMALL_INT("SMALLINT", false, false),

	DATE("DATE", false, false),
	ORDSYS_ORD_AUDIO("ORDAUDIO", false, false), 
	ORDSYS_ORD_DOC("ORDDOC", false, false),
	ORDSYS_ORD_IMAGE("ORDIMAGE", false, false), 
	ORDSYS_ORD_IMAGE_SIGNATURE("ORDIMAGESIGNATURE", false, false),
	ORDSYS_ORD_VIDEO("ORDVIDEO", false, false),

	BFILE("BFILE", false, false), 
	BLOB("BLOB", false, false), 
	RAW("RAW", true, false), 
	SYS_ANY_DATA("ANYDATA", false, false),
	SYS_ANY_DATASET("ANYDATASET", false, false), 
	SYS_ANY_TYPE("ANYTYPE", false, false), 
	UNKNOWN("UNKNOWN", false, false);
	;

	private final String name;
	private final boolean scale;
	private final boolean size;

	OracleColumnTypes(String name, boolean size, boolean scale) {
		this.name = name;
		this.scale = scale;
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasScale() {
		return scale;
	}

	@Override
	public boolean hasSize() {
		return size;
	}

	/**
	 * Case-insensitive linear match on the type name, so "varchar2" finds VARCHAR2 and "ROW_ID"
	 * finds nothing; null gives an empty Optional.
	 */
	public static Optional<ColumnType> findType(String typeName) {
		for (OracleColumnTypes type : OracleColumnTypes.values()) {
			if (type.getName().equalsIgnoreCase(typeName)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
